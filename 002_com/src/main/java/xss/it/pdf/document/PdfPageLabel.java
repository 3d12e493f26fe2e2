package xss.it.pdf.document;

/**
 * A page label range, as given to {@code PdfDocument.pageLabels(List)}.
 */
public final class PdfPageLabel {
}
