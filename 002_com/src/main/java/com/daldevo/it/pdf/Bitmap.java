package com.daldevo.it.pdf;

import static java.lang.Math.abs;
import static java.lang.Math.ceil;
import static java.lang.Math.floor;
import static java.lang.Math.max;
import static java.lang.Math.min;

import com.daldevo.it.pdf.FixedMath.WeightRow;
import com.daldevo.it.pdf.FixedMath.WeightTable;
import java.util.Arrays;

/**
 * Base class for image decoders.
 *
 * <p>Subclasses expose scanlines as read-only {@link ByteSpan} views. The
 * base provides resampling and format metadata.</p>
 */
public abstract class Bitmap {

    /** Image width in pixels. */
    protected int width;

    /** Image height in pixels. */
    protected int height;

    /** Bytes per row of the decoded image. */
    protected int rowBytes;

    /** Pixel format. */
    protected PixelFormat format = PixelFormat.INVALID;

    // ------------------------------------------------------------------ //
    //  Abstract interface                                                 //
    // ------------------------------------------------------------------ //

    /**
     * Returns a read-only view of the given scanline.
     *
     * @param y row index (0 = top)
     * @return read-only view of the row; an empty view means the row is not
     *         available
     */
    public abstract ByteSpan getRow(int y);

    /**
     * Image width in pixels.
     */
    public final int getWidth() {
        return width;
    }

    /**
     * Image height in pixels.
     */
    public final int getHeight() {
        return height;
    }

    public final int width() {
        return width;
    }

    public final int height() {
        return height;
    }

    /** True when the bitmap holds no pixels. */
    public final boolean isEmpty() {
        return width <= 0 || height <= 0;
    }

    /**
     * Bytes per row.
     */
    public final int getRowBytes() {
        return rowBytes;
    }

    /**
     * Pixel format.
     */
    public final PixelFormat getFormat() {
        return format;
    }

    /**
     * True if this bitmap is an image mask.
     */
    public final boolean isMask() {
        return format.isMask();
    }

    /**
     * True if this bitmap has premultiplied alpha.
     */
    public final boolean isPremultiplied() {
        return format.isPremultiplied();
    }

    /**
     * Bits per pixel of the pixel format.
     */
    public final int getBitsPerPixel() {
        return format.bitsPerPixel();
    }

    /**
     * Returns the byte count; the base implementation returns 0.
     */
    public long getByteCount() {
        return 0;
    }

    /**
     * The pixels as an {@link ImageSource}: this bitmap itself when it is one, else a copy of
     * its rows.
     */
    public ImageSource getSurface() {
        return this instanceof ImageSource surface ? surface : toPixelSurface();
    }

    // ------------------------------------------------------------------ //
    //  Resampling                                                         //
    // ------------------------------------------------------------------ //

    /**
     * Scales this bitmap to the given dimensions and produces a new
     * ImageSource.
     *
     * <p>The subclass scanlines are consumed row-by-row.</p>
     *
     * @param dstW    target width in pixels
     * @param dstH    target height in pixels
     * @param flags   render flags (mode, flip, tiling, per-pixel alpha)
     *
     * @return newly allocated ImageSource, or {@code null} on failure
     */
    public synchronized ImageSource render(int dstW, int dstH, ImageOptions flags) {
        // Region bounds use the magnitudes, while the signed sizes are passed on so renderRegion
        // can mirror.
        return renderRegion(dstW, dstH, flags, 0, 0, abs(dstW), abs(dstH));
    }

