package xss.it.pdf.geom;

/** How corners are joined when stroking paths. */
public enum PdfLineJoin {
    /** Extends sharp corners to a point. */
    MITER,
    /** Rounds the corners. */
    ROUND,
    /** Cuts the corners off flat. */
    BEVEL
}
