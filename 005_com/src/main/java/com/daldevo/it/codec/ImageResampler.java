/*
 * Resamples rows of unsigned 8-bit (byte[]) and 16-bit (short[]) samples, with most kernels in
 * byte and short overloads that share the same index arithmetic. Fixed-ratio kernels shrink by 2,
 * 4, 4:3 or 8:3 using decimation or rounded box and tent averages, and reach lower rows through
 * srcStride. The 2x upsamplers and the position-driven nearest and linear resamplers enlarge rows
 * or map them at any ratio. chooseFilterType lowers a requested filter kind to suit the image
 * sizes, and computeScaleParams turns sizes and kind into 16.16 fixed-point start positions and
 * steps, the format those position-driven methods take. No method keeps state or checks bounds, so
 * callers size every array, and an out-of-range index surfaces as ArrayIndexOutOfBoundsException.
 */
package com.daldevo.it.codec;

public final class ImageResampler {
    /**
     * Only static helpers live here, so instances are never created.
     */
    private ImageResampler() {}

    /**
     * Used on source widths, whose sign marks a mirrored row (see the end of computeScaleParams).
     */
    private static int abs(int value) {
        return value >= 0 ? value : -value;
    }

    /**
     * Keeps every odd-indexed sample, so output i is src[srcOff + 2i + 1]. The loop writes two
     * outputs per pass and reads up to src[srcOff + 2*count - 1]. For count 3 the outputs come
     * from offsets 1, 3 and 5.
     */
    public static void decimateOddBytes(byte[] src, int srcOff, int srcStride, byte[] dst, int dstOff, int count) {
        for (int x = 0; x < count - 1; x += 2) {
            dst[dstOff] = src[srcOff + 1];
            dst[dstOff + 1] = src[srcOff + 3];
            dstOff += 2;
            srcOff += 4;
        }
        // (count & 1) picks up the single output the paired loop leaves when count is odd. A count
        // of 0 or 1 skips the loop entirely.
        if ((count & 1) != 0) {
            dst[dstOff] = src[srcOff + 1];
        }
    }

    /**
     * Same selection as decimateOddBytes for 16-bit samples. Values are copied unchanged, so no
     * masking is needed.
     */
    public static void decimateOddShorts(short[] src, int srcOff, int srcStride, short[] dst, int dstOff, int count) {
        for (int x = 0; x < count - 1; x += 2) {
            dst[dstOff] = src[srcOff + 1];
            dst[dstOff + 1] = src[srcOff + 3];
            dstOff += 2;
            srcOff += 4;
        }
        if ((count & 1) != 0) {
            dst[dstOff] = src[srcOff + 1];
        }
    }

    /**
     * Halves a row by averaging each adjacent pair: output i is the mean of src[srcOff + 2i] and
     * src[srcOff + 2i + 1], rounded half up. Masking with 0xff reads the bytes as 0..255 rather
     * than signed.
     */
    public static void averagePairs(byte[] src, int srcOff, int srcStride, byte[] dst, int dstOff, int count) {
        int pos = srcOff;
        for (int x = 0; x < count - 1; x += 2) {
            // Addition binds tighter than the shift, so this is (a + b + 1) >> 1. For 3 and 4 it
            // gives 8 >> 1 = 4, and 255 + 255 + 1 = 511 still fits the int before narrowing back
            // to 255.
            dst[dstOff] = (byte) ((src[pos] & 0xff) + (src[pos + 1] & 0xff) + 1 >> 1);
            dst[dstOff + 1] = (byte) ((src[pos + 2] & 0xff) + (src[pos + 3] & 0xff) + 1 >> 1);
            dstOff += 2;
            pos += 4;
        }
        if ((count & 1) != 0) {
            dst[dstOff] = (byte) ((src[pos] & 0xff) + (src[pos + 1] & 0xff) + 1 >> 1);
        }
    }

    /**
     * 16-bit form of the pair average. Masking with 0xffff treats samples as 0..65535, and the int
     * sum of two of them plus one cannot overflow.
     */
    public static void averagePairs(short[] src, int srcOff, int srcStride, short[] dst, int dstOff, int count) {
        int pos = srcOff;
        for (int x = 0; x < count - 1; x += 2) {
            dst[dstOff] = (short) ((src[pos] & 0xffff) + (src[pos + 1] & 0xffff) + 1 >> 1);
            dst[dstOff + 1] = (short) ((src[pos + 2] & 0xffff) + (src[pos + 3] & 0xffff) + 1 >> 1);
            dstOff += 2;
            pos += 4;
        }
        if ((count & 1) != 0) {
            dst[dstOff] = (short) ((src[pos] & 0xffff) + (src[pos + 1] & 0xffff) + 1 >> 1);
        }
    }

    /**
     * Halves in both directions: output i is the rounded mean of the 2x2 block at columns 2i and
     * 2i+1 of the row at srcOff and of the row srcStride further on. For 10, 11, 12 and 13 the sum
     * 46 plus 2 is 48, and 48 >> 2 = 12.
     */
    public static void average2x2(byte[] src, int srcOff, int srcStride, byte[] dst, int dstOff, int count) {
        int pos = srcOff;
        int pos2 = srcOff + srcStride;
        for (int x = 0; x < count - 1; x += 2) {
            dst[dstOff] = (byte) ((src[pos] & 0xff) + (src[pos + 1] & 0xff) + (src[pos2] & 0xff) + (src[pos2 + 1] & 0xff) + 2 >> 2);
            dst[dstOff + 1] = (byte) ((src[pos + 2] & 0xff) + (src[pos + 3] & 0xff) + (src[pos2 + 2] & 0xff) + (src[pos2 + 3] & 0xff) + 2 >> 2);
            dstOff += 2;
            pos += 4;
            pos2 += 4;
        }
        if ((count & 1) != 0) {
            dst[dstOff] = (byte) ((src[pos] & 0xff) + (src[pos + 1] & 0xff) + (src[pos2] & 0xff) + (src[pos2 + 1] & 0xff) + 2 >> 2);
        }
    }

