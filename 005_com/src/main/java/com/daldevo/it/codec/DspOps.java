package com.daldevo.it.codec;

/**
 * The intra prediction functions of the AV1 encoder ({@link Av1Encoder}), over the edge buffer
 * that {@link IntraPredictor#predictIntra} fills (top-left sample at the given index, the row above
 * to its right, the column to the left below it, reversed). {@link DspOpsLoader} fills them for a
 * bit depth.
 */
final class DspOps {

    /** Predicts a {@code w} x {@code h} block from the edge. */
    @FunctionalInterface
    interface IntraPrediction {
        /**
         * {@code angle} carries the angle of a directional mode (the filter of filter intra) with
         * bit 9 set for smooth neighbours and bit 10 for the intra edge filter; {@code maxW} and
         * {@code maxH} are the samples left to the picture's right and bottom edges.
         */
        void apply(short[] dst, int off, int stride, short[] edge, int topLeft, int w, int h, int angle,
                int maxW, int maxH, int pixelMask);
    }

    /** Predicts a chroma block from its DC and the luma AC values scaled by {@code alpha}. */
    @FunctionalInterface
    interface CflPrediction {
        void apply(short[] dst, int off, int stride, short[] edge, int topLeft, int w, int h, short[] ac,
                int acOff, int alpha, int pixelMask);
    }

    /** Subsamples the luma reconstruction into chroma-sized AC values (DC removed). */
    @FunctionalInterface
    interface CflAc {
        void apply(short[] ac, int acOff, short[] luma, int lumaOff, int stride, int wPad, int hPad, int cw,
                int ch);
    }

    /** Writes a palette block from its colours and packed colour indices (two to a byte). */
    @FunctionalInterface
    interface PalettePrediction {
        void apply(short[] dst, int off, int stride, short[] palette, int paletteOff, byte[] indices,
                int indexOff, int w, int h);
    }

    /**
     * By prediction mode as {@link IntraPredictor#predictIntra} resolves it: DC, vertical,
     * horizontal, left DC, top DC, DC 128, the three directional zones, smooth, smooth vertical,
     * smooth horizontal, Paeth, filter intra.
     */
    final IntraPrediction[] blockOps = new IntraPrediction[14];

    /** By DC mode: DC (0), left DC (3), top DC (4), DC 128 (5). */
    final CflPrediction[] cflOps = new CflPrediction[6];

    /** By chroma format less 1: 4:2:0, 4:2:2, 4:4:4. */
    final CflAc[] edgeOps = new CflAc[3];

    PalettePrediction residualOp;
}
