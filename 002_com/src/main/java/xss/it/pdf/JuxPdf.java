package xss.it.pdf;

/**
 * Library-level constants for jux-pdf.
 */
public final class JuxPdf {

    /**
     * The constructor throws, so even reflective instantiation fails. This class only holds
     * constants.
     */
    private JuxPdf() {
        throw new AssertionError("No instances.");
    }

    /**
     * Version of jux-pdf.
     */
    public static final String VERSION = "1.3.2";

    /**
     * Producer string of the library.
     */
    public static final String PRODUCER = "jux-pdf " + VERSION;

    /**
     * PDFium reference revision.
     */
    public static final String PDFIUM_REFERENCE = "3359b4ad213503afd5ccbe169d8fb0de3133fe9c";

    /**
     * FreeType reference revision.
     */
    public static final String FREETYPE_REFERENCE = "f01dec5e676847267834b881b25f6e8c79581163";

    /**
     * Whether this build is licensed; always {@code false}.
     */
    public static boolean licensed() {
        return false;
    }
}
