package xss.it.pdf.annotations;

/**
 * Annotation exchange formats.
 */
public enum PdfAnnotationFormat {
    /**
     * Forms Data Format.
     */
    FDF,

    /**
     * XML Forms Data Format.
     */
    XFDF
}
