/*
 * Reads baselines and font extents from a font's BASE table through HarfBuzz, at the font's
 * scale, for a direction, script and (possibly null) language. The fallback form synthesises a
 * baseline from the font's other metrics when the table lacks it. LWJGL's bindings refuse a null
 * language, so the calls go through the functions' addresses.
 */
package com.daldevo.it.font;

import org.lwjgl.system.JNI;
import org.lwjgl.system.MemoryUtil;

import static org.lwjgl.util.harfbuzz.HarfBuzz.getLibrary;

/**
 * BASE table queries.
 */
public final class BaselineFuncs {

    private static final long GET_BASELINE = getLibrary().getFunctionAddress("hb_ot_layout_get_baseline2");
    private static final long GET_BASELINE_WITH_FALLBACK =
            getLibrary().getFunctionAddress("hb_ot_layout_get_baseline_with_fallback2");
    private static final long GET_FONT_EXTENTS = getLibrary().getFunctionAddress("hb_ot_layout_get_font_extents2");

    private BaselineFuncs() {
    }

    /** Writes the baseline to out[0] and returns true, or returns false when the font lacks it. */
    public static boolean getBaseline(HbFont font, int baseline, int direction, int script,
            HbLanguage language, int[] out) {
        long coord = MemoryUtil.nmemAlloc(4);
        try {
            MemoryUtil.memPutInt(coord, 0);
            boolean found = JNI.invokePPPI(font.font, baseline, direction, script, HbLanguage.pointer(language),
                    coord, GET_BASELINE) != 0;
            out[0] = MemoryUtil.memGetInt(coord);
            return found;
        } finally {
            MemoryUtil.nmemFree(coord);
        }
    }

    /** Writes the baseline, or a synthesised one, to out[0] and returns true. */
    public static boolean getBaselineOrZero(HbFont font, int baseline, int direction, int script,
            HbLanguage language, int[] out) {
        long coord = MemoryUtil.nmemAlloc(4);
        try {
            MemoryUtil.memPutInt(coord, 0);
            JNI.invokePPPV(font.font, baseline, direction, script, HbLanguage.pointer(language), coord,
                    GET_BASELINE_WITH_FALLBACK);
            out[0] = MemoryUtil.memGetInt(coord);
            return true;
        } finally {
            MemoryUtil.nmemFree(coord);
        }
    }

    /**
     * Writes the BASE table's ascender, descender and line gap to out[0..2] and returns true, or
     * returns false when the table has no extents for the script.
     */
    public static boolean getExtents(HbFont font, int direction, int script, HbLanguage language, int[] out) {
        return HbFont.readFontExtents(out, address -> JNI.invokePPPI(font.font, direction, script,
                HbLanguage.pointer(language), address, GET_FONT_EXTENTS) != 0);
    }
}
