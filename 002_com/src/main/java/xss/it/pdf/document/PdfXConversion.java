package xss.it.pdf.document;

/**
 * What a conversion to PDF/X did.
 */
public final class PdfXConversion {
}
