package xss.it.pdf.geom;

/**
 * How content sits vertically inside its box.
 */
public enum PdfVerticalAlign {

    /** Content starts at the top edge. */
    TOP,

    /** Content is centered. */
    MIDDLE,

    /** Content ends at the bottom edge. */
    BOTTOM
}
