/*
 * Copies rectangular blocks between arrays one row at a time. Each method advances the source and
 * destination offsets by their own strides and hands each row to a PixelConverter row routine. A
 * negative height flips the image vertically. The short-to-byte, byte and short copies start the
 * destination at its last row and step backward, while the two four-byte-per-pixel methods flip
 * the source instead. When both strides equal the row length, the rows are contiguous, so the
 * whole block is collapsed into a single long row.
 */
package com.daldevo.it.codec;

/** Image copies. */
public final class ArrayCopies {
    private ArrayCopies() {
    }

    /**
     * Indices and strides count elements of their own array, and depth is passed unchanged to the
     * row routine; a non-positive width or a zero height returns without touching dest.
     */
    public static void copyShortsToBytes(final short[] src, int srcIndex, int srcStride,
            final byte[] dest, int destIndex, int destStride, final int depth, int width,
            int height) {
        if (width <= 0 || height == 0) {
            return;
        }
        if (height < 0) {
            height = -height;
            // Worked example: height -3, destStride 10 and destIndex 0 give destIndex 20 and
            // stride -10, so rows land at 20, 10, 0.
            destIndex += (height - 1) * destStride;
            destStride = -destStride;
        }
        // in case of packed pixel data, use 1d rowcopy
        if (srcStride == width && destStride == width) {
            // Example: width 4, height 3 becomes one row of 12; the strides are zeroed because the
            // loop now runs exactly once.
            width *= height;
            height = 1;
            srcStride = 0;
            destStride = 0;
        }
        for (int y = 0; y < height; ++y) {
            PixelConverter.scaleShortRowToBytes(src, srcIndex, dest, destIndex,
                    depth, width);
            srcIndex += srcStride;
            destIndex += destStride;
        }
    }

    /**
     * Returns -1 for a null array, a non-positive width or a zero height, and 0 after copying;
     * strides here are in bytes at four bytes per pixel.
     */
    public static int copyBytes(final byte[] src, int srcIndex, int srcStride, final byte[] dest,
            int destIndex, int destStride, int width,
            int height) {
        if (src == null || dest == null) {
            return -1;
        }
        if (width <= 0 || height == 0) {
            return -1;
        }

        // BGRA source buffer is moved down if height is negative (yflip)
        if (height < 0) {
            height = -height;
            // Unlike the other copies, the flip moves the source start to its last row: height -2,
            // srcStride 40, srcIndex 0 gives srcIndex 40 and stride -40.
            srcIndex += (height - 1) * srcStride;
            srcStride = -srcStride;
        }

        final int bypp = 4;
        // Packed means a stride of exactly width * 4 bytes, for example 40 for width 10, on both
        // sides.
        if (srcStride == width * bypp && destStride == width * bypp) {
            width *= height;
            height = 1;
            srcStride = 0;
            destStride = 0;
        }
        for (int y = 0; y < height; ++y) {
            PixelConverter.premultiplyRow(src, srcIndex, dest, destIndex, width);
            srcIndex += srcStride;
            destIndex += destStride;
        }

        return 0;
    }

    /**
     * Same row walk, return codes and source-side flip as copyBytes, but each row goes through
     * PixelConverter.unpremultiplyRow.
     */
    public static int copyBytesAlt(final byte[] src, int srcIndex, int srcStride, final byte[] dest,
            int destIndex, int destStride, int width,
            int height) {
        if (src == null || dest == null) {
            return -1;
        }
        if (width <= 0 || height == 0) {
            return -1;
        }

        // BGRA source buffer is moved down if height is negative (yflip)
        if (height < 0) {
            height = -height;
            srcIndex += (height - 1) * srcStride;
            srcStride = -srcStride;
        }

        final int bpp4 = 4;
        if (srcStride == width * bpp4 && destStride == width * bpp4) {
            width *= height;
            height = 1;
            srcStride = 0;
            destStride = 0;
        }

        for (int y = 0; y < height; ++y) {
            PixelConverter.unpremultiplyRow(src, srcIndex, dest, destIndex, width);
            srcIndex += srcStride;
            destIndex += destStride;
        }

        return 0;
    }

    /** Copy bytes to destination */
    public static void copyBytesInPlace(final byte[] src, int srcIndex, int srcStride,
            final byte[] dst, int dstIndex, int dstStride,
            int width, int height) {
        if (width <= 0 || height == 0) {
            return;
        }
        if (height < 0) {
            height = -height;
            dstIndex += (height - 1) * dstStride;
            dstStride = -dstStride;
        }
        // in case of packed pixel data, use 1d rowcopy
        if (srcStride == width && dstStride == width) {
            width = width * height;
            height = 1;
            srcStride = 0;
            dstStride = 0;
        }
        // This runs after the collapse, so the strides are compared in their final form; a copy
        // onto exactly the same elements is skipped entirely.
        if (src == dst && srcIndex == dstIndex && srcStride == dstStride) {
            return;
        }
        for (int y = 0; y < height; ++y) {
            PixelConverter.copyBytes(src, srcIndex, dst, dstIndex, width);
            srcIndex += srcStride;
            dstIndex += dstStride;
        }
    }

    public static void copyShorts(final short[] src, int srcIndex, int srcStride, final short[] dst,
            int dstIndex, int dstStride,
            int width, int height) {
        if (width <= 0 || height == 0) {
            return;
        }
        if (height < 0) {
            height = -height;
            dstIndex += (height - 1) * dstStride;
            dstStride = -dstStride;
        }
        // in case of packed pixel data, use a single 1d row copy
        if (srcStride == width && dstStride == width) {
            width = width * height;
            height = 1;
            srcStride = 0;
            dstStride = 0;
        }

        // Identical source and destination placement makes the copy a no-op, so the method returns
        // before calling the row routine.
        if (src == dst && srcIndex == dstIndex && srcStride == dstStride) {
            return;
        }

        for (int y = 0; y < height; ++y) {
            PixelConverter.copyShorts(src, srcIndex, dst, dstIndex, width);
            srcIndex += srcStride;
            dstIndex += dstStride;
        }
    }
}
