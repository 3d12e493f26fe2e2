package com.daldevo.it.codec;

import java.util.OptionalLong;

/** Row-size arithmetic for packed samples. */
public final class Dimensions {

    private Dimensions() {}

    /**
     * Bytes in a row of {@code a * b * c} bits, rounded up: the three factors are pixels, components
     * and bits per component in any order. 10 pixels of 3 one-bit components give 4.
     */
    public static int rowLength(int a, int b, int c) {
        return (int) ((((long) a * b * c) + 7) / 8);
    }

    /**
     * As {@link #rowLength}, or empty when a factor is negative or the bits of the row pass
     * {@link CheckedLength}'s 32-bit range.
     */
    public static OptionalLong checkedRowLength(int a, int b, int c) {
        CheckedLength bits = CheckedLength.of(a).multiply(b).multiply(c).add(7);
        return bits.isValid() ? OptionalLong.of(bits.value() / 8) : OptionalLong.empty();
    }
}
