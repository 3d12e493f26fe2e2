package com.daldevo.it.codec;

/**
 * Row-level 2x upsampling for byte and short arrays.
 *
 * <p>All methods operate on plain {@code byte[]} or {@code short[]} arrays
 * with explicit offsets. The edge samples are written here; the interior
 * samples are produced by {@link ImageResampler}.
 */
public final class LinearRowScaler {

    private LinearRowScaler() {}

    // -----------------------------------------------------------------------
    // Row interpolation  (linear in x)
    // -----------------------------------------------------------------------

    /**
     * Horizontally linear-interpolate a row of bytes.
     *
     * @param src    source row (samples at positions 0, 1, …)
     * @param srcOff offset into {@code src}
     * @param dst    destination row (samples at positions 0, 0.5, 1, 1.5, …)
     * @param dstOff offset into {@code dst}
     * @param width  destination width in samples
     */
    public static void interpolateBytesRow(byte[] src, int srcOff,
                                           byte[] dst, int dstOff, int width) {
        // Subtraction binds tighter than &, so this is width - 1 rounded down to even: width 7 or
        // 8 gives 6, and width 1 or 2 gives 0. width must be at least 1.
        int pairCount = width - 1 & ~1;                 // even-width version of width-1
        int halfPairs = pairCount & 0;                  // always 0
        int evenPairs = pairCount & ~0;                 // == pairCount

        // Leftmost sample
        dst[dstOff] = src[srcOff];

        if (pairCount > 0) {
            if (evenPairs != 0) {
                ImageResampler.upsample2xLinear(src, srcOff, dst, dstOff + 1, evenPairs);
            }
            ImageResampler.upsample2xLinear(src, srcOff + (evenPairs / 2),
                                            dst, dstOff + evenPairs + 1,
                                            halfPairs);
        }

        // Rightmost sample
        dst[dstOff + width - 1] = src[srcOff + (width - 1) / 2];
    }

    /**
     * Horizontally linear-interpolate a row of shorts.
     *
     * @param src    source row
     * @param srcOff offset into {@code src}
     * @param dst    destination row
     * @param dstOff offset into {@code dst}
     * @param width  destination width in samples
     */
    public static void interpolateShortsRow(short[] src, int srcOff,
                                            short[] dst, int dstOff, int width) {
        int pairCount = width - 1 & ~1;
        int halfPairs = pairCount & 0;
        int evenPairs = pairCount & ~0;

        // FormField position 0 coincides with source sample 0.
        dst[dstOff] = src[srcOff];

        if (pairCount > 0) {
            if (evenPairs != 0) {
                ImageResampler.upsample2xLinear(src, srcOff, dst, dstOff + 1, evenPairs);
            }
            ImageResampler.upsample2xLinear(src, srcOff + (evenPairs / 2),
                                            dst, dstOff + evenPairs + 1,
                                            halfPairs);
        }

        // This is written after the interior pass, so it takes precedence at width - 1. It reads
        // source index (width - 1) / 2, so widths 7 and 8 both read src[3].
        dst[dstOff + width - 1] = src[srcOff + (width - 1) / 2];
    }

    // -----------------------------------------------------------------------
    // Row filtering  (bilinear in 2D, using 3:1 weighted average)
    // -----------------------------------------------------------------------

