package com.daldevo.it.codec;

/**
 * The motion compensation functions that intra block copy in the AV1 encoder ({@link Av1Encoder})
 * predicts with. {@link ReconOpsLoader} fills them.
 */
final class ReconOps {

    /** Copies a {@code bw} x {@code bh} block at ({@code x}, {@code y}) of a plane, edges repeated. */
    @FunctionalInterface
    interface EdgeExtension {
        void apply(int bw, int bh, int iw, int ih, int x, int y, short[] dst, int dstOff, int dstStride,
                short[] ref, int refOff, int refStride);
    }

    /** Predicts a block from a reference at a sub-sample offset ({@code mx}, {@code my} in 1/16). */
    @FunctionalInterface
    interface MotionCompensation {
        void apply(short[] dst, int dstOff, int dstStride, short[] src, int srcOff, int srcStride, int w, int h,
                int mx, int my, int pixelMask);
    }

    EdgeExtension edgeExtend;

    /** By interpolation filter; intra block copy uses 9, the bilinear one. */
    final MotionCompensation[] motionOps = new MotionCompensation[10];
}
