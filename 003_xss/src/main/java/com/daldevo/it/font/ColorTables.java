/*
 * Reads a face's colour font tables through HarfBuzz: CPAL palettes, COLRv0 layers, COLRv1 paint
 * presence, SVG documents and PNG (CBDT or sbix) presence. A layer record is two ints, the layer's
 * glyph and its palette colour index. The two COLRv1 queries have no Java binding in LWJGL, so
 * they are called through the function addresses of the same HarfBuzz library.
 */
package com.daldevo.it.font;

import org.lwjgl.system.JNI;

import static org.lwjgl.util.harfbuzz.HarfBuzz.getLibrary;
import static org.lwjgl.util.harfbuzz.OpenType.hb_ot_color_glyph_reference_svg;
import static org.lwjgl.util.harfbuzz.OpenType.hb_ot_color_has_layers;
import static org.lwjgl.util.harfbuzz.OpenType.hb_ot_color_has_palettes;
import static org.lwjgl.util.harfbuzz.OpenType.hb_ot_color_has_png;
import static org.lwjgl.util.harfbuzz.OpenType.hb_ot_color_has_svg;
import static org.lwjgl.util.harfbuzz.OpenType.hb_ot_color_palette_get_count;
import static org.lwjgl.util.harfbuzz.OpenType.hb_ot_color_palette_get_flags;
import static org.lwjgl.util.harfbuzz.OpenType.hb_ot_color_palette_get_name_id;
import static org.lwjgl.util.harfbuzz.OpenType.nhb_ot_color_glyph_get_layers;
import static org.lwjgl.util.harfbuzz.OpenType.nhb_ot_color_palette_get_colors;

/**
 * Colour font tables.
 */
public final class ColorTables {

    private static final long HAS_PAINT = getLibrary().getFunctionAddress("hb_ot_color_has_paint");
    private static final long GLYPH_HAS_PAINT = getLibrary().getFunctionAddress("hb_ot_color_glyph_has_paint");

    private ColorTables() {
    }

    public static boolean hasPalettes(HbFace source) {
        return hb_ot_color_has_palettes(source.face);
    }

    public static int paletteCount(HbFace source) {
        return hb_ot_color_palette_get_count(source.face);
    }

    /** The colours of palette {@code palette}; see HbFace.list for the count protocol. */
    public static int paletteColors(HbFace source, int palette, int start, int[] count, int[] colors) {
        return HbFace.list(count, colors, 1, (countAddress, arrayAddress) ->
                nhb_ot_color_palette_get_colors(source.face, palette, start, countAddress, arrayAddress));
    }

    /** Bit 0: usable with a light background; bit 1: usable with a dark background. */
    public static int paletteFlags(HbFace source, int palette) {
        return hb_ot_color_palette_get_flags(source.face, palette);
    }

    public static int paletteNameId(HbFace source, int palette) {
        return hb_ot_color_palette_get_name_id(source.face, palette);
    }

    public static boolean hasLayers(HbFace source) {
        return hb_ot_color_has_layers(source.face);
    }

    /** The glyph's COLRv0 layers, two ints each. */
    public static int glyphLayers(HbFace source, int glyph, int start, int[] count, int[] layers) {
        return HbFace.list(count, layers, 2, (countAddress, arrayAddress) ->
                nhb_ot_color_glyph_get_layers(source.face, glyph, start, countAddress, arrayAddress));
    }

    /** Whether the face has COLRv1 paint data. */
    public static boolean hasPaint(HbFace source) {
        return JNI.invokePI(source.face, HAS_PAINT) != 0;
    }

    /** Whether the glyph has COLRv1 paint data. */
    public static boolean glyphHasPaint(HbFace source, int glyph) {
        return JNI.invokePI(source.face, glyph, GLYPH_HAS_PAINT) != 0;
    }

    public static boolean hasSvg(HbFace source) {
        return hb_ot_color_has_svg(source.face);
    }

    /** The SVG document holding the glyph; none gives an empty blob. */
    public static HbBlob referenceSvg(HbFace source, int glyph) {
        return HbBlob.wrap(hb_ot_color_glyph_reference_svg(source.face, glyph));
    }

    public static boolean hasPng(HbFace source) {
        return hb_ot_color_has_png(source.face);
    }
}
