package xss.it.pdf.font;

/**
 * The rendering resolution of one {@link PdfDocumentFont}.
 *
 * @param substituted {@code true} when another font stands in for this one
 * @param substituteName the name of the substitute font
 */
public record PdfFontResolution(boolean substituted, String substituteName)
{
	/** The resolution used when none could be determined. */
	public static PdfFontResolution unresolved()
	{
		// The substitute name is empty rather than null, so it can be printed without a null
		// check.
		return new PdfFontResolution(false, "");
	}
}
