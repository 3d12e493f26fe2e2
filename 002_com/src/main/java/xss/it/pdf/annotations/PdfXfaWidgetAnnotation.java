package xss.it.pdf.annotations;

/**
 * A form field of an XFA form.
 */
public final class PdfXfaWidgetAnnotation
	extends PdfAnnotation {
	/** Creates an empty XFA widget annotation. */
	public PdfXfaWidgetAnnotation() {
		// Carries only its subtype name; hit testing uses the plain rectangle.
		super("XFAWidget");
	}
}
