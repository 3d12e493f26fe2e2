/*
 * One 512-bit page of a SparseBitSet, kept as eight 64-bit words. Values are taken modulo 512, so
 * callers pass whole set values and the page uses their low nine bits; positions it reports are
 * offsets inside the page, and SparseBitSet adds the page base back.
 */
package com.daldevo.it.font;

/**
 * A page of 512 bits.
 */
final class BitBlock {

    private static final int WORDS = 8;

    private final long[] words = new long[WORDS];

    BitBlock() {
    }

    private static int offset(int value) {
        return value & 511;
    }

    private static long bit(int offset) {
        return 1L << (offset & 63);
    }

    void add(int value) {
        int offset = offset(value);
        words[offset >>> 6] |= bit(offset);
    }

    void remove(int value) {
        int offset = offset(value);
        words[offset >>> 6] &= ~bit(offset);
    }

    void set(int value, boolean on) {
        if (on) {
            add(value);
        } else {
            remove(value);
        }
    }

    boolean contains(int value) {
        int offset = offset(value);
        return (words[offset >>> 6] & bit(offset)) != 0;
    }

    /** Sets the values from {@code from} to {@code to}, both inclusive and in this page. */
    void addRange(int from, int to) {
        changeRange(offset(from), offset(to), true);
    }

    /** Clears the values from {@code from} to {@code to}, both inclusive and in this page. */
    void clearRange(int from, int to) {
        changeRange(offset(from), offset(to), false);
    }

    private void changeRange(int first, int last, boolean on) {
        for (int w = first >>> 6; w <= last >>> 6; w++) {
            int low = w == first >>> 6 ? first & 63 : 0;
            int high = w == last >>> 6 ? last & 63 : 63;
            long mask = (-1L >>> (63 - high)) & (-1L << low);
            words[w] = on ? words[w] | mask : words[w] & ~mask;
        }
    }

    void fill() {
        java.util.Arrays.fill(words, -1L);
    }

    void clear() {
        java.util.Arrays.fill(words, 0L);
    }

    boolean isEmpty() {
        for (long word : words) {
            if (word != 0) return false;
        }
        return true;
    }

    int cardinality() {
        int count = 0;
        for (long word : words) {
            count += Long.bitCount(word);
        }
        return count;
    }

    /** The lowest offset in the page, or NONE. */
    int firstBit() {
        for (int w = 0; w < WORDS; w++) {
            if (words[w] != 0) return w * 64 + Long.numberOfTrailingZeros(words[w]);
        }
        return SparseBitSet.NONE;
    }

    /** The highest offset in the page, or NONE. */
    int lastBit() {
        for (int w = WORDS - 1; w >= 0; w--) {
            if (words[w] != 0) return w * 64 + 63 - Long.numberOfLeadingZeros(words[w]);
        }
        return SparseBitSet.NONE;
    }

    /**
     * Replaces io[0] with the offset of the next set bit after its own offset and returns true, or
     * returns false and leaves io[0] alone when there is none.
     */
    boolean nextSetBit(int[] io) {
        int from = offset(io[0]) + 1;
        for (int w = from >>> 6; w < WORDS && from < 512; w++) {
            long word = w == from >>> 6 ? words[w] & (-1L << (from & 63)) : words[w];
            if (word != 0) {
                io[0] = w * 64 + Long.numberOfTrailingZeros(word);
                return true;
            }
        }
        return false;
    }

    /** Like nextSetBit, for the closest set bit before io[0]'s offset. */
    boolean prevSetBit(int[] io) {
        int from = offset(io[0]) - 1;
        for (int w = from >> 6; w >= 0; w--) {
            long word = w == from >> 6 ? words[w] & (-1L >>> (63 - (from & 63))) : words[w];
            if (word != 0) {
                io[0] = w * 64 + 63 - Long.numberOfLeadingZeros(word);
                return true;
            }
        }
        return false;
    }

    int hash() {
        int hash = 0;
        for (long word : words) {
            hash = 31 * hash + Long.hashCode(word);
        }
        return hash;
    }

    boolean intersects(BitBlock other) {
        for (int w = 0; w < WORDS; w++) {
            if ((words[w] & other.words[w]) != 0) return true;
        }
        return false;
    }

    boolean sameAs(BitBlock other) {
        return java.util.Arrays.equals(words, other.words);
    }

    boolean isSubsetOf(BitBlock other) {
        for (int w = 0; w < WORDS; w++) {
            if ((words[w] & ~other.words[w]) != 0) return false;
        }
        return true;
    }

    void copyFrom(BitBlock other) {
        System.arraycopy(other.words, 0, words, 0, WORDS);
    }

    /** Called after the words were rewritten in place; the page caches nothing, so no work. */
    void refresh() {
    }

    /** Sets each word of {@code target} to the set operation {@code ops} of a's and b's words. */
    static void combine(int ops, BitBlock target, BitBlock a, BitBlock b) {
        for (int w = 0; w < WORDS; w++) {
            target.words[w] = IntOps.applyOp(ops, a.words[w], b.words[w]);
        }
    }

    /**
     * Writes base plus each set offset from {@code from} on into the array, at most {@code length}
     * values, and returns how many were written.
     */
    int fillNext(int base, int from, int[] array, int offset, int length) {
        int written = 0;
        for (int bit = from; bit < 512 && written < length; bit++) {
            if ((words[bit >>> 6] & bit(bit)) != 0) {
                array[offset + written++] = base + bit;
            }
        }
        return written;
    }

    /**
     * Writes the values missing from the set: for each set offset from {@code from} on, the values
     * from next[0] up to that value, then next[0] moves past it. Returns how many were written.
     */
    int fillPrev(int base, int from, int[] array, int offset, int length, int[] next) {
        int written = 0;
        for (int bit = from; bit < 512 && written < length; bit++) {
            if ((words[bit >>> 6] & bit(bit)) == 0) continue;
            int value = base + bit;
            while (Integer.compareUnsigned(next[0], value) < 0 && written < length) {
                array[offset + written++] = next[0]++;
            }
            if (next[0] == value) next[0]++;
        }
        return written;
    }
}
