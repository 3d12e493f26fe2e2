package xss.it.pdf.structure;

/**
 * A structure type for tagged content, as given to {@code PdfPage.beginTag} and
 * {@code PdfPage.tagged}.
 */
public final class PdfTag {
}
