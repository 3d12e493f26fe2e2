package com.daldevo.it.pdf;

/**
 * Helper to measure text for standard fonts from their width and ascent/descent
 * tables.
 *
 * <p>If a font cannot be resolved, the estimate {@code font size * 0.5} per
 * character is used as a fallback.</p>
 */
public final class TextMetrics {

	/**
	 * Returns the width of {@code text} in points at {@code fontSize}, or 0 for
	 * null or empty text or a non-positive size.
	 */
	public static synchronized float measureText(String fontFamily, String text, float fontSize) {
		if (text == null || text.isEmpty() || fontSize <= 0) {
			return 0;
		}
		PdfFontBase font = resolveFont(fontFamily);
		// This fallback counts UTF-16 chars, so a surrogate pair counts twice. Example: 10 chars
		// at 12 pt give 60 pt.
		if (font == null) {
			// Un-resolvable family: assume an average advance of 500/1000.
			return text.length() * fontSize * 0.5f;
		}
		int units = 0;
		int i = 0;
		while (i < text.length()) {
			int c = text.codePointAt(i);
			i += Character.charCount(c);
			units += StandardFonts.widthForChar(fontFamily, c);
		}
		// Widths are in thousandths of the font size. Example: 2500 units at 10 pt give 25 pt.
		return units * fontSize / 1000f;
	}

	/**
	 * Returns the natural line height in points (ascent - descent) scaled by
	 * the font size; 1.2 times the size when both are 0.
	 */
	public static synchronized float lineHeight(String fontFamily, float fontSize) {
		int ascent = StandardFonts.getAscent(fontFamily);
		int descent = StandardFonts.getDescent(fontFamily);
		if (ascent == 0 && descent == 0) {
			return fontSize * 1.2f; // fallback
		}
		// Descent is subtracted, so a negative descent adds to the height. Example: 718 and -207
		// at 10 pt give 9.25 pt.
		return (ascent - descent) * fontSize / 1000f;
	}

	/**
	 * Returns the ascent in points scaled by the font size; 0.8 times the size
	 * when the ascent is 0.
	 */
	public static synchronized float ascent(String fontFamily, float fontSize) {
		int ascent = StandardFonts.getAscent(fontFamily);
		return ascent == 0 ? fontSize * 0.8f : (ascent * fontSize / 1000f);
	}

	private static PdfFontBase resolveFont(String fontFamily) {
		return StandardFonts.getFont(fontFamily);
	}
}
