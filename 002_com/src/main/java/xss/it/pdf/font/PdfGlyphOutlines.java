package xss.it.pdf.font;

import xss.it.pdf.geom.PdfPath;

/**
 * Glyph outlines as vector paths.
 */
public interface PdfGlyphOutlines
{
	/** The design grid: font units per em. */
	int unitsPerEm();

	/**
	 * The advance width of one glyph.
	 *
	 * @param unicode the char code
	 * @return the width
	 */
	float advance(int unicode);

	/**
	 * The vector outline of one glyph.
	 *
	 * @param unicode the char code
	 * @return the outline
	 */
	PdfPath outline(int unicode);
}
