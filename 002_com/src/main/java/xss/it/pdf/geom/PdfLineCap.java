package xss.it.pdf.geom;

/** How the ends of open stroked paths are terminated. */
public enum PdfLineCap {
    /** The line ends exactly at the endpoint. */
    BUTT,
    /** The line ends with a semicircular cap around the endpoint. */
    ROUND,
    /** The line extends beyond the endpoint by half the stroke width. */
    SQUARE
}
