package com.daldevo.it.pdf;

import java.util.HashMap;
import java.util.Map;

/**
 * The standard 14 PDF base fonts: font dictionaries, glyph codes, advance
 * widths and vertical metrics.
 *
 * <p>{@link Base14Metrics} supplies the widths and metrics where it knows the
 * font; otherwise the font handle from {@link #getFont} is asked.</p>
 */
public final class StandardFonts {

    /**
     * The map is read and written only inside the synchronized getFont.
     */
    private static final Map<String, PdfFontBase> FONT_CACHE = new HashMap<>();
    private static final Map<String, int[]> WIDTH_TABLES = new HashMap<>();

    // ---- Font metadata -------------------------------------------------------

    /** Whether the font is symbolic, and therefore has a built-in encoding. */
    public static boolean isSymbolicFont(final String fontName) {
        return "Symbol".equals(fontName) || "ZapfDingbats".equals(fontName);
    }

    /**
     * Font-specific encoding for symbolic fonts ({@code FontEncoding.EncodingType.ADOBE_SYMBOL}
     * or {@code FontEncoding.EncodingType.ZAPF_DINGBATS}); {@code FontEncoding.EncodingType.WIN_ANSI} for all others.
     */
    private static FontEncoding.EncodingType encodingFor(final String fontName) {
        if ("Symbol".equals(fontName)) {
            return FontEncoding.EncodingType.ADOBE_SYMBOL;
        } else if ("ZapfDingbats".equals(fontName)) {
            return FontEncoding.EncodingType.ZAPF_DINGBATS;
        }
        return FontEncoding.EncodingType.WIN_ANSI;
    }

    /**
     * Glyph code for {@code c} in the font's encoding; {@code '?'} (0x3F) for
     * characters with no mapping.
     */
    public static int glyphCode(final String fontName, final int c) {
        final FontEncoding.EncodingType encoding = encodingFor(fontName);
        final int code = FontEncoding.glyphCode(encoding, c);
        // A mapped code of 0 is treated as unmapped. For example, a character with no encoding
        // slot yields 63 ('?').
        return code != 0 ? code : '?';
    }

    /**
     * Returns a built-in standard 14 font (no embedded file). The handle is
     * cached per name and shared.
     */
    public static synchronized PdfFontBase getFont(final String fontName) {
        // containsKey is used rather than a null check, so a null result from createFont is also
        // cached and returned later.
        if (FONT_CACHE.containsKey(fontName)) {
            return FONT_CACHE.get(fontName);
        }
        final PdfDictionary d = new PdfDictionary();
        d.put(PdfKey.of("Type"), new PdfName(PdfKey.of("Font")));
        d.put(PdfKey.of("Subtype"), new PdfName(PdfKey.of("Type1")));
        d.put(PdfKey.of("BaseFont"), new PdfName(PdfKey.of(fontName)));
        // Non-symbolic fonts get the WinAnsi encoding; Symbol and ZapfDingbats
        // keep their built-in encoding.
        if (!isSymbolicFont(fontName)) {
            d.put(PdfKey.of("Encoding"), new PdfName(PdfKey.of("WinAnsiEncoding")));
        }
        final PdfFontBase f = PdfFontBase.createFont(null, d);
        FONT_CACHE.put(fontName, f);
        return f;
    }

    /**
     * Standard 14 font width for the already-mapped glyph {@code code}
     * ({@link #glyphCode}). Returns 0 when nothing knows the width.
     */
    public static int widthForCode(final String fontName, final int code) {
        final FontEncoding.EncodingType encoding = encodingFor(fontName);
        // The glyph code is mapped back to a byte in the font's encoding before the metrics are
        // looked up.
        final int b = FontEncoding.charCode(encoding, code);
        final int known = Base14Metrics.getWidth(fontName, FontEncoding.glyphName(encoding, b));
        // A negative width means the metrics table has no entry for that byte.
        if (known >= 0) {
            return known;
        }
        // A known base-14 font is 0 wide for a code it has no width for.
        if (Base14Metrics.hasFont(fontName)) {
            return 0;
        }
        // Otherwise ask the font itself.
        final PdfFontBase f = getFont(fontName);
        return f == null ? 0 : f.getGlyphWidth(code);
    }

    /**
     * Standard 14 font width for a Unicode char. Maps the char to its glyph
     * code via {@link #glyphCode}, then returns that code's width via
     * {@link #widthForCode}.
     */
    public static int widthForChar(final String fontName, final int c) {
        return widthForCode(fontName, glyphCode(fontName, c));
    }

    /**
     * The per-font ascent in PDF text-space units (1/1000 em), from
     * {@link Base14Metrics} or else from the font itself.
     */
    public static int getAscent(final String fontName) {
        final int known = Base14Metrics.getAscent(fontName);
        // An ascent of 0 is taken to mean unknown, so a true 0 falls through to the font handle.
        if (known != 0) {
            return known;
        }
        final PdfFontBase f = getFont(fontName);
        return f == null ? 0 : f.getAscent();
    }

    /** The per-font descent in PDF text-space units. */
    public static int getDescent(final String fontName) {
        final int known = Base14Metrics.getDescent(fontName);
        // As with ascent, a descent of 0 from the metrics means unknown.
        if (known != 0) {
            return known;
        }
        final PdfFontBase f = getFont(fontName);
        return f == null ? 0 : f.getDescent();
    }
}
