package com.daldevo.it.pdf;

import java.util.function.IntConsumer;

public final class Callbacks {
    public interface Handler {
        /**
         * Starts a timer calling {@code callback} every {@code intervalMillis}; returns its id.
         */
        int setTimer(int intervalMillis, IntConsumer callback);

        void killTimer(int timerId);
    }
}
