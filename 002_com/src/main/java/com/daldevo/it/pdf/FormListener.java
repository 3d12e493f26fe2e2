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
    int setTimer(int intervalMillis, IntConsumer callback);

    /** Stops a timer. */
    void killTimer(int timerId);

    /** Opens a URI. */
    void openUri(PdfKey uri, int flags);

    /** Goes to a page with a view type and its coordinates. */
    void goTo(int pageIndex, int fitType, float[] coords);

    /** Runs a named action. */
    void namedAction(PdfKey name);

    /** A page's wrapper was made for the page at {@code index}. */
    default void onPageCreated(int index) {
    }

    /** The index of the page the user is on, or -1. */
    default int getCurrentPage() {
        return -1;
    }

    /** The focused field's text changed to {@code value}. */
    default void onFocusedTextChanged(Chars value, boolean temporary) {
    }

    /** The form's data was committed. */
    default void onDone() {
    }
}
