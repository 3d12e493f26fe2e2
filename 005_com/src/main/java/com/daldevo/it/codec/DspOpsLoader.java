/*
 * Fills the AV1 intra prediction entries of a DspOps for one bit depth. load puts lambdas and
 * method references into blockOps, cflOps, edgeOps and residualOp, and everything else here is a
 * static kernel or helper they call. The prediction kernels read one edge buffer: top-left sample
 * at index tl, the row above from tl + 1 rightwards, and the left column from tl - 1 downwards.
 * Each writes a w x h block into dst at off, with rows stride apart. The only shared state is the
 * constant tables, and the directional kernels allocate their own scratch edges on each call.
 */
package com.daldevo.it.codec;

/**
 * Fills a {@link DspOps} with the AV1 intra predictors: a Java port of dav1d 1.0.0's
 * ipred_tmpl.c (with the smooth weights, directional derivatives and filter intra taps of its
 * tables.c), the reference the decoder predicts with. Palette indices come packed two to a byte
 * ({@link PartitionHelper#packIndexMap}).
 *
 * <p>Copyright (c) 2018, VideoLAN and dav1d authors; Copyright (c) 2018, Two Orioles, LLC. All
 * rights reserved. Redistribution and use in source and binary forms, with or without
 * modification, are permitted under the BSD 2-Clause License: redistributions of source code
 * must retain this copyright notice, this list of conditions and the disclaimer; THIS SOFTWARE IS
 * PROVIDED BY THE COPYRIGHT HOLDERS AND CONTRIBUTORS "AS IS" AND ANY EXPRESS OR IMPLIED
 * WARRANTIES ARE DISCLAIMED.
 */
final class DspOpsLoader {

    /** Smooth prediction weights, the block size's at its offset. */
    private static final int[] SM_WEIGHTS = {
            0, 0,
            255, 128,
            255, 149, 85, 64,
            255, 197, 146, 105, 73, 50, 37, 32,
            255, 225, 196, 170, 145, 123, 102, 84, 68, 54, 43, 33, 26, 20, 17, 16,
            255, 240, 225, 210, 196, 182, 169, 157, 145, 133, 122, 111, 101, 92, 83, 74,
            66, 59, 52, 45, 39, 34, 29, 25, 21, 17, 14, 12, 10, 9, 8, 8,
            255, 248, 240, 233, 225, 218, 210, 203, 196, 189, 182, 176, 169, 163, 156, 150,
            144, 138, 133, 127, 121, 116, 111, 106, 101, 96, 91, 86, 82, 77, 73, 69,
            65, 61, 57, 54, 50, 47, 44, 41, 38, 35, 32, 29, 27, 25, 22, 20,
            18, 16, 15, 13, 12, 10, 9, 8, 7, 6, 6, 5, 5, 4, 4, 4,
    };

    /** Position step per row (column) of each angle, by angle / 2 in its zone. */
    private static final int[] DR_INTRA_DERIVATIVE = {
            0, 1023, 0, 547, 372, 0, 0, 273, 215, 0, 178, 151, 0, 132, 116, 0, 102, 0, 90, 80, 0, 71, 64, 0,
            57, 51, 0, 45, 0, 40, 35, 0, 31, 27, 0, 23, 19, 0, 15, 0, 11, 0, 7, 3,
    };

