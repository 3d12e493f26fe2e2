package xss.it.pdf.annotations;

/**
 * A straight line drawn under the text quadrilaterals.
 */
public final class PdfUnderlineAnnotation
	extends PdfTextMarkupAnnotation {
	/** Creates an empty underline annotation. */
	public PdfUnderlineAnnotation() {
		// Its quadrilaterals, when present, replace the rectangle in hit testing.
		super("Underline");
	}
}
