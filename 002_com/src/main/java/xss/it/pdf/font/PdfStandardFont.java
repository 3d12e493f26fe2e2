package xss.it.pdf.font;

/**
 * The 14 standard fonts of PDF, which a document may use without embedding them.
 */
public enum PdfStandardFont
{
	COURIER("Courier"),
	COURIER_BOLD("Courier-Bold"),
	COURIER_OBLIQUE("Courier-Oblique"),
	COURIER_BOLD_OBLIQUE("Courier-BoldOblique"),
	HELVETICA("Helvetica"),
	HELVETICA_BOLD("Helvetica-Bold"),
	HELVETICA_OBLIQUE("Helvetica-Oblique"),
	HELVETICA_BOLD_OBLIQUE("Helvetica-BoldOblique"),
	TIMES_ROMAN("Times-Roman"),
	TIMES_BOLD("Times-Bold"),
	TIMES_ITALIC("Times-Italic"),
	TIMES_BOLD_ITALIC("Times-BoldItalic"),
	SYMBOL("Symbol"),
	ZAPF_DINGBATS("ZapfDingbats");

	private final String baseFont;

	PdfStandardFont(final String baseFont)
	{
		this.baseFont = baseFont;
	}

	/**
	 * @return the PostScript name, as the BaseFont entry of a font dictionary gives it
	 */
	public String baseFont()
	{
		return baseFont;
	}
}