    /**
     * Scales this bitmap to the given dimensions and produces a new
     * ImageSource, computing only the specified region.
     *
     * <p>Uses a sliding-window row buffer of at most {@code srcH} rows instead
     * of caching the entire source image. The buffer wraps around using a
     * modulo index, so only the rows needed for the current output band are
     * kept in memory.</p>
     *
     * <p>When a source scanline is empty, the corresponding row buffer slot is
     * filled with zeros.</p>
     *
     * @param dstW    target width in pixels
     * @param dstH    target height in pixels
     * @param flags   render flags (mode, flip, tiling, per-pixel alpha)
     * @param startX  left edge of the region in destination coordinates
     * @param startY  top edge of the region in destination coordinates
     * @param endX    right edge of the region in destination coordinates (exclusive)
     * @param endY    bottom edge of the region in destination coordinates (exclusive)
     *
     * @return newly allocated ImageSource containing only the requested
     *         region, or {@code null} on error. The output surface covers the
     *         region clamped to the destination bounds.
     */
    public synchronized ImageSource renderRegion(int dstW, int dstH, ImageOptions flags,
            int startX, int startY, int endX, int endY) {
        int absW = abs(dstW);
        int absH = abs(dstH);
        if (absW == 0 || absH == 0 || width == 0 || height == 0) {
            return null;
        }
        // Clamp region to destination bounds.
        startX = max(0, startX);
        startY = max(0, startY);
        endX = min(absW, endX);
        endY = min(absH, endY);
        if (startX >= endX || startY >= endY) {
            return null;
        }
        int regionW = endX - startX;
        int regionH = endY - startY;
        if (!FixedMath.isFixedInRange(dstW)) {
            return null;
        }
        if (!FixedMath.isFixedInRange(dstH)) {
            return null;
        }
        // Scales are signed: a negative destination size gives a negative scale, which together
        // with the offset below maps the region onto the source mirrored.
        float scaleX = (float) width / dstW;
        float scaleY = (float) height / dstH;
        ImageOptions effectiveFlags;
        // A flipped request replaces the caller's flags with ones carrying only isFlipped. The
        // fast-path case keeps only palette and tiling from the caller and forces hasAlpha.
        if (flags.isFlipped) {
            effectiveFlags = new ImageOptions();
            effectiveFlags.isFlipped = true;
        } else if (FixedMath.canUseFastPath(flags, dstW, dstH, width, height)) {
            effectiveFlags = new ImageOptions();
            effectiveFlags.hasAlpha = true;
            effectiveFlags.hasPalette = flags.hasPalette;
            effectiveFlags.isTiled = flags.isTiled;
        } else {
            effectiveFlags = flags;
        }
        // Example: width 100 and dstW -50 give scale -2 and offset -50; columns 0..50 map to
        // source 100..0, which the swap below turns into 0..100.
        double offsetX = dstW > 0 ? 0.0 : dstW;
        double offsetY = dstH > 0 ? 0.0 : dstH;
        // Source-space bounding box of the region.
        double srcL = scaleX * (startX + offsetX);
        double srcR = scaleX * (endX + offsetX);
        double srcT = scaleY * (startY + offsetY);
        double srcB = scaleY * (endY + offsetY);
        if (srcL > srcR) {
            double tmp = srcL; srcL = srcR; srcR = tmp;
        }
        if (srcT > srcB) {
            double tmp = srcT; srcT = srcB; srcB = tmp;
        }
        // Floor and ceil widen the box to whole source pixels, then clamp it to the image.
        int srcLeftX = max(0, (int) floor(srcL));
        int srcRightX = min(width, (int) ceil(srcR));
        int srcTopY = max(0, (int) floor(srcT));
        int srcBottomY = min(height, (int) ceil(srcB));
        if (srcLeftX >= srcRightX || srcTopY >= srcBottomY) {
            return null;
        }
        // Precompute horizontal weights only for the output columns in the region.
        WeightTable hWeights = new WeightTable();
        if (!hWeights.computeWeights(dstW, startX, endX, width, srcLeftX, srcRightX, effectiveFlags)) {
            return null;
        }
        WeightTable vWeights = new WeightTable();
        if (!vWeights.computeWeights(dstH, startY, endY, height, srcTopY, srcBottomY, effectiveFlags)) {
            return null;
        }
        // Snapshot the horizontal weight rows for the region.
        int bytesPerPixel = format.bytesPerPixel();
        // Intermediate rows are already resampled horizontally, so they are region-wide, not
        // source-wide.
        int dstRowBytes = regionW * bytesPerPixel;
        // Horizontal weight rows for the columns of the region.
        WeightRow[] hRows = new WeightRow[regionW];
        for (int x = 0; x < regionW; x++) {
            hRows[x] = hWeights.rowAt(startX + x);
        }
        boolean isPremultiplied = isPremultiplied();
        // For 4-byte pixels that are not premultiplied, only the first three bytes are resampled;
        // the fourth byte of each pixel is never written by this method.
        int sumChannels = (bytesPerPixel == 4 && !isPremultiplied) ? 3 : bytesPerPixel;
        // Allocate the sliding-window row buffer. When the vertical weight
        // source rows are monotonically increasing we can bound the buffer
        // to just enough rows to cover any single output band:
        //   peakRows = max over y in region of (sEnd[y] - sStart[y] + 1)
        int peakRows = 0;
        // Rows without weights are ignored. If any band starts before the previous one, a row it
        // needs may already be overwritten in the ring, so the whole image height is buffered
        // instead.
        boolean monotonic = true;
        {
            int prevStart = -1;
            for (int y = 0; y < regionH; y++) {
                WeightRow w = vWeights.rowAt(startY + y);
                if (w == null) {
                    continue;
                }
                if (w.getStart() < prevStart) {
                    monotonic = false;
                    break;
                }
                prevStart = w.getStart();
                int span = w.getEnd() - w.getStart() + 1;
                peakRows = Math.max(peakRows, span);
            }
        }
        int bufferHeight;
        if (monotonic) {
            // Buffer wide enough for the largest band.
            bufferHeight = Math.max(1, Math.min(peakRows, height));
        } else {
            // Fallback: unsorted weight rows, whole image cached.
            bufferHeight = height;
        }
        int rowBufferBytes = bufferHeight * dstRowBytes;
        // Ring of bufferHeight slots: source row n always lives in slot n % bufferHeight.
        byte[] rowBuffer = new byte[rowBufferBytes];
        // Allocate the destination surface for the region only.
        ImageSource result = new ImageSource();
        if (!result.allocate(regionW, regionH, format)) {
            return null;
        }
        byte[] resultPixels = result.getPixels();
        int resultStride = result.getStride();
        // Scratch copy of one source row, reused for every row.
        byte[] dstRow = new byte[rowBytes];
        // Source rows are requested in increasing order, each at most once per call.
        int nextSrcY = 0;
        int lastEmittedY = -1;
        for (int y = 0; y < regionH; y++) {
            WeightRow w = vWeights.rowAt(startY + y);
            if (w == null) {
                continue;
            }
            // Clamped so a weight span past the last row never requests rows beyond the image.
            int srcEnd = min(w.getEnd(), height - 1);
            // Advance the row buffer with source rows we haven't decoded yet.
            while (nextSrcY <= srcEnd) {
                int bufOff = (nextSrcY % bufferHeight) * dstRowBytes;
                ByteSpan srcRow = getRow(nextSrcY);
                // Rows above the bounding box are still requested through getRow but not stored;
                // nextSrcY still advances, so slot positions stay tied to row numbers.
                if (nextSrcY < srcTopY) {
                    // Outside the bounding box: just advance the buffer index.
                    nextSrcY++;
                    continue;
                }
                if (srcRow.isEmpty()) {
                    // An empty row contributes zeros to every band that reads it, rather than
                    // stopping the render.
                    Arrays.fill(rowBuffer, bufOff, bufOff + dstRowBytes, (byte) 0);
                } else {
                    ByteSpan drop = srcRow.prefix(min(rowBytes, srcRow.length()));
                    drop.copyTo(dstRow, 0);
                    sumRows(dstRow, hRows, bytesPerPixel, sumChannels, isPremultiplied, rowBuffer, bufOff);
                }
                nextSrcY++;
            }
            // Compute vertical interpolation for the region's column span.
            sumRowRange(rowBuffer, bufferHeight, dstRowBytes, regionW, bytesPerPixel, sumChannels,
                    isPremultiplied, w, resultPixels, y * resultStride,
                    lastEmittedY < 0 ? -1 : lastEmittedY * resultStride);
            // Only rows that produced output update this. Before the first one it stays -1, and
            // zero-alpha premultiplied columns then keep their color bytes unchanged.
            lastEmittedY = y;
        }
        return result;
    }

