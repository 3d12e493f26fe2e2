package com.daldevo.it.codec;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Variance-based box-splitting color quantisation and matching Floyd–Steinberg error-diffusion
 * dithering.
 *
 * <h2>Box-splitting algorithm</h2>
 * <p>Reduces an RGB frame to an indexed palette of at most {@code maxColors} colors while
 * minimising quantisation error. It proceeds in three passes, all implemented here:
 *
 * <ol>
 *   <li><b>Init:</b> Create a single {@link ColorBox} containing all pixels, with initial
 *       bounds {@code [0..32]³} (the 33×33×33 histogram grid uses 5-bit RGB buckets).
 *   <li><b>Split loop:</b> Iteratively pick the box with the highest total
 *       {@linkplain #variance variance} (sum of squared deviations from the weighted mean)
 *       and split it along the axis and at the position that best separate its colors.
 *       Repeat until {@code maxColors} boxes exist or all boxes are degenerate
 *       ({@code volume <= 1}).
 *   <li><b>Average:</b> For each surviving box, compute the weighted-mean color of all
 *       pixels inside it (using 3D prefix sums) and emit one palette entry.
 * </ol>
 *
 * <p>If the input has ≤ {@code maxColors} distinct non-transparent colors, an
 * {@linkplain #exactPalette exact palette} is returned instead, guaranteeing a lossless
 * round-trip through quantise → index → expand.
 *
 * <p>Transparent pixels (sentinel key {@code -1}) are reserved a <em>separate</em> slot
 * in the palette ({@code hasAlpha} parameter). Indices {@code 0..size-2} are used by
 * opaque colors; the last slot (size - 1) is the transparent entry. No opaque pixel maps
 * to the transparent index.
 *
 * <h2>Pixel mapping</h2>
 * <p>Two modes produce the final per-pixel indices:
 * <ul>
 *   <li><b>Nearest-color lookup:</b> For each pixel, scan the palette for the color with
 *       the smallest squared RGB distance (Euclidean). This is {@code mapPixels}.
 *   <li><b>Floyd–Steinberg dithering:</b> For each pixel, find the nearest palette entry,
 *       then spread the quantisation error to four neighbors with weights
 *       {@code 7/16} (right), {@code 3/16} (below-left), {@code 5/16} (below),
 *       {@code 1/16} (below-right). The row traversal direction alternates each row
 *       (serpentine) to reduce directional artifacts. This is {@code ditherMap}.
 * </ul>
 *
 * <h2>Performance cache</h2>
 * <p>Both modes use a {@link PaletteMatcher} backed by a 64K direct-mapped cache
 * keyed by {@code (r << 16 | g << 8 | b)}.
 */
public final class ColorQuantizer {

    // Histogram grid side (32 buckets plus a zero border) and the three split axes.
    private static final int GRID_SIZE = 33;
    private static final int AXIS_RED = 0;
    private static final int AXIS_GREEN = 1;
    private static final int AXIS_BLUE = 2;

    // =========================================================================================
    // Public types
    // =========================================================================================

    /**
     * Result of {@link #quantize}: an RGB palette plus per-pixel indices.
     *
     * @param palette         RGB triples ({@code 3 * paletteSize} bytes); index {@code transparentIndex}
     *                        is reserved for transparent pixels (left as a black slot)
     * @param paletteSize     total palette slots including the transparent slot
     * @param indices         one palette index per source pixel, row-major; transparent pixels
     *                        always carry {@code transparentIndex}
     * @param transparentIndex palette index reserved for transparent pixels ({@code -1} when no
     *                        transparency was present in the input; otherwise the dedicated index
     *                        sits at {@code paletteSize - 1})
     * @param isExact         true when {@link #quantize} returned an exact palette (no box splitting
     *                        needed, lossless round-trip by construction)
     */
    public record QuantizedImage(byte[] palette, int paletteSize,
                                  byte[] indices, int transparentIndex,
                                  boolean isExact) {}

    /**
     * The constructor throws, so even reflective instantiation fails.
     */
    private ColorQuantizer() {
        throw new AssertionError("No instances");
    }

    // =========================================================================================
    // High-level entry points
    // =========================================================================================

    /**
     * Quantises the given pixel buffer to at most {@code maxColors} colors.
     *
     * @param pixels    interleaved pixel bytes; layout depends on {@code channels}
     * @param width     image width in pixels
     * @param height    image height in pixels
     * @param channels  1=gray, 2=gray+alpha, 3=RGB, 4=RGBA
     * @param maxColors target palette size in {@code [2, 256]} (the transparent slot eats one)
     * @param dither    apply Floyd–Steinberg dithering (true) or straight nearest-color (false)
     * @return quantised image: palette + per-pixel indices
     */
    public static QuantizedImage quantize(byte[] pixels, int width, int height,
                                           int channels, int maxColors, boolean dither) {
        // Computed in long so an overflowing width*height*channels cannot pass the length check;
        // once it matches the array length, pixelCount fits in int.
        long expected = (long) width * height * channels;
        if (pixels == null || width < 1 || height < 1 || channels < 1 || channels > 4
                || expected != pixels.length) {
            throw new IllegalArgumentException(
                    "not a " + width + "x" + height + "x" + channels + " image");
        }
        // With transparency, 2 still leaves one opaque slot, so colorLimit never drops below 1.
        if (maxColors < 2 || maxColors > 256) {
            throw new IllegalArgumentException("maxColors must be 2..256, not " + maxColors);
        }
        int pixelCount = width * height;

        int[] keys = new int[pixelCount];
        boolean hasAlpha = false;
        // s advances by channels; gray input (1 or 2 channels) copies the single value into r, g
        // and b.
        for (int p = 0, s = 0; p < pixelCount; p++, s += channels) {
            int r = pixels[s] & 0xFF;
            int g = channels >= 3 ? (pixels[s + 1] & 0xFF) : r;
            int b = channels >= 3 ? (pixels[s + 2] & 0xFF) : r;
            // Alpha below 128 counts as transparent; alpha of 128 or more is treated as opaque and
            // then dropped.
            boolean transparent = (channels == 2 || channels == 4) && (pixels[s + channels - 1] & 0xFF) < 128;

            // Opaque keys fit in 24 bits, so -1 never clashes with a color and every "< 0" test
            // below means transparent.
            keys[p] = transparent ? -1 : (r << 16) | (g << 8) | b;
            hasAlpha |= transparent;
        }

        // One slot is held back for the transparent entry, e.g. maxColors 256 with alpha leaves
        // 255 opaque colors.
        int colorLimit = hasAlpha ? maxColors - 1 : maxColors;
        // Tried first: on success no box splitting or dithering runs and colors are kept
        // bit-exact.
        QuantizedImage exact = exactPalette(keys, colorLimit, hasAlpha);
        if (exact != null) {
            return exact;
        }

        // May return fewer than colorLimit entries when boxes run out of variance or end up empty.
        int[] palette = medianCut(keys, colorLimit);
        // The transparent slot is appended after the opaque colors and left as zeros, i.e. black.
        int paletteSize = palette.length + (hasAlpha ? 1 : 0);
        byte[] paletteBytes = new byte[paletteSize * 3];
        for (int k = 0; k < palette.length; k++) {
            paletteBytes[k * 3] = (byte) (palette[k] >>> 16);
            paletteBytes[k * 3 + 1] = (byte) (palette[k] >>> 8);
            paletteBytes[k * 3 + 2] = (byte) palette[k];
        }
        int transparentIndex = hasAlpha ? palette.length : -1;

        byte[] indices = dither
                ? ditherMap(keys, width, height, palette, transparentIndex)
                : mapPixels(keys, palette, transparentIndex);
        return new QuantizedImage(paletteBytes, paletteSize, indices, transparentIndex, false);
    }

    /**
     * Returns an exact (lossless) palette when the image contains at most {@code maxOpaqueColors}
     * distinct non-transparent colors; {@code null} otherwise.
     */
    private static QuantizedImage exactPalette(int[] keys, int maxOpaqueColors, boolean hasAlpha) {
        HashMap<Integer, Integer> lookup = new HashMap<>();
        int[] colors = new int[maxOpaqueColors];
        byte[] indices = new byte[keys.length];

        // Indices are handed out in first-seen order along the row-major scan.
        for (int p = 0; p < keys.length; p++) {
            if (keys[p] < 0) {
                continue;
            }
            Integer index = lookup.get(keys[p]);
            if (index == null) {
                // Returns at the first color beyond the limit, so a many-color image costs only a
                // partial scan.
                if (lookup.size() == maxOpaqueColors) {
                    return null;
                }
                index = lookup.size();
                colors[index] = keys[p];
                lookup.put(keys[p], index);
            }
            // The index is at most 255 because the limit is at most 256; readers mask with 0xFF.
            indices[p] = index.byteValue();
        }

        int size = lookup.size();
        // Never an empty palette; an all-transparent image gets just the transparent slot.
        int paletteSize = Math.max(1, size + (hasAlpha ? 1 : 0));
        int transparentIndex = hasAlpha ? size : -1;
        byte[] palette = new byte[paletteSize * 3];
        for (int p = 0; p < size; p++) {
            palette[p * 3] = (byte) (colors[p] >>> 16);
            palette[p * 3 + 1] = (byte) (colors[p] >>> 8);
            palette[p * 3 + 2] = (byte) colors[p];
        }
        // Transparent pixels were skipped above and still hold 0, a real color index, so this pass
        // overwrites them.
        if (hasAlpha) {
            for (int p = 0; p < keys.length; p++) {
                if (keys[p] < 0) {
                    indices[p] = (byte) transparentIndex;
                }
            }
        }
        return new QuantizedImage(palette, paletteSize, indices, transparentIndex, true);
    }

    // =========================================================================================
    // Box splitting
    // =========================================================================================

    /**
     * Per-cell moments of the 5-bit RGB histogram (buckets 0..31 per axis stored at 1..32,
     * with a zero row/column at 0). After {@link #computeMoments} any sub-region of the cube
     * can be summed in O(1) per moment.
     */
    static final class Histogram {
        // Layout: index = R * 33 * 33 + G * 33 + B (R,G,B each 0..32; 0 is the zero padding)
        final long[] count = new long[33 * 33 * 33];
        final long[] sumR = new long[33 * 33 * 33];
        final long[] sumG = new long[33 * 33 * 33];
        final long[] sumB = new long[33 * 33 * 33];
        final double[] sumSquares = new double[33 * 33 * 33];
    }

    /** Axis-aligned RGB-cube region in histogram-grid coordinates ([R,G,B min..max]). */
    static final class ColorBox {
        /**
         * Minimum bounds are exclusive and maximum bounds inclusive: the box covers cells
         * min+1..max per axis, so 0..32 spans all 32 buckets.
         */
        int rMin, rMax, gMin, gMax, bMin, bMax;
        /**
         * Cell count; only splitBox sets it, so the initial box keeps 0.
         */
        int volume;
    }

    /**
     * Box-splitting quantisation. The result's length is at most {@code colorCount}.
     *
     * @param keys       packed RGB keys ({@code -1} entries are skipped — transparent)
     * @param colorCount target palette size
     */
    static int[] medianCut(int[] keys, int colorCount) {
        Histogram h = new Histogram();

        for (int key : keys) {
            if (key < 0) {
                continue;
            }
            int r = (key >>> 16) & 0xFF;
            int g = (key >>> 8) & 0xFF;
            int b = key & 0xFF;
            // The top 5 bits pick the bucket, moved one past the zero border, e.g. r=200 gives
            // 200>>>3 = 25, stored at 26.
            int cell = cellIndex((r >>> 3) + 1, (g >>> 3) + 1, (b >>> 3) + 1);
            h.count[cell]++;
            h.sumR[cell] += r;
            h.sumG[cell] += g;
            h.sumB[cell] += b;
            // The per-pixel value is at most 3 * 255² = 195075, so the int expression cannot
            // overflow.
            h.sumSquares[cell] += (double) (r * r + g * g + b * b);
        }
        // From here on every array holds prefix sums, not per-cell values.
        computeMoments(h);

        ColorBox[] boxes = new ColorBox[colorCount];
        double[] variances = new double[colorCount];
        // The whole cube; its variance slot is 0, but splitCandidate 0 makes the first pass split
        // it anyway.
        boxes[0] = new ColorBox();
        boxes[0].rMax = boxes[0].gMax = boxes[0].bMax = 32;
        int boxCount = 1;
        int splitCandidate = 0;

        for (int n = 1; n < colorCount; n++) {
            ColorBox next = new ColorBox();
            // A failed split sets the box's variance to 0 and n-- retries the same slot, so n
            // grows only on success.
            if (!splitBox(h, boxes[splitCandidate], next)) {
                variances[splitCandidate] = 0;
                n--;
            } else {
                boxes[n] = next;
                // Single-cell boxes get variance 0 so they are never picked again.
                variances[splitCandidate] = boxes[splitCandidate].volume > 1
                        ? variance(h, boxes[splitCandidate]) : 0;
                variances[n] = next.volume > 1 ? variance(h, next) : 0;
                boxCount = n + 1;
            }

            // Picks the highest-variance box; on ties the lowest index wins.
            splitCandidate = 0;
            double highest = variances[0];
            for (int m = 1; m < boxCount; m++) {
                if (variances[m] > highest) {
                    highest = variances[m];
                    splitCandidate = m;
                }
            }
            // Stops once no box has positive variance, which can leave fewer than colorCount
            // boxes.
            if (highest <= 0) {
                break;
            }
        }

        int[] palette = new int[boxCount];
        int out = 0;
        for (int k = 0; k < boxCount; k++) {
            long count = boxSum(boxes[k], h.count);
            // Boxes holding no pixels are dropped rather than emitted as unused entries.
            if (count <= 0) {
                continue;
            }
            // Adding count/2 rounds half up, e.g. sum 5 over 2 pixels gives (5+1)/2 = 3; a mean of
            // 8-bit values stays in 0..255.
            int r = (int) ((boxSum(boxes[k], h.sumR) + count / 2) / count);
            int g = (int) ((boxSum(boxes[k], h.sumG) + count / 2) / count);
            int b = (int) ((boxSum(boxes[k], h.sumB) + count / 2) / count);
            palette[out++] = (r << 16) | (g << 8) | b;
        }

        if (out == boxCount) {
            return palette;
        }
        // Keeps at least one entry; when out is 0 that entry is 0 (black).
        int[] trimmed = new int[Math.max(1, out)];
        System.arraycopy(palette, 0, trimmed, 0, out);
        return trimmed;
    }

    private static int cellIndex(int r, int g, int b) {
        // Grid coordinates are 0..32, e.g. (1,1,1) maps to (34 * 33) + 1 = 1123.
        return (r * 33 + g) * 33 + b;
    }

    /** Converts per-cell moments to 3D prefix sums (in place). */
    private static void computeMoments(Histogram h) {
        long[] rowCount = new long[33];
        long[] rowSumR = new long[33];
        long[] rowSumG = new long[33];
        long[] rowSumB = new long[33];
        double[] rowSumSquares = new double[33];

        // Starts at 1 so plane 0 and the g=0 and b=0 edges stay zero, which boxSum relies on when
        // a min bound is 0.
        for (int r = 1; r < 33; r++) {
            Arrays.fill(rowCount, 0L);
            Arrays.fill(rowSumR, 0L);
            Arrays.fill(rowSumG, 0L);
            Arrays.fill(rowSumB, 0L);
            Arrays.fill(rowSumSquares, 0.0D);

            for (int g = 1; g < 33; g++) {
                long rowTotalCount = 0;
                long rowTotalSumR = 0;
                long rowTotalSumG = 0;
                long rowTotalSumB = 0;
                double rowTotalSumSquares = 0;

                // rowTotal* runs along b within one g line; row* accumulates those lines over g,
                // giving the area sum up to (g, b) in plane r.
                for (int b = 1; b < 33; b++) {
                    int cell = cellIndex(r, g, b);
                    rowTotalCount += h.count[cell];
                    rowTotalSumR += h.sumR[cell];
                    rowTotalSumG += h.sumG[cell];
                    rowTotalSumB += h.sumB[cell];
                    rowTotalSumSquares += h.sumSquares[cell];

                    rowCount[b] += rowTotalCount;
                    rowSumR[b] += rowTotalSumR;
                    rowSumG[b] += rowTotalSumG;
                    rowSumB[b] += rowTotalSumB;
                    rowSumSquares[b] += rowTotalSumSquares;

                    // Plane r-1 is already converted because r runs upward, so this cell becomes
                    // the total over all cells with every coordinate no greater.
                    int above = cellIndex(r - 1, g, b);
                    h.count[cell] = h.count[above] + rowCount[b];
                    h.sumR[cell] = h.sumR[above] + rowSumR[b];
                    h.sumG[cell] = h.sumG[above] + rowSumG[b];
                    h.sumB[cell] = h.sumB[above] + rowSumB[b];
                    h.sumSquares[cell] = h.sumSquares[above] + rowSumSquares[b];
                }
            }
        }
    }

    // --- Box sums via 8-corner inclusion-exclusion -------------------------------------------

    private static long boxSum(ColorBox b, long[] h) {
        // Eight-corner inclusion-exclusion yields the sum over the half-open box (min, max] on
        // each axis.
        return h[cellIndex(b.rMax, b.gMax, b.bMax)]
                - h[cellIndex(b.rMax, b.gMax, b.bMin)]
                - h[cellIndex(b.rMax, b.gMin, b.bMax)]
                + h[cellIndex(b.rMax, b.gMin, b.bMin)]
                - h[cellIndex(b.rMin, b.gMax, b.bMax)]
                + h[cellIndex(b.rMin, b.gMax, b.bMin)]
                + h[cellIndex(b.rMin, b.gMin, b.bMax)]
                - h[cellIndex(b.rMin, b.gMin, b.bMin)];
    }

    /**
     * Same as boxSum, for the double sumSquares array.
     */
    private static double boxSumDouble(ColorBox b, double[] h) {
        return h[cellIndex(b.rMax, b.gMax, b.bMax)]
                - h[cellIndex(b.rMax, b.gMax, b.bMin)]
                - h[cellIndex(b.rMax, b.gMin, b.bMax)]
                + h[cellIndex(b.rMax, b.gMin, b.bMin)]
                - h[cellIndex(b.rMin, b.gMax, b.bMax)]
                + h[cellIndex(b.rMin, b.gMax, b.bMin)]
                + h[cellIndex(b.rMin, b.gMin, b.bMax)]
                - h[cellIndex(b.rMin, b.gMin, b.bMin)];
    }

    /** Signed moment sum of the box's lower boundary face along an axis. */
    private static long faceSum(ColorBox b, int axis, long[] h) {
        // Negated slab sum at the lower bound of the axis; adding edgeSum at pos yields the sum
        // over (min, pos].
        return switch (axis) {
            case 0 -> -h[cellIndex(b.rMin, b.gMax, b.bMax)] + h[cellIndex(b.rMin, b.gMax, b.bMin)]
                    + h[cellIndex(b.rMin, b.gMin, b.bMax)] - h[cellIndex(b.rMin, b.gMin, b.bMin)];
            case 1 -> -h[cellIndex(b.rMax, b.gMin, b.bMax)] + h[cellIndex(b.rMax, b.gMin, b.bMin)]
                    + h[cellIndex(b.rMin, b.gMin, b.bMax)] - h[cellIndex(b.rMin, b.gMin, b.bMin)];
            default -> -h[cellIndex(b.rMax, b.gMax, b.bMin)] + h[cellIndex(b.rMax, b.gMin, b.bMin)]
                    + h[cellIndex(b.rMin, b.gMax, b.bMin)] - h[cellIndex(b.rMin, b.gMin, b.bMin)];
        };
    }

    /** Moment sum over the box's cross-section at {@code position} along an axis. */
    private static long edgeSum(ColorBox b, int axis, int position, long[] h) {
        // Prefix sum up to position along the axis, limited to the box's range on the other two
        // axes.
        return switch (axis) {
            case 0 -> h[cellIndex(position, b.gMax, b.bMax)] - h[cellIndex(position, b.gMax, b.bMin)]
                    - h[cellIndex(position, b.gMin, b.bMax)] + h[cellIndex(position, b.gMin, b.bMin)];
            case 1 -> h[cellIndex(b.rMax, position, b.bMax)] - h[cellIndex(b.rMax, position, b.bMin)]
                    - h[cellIndex(b.rMin, position, b.bMax)] + h[cellIndex(b.rMin, position, b.bMin)];
            default -> h[cellIndex(b.rMax, b.gMax, position)] - h[cellIndex(b.rMax, b.gMin, position)]
                    - h[cellIndex(b.rMin, b.gMax, position)] + h[cellIndex(b.rMin, b.gMin, position)];
        };
    }

    private static double variance(Histogram h, ColorBox box) {
        double sR = boxSum(box, h.sumR);
        double sG = boxSum(box, h.sumG);
        double sB = boxSum(box, h.sumB);
        double sSq = boxSumDouble(box, h.sumSquares);
        long n = boxSum(box, h.count);
        // Sum of squared distances from the box mean over all three channels; a larger value means
        // a more spread box.
        return sSq - (sR * sR + sG * sG + sB * sB) / n;
    }

    /**
     * Finds the best split position along one axis by walking the box's bounding range
     * and scoring each candidate as the sum of {@code |sum|² / count} over both halves
     * (higher means less variance within the halves). Returns {@code {bestScore, bestPosition}},
     * with position {@code -1} when no candidate leaves both halves non-empty.
     * {@code boxTotal*} are the moment sums for the entire box, pre-computed by the caller.
     */
    private static double[] bestSplit(Histogram h, ColorBox box, int axis, int start, int end,
                                       long boxTotalR, long boxTotalG, long boxTotalB, long boxTotalCount) {
        long beforeR = faceSum(box, axis, h.sumR);
        long beforeG = faceSum(box, axis, h.sumG);
        long beforeB = faceSum(box, axis, h.sumB);
        long beforeCount = faceSum(box, axis, h.count);

        // Only positive scores count, so a box whose pixels are all black (all sums 0) reports
        // position -1.
        double bestScore = 0.0D;
        int bestPosition = -1;

        // Cuts run from min+1 to max-1, so each half keeps at least one cell.
        for (int pos = start; pos < end; pos++) {
            long leftR = beforeR + edgeSum(box, axis, pos, h.sumR);
            long leftG = beforeG + edgeSum(box, axis, pos, h.sumG);
            long leftB = beforeB + edgeSum(box, axis, pos, h.sumB);
            long leftCount = beforeCount + edgeSum(box, axis, pos, h.count);
            if (leftCount == 0) {
                continue;
            }
            // Squared channel sums can exceed the long range on large images, so they are formed
            // in double.
            double leftScore = ((double) leftR * leftR + (double) leftG * leftG + (double) leftB * leftB) / leftCount;

            long rightR = boxTotalR - leftR;
            long rightG = boxTotalG - leftG;
            long rightB = boxTotalB - leftB;
            long rightCount = boxTotalCount - leftCount;
            if (rightCount == 0) {
                continue;
            }
            // Maximising |S|²/n over both halves minimises their combined variance, because the
            // total sum of squares is fixed.
            double score = leftScore + ((double) rightR * rightR + (double) rightG * rightG + (double) rightB * rightB) / rightCount;
            if (score > bestScore) {
                bestScore = score;
                bestPosition = pos;
            }
        }

        return new double[] { bestScore, bestPosition };
    }

    /**
     * Splits {@code input} along the axis with the best split score,
     * producing the lower half in {@code input} and the upper half in {@code output}.
     * Returns {@code false} when no useful split exists (degenerate box).
     */
    private static boolean splitBox(Histogram h, ColorBox input, ColorBox output) {
        long totalR = boxSum(input, h.sumR);
        long totalG = boxSum(input, h.sumG);
        long totalB = boxSum(input, h.sumB);
        long totalCount = boxSum(input, h.count);

        double[] rSplit = bestSplit(h, input, 0, input.rMin + 1, input.rMax, totalR, totalG, totalB, totalCount);
        double[] gSplit = bestSplit(h, input, 1, input.gMin + 1, input.gMax, totalR, totalG, totalB, totalCount);
        double[] bSplit = bestSplit(h, input, 2, input.bMin + 1, input.bMax, totalR, totalG, totalB, totalCount);

        int axis;
        // On equal scores red wins, then green, then blue.
        if (rSplit[0] >= gSplit[0] && rSplit[0] >= bSplit[0]) {
            axis = 0;
            // Red wins with position -1 only when every score is 0, so no axis has a split and the
            // box stays unchanged.
            if (rSplit[1] < 0) {
                return false;
            }
        } else if (gSplit[0] >= rSplit[0] && gSplit[0] >= bSplit[0]) {
            axis = 1;
        } else {
            axis = 2;
        }

        // output takes the upper part (pos, max] and input shrinks to (min, pos], so the halves
        // share the cut plane as a boundary only.
        output.rMax = input.rMax;
        output.gMax = input.gMax;
        output.bMax = input.bMax;
        switch (axis) {
            case 0 -> { output.rMin = input.rMax = (int) rSplit[1]; output.gMin = input.gMin; output.bMin = input.bMin; }
            case 1 -> { output.gMin = input.gMax = (int) gSplit[1]; output.rMin = input.rMin; output.bMin = input.bMin; }
            default -> { output.bMin = input.bMax = (int) bSplit[1]; output.rMin = input.rMin; output.gMin = input.gMin; }
        }
        // Both volumes are refreshed; medianCut uses them to stop splitting single-cell boxes.
        input.volume = (input.rMax - input.rMin) * (input.gMax - input.gMin) * (input.bMax - input.bMin);
        output.volume = (output.rMax - output.rMin) * (output.gMax - output.gMin) * (output.bMax - output.bMin);
        return true;
    }

    // =========================================================================================
    // Pixel mapping (nearest neighbor + Floyd–Steinberg)
    // =========================================================================================

    /**
     * Cache-backed nearest-neighbour palette matcher. The cache is a 64K direct-mapped
     * {@code int} table indexed by {@code key * 2654435761 >>> 16} (multiplicative hashing);
     * a miss falls through to a linear palette scan and writes the result back.
     */
    static final class PaletteMatcher {
        private static final int CACHE_BITS = 16;
        private static final int CACHE_SIZE = 1 << CACHE_BITS;
        private final int[] palette;
        private final int[] cacheKeys = new int[CACHE_SIZE];
        private final byte[] cacheValues = new byte[CACHE_SIZE];

        PaletteMatcher(int[] palette) {
            this.palette = palette;
            Arrays.fill(cacheKeys, -1); // sentinel — RGB packs to 0..0xFFFFFF, so -1 never collides
        }

        int nearest(int r, int g, int b) {
            int key = (r << 16) | (g << 8) | b;
            // Keeps the top 16 bits of the key times 0x9E3779B1, spreading nearby colors across
            // slots; colors sharing a slot overwrite each other.
            int slot = (key * 0x9E3779B1) >>> (32 - CACHE_BITS);
            // A hit needs the full key to match, so a collision costs a rescan but never a wrong
            // index.
            if (cacheKeys[slot] == key) {
                return cacheValues[slot] & 0xFF;
            }
            int bestIndex = 0;
            int bestDistance = Integer.MAX_VALUE;
            for (int i = 0; i < palette.length; i++) {
                int color = palette[i];
                int dr = ((color >>> 16) & 0xFF) - r;
                int dg = ((color >>> 8) & 0xFF) - g;
                int db = (color & 0xFF) - b;
                // At most 3 * 255² = 195075, well within int; strict < keeps the lowest index on
                // ties.
                int d = dr * dr + dg * dg + db * db;
                if (d < bestDistance) {
                    bestDistance = d;
                    bestIndex = i;
                    if (d == 0) {
                        break;
                    }
                }
            }
            cacheKeys[slot] = key;
            // Palettes here hold at most 256 entries, so the index fits; callers mask with 0xFF.
            cacheValues[slot] = (byte) bestIndex;
            return bestIndex;
        }
    }

    /**
     * Nearest palette entry per pixel with no error spreading; transparent keys get
     * transparentIndex.
     */
    private static byte[] mapPixels(int[] keys, int[] palette, int transparentIndex) {
        PaletteMatcher matcher = new PaletteMatcher(palette);
        byte[] indices = new byte[keys.length];
        for (int p = 0; p < keys.length; p++) {
            int key = keys[p];
            if (key < 0) {
                indices[p] = (byte) transparentIndex;
                continue;
            }
            indices[p] = (byte) matcher.nearest((key >>> 16) & 0xFF, (key >>> 8) & 0xFF, key & 0xFF);
        }
        return indices;
    }

    private static byte[] ditherMap(int[] keys, int width, int height, int[] palette, int transparentIndex) {
        PaletteMatcher matcher = new PaletteMatcher(palette);
        byte[] indices = new byte[keys.length];
        // One padding column on each side, so the x-1 and x+1 neighbours of edge pixels land in
        // padding and that error is dropped instead of wrapping to another row.
        int stride = width + 2;
        // Three ints per column (r, g, b), holding error scaled by 16.
        int[] errorCurrent = new int[stride * 3];
        int[] errorNext = new int[stride * 3];

        for (int row = 0; row < height; row++) {
            boolean leftToRight = (row & 1) == 0;
            // After the swap this buffer holds stale sums from the previous pass and must be
            // cleared before reuse.
            Arrays.fill(errorNext, 0);

            for (int col = 0; col < width; col++) {
                // Even rows run left to right and odd rows right to left.
                int x = leftToRight ? col : width - 1 - col;
                int pixel = row * width + x;
                int key = keys[pixel];
                // Transparent pixels neither take nor pass on error; error already sent to them is
                // lost.
                if (key < 0) {
                    indices[pixel] = (byte) transparentIndex;
                    continue;
                }

                int ex = (x + 1) * 3;
                // Stored error is ×16; (e + 8) >> 4 rounds to nearest with halves up, e.g. 24
                // gives 2 and -24 gives -1.
                int r = clamp(((key >>> 16) & 0xFF) + ((errorCurrent[ex] + 8) >> 4));
                int g = clamp(((key >>> 8) & 0xFF) + ((errorCurrent[ex + 1] + 8) >> 4));
                int b = clamp((key & 0xFF) + ((errorCurrent[ex + 2] + 8) >> 4));

                int index = matcher.nearest(r, g, b);
                indices[pixel] = (byte) index;

                // step follows the travel direction, so the 7/16 share always goes to the next
                // pixel visited.
                int step = leftToRight ? 3 : -3;
                int matched = palette[index];
                distributeError(errorCurrent, errorNext, ex, step, r - ((matched >>> 16) & 0xFF));
                distributeError(errorCurrent, errorNext, ex + 1, step, g - ((matched >>> 8) & 0xFF));
                distributeError(errorCurrent, errorNext, ex + 2, step, b - (matched & 0xFF));
            }

            // Swapped rather than copied; the new errorNext is cleared at the start of the next
            // row.
            int[] swap = errorCurrent;
            errorCurrent = errorNext;
            errorNext = swap;
        }
        return indices;
    }

    /** Distributes {@code error} to the four FS-weighted neighbours. */
    private static void distributeError(int[] current, int[] next, int idx, int step, int error) {
        // Weights 7, 3, 5 and 1 sum to 16 and are not divided here; the /16 happens when the error
        // is read back.
        current[idx + step] += error * 7;
        next[idx - step] += error * 3;
        next[idx] += error * 5;
        next[idx + step] += error;
    }

    /**
     * Keeps adjusted channels in 0..255 so matcher keys stay 24-bit.
     */
    private static int clamp(int value) {
        return value < 0 ? 0 : value > 255 ? 255 : value;
    }
}
