package xss.it.pdf.annotations;

/**
 * A squiggly underline drawn under the text quadrilaterals.
 */
public final class PdfSquigglyAnnotation
	extends PdfTextMarkupAnnotation {
	/** Creates an empty squiggly-line annotation. */
	public PdfSquigglyAnnotation() {
		// Its quadrilaterals, when present, replace the rectangle in hit testing.
		super("Squiggly");
	}
}