    /**
     * 16-bit form of the 2x2 mean. Four samples of at most 65535, plus 2, stay well inside int.
     */
    public static void average2x2(short[] src, int srcOff, int srcStride, short[] dst, int dstOff, int count) {
        int pos = srcOff;
        int pos2 = srcOff + srcStride;
        for (int x = 0; x < count - 1; x += 2) {
            dst[dstOff] = (short) ((src[pos] & 0xffff) + (src[pos + 1] & 0xffff) + (src[pos2] & 0xffff) + (src[pos2 + 1] & 0xffff) + 2 >> 2);
            dst[dstOff + 1] = (short) ((src[pos + 2] & 0xffff) + (src[pos + 3] & 0xffff) + (src[pos2 + 2] & 0xffff) + (src[pos2 + 3] & 0xffff) + 2 >> 2);
            dstOff += 2;
            pos += 4;
            pos2 += 4;
        }
        if ((count & 1) != 0) {
            dst[dstOff] = (short) ((src[pos] & 0xffff) + (src[pos + 1] & 0xffff) + (src[pos2] & 0xffff) + (src[pos2 + 1] & 0xffff) + 2 >> 2);
        }
    }

    /**
     * Quarter-rate decimation that keeps the third sample of each group of four. Output i is
     * src[srcOff + 4i + 2], so the 8-sample advance covers two outputs.
     */
    public static void decimateStride4(byte[] src, int srcOff, int srcStride, byte[] dst, int dstOff, int count) {
        for (int x = 0; x < count - 1; x += 2) {
            dst[dstOff] = src[srcOff + 2];
            dst[dstOff + 1] = src[srcOff + 6];
            dstOff += 2;
            srcOff += 8;
        }
        if ((count & 1) != 0) {
            dst[dstOff] = src[srcOff + 2];
        }
    }

    public static void decimateStride4(short[] src, int srcOff, int srcStride, short[] dst, int dstOff, int count) {
        for (int x = 0; x < count - 1; x += 2) {
            dst[dstOff] = src[srcOff + 2];
            dst[dstOff + 1] = src[srcOff + 6];
            dstOff += 2;
            srcOff += 8;
        }
        if ((count & 1) != 0) {
            dst[dstOff] = src[srcOff + 2];
        }
    }

    /**
     * Sums the 4x4 block whose top-left is at off, with rows stride apart. The total is at most 16
     * * 255 = 4080.
     */
    private static int sumBlock4x4(byte[] src, int off, int stride) {
        return (src[off] & 0xff) + (src[off + 1] & 0xff) + (src[off + 2] & 0xff) + (src[off + 3] & 0xff)
                + (src[off + stride] & 0xff) + (src[off + stride + 1] & 0xff) + (src[off + stride + 2] & 0xff) + (src[off + stride + 3] & 0xff)
                + (src[off + stride * 2] & 0xff) + (src[off + stride * 2 + 1] & 0xff) + (src[off + stride * 2 + 2] & 0xff) + (src[off + stride * 2 + 3] & 0xff)
                + (src[off + stride * 3] & 0xff) + (src[off + stride * 3 + 1] & 0xff) + (src[off + stride * 3 + 2] & 0xff) + (src[off + stride * 3 + 3] & 0xff);
    }

    /**
     * 16-bit block sum. The largest total, 16 * 65535 = 1048560, fits in int.
     */
    private static int sumBlock4x4(short[] src, int off, int stride) {
        return (src[off] & 0xffff) + (src[off + 1] & 0xffff) + (src[off + 2] & 0xffff) + (src[off + 3] & 0xffff)
                + (src[off + stride] & 0xffff) + (src[off + stride + 1] & 0xffff) + (src[off + stride + 2] & 0xffff) + (src[off + stride + 3] & 0xffff)
                + (src[off + stride * 2] & 0xffff) + (src[off + stride * 2 + 1] & 0xffff) + (src[off + stride * 2 + 2] & 0xffff) + (src[off + stride * 2 + 3] & 0xffff)
                + (src[off + stride * 3] & 0xffff) + (src[off + stride * 3 + 1] & 0xffff) + (src[off + stride * 3 + 2] & 0xffff) + (src[off + stride * 3 + 3] & 0xffff);
    }

    /**
     * Quarters width and height. Output i averages the 4x4 block at columns 4i..4i+3 of four rows,
     * and adding 8 before >> 4 makes the division by 16 round half up. A block summing to 24 gives
     * (24 + 8) >> 4 = 2.
     */
    public static void downsample4x4Average(byte[] src, int srcOff, int srcStride, byte[] dst, int dstOff, int count) {
        int off = srcOff;
        for (int x = 0; x < count - 1; x += 2) {
            dst[dstOff] = (byte) (sumBlock4x4(src, off, srcStride) + 8 >> 4);
            dst[dstOff + 1] = (byte) (sumBlock4x4(src, off + 4, srcStride) + 8 >> 4);
            dstOff += 2;
            off += 8;
        }
        if ((count & 1) != 0) {
            dst[dstOff] = (byte) (sumBlock4x4(src, off, srcStride) + 8 >> 4);
        }
    }

    /**
     * Same as the byte form. The rounded mean of 16 values of at most 65535 is itself at most
     * 65535, so the short cast keeps the unsigned value's bits.
     */
    public static void downsample4x4Average(short[] src, int srcOff, int srcStride, short[] dst, int dstOff, int count) {
        int off = srcOff;
        for (int x = 0; x < count - 1; x += 2) {
            dst[dstOff] = (short) (sumBlock4x4(src, off, srcStride) + 8 >> 4);
            dst[dstOff + 1] = (short) (sumBlock4x4(src, off + 4, srcStride) + 8 >> 4);
            dstOff += 2;
            off += 8;
        }
        if ((count & 1) != 0) {
            dst[dstOff] = (short) (sumBlock4x4(src, off, srcStride) + 8 >> 4);
        }
    }

    /**
     * Shrinks 4 samples to 3 by copying offsets 0, 1 and 3 of each group and dropping offset 2.
     * Output is written in whole groups of three, so for count 4 the loop runs twice, writes 6
     * values and reads 8 samples. dst and src must have room for count rounded up to a multiple of
     * 3.
     */
    public static void downscale4To3(byte[] src, int srcOff, int srcStride, byte[] dst, int dstOff, int count) {
        for (int x = 0; x < count; x += 3) {
            dst[dstOff] = src[srcOff];
            dst[dstOff + 1] = src[srcOff + 1];
            dst[dstOff + 2] = src[srcOff + 3];
            dstOff += 3;
            srcOff += 4;
        }
    }

    /**
     * 16-bit form of the 4-to-3 copy, with the same whole-group writes.
     */
    public static void downscale4To3(short[] src, int srcOff, int srcStride, short[] dst, int dstOff, int count) {
        for (int x = 0; x < count; x += 3) {
            dst[dstOff] = src[srcOff];
            dst[dstOff + 1] = src[srcOff + 1];
            dst[dstOff + 2] = src[srcOff + 3];
            dstOff += 3;
            srcOff += 4;
        }
    }

