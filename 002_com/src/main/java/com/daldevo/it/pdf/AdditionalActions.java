/*
 * Wraps an additional-actions dictionary, which may be null, and finds one action per event by
 * using the event's ordinal as an index into EVENT_KEYS. has and action both give absent results
 * for a null dictionary or an event with no key.
 */
package com.daldevo.it.pdf;

public final class AdditionalActions {

    public enum EventType {
        CURSOR_ENTER,
        CURSOR_EXIT,
        BUTTON_DOWN,
        BUTTON_UP,
        GET_FOCUS,
        LOSE_FOCUS,
        PAGE_OPEN,
        PAGE_CLOSE,
        PAGE_VISIBLE,
        PAGE_INVISIBLE,
        OPEN_PAGE,
        CLOSE_PAGE,
        KEY_STROKE,
        FORMAT,
        VALIDATE,
        CALCULATE,
        CLOSE_DOCUMENT,
        SAVE_DOCUMENT,
        DOCUMENT_SAVED,
        PRINT_DOCUMENT,
        DOCUMENT_PRINTED,
        DOCUMENT_OPEN
    }

    /**
     * Indexed by EventType ordinal, so the order must match the enum. It holds 21 keys for 22
     * events, so DOCUMENT_OPEN has none and the length guards report it absent; CLOSE_PAGE and
     * CALCULATE both map to C.
     */
    private static final PdfKey[] EVENT_KEYS = {
            PdfKey.of("E"),
            PdfKey.of("X"),
            PdfKey.of("D"),
            PdfKey.of("U"),
            PdfKey.of("Fo"),
            PdfKey.of("Bl"),
            PdfKey.of("PO"),
            PdfKey.of("PC"),
            PdfKey.of("PV"),
            PdfKey.of("PI"),
            PdfKey.of("O"),
            PdfKey.of("C"),
            PdfKey.of("K"),
            PdfKey.of("F"),
            PdfKey.of("V"),
            PdfKey.of("C"),
            PdfKey.of("WC"),
            PdfKey.of("WS"),
            PdfKey.of("DS"),
            PdfKey.of("WP"),
            PdfKey.of("DP")};

    private final PdfDictionary dict;

    public AdditionalActions(PdfDictionary dict) {
        this.dict = dict;
    }

    public boolean isPresent() {
        return dict != null;
    }

    public boolean has(EventType type) {
        return dict != null && type.ordinal() < EVENT_KEYS.length
                && dict.hasKey(EVENT_KEYS[type.ordinal()]);
    }

    public Action action(EventType type) {
        return new Action(
                dict != null && type.ordinal() < EVENT_KEYS.length
                        ? dict.getDictionary(EVENT_KEYS[type.ordinal()]) : null);
    }

    /**
     * Only button presses, releases and keystrokes count as interactive; no dictionary is
     * consulted.
     */
    public static boolean isInteractive(EventType type) {
        return switch (type) {
            case BUTTON_DOWN,
                 BUTTON_UP,
                 KEY_STROKE -> true;
            default -> false;
        };
    }
}
