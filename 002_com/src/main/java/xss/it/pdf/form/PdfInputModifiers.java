package xss.it.pdf.form;

/**
 * Modifier-key bits, combined with plain {@code |}. An empty set is {@code 0}.
 */
public final class PdfInputModifiers {
    /** No modifier keys held. */
    public static final int NONE = 0;
    /** The {@code Shift} key. */
    public static final int SHIFT = 1;
    /** The control key. */
    public static final int CONTROL = 2;
    /** The {@code Alt} key. */
    public static final int ALT = 4;

    /**
     * Holds constants only, so the constructor is private. Bits combine with |; for example, SHIFT
     * | ALT is 5.
     */
    private PdfInputModifiers() {
    }
}
