/*
 * Builds the AV1 two-dimensional inverse transforms and stores one callable per transform size and
 * type in an InverseTransformTable. load walks 19 sizes; for each allowed type it picks a row and
 * a column one-dimensional transform and stores a closure that captures them together with the
 * size's width, height, shift and the clip bounds for the bit depth. Each closure calls
 * inverseAdd, which runs the row pass, rounds and clips, runs the column pass, adds the result to
 * the destination pixels and zeroes the coefficients it read. The one-dimensional transforms are
 * fixed point with 4096 as 1.0; dctN does the even half as a dct(N/2) on every second entry, then
 * combines the odd entries. Slot [0][16] gets the lossless 4x4 Walsh-Hadamard path instead.
 */
package com.daldevo.it.codec;

/**
 * Fills an {@link InverseTransformTable} with the AV1 inverse transforms: a Java port of dav1d 1.0.0's
 * itx_tmpl.c and itx_1d.c, the reference the decoder reconstructs with, so that the encoder's
 * reconstruction matches the decoder's exactly.
 *
 * <p>Copyright (c) 2018-2019, VideoLAN and dav1d authors; Copyright (c) 2018-2019, Two Orioles,
 * LLC. All rights reserved. Redistribution and use in source and binary forms, with or without
 * modification, are permitted under the BSD 2-Clause License: redistributions of source code
 * must retain this copyright notice, this list of conditions and the disclaimer; THIS SOFTWARE IS
 * PROVIDED BY THE COPYRIGHT HOLDERS AND CONTRIBUTORS "AS IS" AND ANY EXPRESS OR IMPLIED
 * WARRANTIES ARE DISCLAIMED.
 */
final class InverseTransformLoader {

    /** One-dimensional inverse transform in place over {@code c[o]}, {@code c[o + stride]}, ... */
    @FunctionalInterface
    private interface Transform {
        /**
         * Works in place on n entries spaced stride apart starting at o; min and max bound each
         * intermediate sum, and the identity transforms never clip.
         */
        void apply(int[] c, int o, int stride, int min, int max);
    }

    /** Width and height of each transform size. */
    private static final int[] WIDTH = TxTables.TX_WIDTH;
    /**
     * load reads WIDTH, HEIGHT, SHIFT and TYPES at indices 0 through 18, so all four must cover
     * those 19 sizes in the same order.
     */
    private static final int[] HEIGHT = TxTables.TX_HEIGHT;

    /** Final shift of each transform size. */
    private static final int[] SHIFT = {0, 1, 2, 2, 2, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2};

    /**
     * The transform types of each size: all 16, or the 12 of 16x16 (no one-dimensional ADST), or
     * DCT and IDTX, or DCT alone.
     */
    private static final int[] ALL = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    private static final int[] SET_16 = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
    /**
     * Type 0 is the only type load gives the DC-only shortcut, so the three smaller sets all keep
     * type 0.
     */
    private static final int[] SET_32 = {0, 9};
    private static final int[] SET_64 = {0};
    /**
     * One row per size, matched to SHIFT by index; load fills table.inverse[size][type] only for
     * the types listed here, so other slots of a size are left as they were.
     */
    private static final int[][] TYPES = {ALL, ALL, SET_16, SET_32, SET_64, ALL, ALL, ALL, ALL, SET_32, SET_32,
            SET_64, SET_64, ALL, ALL, SET_32, SET_32, SET_64, SET_64};

    /**
     * Only static members; no instances.
     */
    private InverseTransformLoader() {
    }

    /** Fills {@code table} for {@code bitDepth} (8, 10 or 12). */
    static void load(InverseTransformTable table, int bitDepth) {
        // Row-pass clip bounds: 8-bit uses the 16-bit range [-32768, 32767]; otherwise ~((1 <<
        // depth) - 1) << 7, so 10-bit gives ~1023 = -1024, shifted to -131072, and 12-bit gives
        // -524288. The matching maximum is the bitwise complement, for example 131071 for 10-bit.
        int rowClipMin = bitDepth == 8 ? Short.MIN_VALUE : ~((1 << bitDepth) - 1) << 7;
        // Column-pass clip bounds use a shift of 5 instead of 7: 10-bit gives -1024 << 5 = -32768,
        // the same as 8-bit, and 12-bit gives -4096 << 5 = -131072.
        int colClipMin = bitDepth == 8 ? Short.MIN_VALUE : ~((1 << bitDepth) - 1) << 5;
        // The 19 transform sizes, indexing WIDTH, HEIGHT, SHIFT and TYPES alike.
        for (int size = 0; size < 19; size++) {
            int w = WIDTH[size], h = HEIGHT[size], shift = SHIFT[size];
            for (int type : TYPES[size]) {
                // The row transform runs along a row, so it is sized by the block width; the
                // column transform below is sized by the height, and both kinds come from the
                // type's lookups in TxTables.
                Transform first = oneD(TxTables.TYPE_ROW_IDX[type], w);
                Transform second = oneD(TxTables.TYPE_COL_IDX[type], h);
                // Only type 0 gets the DC-only shortcut in inverseAdd; every other type has 0,
                // which no eob of 0 or more falls below.
                int dcOnly = type == 0 ? 1 : 0;
                // Each closure captures this iteration's w, h, shift, transforms and clip bounds,
                // so the stored entries are independent and hold no shared mutable state.
                table.inverse[size][type] = (dst, dstOff, stride, coef, coefOff, eob, pixelMask) ->
                        inverseAdd(dst, dstOff, stride, coef, coefOff, eob, w, h, shift, first, second,
                                dcOnly, rowClipMin, colClipMin, pixelMask);
            }
        }
        // Type 16 lies outside ALL, so the loop never writes this slot; walshHadamardAdd always
        // works on a 4x4 block with no shift and no clipping of intermediates.
        table.inverse[0][16] = InverseTransformLoader::walshHadamardAdd;
    }

    /** The one-dimensional transform of a kind (0 DCT, 1 ADST, 2 flipped ADST, 3 identity). */
    private static Transform oneD(int kind, int n) {
        // Kinds 0 to 3 as the comment above says; the DCTs below 64 take tx64 false and so read
        // all n inputs.
        return switch (kind) {
            case 0 -> switch (n) {
                case 4 -> (c, o, s, min, max) -> dct4(c, o, s, min, max, false);
                case 8 -> (c, o, s, min, max) -> dct8(c, o, s, min, max, false);
                case 16 -> (c, o, s, min, max) -> dct16(c, o, s, min, max, false);
                case 32 -> (c, o, s, min, max) -> dct32(c, o, s, min, max, false);
                // Any other length, as 64, goes to dct64, which reads only the first 32 inputs.
                default -> InverseTransformLoader::dct64;
            };
            case 1 -> switch (n) {
                // Input and output are the same entries; adst reads every input into locals before
                // its first write, so working in place is sound.
                case 4 -> (c, o, s, min, max) -> adst4(c, o, s, min, max, c, o, s);
                case 8 -> (c, o, s, min, max) -> adst8(c, o, s, min, max, c, o, s);
                // Lengths other than 4 and 8 all take the 16-point ADST.
                default -> (c, o, s, min, max) -> adst16(c, o, s, min, max, c, o, s);
            };
            case 2 -> switch (n) {
                // Flipped ADST writes from the last entry backward with a negated stride, so
                // output i lands at position n-1-i: for n 4 output 0 goes to o + 3s and output 3
                // to o.
                case 4 -> (c, o, s, min, max) -> adst4(c, o, s, min, max, c, o + 3 * s, -s);
                case 8 -> (c, o, s, min, max) -> adst8(c, o, s, min, max, c, o + 7 * s, -s);
                default -> (c, o, s, min, max) -> adst16(c, o, s, min, max, c, o + 15 * s, -s);
            };
            // Kind 3 and any other kind fall to the identity scalings; lengths other than 4, 8 and
            // 16 take the 32-point one.
            default -> switch (n) {
                case 4 -> InverseTransformLoader::identity4;
                case 8 -> InverseTransformLoader::identity8;
                case 16 -> InverseTransformLoader::identity16;
                default -> InverseTransformLoader::identity32;
            };
        };
    }

    /**
     * Clamps v into the inclusive range [min, max].
     */
    private static int clip(int v, int min, int max) {
        return v < min ? min : v > max ? max : v;
    }

