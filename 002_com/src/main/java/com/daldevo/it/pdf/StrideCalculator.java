/*
 * Computes the byte length of one image row from pixel width and bit depth, tracking overflow
 * through SafeLong: either packed bits rounded up to whole bytes, or bits padded to a multiple of
 * four bytes.
 */
package com.daldevo.it.pdf;

import java.util.OptionalLong;

public final class StrideCalculator {

    public static OptionalLong strideWide(int width, int colors, int bpc) {
        SafeLong stride = buildWideStride(width, colors, bpc);
        return stride.isValid() ? OptionalLong.of(stride.valueOrDie()) : OptionalLong.empty();
    }

    public static OptionalLong strideNarrow(int width, int bpc) {
        SafeLong stride = buildNarrowStride(width, bpc);
        return stride.isValid() ? OptionalLong.of(stride.valueOrDie()) : OptionalLong.empty();
    }

    public static int stride(int width, int bpc) {
        return checkedStride(buildNarrowStride(width, bpc));
    }

    /**
     * Bits per row are rounded up to bytes: width 3, colors 3 and bpc 8 give (72 + 7) / 8 = 9.
     */
    private static SafeLong buildWideStride(int width, int colors, int bpc) {
        return SafeLong.ofUnsignedInt(width)
                .multiply(colors)
                .multiply(bpc)
                .add(7L)
                .divide(8L);
    }

    /**
     * Pads to 32-bit words: width 10 and bpc 24 give 240 bits, (240 + 31) / 32 = 8 words, times 4
     * = 32 bytes.
     */
    private static SafeLong buildNarrowStride(int width, int bpc) {
        return SafeLong.ofUnsignedInt(width).
                multiply(bpc)
                .add(31L)
                .divide(32L).multiply(4L);
    }

    /**
     * Rejects a length above Integer.MAX_VALUE so that the result can size a Java array.
     */
    private static int checkedStride(SafeLong stride) {
        long pitch = stride.valueOrDie();
        if (pitch > Integer.MAX_VALUE) {
            throw new ArithmeticException("Pitch " + pitch + " exceeds the maximum Java array length.");
        }
        return (int) pitch;
    }
}
