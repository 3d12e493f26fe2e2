package xss.it.pdf.barcode;

/**
 * QR Code error-correction level, from least to most redundancy.
 */
public enum PdfQrErrorCorrection {
    /**
     * Low correction.
     */
    L,
    /**
     * Medium correction.
     */
    M,
    /**
     * Quartile correction.
     */
    Q,
    /**
     * High correction.
     */
    H
}
