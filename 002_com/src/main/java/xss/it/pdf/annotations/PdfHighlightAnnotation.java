package xss.it.pdf.annotations;

/** A highlight marker over text. */
public final class PdfHighlightAnnotation extends PdfTextMarkupAnnotation {
	/**
	 * Fixes the subtype to Highlight; this class keeps no state of its own.
	 */
	public PdfHighlightAnnotation() {
		super("Highlight");
	}
}