    /** The two-dimensional inverse transform and add: rows, then columns. */
    private static void inverseAdd(short[] dst, int dstOff, int stride, int[] coeff, int coeffOff, int eob,
            int w, int h, int shift, Transform first, Transform second, int dcOnly, int rowClipMin,
            int colClipMin, int pixelMask) {
        // True for 2:1 blocks such as 8x16 or 16x8 but not 4:1 ones like 4x16; those inputs get an
        // extra 181/256 (about 1/sqrt 2) so the block's gain matches a square one.
        boolean isRect2 = w * 2 == h || h * 2 == w;
        // Half of 1 << shift for rounding before the shift: shift 0 gives 0, shift 1 gives 1,
        // shift 2 gives 2.
        int rnd = (1 << shift) >> 1;
        // With dcOnly 1 this runs when eob is 0 or less; only coeff[coeffOff] is used, giving one
        // value added to every pixel, and it is zeroed so the buffer is clear for the next block.
        if (eob < dcOnly) {
            int dc = coeff[coeffOff];
            coeff[coeffOff] = 0;
            if (isRect2) {
                dc = (dc * 181 + 128) >> 8;
            }
            // The row pass's DC gain of 181/256, applied after any 2:1 scaling above.
            dc = (dc * 181 + 128) >> 8;
            // The same rounding shift the full path applies between its two passes.
            dc = (dc + rnd) >> shift;
            // Column gain of 181/256 and the final rounding (x + 8) >> 4 folded into one shift by
            // 12. Example for a 4x4 block with shift 0 and DC 1000: (1000*181+128)>>8 = 707,
            // unchanged by the shift, then (707*181+2176)>>12 = 130143>>12 = 31 is added to every
            // pixel.
            dc = (dc * 181 + 128 + 2048) >> 12;
            for (int y = 0; y < h; y++) {
                int row = dstOff + y * stride;
                for (int x = 0; x < w; x++) {
                    // The sum is clamped to [0, pixelMask], so pixelMask is the largest legal
                    // sample value.
                    dst[row + x] = (short) clip(dst[row + x] + dc, 0, pixelMask);
                }
            }
            return;
        }
        // At most 32x32 coefficients are read; for 64-wide or 64-tall blocks the rest of tmp stays
        // zero from its allocation.
        int sh = Math.min(h, 32), sw = Math.min(w, 32);
        // The maxima are the complements of the minima, for example ~(-32768) = 32767.
        int rowClipMax = ~rowClipMin, colClipMax = ~colClipMin;
        // Fresh and zeroed per call; rows sh to h-1 are never written by the row pass, so a
        // 64-tall block's lower half enters the column pass as zeros.
        int[] tmp = new int[w * h];
        for (int y = 0; y < sh; y++) {
            int c = y * w;
            for (int x = 0; x < sw; x++) {
                // Coefficients are stored column by column with sh entries each: for w 8 and h 4,
                // sh is 4 and the one at x 2, y 1 sits at 1 + 2*4 = 9.
                int v = coeff[coeffOff + y + x * sh];
                tmp[c + x] = isRect2 ? (v * 181 + 128) >> 8 : v;
            }
            // Row pass in place over the w entries of this row; entries past sw are still zero.
            first.apply(tmp, c, 1, rowClipMin, rowClipMax);
        }
        // Clears every coefficient read above so the caller's buffer is zero again for the next
        // block.
        java.util.Arrays.fill(coeff, coeffOff, coeffOff + sw * sh, 0);
        // Only the first sh rows hold data. Rounds by the size's shift, then clips to the column
        // range: with shift 1, 5 becomes 3 and -5 becomes -2.
        for (int i = 0; i < w * sh; i++) {
            tmp[i] = clip((tmp[i] + rnd) >> shift, colClipMin, colClipMax);
        }
        for (int x = 0; x < w; x++) {
            // Column pass over each of the w columns, stepping w entries down tmp, with the column
            // clip bounds.
            second.apply(tmp, x, w, colClipMin, colClipMax);
        }
        int c = 0;
        for (int y = 0; y < h; y++) {
            int row = dstOff + y * stride;
            for (int x = 0; x < w; x++) {
                // Final division by 16 with rounding: 40 becomes (40+8)>>4 = 3, which is added to
                // the pixel and clamped to [0, pixelMask].
                dst[row + x] = (short) clip(dst[row + x] + ((tmp[c++] + 8) >> 4), 0, pixelMask);
            }
        }
    }