    // ------------------------------------------------------------------ //
    //  Row summing                                                        //
    // ------------------------------------------------------------------ //

    /**
     * Applies horizontal interpolation to one source row, writing into the
     * appropriate output position in the per-column buffer.
     */
    private static void sumRows(byte[] src, WeightRow[] hRows, int bytesPerPixel, int sumChannels,
            boolean isPremultiplied, byte[] rowBuffer, int bufOff) {
        for (int x = 0; x < hRows.length; x++) {
            WeightRow w = hRows[x];
            if (w == null) {
                continue;
            }
            if (isPremultiplied) {
                // This path assumes 4 bytes per pixel in both the source row and the buffer.
                sumRgbaPixel(src, w, rowBuffer, bufOff + x * 4);
            } else {
                sumChannels(src, bytesPerPixel, sumChannels, w, rowBuffer, bufOff + x * bytesPerPixel);
            }
        }
    }

    /**
     * Completes vertical interpolation for each column in a rectangular
     * output row segment.
     *
     * <p>{@code buffer} holds the current horizontal pass as a sliding
     * window of up to {@code bufferHeight} source rows; each vertical
     * weight's source span is resolved through {@code % bufferHeight}.</p>
     */
    private static void sumRowRange(byte[] buffer, int bufferHeight, int dstRowBytes, int regionW,
            int bytesPerPixel, int sumChannels, boolean isPremultiplied, WeightRow w, byte[] resultPixels,
            int resultRowOff, int lastRowOff) {
        for (int x = 0; x < regionW; x++) {
            if (isPremultiplied) {
                sumRgbaColumn(buffer, bufferHeight, dstRowBytes, x * 4, w, resultPixels,
                        resultRowOff + x * 4, lastRowOff < 0 ? -1 : lastRowOff + x * 4);
            } else {
                sumColumns(buffer, bufferHeight, dstRowBytes, x * bytesPerPixel, bytesPerPixel,
                        sumChannels, w, resultPixels, resultRowOff + x * bytesPerPixel);
            }
        }
    }

