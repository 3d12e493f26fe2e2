package xss.it.pdf.barcode;

/**
 * The symbologies a {@link PdfBarcode} can render.
 *
 * <p>Pick the type with {@link PdfBarcode#of(PdfBarcodeType, String)} or one of
 * the convenience factories ({@link PdfBarcode#qrCode}, {@link PdfBarcode#pdf417}, …).
 */
public enum PdfBarcodeType {
    /**
     * One-dimensional Code 39.
     */
    CODE39,
    /**
     * One-dimensional Codabar.
     */
    CODABAR,
    /**
     * One-dimensional Code 128.
     */
    CODE128,
    /**
     * One-dimensional Code 128, code set B.
     */
    CODE128_B,
    /**
     * One-dimensional Code 128, code set C.
     */
    CODE128_C,
    /**
     * One-dimensional 8-digit retail code.
     */
    EAN8,
    /**
     * One-dimensional 13-digit retail code.
     */
    EAN13,
    /**
     * One-dimensional 12-digit retail code.
     */
    UPCA,
    /**
     * Two-dimensional stacked PDF417.
     */
    PDF417,
    /**
     * Two-dimensional Data Matrix symbol.
     */
    DATA_MATRIX,
    /**
     * Two-dimensional QR Code.
     */
    QR_CODE;

    /**
     * Whether this is a two-dimensional symbol rather than a one-dimensional
     * linear bar code.
     *
     * @return {@code true} for {@link #PDF417}, {@link #DATA_MATRIX} and {@link #QR_CODE}
     */
    public boolean isTwoDimensional() {
        // The two-dimensional set is listed by name. A new matrix or stacked constant must be
        // added here, or it counts as linear.
        return this == PDF417 || this == DATA_MATRIX || this == QR_CODE;
    }
}
