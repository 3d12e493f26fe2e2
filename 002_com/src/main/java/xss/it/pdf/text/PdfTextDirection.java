package xss.it.pdf.text;

/**
 * Passed to Paragraph.direction. AUTO leaves the choice to the text.
 */
public enum PdfTextDirection {
    /** Decide from the text itself. See {@link Paragraph#direction}. */
    AUTO,
    /** Always lay the text out left to right. */
    LEFT_TO_RIGHT,
    /** Always lay the text out right to left. */
    RIGHT_TO_LEFT
}
