package xss.it.pdf.render;

/**
 * How a rendered page is scaled to a target size.
 */
public enum PdfPageScaling {

    /**
     * Scale to fit the target area, preserving aspect ratio.
     */
    FIT,

    /**
     * Stretch to exactly the target size, ignoring aspect ratio.
     */
    STRETCH,

    /**
     * No scaling.
     */
    NONE
}