    /**
     * 4-to-3 shrink over two rows with tent weights. Each row's samples a, b, c, d become (3a + b)
     * / 4, (b + c) / 2 and (c + 3d) / 4, and every stage rounds half up. Example: a top row of 0,
     * 4, 8, 12 gives c0 = (0 + 4 + 2) >> 2 = 1, c1 = (4 + 8 + 1) >> 1 = 6 and c2 = (8 + 36 + 2) >>
     * 2 = 11.
     */
    public static void downscale4To3Filtered(byte[] src, int srcOff, int srcStride, byte[] dst, int dstOff, int count) {
        int topOff = srcOff;
        int bottomOff = srcOff + srcStride;
        for (int x = 0; x < count; x += 3) {
            int c0 = ((src[topOff] & 0xff) * 3 + (src[topOff + 1] & 0xff) + 2) >> 2;
            int c1 = ((src[topOff + 1] & 0xff) + (src[topOff + 2] & 0xff) + 1) >> 1;
            int c2 = ((src[topOff + 2] & 0xff) + (src[topOff + 3] & 0xff) * 3 + 2) >> 2;
            int d0 = ((src[bottomOff] & 0xff) * 3 + (src[bottomOff + 1] & 0xff) + 2) >> 2;
            int d1 = ((src[bottomOff + 1] & 0xff) + (src[bottomOff + 2] & 0xff) + 1) >> 1;
            int d2 = ((src[bottomOff + 2] & 0xff) + (src[bottomOff + 3] & 0xff) * 3 + 2) >> 2;
            // The top row gets three quarters of the weight. For c0 = 8 and d0 = 4 this gives (24
            // + 4 + 2) >> 2 = 7.
            dst[dstOff] = (byte) ((c0 * 3 + d0 + 2) >> 2);
            dst[dstOff + 1] = (byte) ((c1 * 3 + d1 + 2) >> 2);
            dst[dstOff + 2] = (byte) ((c2 * 3 + d2 + 2) >> 2);
            dstOff += 3;
            topOff += 4;
            bottomOff += 4;
        }
    }

    /**
     * 16-bit form of the filtered 4-to-3 step. Intermediate sums of at most 4 * 65535 stay in int.
     */
    public static void downscale4To3Filtered(short[] src, int srcOff, int srcStride, short[] dst, int dstOff, int count) {
        int topOff = srcOff;
        int bottomOff = srcOff + srcStride;
        for (int x = 0; x < count; x += 3) {
            int c0 = ((src[topOff] & 0xffff) * 3 + (src[topOff + 1] & 0xffff) + 2) >> 2;
            int c1 = ((src[topOff + 1] & 0xffff) + (src[topOff + 2] & 0xffff) + 1) >> 1;
            int c2 = ((src[topOff + 2] & 0xffff) + (src[topOff + 3] & 0xffff) * 3 + 2) >> 2;
            int d0 = ((src[bottomOff] & 0xffff) * 3 + (src[bottomOff + 1] & 0xffff) + 2) >> 2;
            int d1 = ((src[bottomOff + 1] & 0xffff) + (src[bottomOff + 2] & 0xffff) + 1) >> 1;
            int d2 = ((src[bottomOff + 2] & 0xffff) + (src[bottomOff + 3] & 0xffff) * 3 + 2) >> 2;
            dst[dstOff] = (short) ((c0 * 3 + d0 + 2) >> 2);
            dst[dstOff + 1] = (short) ((c1 * 3 + d1 + 2) >> 2);
            dst[dstOff + 2] = (short) ((c2 * 3 + d2 + 2) >> 2);
            dstOff += 3;
            topOff += 4;
            bottomOff += 4;
        }
    }

    /**
     * Same horizontal 4-to-3 tent as downscale4To3Filtered, but the two rows are then weighted
     * equally instead of 3:1.
     */
    public static void downscale4To3Averaged(byte[] src, int srcOff, int srcStride, byte[] dst, int dstOff, int count) {
        int topOff = srcOff;
        int bottomOff = srcOff + srcStride;
        for (int x = 0; x < count; x += 3) {
            int c0 = ((src[topOff] & 0xff) * 3 + (src[topOff + 1] & 0xff) + 2) >> 2;
            int c1 = ((src[topOff + 1] & 0xff) + (src[topOff + 2] & 0xff) + 1) >> 1;
            int c2 = ((src[topOff + 2] & 0xff) + (src[topOff + 3] & 0xff) * 3 + 2) >> 2;
            int d0 = ((src[bottomOff] & 0xff) * 3 + (src[bottomOff + 1] & 0xff) + 2) >> 2;
            int d1 = ((src[bottomOff + 1] & 0xff) + (src[bottomOff + 2] & 0xff) + 1) >> 1;
            int d2 = ((src[bottomOff + 2] & 0xff) + (src[bottomOff + 3] & 0xff) * 3 + 2) >> 2;
            // Mixes the rows equally and rounds half up. For c0 = 8 and d0 = 5 this gives (8 + 5 +
            // 1) >> 1 = 7.
            dst[dstOff] = (byte) ((c0 + d0 + 1) >> 1);
            dst[dstOff + 1] = (byte) ((c1 + d1 + 1) >> 1);
            dst[dstOff + 2] = (byte) ((c2 + d2 + 1) >> 1);
            dstOff += 3;
            topOff += 4;
            bottomOff += 4;
        }
    }

    /**
     * 16-bit form of the evenly mixed 4-to-3 step.
     */
    public static void downscale4To3Averaged(short[] src, int srcOff, int srcStride, short[] dst, int dstOff, int count) {
        int topOff = srcOff;
        int bottomOff = srcOff + srcStride;
        for (int x = 0; x < count; x += 3) {
            int c0 = ((src[topOff] & 0xffff) * 3 + (src[topOff + 1] & 0xffff) + 2) >> 2;
            int c1 = ((src[topOff + 1] & 0xffff) + (src[topOff + 2] & 0xffff) + 1) >> 1;
            int c2 = ((src[topOff + 2] & 0xffff) + (src[topOff + 3] & 0xffff) * 3 + 2) >> 2;
            int d0 = ((src[bottomOff] & 0xffff) * 3 + (src[bottomOff + 1] & 0xffff) + 2) >> 2;
            int d1 = ((src[bottomOff + 1] & 0xffff) + (src[bottomOff + 2] & 0xffff) + 1) >> 1;
            int d2 = ((src[bottomOff + 2] & 0xffff) + (src[bottomOff + 3] & 0xffff) * 3 + 2) >> 2;
            dst[dstOff] = (short) ((c0 + d0 + 1) >> 1);
            dst[dstOff + 1] = (short) ((c1 + d1 + 1) >> 1);
            dst[dstOff + 2] = (short) ((c2 + d2 + 1) >> 1);
            dstOff += 3;
            topOff += 4;
            bottomOff += 4;
        }
    }