    /**
     * Filter intra taps by mode and output position of the 4x2 block, applied to the top-left,
     * the four samples above and the two to the left.
     */
    private static final int[][][] FILTER_INTRA_TAPS = {
            {{-6, 10, 0, 0, 0, 12, 0}, {-5, 2, 10, 0, 0, 9, 0}, {-3, 1, 1, 10, 0, 7, 0},
                    {-3, 1, 1, 2, 10, 5, 0}, {-4, 6, 0, 0, 0, 2, 12}, {-3, 2, 6, 0, 0, 2, 9},
                    {-3, 2, 2, 6, 0, 2, 7}, {-3, 1, 2, 2, 6, 3, 5}},
            {{-10, 16, 0, 0, 0, 10, 0}, {-6, 0, 16, 0, 0, 6, 0}, {-4, 0, 0, 16, 0, 4, 0},
                    {-2, 0, 0, 0, 16, 2, 0}, {-10, 16, 0, 0, 0, 0, 10}, {-6, 0, 16, 0, 0, 0, 6},
                    {-4, 0, 0, 16, 0, 0, 4}, {-2, 0, 0, 0, 16, 0, 2}},
            {{-8, 8, 0, 0, 0, 16, 0}, {-8, 0, 8, 0, 0, 16, 0}, {-8, 0, 0, 8, 0, 16, 0},
                    {-8, 0, 0, 0, 8, 16, 0}, {-4, 4, 0, 0, 0, 0, 16}, {-4, 0, 4, 0, 0, 0, 16},
                    {-4, 0, 0, 4, 0, 0, 16}, {-4, 0, 0, 0, 4, 0, 16}},
            {{-2, 8, 0, 0, 0, 10, 0}, {-1, 3, 8, 0, 0, 6, 0}, {-1, 2, 3, 8, 0, 4, 0},
                    {0, 1, 2, 3, 8, 2, 0}, {-1, 4, 0, 0, 0, 3, 10}, {-1, 3, 4, 0, 0, 4, 6},
                    {-1, 2, 3, 4, 0, 4, 4}, {-1, 2, 2, 3, 4, 3, 3}},
            {{-12, 14, 0, 0, 0, 14, 0}, {-10, 0, 14, 0, 0, 12, 0}, {-9, 0, 0, 14, 0, 11, 0},
                    {-8, 0, 0, 0, 14, 10, 0}, {-10, 12, 0, 0, 0, 0, 14}, {-9, 1, 12, 0, 0, 0, 12},
                    {-8, 0, 0, 12, 0, 1, 11}, {-7, 0, 0, 1, 12, 1, 9}},
    };

    private DspOpsLoader() {
    }

    /** Fills {@code ops} for {@code bitDepth} (8, 10 or 12). */
    static void load(DspOps ops, int bitDepth) {
        // The DC of a rectangle divides by 3 or 5 through a multiplier that depends on the build
        // dav1d decodes the bit depth with.
        boolean eightBit = bitDepth == 8;
        // The four DC variants fill the whole block with one value, so they are lambdas over
        // splat. The other modes are method references with the full IntraPrediction signature.
        ops.blockOps[0] = (dst, off, stride, e, tl, w, h, a, mw, mh, max) ->
                splat(dst, off, stride, w, h, dcBoth(e, tl, w, h, eightBit));
        ops.blockOps[1] = DspOpsLoader::vertical;
        ops.blockOps[2] = DspOpsLoader::horizontal;
        ops.blockOps[3] = (dst, off, stride, e, tl, w, h, a, mw, mh, max) ->
                splat(dst, off, stride, w, h, dcLeft(e, tl, h));
        ops.blockOps[4] = (dst, off, stride, e, tl, w, h, a, mw, mh, max) ->
                splat(dst, off, stride, w, h, dcTop(e, tl, w));
        // DC 128 is the middle of the pixel range: a mask of 255 gives 128, and 1023 gives 512.
        ops.blockOps[5] = (dst, off, stride, e, tl, w, h, a, mw, mh, max) ->
                splat(dst, off, stride, w, h, (max + 1) >> 1);
        ops.blockOps[6] = DspOpsLoader::zone1;
        ops.blockOps[7] = DspOpsLoader::zone2;
        ops.blockOps[8] = DspOpsLoader::zone3;
        ops.blockOps[9] = DspOpsLoader::smooth;
        ops.blockOps[10] = DspOpsLoader::smoothVertical;
        ops.blockOps[11] = DspOpsLoader::smoothHorizontal;
        ops.blockOps[12] = DspOpsLoader::paeth;
        ops.blockOps[13] = DspOpsLoader::filterIntra;

        // Only slots 0, 3, 4 and 5 are set, matching the DC mode numbers, so slots 1 and 2 keep
        // Java's default null.
        ops.cflOps[0] = (dst, off, stride, e, tl, w, h, ac, acOff, alpha, max) ->
                cfl(dst, off, stride, w, h, dcBoth(e, tl, w, h, eightBit), ac, acOff, alpha, max);
        ops.cflOps[3] = (dst, off, stride, e, tl, w, h, ac, acOff, alpha, max) ->
                cfl(dst, off, stride, w, h, dcLeft(e, tl, h), ac, acOff, alpha, max);
        ops.cflOps[4] = (dst, off, stride, e, tl, w, h, ac, acOff, alpha, max) ->
                cfl(dst, off, stride, w, h, dcTop(e, tl, w), ac, acOff, alpha, max);
        ops.cflOps[5] = (dst, off, stride, e, tl, w, h, ac, acOff, alpha, max) ->
                cfl(dst, off, stride, w, h, (max + 1) >> 1, ac, acOff, alpha, max);

        // The last two arguments are the horizontal and vertical subsampling shifts: 4:2:0 halves
        // both axes, 4:2:2 only the width, and 4:4:4 neither.
        ops.edgeOps[0] = (ac, acOff, y, yOff, stride, wPad, hPad, cw, ch) ->
                cflAc(ac, acOff, y, yOff, stride, wPad, hPad, cw, ch, 1, 1);
        ops.edgeOps[1] = (ac, acOff, y, yOff, stride, wPad, hPad, cw, ch) ->
                cflAc(ac, acOff, y, yOff, stride, wPad, hPad, cw, ch, 1, 0);
        ops.edgeOps[2] = (ac, acOff, y, yOff, stride, wPad, hPad, cw, ch) ->
                cflAc(ac, acOff, y, yOff, stride, wPad, hPad, cw, ch, 0, 0);

        ops.residualOp = DspOpsLoader::palette;
    }

