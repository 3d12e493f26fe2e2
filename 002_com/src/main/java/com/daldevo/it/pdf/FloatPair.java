package com.daldevo.it.pdf;

/** A pair of {@code float}s. */
public record FloatPair(float first, float second) {

    /** The all-zero pair (0, 0). */
    public static final FloatPair ZERO = new FloatPair(0.0f, 0.0f);

    /**
     * Returns the same component as first().
     */
    public float getFirst() {
        return first;
    }

    public float getSecond() {
        return second;
    }
}
