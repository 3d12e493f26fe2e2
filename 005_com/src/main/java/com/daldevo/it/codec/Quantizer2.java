package com.daldevo.it.codec;

import java.util.Arrays;

/**
 * Block coefficient quantizer kernels.
 *
 * <p>Each kernel has {@code Low}, {@code Mid} and {@code High} entry points that pass
 * {@code 0}, {@code 1} or {@code 2} as the final {@code tier} argument. The tier sets
 * the shifts applied to the limits, the biases and the outputs.
 *
 * <p>The naming convention is {@code quantize<Strategy><Tier>} where:
 * <ul>
 *   <li>{@code Trellis} — trims trailing coefficients with a dead-zone margin, clamps the
 *        biased magnitude and zeroes a lone ±1 coefficient that lies inside a wider margin;</li>
 *   <li>{@code Bounded} — like {@code Trellis} but without the clamp;</li>
 *   <li>{@code Greedy} — trims trailing coefficients without a margin, clamps the biased
 *        magnitude and has no zeroing pass;</li>
 *   <li>{@code Ordered} — first collects every coefficient outside the limits, then
 *        quantizes only those.</li>
 * </ul>
 *
 * <p>When no weight mask is supplied every coefficient uses a weight of {@code 32}.
 */
public final class Quantizer2 {

    /** Dead-zone scale factor. Higher values produce looser zero-quantisation (more sparse blocks). */
    public static final int SCALE_FACTOR = 0x145;

    public static final int LIMIT = 0xC8;

    /** Multiplier applied to the scaled limits before comparing weighted coefficients. */
    private static final int UNIT_SHIFT = 32;

    private Quantizer2() { }

    /** Unsigned weight at {@code index}, or {@code 32} when no mask is given. */
    private static int unsignedSample(byte[] mask, int index) {
        // The & 0xff reads the byte as 0..255; without it weights from 128 up would turn negative.
        return mask != null ? mask[index] & 0xff : 32;
    }

    // ============================================================
    // Public variants — Trellis
    // ============================================================

    /** Trellis quantizer at tier 0. */
    public static int quantizeTrellisLow(int[] input, int base, int count,
                                         short[] limit, short[] bias, short[] scale, short[] shift,
                                         int[] outA, int outABase, int[] outB, int outBBase,
                                         short[] rateScale, short[] zigzag, short[] freqWarp) {
        // Null masks give every coefficient weight 32; the Mid and High entry points differ only
        // in the tier.
        return quantizeTrellis(input, base, count, limit, bias, scale, shift,
                outA, outABase, outB, outBBase, rateScale, zigzag, freqWarp, null, null, 0);
    }

    /** Trellis quantizer at tier 1. */
    public static int quantizeTrellisMid(int[] input, int base, int count,
                                         short[] limit, short[] bias, short[] scale, short[] shift,
                                         int[] outA, int outABase, int[] outB, int outBBase,
                                         short[] rateScale, short[] zigzag, short[] freqWarp) {
        return quantizeTrellis(input, base, count, limit, bias, scale, shift,
                outA, outABase, outB, outBBase, rateScale, zigzag, freqWarp, null, null, 1);
    }

    /** Trellis quantizer at tier 2. */
    public static int quantizeTrellisHigh(int[] input, int base, int count,
                                          short[] limit, short[] bias, short[] scale, short[] shift,
                                          int[] outA, int outABase, int[] outB, int outBBase,
                                          short[] rateScale, short[] zigzag, short[] freqWarp) {
        return quantizeTrellis(input, base, count, limit, bias, scale, shift,
                outA, outABase, outB, outBBase, rateScale, zigzag, freqWarp, null, null, 2);
    }

