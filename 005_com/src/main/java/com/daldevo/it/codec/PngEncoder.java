package com.daldevo.it.codec;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Minimal, dependency-free PNG encoder; none of the standard image libraries ({@code ImageIO},
 * SWT/SWIG, AWT) are used.
 *
 * <p>Writes IHDR, optional pHYs, PLTE/tRNS for indexed output and IDAT/IEND chunks, with
 * Paeth/Sub/Up/Average/None scanline filters chosen per scanline (or adaptively), optional Adam7
 * interlacing, and compression via {@link java.util.zip.Deflater} with {@code FILTERED} for
 * filtered data. Gray, gray+alpha, RGB and RGBA are emitted in their native color type; when
 * {@link EncodeOptions#autoDetect()} is set the encoder scans the pixel data and writes the
 * smallest color type that represents it exactly (a grayscale PNG for gray images, an indexed
 * PNG with a PLTE/tRNS palette for up to 256 colors).
 */
public final class PngEncoder {

    /**
     * Only the static methods are used; the class is never instantiated.
     */
    private PngEncoder() {
        throw new AssertionError("No instances");
    }

    /**
     * The fixed 8-byte PNG signature. It must precede the first chunk.
     */
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
    /**
     * Compressed data is split into IDAT chunks of at most this many bytes. For example, 150000
     * compressed bytes become chunks of 65536, 65536 and 18928.
     */
    private static final int MAX_CHUNK_SIZE = 65536;

    /**
     * Color type codes as written into IHDR byte 9.
     */
    private static final int COLOR_GRAYSCALE = 0;
    private static final int COLOR_RGB = 2;
    private static final int COLOR_INDEXED = 3;
    private static final int COLOR_GRAY_ALPHA = 4;
    private static final int COLOR_RGBA = 6;

    /** Scan-line filter algorithms. */
    public enum FilterType {
        NONE, SUB, UP, AVERAGE, PAETH,
        /**
         * Per scanline, picks whichever filter yields the lowest sum of absolute filtered byte
         * values (taken as signed bytes).
         */
        ADAPTIVE
    }

    /**
     * Encoder settings.
     *
     * @param compressionLevel zlib level 0..9 (0 = store uncompressed)
     * @param filter           scan-line filter, or {@link FilterType#ADAPTIVE} for the per-row
     *                         choice
     * @param autoDetect       when true, scan the pixels and write the smallest lossless color
     *                         type (grayscale, indexed-with-palette) instead of the native
     *                         RGB/RGBA; when false the color type always matches the requested
     *                         components
     * @param interlaced       write the image with Adam7 interlacing (seven progressive passes,
     *                         IHDR interlace flag set) instead of a single pass
     * @param pixelsPerMeter   pHYs resolution written for both axes; 0 omits the chunk entirely
     * @param maxColors        0 = lossless output; 2..256 = lossy palette mode: the image is
     *                         quantized to at most that many colors and indexed PNG is written
     * @param dither           with {@code maxColors > 0}: dither when remapping pixels to the
     *                         palette
     */
    public record EncodeOptions(int compressionLevel, FilterType filter, boolean autoDetect,
                                boolean interlaced, int pixelsPerMeter, int maxColors, boolean dither) {
    }

    /**
     * Encodes raw samples into a PNG byte stream.
     *
     * @param pixels     interleaved samples ({@code components} per pixel, 8-bit), top row first
     * @param width      pixels per row, must be &ge; 1
     * @param height     rows, must be &ge; 1
     * @param components bytes per pixel in {@code pixels}: 1 = gray, 2 = gray+alpha, 3 = RGB,
     *                   4 = RGBA
     * @param options    compression/filter/strategy settings, not null
     * @return a complete, valid PNG file
     */
    public static byte[] encode(byte[] pixels, int width, int height, int components,
                                EncodeOptions options) {
        // The checks run before any work, so a bad argument never produces partial output.
        if (pixels == null || options == null) {
            throw new IllegalArgumentException("pixels and options are required");
        }
        if (width < 1 || height < 1) {
            throw new IllegalArgumentException("dimensions must be positive: " + width + "x" + height);
        }
        if (components < 1 || components > 4) {
            throw new IllegalArgumentException("components must be 1..4, not " + components);
        }
        // Multiplying as a long keeps a huge width*height*components from wrapping to a value that
        // happens to match. Once this passes, width*height fits in an int because it is at most
        // the array length.
        if ((long) width * height * components != pixels.length) {
            throw new IllegalArgumentException("a " + width + "x" + height + "x" + components
                    + " image has " + ((long) width * height * components) + " bytes, not " + pixels.length);
        }
        if (options.compressionLevel() < 0 || options.compressionLevel() > 9) {
            throw new IllegalArgumentException("compression level must be 0..9, not "
                    + options.compressionLevel());
        }
        if (options.filter() == null) {
            throw new IllegalArgumentException("filter is null");
        }
        if (options.pixelsPerMeter() < 0) {
            throw new IllegalArgumentException("pixels per meter must not be negative");
        }
        if (options.maxColors() != 0
                && (options.maxColors() < 2 || options.maxColors() > 256)) {
            throw new IllegalArgumentException("maxColors must be 0 (lossless) or 2..256, not "
                    + options.maxColors());
        }

        // A lossy palette takes priority over autoDetect. With neither set, the color type follows
        // components one-to-one.
        ColorPlan plan = options.maxColors() > 0
                ? quantizePalette(pixels, width, height, components, options.maxColors(), options.dither())
                : options.autoDetect()
                        ? analyzeColors(pixels, width, height, components)
                        : ColorPlan.forColorType(components);

        // Each Adam7 pass is filtered as its own small image; all passes share one deflate stream.
        byte[] filtered = options.interlaced()
                ? filterAllPasses(pixels, width, height, components, plan, options.filter())
                : filterPass(pixels, width, height, components, plan, options.filter(), 0, 0, 1, 1);

        // Deflater's FILTERED strategy is used only when scanlines actually carry filters.
        boolean filtered_implicit = plan.usesFilters() && options.filter() != FilterType.NONE;
        ByteArrayOutputStream out = new ByteArrayOutputStream(filtered.length / 2 + 128);
        out.writeBytes(PNG_SIGNATURE);

        // Bytes 10 and 11 (compression and filter method) stay 0 from array initialisation, which
        // is the only value PNG defines for both.
        byte[] ihdr = new byte[13];
        putInt(ihdr, 0, width);
        putInt(ihdr, 4, height);
        ihdr[8] = (byte) plan.bitDepth;
        ihdr[9] = (byte) plan.colorType;
        ihdr[12] = (byte) (options.interlaced() ? 1 : 0); // interlace method: 0 none, 1 Adam7
        writeChunk(out, "IHDR", ihdr, 0, ihdr.length);

        if (options.pixelsPerMeter() > 0) {
            byte[] phys = new byte[9];
            putInt(phys, 0, options.pixelsPerMeter());
            putInt(phys, 4, options.pixelsPerMeter());
            phys[8] = 1; // unit specifier: meter
            writeChunk(out, "pHYs", phys, 0, phys.length);
        }
        // PLTE must come before IDAT and tRNS after PLTE, so this block sits between IHDR/pHYs and
        // the image data.
        if (plan.palette != null) {
            writeChunk(out, "PLTE", plan.palette, 0, plan.palette.length);
            if (plan.transparency != null) {
                writeChunk(out, "tRNS", plan.transparency, 0, plan.transparency.length);
            }
        }

        byte[] compressed = deflate(filtered, options.compressionLevel(), filtered_implicit);
        for (int offset = 0; offset < compressed.length; offset += MAX_CHUNK_SIZE) {
            writeChunk(out, "IDAT", compressed, offset, Math.min(MAX_CHUNK_SIZE, compressed.length - offset));
        }
        // Guarantees at least one IDAT chunk, even though the splitting loop writes none for an
        // empty array.
        if (compressed.length == 0) {
            writeChunk(out, "IDAT", compressed, 0, 0);
        }
        // IEND has no payload. The array is passed only to satisfy the signature, with length 0.
        writeChunk(out, "IEND", compressed, 0, 0);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------------------------------
    // Color handling
    // ------------------------------------------------------------------------------------------

    /**
     * The PNG representation chosen for a pixel buffer: bit depth and color type, the
     * PLTE/tRNS payload, and the pixel-to-palette-index map used while writing scanlines.
     */
    static final class ColorPlan {
        int colorType;
        /**
         * Defaults to 8 bits. Only the grayscale and indexed paths lower it.
         */
        int bitDepth = 8;
        int channels;                            // samples per pixel in the PNG stream
        byte[] palette;                          // PLTE data for indexed output
        byte[] transparency;                     // tRNS data for indexed output (alpha values)
        Map<Integer, Integer> paletteIndex;      // packed RGBA -> palette index
        byte[] indexedPixels;                    // pre-quantized palette indices (lossy mode)

        static ColorPlan forColorType(int components) {
            ColorPlan plan = new ColorPlan();
            plan.channels = components;
            plan.colorType = switch (components) {
                case 1 -> COLOR_GRAYSCALE;
                case 2 -> COLOR_GRAY_ALPHA;
                case 3 -> COLOR_RGB;
                default -> COLOR_RGBA;
            };
            return plan;
        }

        /**
         * Indexed and sub-byte rows are always written with filter type NONE. Only 8-bit
         * non-indexed rows get real filters.
         */
        boolean usesFilters() {
            return colorType != COLOR_INDEXED && bitDepth == 8;
        }

        int bitsPerPixel() {
            return channels * bitDepth;
        }
    }

    /**
     * Single scan of the pixels choosing the smallest lossless color type: opaque gray stays gray
     * (1/2/4/8-bit grayscale chosen from the value alphabet), images with at most 256 distinct
     * colors and more pixels than colors become indexed with a PLTE plus tRNS for non-opaque
     * entries (sub-byte indices chosen by palette size: 2→1-bit, 4→2-bit, 16→4-bit, else 8-bit),
     * and everything else becomes gray+alpha, RGB or RGBA.
     */
    private static ColorPlan analyzeColors(byte[] pixels, int width, int height, int components) {
        // This cannot overflow because encode has already matched width*height*components to the
        // array length.
        int pixelCount = width * height;
        boolean hasAlpha = components == 2 || components == 4;
        boolean hasColor = components >= 3;
        boolean allOpaque = true;
        boolean allGray = true;

        // Distinct colors as 0xRRGGBBAA keys in first-seen order; null once more than 256 appear.
        Map<Integer, Integer> colorIndex = new HashMap<>();
        int[] keys = new int[256];

        for (int p = 0, i = 0; p < pixelCount; p++, i += components) {
            int r = pixels[i] & 0xFF;
            // For 1- and 2-component input g and b copy r, so such images are always gray.
            int g = hasColor ? (pixels[i + 1] & 0xFF) : r;
            int b = hasColor ? (pixels[i + 2] & 0xFF) : r;
            int a = hasAlpha ? (pixels[i + components - 1] & 0xFF) : 255;
            if (a != 255) {
                allOpaque = false;
            }
            if (r != g || g != b) {
                allGray = false;
            }
            if (colorIndex != null) {
                // Keys match pixelKey, so the palette lookup in packScanline finds every color
                // collected here.
                int key = r << 24 | g << 16 | b << 8 | a;
                if (!colorIndex.containsKey(key)) {
                    // A 257th distinct color abandons the palette. Dropping the map to null also
                    // stops all further key work.
                    if (colorIndex.size() == 256) {
                        colorIndex = null;
                    } else {
                        keys[colorIndex.size()] = key;
                        colorIndex.put(key, colorIndex.size());
                    }
                }
            }
        }

        ColorPlan plan = new ColorPlan();
        boolean hasTransparency = hasAlpha && !allOpaque;

        // Opaque gray wins even over a palette. Any alpha channel is dropped because every value
        // is 255.
        if (allGray && !hasTransparency) {
            plan.colorType = COLOR_GRAYSCALE;
            plan.channels = 1;
            plan.bitDepth = detectGrayBitDepth(pixels, pixelCount, components);
            return plan;
        }

        // A palette is used only when some color repeats. With as many colors as pixels, the
        // direct color types are used.
        if (colorIndex != null && (long) pixelCount > colorIndex.size()) {
            // Palette mode: non-opaque colors first, so tRNS only needs the alpha bytes of the
            // leading entries.
            int uniqueCount = colorIndex.size();
            Integer[] sortArr = new Integer[uniqueCount];
            for (int i = 0; i < uniqueCount; i++) sortArr[i] = keys[i];
            // isOpaque gives 0 for non-opaque colors, so they sort first. Object sorting is
            // stable, so first-seen order is kept within each group.
            Arrays.sort(sortArr, (a, b) -> Integer.compare(isOpaque(a), isOpaque(b)));
            plan.colorType = COLOR_INDEXED;
            plan.channels = 1;
            // For example, 3 colors give a 2-bit depth and 17 colors give 8 bits. The bit depth
            // must allow uniqueCount indices.
            plan.bitDepth = uniqueCount <= 2 ? 1 : uniqueCount <= 4 ? 2 : uniqueCount <= 16 ? 4 : 8;
            plan.palette = new byte[uniqueCount * 3];
            plan.paletteIndex = new HashMap<>();
            int transparentFrom = 0;
            for (int entry = 0; entry < uniqueCount; entry++) {
                int color = sortArr[entry];
                plan.palette[entry * 3] = (byte) (color >>> 24);
                plan.palette[entry * 3 + 1] = (byte) (color >>> 16);
                plan.palette[entry * 3 + 2] = (byte) (color >>> 8);
                plan.paletteIndex.put(color, entry);
                if ((color & 0xFF) != 255) {
                    // Because non-opaque entries lead, this ends up as the count of non-opaque
                    // entries. tRNS may then omit the opaque tail.
                    transparentFrom = entry + 1;
                }
            }
            if (transparentFrom > 0) {
                plan.transparency = new byte[transparentFrom];
                for (int entry = 0; entry < transparentFrom; entry++) {
                    // The low byte of the 0xRRGGBBAA key is the alpha value.
                    plan.transparency[entry] = (byte) (int) sortArr[entry];
                }
            }
            return plan;
        }

        // Too many colors for a palette, or no more pixels than colors: direct output.
        if (allGray) {
            plan.colorType = COLOR_GRAY_ALPHA;
            plan.channels = 2;
        } else if (hasTransparency) {
            plan.colorType = COLOR_RGBA;
            plan.channels = 4;
        } else {
            plan.colorType = COLOR_RGB;
            plan.channels = 3;
        }
        return plan;
    }

    /**
     * Lossy palette path: reduces the image to at most {@code maxColors} colors via
     * {@link ColorQuantizer} and writes it indexed. A transparent palette entry, if the quantizer
     * reports one, is moved to index 0 so a one-byte tRNS covers it; the entries before it shift
     * up by one, and the pixel indices are remapped to match.
     */
    private static ColorPlan quantizePalette(byte[] pixels, int width, int height, int components,
                                             int maxColors, boolean dither) {
        ColorQuantizer.QuantizedImage q =
                ColorQuantizer.quantize(pixels, width, height, components, maxColors, dither);
        ColorPlan plan = new ColorPlan();
        plan.colorType = COLOR_INDEXED;
        plan.channels = 1;
        int size = q.paletteSize();
        // The depth is sized from the palette size, as in analyzeColors.
        plan.bitDepth = size <= 2 ? 1 : size <= 4 ? 2 : size <= 16 ? 4 : 8;

        // map quantizer slot -> stream index: the transparent slot takes index 0
        int transparentSlot = q.transparentIndex();
        int[] slotToStream = new int[size];
        for (int slot = 0; slot < size; slot++) {
            // For example, with transparentSlot 2 the slots 0,1,2,3 map to 1,2,0,3. Slots after
            // the transparent one keep their index.
            slotToStream[slot] = transparentSlot < 0 ? slot
                    : slot == transparentSlot ? 0 : slot < transparentSlot ? slot + 1 : slot;
        }
        plan.palette = new byte[size * 3];
        for (int slot = 0; slot < size; slot++) {
            System.arraycopy(q.palette(), slot * 3, plan.palette, slotToStream[slot] * 3, 3);
        }
        if (transparentSlot >= 0) {
            // The single tRNS byte 0 makes entry 0 fully transparent. Entries past the tRNS length
            // are treated as opaque.
            plan.transparency = new byte[] {0}; // only index 0 carries alpha
        }
        plan.indexedPixels = new byte[q.indices().length];
        for (int p = 0; p < plan.indexedPixels.length; p++) {
            // Index bytes are read as unsigned, so slots 128..255 map correctly.
            plan.indexedPixels[p] = (byte) slotToStream[q.indices()[p] & 0xFF];
        }
        return plan;
    }

    private static int isOpaque(int packedColor) {
        return (packedColor & 0xFF) == 255 ? 1 : 0;
    }

    /**
     * Smallest grayscale bit depth that represents every value of the image: 1 if all pixels are
     * 0/255, else 2 if all multiples of 85, 4 if all multiples of 17, else 8.
     */
    private static int detectGrayBitDepth(byte[] pixels, int pixelCount, int components) {
        boolean binary = true;
        boolean mult85 = true;
        boolean mult17 = true;
        // The loop stops once mult17 fails, since the result is then 8 whatever the remaining
        // pixels are. Binary implies mult85, which implies mult17.
        for (int p = 0, i = 0; p < pixelCount && mult17; p++, i += components) {
            int g = pixels[i] & 0xFF;
            binary &= g == 0 || g == 255;
            mult85 &= g % 85 == 0;
            mult17 &= g % 17 == 0;
        }
        // These are exactly the values that shift down losslessly in packScanline. For example,
        // 170 >>> 6 is 2 at 2-bit depth.
        return binary ? 1 : mult85 ? 2 : mult17 ? 4 : 8;
    }

    // ------------------------------------------------------------------------------------------
    // Scanline filtering (per Adam7 pass: top row first)
    // ------------------------------------------------------------------------------------------

    /** Adam7 pass origins and sampling steps, indexed by pass. */
    private static final int[] ADAM7_X_START = {0, 4, 0, 2, 0, 1, 0};
    /**
     * The passes must be written in this order, 0 through 6, since decoders reassemble them in
     * this sequence.
     */
    private static final int[] ADAM7_Y_START = {0, 0, 4, 0, 2, 0, 1};
    private static final int[] ADAM7_X_STEP = {8, 8, 4, 4, 2, 2, 1};
    private static final int[] ADAM7_Y_STEP = {8, 8, 8, 4, 4, 2, 2};

    /**
     * Filters all seven Adam7 passes back to back as one byte run (each pass: its scanlines, each
     * with a filter-type byte). Empty passes (image smaller than the pass pattern) contribute
     * nothing.
     */
    private static byte[] filterAllPasses(byte[] pixels, int width, int height, int components,
                                          ColorPlan plan, FilterType requested) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int pass = 0; pass < 7; pass++) {
            out.writeBytes(filterPass(pixels, width, height, components, plan, requested,
                    ADAM7_X_START[pass], ADAM7_Y_START[pass], ADAM7_X_STEP[pass], ADAM7_Y_STEP[pass]));
        }
        return out.toByteArray();
    }

    /**
     * Packs one pass's pixels (every {@code xStep}/{@code yStep}-th sample starting at
     * {@code xStart/yStart}) into left-bit-first sub-byte scanlines and filters them row by row.
     * Adaptive selection tries all five filters and keeps the one with the smallest sum of
     * absolute (signed) byte values; ties go to the lower filter type. Rows that cannot use
     * filters are written with filter type 0.
     */
    private static byte[] filterPass(byte[] pixels, int width, int height, int components,
                                     ColorPlan plan, FilterType requested,
                                     int xStart, int yStart, int xStep, int yStep) {
        // Ceiling of the samples in this pass. For example, width 5 with xStart 4 and xStep 8
        // gives 1, while width 3 gives 0 and the pass is skipped.
        int pw = (width - xStart + xStep - 1) / xStep;
        int ph = (height - yStart + yStep - 1) / yStep;
        if (pw <= 0 || ph <= 0) {
            return new byte[0];
        }
        // For example, 10 pixels at 2 bits give (20+7)/8 = 3 bytes. The long arithmetic avoids
        // overflow for wide rows.
        int scanlineBytes = (int) (((long) pw * plan.bitsPerPixel() + 7L) / 8L);
        // This is the filter distance in bytes: 1 for sub-byte and gray, 3 for RGB, 4 for RGBA.
        int bpp = Math.max(1, plan.bitsPerPixel() / 8);
        byte[] filtered = new byte[ph * (scanlineBytes + 1)];
        // Starts zeroed because the first row of each pass filters against an all-zero previous
        // row. A fresh array per call resets this between Adam7 passes.
        byte[] prev = new byte[scanlineBytes];
        byte[] cur = new byte[scanlineBytes];
        byte[][] work = plan.usesFilters() && requested == FilterType.ADAPTIVE
                ? new byte[5][scanlineBytes]
                : null;

        int outoff = 0;
        for (int pass = 0; pass < ph; pass++) {
            // Clearing is required because sub-byte packing ORs bits in, and after the swap cur
            // holds an older row.
            Arrays.fill(cur, (byte) 0);
            packScanline(pixels, width, components, plan, yStart + pass * yStep, xStart, xStep, pw, cur);

            int type;
            if (!plan.usesFilters()) {
                type = FilterType.NONE.ordinal();
                System.arraycopy(cur, 0, filtered, outoff + 1, scanlineBytes);
            } else if (work != null) {
                type = 0;
                long bestScore = Long.MAX_VALUE;
                for (int candidate = 0; candidate < 5; candidate++) {
                    applyFilter(candidate, cur, prev, bpp, work[candidate], 0);
                    long score = 0;
                    for (byte b : work[candidate]) {
                        // Bytes are scored as signed, so 0xFF counts as 1, not 255. Small
                        // wrap-around residuals therefore score low.
                        score += Math.abs(b);
                    }
                    // The strict less-than keeps the lower filter type on ties.
                    if (score < bestScore) {
                        bestScore = score;
                        type = candidate;
                    }
                }
                System.arraycopy(work[type], 0, filtered, outoff + 1, scanlineBytes);
            } else {
                // ADAPTIVE never reaches here, since work is non-null whenever filters apply and
                // ADAPTIVE is requested. So the ordinal is always 0..4.
                type = requested.ordinal();
                applyFilter(type, cur, prev, bpp, filtered, outoff + 1);
            }
            filtered[outoff++] = (byte) type;
            outoff += scanlineBytes;

            // The unfiltered row becomes the prediction source for the next row. Filtered output
            // must never be used as prev.
            byte[] swap = prev;
            prev = cur;
            cur = swap;
        }
        return filtered;
    }

    /**
     * Packs one scanline into {@code out}. 8-bit output is straight byte copy; 1/2/4-bit output
     * packs several single-channel values per byte, MSB (leftmost pixel) first.
     */
    private static void packScanline(byte[] pixels, int width, int components, ColorPlan plan, int y,
                                     int xStart, int xStep, int pw, byte[] out) {
        // This counts pixels, not bytes. It indexes indexedPixels directly and is multiplied by
        // components for the sample buffer.
        int rowOffset = y * width;
        if (plan.bitDepth == 8) {
            int outPos = 0;
            for (int pass = 0; pass < pw; pass++) {
                int i = (rowOffset + xStart + pass * xStep) * components;
                if (plan.indexedPixels != null) {
                    out[outPos++] = plan.indexedPixels[rowOffset + xStart + pass * xStep];
                } else if (plan.colorType == COLOR_INDEXED) {
                    out[outPos++] = (byte) (int) plan.paletteIndex.get(pixelKey(pixels, i, components));
                } else if (plan.colorType == COLOR_GRAYSCALE) {
                    out[outPos++] = pixels[i];
                } else if (plan.colorType == COLOR_GRAY_ALPHA) {
                    out[outPos++] = pixels[i];
                    // The last sample is alpha for both 2- and 4-component input.
                    out[outPos++] = pixels[i + components - 1];
                } else {
                    // Copying plan.channels samples drops the alpha of opaque 4-component input
                    // when the plan is RGB.
                    for (int c = 0; c < plan.channels; c++) {
                        out[outPos++] = pixels[i + c];
                    }
                }
            }
        } else {
            int bitDepth = plan.bitDepth;
            int shift = 8 - bitDepth;
            for (int pass = 0; pass < pw; pass++) {
                int i = (rowOffset + xStart + pass * xStep) * components;
                int value = plan.indexedPixels != null
                        ? plan.indexedPixels[rowOffset + xStart + pass * xStep] & 0xFF
                        : plan.colorType == COLOR_INDEXED
                            ? plan.paletteIndex.get(pixelKey(pixels, i, components))
                            : (pixels[i] & 0xFF) >>> shift; // gray scaled down
                int bits = pass * bitDepth;
                // For example, 2-bit pixel 5 starts at bit 10, so it goes into byte 1 shifted left
                // by 4. The leftmost pixel sits in the high bits.
                out[bits >>> 3] |= (byte) (value << (8 - bitDepth - (bits & 7)));
            }
        }
    }

    /** Packs one source pixel into a 0xRRGGBBAA key (missing channels/alpha filled for matching). */
    private static int pixelKey(byte[] pixels, int offset, int components) {
        int r = pixels[offset] & 0xFF;
        int g = components >= 3 ? pixels[offset + 1] & 0xFF : r;
        int b = components >= 3 ? pixels[offset + 2] & 0xFF : r;
        int a = (components == 2 || components == 4) ? pixels[offset + components - 1] & 0xFF : 255;
        return (r << 24) | (g << 16) | (b << 8) | a;
    }

    /** Applies one filter over {@code cur} and writes the filtered row into {@code dest}. */
    private static void applyFilter(int type, byte[] cur, byte[] prev, int bpp,
                                    byte[] dest, int destOffset) {
        int rowLen = cur.length;
        for (int idx = 0; idx < rowLen; idx++) {
            int val = cur[idx] & 0xFF;
            // Bytes before the first full pixel have no left neighbor and use 0.
            int left = idx >= bpp ? cur[idx - bpp] & 0xFF : 0;
            int up = prev[idx] & 0xFF;
            int upLeft = idx >= bpp ? prev[idx - bpp] & 0xFF : 0;

            int sub = switch (type) {
                case 0 -> 0;
                case 1 -> left;
                case 2 -> up;
                // The sum is taken on unsigned ints, so it never overflows the byte range before
                // halving.
                case 3 -> (left + up) >>> 1;
                default -> paeth(left, up, upLeft);
            };
            dest[destOffset + idx] = (byte) (val - sub); // wraps modulo 256
        }
    }

    /** The Paeth predictor: the neighbor (a/left, b/up, c/upLeft) closest to a+b-c. */
    static int paeth(int a, int b, int c) {
        int p = a + b - c;
        int pa = Math.abs(p - a);
        int pb = Math.abs(p - b);
        int pc = Math.abs(p - c);
        // Ties prefer a, then b, then c. For example, a=10, b=20, c=15 gives p=15 and picks c.
        return pa <= pb && pa <= pc ? a : pb <= pc ? b : c;
    }

    // ------------------------------------------------------------------------------------------
    // Deflate and chunk writing
    // ------------------------------------------------------------------------------------------

    private static byte[] deflate(byte[] data, int level, boolean filteredData) {
        Deflater deflater = new Deflater(level);
        try {
            // Level 0 only stores the data, so a strategy has nothing to tune there.
            if (filteredData && level > 0) {
                deflater.setStrategy(Deflater.FILTERED);
            }
            deflater.setInput(data);
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, data.length / 4));
            byte[] buffer = new byte[32768];
            // The loop drains the whole stream into 32 KiB buffers until finish() has emitted
            // everything.
            while (!deflater.finished()) {
                out.write(buffer, 0, deflater.deflate(buffer));
            }
            return out.toByteArray();
        } finally {
            // Frees the Deflater's native memory even if compression throws.
            deflater.end();
        }
    }

    private static void writeChunk(ByteArrayOutputStream out, String type, byte[] data, int offset, int length) {
        byte[] header = new byte[8];
        // The length counts payload bytes only, excluding the type and CRC.
        putInt(header, 0, length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        // The type must be exactly 4 ASCII characters. A shorter name throws here.
        System.arraycopy(typeBytes, 0, header, 4, 4);
        out.write(header, 0, 8);
        out.write(data, offset, length);
        // The CRC covers the type and the data but not the length field.
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data, offset, length);
        byte[] crcBytes = new byte[4];
        // The cast keeps the low 32 bits of the CRC value.
        putInt(crcBytes, 0, (int) crc.getValue());
        out.write(crcBytes, 0, 4);
    }

    /**
     * Stores big-endian, the byte order PNG uses for all integers.
     */
    private static void putInt(byte[] target, int offset, int value) {
        target[offset] = (byte) (value >>> 24);
        target[offset + 1] = (byte) (value >>> 16);
        target[offset + 2] = (byte) (value >>> 8);
        target[offset + 3] = (byte) value;
    }
}
