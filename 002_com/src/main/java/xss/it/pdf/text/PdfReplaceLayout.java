package xss.it.pdf.text;

/**
 * Chosen per replacement through PdfTextReplacement.layout.
 */
public enum PdfReplaceLayout {
    /** Pull the rest of the line. */
    SHIFT_LINE,
    /** Keep the width, squeeze the glyphs. */
    FIT_WIDTH,
    /** Leave everything after alone. */
    KEEP_POSITION
}