    /**
     * Quantizer that trims trailing coefficients with a dead-zone margin, clamps the biased
     * magnitude, and drops a lone ±1 coefficient that lies within a wider margin.
     */
    public static int quantizeTrellis(int[] input, int base, int count,
                                 short[] limit, short[] bias, short[] scale, short[] shift,
                                 int[] outA, int outABase, int[] outB, int outBBase,
                                 short[] rateScale, short[] zigzag, short[] freqWarp,
                                 byte[] maskA, byte[] maskB, int tier) {
        // Limits are shifted down by tier through MathUtil.roundShift. Entry 0 serves the
        // coefficient at index 0 and entry 1 serves every other one. The same split picks bias,
        // scale, shift and rateScale.
        int[] limitScaled = new int[]{MathUtil.roundShift(limit[0], tier), MathUtil.roundShift(limit[1], tier)};
        int[] limitNegScaled = new int[]{-limitScaled[0], -limitScaled[1]};
        int effective = count;
        int lastNonZero = -1;

        // Only coefficients that reach the limit are written, so the cleared range must hold every
        // other result. Writes go to base + zigzag[i], so each of the first count zigzag values
        // must be below count to land inside it.
        Arrays.fill(outA, outABase, outABase + count, 0);
        Arrays.fill(outB, outBBase, outBBase + count, 0);

        int[] thresh = new int[2];
        for (int i = 0; i < 2; i++) {
            // Trim margin per entry: a rateScale of 128 gives 128 * 325 >> 7 = 325.
            thresh[i] = MathUtil.roundShift(rateScale[i] * SCALE_FACTOR, 7);
        }

        // Walks the scan backwards and drops each trailing coefficient whose signed weighted value
        // lies strictly between the limits widened by the margin. It stops at the first one
        // outside, so small coefficients before it are left to the next loop. An all-small block
        // ends with effective 0.
        for (int i = count - 1; i >= 0; i--) {
            int idx = zigzag[i];
            int w = (int) unsignedSample(maskA, idx);
            int prod = input[base + idx] * w;
            // A zigzag value of zero selects entry 0; any other value selects entry 1.
            int th = thresh[(zigzag[i] & 0xFFFF) != 0 ? 1 : 0];
            int limHi = limitScaled[(zigzag[i] & 0xFFFF) != 0 ? 1 : 0] * UNIT_SHIFT;
            int limLo = limitNegScaled[(zigzag[i] & 0xFFFF) != 0 ? 1 : 0] * UNIT_SHIFT;
            if (prod < limHi + th && prod > limLo - th) {
                effective--;
            } else {
                break;
            }
        }

        int canonicalLast = -1;
        for (int i = 0; i < effective; i++) {
            int idx = zigzag[i];
            int comp = (zigzag[i] & 0xFFFF) != 0 ? 1 : 0;
            int raw = input[base + idx];
            int signM = MathUtil.signMask(raw);
            // (raw ^ m) - m is -raw when m is -1 and raw when m is 0; the same mask restores the
            // sign on both outputs.
            int abs = (raw ^ signM) - signM;
            int w = (int) unsignedSample(maskA, idx);
            int prod = abs * w;
            int limHi = limitScaled[comp] * UNIT_SHIFT;
            // Below the limit the coefficient keeps the cleared zero.
            if (prod >= limHi) {
                // The sum of abs and the tier-shifted bias is clamped to the 16-bit signed range
                // before weighting. The long keeps the later products from overflowing int.
                long biased = (long) MathUtil.clamp(abs + MathUtil.roundShift(bias[comp], tier), -32768, 32767) * w;
                // Computes biased * (1 + scale / 65536) * shift, with the fractional part floored
                // by the >> 16.
                long resp = (((biased * scale[comp]) >> 16) + biased) * shift[comp];
                // The shift is 21 - tier, so 21, 20 or 19. With the default weight of 32 the extra
                // 5 bits undo the weighting.
                int q = (int) (resp >> (16 - tier + 5));
                outA[outABase + idx] = (q ^ signM) - signM;
                int w2 = (int) unsignedSample(maskB, idx);
                // Rounded division by 32. With no mask w2 is 32 and interp equals rateScale
                // exactly, e.g. (100 * 32 + 16) >> 5 = 100.
                int interp = (rateScale[comp] * w2 + 16) >> 5;
                int r = (q * interp) >> tier;
                outB[outBBase + idx] = (r ^ signM) - signM;
                // canonicalLast ends at the last nonzero scan position and lastNonZero holds the
                // first, so they match only when exactly one output is nonzero.
                if (q != 0) {
                    canonicalLast = i;
                    if (lastNonZero == -1) lastNonZero = canonicalLast;
                }
            }
        }
        if (canonicalLast >= 0 && lastNonZero == canonicalLast) {
            int idx = zigzag[canonicalLast];
            int comp = (zigzag[canonicalLast] & 0xFFFF) != 0 ? 1 : 0;
            if (outA[outABase + idx] == 1 || outA[outABase + idx] == -1) {
                int w = (int) unsignedSample(maskA, idx);
                int prod = input[base + idx] * w;
                // Wider margin than the trim: a rateScale of 128 gives 128 * 525 >> 7 = 525.
                int thr = MathUtil.roundShift(rateScale[comp] * 525, 7);
                int limHi = limitScaled[comp] * UNIT_SHIFT;
                int limLo = limitNegScaled[comp] * UNIT_SHIFT;
                // A lone ±1 whose weighted value falls inside the wider margin is removed from
                // both outputs, and the block then reports no coefficients.
                if (prod < limHi + thr && prod > limLo - thr) {
                    outA[outABase + idx] = 0;
                    outB[outBBase + idx] = 0;
                    canonicalLast = -1;
                }
            }
        }
        // Counts scan positions up to and including the last nonzero one, and is 0 when every
        // output is zero.
        return canonicalLast + 1;
    }

