/*
 * Reads one font-wide metric (an OS/2, hhea, vhea or post value named by its metrics tag, with
 * MVAR variations applied) through HarfBuzz, at the font's scale.
 */
package com.daldevo.it.font;

import org.lwjgl.system.MemoryUtil;

import static org.lwjgl.util.harfbuzz.OpenType.nhb_ot_metrics_get_position;
import static org.lwjgl.util.harfbuzz.OpenType.nhb_ot_metrics_get_position_with_fallback;

/**
 * Font metrics by tag.
 */
public final class MetricFuncs {

    private MetricFuncs() {
    }

    /** Writes the metric to out[index] and returns true, or returns false when the font lacks it. */
    public static boolean getMetric(HbFont font, int tag, int[] out, int index) {
        long position = MemoryUtil.nmemAlloc(4);
        try {
            boolean found = nhb_ot_metrics_get_position(font.font, tag, position) != 0;
            out[index] = found ? MemoryUtil.memGetInt(position) : 0;
            return found;
        } finally {
            MemoryUtil.nmemFree(position);
        }
    }

    /**
     * Writes the metric to out[index], or a value HarfBuzz derives from the other metrics when the
     * font lacks it, and returns true.
     */
    public static boolean getMetricOrZero(HbFont font, int tag, int[] out, int index) {
        long position = MemoryUtil.nmemAlloc(4);
        try {
            MemoryUtil.memPutInt(position, 0);
            nhb_ot_metrics_get_position_with_fallback(font.font, tag, position);
            out[index] = MemoryUtil.memGetInt(position);
            return true;
        } finally {
            MemoryUtil.nmemFree(position);
        }
    }
}
