/*
 * Installs a direction search and a directional block filter into a PredictorOps table.
 * chooseDirection sums an 8x8 block along eight line families, returns the strongest direction and
 * writes a contrast score. predictBlock copies the block and a two-sample border into a 12x12
 * scratch array, marking missing sides with a sentinel. It then moves each sample by thresholded
 * differences to taps along the chosen direction (primary) and two neighbouring offset rows
 * (secondary), summed in sixteenths and rounded. The three blendOps differ only in block width and
 * height.
 */
package com.daldevo.it.codec;

public final class FilterSetup {
    private FilterSetup() {
    }

    /**
     * Each lambda passes its arguments straight to predictBlock: primary strength becomes mask,
     * secondary becomes shift, direction becomes mode, damping becomes bpp and pixelMax becomes
     * depth. Only w and h change, as 8x8, 4x8 and 4x4.
     */
    public static void registerFilters(PredictorOps predictors, int depth) {
        predictors.intraOp = FilterSetup::chooseDirection;
        predictors.blendOps[0] = (dst, off, stride, left, leftOff, top, topOff, bottom, bottomOff, priStrength, secStrength, dir, damping, edges, pixelMax) -> {
            predictBlock(dst, off, stride, left, leftOff, top, topOff, bottom, bottomOff, priStrength, secStrength, dir, damping, 8, 8, edges, pixelMax);
        };
        predictors.blendOps[1] = (dst, off, stride, left, leftOff, top, topOff, bottom, bottomOff, priStrength, secStrength, dir, damping, edges, pixelMax) -> {
            predictBlock(dst, off, stride, left, leftOff, top, topOff, bottom, bottomOff, priStrength, secStrength, dir, damping, 4, 8, edges, pixelMax);
        };
        predictors.blendOps[2] = (dst, off, stride, left, leftOff, top, topOff, bottom, bottomOff, priStrength, secStrength, dir, damping, edges, pixelMax) -> {
            predictBlock(dst, off, stride, left, leftOff, top, topOff, bottom, bottomOff, priStrength, secStrength, dir, damping, 4, 4, edges, pixelMax);
        };
    }

    /**
     * Counts bits up to the highest set bit, so 255 gives 8, 1023 gives 10 and 0 gives 0. Callers
     * subtract 8 to get the bits above an 8-bit range.
     */
    private static int bitLength(int v) {
        int res = 32;

        if (v == 0) {
            return 0;
        }

        res -= Integer.numberOfLeadingZeros(v);
        return res;
    }

    /**
     * For positive n, 31 ^ numberOfLeadingZeros equals 31 minus that count, so 16 and 17 both give
     * 4.
     */
    private static int log2Floor(int n) {
        return 31 ^ Integer.numberOfLeadingZeros(n);
    }

    /**
     * Used for the clip minimum, so the -32768 sentinel, sign-extended to 0xFFFF8000, compares as
     * huge and is never chosen.
     */
    private static int minUnsigned(int a, int b) {
        return Integer.compareUnsigned(a, b) < 0 ? a : b;
    }