    // ============================================================
    // Bounded variants
    // ============================================================

    public static int quantizeBoundedLow(int[] input, int base, int count,
                                          short[] limit, short[] bias, short[] scale, short[] shift,
                                          int[] outA, int outABase, int[] outB, int outBBase,
                                          short[] rateScale, short[] zigzag, short[] freqWarp) {
        return quantizeBounded(input, base, count, limit, bias, scale, shift,
                outA, outABase, outB, outBBase, rateScale, zigzag, freqWarp, null, null, 0);
    }

    public static int quantizeBoundedMid(int[] input, int base, int count,
                                          short[] limit, short[] bias, short[] scale, short[] shift,
                                          int[] outA, int outABase, int[] outB, int outBBase,
                                          short[] rateScale, short[] zigzag, short[] freqWarp) {
        return quantizeBounded(input, base, count, limit, bias, scale, shift,
                outA, outABase, outB, outBBase, rateScale, zigzag, freqWarp, null, null, 1);
    }

    public static int quantizeBoundedHigh(int[] input, int base, int count,
                                           short[] limit, short[] bias, short[] scale, short[] shift,
                                           int[] outA, int outABase, int[] outB, int outBBase,
                                           short[] rateScale, short[] zigzag, short[] freqWarp) {
        return quantizeBounded(input, base, count, limit, bias, scale, shift,
                outA, outABase, outB, outBBase, rateScale, zigzag, freqWarp, null, null, 2);
    }