    /**
     * Computes vertical fixed-point interpolation for one NON-PREMULTIPLIED
     * {@code bytesPerPixel}-byte column segment.
     *
     * <p>Reads each intermediate row from the sliding row buffer at
     * {@code row % bufferHeight}.</p>
     */
    private static void sumColumns(byte[] buffer, int bufferHeight, int dstRowBytes, int x, int bytesPerPixel,
            int sumChannels, WeightRow w, byte[] resultPixels, int dstOff) {
        int l = w.getStart();
        int t = w.getEnd();
        int offY = l % bufferHeight;
        int[] pWeightEntries = w.getWeights();
        // Shifting by -start lets weights be indexed by absolute source row c. The ring slot
        // starts at start % bufferHeight and wraps by comparison instead of a modulo per row.
        int weightIndex = w.getWeightOffset() - l;
        int c;
        // Unrolled cases for 3 and 4 channels; the general loop below computes the same sums for
        // any other count.
        if (sumChannels == 3) {
            int r0 = 0, g0 = 0, b0 = 0;
            int rowOff = offY;
            for (c = l; c <= t; c++) {
                int weight = pWeightEntries[weightIndex + c];
                int off = rowOff * dstRowBytes + x;
                r0 += (buffer[off] & 0xFF) * weight;
                g0 += (buffer[off + 1] & 0xFF) * weight;
                b0 += (buffer[off + 2] & 0xFF) * weight;
                rowOff++;
                if (rowOff == bufferHeight) {
                    rowOff = 0;
                }
            }
            resultPixels[dstOff] = (byte) FixedMath.extractHigh(r0);
            resultPixels[dstOff + 1] = (byte) FixedMath.extractHigh(g0);
            resultPixels[dstOff + 2] = (byte) FixedMath.extractHigh(b0);
        } else if (sumChannels == 4) {
            int r1 = 0, g1 = 0, b1 = 0, a1 = 0;
            int rowOff1 = offY;
            for (c = l; c <= t; c++) {
                int weight = pWeightEntries[weightIndex + c];
                int off = rowOff1 * dstRowBytes + x;
                r1 += (buffer[off] & 0xFF) * weight;
                g1 += (buffer[off + 1] & 0xFF) * weight;
                b1 += (buffer[off + 2] & 0xFF) * weight;
                a1 += (buffer[off + 3] & 0xFF) * weight;
                rowOff1++;
                if (rowOff1 == bufferHeight) {
                    rowOff1 = 0;
                }
            }
            resultPixels[dstOff] = (byte) FixedMath.extractHigh(r1);
            resultPixels[dstOff + 1] = (byte) FixedMath.extractHigh(g1);
            resultPixels[dstOff + 2] = (byte) FixedMath.extractHigh(b1);
            resultPixels[dstOff + 3] = (byte) FixedMath.extractHigh(a1);
        } else {
            for (c = 0; c < sumChannels; c++) {
                int sum = 0;
                int rowOff2 = offY;
                int cIdx = l;
                while (cIdx <= t) {
                    int weight = pWeightEntries[weightIndex + cIdx];
                    sum += (buffer[rowOff2 * dstRowBytes + x + c] & 0xFF) * weight;
                    rowOff2++;
                    if (rowOff2 == bufferHeight) {
                        rowOff2 = 0;
                    }
                    cIdx++;
                }
                resultPixels[dstOff + c] = (byte) FixedMath.extractHigh(sum);
            }
        }
    }

