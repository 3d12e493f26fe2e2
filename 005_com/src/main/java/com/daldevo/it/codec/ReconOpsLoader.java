package com.daldevo.it.codec;

/**
 * Fills a {@link ReconOps} with edge extension and bilinear prediction: a Java port of dav1d
 * 1.0.0's emu_edge_c and put_bilin_c (mc_tmpl.c), the reference the decoder predicts intra block
 * copies with.
 *
 * <p>Copyright (c) 2018, VideoLAN and dav1d authors; Copyright (c) 2018, Two Orioles, LLC. All
 * rights reserved. Redistribution and use in source and binary forms, with or without
 * modification, are permitted under the BSD 2-Clause License: redistributions of source code
 * must retain this copyright notice, this list of conditions and the disclaimer; THIS SOFTWARE IS
 * PROVIDED BY THE COPYRIGHT HOLDERS AND CONTRIBUTORS "AS IS" AND ANY EXPRESS OR IMPLIED
 * WARRANTIES ARE DISCLAIMED.
 */
final class ReconOpsLoader {

    /** The index of the bilinear filter in {@link ReconOps#motionOps}. */
    private static final int BILINEAR = 9;

    private ReconOpsLoader() {
    }

    /** Fills {@code ops} for {@code bitDepth} (8, 10 or 12). */
    static void load(ReconOps ops, int bitDepth) {
        int intermediateBits = bitDepth == 12 ? 2 : 4;
        ops.edgeExtend = ReconOpsLoader::emulateEdge;
        ops.motionOps[BILINEAR] = (dst, dstOff, dstStride, src, srcOff, srcStride, w, h, mx, my, max) ->
                bilinear(dst, dstOff, dstStride, src, srcOff, srcStride, w, h, mx, my, max, intermediateBits);
    }

    private static int clip(int v, int min, int max) {
        return v < min ? min : v > max ? max : v;
    }

    private static void emulateEdge(int bw, int bh, int iw, int ih, int x, int y, short[] dst, int dstOff,
            int dstStride, short[] ref, int refOff, int refStride) {
        refOff += clip(y, 0, ih - 1) * refStride + clip(x, 0, iw - 1);
        int leftExt = clip(-x, 0, bw - 1);
        int rightExt = clip(x + bw - iw, 0, bw - 1);
        int topExt = clip(-y, 0, bh - 1);
        int bottomExt = clip(y + bh - ih, 0, bh - 1);
        int blk = dstOff + topExt * dstStride;
        int centerW = bw - leftExt - rightExt;
        int centerH = bh - topExt - bottomExt;
        for (int row = 0; row < centerH; row++) {
            System.arraycopy(ref, refOff, dst, blk + leftExt, centerW);
            if (leftExt != 0) {
                java.util.Arrays.fill(dst, blk, blk + leftExt, dst[blk + leftExt]);
            }
            if (rightExt != 0) {
                java.util.Arrays.fill(dst, blk + leftExt + centerW, blk + bw, dst[blk + leftExt + centerW - 1]);
            }
            refOff += refStride;
            blk += dstStride;
        }
        blk = dstOff + topExt * dstStride;
        for (int row = 0; row < topExt; row++) {
            System.arraycopy(dst, blk, dst, dstOff, bw);
            dstOff += dstStride;
        }
        dstOff += centerH * dstStride;
        for (int row = 0; row < bottomExt; row++) {
            System.arraycopy(dst, dstOff - dstStride, dst, dstOff, bw);
            dstOff += dstStride;
        }
    }

    /** 16 * src[x] + m * (src[x + step] - src[x]), rounded down by {@code shift}. */
    private static int filter(short[] src, int x, int m, int step, int shift) {
        return (16 * src[x] + m * (src[x + step] - src[x]) + ((1 << shift) >> 1)) >> shift;
    }

    private static int filter(int[] src, int x, int m, int step, int shift) {
        return (16 * src[x] + m * (src[x + step] - src[x]) + ((1 << shift) >> 1)) >> shift;
    }

    private static void bilinear(short[] dst, int dstOff, int dstStride, short[] src, int srcOff, int srcStride,
            int w, int h, int mx, int my, int max, int intermediateBits) {
        int intermediateRnd = (1 << intermediateBits) >> 1;
        if (mx != 0) {
            if (my != 0) {
                int[] mid = new int[128 * 129];
                for (int row = 0; row < h + 1; row++) {
                    for (int x = 0; x < w; x++) {
                        mid[row * 128 + x] = filter(src, srcOff + x, mx, 1, 4 - intermediateBits);
                    }
                    srcOff += srcStride;
                }
                for (int row = 0; row < h; row++) {
                    for (int x = 0; x < w; x++) {
                        dst[dstOff + x] = (short) clip(filter(mid, row * 128 + x, my, 128, 4 + intermediateBits),
                                0, max);
                    }
                    dstOff += dstStride;
                }
            } else {
                for (int row = 0; row < h; row++) {
                    for (int x = 0; x < w; x++) {
                        int px = filter(src, srcOff + x, mx, 1, 4 - intermediateBits);
                        dst[dstOff + x] = (short) clip((px + intermediateRnd) >> intermediateBits, 0, max);
                    }
                    dstOff += dstStride;
                    srcOff += srcStride;
                }
            }
        } else if (my != 0) {
            for (int row = 0; row < h; row++) {
                for (int x = 0; x < w; x++) {
                    dst[dstOff + x] = (short) clip(filter(src, srcOff + x, my, srcStride, 4), 0, max);
                }
                dstOff += dstStride;
                srcOff += srcStride;
            }
        } else {
            for (int row = 0; row < h; row++) {
                System.arraycopy(src, srcOff, dst, dstOff, w);
                dstOff += dstStride;
                srcOff += srcStride;
            }
        }
    }
}