    /** Bounded quantizer — like {@link #quantizeTrellis} but without clamping the biased magnitude. */
    public static int quantizeBounded(int[] input, int base, int count,
                                 short[] limit, short[] bias, short[] scale, short[] shift,
                                 int[] outA, int outABase, int[] outB, int outBBase,
                                 short[] rateScale, short[] zigzag, short[] freqWarp,
                                 byte[] maskA, byte[] maskB, int tier) {
        int[] limitScaled = new int[]{MathUtil.roundShift(limit[0], tier), MathUtil.roundShift(limit[1], tier)};
        int[] limitNegScaled = new int[]{-limitScaled[0], -limitScaled[1]};
        int effective = count;
        int lastNonZero = -1;

        Arrays.fill(outA, outABase, outABase + count, 0);
        Arrays.fill(outB, outBBase, outBBase + count, 0);

        int[] thresh = new int[2];
        for (int i = 0; i < 2; i++) {
            thresh[i] = MathUtil.roundShift(rateScale[i] * SCALE_FACTOR, 7);
        }

        // Same trailing trim, with the 325-based margin, as the Trellis kernel.
        for (int i = count - 1; i >= 0; i--) {
            int idx = zigzag[i];
            int w = (int) unsignedSample(maskA, idx);
            int prod = input[base + idx] * w;
            int th = thresh[(zigzag[i] & 0xFFFF) != 0 ? 1 : 0];
            int limHi = limitScaled[(zigzag[i] & 0xFFFF) != 0 ? 1 : 0] * UNIT_SHIFT;
            int limLo = limitNegScaled[(zigzag[i] & 0xFFFF) != 0 ? 1 : 0] * UNIT_SHIFT;
            if (prod < limHi + th && prod > limLo - th) {
                effective--;
            } else {
                break;
            }
        }

        int canonicalLast = -1;
        for (int i = 0; i < effective; i++) {
            int idx = zigzag[i];
            int comp = (zigzag[i] & 0xFFFF) != 0 ? 1 : 0;
            int raw = input[base + idx];
            int signM = MathUtil.signMask(raw);
            int w = (int) unsignedSample(maskA, idx);
            int abs = (raw ^ signM) - signM;
            int prod = abs * w;
            int limHi = limitScaled[comp] * UNIT_SHIFT;
            if (prod >= limHi) {
                // Unlike the Trellis kernel, abs plus bias is not clamped. Only the products are
                // widened to long.
                long biased = (long) (abs + MathUtil.roundShift(bias[comp], tier)) * w;
                long resp = (((biased * scale[comp]) >> 16) + biased) * shift[comp];
                int q = (int) (resp >> (16 - tier + 5));
                outA[outABase + idx] = (q ^ signM) - signM;
                int w2 = (int) unsignedSample(maskB, idx);
                int interp = (rateScale[comp] * w2 + 16) >> 5;
                int r = (q * interp) >> tier;
                outB[outBBase + idx] = (r ^ signM) - signM;
                if (q != 0) {
                    canonicalLast = i;
                    if (lastNonZero == -1) lastNonZero = canonicalLast;
                }
            }
        }
        // Same single-coefficient rule as the Trellis kernel, with the 525 margin.
        if (canonicalLast >= 0 && lastNonZero == canonicalLast) {
            int idx = zigzag[canonicalLast];
            int comp = (zigzag[canonicalLast] & 0xFFFF) != 0 ? 1 : 0;
            if (outA[outABase + idx] == 1 || outA[outABase + idx] == -1) {
                int w = (int) unsignedSample(maskA, idx);
                int prod = input[base + idx] * w;
                int thr = MathUtil.roundShift(rateScale[comp] * 525, 7);
                if (prod < limitScaled[comp] * UNIT_SHIFT + thr
                        && prod > limitNegScaled[comp] * UNIT_SHIFT - thr) {
                    outA[outABase + idx] = 0;
                    outB[outBBase + idx] = 0;
                    canonicalLast = -1;
                }
            }
        }
        return canonicalLast + 1;
    }

    // ============================================================
    // Greedy variants — trailing trim without margin, no zeroing pass
    // ============================================================

    public static int quantizeGreedyLow(int[] input, int base, int count,
                                         short[] limit, short[] bias, short[] scale, short[] shift,
                                         int[] outA, int outABase, int[] outB, int outBBase,
                                         short[] rateScale, short[] zigzag, short[] freqWarp) {
        return quantizeGreedy(input, base, count, limit, bias, scale, shift,
                outA, outABase, outB, outBBase, rateScale, zigzag, freqWarp, null, null, 0);
    }

    public static int quantizeGreedyMid(int[] input, int base, int count,
                                         short[] limit, short[] bias, short[] scale, short[] shift,
                                         int[] outA, int outABase, int[] outB, int outBBase,
                                         short[] rateScale, short[] zigzag, short[] freqWarp) {
        return quantizeGreedy(input, base, count, limit, bias, scale, shift,
                outA, outABase, outB, outBBase, rateScale, zigzag, freqWarp, null, null, 1);
    }