    /**
     * Computes vertical premultiplied-alpha interpolation for one RGBA column.
     *
     * <p>Accumulates unpremultiplied RGB weighted by alpha, then divides by
     * total alpha to recover the source color. Pixels with zero coverage
     * replicate the color from the row at {@code lastRowOff}.</p>
     */
    private static void sumRgbaColumn(byte[] buffer, int bufferHeight, int dstRowBytes, int x, WeightRow w,
            byte[] resultPixels, int dstOff, int lastRowOff) {
        long r2 = 0, g2 = 0, b2 = 0, a = 0;
        int l = w.getStart();
        int t = w.getEnd();
        int[] pWeightEntries = w.getWeights();
        int weightIndex = w.getWeightOffset() - l;
        int rowOff = l % bufferHeight;
        int c;
        for (c = l; c <= t; c++) {
            int weight = pWeightEntries[weightIndex + c];
            int off = rowOff * dstRowBytes + x;
            r2 += (long) weight * (buffer[off] & 0xFF);
            g2 += (long) weight * (buffer[off + 1] & 0xFF);
            b2 += (long) weight * (buffer[off + 2] & 0xFF);
            a += (long) weight * (buffer[off + 3] & 0xFF);
            rowOff++;
            if (rowOff == bufferHeight) {
                rowOff = 0;
            }
        }
        // Alpha is read as an unsigned 32-bit value; only the low 32 bits of the sum are kept.
        long alpha = a & 0xffffffffL;
        if (alpha != 0) {
            // Dividing by summed alpha undoes the alpha weighting from sumRgbaPixel. Color 200 at
            // alpha 51 is buffered as 40 and 51, and 40 * 255 / 51 = 200, whatever the weights.
            int b3 = (int) (((b2 & 0xffffffffL) * 255 & 0xffffffffL) / alpha);
            int g3 = (int) (((g2 & 0xffffffffL) * 255 & 0xffffffffL) / alpha);
            int r3 = (int) (((r2 & 0xffffffffL) * 255 & 0xffffffffL) / alpha);
            resultPixels[dstOff] = (byte) max(0, min(255, r3));
            resultPixels[dstOff + 1] = (byte) max(0, min(255, g3));
            resultPixels[dstOff + 2] = (byte) max(0, min(255, b3));
        } else if (lastRowOff >= 0) {
            resultPixels[dstOff] = resultPixels[lastRowOff];
            resultPixels[dstOff + 1] = resultPixels[lastRowOff + 1];
            resultPixels[dstOff + 2] = resultPixels[lastRowOff + 2];
        }
        // Alpha is written in every case, including zero.
        resultPixels[dstOff + 3] = (byte) FixedMath.extractHigh((int) alpha);
    }

