package com.daldevo.it.pdf;

/** A pair of {@code short}s. */
public record ShortPair(short first, short second) {

    /** The all-zero pair. */
    public static final ShortPair ZERO = new ShortPair((short) 0, (short) 0);

    /**
     * Returns the same component as first().
     */
    public short getFirst() {
        return first;
    }

    public short getSecond() {
        return second;
    }
}
