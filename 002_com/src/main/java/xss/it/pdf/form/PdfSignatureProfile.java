package xss.it.pdf.form;

/**
 * The signature profiles a signature can claim.
 *
 * @see PdfSignatureOptions#profile(PdfSignatureProfile)
 */
public enum PdfSignatureProfile {
    /** A detached PKCS#7 signature. */
    PKCS7_DETACHED,
    /** PAdES conformance. */
    PADES
}