    private static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        } else if (value > max) {
            return max;
        } else {
            return value;
        }
    }

    /**
     * Shrinks a difference toward zero. The allowed size is strength minus (abs >> limit), floored
     * at 0, and never above abs. For example, value -10, strength 4 and limit 2 give 10 >> 2 = 2,
     * then 4 - 2 = 2, so the result is -2. Value 40 gives 4 - 10 < 0, so the result is 0.
     */
    private static int softThreshold(int value, int strength, int limit) {
        int abs = Math.abs(value);
        int delta = Math.max(0, strength - (abs >> limit));
        int result = Math.min(abs, delta);
        return value < 0 ? -result : result;
    }

    /* Marks samples as unavailable */
    private static void fillUnavailable(short[] dst, int off, int stride, int width, int height) {
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                // -32768 is the smallest short, so it never wins the signed max or the unsigned
                // min used for the clip range.
                dst[off + x] = -32768;
            }
            off += stride;
        }
    }

    /**
     * Builds the scratch copy around a block. Rows 0..height-1 come from down, the two rows above
     * from up, the two rows below from right, and the two left columns from left, which stores two
     * samples per row. Flag bits 1, 2, 4 and 8 mark left, right, top and bottom as present. Each
     * missing side gets the sentinel and narrows the copy ranges.
     */
    private static void loadEdgeSamples(
            short[] dst, int dstOff, int dstPitch,
            short[] down, int downOff, int downPitch,
            short[] left, int leftOff,
            short[] up, int upOff,
            short[] right, int rightOff,
            int width, int height, int flags) {

        int left_start = -2;
        int right_end = width + 2;
        int top_start = -2;
        int bottom_end = height + 2;

        if ((flags & 0x4) == 0) {
            // Marks two rows across width + 4 starting two samples left, so both top corners are
            // covered too.
            fillUnavailable(dst, dstOff - 2 - 2 * dstPitch, dstPitch, width + 4, 2);
            top_start = 0;
        }

        if ((flags & 0x8) == 0) {
            fillUnavailable(dst, dstOff + height * dstPitch - 2, dstPitch, width + 4, 2);
            bottom_end -= 2;
        }

        if ((flags & 0x1) == 0) {
            // Side columns span only the rows still open after the top and bottom checks, since
            // the corners are already marked.
            fillUnavailable(dst, dstOff + top_start * dstPitch - 2, dstPitch, 2, bottom_end - top_start);
            left_start = 0;
        }

        if ((flags & 0x2) == 0) {
            fillUnavailable(dst, dstOff + top_start * dstPitch + width, dstPitch, 2, bottom_end - top_start);
            right_end -= 2;
        }

        for (int y = top_start; y < 0; ++y) {
            for (int x = left_start; x < right_end; ++x) {
                dst[dstOff + x + y * dstPitch] = up[upOff + x];
            }
            // up advances by downPitch, so its rows must share the picture's row pitch.
            upOff += downPitch;
        }

        for (int y = 0; y < height; ++y) {
            for (int x = left_start; x < 0; ++x) {
                // left[leftOff + 2y] and left[leftOff + 2y + 1] hold columns -2 and -1 of row y.
                dst[dstOff + x + y * dstPitch] = left[leftOff + y * 2 + 2 + x];
            }
        }

        for (int y = 0; y < height; ++y) {
            // Copies from column 0 up to right_end, which also takes the two picture columns right
            // of the block when the right flag is set.
            for (int x = y < height ? 0 : left_start; x < right_end; ++x) {
                dst[dstOff + x] = down[downOff + x];
            }
            downOff += downPitch;
            dstOff += dstPitch;
        }

        // dstOff already points at row height after the block loop. These rows span the full
        // left-to-right range, corners included.
        for (int y = height; y < bottom_end; ++y) {
            for (int x = left_start; x < right_end; ++x) {
                dst[dstOff + x] = right[rightOff + x];
            }
            rightOff += downPitch;
            dstOff += dstPitch;
        }
    }

    /**
     * Filters a w x h block in place. The scratch origin is 2 + 2 * 12 = 26, so taps up to two
     * samples out stay in bounds. Taps are read from the scratch copy, so samples already
     * rewritten in dst never feed later outputs. The do-while on --h needs h of at least 1.
     */
    private static void predictBlock(
            short[] dst, int off, int pitch,
            short[] left, int leftOff,
            short[] up, int upOff,
            short[] below, int belowOff,
            int mask, int shift, int mode, int bpp,
            int w, int h, int edgeFlags, int depth) {

        int stride = 12;
        short[] ncBuffer = new short[12 * 12];
        int loopOff = 2 + 2 * stride;
        int[][] s = DirectionTables.offsets;

        loadEdgeSamples(ncBuffer, loopOff, stride, dst, off, pitch, left, leftOff, up, upOff, below, belowOff, w, h, edgeFlags);

        if (mask != 0) {
            int fss;
            int lowHoles, highHoles;

            // fss tests bit (bitLength(depth) - 8) of the primary strength: bit 0 when depth is
            // 255, bit 2 when depth is 1023. Even gives a first weight of 4, odd gives 3.
            fss = 4 - ((mask >> (bitLength(depth) - 8)) & 0x1);
            // Shift for softThreshold: damping minus the floor log2 of the strength, not below 0.
            // Damping 6 with mask 4 gives 4.
            lowHoles = Math.max(0, bpp - log2Floor(mask));

            if (shift != 0) {
                highHoles = bpp - log2Floor(shift);

                do {
                    for (int i = 0; i < w; i++) {
                        int p = (dst[off + i] & 0x0FFFF);
                        int sum = 0;
                        int highMax = p;
                        int highMin = p;
                        int val = fss;
                        int sum0;
                        int sum1;
                        int sum2;
                        int sum3;
                        int maxFloor = 0;
                        int maxCeil = 0;
                        int acc = maxFloor;

                        for (int j = 0; j < 2; j++) {
                            short floor0, ceil0, floor1, ceil1, floor2, ceil2;
                            int pixDelta0, pixDelta1, pixDelta2, pixDelta3;

                            // Primary taps use offset row mode + 2 at distances j = 0 and 1, on
                            // both sides of the sample.
                            floor0 = (ncBuffer[loopOff + i + s[mode + 2][j]]);
                            ceil0 = (ncBuffer[loopOff + i - s[mode + 2][j]]);

                            pixDelta0 = (floor0 - p);
                            pixDelta1 = (ceil0 - p);

                            sum0 = softThreshold(pixDelta0, mask, lowHoles);
                            sum1 = softThreshold(pixDelta1, mask, lowHoles);
                            sum2 = (val * sum0);
                            sum3 = (val * sum1);

                            sum += sum2 + sum3;

                            // Second primary weight: 4 becomes 2 and 3 stays 3, giving weight
                            // pairs 4,2 or 3,3.
                            val = 2 | (val & 0x3);
                            // Tracks the range of p and every tap read; sentinel entries never
                            // become either bound, so only real samples limit the clip.
                            highMin = minUnsigned(floor0, highMin);
                            highMax = Math.max(floor0, highMax);
                            highMin = minUnsigned(ceil0, highMin);
                            highMax = Math.max(ceil0, highMax);

                            // Secondary taps use offset rows mode + 4 and mode + 0, weighted 2 for
                            // j = 0 and 1 for j = 1.
                            floor1 = (ncBuffer[loopOff + i + s[mode + 4][j]]);
                            ceil1 = (ncBuffer[loopOff + i - s[mode + 4][j]]);
                            floor2 = (ncBuffer[loopOff + i + s[mode + 0][j]]);
                            ceil2 = (ncBuffer[loopOff + i - s[mode + 0][j]]);

                            pixDelta0 = (floor1 - p);
                            pixDelta1 = (ceil1 - p);
                            pixDelta2 = (floor2 - p);
                            pixDelta3 = (ceil2 - p);

                            sum0 = softThreshold(pixDelta0, shift, highHoles);
                            sum1 = softThreshold(pixDelta1, shift, highHoles);
                            sum2 = softThreshold(pixDelta2, shift, highHoles);
                            sum3 = softThreshold(pixDelta3, shift, highHoles);
                            maxFloor = sum0 + sum1;
                            maxCeil = sum2 + sum3;
                            acc = (2 - j) * (maxFloor + maxCeil);

                            sum += acc;

                            highMin = minUnsigned(floor1, highMin);
                            highMax = Math.max(floor1, highMax);
                            highMin = minUnsigned(ceil1, highMin);
                            highMax = Math.max(ceil1, highMax);

                            highMin = minUnsigned(floor2, highMin);
                            highMax = Math.max(floor2, highMax);
                            highMin = minUnsigned(ceil2, highMin);
                            highMax = Math.max(ceil2, highMax);
                        }

                        /* Round, add to sample and clip to the neighbour range */
                        sum += 8 - (sum < 0 ? 1 : 0);
                        // Adding 8 (7 when negative) and shifting by 4 rounds sum / 16 half away
                        // from zero: 24 gives 2, -24 gives -2, 7 gives 0.
                        dst[off + i] = (short) (clamp(p + (sum >> 4), highMin, highMax));
                    }
                    loopOff += stride;
                    off += pitch;
                } while (--h != 0);

            } else {
                // Secondary strength is zero, so only primary taps are used and no clipping is
                // done.
                do {
                    for (int i = 0; i < w; i++) {
                        int p = (dst[off + i] & 0x0FFFF);
                        int sum = 0;
                        int val = fss;
                        int floor0, ceil0;
                        int sum0;
                        int sum1;
                        int sum2;
                        int sum3;

                        for (int j = 0; j < 2; j++) {
                            floor0 = (ncBuffer[loopOff + i + s[mode + 2][j]]);
                            ceil0 = (ncBuffer[loopOff + i - s[mode + 2][j]]);
                            sum0 = (floor0 - p);
                            sum1 = (ceil0 - p);

                            sum2 = softThreshold(sum0, mask, lowHoles);
                            sum3 = softThreshold(sum1, mask, lowHoles);

                            sum += val * sum2;
                            sum += val * sum3;

                            val = 2 | (val & 0x3);
                        }

                        /* Round and add to sample */
                        sum += 8 - (sum < 0 ? 1 : 0);
                        dst[off + i] = (short) (p + (sum >> 4));
                    }
                    loopOff += stride;
                    off += pitch;
                } while (--h != 0);
            }

        } else {
            // Primary strength is zero, so only secondary taps with weights 2 and 1 are used, with
            // no clipping.
            do {
                for (int i = 0; i < w; i++) {
                    {
                        int p = (dst[off + i] & 0x0FFFF);
                        int sum = 0;

                        short floor0, ceil0;
                        short floor1, ceil1;
                        int pixDelta0, pixDelta1, pixDelta2, pixDelta3;

                        int sum0;
                        int sum1;
                        int sum2;
                        int sum3;
                        int val = (2);
                        int highHoles = bpp - log2Floor(shift);

                        for (int j2 = 0; j2 < 2; j2++) {
                            floor0 = (ncBuffer[loopOff + i + s[mode + 4][j2]]);
                            ceil0 = (ncBuffer[loopOff + i - s[mode + 4][j2]]);
                            floor1 = (ncBuffer[loopOff + i + s[mode + 0][j2]]);
                            ceil1 = (ncBuffer[loopOff + i - s[mode + 0][j2]]);

                            pixDelta0 = (floor0 - p);
                            pixDelta1 = (ceil0 - p);
                            pixDelta2 = (floor1 - p);
                            pixDelta3 = (ceil1 - p);

                            sum0 = softThreshold(pixDelta0, shift, highHoles);
                            sum1 = softThreshold(pixDelta1, shift, highHoles);
                            sum2 = softThreshold(pixDelta2, shift, highHoles);
                            sum3 = softThreshold(pixDelta3, shift, highHoles);
                            // (val - j2) weights the near taps by 2 and the far taps by 1.
                            sum += (val - j2) * (sum0 + sum1 + sum2 + sum3);
                        }

                        /* Round and add to sample */
                        sum += (8) - (sum < 0 ? 1 : 0);
                        dst[off + i] = (short) (p + (sum >> 4));
                    }
                }
                loopOff = (loopOff + stride);
                off = (off + pitch);
            } while (--h != 0);
        }
    }

    /**
     * Finds the dominant direction of an 8x8 block. Each sample is reduced to 8-bit range, centred
     * by subtracting 128 and added into partial sums along eight line families. Each direction's
     * cost is a weighted sum of the squares of its partial sums. Returns the index 0..7 of the
     * highest cost and stores in score[0] how far it exceeds the cost of the direction four steps
     * away, shifted down by 10.
     */
    private static int chooseDirection(short[] predictor, int off, int stride, int[] score, int depth) {

        int i, j;
        int s;

        int[][] table = new int[2][8];
        int[][] diag = new int[2][15];
        int[][] lines = new int[4][11];
        int p;

        // Drops bits above 8, so depth 1023 gives s = 2, and a sample of 512 maps to 128 - 128 =
        // 0.
        s = bitLength(depth) - 8;

        /* Calculate pixel distribution in each direction */
        for (i = 0; i < 8; i++) {
            for (j = 0; j < 8; j++) {
                p = ((predictor[off + j] & 0x0FFFF) >> s) - 128;
                // Families: diag[0] by i + j and diag[1] by i - j + 7 (15 lines each), table by
                // row and by column, and lines by i plus or minus j / 2 (11 lines each).
                diag[0][i + j] += p;
                lines[0][i + (j >> 1)] += p;
                table[0][i] += p;
                lines[1][(i - (j >> 1)) + 3] += p;
                diag[1][(i - j) + 7] += p;
                lines[2][3 - (i >> 1) + j] += p;
                table[1][j] += p;
                lines[3][(i >> 1) + j] += p;
            }
            off += stride;
        }

        /* Cost for each direction */
        int[] t;
        t = new int[8];

        for (i = 0; i < 8; i++) {
            t[2] += table[0][i] * table[0][i];
            t[6] += table[1][i] * table[1][i];
        }

        // 105 is 840 / 8, matching the eight samples in each row or column.
        t[2] *= 105;
        t[6] *= 105;

        for (i = 0; i < 7; i++) {
            // weights[i] is 840 / (i + 1). Diagonal k and its mirror 14 - k each hold k + 1
            // samples, so every squared sum is scaled by 840 over its sample count.
            int w = weights[i];
            t[0] += w * ((diag[0][i] * diag[0][i]) + (diag[0][(14 - i)] * diag[0][(14 - i)]));
            t[4] += w * ((diag[1][i] * diag[1][i]) + (diag[1][(14 - i)] * diag[1][(14 - i)]));
        }
        t[0] += (diag[0][7] * diag[0][7]) * 105;
        t[4] += (diag[1][7] * diag[1][7]) * 105;

        /* Estimate the line patterns */
        for (p = 0; p < 4; p++) {
            int i2 = (2 * p) + 1;

            // Entries 3..7 of each half-slope family hold 8 samples. Entries k and 10 - k for k =
            // 0..2 hold 2, 4 and 6 samples, hence weights[1], [3] and [5], which are 420, 210 and
            // 140.
            for (i = 0; i < 5; i++) {
                t[i2] = t[i2] + (lines[p][(3 + i)] * lines[p][(3 + i)]);
            }
            t[i2] *= 105;

            for (i = 0; i < 3; i++) {
                int w = weights[(2 * i) + 1];
                t[i2] += w * (lines[p][i] * lines[p][i] + lines[p][(10 - i)] * lines[p][(10 - i)]);
            }
        }

        /* Pick the direction with the highest cost */
        int max_i = 0;
        int max = t[0];

        for (i = 1; i < 8; i++) {
            // Unsigned compare keeps the order even if a cost passes the signed range; ties keep
            // the lower index.
            if (Integer.compareUnsigned(t[i], max) > 0) {
                max = t[i];
                max_i = i;
            }
        }

        /* Difference to the orthogonal direction */
        score[0] = ((max - t[max_i ^ (4)]) >>> 10);

        return max_i;
    }

    private static final int weights[] = {840, 420, 280, 210, 168, 140, 120};
}