    /**
     * Shrinks 8 samples to 3 by copying offsets 0, 3 and 6 of each group of eight. Like the 4-to-3
     * kernels it writes whole groups of three, so dst needs count rounded up to a multiple of 3.
     */
    public static void downscale8To3Nearest(byte[] src, int srcOff, int srcStride, byte[] dst, int dstOff, int count) {
        for (int x = 0; x < count; x += 3) {
            dst[dstOff] = src[srcOff];
            dst[dstOff + 1] = src[srcOff + 3];
            dst[dstOff + 2] = src[srcOff + 6];
            dstOff += 3;
            srcOff += 8;
        }
    }

    /**
     * 16-bit form of the 8-to-3 point sampling.
     */
    public static void downscale8To3Nearest(short[] src, int srcOff, int srcStride, short[] dst, int dstOff, int count) {
        for (int x = 0; x < count; x += 3) {
            dst[dstOff] = src[srcOff];
            dst[dstOff + 1] = src[srcOff + 3];
            dst[dstOff + 2] = src[srcOff + 6];
            dstOff += 3;
            srcOff += 8;
        }
    }

    /**
     * Reads a byte as an unsigned 0..255 value.
     */
    private static int unsignedByteAt(byte[] arr, int idx) {
        return arr[idx] & 0xff;
    }

    /**
     * Shrinks width and height by 8:3. Each group of eight columns over three rows yields three
     * outputs: the 3x3 blocks at columns 0-2 and 3-5, and the 2x3 block at columns 6-7. Division
     * is done by multiplying with a 16-bit reciprocal and shifting, which rounds down.
     */
    public static void downscale8To3Weighted9(byte[] src, int srcOff, int srcStride, byte[] dst, int dstOff, int count) {
        int row1 = srcStride;
        int row2 = srcStride << 1;
        // pos is reset from srcOff on each pass, and srcOff advances by 8 at the end of the pass.
        for (int x = 0; x < count; x += 3) {
            int pos = srcOff;
            // 7281 / 65536 is just under 1/9, so a block summing to 100 gives 728100 >> 16 = 11.
            // The largest sum, 9 * 255 = 2295, times 7281 stays below 2^31, so the signed shift
            // suffices here.
            dst[dstOff] = (byte) ((unsignedByteAt(src, pos) + unsignedByteAt(src, pos + 1) + unsignedByteAt(src, pos + 2)
                    + unsignedByteAt(src, pos + row1) + unsignedByteAt(src, pos + row1 + 1) + unsignedByteAt(src, pos + row1 + 2)
                    + unsignedByteAt(src, pos + row2) + unsignedByteAt(src, pos + row2 + 1) + unsignedByteAt(src, pos + row2 + 2)) * 7281 >> 16);
            dst[dstOff + 1] = (byte) ((unsignedByteAt(src, pos + 3) + unsignedByteAt(src, pos + 4) + unsignedByteAt(src, pos + 5)
                    + unsignedByteAt(src, pos + row1 + 3) + unsignedByteAt(src, pos + row1 + 4) + unsignedByteAt(src, pos + row1 + 5)
                    + unsignedByteAt(src, pos + row2 + 3) + unsignedByteAt(src, pos + row2 + 4) + unsignedByteAt(src, pos + row2 + 5)) * 7281 >> 16);
            // The last block has six samples, so it is divided by 10922 / 65536, just under 1/6.
            dst[dstOff + 2] = (byte) ((unsignedByteAt(src, pos + 6) + unsignedByteAt(src, pos + 7)
                    + unsignedByteAt(src, pos + row1 + 6) + unsignedByteAt(src, pos + row1 + 7)
                    + unsignedByteAt(src, pos + row2 + 6) + unsignedByteAt(src, pos + row2 + 7)) * 10922 >> 16);
            srcOff += 8;
            dstOff += 3;
        }
    }

    /**
     * Reads a short as an unsigned 0..65535 value.
     */
    private static int unsignedShortAt(short[] arr, int idx) {
        return arr[idx] & 0xffff;
    }

    /**
     * 16-bit form of the 8:3 block average over three rows.
     */
    public static void downscale8To3Weighted9(short[] src, int srcOff, int srcStride, short[] dst, int dstOff, int count) {
        int row1 = srcStride;
        int row2 = srcStride << 1;
        for (int x = 0; x < count; x += 3) {
            int pos = srcOff;
            // 9 * 65535 * 7281 is about 4.29e9, above the int maximum but below 2^32. The product
            // wraps to a negative int, and the unsigned shift >>> 16 still yields the right
            // quotient where >> would not.
            dst[dstOff] = (short) ((unsignedShortAt(src, pos) + unsignedShortAt(src, pos + 1) + unsignedShortAt(src, pos + 2)
                    + unsignedShortAt(src, pos + row1) + unsignedShortAt(src, pos + row1 + 1) + unsignedShortAt(src, pos + row1 + 2)
                    + unsignedShortAt(src, pos + row2) + unsignedShortAt(src, pos + row2 + 1) + unsignedShortAt(src, pos + row2 + 2)) * 7281 >>> 16);
            dst[dstOff + 1] = (short) ((unsignedShortAt(src, pos + 3) + unsignedShortAt(src, pos + 4) + unsignedShortAt(src, pos + 5)
                    + unsignedShortAt(src, pos + row1 + 3) + unsignedShortAt(src, pos + row1 + 4) + unsignedShortAt(src, pos + row1 + 5)
                    + unsignedShortAt(src, pos + row2 + 3) + unsignedShortAt(src, pos + row2 + 4) + unsignedShortAt(src, pos + row2 + 5)) * 7281 >>> 16);
            // Likewise, 6 * 65535 * 10922 lies just below 2^32, so >>> keeps the six-sample
            // average correct.
            dst[dstOff + 2] = (short) ((unsignedShortAt(src, pos + 6) + unsignedShortAt(src, pos + 7)
                    + unsignedShortAt(src, pos + row1 + 6) + unsignedShortAt(src, pos + row1 + 7)
                    + unsignedShortAt(src, pos + row2 + 6) + unsignedShortAt(src, pos + row2 + 7)) * 10922 >>> 16);
            srcOff += 8;
            dstOff += 3;
        }
    }

