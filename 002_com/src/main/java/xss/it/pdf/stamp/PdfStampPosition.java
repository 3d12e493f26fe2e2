package xss.it.pdf.stamp;

/** Named position for a stamp on the page. */
public enum PdfStampPosition {
    /** Top-left corner. */
    TOP_LEFT,
    /** Centre of the top edge. */
    TOP_CENTER,
    /** Top-right corner. */
    TOP_RIGHT,
    /** Centre of the left edge. */
    CENTER_LEFT,
    /** Centre of the page. */
    CENTER,
    /** Centre of the right edge. */
    CENTER_RIGHT,
    /** Bottom-left corner. */
    BOTTOM_LEFT,
    /** Centre of the bottom edge. */
    BOTTOM_CENTER,
    /** Bottom-right corner. */
    BOTTOM_RIGHT
}
