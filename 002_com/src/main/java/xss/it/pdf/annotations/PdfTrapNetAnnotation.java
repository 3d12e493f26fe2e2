package xss.it.pdf.annotations;

/**
 * A trap-network annotation.
 */
public final class PdfTrapNetAnnotation
	extends PdfAnnotation {
	/** Creates an empty trap-net annotation. */
	public PdfTrapNetAnnotation() {
		// Carries only its subtype name; hit testing uses the plain rectangle.
		super("TrapNet");
	}
}
