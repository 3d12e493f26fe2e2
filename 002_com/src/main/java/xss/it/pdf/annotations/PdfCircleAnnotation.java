package xss.it.pdf.annotations;

/**
 * A circle (ellipse) annotation.
 */
public final class PdfCircleAnnotation extends PdfShapeAnnotation {
    public PdfCircleAnnotation() {
        // Every instance has the subtype "Circle".
        super("Circle");
    }
}