    public static int quantizeGreedyHigh(int[] input, int base, int count,
                                          short[] limit, short[] bias, short[] scale, short[] shift,
                                          int[] outA, int outABase, int[] outB, int outBBase,
                                          short[] rateScale, short[] zigzag, short[] freqWarp) {
        return quantizeGreedy(input, base, count, limit, bias, scale, shift,
                outA, outABase, outB, outBBase, rateScale, zigzag, freqWarp, null, null, 2);
    }

    /** Greedy quantizer — no dead-zone margin on the trailing trim, no lone-coefficient zeroing. */
    public static int quantizeGreedy(int[] input, int base, int count,
                                  short[] limit, short[] bias, short[] scale, short[] shift,
                                  int[] outA, int outABase, int[] outB, int outBBase,
                                  short[] rateScale, short[] zigzag, short[] freqWarp,
                                  byte[] maskA, byte[] maskB, int tier) {
        int[] limitScaled = new int[]{MathUtil.roundShift(limit[0], tier), MathUtil.roundShift(limit[1], tier)};
        int[] limitNegScaled = new int[]{-limitScaled[0], -limitScaled[1]};
        int effective = count;
        int lastNonZero = -1;

        Arrays.fill(outA, outABase, outABase + count, 0);
        Arrays.fill(outB, outBBase, outBBase + count, 0);

        // Trailing trim without margin: a coefficient is dropped only while its signed weighted
        // value is strictly inside the scaled limits.
        for (int i = count - 1; i >= 0; i--) {
            int idx = zigzag[i];
            int w = (int) unsignedSample(maskA, idx);
            int prod = input[base + idx] * w;
            int limHi = limitScaled[(zigzag[i] & 0xFFFF) != 0 ? 1 : 0] * UNIT_SHIFT;
            int limLo = limitNegScaled[(zigzag[i] & 0xFFFF) != 0 ? 1 : 0] * UNIT_SHIFT;
            if (prod < limHi && prod > limLo) {
                effective--;
            } else {
                break;
            }
        }

        for (int i = 0; i < effective; i++) {
            int idx = zigzag[i];
            int comp = (zigzag[i] & 0xFFFF) != 0 ? 1 : 0;
            int raw = input[base + idx];
            int sm = MathUtil.signMask(raw);
            int abs = (raw ^ sm) - sm;
            int w = (int) unsignedSample(maskA, idx);
            int prod = abs * w;
            // The trim stopped at a value on or past a limit, so the last kept position always
            // passes this test and gets written, though q may still be zero.
            if (prod < limitScaled[comp] * UNIT_SHIFT) continue;

            // Clamped as in the Trellis kernel.
            long biased = (long) MathUtil.clamp(abs + MathUtil.roundShift(bias[comp], tier), -32768, 32767) * w;
            long resp = (((biased * scale[comp]) >> 16) + biased) * shift[comp];
            int q = (int) (resp >> (16 - tier + 5));
            outA[outABase + idx] = (q ^ sm) - sm;

            int w2 = (int) unsignedSample(maskB, idx);
            int interp = (rateScale[comp] * w2 + 16) >> 5;
            int r = (q * interp) >> tier;
            outB[outBBase + idx] = (r ^ sm) - sm;
            // There is no single-coefficient pass, so the count runs to the last nonzero output as
            // is.
            if (q != 0) lastNonZero = i;
        }
        return lastNonZero + 1;
    }

    // ============================================================
    // Ordered variants — pre-pass index list, then apply
    // ============================================================

    public static int quantizeOrderedLow(int[] input, int base, int count,
                                          short[] limit, short[] bias, short[] scale, short[] shift,
                                          int[] outA, int outABase, int[] outB, int outBBase,
                                          short[] rateScale, short[] zigzag, short[] freqWarp) {
        return quantizeOrdered(input, base, count, limit, bias, scale, shift,
                outA, outABase, outB, outBBase, rateScale, zigzag, freqWarp, null, null, 0);
    }

