package xss.it.pdf.annotations;

/**
 * A rectangle/square drawn within the annotation rectangle.
 */
public final class PdfSquareAnnotation
	extends PdfShapeAnnotation {
	/** Creates an empty square annotation. */
	public PdfSquareAnnotation() {
		// Hit testing treats this as a rectangle, not an ellipse.
		super("Square");
	}
}