    private static int clip(int v, int min, int max) {
        return v < min ? min : v > max ? max : v;
    }

    /**
     * Only the first w samples of each row are written, so samples between w and stride keep their
     * values.
     */
    private static void splat(short[] dst, int off, int stride, int w, int h, int dc) {
        for (int y = 0; y < h; y++) {
            java.util.Arrays.fill(dst, off + y * stride, off + y * stride + w, (short) dc);
        }
    }

    /**
     * Rounded mean of the w samples above: it adds w / 2, then shifts by log2(w), which assumes w
     * is a power of two. For w = 4 and a sum of 10, (2 + 10) >> 2 = 3.
     */
    private static int dcTop(short[] e, int tl, int w) {
        int dc = w >> 1;
        for (int i = 0; i < w; i++) {
            dc += e[tl + 1 + i];
        }
        return dc >> Integer.numberOfTrailingZeros(w);
    }

    /**
     * Same as dcTop over the left column, read downwards from tl - 1.
     */
    private static int dcLeft(short[] e, int tl, int h) {
        int dc = h >> 1;
        for (int i = 0; i < h; i++) {
            dc += e[tl - 1 - i];
        }
        return dc >> Integer.numberOfTrailingZeros(h);
    }

    /**
     * The shift by the trailing zeros of w + h divides by the largest power of two in it. For 8x4,
     * w + h = 12, so the shift is 2 and a factor of 3 is left. For 16x4, w + h = 20, the shift is
     * 2 and a factor of 5 is left, and ratio4 is true.
     */
    private static int dcBoth(short[] e, int tl, int w, int h, boolean eightBit) {
        int dc = (w + h) >> 1;
        for (int i = 0; i < w; i++) {
            dc += e[tl + 1 + i];
        }
        for (int i = 0; i < h; i++) {
            dc += e[tl - 1 - i];
        }
        dc >>= Integer.numberOfTrailingZeros(w + h);
        // A square block has w + h a power of two, so the shift alone gives the mean.
        if (w != h) {
            boolean ratio4 = w > h * 2 || h > w * 2;
            if (eightBit) {
                dc = (dc * (ratio4 ? 0x3334 : 0x5556)) >>> 16;
            } else {
                dc = (int) ((dc * (long) (ratio4 ? 0x6667 : 0xAAAB)) >>> 17);
            }
        }
        return dc;
    }

