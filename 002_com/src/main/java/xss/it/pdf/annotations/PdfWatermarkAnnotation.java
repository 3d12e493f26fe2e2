package xss.it.pdf.annotations;

/**
 * A watermark annotation.
 */
public final class PdfWatermarkAnnotation
	extends PdfAnnotation {
	/** Creates an empty watermark annotation. */
	public PdfWatermarkAnnotation() {
		// Carries only its subtype name; hit testing uses the plain rectangle.
		super("Watermark");
	}
}