    /**
     * 8:3 shrink across two rows only. The 3x2 blocks at columns 0-2 and 3-5 are divided by six
     * through 10922 >> 16, and the 2x2 block at columns 6-7 is divided by four exactly through
     * 16384 >> 16.
     */
    public static void downscale8To3Weighted6(byte[] src, int srcOff, int srcStride, byte[] dst, int dstOff, int count) {
        int row1 = srcStride;
        for (int x = 0; x < count; x += 3) {
            int pos = srcOff;
            dst[dstOff] = (byte) ((unsignedByteAt(src, pos) + unsignedByteAt(src, pos + 1) + unsignedByteAt(src, pos + 2)
                    + unsignedByteAt(src, pos + row1) + unsignedByteAt(src, pos + row1 + 1) + unsignedByteAt(src, pos + row1 + 2)) * 10922 >> 16);
            dst[dstOff + 1] = (byte) ((unsignedByteAt(src, pos + 3) + unsignedByteAt(src, pos + 4) + unsignedByteAt(src, pos + 5)
                    + unsignedByteAt(src, pos + row1 + 3) + unsignedByteAt(src, pos + row1 + 4) + unsignedByteAt(src, pos + row1 + 5)) * 10922 >> 16);
            // 16384 / 65536 is exactly 1/4, so four samples summing to 10 give 163840 >> 16 = 2.
            dst[dstOff + 2] = (byte) ((unsignedByteAt(src, pos + 6) + unsignedByteAt(src, pos + 7)
                    + unsignedByteAt(src, pos + row1 + 6) + unsignedByteAt(src, pos + row1 + 7)) * 16384 >> 16);
            srcOff += 8;
            dstOff += 3;
        }
    }

    /**
     * 16-bit two-row 8:3 shrink. As in downscale8To3Weighted9, products of large sums pass 2^31
     * but stay under 2^32, hence >>>.
     */
    public static void downscale8To3Weighted6(short[] src, int srcOff, int srcStride, short[] dst, int dstOff, int count) {
        int row1 = srcStride;
        for (int x = 0; x < count; x += 3) {
            int pos = srcOff;
            dst[dstOff] = (short) ((unsignedShortAt(src, pos) + unsignedShortAt(src, pos + 1) + unsignedShortAt(src, pos + 2)
                    + unsignedShortAt(src, pos + row1) + unsignedShortAt(src, pos + row1 + 1) + unsignedShortAt(src, pos + row1 + 2)) * 10922 >>> 16);
            dst[dstOff + 1] = (short) ((unsignedShortAt(src, pos + 3) + unsignedShortAt(src, pos + 4) + unsignedShortAt(src, pos + 5)
                    + unsignedShortAt(src, pos + row1 + 3) + unsignedShortAt(src, pos + row1 + 4) + unsignedShortAt(src, pos + row1 + 5)) * 10922 >>> 16);
            dst[dstOff + 2] = (short) ((unsignedShortAt(src, pos + 6) + unsignedShortAt(src, pos + 7)
                    + unsignedShortAt(src, pos + row1 + 6) + unsignedShortAt(src, pos + row1 + 7)) * 16384 >>> 16);
            srcOff += 8;
            dstOff += 3;
        }
    }

    /**
     * Adds count unsigned bytes into a row of short accumulators, element by element, two per pass
     * with an odd tail. The compound += narrows the int sum back to short, so a total above 32767
     * reads as negative and totals are kept modulo 65536.
     */
    public static void accumulateBytes(byte[] src, int srcOff, short[] dst, int dstOff, int count) {
        for (int x = 0; x < count - 1; x += 2) {
            dst[dstOff] += src[srcOff] & 0xff;
            dst[dstOff + 1] += (short) (src[srcOff + 1] & 0xff);
            srcOff += 2;
            dstOff += 2;
        }
        if ((count & 1) != 0) {
            dst[dstOff] += src[srcOff] & 0xff;
        }
    }

    /**
     * Adds unsigned 16-bit samples into int accumulators with the same paired loop and odd tail.
     * The 0xffff mask keeps each addend at 0..65535.
     */
    public static void accumulateShorts(short[] src, int srcOff, int[] dst, int dstOff, int count) {
        for (int x = 0; x < count - 1; x += 2) {
            dst[dstOff] += src[srcOff] & 0xffff;
            dst[dstOff + 1] += src[srcOff + 1] & 0xffff;
            srcOff += 2;
            dstOff += 2;
        }
        if ((count & 1) != 0) {
            dst[dstOff] += src[srcOff] & 0xffff;
        }
    }

    /**
     * Resamples a block of rows vertically. For each of dstCount output rows it picks source row
     * fy >> 16 from a 16.16 position, hands it to PixelConverter.blendBytesRow with srcStride and
     * a row length of srcW * nchan, then advances fy by dy. The integer part of sy selects the
     * starting column, scaled by nchan samples per pixel.
     */
    public static void scaleRowsBytes(int srcH, int srcW, int dstCount, int srcStride, int dstStride,
                                      byte[] src, int srcOff, byte[] dst, int dstOff,
                                      int sy, int fy, int dy, int nchan, int vertKind) {
        int rowLen = srcW * nchan;
        // This is the largest allowed position, one unit below row srcH - 1, so the row index
        // stays at most srcH - 2. For srcH 4 the limit is 196607, which is row 2. A single-row
        // source pins every output to row 0 with weight 0. The subtraction binds before the shift,
        // giving (srcH - 1) << 16.
        int limit = srcH > 1 ? (srcH - 1 << 16) - 1 : 0;
        int columnOff = srcOff + (sy >> 16) * nchan;
        for (int y = 0; y < dstCount; y++) {
            // Clamping before use keeps positions past the bottom on the last allowed row.
            if (fy > limit) fy = limit;
            // With vertKind non-zero, the weight is the top 8 fraction bits, 0..255: fy 0x18000
            // (1.5) reads row 1 with weight 128. With vertKind 0 the weight passed is always 0.
            PixelConverter.blendBytesRow(dst, dstOff, src, columnOff + (fy >> 16) * srcStride, srcStride, rowLen,
                    vertKind != 0 ? fy >> 8 & 0xff : 0);
            dstOff += dstStride;
            fy += dy;
        }
    }

