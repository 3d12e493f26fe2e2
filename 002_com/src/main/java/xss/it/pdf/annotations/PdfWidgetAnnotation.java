package xss.it.pdf.annotations;

/**
 * An interactive form field represented as an annotation.
 */
public final class PdfWidgetAnnotation
	extends PdfAnnotation {
	/** Creates an empty widget annotation. */
	public PdfWidgetAnnotation() {
		// Carries only its subtype name; hit testing uses the plain rectangle.
		super("Widget");
	}
}
