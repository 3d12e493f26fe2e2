/*
 * Face-level queries of the OpenType 'MATH' table through HarfBuzz.
 */
package com.daldevo.it.font;

import static org.lwjgl.util.harfbuzz.OpenType.hb_ot_math_has_data;
import static org.lwjgl.util.harfbuzz.OpenType.hb_ot_math_is_glyph_extended_shape;

/**
 * MATH table presence and extended shapes.
 */
public final class MathTable {

    private MathTable() {
    }

    public static boolean hasData(HbFace source) {
        return hb_ot_math_has_data(source.face);
    }

    public static boolean isGlyphExtendedShape(HbFace source, int glyph) {
        return hb_ot_math_is_glyph_extended_shape(source.face, glyph);
    }
}