    /**
     * 16-bit form of scaleRowsBytes. It delegates each row to PixelConverter.blendShortsRow with
     * the same row choice, clamp and weight.
     */
    public static void scaleRowsShorts(int srcH, int srcW, int dstCount, int srcStride, int dstStride,
                                       short[] src, int srcOff, short[] dst, int dstOff,
                                       int sy, int fy, int dy, int nchan, int vertKind) {
        int rowLen = srcW * nchan;
        int limit = srcH > 1 ? (srcH - 1 << 16) - 1 : 0;
        int columnOff = srcOff + (sy >> 16) * nchan;
        for (int y = 0; y < dstCount; y++) {
            if (fy > limit) fy = limit;
            PixelConverter.blendShortsRow(dst, dstOff, src, columnOff + (fy >> 16) * srcStride, srcStride, rowLen,
                    vertKind != 0 ? fy >> 8 & 0xff : 0);
            dstOff += dstStride;
            fy += dy;
        }
    }

    /**
     * Lowers a requested filter kind (3, 2, 1, 0) as the sizes allow. The checks run in order, so
     * a kind lowered from 3 to 2, or from 2 to 1, is tested again by the later blocks. Kind 3
     * drops to 2 when either destination side is at least half the source side. Kind 2 drops to 1
     * when the height is 1, unchanged or exactly a third, and to 0 for width 1. Kind 1 drops to 0
     * when the width is 1, unchanged or exactly a third. Example: 300x200 to 100x200 with kind 2
     * becomes 1 because the heights match, then 0 because 100 * 3 = 300.
     */
    public static int chooseFilterType(int srcW, int srcH, int dstW, int dstH, int kind) {
        // Source sizes may be negative, and only their magnitudes are compared.
        if (srcW < 0) srcW = -srcW;
        if (srcH < 0) srcH = -srcH;
        if (kind == 3 && (dstW * 2 >= srcW || dstH * 2 >= srcH)) {
            kind = 2;
        }
        if (kind == 2) {
            if (srcH == 1) kind = 1;
            if (dstH == srcH || dstH * 3 == srcH) kind = 1;
            if (srcW == 1) kind = 0;
        }
        if (kind == 1) {
            if (srcW == 1) kind = 0;
            if (dstW == srcW || dstW * 3 == srcW) kind = 0;
        }
        return kind;
    }

    // 16.16 fixed-point ratio src / dst
    public static int fixedPointRatio(int src, int dst) {
        // Example: 640 / 320 gives 131072, which is 2.0. Widening to long before the shift keeps
        // sources above 32767 from overflowing, but the final int cast cannot hold ratios of 32768
        // or more. A dst of 0 throws ArithmeticException.
        return (int) (((long) src << 16) / dst);
    }

    // 16.16 fixed-point step mapping the first and last samples onto each other
    public static int fixedPointStep(int src, int dst) {
        // 65537 is one whole unit plus one fraction unit, so (dst - 1) steps end below sample src
        // - 1 and a following idx + 1 read stays within src samples. Example: src 2 and dst 3 give
        // (131072 - 65537) / 2 = 32767, so the positions are 0, 32767 and 65534. A dst of 1
        // divides by zero and throws, and computeScaleParams calls this only with dst above 1.
        return (int) ((((long) src << 16) - 65537L) / (dst - 1));
    }

    /**
     * Returns half of value plus step. It halves the magnitude, so odd values round toward zero,
     * and for a negative value it negates the whole result (half magnitude plus step). With 131072
     * and step -32768 it returns 32768, which is 0.5.
     */
    private static int centerOffset(int value, int step) {
        if (value < 0) {
            return -((-value >> 1) + step);
        }
        return (value >> 1) + step;
    }

    /**
     * Fills out[0] and out[1] with the 16.16 start positions, and out[2] and out[3] with the
     * horizontal and vertical steps, for the given kind. Kind 3 uses plain ratios starting at 0.
     * When shrinking, kinds 2 and 1 centre each output on its source span (ratio / 2 - 0.5); when
     * enlarging, they map the end samples onto each other through fixedPointStep. Kind 1
     * vertically, and kind 0 in both directions, start at half a ratio. For kinds 2 and 1,
     * enlarging when either size is at most 1 leaves those entries as out held them. out needs at
     * least four elements.
     */
    public static void computeScaleParams(int srcW, int srcH, int dstW, int dstH, int kind, int[] out) {
        // A 1-wide output from 32768 or more samples would need a 16.16 ratio of at least 2^31,
        // which overflows int. Using the source size instead keeps the ratio at 1.0.
        if (dstW == 1 && srcW >= 32768) {
            dstW = srcW;
        }
        if (dstH == 1 && srcH >= 32768) {
            dstH = srcH;
        }
        if (kind == 3) {
            out[2] = fixedPointRatio(abs(srcW), dstW);
            out[3] = fixedPointRatio(srcH, dstH);
            out[0] = 0;
            out[1] = 0;
        } else if (kind == 2) {
            if (dstW <= abs(srcW)) {
                out[2] = fixedPointRatio(abs(srcW), dstW);
                // Example: shrinking 8 to 4 gives ratio 131072 and start 32768 (0.5), halfway
                // between the two samples the first output covers.
                out[0] = centerOffset(out[2], -32768);
            } else if (srcW > 1 && dstW > 1) {
                out[2] = fixedPointStep(abs(srcW), dstW);
                out[0] = 0;
            }
            if (dstH <= srcH) {
                out[3] = fixedPointRatio(srcH, dstH);
                out[1] = centerOffset(out[3], -32768);
            } else if (srcH > 1 && dstH > 1) {
                out[3] = fixedPointStep(srcH, dstH);
                out[1] = 0;
            }
        } else if (kind == 1) {
            if (dstW <= abs(srcW)) {
                out[2] = fixedPointRatio(abs(srcW), dstW);
                out[0] = centerOffset(out[2], -32768);
            } else if (srcW > 1 && dstW > 1) {
                out[2] = fixedPointStep(abs(srcW), dstW);
                out[0] = 0;
            }
            out[3] = fixedPointRatio(srcH, dstH);
            // The start is half the vertical ratio, as the centerOffset with step 0 used by kind 0
            // gives for positive ratios.
            out[1] = out[3] >> 1;
        } else {
            out[2] = fixedPointRatio(abs(srcW), dstW);
            out[3] = fixedPointRatio(srcH, dstH);
            // Point-sampling centres: a ratio of 2.0 starts at 65536, so the outputs read samples
            // 1, 3 and 5.
            out[0] = centerOffset(out[2], 0);
            out[1] = centerOffset(out[3], 0);
        }
        // A negative source width mirrors the row horizontally.
        if (srcW < 0) {
            // Moves the start to the last output's position and reverses the step. Example: srcW
            // -4, dstW 4 and kind 0 give start 32768 + 3 * 65536 = 229376 (3.5) and step -65536,
            // which reads samples 3, 2, 1, 0.
            out[0] += (dstW - 1) * out[2];
            out[2] = -out[2];
        }
    }

