package xss.it.pdf.action;

/**
 * The events that can trigger an action.
 */
public enum PdfActionTrigger {
    /**
     * Annotation cursor-enter event.
     */
    CURSOR_ENTER,

    /**
     * Annotation cursor-exit event.
     */
    CURSOR_EXIT,

    /**
     * Annotation button-down event.
     */
    BUTTON_DOWN,

    /**
     * Annotation button-up event.
     */
    BUTTON_UP,

    /**
     * Annotation get-focus event.
     */
    GET_FOCUS,

    /**
     * Annotation lose-focus event.
     */
    LOSE_FOCUS,

    /**
     * PAGE_OPEN, PAGE_CLOSE, PAGE_VISIBLE and PAGE_INVISIBLE are distinct from OPEN_PAGE and
     * CLOSE_PAGE below. Code that maps triggers has to handle each one.
     */
    PAGE_OPEN,

    PAGE_CLOSE,

    PAGE_VISIBLE,

    PAGE_INVISIBLE,

    /**
     * Ordinals follow declaration order, so inserting a constant shifts every later ordinal.
     */
    OPEN_PAGE,

    CLOSE_PAGE,

    /**
     * Field-changed key stroke triggered event.
     */
    KEY_STROKE,

    /**
     * Field formatting triggered event.
     */
    FORMAT,

    /**
     * Field validation triggered event.
     */
    VALIDATE,

    /**
     * Triggered during recalculation of interdependent fields.
     */
    CALCULATE,

    /**
     * Document will close action.
     */
    CLOSE_DOCUMENT,

    /**
     * Document viewer will save action.
     */
    SAVE_DOCUMENT,

    /**
     * Document viewer successful save action.
     */
    DOCUMENT_SAVED,

    /**
     * Document viewer will print action.
     */
    PRINT_DOCUMENT,

    /**
     * Document viewer successful print action.
     */
    DOCUMENT_PRINTED
}
