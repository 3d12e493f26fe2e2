package xss.it.pdf.annotations;

/**
 * A sound that is played when the annotation is activated.
 */
public final class PdfSoundAnnotation
	extends PdfMarkupAnnotation {
	/** Creates an empty sound annotation. */
	public PdfSoundAnnotation() {
		// Carries only its subtype name; hit testing uses the plain rectangle.
		super("Sound");
	}
}