    /**
     * Doubles a row with a 3:1 / 1:3 tent, where each source pair src[x], src[x + 1] yields
     * dst[2x] and dst[2x + 1]. It processes srcLen >> 1 pairs, so it writes 2 * (srcLen >> 1)
     * outputs and reads src up to offset srcLen >> 1. Example: 0 and 8 give (0 + 8 + 2) >> 2 = 2
     * and (0 + 24 + 2) >> 2 = 6.
     */
    public static void upsample2xLinear(byte[] src, int srcOff, byte[] dst, int dstOff, int srcLen) {
        int count = srcLen >> 1;
        for (int x = 0; x < count; x++) {
            int v0 = src[srcOff + x] & 0xff;
            int v1 = src[srcOff + x + 1] & 0xff;
            dst[dstOff + 2 * x] = (byte) ((v0 * 3 + v1 + 2) >> 2);
            dst[dstOff + 2 * x + 1] = (byte) ((v0 + v1 * 3 + 2) >> 2);
        }
    }

    /**
     * Doubles in both directions with bilinear weights 9, 3, 3, 1 over 16. Four neighbours from
     * two source rows produce a 2x2 output block spread over two dst rows dstRow apart. Example:
     * s0 of 16 with the rest 0 gives 9, 3, 3 and 1, since (144 + 8) >> 4 = 9.
     */
    public static void upsample2x2Linear(byte[] src, int srcOff, int srcRow, byte[] dst, int dstOff, int dstRow, int count) {
        int row2 = srcOff + srcRow;
        int dstRow1 = dstOff + dstRow;
        int half = count >> 1;
        for (int x = 0; x < half; x++) {
            int s0 = src[srcOff + x] & 0xff;
            int s1 = src[srcOff + x + 1] & 0xff;
            int s2 = src[row2 + x] & 0xff;
            int s3 = src[row2 + x + 1] & 0xff;
            dst[dstOff + 2 * x] = (byte) ((s0 * 9 + s1 * 3 + s2 * 3 + s3 + 8) >> 4);
            dst[dstOff + 2 * x + 1] = (byte) ((s0 * 3 + s1 * 9 + s2 + s3 * 3 + 8) >> 4);
            dst[dstRow1 + 2 * x] = (byte) ((s0 * 3 + s1 + s2 * 9 + s3 * 3 + 8) >> 4);
            dst[dstRow1 + 2 * x + 1] = (byte) ((s0 + s1 * 3 + s2 * 3 + s3 * 9 + 8) >> 4);
        }
    }

    /**
     * 16-bit form of the 2x tent. 4 * 65535 stays inside int.
     */
    public static void upsample2xLinear(short[] src, int srcOff, short[] dst, int dstOff, int srcLen) {
        int count = srcLen >> 1;
        for (int x = 0; x < count; x++) {
            int v0 = src[srcOff + x] & 0xffff;
            int v1 = src[srcOff + x + 1] & 0xffff;
            dst[dstOff + 2 * x] = (short) ((v0 * 3 + v1 + 2) >> 2);
            dst[dstOff + 2 * x + 1] = (short) ((v0 + v1 * 3 + 2) >> 2);
        }
    }

    /**
     * 16-bit form of the 2x2 bilinear doubling. The weighted sum peaks at 16 * 65535 + 8.
     */
    public static void upsample2x2Linear(short[] src, int srcOff, int srcRow, short[] dst, int dstOff, int dstRow, int count) {
        int row2 = srcOff + srcRow;
        int dstRow1 = dstOff + dstRow;
        int half = count >> 1;
        for (int x = 0; x < half; x++) {
            int s0 = src[srcOff + x] & 0xffff;
            int s1 = src[srcOff + x + 1] & 0xffff;
            int s2 = src[row2 + x] & 0xffff;
            int s3 = src[row2 + x + 1] & 0xffff;
            dst[dstOff + 2 * x] = (short) ((s0 * 9 + s1 * 3 + s2 * 3 + s3 + 8) >> 4);
            dst[dstOff + 2 * x + 1] = (short) ((s0 * 3 + s1 * 9 + s2 + s3 * 3 + 8) >> 4);
            dst[dstRow1 + 2 * x] = (short) ((s0 * 3 + s1 + s2 * 9 + s3 * 3 + 8) >> 4);
            dst[dstRow1 + 2 * x + 1] = (short) ((s0 + s1 * 3 + s2 * 3 + s3 * 9 + 8) >> 4);
        }
    }

    /**
     * Point-samples dstLen outputs: each reads src[srcOff + (pos >> 16)] and advances pos by step,
     * two per pass with an odd tail. Example: pos 32768 and step 131072 read offsets 0, 2 and 4. A
     * negative step, as computeScaleParams produces for a negative width, walks backwards.
     */
    public static void resampleNearest(byte[] dst, int dstOff, byte[] src, int srcOff, int dstLen, int pos, int step) {
        for (int x = 0; x < dstLen - 1; x += 2) {
            dst[dstOff] = src[srcOff + (pos >> 16)];
            int pos2 = pos + step;
            dst[dstOff + 1] = src[srcOff + (pos2 >> 16)];
            pos = pos2 + step;
            dstOff += 2;
        }
        if ((dstLen & 1) != 0) {
            dst[dstOff] = src[srcOff + (pos >> 16)];
        }
    }

    /**
     * 16-bit form of the point sampler.
     */
    public static void resampleNearest(short[] dst, int dstOff, short[] src, int srcOff, int dstLen, int pos, int step) {
        for (int x = 0; x < dstLen - 1; x += 2) {
            dst[dstOff] = src[srcOff + (pos >> 16)];
            int pos2 = pos + step;
            dst[dstOff + 1] = src[srcOff + (pos2 >> 16)];
            pos = pos2 + step;
            dstOff += 2;
        }
        if ((dstLen & 1) != 0) {
            dst[dstOff] = src[srcOff + (pos >> 16)];
        }
    }

