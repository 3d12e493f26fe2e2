/*
 * Marks an annotation with subtype "3D"; it adds no state or behavior.
 */
package xss.it.pdf.annotations;

/**
 * A 3D annotation.
 */
public final class Pdf3DAnnotation extends PdfAnnotation {
    public Pdf3DAnnotation() {
        super("3D");
    }
}
