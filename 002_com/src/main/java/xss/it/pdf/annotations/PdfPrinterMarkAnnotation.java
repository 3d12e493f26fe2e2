package xss.it.pdf.annotations;

/**
 * A printer's mark annotation.
 */
public final class PdfPrinterMarkAnnotation
	extends PdfAnnotation {
	/** Creates an empty printer-mark annotation. */
	public PdfPrinterMarkAnnotation() {
		// Carries only its subtype name; hit testing uses the plain rectangle.
		super("PrinterMark");
	}
}
