package com.daldevo.it.pdf;

import java.util.Set;
import java.util.TreeSet;

/**
 * Font helpers: creates standard Type1 fonts and finds the characters of a
 * text that a font cannot encode.
 */
public final class FontHelper {

	private static final Object cacheLock = new Object();

	private static final Object registryLock = new Object();
	/** Font type name */
	private static final PdfKey fontType = PdfKey.of("Font");

	/** Resources key */
	private static final PdfKey resourcesKey = PdfKey.of("Resources");

	private static final Object stateLock = new Object();

	/**
	 * Creates a standard Type1 font.
	 *
	 * @param baseFont the base font name, e.g. "Helvetica"
	 * @return the font
	 */
	public static PdfFontBase createFont(String baseFont) {
		PdfDictionary dict = new PdfDictionary();
		dict.put(PdfKey.of("Type"), new PdfName(PdfKey.of("Font")));
		dict.put(PdfKey.of("Subtype"), new PdfName(PdfKey.of("Type1")));
		dict.put(PdfKey.of("BaseFont"), new PdfName(PdfKey.of(baseFont)));
		// Standard WinAnsi encoding for Latin fonts
		if (!baseFont.equals("Symbol") && !baseFont.equals("ZapfDingbats")) {
			dict.put(PdfKey.of("Encoding"), new PdfName(PdfKey.of("WinAnsiEncoding")));
		}
		return PdfFontBase.createFont(null, dict);
	}

	/**
	 * Collects the distinct characters of a string that the given font cannot
	 * encode, in order of first appearance. Control characters are ignored.
	 *
	 * @param font  the font to check against
	 * @param text  the input text to check
	 * @return the characters the font cannot render, each once
	 */
	public static String filterText(PdfFontBase font, String text) {
		final StringBuilder sb = new StringBuilder();
		// Use a local skipped set for uniqueness (not persistent across calls)
		final Set<Integer> skipped = new TreeSet<>();
		int offset = 0;
		while (offset < text.length()) {
			// codePointAt keeps a surrogate pair together as one code point.
			int cp = text.codePointAt(offset);
			offset += Character.charCount(cp);
			if (Character.isISOControl(cp)) {
				continue;
			}
			// Adding to the set first means each code point is checked once, so an unencodable one
			// is reported only at its first appearance.
			if (skipped.add(cp) && !isEncodable(font, cp)) {
				sb.appendCodePoint(cp);
			}
		}
		return sb.toString();
	}

	private static int findCharCode(PdfFontBase font, int codePoint) {
		// A code point counts only if its mapping, passed back through getCharMapping, gives the
		// same string.
		int code = font.getCharCode(codePoint);
		if (code < 0) return -1;

		// Verify the reverse mapping: getCharMapping(code) must produce the same codepoint
		final Chars mapped = font.getCharMapping(code);
		final String expected = new String(Character.toChars(codePoint));
		if (mapped != null && expected.equals(mapped.toString())) {
			return code;
		}
		return -1;
	}

	/**
	 * Checks if a single Unicode codepoint can be rendered by the font.
	 */
	private static boolean isEncodable(PdfFontBase font, int codePoint) {
		int code = findCharCode(font, codePoint);
		if (code < 0) return false;

		// For Type 3 fonts, the glyph exists so it's fine
		if (font.isType3()) return true;

		int glyphIndex = font.getGlyphId(code);
		// A glyph id of 0 or below counts as missing.
		if (glyphIndex <= 0) return false;

		// If the font has an embedded program, check that the glyph has outline data.
		if (font.hasEmbeddedProgram() && !Character.isWhitespace(codePoint)
				&& !Character.isSpaceChar(codePoint)) {
			// Whitespace is not checked for outline data. Without metrics the check is skipped.
			final FontFacade metrics = font.getMetrics();
			if (metrics == null) return true; // can't verify, assume ok
			final ContentItem outline = metrics.getGlyphOutline(glyphIndex);
			if (outline == null || outline.getSegments().isEmpty()) return false;
		}
		return true;
	}
}
