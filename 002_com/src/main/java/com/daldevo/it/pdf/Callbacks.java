package com.daldevo.it.pdf;

import java.util.function.IntConsumer;

public final class Callbacks {
    public interface Handler {
        /**
         * Takes an input value plus an IntConsumer to pass results to, and returns an int.
         */
        int process(int value, IntConsumer sink);

        void emit(int sink);
    }
}