    /**
     * Computes horizontal alpha-weighted RGB interpolation for one RGBA
     * pixel of a source row.
     *
     * <p>Weights each RGB channel by source alpha; accumulates the weighted
     * RGB and the summed alpha weights, then extracts all four from fixed
     * point.</p>
     */
    private static void sumRgbaPixel(byte[] src, WeightRow w, byte[] rowBuffer,
            int bufOff) {
        int r = 0, g = 0, b = 0, a = 0;
        int l = w.getStart();
        int t = w.getEnd();
        int[] pWeightEntries = w.getWeights();
        int weightIndex = w.getWeightOffset() - l;
        for (int c = l; c <= t; c++) {
            // Source column c starts at byte c * 4.
            int off = c * 4;
            // Each weight is scaled by the source pixel's alpha (0..255 taken as 0..1), so colors
            // accumulate multiplied by alpha and transparent pixels add nothing.
            int x = pWeightEntries[weightIndex + c] * (src[off + 3] & 0xFF) / 255;
            r += x * (src[off] & 0xFF);
            g += x * (src[off + 1] & 0xFF);
            b += x * (src[off + 2] & 0xFF);
            a += x;
        }
        rowBuffer[bufOff] = (byte) FixedMath.extractHigh(r);
        rowBuffer[bufOff + 1] = (byte) FixedMath.extractHigh(g);
        rowBuffer[bufOff + 2] = (byte) FixedMath.extractHigh(b);
        // a holds weights scaled by alpha/255; multiplying by 255 puts the stored alpha on the
        // same byte scale as the colors.
        rowBuffer[bufOff + 3] = (byte) FixedMath.extractHigh(255 * a);
    }

    /**
     * Computes horizontal weighted interpolation for one non-premultiplied
     * pixel.
     *
     * <p>Each of the {@code sumChannels} bytes accumulates independently
     * across source columns, then is extracted from fixed point.</p>
     */
    private static void sumChannels(byte[] src, int bytesPerPixel, int sumChannels, WeightRow w,
            byte[] rowBuffer, int bufOff) {
        int l = w.getStart();
        int t = w.getEnd();
        int[] pWeightEntries = w.getWeights();
        int weightIndex = w.getWeightOffset() - l;
        for (int c = 0; c < sumChannels; c++) {
            int sum = 0;
            for (int i = l; i <= t; i++) {
                // i is the source column; each pixel occupies bytesPerPixel bytes.
                sum += (src[i * bytesPerPixel + c] & 0xFF) * pWeightEntries[weightIndex + i];
            }
            rowBuffer[bufOff + c] = (byte) FixedMath.extractHigh(sum);
        }
    }

    // ---------------------------------------------------------------- //
    //  Convenience: synchronous full decode                              //
    // ---------------------------------------------------------------- //

    /**
     * Copies every row via {@link #getRow(int)} into a newly allocated
     * {@link ImageSource}, stopping at the first empty row. Returns
     * {@code null} if the surface cannot be allocated.
     */
    public synchronized ImageSource toPixelSurface() {
        ImageSource result = new ImageSource();
        if (!result.allocate(width, height, format)) {
            return null;
        }
        byte[] dstPixels = result.getPixels();
        int dstRowBytes = result.getStride();
        // Copies at most one stride per row, even when the decoder's rows are longer.
        int rowBytesToCopy = min(dstRowBytes, rowBytes);
        for (int y = 0; y < height; y++) {
            ByteSpan srcRow = getRow(y);
            // Rows after the first empty one stay as allocated.
            if (srcRow.isEmpty()) {
                break;
            }
            srcRow.prefix(min(rowBytesToCopy, srcRow.length()))
                    .copyTo(dstPixels, y * dstRowBytes);
        }
        return result;
    }
}
