package xss.it.pdf.annotations;

/**
 * A rich-media annotation.
 */
public final class PdfRichMediaAnnotation
	extends PdfAnnotation {
	/** Creates an empty rich-media annotation. */
	public PdfRichMediaAnnotation() {
		// Carries only its subtype name; hit testing uses the plain rectangle.
		super("RichMedia");
	}
}
