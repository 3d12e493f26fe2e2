package xss.it.pdf.annotations;

/// Generic fallback for subtypes without a dedicated wrapper.
public final class PdfGenericAnnotation extends PdfAnnotation {
	/**
	 * The subtype name is passed through unchanged for any value.
	 */
	public PdfGenericAnnotation(String subtype) {
		super(subtype);
	}
}