    /**
     * Bilinear-interpolate two source rows into two destination rows.
     * Uses a 3:1 weighted average in the vertical direction.
     *
     * @param src       source data array
     * @param srcOff    offset of the first source row
     * @param srcStride distance between the two source rows
     * @param dst       destination data array
     * @param dstOff    offset of the first destination row
     * @param dstStride distance between the two destination rows
     * @param width     number of destination columns
     */
    public static void filterBytesRow(byte[] src, int srcOff, int srcStride,
                                      byte[] dst, int dstOff, int dstStride, int width) {
        int pairCount = width - 1 & ~1;
        int halfPairs = pairCount & 0;
        int evenPairs = pairCount & ~0;

        int srcRow0 = srcOff;
        int srcRow1 = srcOff + srcStride;
        int dstRow0 = dstOff;
        int dstRow1 = dstOff + dstStride;

        // These are 3:1 vertical weights with +2 rounding. For example, source rows of 100 and 200
        // give 125 for the upper destination row and 175 for the lower.
        dst[dstRow0] = (byte) ((3 * (src[srcRow0] & 0xFF) + (src[srcRow1] & 0xFF) + 2) >> 2);
        dst[dstRow1] = (byte) (((src[srcRow0] & 0xFF) + 3 * (src[srcRow1] & 0xFF) + 2) >> 2);

        if (pairCount > 0) {
            if (evenPairs != 0) {
                ImageResampler.upsample2x2Linear(src, srcRow0, srcRow1 - srcRow0,
                                                 dst, dstRow0 + 1, dstRow1 - dstRow0,
                                                 evenPairs);
            }
            ImageResampler.upsample2x2Linear(src, srcRow0 + (evenPairs / 2), srcRow1 - srcRow0,
                                             dst, dstRow0 + evenPairs + 1, dstRow1 - dstRow0,
                                             halfPairs);
        }

        // The right edge column uses the same 3:1 weights at source column (width - 1) / 2, after
        // the interior pass so it takes precedence.
        int lastSrc = (width - 1) / 2;
        dst[dstRow0 + width - 1] = (byte) ((3 * (src[srcRow0 + lastSrc] & 0xFF) + (src[srcRow1 + lastSrc] & 0xFF) + 2) >> 2);
        dst[dstRow1 + width - 1] = (byte) (((src[srcRow0 + lastSrc] & 0xFF) + 3 * (src[srcRow1 + lastSrc] & 0xFF) + 2) >> 2);
    }

    /**
     * Bilinear-interpolate two source rows into two destination rows (short variant).
     *
     * @param src       source data array
     * @param srcOff    offset of the first source row
     * @param srcStride distance between the two source rows
     * @param dst       destination data array
     * @param dstOff    offset of the first destination row
     * @param dstStride distance between the two destination rows
     * @param width     number of destination columns
     */
    public static void filterShortsRow(short[] src, int srcOff, int srcStride,
                                       short[] dst, int dstOff, int dstStride, int width) {
        int pairCount = width - 1 & ~1;
        int halfPairs = pairCount & 0;
        int evenPairs = pairCount & ~0;

        int srcRow0 = srcOff;
        int srcRow1 = srcOff + srcStride;
        int dstRow0 = dstOff;
        int dstRow1 = dstOff + dstStride;

        // At most 4 * 65535 + 2 before the shift, which fits in int.
        dst[dstRow0] = (short) ((3 * (src[srcRow0] & 0xFFFF) + (src[srcRow1] & 0xFFFF) + 2) >> 2);
        dst[dstRow1] = (short) (((src[srcRow0] & 0xFFFF) + 3 * (src[srcRow1] & 0xFFFF) + 2) >> 2);

        if (pairCount > 0) {
            if (evenPairs != 0) {
                ImageResampler.upsample2x2Linear(src, srcRow0, srcRow1 - srcRow0,
                                                 dst, dstRow0 + 1, dstRow1 - dstRow0,
                                                 evenPairs);
            }
            ImageResampler.upsample2x2Linear(src, srcRow0 + (evenPairs / 2), srcRow1 - srcRow0,
                                             dst, dstRow0 + evenPairs + 1, dstRow1 - dstRow0,
                                             halfPairs);
        }

        // The edge column reads up to source index (width - 1) / 2 in both rows.
        int lastSrc = (width - 1) / 2;
        dst[dstRow0 + width - 1] = (short) ((3 * (src[srcRow0 + lastSrc] & 0xFFFF) + (src[srcRow1 + lastSrc] & 0xFFFF) + 2) >> 2);
        dst[dstRow1 + width - 1] = (short) (((src[srcRow0 + lastSrc] & 0xFFFF) + 3 * (src[srcRow1 + lastSrc] & 0xFFFF) + 2) >> 2);
    }
}
