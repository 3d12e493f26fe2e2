package xss.it.pdf.geom;

/** Horizontal text alignment. */
public enum PdfAlign {
    /** Aligns lines to the left. */
    LEFT,
    /** Centres lines horizontally. */
    CENTER,
    /** Aligns lines to the right. */
    RIGHT,
    /** Aligns lines to both sides. */
    JUSTIFY
}
