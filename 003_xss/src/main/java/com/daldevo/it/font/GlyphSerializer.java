/*
 * Writes shaped glyphs in HarfBuzz's text serialization, the format hb-shape prints, for example
 * "[A=0+1270|V=1+1401]": name or id, "=" cluster, "@" offsets when not zero, "+" advance. Flag 1
 * drops clusters, 2 positions, 4 names (ids instead) and 0x20 advances.
 */
package com.daldevo.it.font;

import org.lwjgl.system.MemoryUtil;

import java.lang.ref.Reference;

import static org.lwjgl.util.harfbuzz.HarfBuzz.HB_BUFFER_SERIALIZE_FORMAT_TEXT;
import static org.lwjgl.util.harfbuzz.HarfBuzz.nhb_buffer_serialize_glyphs;

/**
 * Glyph run serialization.
 */
public final class GlyphSerializer {

    /** No flags: names, clusters, positions and advances are all written. */
    public static final int DEFAULT_FLAGS = 0;

    private GlyphSerializer() {
    }

    /**
     * Serializes glyphs start to end into out as UTF-8, as many as fit in {@code size} bytes;
     * consumed[0] receives the bytes written. The flags are defaultFlags combined with flags, and
     * the font supplies glyph names. Returns the number of glyphs written.
     */
    public static int serializeChunk(ShapeBuffer buffer, int start, int end, byte[] out, int size, int[] consumed,
            HbFont font, int defaultFlags, int flags) {
        try {
            long text = MemoryUtil.nmemAlloc(Math.max(size, 1) + 4L);
            try {
                long written = text + Math.max(size, 1);
                MemoryUtil.memPutInt(written, 0);
                int glyphs = nhb_buffer_serialize_glyphs(buffer.buffer, start, end, text, size, written,
                        font == null ? MemoryUtil.NULL : font.font, HB_BUFFER_SERIALIZE_FORMAT_TEXT, defaultFlags | flags);
                consumed[0] = MemoryUtil.memGetInt(written);
                MemoryUtil.memByteBuffer(text, consumed[0]).get(out, 0, consumed[0]);
                return glyphs;
            } finally {
                MemoryUtil.nmemFree(text);
            }
        } finally {
            Reference.reachabilityFence(font);
        }
    }
}
