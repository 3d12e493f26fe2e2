/*
 * Takes a glyph's PNG image from a font's CBDT or sbix table through HarfBuzz, choosing the
 * strike that suits the font's size.
 */
package com.daldevo.it.font;

import static org.lwjgl.util.harfbuzz.OpenType.hb_ot_color_glyph_reference_png;

/**
 * PNG glyph images.
 */
public final class GlyphPngSource {

    private GlyphPngSource() {
    }

    /** The glyph's PNG data; a glyph without one gives an empty blob. */
    public static HbBlob getPng(HbFont font, int glyph) {
        return HbBlob.wrap(hb_ot_color_glyph_reference_png(font.font, glyph));
    }
}
