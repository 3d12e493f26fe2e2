package xss.it.pdf.annotations;

/**
 * A media-player region embedded in the page.
 */
public final class PdfScreenAnnotation
	extends PdfAnnotation {
	/** Creates an empty screen annotation. */
	public PdfScreenAnnotation() {
		// Carries only its subtype name; hit testing uses the plain rectangle.
		super("Screen");
	}
}
