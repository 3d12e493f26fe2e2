package xss.it.pdf.geom;

/** How the interior of a self-intersecting or nested path is decided when filling. */
public enum PdfFillRule {
    /** A point is inside when the winding number of path crossings is non-zero. */
    NON_ZERO,
    /** A point is inside when the number of crossings is odd. */
    EVEN_ODD
}
