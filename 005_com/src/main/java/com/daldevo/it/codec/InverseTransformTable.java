package com.daldevo.it.codec;

/**
 * The inverse transforms of the AV1 encoder ({@link Av1Encoder}), by transform size and type
 * (16 is the lossless Walsh-Hadamard transform): each adds the inverse transform of a block of
 * dequantized coefficients to the prediction, as the decoder does, and clears the coefficients.
 * {@link InverseTransformLoader} fills it for a bit depth.
 */
final class InverseTransformTable {

    /** Inverse transform and add of one block. */
    @FunctionalInterface
    interface InverseTransformAdd {
        /**
         * Adds the inverse transform of {@code coef[coefOff..]} (column by column, {@code eob}
         * the scan index of the last nonzero coefficient) to {@code dst[dstOff..]}.
         */
        void apply(short[] dst, int dstOff, int stride, int[] coef, int coefOff, int eob, int pixelMask);
    }

    /** By transform size (0..18) and type (0..15, 16 lossless); null where AV1 has none. */
    final InverseTransformAdd[][] inverse = new InverseTransformAdd[19][17];
}
