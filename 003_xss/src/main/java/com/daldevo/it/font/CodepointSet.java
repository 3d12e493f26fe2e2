/*
 * A set of code points or glyph ids as the public layer reads it: its size, and a cursor walk in
 * ascending order that starts from -1. The values live in a SparseBitSet; sets that HarfBuzz
 * fills natively are copied in with addAll.
 */
package com.daldevo.it.font;

import org.lwjgl.system.MemoryUtil;

import java.util.function.LongConsumer;

import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_set_create;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_set_destroy;
import static org.lwjgl.util.harfbuzz.HarfBuzz.nhb_set_next_many;

/**
 * A set of unsigned ints over {@link SparseBitSet}.
 */
public final class CodepointSet {

    final SparseBitSet bits = new SparseBitSet();

    public CodepointSet() {
    }

    /** The number of values in the set. */
    public int size() {
        return bits.cardinality();
    }

    /**
     * Moves cursor[0] to the next value above it (-1 starts at the smallest) and returns true, or
     * sets it to -1 and returns false when there is none.
     */
    public boolean next(int[] cursor) {
        return bits.nextSetBit(cursor);
    }

    /** Adds every value that {@code fill} puts into a new native hb_set_t. */
    void addAll(LongConsumer fill) {
        long nativeSet = hb_set_create();
        int chunk = 1024;
        long buffer = MemoryUtil.nmemAlloc(4L * chunk);
        try {
            fill.accept(nativeSet);
            int[] values = new int[chunk];
            int last = SparseBitSet.NONE;
            int count;
            while ((count = nhb_set_next_many(nativeSet, last, buffer, chunk)) > 0) {
                MemoryUtil.memIntBuffer(buffer, count).get(values, 0, count);
                bits.addArray(values, 0, count);
                last = values[count - 1];
            }
        } finally {
            MemoryUtil.nmemFree(buffer);
            hb_set_destroy(nativeSet);
        }
    }
}
