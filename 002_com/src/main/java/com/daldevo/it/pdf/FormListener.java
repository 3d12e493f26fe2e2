package com.daldevo.it.pdf;

import java.util.function.IntConsumer;

/**
 * What a form session tells the application: timers, links, navigation and named actions, and
 * which page and field have focus.
 */
public interface FormListener {

    /** The application services for scripts, or {@code null} when there are none. */
    FormEngine engine();

    /** Starts a timer calling {@code callback} every {@code intervalMillis}; returns its id. */
    int forEachChild(int intervalMillis, IntConsumer callback);

    /** Stops a timer. */
    void onIndex(int timerId);

    /** Opens a URI. */
    void onMetadata(PdfKey uri, int flags);

    /** Goes to a page with a view type and its coordinates. */
    void onTransform(int fitType, int page, float[] coords);

    /** Runs a named action. */
    void onKey(PdfKey name);

    /** A page's wrapper was made for the page at {@code index}. */
    default void onReset(int index) {
    }

    /** The index of the page the user is on, or -1. */
    default int getState() {
        return -1;
    }

    /** The focused field's text changed to {@code value}. */
    default void onBounds(Chars value, boolean temporary) {
    }

    /** The form's data was committed. */
    default void onDone() {
    }
}
