package xss.it.pdf.font;

/**
 * Whether font widths are taken as whole values or exactly.
 */
public enum PdfFontWidths
{
	/**
	 * Declaration order fixes ordinal() and compareTo; add new constants at the end.
	 */
	WHOLE,
	EXACT
}
