package xss.it.pdf.barcode;

/**
 * Where a barcode's human-readable text line is placed relative to the symbol.
 */
public enum PdfBarcodeTextLocation {
    /**
     * No text.
     */
    NONE,

    /**
     * Text above the symbol.
     */
    ABOVE,

    /**
     * Text below the symbol.
     */
    BELOW,

    /**
     * Unlike ABOVE and BELOW, this constant carries no description.
     */
    ABOVE_EMBED,

    BELOW_EMBED
}