    /**
     * Writes srcLen outputs by repeating each source sample twice, so it reads (srcLen + 1) / 2
     * samples. For srcLen 5, dst gets src0, src0, src1, src1, src2.
     */
    public static void upsample2xNearest(byte[] dst, int dstOff, byte[] src, int srcOff, int srcLen, int pos, int step) {
        for (int x = 0; x < srcLen - 1; x += 2) {
            // The chained assignment stores the same sample into both slots of the output pair.
            dst[dstOff + 1] = dst[dstOff] = src[srcOff];
            srcOff++;
            dstOff += 2;
        }
        if ((srcLen & 1) != 0) {
            dst[dstOff] = src[srcOff];
        }
    }

    /**
     * 16-bit form of the sample doubling.
     */
    public static void upsample2xNearest(short[] dst, int dstOff, short[] src, int srcOff, int srcLen, int pos, int step) {
        for (int x = 0; x < srcLen - 1; x += 2) {
            dst[dstOff + 1] = dst[dstOff] = src[srcOff];
            srcOff++;
            dstOff += 2;
        }
        if ((srcLen & 1) != 0) {
            dst[dstOff] = src[srcOff];
        }
    }

    /**
     * Interpolates with a 7-bit weight: frac >> 9 reduces the 16-bit fraction to 0..127, and
     * adding 64 before >> 7 rounds the scaled difference. Example: v0 10, v1 20 and frac 32768
     * give 64 * 10 + 64 = 704, and 704 >> 7 = 5, so the result is 15.
     */
    private static byte lerpByte(int v0, int v1, int frac) {
        return (byte) (v0 + ((frac >> 9) * (v1 - v0) + 64 >> 7));
    }

    /**
     * Linear resampling with a 32-bit position. The integer part picks the sample pair src[idx],
     * src[idx + 1], and the low 16 bits weight them. The idx + 1 read needs positions below the
     * last sample, as fixedPointStep provides. pos + step is int arithmetic, so positions must
     * stay below 2^31, that is, under 32768 samples.
     */
    public static void resampleLinearInt(byte[] dst, int dstOff, byte[] src, int srcOff, int dstLen, int pos, int step) {
        for (int x = 0; x < dstLen - 1; x += 2) {
            int idx = pos >> 16;
            int frac = pos & 65535;
            dst[dstOff] = lerpByte(src[srcOff + idx] & 0xff, src[srcOff + idx + 1] & 0xff, frac);
            int pos2 = pos + step;
            idx = pos2 >> 16;
            frac = pos2 & 65535;
            dst[dstOff + 1] = lerpByte(src[srcOff + idx] & 0xff, src[srcOff + idx + 1] & 0xff, frac);
            pos = pos2 + step;
            dstOff += 2;
        }
        if ((dstLen & 1) != 0) {
            int idx = pos >> 16;
            int frac = pos & 65535;
            dst[dstOff] = lerpByte(src[srcOff + idx] & 0xff, src[srcOff + idx + 1] & 0xff, frac);
        }
    }

    /**
     * 16-bit form that uses lerpShort, which weights with the full 16-bit fraction instead of a
     * 7-bit weight.
     */
    public static void resampleLinearInt(short[] dst, int dstOff, short[] src, int srcOff, int dstLen, int pos, int step) {
        for (int x = 0; x < dstLen - 1; x += 2) {
            int idx = pos >> 16;
            int frac = pos & 65535;
            dst[dstOff] = lerpShort(src[srcOff + idx] & 0xffff, src[srcOff + idx + 1] & 0xffff, frac);
            int pos2 = pos + step;
            idx = pos2 >> 16;
            frac = pos2 & 65535;
            dst[dstOff + 1] = lerpShort(src[srcOff + idx] & 0xffff, src[srcOff + idx + 1] & 0xffff, frac);
            pos = pos2 + step;
            dstOff += 2;
        }
        if ((dstLen & 1) != 0) {
            int idx = pos >> 16;
            int frac = pos & 65535;
            dst[dstOff] = lerpShort(src[srcOff + idx] & 0xffff, src[srcOff + idx + 1] & 0xffff, frac);
        }
    }

    /**
     * Same as resampleLinearInt, but it keeps the position in a long so that p + step does not
     * wrap once positions reach 2^31 (32768 samples). The sample index is still cast back to int.
     */
    public static void resampleLinearLong(byte[] dst, int dstOff, byte[] src, int srcOff, int dstLen, int pos, int step) {
        long p = pos;
        long whole;
        for (int x = 0; x < dstLen - 1; x += 2) {
            whole = p >> 16;
            int idx = (int) (srcOff + whole);
            dst[dstOff] = lerpByte(src[idx] & 0xff, src[idx + 1] & 0xff, (int) (p & 65535L));
            long p2 = p + step;
            whole = p2 >> 16;
            idx = (int) (srcOff + whole);
            dst[dstOff + 1] = lerpByte(src[idx] & 0xff, src[idx + 1] & 0xff, (int) (p2 & 65535L));
            p = p2 + step;
            dstOff += 2;
        }
        if ((dstLen & 1) != 0) {
            whole = p >> 16;
            int idx = (int) (srcOff + whole);
            dst[dstOff] = lerpByte(src[idx] & 0xff, src[idx + 1] & 0xff, (int) (p & 65535L));
        }
    }

    /**
     * 16-bit interpolation with the full fraction. frac * (v1 - v0) can reach 65535 * 65535,
     * beyond int, so the product is a long, and adding 32768 before >> 16 rounds it. Example: v0
     * 0, v1 1000 and frac 16384 give (16384000 + 32768) >> 16 = 250.
     */
    private static short lerpShort(int v0, int v1, long frac) {
        return (short) (v0 + (int) (frac * ((long) v1 - v0) + 32768L >> 16));
    }

    /**
     * Long-position form for 16-bit samples, matching resampleLinearLong for bytes.
     */
    public static void resampleLinearLong(short[] dst, int dstOff, short[] src, int srcOff, int dstLen, int pos, int step) {
        long p = pos;
        for (int x = 0; x < dstLen - 1; x += 2) {
            long whole = p >> 16;
            int idx = (int) (srcOff + whole);
            dst[dstOff] = lerpShort(src[idx] & 0xffff, src[idx + 1] & 0xffff, p & 65535L);
            long p2 = p + step;
            whole = p2 >> 16;
            idx = (int) (srcOff + whole);
            dst[dstOff + 1] = lerpShort(src[idx] & 0xffff, src[idx + 1] & 0xffff, p2 & 65535L);
            p = p2 + step;
            dstOff += 2;
        }
        if ((dstLen & 1) != 0) {
            long whole = p >> 16;
            int idx = (int) (srcOff + whole);
            dst[dstOff] = lerpShort(src[idx] & 0xffff, src[idx + 1] & 0xffff, p & 65535L);
        }
    }
}
