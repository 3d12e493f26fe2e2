package xss.it.pdf.render;

/**
 * How an image respects its placed box.
 */
public enum PdfImageFit {

    /** Stretch to fill the box exactly. */
    STRETCH,

    /** Scale to fit inside the box, preserving aspect. */
    CONTAIN,

    /** Scale to cover the box, preserving aspect. */
    COVER
}
