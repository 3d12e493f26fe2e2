package xss.it.pdf.document;

/**
 * The numbering style of page labels.
 */
public enum PdfPageLabelStyle {
}
