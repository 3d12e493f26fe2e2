/*
 * A shaping buffer as HarfBuzz holds it (an hb_buffer_t): text in, with its direction, script,
 * language, flags, cluster level and substitute glyphs; after shaping, glyph records out. Both
 * kinds of record are copied out as five ints each: glyph info is (glyph id, mask, cluster and two
 * words of shaper variables), and glyph position is (x advance, y advance, x offset, y offset and
 * one variable word). ok is the buffer's success flag, set after shaping.
 */
package com.daldevo.it.font;

import org.lwjgl.system.MemoryUtil;

import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_buffer_create;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_buffer_destroy;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_buffer_get_direction;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_buffer_get_language;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_buffer_get_length;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_buffer_get_script;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_buffer_guess_segment_properties;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_buffer_set_cluster_level;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_buffer_set_direction;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_buffer_set_flags;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_buffer_set_invisible_glyph;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_buffer_set_language;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_buffer_set_not_found_glyph;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_buffer_set_not_found_variation_selector_glyph;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_buffer_set_replacement_codepoint;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_buffer_set_script;
import static org.lwjgl.util.harfbuzz.HarfBuzz.nhb_buffer_add_utf16;
import static org.lwjgl.util.harfbuzz.HarfBuzz.nhb_buffer_add_utf32;
import static org.lwjgl.util.harfbuzz.HarfBuzz.nhb_buffer_get_glyph_infos;
import static org.lwjgl.util.harfbuzz.HarfBuzz.nhb_buffer_get_glyph_positions;

/**
 * A HarfBuzz buffer.
 */
public final class ShapeBuffer {

    /** The native hb_buffer_t; this object owns it. */
    final long buffer;
    /** Whether the buffer has had no allocation failure; updated by shaping. */
    public boolean ok = true;

    private ShapeBuffer(long buffer) {
        this.buffer = buffer;
        HbFont.CLEANER.register(this, () -> hb_buffer_destroy(buffer));
    }

    public static ShapeBuffer create() {
        return new ShapeBuffer(hb_buffer_create());
    }

    /** The code point that stands in for invalid text. */
    public static void setReplacement(ShapeBuffer b, int codepoint) {
        hb_buffer_set_replacement_codepoint(b.buffer, codepoint);
    }

    /**
     * Adds {@code length} UTF-16 units of the text from {@code offset} on; the text around them
     * is kept as context for shaping.
     */
    public static void addChars(ShapeBuffer b, char[] text, int textLength, int offset, int length) {
        long units = MemoryUtil.nmemAlloc(2L * Math.max(textLength, 1));
        try {
            MemoryUtil.memCharBuffer(units, textLength).put(text, 0, textLength);
            nhb_buffer_add_utf16(b.buffer, units, textLength, offset, length);
        } finally {
            MemoryUtil.nmemFree(units);
        }
    }

    /** Adds {@code length} UTF-32 code points from {@code offset} on, the rest as context. */
    public static void addCodepoints(ShapeBuffer b, int[] codepoints, int textLength, int offset, int length) {
        long units = MemoryUtil.nmemAlloc(4L * Math.max(textLength, 1));
        try {
            MemoryUtil.memIntBuffer(units, textLength).put(codepoints, 0, textLength);
            nhb_buffer_add_utf32(b.buffer, units, textLength, offset, length);
        } finally {
            MemoryUtil.nmemFree(units);
        }
    }

    public static void setDirection(ShapeBuffer b, int direction) {
        hb_buffer_set_direction(b.buffer, direction);
    }

    public static void setScript(ShapeBuffer b, int script) {
        hb_buffer_set_script(b.buffer, script);
    }

    public static void setLanguage(ShapeBuffer b, HbLanguage language) {
        hb_buffer_set_language(b.buffer, HbLanguage.pointer(language));
    }

    public static void setFlags(ShapeBuffer b, int flags) {
        hb_buffer_set_flags(b.buffer, flags);
    }

    public static void setClusterLevel(ShapeBuffer b, int level) {
        hb_buffer_set_cluster_level(b.buffer, level);
    }

    public static void setInvisibleGlyph(ShapeBuffer b, int glyph) {
        hb_buffer_set_invisible_glyph(b.buffer, glyph);
    }

    public static void setNotFoundGlyph(ShapeBuffer b, int glyph) {
        hb_buffer_set_not_found_glyph(b.buffer, glyph);
    }

    public static void setNotFoundVariationSelectorGlyph(ShapeBuffer b, int glyph) {
        hb_buffer_set_not_found_variation_selector_glyph(b.buffer, glyph);
    }

    /** Fills in the direction, script and language that were not set, guessed from the text. */
    public static void normalize(ShapeBuffer b) {
        hb_buffer_guess_segment_properties(b.buffer);
    }

    /** The glyph info records, five ints each; count[0] receives their number. */
    public static int[] getGlyphInfos(ShapeBuffer b, int[] count) {
        return copyRecords(b, nhb_buffer_get_glyph_infos(b.buffer, MemoryUtil.NULL), count);
    }

    /** The glyph position records, five ints each; count[0], when given, receives their number. */
    public static int[] getGlyphPositions(ShapeBuffer b, int[] count) {
        return copyRecords(b, nhb_buffer_get_glyph_positions(b.buffer, MemoryUtil.NULL), count);
    }

    private static int[] copyRecords(ShapeBuffer b, long address, int[] count) {
        int length = hb_buffer_get_length(b.buffer);
        if (count != null) {
            count[0] = length;
        }
        int[] records = new int[5 * length];
        if (length > 0) {
            MemoryUtil.memIntBuffer(address, records.length).get(records);
        }
        return records;
    }

    public static int getDirection(ShapeBuffer b) {
        return hb_buffer_get_direction(b.buffer);
    }

    public static int getScript(ShapeBuffer b) {
        return hb_buffer_get_script(b.buffer);
    }

    /** The buffer's language, or null when it has none. */
    public static HbLanguage getLanguage(ShapeBuffer b) {
        return HbLanguage.of(hb_buffer_get_language(b.buffer));
    }
}