    /**
     * The sign is split off before rounding, so rounding is symmetric about zero. For diff = -96,
     * (96 + 32) >> 6 = 2, which adds -2 to dc. The result is clipped to [0, max]. The ac rows are
     * packed w wide, unlike dst's stride.
     */
    private static void cfl(short[] dst, int off, int stride, int w, int h, int dc, short[] ac, int acOff,
            int alpha, int max) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int diff = alpha * ac[acOff + x];
                int scaled = (Math.abs(diff) + 32) >> 6;
                dst[off + x] = (short) clip(dc + (diff < 0 ? -scaled : scaled), 0, max);
            }
            acOff += w;
            off += stride;
        }
    }

    /**
     * Every row is a copy of the w samples above.
     */
    private static void vertical(short[] dst, int off, int stride, short[] e, int tl, int w, int h, int angle,
            int maxW, int maxH, int max) {
        for (int y = 0; y < h; y++) {
            System.arraycopy(e, tl + 1, dst, off + y * stride, w);
        }
    }

    /**
     * Row y is filled with its left sample, e[tl - 1 - y].
     */
    private static void horizontal(short[] dst, int off, int stride, short[] e, int tl, int w, int h, int angle,
            int maxW, int maxH, int max) {
        for (int y = 0; y < h; y++) {
            java.util.Arrays.fill(dst, off + y * stride, off + y * stride + w, e[tl - 1 - y]);
        }
    }

    /**
     * Picks whichever of left, top and top-left lies closest to left + top - topLeft, with ties
     * going to left, then top. For left 10, top 20 and top-left 12, base is 18, the distances are
     * 8, 2 and 6, and top wins.
     */
    private static void paeth(short[] dst, int off, int stride, short[] e, int tl, int w, int h, int angle,
            int maxW, int maxH, int max) {
        int topLeft = e[tl];
        for (int y = 0; y < h; y++) {
            int left = e[tl - 1 - y];
            for (int x = 0; x < w; x++) {
                int top = e[tl + 1 + x];
                int base = left + top - topLeft;
                int ldiff = Math.abs(left - base);
                int tdiff = Math.abs(top - base);
                int tldiff = Math.abs(topLeft - base);
                dst[off + x] = (short) (ldiff <= tdiff && ldiff <= tldiff ? left : tdiff <= tldiff ? top : topLeft);
            }
            off += stride;
        }
    }

    /**
     * The right and bottom anchors are the last top sample (e[tl + w]) and the last left sample
     * (e[tl - h]). SM_WEIGHTS starts each block size's weights at the offset equal to that size.
     * The sum of two 256-weighted blends is 512 times the result, hence the + 256 and >> 9.
     */
    private static void smooth(short[] dst, int off, int stride, short[] e, int tl, int w, int h, int angle,
            int maxW, int maxH, int max) {
        int right = e[tl + w], bottom = e[tl - h];
        for (int y = 0; y < h; y++) {
            int wv = SM_WEIGHTS[h + y];
            for (int x = 0; x < w; x++) {
                int wh = SM_WEIGHTS[w + x];
                int pred = wv * e[tl + 1 + x] + (256 - wv) * bottom + wh * e[tl - 1 - y] + (256 - wh) * right;
                dst[off + x] = (short) ((pred + 256) >> 9);
            }
            off += stride;
        }
    }

    /**
     * One 256-weighted blend of the top sample and the bottom anchor, rounded with + 128 and >> 8.
     */
    private static void smoothVertical(short[] dst, int off, int stride, short[] e, int tl, int w, int h,
            int angle, int maxW, int maxH, int max) {
        int bottom = e[tl - h];
        for (int y = 0; y < h; y++) {
            int wv = SM_WEIGHTS[h + y];
            for (int x = 0; x < w; x++) {
                dst[off + x] = (short) ((wv * e[tl + 1 + x] + (256 - wv) * bottom + 128) >> 8);
            }
            off += stride;
        }
    }

    /**
     * Blends the left sample with the right anchor by column weight, rounded the same way as
     * smoothVertical.
     */
    private static void smoothHorizontal(short[] dst, int off, int stride, short[] e, int tl, int w, int h,
            int angle, int maxW, int maxH, int max) {
        int right = e[tl + w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int wh = SM_WEIGHTS[w + x];
                dst[off + x] = (short) ((wh * e[tl - 1 - y] + (256 - wh) * right + 128) >> 8);
            }
            off += stride;
        }
    }

    /**
     * Chooses edge filter strength 0 to 3 from w + h and the angle's distance from the edge axis,
     * with separate thresholds when neighbours are smooth. For example, w + h = 12 at distance 45
     * without smoothing gives 1, and 0 means no filtering.
     */
    private static int filterStrength(int wh, int angle, boolean smooth) {
        if (smooth) {
            if (wh <= 8) {
                return angle >= 64 ? 2 : angle >= 40 ? 1 : 0;
            } else if (wh <= 16) {
                return angle >= 48 ? 2 : angle >= 20 ? 1 : 0;
            } else if (wh <= 24) {
                return angle >= 4 ? 3 : 0;
            }
            return 3;
        }
        if (wh <= 8) {
            return angle >= 56 ? 1 : 0;
        } else if (wh <= 16) {
            return angle >= 40 ? 1 : 0;
        } else if (wh <= 24) {
            return angle >= 32 ? 3 : angle >= 16 ? 2 : angle >= 8 ? 1 : 0;
        } else if (wh <= 32) {
            return angle >= 32 ? 3 : angle >= 4 ? 2 : 1;
        }
        return 3;
    }

    /**
     * Each kernel sums to 16, which is why filterEdge rounds with + 8 and >> 4.
     */
    private static final int[][] EDGE_KERNEL = {{0, 4, 8, 4, 0}, {0, 5, 6, 5, 0}, {2, 4, 4, 4, 2}};

    /** Smooths {@code sz} edge samples from {@code in[inOff + from .. inOff + to - 1]} into {@code out}. */
    private static void filterEdge(short[] out, int outOff, int sz, int limFrom, int limTo, short[] in, int inOff,
            int from, int to, int strength) {
        // Indexes by strength - 1, so strength must be 1 to 3, and the callers only come here when
        // it is non-zero.
        int[] kernel = EDGE_KERNEL[strength - 1];
        int i = 0;
        // Positions before limFrom and from limTo onward are copied unfiltered. Every read is
        // clipped to [from, to - 1], so taps past the valid samples repeat the end sample.
        for (; i < Math.min(sz, limFrom); i++) {
            out[outOff + i] = in[inOff + clip(i, from, to - 1)];
        }
        for (; i < Math.min(limTo, sz); i++) {
            int s = 0;
            for (int j = 0; j < 5; j++) {
                s += in[inOff + clip(i - 2 + j, from, to - 1)] * kernel[j];
            }
            out[outOff + i] = (short) ((s + 8) >> 4);
        }
        for (; i < sz; i++) {
            out[outOff + i] = in[inOff + clip(i, from, to - 1)];
        }
    }

    /**
     * Upsampling is used only for angles less than 40 from the edge axis and for small blocks: w +
     * h up to 16, or up to 8 with smooth neighbours.
     */
    private static boolean useUpsample(int wh, int angle, boolean smooth) {
        return angle < 40 && wh <= 16 >> (smooth ? 1 : 0);
    }

    /** Doubles the edge resolution. */
    private static void upsampleEdge(short[] out, int outOff, int hsz, short[] in, int inOff, int from, int to,
            int max) {
        // Writes 2 * hsz - 1 samples. Even positions are the source samples, and odd positions
        // interpolate the four around them with taps -1, 9, 9, -1 over 16, clipped to [0, max]. A
        // from of -1 lets the taps reach the top-left sample.
        int i;
        for (i = 0; i < hsz - 1; i++) {
            out[outOff + i * 2] = in[inOff + clip(i, from, to - 1)];
            int s = -in[inOff + clip(i - 1, from, to - 1)] + 9 * in[inOff + clip(i, from, to - 1)]
                    + 9 * in[inOff + clip(i + 1, from, to - 1)] - in[inOff + clip(i + 2, from, to - 1)];
            out[outOff + i * 2 + 1] = (short) clip((s + 8) >> 4, 0, max);
        }
        out[outOff + i * 2] = in[inOff + clip(i, from, to - 1)];
    }

    /** Directional prediction from the row above, angles below 90. */
    private static void zone1(short[] dst, int off, int stride, short[] e, int tl, int w, int h, int angle,
            int maxW, int maxH, int max) {
        // The angle argument packs flags: bit 9 for smooth neighbours, bit 10 for the edge filter,
        // and the angle itself in the low 9 bits.
        boolean smooth = (angle >> 9 & 1) != 0;
        boolean edgeFilter = angle >> 10 != 0;
        angle &= 511;
        // dx is the horizontal step per row, in 1/64 sample.
        int dx = DR_INTRA_DERIVATIVE[angle >> 1];
        // Scratch space for a filtered or upsampled top row. When neither applies, the kernel
        // reads e in place.
        short[] topOut = new short[64 + 64];
        short[] top;
        int topOff;
        int maxBaseX;
        // 90 - angle is the distance from vertical, which drives both the upsampling and the
        // filter choice.
        boolean upsampleAbove = edgeFilter && useUpsample(w + h, 90 - angle, smooth);
        if (upsampleAbove) {
            // The valid samples above run to w + min(w, h), and from = -1 brings in the top-left.
            upsampleEdge(topOut, 0, w + h, e, tl + 1, -1, w + Math.min(w, h), max);
            top = topOut;
            topOff = 0;
            maxBaseX = 2 * (w + h) - 2;
            // Upsampled samples sit at half positions, so the step per row doubles and base later
            // advances by 2.
            dx <<= 1;
        } else {
            int strength = edgeFilter ? filterStrength(w + h, 90 - angle, smooth) : 0;
            if (strength != 0) {
                filterEdge(topOut, 0, w + h, 0, w + h, e, tl + 1, -1, w + Math.min(w, h), strength);
                top = topOut;
                topOff = 0;
                maxBaseX = w + h - 1;
            } else {
                top = e;
                topOff = tl + 1;
                // maxBaseX is the last usable index. Projections past it take its value.
                maxBaseX = w + Math.min(w, h) - 1;
            }
        }
        int baseInc = upsampleAbove ? 2 : 1;
        for (int y = 0, xpos = dx; y < h; y++, off += stride, xpos += dx) {
            // The mask 0x3E keeps an even fraction of 0 to 62, dropping the lowest bit.
            int frac = xpos & 0x3E;
            for (int x = 0, base = xpos >> 6; x < w; x++, base += baseInc) {
                if (base < maxBaseX) {
                    int v = top[topOff + base] * (64 - frac) + top[topOff + base + 1] * frac;
                    dst[off + x] = (short) ((v + 32) >> 6);
                } else {
                    // base only grows along the row, so once it passes maxBaseX the rest of the
                    // row repeats the last sample.
                    java.util.Arrays.fill(dst, off + x, off + w, top[topOff + maxBaseX]);
                    break;
                }
            }
        }
    }

    /** Directional prediction from both edges, angles between 90 and 180. */
    private static void zone2(short[] dst, int off, int stride, short[] e, int tl, int w, int h, int angle,
            int maxW, int maxH, int max) {
        boolean smooth = (angle >> 9 & 1) != 0;
        boolean edgeFilter = angle >> 10 != 0;
        angle &= 511;
        int dy = DR_INTRA_DERIVATIVE[(angle - 90) >> 1];
        int dx = DR_INTRA_DERIVATIVE[(180 - angle) >> 1];
        boolean upsampleLeft = edgeFilter && useUpsample(w + h, 180 - angle, smooth);
        boolean upsampleAbove = edgeFilter && useUpsample(w + h, angle - 90, smooth);
        // Joint edge with the top-left at 64, the top row from 65, and the left column stored
        // bottom-up below 64, so row y's left sample is at 64 - 1 - y.
        short[] edge = new short[64 + 64 + 1];
        int topLeft = 64;
        if (upsampleAbove) {
            upsampleEdge(edge, topLeft, w + 1, e, tl, 0, w + 1, max);
            dx <<= 1;
        } else {
            int strength = edgeFilter ? filterStrength(w + h, angle - 90, smooth) : 0;
            if (strength != 0) {
                filterEdge(edge, topLeft + 1, w, 0, maxW, e, tl + 1, -1, w, strength);
            } else {
                System.arraycopy(e, tl + 1, edge, topLeft + 1, w);
            }
        }
        if (upsampleLeft) {
            // Starts at e[tl - h], the bottom of the left column, so the upsampled column also
            // lies bottom-up below topLeft.
            upsampleEdge(edge, topLeft - h * 2, h + 1, e, tl - h, 0, h + 1, max);
            dy <<= 1;
        } else {
            int strength = edgeFilter ? filterStrength(w + h, 180 - angle, smooth) : 0;
            if (strength != 0) {
                filterEdge(edge, topLeft - h, h, h - maxH, h, e, tl - h, 0, h + 1, strength);
            } else {
                System.arraycopy(e, tl - h, edge, topLeft - h, h);
            }
        }
        // Set after both edges are filled so the top-left is the unfiltered sample.
        edge[topLeft] = e[tl];
        int baseIncX = upsampleAbove ? 2 : 1;
        // Index of row 0's left sample, one further down when the left column is upsampled.
        int left = topLeft - (1 + (upsampleLeft ? 1 : 0));
        int upLeft = upsampleLeft ? 1 : 0;
        // xpos starts one sample right of the top-left (two when upsampled) less dx, and each row
        // moves it back by dx.
        for (int y = 0, xpos = ((1 + (upsampleAbove ? 1 : 0)) << 6) - dx; y < h; y++, xpos -= dx, off += stride) {
            int baseX = xpos >> 6;
            int fracX = xpos & 0x3E;
            for (int x = 0, ypos = (y << (6 + upLeft)) - dy; x < w; x++, baseX += baseIncX, ypos -= dy) {
                int v;
                // While the projection lands on the top edge (baseX of 0 or more) the top row is
                // used. Otherwise ypos projects the sample onto the left column.
                if (baseX >= 0) {
                    v = edge[topLeft + baseX] * (64 - fracX) + edge[topLeft + baseX + 1] * fracX;
                } else {
                    int baseY = ypos >> 6;
                    int fracY = ypos & 0x3E;
                    v = edge[left - baseY] * (64 - fracY) + edge[left - (baseY + 1)] * fracY;
                }
                dst[off + x] = (short) ((v + 32) >> 6);
            }
        }
    }

    /** Directional prediction from the left column, angles above 180. */
    private static void zone3(short[] dst, int off, int stride, short[] e, int tl, int w, int h, int angle,
            int maxW, int maxH, int max) {
        boolean smooth = (angle >> 9 & 1) != 0;
        boolean edgeFilter = angle >> 10 != 0;
        angle &= 511;
        // dy is the vertical step per column, in 1/64 sample, taken from the angle's distance to
        // 270.
        int dy = DR_INTRA_DERIVATIVE[(270 - angle) >> 1];
        short[] leftOut = new short[64 + 64];
        short[] left;
        int leftOff;
        int maxBaseY;
        boolean upsampleLeft = edgeFilter && useUpsample(w + h, angle - 180, smooth);
        if (upsampleLeft) {
            upsampleEdge(leftOut, 0, w + h, e, tl - (w + h), Math.max(w - h, 0), w + h + 1, max);
            left = leftOut;
            // leftOff points at the sample nearest the top-left, so leftOff - base walks down the
            // column in every branch.
            leftOff = 2 * (w + h) - 2;
            maxBaseY = 2 * (w + h) - 2;
            dy <<= 1;
        } else {
            int strength = edgeFilter ? filterStrength(w + h, angle - 180, smooth) : 0;
            if (strength != 0) {
                filterEdge(leftOut, 0, w + h, 0, w + h, e, tl - (w + h), Math.max(w - h, 0), w + h + 1, strength);
                left = leftOut;
                leftOff = w + h - 1;
                maxBaseY = w + h - 1;
            } else {
                left = e;
                leftOff = tl - 1;
                maxBaseY = h + Math.min(w, h) - 1;
            }
        }
        int baseInc = upsampleLeft ? 2 : 1;
        // Works column by column, because each column follows its own projection down the left
        // edge.
        for (int x = 0, ypos = dy; x < w; x++, ypos += dy) {
            int frac = ypos & 0x3E;
            for (int y = 0, base = ypos >> 6; y < h; y++, base += baseInc) {
                if (base < maxBaseY) {
                    int v = left[leftOff - base] * (64 - frac) + left[leftOff - (base + 1)] * frac;
                    dst[off + y * stride + x] = (short) ((v + 32) >> 6);
                } else {
                    // base only grows down the column, so the rest of the column takes the last
                    // usable left sample.
                    do {
                        dst[off + y * stride + x] = left[leftOff - maxBaseY];
                    } while (++y < h);
                    break;
                }
            }
        }
    }

    /** Filter intra: each 4x2 block from the seven samples above and left of it. */
    private static void filterIntra(short[] dst, int off, int stride, short[] e, int tl, int w, int h, int filter,
            int maxW, int maxH, int max) {
        // The low 9 bits choose one of the five tap sets.
        int[][] taps = FILTER_INTRA_TAPS[filter & 511];
        short[] topBuf = e;
        int top = tl + 1;
        // Predicts in 4x2 blocks, left to right and top to bottom. Later blocks take their inputs
        // from samples this loop has already written, so the order matters.
        for (int y = 0; y < h; y += 2) {
            short[] leftBuf = e;
            int topLeft = tl - y;
            int left = topLeft - 1;
            int leftStride = -1;
            short[] topLeftBuf = e;
            for (int x = 0; x < w; x += 4) {
                int p0 = topLeftBuf[topLeft];
                int p1 = topBuf[top], p2 = topBuf[top + 1], p3 = topBuf[top + 2], p4 = topBuf[top + 3];
                // In e the left column runs downward in steps of -1, while in dst it runs in steps
                // of stride, hence leftStride.
                int p5 = leftBuf[left], p6 = leftBuf[left + leftStride];
                int ptr = off + x;
                for (int yy = 0, k = 0; yy < 2; yy++) {
                    for (int xx = 0; xx < 4; xx++, k++) {
                        int[] f = taps[k];
                        int acc = f[0] * p0 + f[1] * p1 + f[2] * p2 + f[3] * p3 + f[4] * p4 + f[5] * p5 + f[6] * p6;
                        dst[ptr + xx] = (short) clip((acc + 8) >> 4, 0, max);
                    }
                    ptr += stride;
                }
                // The next block's left inputs are this block's right column: the samples at off +
                // x + 3 and one stride below.
                leftBuf = dst;
                left = off + x + 4 - 1;
                leftStride = stride;
                top += 4;
                // The next block's top-left is the last of the four top samples just used.
                topLeftBuf = topBuf;
                topLeft = top - 1;
            }
            // The next row pair reads its top inputs from the second row of this pair, at off +
            // stride.
            topBuf = dst;
            top = off + stride;
            off += stride * 2;
        }
    }

    private static void cflAc(short[] ac, int acOff, short[] y, int yOff, int stride, int wPad, int hPad, int w,
            int h, int ssHor, int ssVer) {
        int start = acOff;
        int row;
        // Rows and columns beyond the unpadded area (wPad and hPad count groups of 4) repeat the
        // last computed column or row.
        for (row = 0; row < h - 4 * hPad; row++) {
            int x;
            for (x = 0; x < w - 4 * wPad; x++) {
                int sum = y[yOff + (x << ssHor)];
                if (ssHor != 0) {
                    sum += y[yOff + x * 2 + 1];
                }
                if (ssVer != 0) {
                    sum += y[yOff + (x << ssHor) + stride];
                    if (ssHor != 0) {
                        sum += y[yOff + x * 2 + 1 + stride];
                    }
                }
                // Scales every format to 8 times the luma mean: 4:2:0 sums 4 samples and shifts by
                // 1, 4:2:2 sums 2 and shifts by 2, and 4:4:4 takes one and shifts by 3.
                ac[acOff + x] = (short) (sum << (1 + (ssVer == 0 ? 1 : 0) + (ssHor == 0 ? 1 : 0)));
            }
            for (; x < w; x++) {
                ac[acOff + x] = ac[acOff + x - 1];
            }
            acOff += w;
            yOff += stride << ssVer;
        }
        for (; row < h; row++) {
            System.arraycopy(ac, acOff - w, ac, acOff, w);
            acOff += w;
        }
        // w and h are powers of two, so their log2 sum turns the mean into a rounded shift, which
        // is then subtracted to leave only AC.
        int log2sz = Integer.numberOfTrailingZeros(w) + Integer.numberOfTrailingZeros(h);
        int sum = (1 << log2sz) >> 1;
        for (int i = 0; i < w * h; i++) {
            sum += ac[start + i];
        }
        sum >>= log2sz;
        for (int i = 0; i < w * h; i++) {
            ac[start + i] -= (short) sum;
        }
    }

    /**
     * Each index byte holds two pixels: bits 0 to 2 for even x and bits 4 to 6 for odd x, so at
     * most 8 colours. idxOff runs on without a stride, so rows are w / 2 bytes and w must be even.
     */
    private static void palette(short[] dst, int off, int stride, short[] pal, int palOff, byte[] idx, int idxOff,
            int w, int h) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x += 2) {
                int i = idx[idxOff++];
                dst[off + x] = pal[palOff + (i & 7)];
                dst[off + x + 1] = pal[palOff + (i >> 4 & 7)];
            }
            off += stride;
        }
    }
}
