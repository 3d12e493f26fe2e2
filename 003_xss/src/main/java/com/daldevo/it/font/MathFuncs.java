/*
 * Font-level queries of the OpenType 'MATH' table through HarfBuzz, with values at the font's
 * scale. A variant record is two ints (glyph, advance); an assembly part is five (glyph, start
 * connector length, end connector length, full advance, flags).
 */
package com.daldevo.it.font;

import org.lwjgl.system.MemoryUtil;

import static org.lwjgl.util.harfbuzz.OpenType.hb_ot_math_get_constant;
import static org.lwjgl.util.harfbuzz.OpenType.hb_ot_math_get_glyph_italics_correction;
import static org.lwjgl.util.harfbuzz.OpenType.hb_ot_math_get_glyph_kerning;
import static org.lwjgl.util.harfbuzz.OpenType.hb_ot_math_get_glyph_top_accent_attachment;
import static org.lwjgl.util.harfbuzz.OpenType.hb_ot_math_get_min_connector_overlap;
import static org.lwjgl.util.harfbuzz.OpenType.nhb_ot_math_get_glyph_assembly;
import static org.lwjgl.util.harfbuzz.OpenType.nhb_ot_math_get_glyph_variants;

/**
 * MATH values of a font.
 */
public final class MathFuncs {

    private MathFuncs() {
    }

    public static int getConstant(HbFont font, int constant) {
        return hb_ot_math_get_constant(font.font, constant);
    }

    public static int getItalicsCorrection(HbFont font, int glyph) {
        return hb_ot_math_get_glyph_italics_correction(font.font, glyph);
    }

    public static int getTopAccentAttachment(HbFont font, int glyph) {
        return hb_ot_math_get_glyph_top_accent_attachment(font.font, glyph);
    }

    public static int getKerning(HbFont font, int glyph, int corner, int correctionHeight) {
        return hb_ot_math_get_glyph_kerning(font.font, glyph, corner, correctionHeight);
    }

    /** The glyph's size variants in the direction, two ints each. */
    public static int getVariants(HbFont font, int glyph, int direction, int start, int[] count, int[] pairs) {
        return HbFace.list(count, pairs, 2, (countAddress, arrayAddress) ->
                nhb_ot_math_get_glyph_variants(font.font, glyph, direction, start, countAddress, arrayAddress));
    }

    /** The glyph's assembly parts in the direction, five ints each; italic[0] gets the correction. */
    public static int getAssembly(HbFont font, int glyph, int direction, int start, int[] count, int[] parts,
            int[] italic) {
        long italicAddress = MemoryUtil.nmemAlloc(4);
        try {
            int total = HbFace.list(count, parts, 5, (countAddress, arrayAddress) ->
                    nhb_ot_math_get_glyph_assembly(font.font, glyph, direction, start, countAddress, arrayAddress,
                            italicAddress));
            italic[0] = MemoryUtil.memGetInt(italicAddress);
            return total;
        } finally {
            MemoryUtil.nmemFree(italicAddress);
        }
    }

    public static int getMinConnectorOverlap(HbFont font, int direction) {
        return hb_ot_math_get_min_connector_overlap(font.font, direction);
    }
}