    public static int quantizeOrderedMid(int[] input, int base, int count,
                                          short[] limit, short[] bias, short[] scale, short[] shift,
                                          int[] outA, int outABase, int[] outB, int outBBase,
                                          short[] rateScale, short[] zigzag, short[] freqWarp) {
        return quantizeOrdered(input, base, count, limit, bias, scale, shift,
                outA, outABase, outB, outBBase, rateScale, zigzag, freqWarp, null, null, 1);
    }

    public static int quantizeOrderedHigh(int[] input, int base, int count,
                                           short[] limit, short[] bias, short[] scale, short[] shift,
                                           int[] outA, int outABase, int[] outB, int outBBase,
                                           short[] rateScale, short[] zigzag, short[] freqWarp) {
        return quantizeOrdered(input, base, count, limit, bias, scale, shift,
                outA, outABase, outB, outBBase, rateScale, zigzag, freqWarp, null, null, 2);
    }

    /** Ordered quantizer — pre-pass collects survivor indices into a temporary list, then apply. */
    public static int quantizeOrdered(int[] input, int base, int count,
                                  short[] limit, short[] bias, short[] scale, short[] shift,
                                  int[] outA, int outABase, int[] outB, int outBBase,
                                  short[] rateScale, short[] zigzag, short[] freqWarp,
                                  byte[] maskA, byte[] maskB, int tier) {
        int lastNonZero = -1;
        int[] limitScaled = new int[]{MathUtil.roundShift(limit[0], tier), MathUtil.roundShift(limit[1], tier)};
        int[] limitNegScaled = new int[]{-limitScaled[0], -limitScaled[1]};
        // Holds scan positions that reach a limit; a count above 4096 throws
        // ArrayIndexOutOfBoundsException.
        int[] active = new int[4096];
        int activeCount = 0;

        Arrays.fill(outA, outABase, outABase + count, 0);
        Arrays.fill(outB, outBBase, outBBase + count, 0);

        for (int i = 0; i < count; i++) {
            int idx = zigzag[i];
            int w = (int) unsignedSample(maskA, idx);
            int prod = input[base + idx] * w;
            int limHi = limitScaled[(zigzag[i] & 0xFFFF) != 0 ? 1 : 0] * UNIT_SHIFT;
            int limLo = limitNegScaled[(zigzag[i] & 0xFFFF) != 0 ? 1 : 0] * UNIT_SHIFT;
            // In this signed test a negative coefficient is kept when its product is at or below
            // the negative limit, which matches the magnitude test of the other kernels. No
            // trailing trim and no margin apply.
            if (prod < limHi && prod > limLo) continue;
            active[activeCount++] = i;
        }

        for (int k = 0; k < activeCount; k++) {
            int i = active[k];
            int idx = zigzag[i];
            int comp = (zigzag[i] & 0xFFFF) != 0 ? 1 : 0;
            int raw = input[base + idx];
            int sm = MathUtil.signMask(raw);
            int abs = (raw ^ sm) - sm;
            int w = (int) unsignedSample(maskA, idx);
            int w2 = (int) unsignedSample(maskB, idx);
            // No clamp, as in the Bounded kernel.
            long biased = (long) (abs + MathUtil.roundShift(bias[comp], tier)) * w;
            long resp = (((biased * scale[comp]) >> 16) + biased) * shift[comp];
            int q = (int) (resp >> (16 - tier + 5));
            outA[outABase + idx] = (q ^ sm) - sm;
            int interp = (rateScale[comp] * w2 + 16) >> 5;
            int r = (q * interp) >> tier;
            outB[outBBase + idx] = (r ^ sm) - sm;
            // Positions were collected in increasing scan order, so the last nonzero seen is the
            // last in the block.
            if (q != 0) lastNonZero = i;
        }
        return lastNonZero + 1;
    }
}
