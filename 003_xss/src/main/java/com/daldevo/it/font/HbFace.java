/*
 * One face of a font file as HarfBuzz holds it (an hb_face_t): the face count of a file, the
 * glyph count, units per em, the table directory, table lookup and cmap coverage. It also keeps
 * the helper the other face queries share for HarfBuzz's "start, count in/out, array" calls:
 * the Java count and array are copied into native memory, the call runs, and what it wrote is
 * copied back.
 */
package com.daldevo.it.font;

import org.lwjgl.system.MemoryUtil;

import java.lang.ref.Reference;

import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_face_collect_unicodes;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_face_collect_variation_selectors;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_face_collect_variation_unicodes;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_face_count;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_face_create_or_fail;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_face_destroy;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_face_get_glyph_count;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_face_get_upem;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_face_make_immutable;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_face_reference_table;
import static org.lwjgl.util.harfbuzz.HarfBuzz.nhb_face_get_table_tags;

/**
 * A HarfBuzz face: one font of a font file or collection.
 */
public final class HbFace {

    /** The native hb_face_t; this object owns one reference to it. */
    final long face;

    private HbFace(long face) {
        this.face = face;
        HbFont.CLEANER.register(this, () -> hb_face_destroy(face));
    }

    /** The number of faces in the blob: 0 when it is not a font or font collection. */
    public static int faceCount(HbBlob blob) {
        return hb_face_count(blob.blob);
    }

    /** Face {@code index} of the blob, or null when HarfBuzz cannot load it. */
    public static HbFace create(HbBlob blob, int index) {
        long face = hb_face_create_or_fail(blob.blob, index);
        return face == MemoryUtil.NULL ? null : new HbFace(face);
    }

    public static void makeImmutable(HbFace source) {
        hb_face_make_immutable(source.face);
    }

    public static int glyphCount(HbFace source) {
        return hb_face_get_glyph_count(source.face);
    }

    public static int unitsPerEm(HbFace source) {
        return hb_face_get_upem(source.face);
    }

    /**
     * Writes the table tags from {@code start} on into {@code tags}, at most {@code count[0]} of
     * them, sets {@code count[0]} to how many were written and returns the number of tables.
     */
    public static int tableTags(HbFace source, int start, int[] count, int[] tags) {
        return list(count, tags, 1, (countAddress, arrayAddress) ->
                nhb_face_get_table_tags(source.face, start, countAddress, arrayAddress));
    }

    /** The table with the tag; an absent table gives an empty blob. */
    public static HbBlob referenceTable(HbFace source, int tag) {
        return HbBlob.wrap(hb_face_reference_table(source.face, tag));
    }

    /** Adds every code point the face's character map covers to the set. */
    public static void collectUnicodes(HbFace source, CodepointSet set) {
        try {
            set.addAll(codepoints -> hb_face_collect_unicodes(source.face, codepoints));
        } finally {
            Reference.reachabilityFence(source);
        }
    }

    /** Adds the variation selectors of the face's format 14 character map to the set. */
    public static void collectVariationSelectors(HbFace source, CodepointSet set) {
        try {
            set.addAll(selectors -> hb_face_collect_variation_selectors(source.face, selectors));
        } finally {
            Reference.reachabilityFence(source);
        }
    }

    /** Adds the code points that have a variant for the selector to the set. */
    public static void collectVariationUnicodes(HbFace source, int variationSelector, CodepointSet set) {
        try {
            set.addAll(codepoints -> hb_face_collect_variation_unicodes(source.face, variationSelector, codepoints));
        } finally {
            Reference.reachabilityFence(source);
        }
    }

    /** A HarfBuzz list query taking the addresses of its count and its array. */
    @FunctionalInterface
    interface ListCall {
        int run(long countAddress, long arrayAddress);
    }

    /**
     * Runs a list query. A null count passes no count and no array, so HarfBuzz only returns the
     * total. Otherwise room for {@code count[0]} entries of {@code width} ints is passed, and the
     * entries written, and their count, are copied back.
     */
    static int list(int[] count, int[] out, int width, ListCall call) {
        if (count == null) {
            return call.run(MemoryUtil.NULL, MemoryUtil.NULL);
        }
        int room = Math.max(0, Math.min(count[0], out == null ? 0 : out.length / width));
        long countAddress = MemoryUtil.nmemAlloc(4);
        long arrayAddress = MemoryUtil.nmemAlloc(Math.max(4L, 4L * room * width));
        try {
            MemoryUtil.memPutInt(countAddress, room);
            int total = call.run(countAddress, room == 0 ? MemoryUtil.NULL : arrayAddress);
            int written = MemoryUtil.memGetInt(countAddress);
            if (written > 0) {
                MemoryUtil.memIntBuffer(arrayAddress, written * width).get(out, 0, written * width);
            }
            count[0] = written;
            return total;
        } finally {
            MemoryUtil.nmemFree(countAddress);
            MemoryUtil.nmemFree(arrayAddress);
        }
    }
}
