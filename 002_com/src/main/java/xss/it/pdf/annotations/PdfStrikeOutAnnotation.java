package xss.it.pdf.annotations;

/**
 * A strike-out line drawn through the text quadrilaterals.
 */
public final class PdfStrikeOutAnnotation
	extends PdfTextMarkupAnnotation {
	/** Creates an empty strike-out annotation. */
	public PdfStrikeOutAnnotation() {
		// Its quadrilaterals, when present, replace the rectangle in hit testing.
		super("StrikeOut");
	}
}
