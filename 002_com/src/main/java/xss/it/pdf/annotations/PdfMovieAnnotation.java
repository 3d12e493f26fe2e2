/*
 * Wraps Movie-subtype annotations, adding nothing to PdfAnnotation.
 */
package xss.it.pdf.annotations;

/// A movie annotation.
public final class PdfMovieAnnotation extends PdfAnnotation {
	public PdfMovieAnnotation() {
		super("Movie");
	}
}