    /** The lossless 4x4 inverse Walsh-Hadamard transform and add. */
    private static void walshHadamardAdd(short[] dst, int dstOff, int stride, int[] coeff, int coeffOff, int eob,
            int pixelMask) {
        // eob is ignored; all 16 coefficients are always read and cleared.
        int[] tmp = new int[16];
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                // Coefficients are column-major as in inverseAdd and each is shifted right by 2
                // before the row pass.
                tmp[y * 4 + x] = coeff[coeffOff + y + x * 4] >> 2;
            }
            // Row pass over the four entries of row y.
            walshHadamard4(tmp, y * 4, 1);
        }
        // Clears the 16 coefficients once they are copied, leaving the buffer zero.
        java.util.Arrays.fill(coeff, coeffOff, coeffOff + 16, 0);
        for (int x = 0; x < 4; x++) {
            // Column pass, stepping 4 entries to move down a column.
            walshHadamard4(tmp, x, 4);
        }
        int c = 0;
        for (int y = 0; y < 4; y++) {
            int row = dstOff + y * stride;
            for (int x = 0; x < 4; x++) {
                // No rounding shift after the passes, unlike inverseAdd; each result is added
                // directly and clamped.
                dst[row + x] = (short) clip(dst[row + x] + tmp[c++], 0, pixelMask);
            }
        }
    }

    /**
     * Four-point inverse Walsh-Hadamard by lifting with integer adds and one shift, no multiplies
     * or clipping. Example inputs 4, 0, 0, 0: t0 4, t2 0, t4 2, t3 2, t1 2, so the outputs are 2,
     * 2, 2, 2.
     */
    private static void walshHadamard4(int[] c, int o, int stride) {
        int in0 = c[o], in1 = c[o + stride];
        int in2 = c[o + 2 * stride], in3 = c[o + 3 * stride];
        int t0 = in0 + in1;
        int t2 = in2 - in3;
        int t4 = (t0 - t2) >> 1;
        int t3 = t4 - in3;
        int t1 = t4 - in1;
        c[o] = t0 - t3;
        c[o + stride] = t3;
        c[o + 2 * stride] = t1;
        c[o + 3 * stride] = t2 + t1;
    }

    /**
     * With tx64 only in0 and in1 are read and the two upper inputs are taken as zero; this is the
     * path dct64 reaches, where only the lower half of each level's inputs exists.
     */
    private static void dct4(int[] c, int o, int stride, int min, int max, boolean tx64) {
        int in0 = c[o + 0 * stride], in1 = c[o + 1 * stride];

        int t0, t1, t2, t3;
        if (tx64) {
            // With in2 zero both sums reduce to in0, scaled by 181/256.
            t0 = t1 = (in0 * 181 + 128) >> 8;
            // 1567/4096 and 3784/4096 are about 0.383 and 0.924, the rotation pair used by every
            // 4-point stage.
            t2 = (in1 * 1567 + 2048) >> 12;
            t3 = (in1 * 3784 + 2048) >> 12;
        } else {
            int in2 = c[o + 2 * stride], in3 = c[o + 3 * stride];

            t0 = ((in0 + in2) * 181 + 128) >> 8;
            t1 = ((in0 - in2) * 181 + 128) >> 8;
            // The constant 3784 is written as (3784 - 4096) with in3 subtracted after the shift;
            // the net factor is still 3784/4096, but the multiplier stays small. t3 below uses the
            // same form for in1.
            t2 = ((in1 *  1567         - in3 * (3784 - 4096) + 2048) >> 12) - in3;
            t3 = ((in1 * (3784 - 4096) + in3 *  1567         + 2048) >> 12) + in1;
        }

        // Butterfly: outputs k and 3-k take the sum and difference of the even and odd halves,
        // each clipped.
        c[o + 0 * stride] = clip(t0 + t3, min, max);
        c[o + 1 * stride] = clip(t1 + t2, min, max);
        c[o + 2 * stride] = clip(t1 - t2, min, max);
        c[o + 3 * stride] = clip(t0 - t3, min, max);
    }

    private static void dct8(int[] c, int o, int stride, int min, int max, boolean tx64) {
        // Even half first: the four entries 0, 2, 4, 6 are transformed in place as a 4-point DCT
        // by doubling the stride.
        dct4(c, o, stride << 1, min, max, tx64);

        // The odd inputs are read after the recursive call, which wrote only even positions.
        int in1 = c[o + 1 * stride], in3 = c[o + 3 * stride];

        int t4a, t5a, t6a, t7a;
        if (tx64) {
            // tx64 path: in5 and in7 are taken as zero, so each term is a single product.
            t4a = (in1 *   799 + 2048) >> 12;
            t5a = (in3 * -2276 + 2048) >> 12;
            t6a = (in3 *  3406 + 2048) >> 12;
            t7a = (in1 *  4017 + 2048) >> 12;
        } else {
            int in5 = c[o + 5 * stride], in7 = c[o + 7 * stride];

            // Odd-half rotations; 1703/2048 and 1138/2048 in the middle pair equal 3406/4096 and
            // 2276/4096 with the shift reduced by 1.
            t4a = ((in1 *   799         - in7 * (4017 - 4096) + 2048) >> 12) - in7;
            t5a =  (in5 *  1703         - in3 *  1138         + 1024) >> 11;
            t6a =  (in5 *  1138         + in3 *  1703         + 1024) >> 11;
            t7a = ((in1 * (4017 - 4096) + in7 *  799          + 2048) >> 12) + in1;
        }

        // t5a and t6a are reused to hold the clipped differences.
        int t4  = clip(t4a + t5a, min, max);
                  t5a = clip(t4a - t5a, min, max);
        int t7  = clip(t7a + t6a, min, max);
                  t6a = clip(t7a - t6a, min, max);

        // Rotation of the middle pair by 181/256.
        int t5  = ((t6a - t5a) * 181 + 128) >> 8;
        int t6  = ((t6a + t5a) * 181 + 128) >> 8;

        // Even-half results left in place by the dct4 call.
        int t0 = c[o + 0 * stride];
        int t1 = c[o + 2 * stride];
        int t2 = c[o + 4 * stride];
        int t3 = c[o + 6 * stride];

        // Outputs k and 7-k are the even result k plus and minus the matching odd result.
        c[o + 0 * stride] = clip(t0 + t7, min, max);
        c[o + 1 * stride] = clip(t1 + t6, min, max);
        c[o + 2 * stride] = clip(t2 + t5, min, max);
        c[o + 3 * stride] = clip(t3 + t4, min, max);
        c[o + 4 * stride] = clip(t3 - t4, min, max);
        c[o + 5 * stride] = clip(t2 - t5, min, max);
        c[o + 6 * stride] = clip(t1 - t6, min, max);
        c[o + 7 * stride] = clip(t0 - t7, min, max);
    }

    private static void dct16(int[] c, int o, int stride, int min, int max, boolean tx64) {
        // Same pattern as dct8: an 8-point DCT on the even entries, then a 16-point odd half.
        dct8(c, o, stride << 1, min, max, tx64);

        int in1 = c[o + 1 * stride], in3 = c[o + 3 * stride];
        int in5 = c[o + 5 * stride], in7 = c[o + 7 * stride];

        int t8a, t9a, t10a, t11a, t12a, t13a, t14a, t15a;
        if (tx64) {
            // tx64 path with in9 to in15 taken as zero: single products with the same constants as
            // the full path.
            t8a  = (in1 *   401 + 2048) >> 12;
            t9a  = (in7 * -2598 + 2048) >> 12;
            t10a = (in5 *  1931 + 2048) >> 12;
            t11a = (in3 * -1189 + 2048) >> 12;
            t12a = (in3 *  3920 + 2048) >> 12;
            t13a = (in5 *  3612 + 2048) >> 12;
            t14a = (in7 *  3166 + 2048) >> 12;
            t15a = (in1 *  4076 + 2048) >> 12;
        } else {
            // Upper odd inputs, read only when tx64 is false.
            int in9  = c[o +  9 * stride], in11 = c[o + 11 * stride];
            int in13 = c[o + 13 * stride], in15 = c[o + 15 * stride];

            t8a  = ((in1  *   401         - in15 * (4076 - 4096) + 2048) >> 12) - in15;
            t9a  =  (in9  *  1583         - in7  *  1299         + 1024) >> 11;
            t10a = ((in5  *  1931         - in11 * (3612 - 4096) + 2048) >> 12) - in11;
            t11a = ((in13 * (3920 - 4096) - in3  *  1189         + 2048) >> 12) + in13;
            t12a = ((in13 *  1189         + in3  * (3920 - 4096) + 2048) >> 12) + in3;
            t13a = ((in5  * (3612 - 4096) + in11 *  1931         + 2048) >> 12) + in5;
            t14a =  (in9  *  1299         + in7  *  1583         + 1024) >> 11;
            t15a = ((in1  * (4076 - 4096) + in15 *   401         + 2048) >> 12) + in1;
        }

        // First odd-half butterfly, each sum clipped to [min, max].
        int t8  = clip(t8a  + t9a, min, max);
        int t9  = clip(t8a  - t9a, min, max);
        int t10 = clip(t11a - t10a, min, max);
        int t11 = clip(t11a + t10a, min, max);
        int t12 = clip(t12a + t13a, min, max);
        int t13 = clip(t12a - t13a, min, max);
        int t14 = clip(t15a - t14a, min, max);
        int t15 = clip(t15a + t14a, min, max);

        // Rotations by the 1567/3784 pair, using the same (3784 - 4096) form as dct4.
        t9a  = ((  t14 *  1567         - t9  * (3784 - 4096)  + 2048) >> 12) - t9;
        t14a = ((  t14 * (3784 - 4096) + t9  *  1567          + 2048) >> 12) + t14;
        t10a = ((-(t13 * (3784 - 4096) + t10 *  1567)         + 2048) >> 12) - t13;
        t13a = ((  t13 *  1567         - t10 * (3784 - 4096)  + 2048) >> 12) - t10;

        // Second butterfly stage combining the rotated values.
        t8a  = clip(t8   + t11, min, max);
        t9   = clip(t9a  + t10a, min, max);
        t10  = clip(t9a  - t10a, min, max);
        t11a = clip(t8   - t11, min, max);
        t12a = clip(t15  - t12, min, max);
        t13  = clip(t14a - t13a, min, max);
        t14  = clip(t14a + t13a, min, max);
        t15a = clip(t15  + t12, min, max);

        // Last odd-half rotations by 181/256.
        t10a = ((t13  - t10)  * 181 + 128) >> 8;
        t13a = ((t13  + t10)  * 181 + 128) >> 8;
        t11  = ((t12a - t11a) * 181 + 128) >> 8;
        t12  = ((t12a + t11a) * 181 + 128) >> 8;

        // The eight even-half results, left by dct8 in the even positions.
        int t0 = c[o +  0 * stride];
        int t1 = c[o +  2 * stride];
        int t2 = c[o +  4 * stride];
        int t3 = c[o +  6 * stride];
        int t4 = c[o +  8 * stride];
        int t5 = c[o + 10 * stride];
        int t6 = c[o + 12 * stride];
        int t7 = c[o + 14 * stride];

        // Final butterfly: outputs k and 15-k are even result k plus and minus odd result 15-k.
        c[o +  0 * stride] = clip(t0 + t15a, min, max);
        c[o +  1 * stride] = clip(t1 + t14, min, max);
        c[o +  2 * stride] = clip(t2 + t13a, min, max);
        c[o +  3 * stride] = clip(t3 + t12, min, max);
        c[o +  4 * stride] = clip(t4 + t11, min, max);
        c[o +  5 * stride] = clip(t5 + t10a, min, max);
        c[o +  6 * stride] = clip(t6 + t9, min, max);
        c[o +  7 * stride] = clip(t7 + t8a, min, max);
        c[o +  8 * stride] = clip(t7 - t8a, min, max);
        c[o +  9 * stride] = clip(t6 - t9, min, max);
        c[o + 10 * stride] = clip(t5 - t10a, min, max);
        c[o + 11 * stride] = clip(t4 - t11, min, max);
        c[o + 12 * stride] = clip(t3 - t12, min, max);
        c[o + 13 * stride] = clip(t2 - t13a, min, max);
        c[o + 14 * stride] = clip(t1 - t14, min, max);
        c[o + 15 * stride] = clip(t0 - t15a, min, max);
    }

    private static void dct32(int[] c, int o, int stride, int min, int max, boolean tx64) {
        // Even half as a 16-point DCT on every second entry, passing tx64 down.
        dct16(c, o, stride << 1, min, max, tx64);

        int in1  = c[o +  1 * stride], in3  = c[o +  3 * stride];
        int in5  = c[o +  5 * stride], in7  = c[o +  7 * stride];
        int in9  = c[o +  9 * stride], in11 = c[o + 11 * stride];
        int in13 = c[o + 13 * stride], in15 = c[o + 15 * stride];

        int t16a, t17a, t18a, t19a, t20a, t21a, t22a, t23a;
        int t24a, t25a, t26a, t27a, t28a, t29a, t30a, t31a;
        if (tx64) {
            // tx64 path: in17 to in31 are taken as zero, so each first-stage term is one product.
            t16a = (in1  *   201 + 2048) >> 12;
            t17a = (in15 * -2751 + 2048) >> 12;
            t18a = (in9  *  1751 + 2048) >> 12;
            t19a = (in7  * -1380 + 2048) >> 12;
            t20a = (in5  *   995 + 2048) >> 12;
            t21a = (in11 * -2106 + 2048) >> 12;
            t22a = (in13 *  2440 + 2048) >> 12;
            t23a = (in3  *  -601 + 2048) >> 12;
            t24a = (in3  *  4052 + 2048) >> 12;
            t25a = (in13 *  3290 + 2048) >> 12;
            t26a = (in11 *  3513 + 2048) >> 12;
            t27a = (in5  *  3973 + 2048) >> 12;
            t28a = (in7  *  3857 + 2048) >> 12;
            t29a = (in9  *  3703 + 2048) >> 12;
            t30a = (in15 *  3035 + 2048) >> 12;
            t31a = (in1  *  4091 + 2048) >> 12;
        } else {
            // The upper 8 odd inputs exist only on the full path.
            int in17 = c[o + 17 * stride], in19 = c[o + 19 * stride];
            int in21 = c[o + 21 * stride], in23 = c[o + 23 * stride];
            int in25 = c[o + 25 * stride], in27 = c[o + 27 * stride];
            int in29 = c[o + 29 * stride], in31 = c[o + 31 * stride];

            // First-stage rotations; the offset form keeps each multiplier small and the pairs at
            // 1220/1645 use a shift of 11.
            t16a = ((in1  *   201         - in31 * (4091 - 4096) + 2048) >> 12) - in31;
            t17a = ((in17 * (3035 - 4096) - in15 *  2751         + 2048) >> 12) + in17;
            t18a = ((in9  *  1751         - in23 * (3703 - 4096) + 2048) >> 12) - in23;
            t19a = ((in25 * (3857 - 4096) - in7  *  1380         + 2048) >> 12) + in25;
            t20a = ((in5  *   995         - in27 * (3973 - 4096) + 2048) >> 12) - in27;
            t21a = ((in21 * (3513 - 4096) - in11 *  2106         + 2048) >> 12) + in21;
            t22a =  (in13 *  1220         - in19 *  1645         + 1024) >> 11;
            t23a = ((in29 * (4052 - 4096) - in3  *   601         + 2048) >> 12) + in29;
            t24a = ((in29 *   601         + in3  * (4052 - 4096) + 2048) >> 12) + in3;
            t25a =  (in13 *  1645         + in19 *  1220         + 1024) >> 11;
            t26a = ((in21 *  2106         + in11 * (3513 - 4096) + 2048) >> 12) + in11;
            t27a = ((in5  * (3973 - 4096) + in27 *   995         + 2048) >> 12) + in5;
            t28a = ((in25 *  1380         + in7  * (3857 - 4096) + 2048) >> 12) + in7;
            t29a = ((in9  * (3703 - 4096) + in23 *  1751         + 2048) >> 12) + in9;
            t30a = ((in17 *  2751         + in15 * (3035 - 4096) + 2048) >> 12) + in15;
            t31a = ((in1  * (4091 - 4096) + in31 *   201         + 2048) >> 12) + in1;
        }

        // First butterfly of the 16 odd values.
        int t16 = clip(t16a + t17a, min, max);
        int t17 = clip(t16a - t17a, min, max);
        int t18 = clip(t19a - t18a, min, max);
        int t19 = clip(t19a + t18a, min, max);
        int t20 = clip(t20a + t21a, min, max);
        int t21 = clip(t20a - t21a, min, max);
        int t22 = clip(t23a - t22a, min, max);
        int t23 = clip(t23a + t22a, min, max);
        int t24 = clip(t24a + t25a, min, max);
        int t25 = clip(t24a - t25a, min, max);
        int t26 = clip(t27a - t26a, min, max);
        int t27 = clip(t27a + t26a, min, max);
        int t28 = clip(t28a + t29a, min, max);
        int t29 = clip(t28a - t29a, min, max);
        int t30 = clip(t31a - t30a, min, max);
        int t31 = clip(t31a + t30a, min, max);

        // Rotations by the 799/4017 and 1138/1703 pairs.
        t17a = ((  t30 *   799         - t17 * (4017 - 4096)  + 2048) >> 12) - t17;
        t30a = ((  t30 * (4017 - 4096) + t17 *   799          + 2048) >> 12) + t30;
        t18a = ((-(t29 * (4017 - 4096) + t18 *   799)         + 2048) >> 12) - t29;
        t29a = ((  t29 *   799         - t18 * (4017 - 4096)  + 2048) >> 12) - t18;
        t21a =  (  t26 *  1703         - t21 *  1138          + 1024) >> 11;
        t26a =  (  t26 *  1138         + t21 *  1703          + 1024) >> 11;
        t22a =  (-(t25 *  1138         + t22 *  1703        ) + 1024) >> 11;
        t25a =  (  t25 *  1703         - t22 *  1138          + 1024) >> 11;

        // Second butterfly; variables ending in a are reused in turn to hold clipped results.
        t16a = clip(t16  + t19, min, max);
        t17  = clip(t17a + t18a, min, max);
        t18  = clip(t17a - t18a, min, max);
        t19a = clip(t16  - t19, min, max);
        t20a = clip(t23  - t20, min, max);
        t21  = clip(t22a - t21a, min, max);
        t22  = clip(t22a + t21a, min, max);
        t23a = clip(t23  + t20, min, max);
        t24a = clip(t24  + t27, min, max);
        t25  = clip(t25a + t26a, min, max);
        t26  = clip(t25a - t26a, min, max);
        t27a = clip(t24  - t27, min, max);
        t28a = clip(t31  - t28, min, max);
        t29  = clip(t30a - t29a, min, max);
        t30  = clip(t30a + t29a, min, max);
        t31a = clip(t31  + t28, min, max);

        // Rotations by the 1567/3784 pair.
        t18a = ((  t29  *  1567         - t18  * (3784 - 4096)  + 2048) >> 12) - t18;
        t29a = ((  t29  * (3784 - 4096) + t18  *  1567          + 2048) >> 12) + t29;
        t19  = ((  t28a *  1567         - t19a * (3784 - 4096)  + 2048) >> 12) - t19a;
        t28  = ((  t28a * (3784 - 4096) + t19a *  1567          + 2048) >> 12) + t28a;
        t20  = ((-(t27a * (3784 - 4096) + t20a *  1567)         + 2048) >> 12) - t27a;
        t27  = ((  t27a *  1567         - t20a * (3784 - 4096)  + 2048) >> 12) - t20a;
        t21a = ((-(t26  * (3784 - 4096) + t21  *  1567)         + 2048) >> 12) - t26;
        t26a = ((  t26  *  1567         - t21  * (3784 - 4096)  + 2048) >> 12) - t21;

        // Third butterfly.
        t16  = clip(t16a + t23a, min, max);
        t17a = clip(t17  + t22, min, max);
        t18  = clip(t18a + t21a, min, max);
        t19a = clip(t19  + t20, min, max);
        t20a = clip(t19  - t20, min, max);
        t21  = clip(t18a - t21a, min, max);
        t22a = clip(t17  - t22, min, max);
        t23  = clip(t16a - t23a, min, max);
        t24  = clip(t31a - t24a, min, max);
        t25a = clip(t30  - t25, min, max);
        t26  = clip(t29a - t26a, min, max);
        t27a = clip(t28  - t27, min, max);
        t28a = clip(t28  + t27, min, max);
        t29  = clip(t29a + t26a, min, max);
        t30a = clip(t30  + t25, min, max);
        t31  = clip(t31a + t24a, min, max);

        // Last rotations by 181/256 before the final combine.
        t20  = ((t27a - t20a) * 181 + 128) >> 8;
        t27  = ((t27a + t20a) * 181 + 128) >> 8;
        t21a = ((t26  - t21 ) * 181 + 128) >> 8;
        t26a = ((t26  + t21 ) * 181 + 128) >> 8;
        t22  = ((t25a - t22a) * 181 + 128) >> 8;
        t25  = ((t25a + t22a) * 181 + 128) >> 8;
        t23a = ((t24  - t23 ) * 181 + 128) >> 8;
        t24a = ((t24  + t23 ) * 181 + 128) >> 8;

        // The 16 even-half results from dct16 in the even positions.
        int t0  = c[o +  0 * stride];
        int t1  = c[o +  2 * stride];
        int t2  = c[o +  4 * stride];
        int t3  = c[o +  6 * stride];
        int t4  = c[o +  8 * stride];
        int t5  = c[o + 10 * stride];
        int t6  = c[o + 12 * stride];
        int t7  = c[o + 14 * stride];
        int t8  = c[o + 16 * stride];
        int t9  = c[o + 18 * stride];
        int t10 = c[o + 20 * stride];
        int t11 = c[o + 22 * stride];
        int t12 = c[o + 24 * stride];
        int t13 = c[o + 26 * stride];
        int t14 = c[o + 28 * stride];
        int t15 = c[o + 30 * stride];

        // Outputs k and 31-k are even result k plus and minus the matching odd term.
        c[o +  0 * stride] = clip(t0  + t31, min, max);
        c[o +  1 * stride] = clip(t1  + t30a, min, max);
        c[o +  2 * stride] = clip(t2  + t29, min, max);
        c[o +  3 * stride] = clip(t3  + t28a, min, max);
        c[o +  4 * stride] = clip(t4  + t27, min, max);
        c[o +  5 * stride] = clip(t5  + t26a, min, max);
        c[o +  6 * stride] = clip(t6  + t25, min, max);
        c[o +  7 * stride] = clip(t7  + t24a, min, max);
        c[o +  8 * stride] = clip(t8  + t23a, min, max);
        c[o +  9 * stride] = clip(t9  + t22, min, max);
        c[o + 10 * stride] = clip(t10 + t21a, min, max);
        c[o + 11 * stride] = clip(t11 + t20, min, max);
        c[o + 12 * stride] = clip(t12 + t19a, min, max);
        c[o + 13 * stride] = clip(t13 + t18, min, max);
        c[o + 14 * stride] = clip(t14 + t17a, min, max);
        c[o + 15 * stride] = clip(t15 + t16, min, max);
        c[o + 16 * stride] = clip(t15 - t16, min, max);
        c[o + 17 * stride] = clip(t14 - t17a, min, max);
        c[o + 18 * stride] = clip(t13 - t18, min, max);
        c[o + 19 * stride] = clip(t12 - t19a, min, max);
        c[o + 20 * stride] = clip(t11 - t20, min, max);
        c[o + 21 * stride] = clip(t10 - t21a, min, max);
        c[o + 22 * stride] = clip(t9  - t22, min, max);
        c[o + 23 * stride] = clip(t8  - t23a, min, max);
        c[o + 24 * stride] = clip(t7  - t24a, min, max);
        c[o + 25 * stride] = clip(t6  - t25, min, max);
        c[o + 26 * stride] = clip(t5  - t26a, min, max);
        c[o + 27 * stride] = clip(t4  - t27, min, max);
        c[o + 28 * stride] = clip(t3  - t28a, min, max);
        c[o + 29 * stride] = clip(t2  - t29, min, max);
        c[o + 30 * stride] = clip(t1  - t30a, min, max);
        c[o + 31 * stride] = clip(t0  - t31, min, max);
    }

    /**
     * Always uses the tx64 path: the even half reads entries 0 to 30 and the odd half below reads
     * in1 to in31, so entries from 32 on are never read, yet all 64 positions are written.
     */
    private static void dct64(int[] c, int o, int stride, int min, int max) {
        dct32(c, o, stride << 1, min, max, true);

        int in1  = c[o +  1 * stride], in3  = c[o +  3 * stride];
        int in5  = c[o +  5 * stride], in7  = c[o +  7 * stride];
        int in9  = c[o +  9 * stride], in11 = c[o + 11 * stride];
        int in13 = c[o + 13 * stride], in15 = c[o + 15 * stride];
        int in17 = c[o + 17 * stride], in19 = c[o + 19 * stride];
        int in21 = c[o + 21 * stride], in23 = c[o + 23 * stride];
        int in25 = c[o + 25 * stride], in27 = c[o + 27 * stride];
        int in29 = c[o + 29 * stride], in31 = c[o + 31 * stride];

        // Inputs 33 to 63 are taken as zero, so each first-stage value is one product of a 12-bit
        // constant.
        int t32a = (in1  *   101 + 2048) >> 12;
        int t33a = (in31 * -2824 + 2048) >> 12;
        int t34a = (in17 *  1660 + 2048) >> 12;
        int t35a = (in15 * -1474 + 2048) >> 12;
        int t36a = (in9  *   897 + 2048) >> 12;
        int t37a = (in23 * -2191 + 2048) >> 12;
        int t38a = (in25 *  2359 + 2048) >> 12;
        int t39a = (in7  *  -700 + 2048) >> 12;
        int t40a = (in5  *   501 + 2048) >> 12;
        int t41a = (in27 * -2520 + 2048) >> 12;
        int t42a = (in21 *  2019 + 2048) >> 12;
        int t43a = (in11 * -1092 + 2048) >> 12;
        int t44a = (in13 *  1285 + 2048) >> 12;
        int t45a = (in19 * -1842 + 2048) >> 12;
        int t46a = (in29 *  2675 + 2048) >> 12;
        int t47a = (in3  *  -301 + 2048) >> 12;
        int t48a = (in3  *  4085 + 2048) >> 12;
        int t49a = (in29 *  3102 + 2048) >> 12;
        int t50a = (in19 *  3659 + 2048) >> 12;
        int t51a = (in13 *  3889 + 2048) >> 12;
        int t52a = (in11 *  3948 + 2048) >> 12;
        int t53a = (in21 *  3564 + 2048) >> 12;
        int t54a = (in27 *  3229 + 2048) >> 12;
        int t55a = (in5  *  4065 + 2048) >> 12;
        int t56a = (in7  *  4036 + 2048) >> 12;
        int t57a = (in25 *  3349 + 2048) >> 12;
        int t58a = (in23 *  3461 + 2048) >> 12;
        int t59a = (in9  *  3996 + 2048) >> 12;
        int t60a = (in15 *  3822 + 2048) >> 12;
        int t61a = (in17 *  3745 + 2048) >> 12;
        int t62a = (in31 *  2967 + 2048) >> 12;
        int t63a = (in1  *  4095 + 2048) >> 12;

        // First butterfly over the 32 odd values, each clipped.
        int t32 = clip(t32a + t33a, min, max);
        int t33 = clip(t32a - t33a, min, max);
        int t34 = clip(t35a - t34a, min, max);
        int t35 = clip(t35a + t34a, min, max);
        int t36 = clip(t36a + t37a, min, max);
        int t37 = clip(t36a - t37a, min, max);
        int t38 = clip(t39a - t38a, min, max);
        int t39 = clip(t39a + t38a, min, max);
        int t40 = clip(t40a + t41a, min, max);
        int t41 = clip(t40a - t41a, min, max);
        int t42 = clip(t43a - t42a, min, max);
        int t43 = clip(t43a + t42a, min, max);
        int t44 = clip(t44a + t45a, min, max);
        int t45 = clip(t44a - t45a, min, max);
        int t46 = clip(t47a - t46a, min, max);
        int t47 = clip(t47a + t46a, min, max);
        int t48 = clip(t48a + t49a, min, max);
        int t49 = clip(t48a - t49a, min, max);
        int t50 = clip(t51a - t50a, min, max);
        int t51 = clip(t51a + t50a, min, max);
        int t52 = clip(t52a + t53a, min, max);
        int t53 = clip(t52a - t53a, min, max);
        int t54 = clip(t55a - t54a, min, max);
        int t55 = clip(t55a + t54a, min, max);
        int t56 = clip(t56a + t57a, min, max);
        int t57 = clip(t56a - t57a, min, max);
        int t58 = clip(t59a - t58a, min, max);
        int t59 = clip(t59a + t58a, min, max);
        int t60 = clip(t60a + t61a, min, max);
        int t61 = clip(t60a - t61a, min, max);
        int t62 = clip(t63a - t62a, min, max);
        int t63 = clip(t63a + t62a, min, max);

        // Rotations by the 401/4076, 1299/1583, 1931/3612 and 1189/3920 pairs, written with
        // offsets from 4096 so each multiplier stays small.
        t33a = ((t33 * (4096 - 4076) + t62 *   401         + 2048) >> 12) - t33;
        t34a = ((t34 *  -401         + t61 * (4096 - 4076) + 2048) >> 12) - t61;
        t37a =  (t37 * -1299         + t58 *  1583         + 1024) >> 11;
        t38a =  (t38 * -1583         + t57 * -1299         + 1024) >> 11;
        t41a = ((t41 * (4096 - 3612) + t54 *  1931         + 2048) >> 12) - t41;
        t42a = ((t42 * -1931         + t53 * (4096 - 3612) + 2048) >> 12) - t53;
        t45a = ((t45 * -1189         + t50 * (3920 - 4096) + 2048) >> 12) + t50;
        t46a = ((t46 * (4096 - 3920) + t49 * -1189         + 2048) >> 12) - t46;
        t49a = ((t46 * -1189         + t49 * (3920 - 4096) + 2048) >> 12) + t49;
        t50a = ((t45 * (3920 - 4096) + t50 *  1189         + 2048) >> 12) + t45;
        t53a = ((t42 * (4096 - 3612) + t53 *  1931         + 2048) >> 12) - t42;
        t54a = ((t41 *  1931         + t54 * (3612 - 4096) + 2048) >> 12) + t54;
        t57a =  (t38 * -1299         + t57 *  1583         + 1024) >> 11;
        t58a =  (t37 *  1583         + t58 *  1299         + 1024) >> 11;
        t61a = ((t34 * (4096 - 4076) + t61 *   401         + 2048) >> 12) - t34;
        t62a = ((t33 *   401         + t62 * (4076 - 4096) + 2048) >> 12) + t62;

        // Second butterfly stage.
        t32a = clip(t32  + t35, min, max);
        t33  = clip(t33a + t34a, min, max);
        t34  = clip(t33a - t34a, min, max);
        t35a = clip(t32  - t35, min, max);
        t36a = clip(t39  - t36, min, max);
        t37  = clip(t38a - t37a, min, max);
        t38  = clip(t38a + t37a, min, max);
        t39a = clip(t39  + t36, min, max);
        t40a = clip(t40  + t43, min, max);
        t41  = clip(t41a + t42a, min, max);
        t42  = clip(t41a - t42a, min, max);
        t43a = clip(t40  - t43, min, max);
        t44a = clip(t47  - t44, min, max);
        t45  = clip(t46a - t45a, min, max);
        t46  = clip(t46a + t45a, min, max);
        t47a = clip(t47  + t44, min, max);
        t48a = clip(t48  + t51, min, max);
        t49  = clip(t49a + t50a, min, max);
        t50  = clip(t49a - t50a, min, max);
        t51a = clip(t48  - t51, min, max);
        t52a = clip(t55  - t52, min, max);
        t53  = clip(t54a - t53a, min, max);
        t54  = clip(t54a + t53a, min, max);
        t55a = clip(t55  + t52, min, max);
        t56a = clip(t56  + t59, min, max);
        t57  = clip(t57a + t58a, min, max);
        t58  = clip(t57a - t58a, min, max);
        t59a = clip(t56  - t59, min, max);
        t60a = clip(t63  - t60, min, max);
        t61  = clip(t62a - t61a, min, max);
        t62  = clip(t62a + t61a, min, max);
        t63a = clip(t63  + t60, min, max);

        // Rotations by the 799/4017 and 1138/1703 pairs.
        t34a = ((t34  * (4096 - 4017) + t61  *   799         + 2048) >> 12) - t34;
        t35  = ((t35a * (4096 - 4017) + t60a *   799         + 2048) >> 12) - t35a;
        t36  = ((t36a *  -799         + t59a * (4096 - 4017) + 2048) >> 12) - t59a;
        t37a = ((t37  *  -799         + t58  * (4096 - 4017) + 2048) >> 12) - t58;
        t42a =  (t42  * -1138         + t53  *  1703         + 1024) >> 11;
        t43  =  (t43a * -1138         + t52a *  1703         + 1024) >> 11;
        t44  =  (t44a * -1703         + t51a * -1138         + 1024) >> 11;
        t45a =  (t45  * -1703         + t50  * -1138         + 1024) >> 11;
        t50a =  (t45  * -1138         + t50  *  1703         + 1024) >> 11;
        t51  =  (t44a * -1138         + t51a *  1703         + 1024) >> 11;
        t52  =  (t43a *  1703         + t52a *  1138         + 1024) >> 11;
        t53a =  (t42  *  1703         + t53  *  1138         + 1024) >> 11;
        t58a = ((t37  * (4096 - 4017) + t58  *   799         + 2048) >> 12) - t37;
        t59  = ((t36a * (4096 - 4017) + t59a *   799         + 2048) >> 12) - t36a;
        t60  = ((t35a *   799         + t60a * (4017 - 4096) + 2048) >> 12) + t60a;
        t61a = ((t34  *   799         + t61  * (4017 - 4096) + 2048) >> 12) + t61;

        // Third butterfly stage.
        t32  = clip(t32a + t39a, min, max);
        t33a = clip(t33  + t38, min, max);
        t34  = clip(t34a + t37a, min, max);
        t35a = clip(t35  + t36, min, max);
        t36a = clip(t35  - t36, min, max);
        t37  = clip(t34a - t37a, min, max);
        t38a = clip(t33  - t38, min, max);
        t39  = clip(t32a - t39a, min, max);
        t40  = clip(t47a - t40a, min, max);
        t41a = clip(t46  - t41, min, max);
        t42  = clip(t45a - t42a, min, max);
        t43a = clip(t44  - t43, min, max);
        t44a = clip(t44  + t43, min, max);
        t45  = clip(t45a + t42a, min, max);
        t46a = clip(t46  + t41, min, max);
        t47  = clip(t47a + t40a, min, max);
        t48  = clip(t48a + t55a, min, max);
        t49a = clip(t49  + t54, min, max);
        t50  = clip(t50a + t53a, min, max);
        t51a = clip(t51  + t52, min, max);
        t52a = clip(t51  - t52, min, max);
        t53  = clip(t50a - t53a, min, max);
        t54a = clip(t49  - t54, min, max);
        t55  = clip(t48a - t55a, min, max);
        t56  = clip(t63a - t56a, min, max);
        t57a = clip(t62  - t57, min, max);
        t58  = clip(t61a - t58a, min, max);
        t59a = clip(t60  - t59, min, max);
        t60a = clip(t60  + t59, min, max);
        t61  = clip(t61a + t58a, min, max);
        t62a = clip(t62  + t57, min, max);
        t63  = clip(t63a + t56a, min, max);

        // Rotations by the 1567/3784 pair.
        t36  = ((t36a * (4096 - 3784) + t59a *  1567         + 2048) >> 12) - t36a;
        t37a = ((t37  * (4096 - 3784) + t58  *  1567         + 2048) >> 12) - t37;
        t38  = ((t38a * (4096 - 3784) + t57a *  1567         + 2048) >> 12) - t38a;
        t39a = ((t39  * (4096 - 3784) + t56  *  1567         + 2048) >> 12) - t39;
        t40a = ((t40  * -1567         + t55  * (4096 - 3784) + 2048) >> 12) - t55;
        t41  = ((t41a * -1567         + t54a * (4096 - 3784) + 2048) >> 12) - t54a;
        t42a = ((t42  * -1567         + t53  * (4096 - 3784) + 2048) >> 12) - t53;
        t43  = ((t43a * -1567         + t52a * (4096 - 3784) + 2048) >> 12) - t52a;
        t52  = ((t43a * (4096 - 3784) + t52a *  1567         + 2048) >> 12) - t43a;
        t53a = ((t42  * (4096 - 3784) + t53  *  1567         + 2048) >> 12) - t42;
        t54  = ((t41a * (4096 - 3784) + t54a *  1567         + 2048) >> 12) - t41a;
        t55a = ((t40  * (4096 - 3784) + t55  *  1567         + 2048) >> 12) - t40;
        t56a = ((t39  *  1567         + t56  * (3784 - 4096) + 2048) >> 12) + t56;
        t57  = ((t38a *  1567         + t57a * (3784 - 4096) + 2048) >> 12) + t57a;
        t58a = ((t37  *  1567         + t58  * (3784 - 4096) + 2048) >> 12) + t58;
        t59  = ((t36a *  1567         + t59a * (3784 - 4096) + 2048) >> 12) + t59a;

        // Fourth butterfly stage.
        t32a = clip(t32  + t47, min, max);
        t33  = clip(t33a + t46a, min, max);
        t34a = clip(t34  + t45, min, max);
        t35  = clip(t35a + t44a, min, max);
        t36a = clip(t36  + t43, min, max);
        t37  = clip(t37a + t42a, min, max);
        t38a = clip(t38  + t41, min, max);
        t39  = clip(t39a + t40a, min, max);
        t40  = clip(t39a - t40a, min, max);
        t41a = clip(t38  - t41, min, max);
        t42  = clip(t37a - t42a, min, max);
        t43a = clip(t36  - t43, min, max);
        t44  = clip(t35a - t44a, min, max);
        t45a = clip(t34  - t45, min, max);
        t46  = clip(t33a - t46a, min, max);
        t47a = clip(t32  - t47, min, max);
        t48a = clip(t63  - t48, min, max);
        t49  = clip(t62a - t49a, min, max);
        t50a = clip(t61  - t50, min, max);
        t51  = clip(t60a - t51a, min, max);
        t52a = clip(t59  - t52, min, max);
        t53  = clip(t58a - t53a, min, max);
        t54a = clip(t57  - t54, min, max);
        t55  = clip(t56a - t55a, min, max);
        t56  = clip(t56a + t55a, min, max);
        t57a = clip(t57  + t54, min, max);
        t58  = clip(t58a + t53a, min, max);
        t59a = clip(t59  + t52, min, max);
        t60  = clip(t60a + t51a, min, max);
        t61a = clip(t61  + t50, min, max);
        t62  = clip(t62a + t49a, min, max);
        t63a = clip(t63  + t48, min, max);

        // Last rotations by 181/256 of the middle sixteen values.
        t40a = ((t55  - t40 ) * 181 + 128) >> 8;
        t41  = ((t54a - t41a) * 181 + 128) >> 8;
        t42a = ((t53  - t42 ) * 181 + 128) >> 8;
        t43  = ((t52a - t43a) * 181 + 128) >> 8;
        t44a = ((t51  - t44 ) * 181 + 128) >> 8;
        t45  = ((t50a - t45a) * 181 + 128) >> 8;
        t46a = ((t49  - t46 ) * 181 + 128) >> 8;
        t47  = ((t48a - t47a) * 181 + 128) >> 8;
        t48  = ((t47a + t48a) * 181 + 128) >> 8;
        t49a = ((t46  + t49 ) * 181 + 128) >> 8;
        t50  = ((t45a + t50a) * 181 + 128) >> 8;
        t51a = ((t44  + t51 ) * 181 + 128) >> 8;
        t52  = ((t43a + t52a) * 181 + 128) >> 8;
        t53a = ((t42  + t53 ) * 181 + 128) >> 8;
        t54  = ((t41a + t54a) * 181 + 128) >> 8;
        t55a = ((t40  + t55 ) * 181 + 128) >> 8;

        // The 32 even-half results from dct32 in the even positions.
        int t0  = c[o +  0 * stride];
        int t1  = c[o +  2 * stride];
        int t2  = c[o +  4 * stride];
        int t3  = c[o +  6 * stride];
        int t4  = c[o +  8 * stride];
        int t5  = c[o + 10 * stride];
        int t6  = c[o + 12 * stride];
        int t7  = c[o + 14 * stride];
        int t8  = c[o + 16 * stride];
        int t9  = c[o + 18 * stride];
        int t10 = c[o + 20 * stride];
        int t11 = c[o + 22 * stride];
        int t12 = c[o + 24 * stride];
        int t13 = c[o + 26 * stride];
        int t14 = c[o + 28 * stride];
        int t15 = c[o + 30 * stride];
        int t16 = c[o + 32 * stride];
        int t17 = c[o + 34 * stride];
        int t18 = c[o + 36 * stride];
        int t19 = c[o + 38 * stride];
        int t20 = c[o + 40 * stride];
        int t21 = c[o + 42 * stride];
        int t22 = c[o + 44 * stride];
        int t23 = c[o + 46 * stride];
        int t24 = c[o + 48 * stride];
        int t25 = c[o + 50 * stride];
        int t26 = c[o + 52 * stride];
        int t27 = c[o + 54 * stride];
        int t28 = c[o + 56 * stride];
        int t29 = c[o + 58 * stride];
        int t30 = c[o + 60 * stride];
        int t31 = c[o + 62 * stride];

        // Outputs k and 63-k are even result k plus and minus the matching odd term.
        c[o +  0 * stride] = clip(t0  + t63a, min, max);
        c[o +  1 * stride] = clip(t1  + t62, min, max);
        c[o +  2 * stride] = clip(t2  + t61a, min, max);
        c[o +  3 * stride] = clip(t3  + t60, min, max);
        c[o +  4 * stride] = clip(t4  + t59a, min, max);
        c[o +  5 * stride] = clip(t5  + t58, min, max);
        c[o +  6 * stride] = clip(t6  + t57a, min, max);
        c[o +  7 * stride] = clip(t7  + t56, min, max);
        c[o +  8 * stride] = clip(t8  + t55a, min, max);
        c[o +  9 * stride] = clip(t9  + t54, min, max);
        c[o + 10 * stride] = clip(t10 + t53a, min, max);
        c[o + 11 * stride] = clip(t11 + t52, min, max);
        c[o + 12 * stride] = clip(t12 + t51a, min, max);
        c[o + 13 * stride] = clip(t13 + t50, min, max);
        c[o + 14 * stride] = clip(t14 + t49a, min, max);
        c[o + 15 * stride] = clip(t15 + t48, min, max);
        c[o + 16 * stride] = clip(t16 + t47, min, max);
        c[o + 17 * stride] = clip(t17 + t46a, min, max);
        c[o + 18 * stride] = clip(t18 + t45, min, max);
        c[o + 19 * stride] = clip(t19 + t44a, min, max);
        c[o + 20 * stride] = clip(t20 + t43, min, max);
        c[o + 21 * stride] = clip(t21 + t42a, min, max);
        c[o + 22 * stride] = clip(t22 + t41, min, max);
        c[o + 23 * stride] = clip(t23 + t40a, min, max);
        c[o + 24 * stride] = clip(t24 + t39, min, max);
        c[o + 25 * stride] = clip(t25 + t38a, min, max);
        c[o + 26 * stride] = clip(t26 + t37, min, max);
        c[o + 27 * stride] = clip(t27 + t36a, min, max);
        c[o + 28 * stride] = clip(t28 + t35, min, max);
        c[o + 29 * stride] = clip(t29 + t34a, min, max);
        c[o + 30 * stride] = clip(t30 + t33, min, max);
        c[o + 31 * stride] = clip(t31 + t32a, min, max);
        c[o + 32 * stride] = clip(t31 - t32a, min, max);
        c[o + 33 * stride] = clip(t30 - t33, min, max);
        c[o + 34 * stride] = clip(t29 - t34a, min, max);
        c[o + 35 * stride] = clip(t28 - t35, min, max);
        c[o + 36 * stride] = clip(t27 - t36a, min, max);
        c[o + 37 * stride] = clip(t26 - t37, min, max);
        c[o + 38 * stride] = clip(t25 - t38a, min, max);
        c[o + 39 * stride] = clip(t24 - t39, min, max);
        c[o + 40 * stride] = clip(t23 - t40a, min, max);
        c[o + 41 * stride] = clip(t22 - t41, min, max);
        c[o + 42 * stride] = clip(t21 - t42a, min, max);
        c[o + 43 * stride] = clip(t20 - t43, min, max);
        c[o + 44 * stride] = clip(t19 - t44a, min, max);
        c[o + 45 * stride] = clip(t18 - t45, min, max);
        c[o + 46 * stride] = clip(t17 - t46a, min, max);
        c[o + 47 * stride] = clip(t16 - t47, min, max);
        c[o + 48 * stride] = clip(t15 - t48, min, max);
        c[o + 49 * stride] = clip(t14 - t49a, min, max);
        c[o + 50 * stride] = clip(t13 - t50, min, max);
        c[o + 51 * stride] = clip(t12 - t51a, min, max);
        c[o + 52 * stride] = clip(t11 - t52, min, max);
        c[o + 53 * stride] = clip(t10 - t53a, min, max);
        c[o + 54 * stride] = clip(t9  - t54, min, max);
        c[o + 55 * stride] = clip(t8  - t55a, min, max);
        c[o + 56 * stride] = clip(t7  - t56, min, max);
        c[o + 57 * stride] = clip(t6  - t57a, min, max);
        c[o + 58 * stride] = clip(t5  - t58, min, max);
        c[o + 59 * stride] = clip(t4  - t59a, min, max);
        c[o + 60 * stride] = clip(t3  - t60, min, max);
        c[o + 61 * stride] = clip(t2  - t61a, min, max);
        c[o + 62 * stride] = clip(t1  - t62, min, max);
        c[o + 63 * stride] = clip(t0  - t63a, min, max);
    }

    /**
     * Every input is read into locals before any write, which lets in and out be the same array,
     * in place or flipped with a negative outS.
     */
    private static void adst4(int[] in, int inOff, int inS, int min, int max, int[] out, int outOff,
            int outS) {
        int in0 = in[inOff + 0 * inS], in1 = in[inOff + 1 * inS];
        int in2 = in[inOff + 2 * inS], in3 = in[inOff + 3 * inS];

        // Constants 1321, 2482, 3344 and 3803 over 4096; the larger three are written as offsets
        // from 4096 and the input added back after the shift, keeping the net factor.
        out[outOff + 0 * outS] = (( 1321         * in0 + (3803 - 4096) * in2 +
                           (2482 - 4096) * in3 + (3344 - 4096) * in1 + 2048) >> 12) +
                         in2 + in3 + in1;
        out[outOff + 1 * outS] = (((2482 - 4096) * in0 -  1321         * in2 -
                           (3803 - 4096) * in3 + (3344 - 4096) * in1 + 2048) >> 12) +
                         in0 - in3 + in1;
        // 209/256 equals 3344/4096 to about four places, so this output is (in0 - in2 + in3) times
        // that factor with an 8-bit constant.
        out[outOff + 2 * outS] = (209 * (in0 - in2 + in3) + 128) >> 8;
        out[outOff + 3 * outS] = (((3803 - 4096) * in0 + (2482 - 4096) * in2 -
                            1321         * in3 - (3344 - 4096) * in1 + 2048) >> 12) +
                         in0 + in2 - in1;
    }

    private static void adst8(int[] in, int inOff, int inS, int min, int max, int[] out, int outOff,
            int outS) {
        int in0 = in[inOff + 0 * inS], in1 = in[inOff + 1 * inS];
        int in2 = in[inOff + 2 * inS], in3 = in[inOff + 3 * inS];
        int in4 = in[inOff + 4 * inS], in5 = in[inOff + 5 * inS];
        int in6 = in[inOff + 6 * inS], in7 = in[inOff + 7 * inS];

        // First stage: rotations pairing inputs from opposite ends, in7 with in0, in5 with in2,
        // in3 with in4, in1 with in6.
        int t0a = (((4076 - 4096) * in7 +   401         * in0 + 2048) >> 12) + in7;
        int t1a = ((  401         * in7 - (4076 - 4096) * in0 + 2048) >> 12) - in0;
        int t2a = (((3612 - 4096) * in5 +  1931         * in2 + 2048) >> 12) + in5;
        int t3a = (( 1931         * in5 - (3612 - 4096) * in2 + 2048) >> 12) - in2;
              int t4a =  ( 1299         * in3 +  1583         * in4 + 1024) >> 11;
              int t5a =  ( 1583         * in3 -  1299         * in4 + 1024) >> 11;
              int t6a = (( 1189         * in1 + (3920 - 4096) * in6 + 2048) >> 12) + in6;
              int t7a = (((3920 - 4096) * in1 -  1189         * in6 + 2048) >> 12) + in1;

        // Butterfly between the first four and last four rotated values, each clipped.
        int t0 = clip(t0a + t4a, min, max);
        int t1 = clip(t1a + t5a, min, max);
              int t2 = clip(t2a + t6a, min, max);
              int t3 = clip(t3a + t7a, min, max);
        int t4 = clip(t0a - t4a, min, max);
        int t5 = clip(t1a - t5a, min, max);
              int t6 = clip(t2a - t6a, min, max);
              int t7 = clip(t3a - t7a, min, max);

        // Rotations by the 1567/3784 pair on the second group.
        t4a = (((3784 - 4096) * t4 +  1567         * t5 + 2048) >> 12) + t4;
        t5a = (( 1567         * t4 - (3784 - 4096) * t5 + 2048) >> 12) - t5;
        t6a = (((3784 - 4096) * t7 -  1567         * t6 + 2048) >> 12) + t7;
        t7a = (( 1567         * t7 + (3784 - 4096) * t6 + 2048) >> 12) + t6;

        // Outputs alternate in sign; each pair's sum is written out and its difference kept for
        // the last stage.
        out[outOff + 0 * outS] =  clip(t0  + t2 , min, max);
        out[outOff + 7 * outS] = -clip(t1  + t3 , min, max);
        t2             =  clip(t0  - t2 , min, max);
        t3             =  clip(t1  - t3 , min, max);
        out[outOff + 1 * outS] = -clip(t4a + t6a, min, max);
        out[outOff + 6 * outS] =  clip(t5a + t7a, min, max);
        t6             =  clip(t4a - t6a, min, max);
        t7             =  clip(t5a - t7a, min, max);

        // Last stage: sums and differences scaled by 181/256, with the same sign pattern.
        out[outOff + 3 * outS] = -(((t2 + t3) * 181 + 128) >> 8);
        out[outOff + 4 * outS] =   ((t2 - t3) * 181 + 128) >> 8;
        out[outOff + 2 * outS] =   ((t6 + t7) * 181 + 128) >> 8;
        out[outOff + 5 * outS] = -(((t6 - t7) * 181 + 128) >> 8);
    }

    /**
     * Every input is read into locals first, so in-place and flipped output are both sound.
     */
    private static void adst16(int[] in, int inOff, int inS, int min, int max, int[] out, int outOff,
            int outS) {
        int in0  = in[inOff +  0 * inS], in1  = in[inOff +  1 * inS];
        int in2  = in[inOff +  2 * inS], in3  = in[inOff +  3 * inS];
        int in4  = in[inOff +  4 * inS], in5  = in[inOff +  5 * inS];
        int in6  = in[inOff +  6 * inS], in7  = in[inOff +  7 * inS];
        int in8  = in[inOff +  8 * inS], in9  = in[inOff +  9 * inS];
        int in10 = in[inOff + 10 * inS], in11 = in[inOff + 11 * inS];
        int in12 = in[inOff + 12 * inS], in13 = in[inOff + 13 * inS];
        int in14 = in[inOff + 14 * inS], in15 = in[inOff + 15 * inS];

        // First stage: eight rotations, each pairing an input from the low end with one from the
        // high end.
        int t0  = ((in15 * (4091 - 4096) + in0  *   201         + 2048) >> 12) + in15;
        int t1  = ((in15 *   201         - in0  * (4091 - 4096) + 2048) >> 12) - in0;
        int t2  = ((in13 * (3973 - 4096) + in2  *   995         + 2048) >> 12) + in13;
        int t3  = ((in13 *   995         - in2  * (3973 - 4096) + 2048) >> 12) - in2;
        int t4  = ((in11 * (3703 - 4096) + in4  *  1751         + 2048) >> 12) + in11;
        int t5  = ((in11 *  1751         - in4  * (3703 - 4096) + 2048) >> 12) - in4;
        int t6  =  (in9  *  1645         + in6  *  1220         + 1024) >> 11;
        int t7  =  (in9  *  1220         - in6  *  1645         + 1024) >> 11;
        int t8  = ((in7  *  2751         + in8  * (3035 - 4096) + 2048) >> 12) + in8;
        int t9  = ((in7  * (3035 - 4096) - in8  *  2751         + 2048) >> 12) + in7;
        int t10 = ((in5  *  2106         + in10 * (3513 - 4096) + 2048) >> 12) + in10;
        int t11 = ((in5  * (3513 - 4096) - in10 *  2106         + 2048) >> 12) + in5;
        int t12 = ((in3  *  1380         + in12 * (3857 - 4096) + 2048) >> 12) + in12;
        int t13 = ((in3  * (3857 - 4096) - in12 *  1380         + 2048) >> 12) + in3;
        int t14 = ((in1  *   601         + in14 * (4052 - 4096) + 2048) >> 12) + in14;
        int t15 = ((in1  * (4052 - 4096) - in14 *   601         + 2048) >> 12) + in1;

        // Butterfly between the first and second eight rotated values.
        int t0a  = clip(t0 + t8 , min, max);
        int t1a  = clip(t1 + t9 , min, max);
        int t2a  = clip(t2 + t10, min, max);
        int t3a  = clip(t3 + t11, min, max);
        int t4a  = clip(t4 + t12, min, max);
        int t5a  = clip(t5 + t13, min, max);
        int t6a  = clip(t6 + t14, min, max);
        int t7a  = clip(t7 + t15, min, max);
        int t8a  = clip(t0 - t8 , min, max);
        int t9a  = clip(t1 - t9 , min, max);
        int t10a = clip(t2 - t10, min, max);
        int t11a = clip(t3 - t11, min, max);
        int t12a = clip(t4 - t12, min, max);
        int t13a = clip(t5 - t13, min, max);
        int t14a = clip(t6 - t14, min, max);
        int t15a = clip(t7 - t15, min, max);

        // Rotations by the 799/4017 and 2276/3406 pairs on the upper eight.
        t8   = ((t8a  * (4017 - 4096) + t9a  *   799         + 2048) >> 12) + t8a;
        t9   = ((t8a  *   799         - t9a  * (4017 - 4096) + 2048) >> 12) - t9a;
        t10  = ((t10a *  2276         + t11a * (3406 - 4096) + 2048) >> 12) + t11a;
        t11  = ((t10a * (3406 - 4096) - t11a *  2276         + 2048) >> 12) + t10a;
        t12  = ((t13a * (4017 - 4096) - t12a *   799         + 2048) >> 12) + t13a;
        t13  = ((t13a *   799         + t12a * (4017 - 4096) + 2048) >> 12) + t12a;
        t14  = ((t15a *  2276         - t14a * (3406 - 4096) + 2048) >> 12) - t14a;
        t15  = ((t15a * (3406 - 4096) + t14a *  2276         + 2048) >> 12) + t15a;

        // Butterfly within each group of eight.
        t0   = clip(t0a + t4a, min, max);
        t1   = clip(t1a + t5a, min, max);
        t2   = clip(t2a + t6a, min, max);
        t3   = clip(t3a + t7a, min, max);
        t4   = clip(t0a - t4a, min, max);
        t5   = clip(t1a - t5a, min, max);
        t6   = clip(t2a - t6a, min, max);
        t7   = clip(t3a - t7a, min, max);
        t8a  = clip(t8  + t12, min, max);
        t9a  = clip(t9  + t13, min, max);
        t10a = clip(t10 + t14, min, max);
        t11a = clip(t11 + t15, min, max);
        t12a = clip(t8  - t12, min, max);
        t13a = clip(t9  - t13, min, max);
        t14a = clip(t10 - t14, min, max);
        t15a = clip(t11 - t15, min, max);

        // Rotations by the 1567/3784 pair.
        t4a  = ((t4   * (3784 - 4096) + t5   *  1567         + 2048) >> 12) + t4;
        t5a  = ((t4   *  1567         - t5   * (3784 - 4096) + 2048) >> 12) - t5;
        t6a  = ((t7   * (3784 - 4096) - t6   *  1567         + 2048) >> 12) + t7;
        t7a  = ((t7   *  1567         + t6   * (3784 - 4096) + 2048) >> 12) + t6;
        t12  = ((t12a * (3784 - 4096) + t13a *  1567         + 2048) >> 12) + t12a;
        t13  = ((t12a *  1567         - t13a * (3784 - 4096) + 2048) >> 12) - t13a;
        t14  = ((t15a * (3784 - 4096) - t14a *  1567         + 2048) >> 12) + t15a;
        t15  = ((t15a *  1567         + t14a * (3784 - 4096) + 2048) >> 12) + t14a;

        // Outputs alternate in sign; sums are written out and differences kept for the last stage.
        out[outOff +  0 * outS] =  clip(t0  + t2  , min, max);
        out[outOff + 15 * outS] = -clip(t1  + t3  , min, max);
        t2a             =  clip(t0  - t2  , min, max);
        t3a             =  clip(t1  - t3  , min, max);
        out[outOff +  3 * outS] = -clip(t4a + t6a , min, max);
        out[outOff + 12 * outS] =  clip(t5a + t7a , min, max);
        t6              =  clip(t4a - t6a , min, max);
        t7              =  clip(t5a - t7a , min, max);
        out[outOff +  1 * outS] = -clip(t8a + t10a, min, max);
        out[outOff + 14 * outS] =  clip(t9a + t11a, min, max);
        t10             =  clip(t8a - t10a, min, max);
        t11             =  clip(t9a - t11a, min, max);
        out[outOff +  2 * outS] =  clip(t12 + t14 , min, max);
        out[outOff + 13 * outS] = -clip(t13 + t15 , min, max);
        t14a            =  clip(t12 - t14 , min, max);
        t15a            =  clip(t13 - t15 , min, max);

        // Last stage: sums and differences scaled by 181/256 fill the remaining eight positions.
        out[outOff +  7 * outS] = -(((t2a  + t3a)  * 181 + 128) >> 8);
        out[outOff +  8 * outS] =   ((t2a  - t3a)  * 181 + 128) >> 8;
        out[outOff +  4 * outS] =   ((t6   + t7)   * 181 + 128) >> 8;
        out[outOff + 11 * outS] = -(((t6   - t7)   * 181 + 128) >> 8);
        out[outOff +  6 * outS] =   ((t10  + t11)  * 181 + 128) >> 8;
        out[outOff +  9 * outS] = -(((t10  - t11)  * 181 + 128) >> 8);
        out[outOff +  5 * outS] = -(((t14a + t15a) * 181 + 128) >> 8);
        out[outOff + 10 * outS] =   ((t14a - t15a) * 181 + 128) >> 8;
    }

    /**
     * Scales by 1 + 1697/4096, about 1.414, with no clipping: 100 becomes 100 + (169700+2048)>>12
     * = 100 + 41 = 141.
     */
    private static void identity4(int[] c, int o, int stride, int min, int max) {
        for (int i = 0; i < 4; i++) {
            int in = c[o + stride * i];
            c[o + stride * i] = in + ((in * 1697 + 2048) >> 12);
        }
    }

    /**
     * Scales each of the 8 entries by 2, with no clipping.
     */
    private static void identity8(int[] c, int o, int stride, int min, int max) {
        for (int i = 0; i < 8; i++) {
            c[o + stride * i] *= 2;
        }
    }

    /**
     * Scales by 2 + 1697/2048, about 2.83: 100 becomes 200 + (169700+1024)>>11 = 200 + 83 = 283.
     */
    private static void identity16(int[] c, int o, int stride, int min, int max) {
        for (int i = 0; i < 16; i++) {
            int in = c[o + stride * i];
            c[o + stride * i] = 2 * in + ((in * 1697 + 1024) >> 11);
        }
    }

    /**
     * Scales each of the 32 entries by 4, with no clipping.
     */
    private static void identity32(int[] c, int o, int stride, int min, int max) {
        for (int i = 0; i < 32; i++) {
            c[o + stride * i] *= 4;
        }
    }
}
