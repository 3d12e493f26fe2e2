package com.daldevo.it.codec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * TIFF encoder: pages of raw pixels become strip-organised little-endian
 * TIFF byte streams.
 *
 * <p><b>Photometric choice</b> follows the page, unless the options
 * disallow it: a gray image is written as 1-bit MinIsBlack bilevel when
 * {@code allowPalette} is set and every pixel is black or white, 8-bit
 * gray otherwise; a color image becomes a palette image when
 * {@code allowPalette} and it has few enough colors, RGB when it does
 * not. CMYK always stays CMYK.</p>
 *
 * <p><b>Strips</b> target roughly 8 kB each, and the compressed strips
 * are appended one after another, each at an even offset, so the
 * offsets are ordinary <tt>LONG</tt>s.</p>
 *
 * <p><b>Compression</b>: none, PackBits, LZW, Deflate ({@code java.util.zip}),
 * and CCITT Group 4 for bilevel pages ({@link Group4Encoder}).</p>
 */
public final class TiffEncoder {
    private static final int TAG_NEW_SUBFILE_TYPE = 254;
    private static final int TAG_IMAGE_WIDTH = 256;
    private static final int TAG_IMAGE_LENGTH = 257;
    private static final int TAG_BITS_PER_SAMPLE = 258;
    private static final int TAG_COMPRESSION = 259;
    private static final int TAG_PHOTOMETRIC = 262;
    private static final int TAG_STRIP_OFFSETS = 273;
    private static final int TAG_SAMPLES_PER_PIXEL = 277;
    private static final int TAG_ROWS_PER_STRIP = 278;
    private static final int TAG_STRIP_BYTE_COUNTS = 279;
    private static final int TAG_X_RESOLUTION = 282;
    private static final int TAG_Y_RESOLUTION = 283;
    private static final int TAG_PLANAR_CONFIG = 284;

    private static final int TAG_RESOLUTION_UNIT = 296;
    private static final int TAG_PAGE_NUMBER = 297;
    private static final int TAG_PREDICTOR = 317;
    private static final int TAG_COLOR_MAP = 320;

    private static final int TAG_INK_SET = 332;
    private static final int TAG_EXTRA_SAMPLES = 338;

    private static final int TYPE_SHORT = 3;
    private static final int TYPE_LONG = 4;
    private static final int TYPE_RATIONAL = 5;

    private static final int PHOTOMETRIC_MIN_IS_WHITE = 0;
    private static final int PHOTOMETRIC_MIN_IS_BLACK = 1;
    private static final int PHOTOMETRIC_RGB = 2;
    private static final int PHOTOMETRIC_PALETTE = 3;
    private static final int PHOTOMETRIC_SEPARATED = 5;

    /** Target uncompressed strip size. */
    private static final int STRIP_BUFFER_SIZE = 8192;

    /** Strip compression. */
    public enum Compression { NONE, PACKBITS, LZW, DEFLATE, CCITT_G4 }

    /**
     * Writing options.
     *
     * @param compression  the strip compression
     * @param usePredictor horizontal differencing for the LZW and
     *                     deflate compressions (ignored elsewhere)
     * @param allowPalette permit a color palette when the page has
     *                     few enough distinct colours
     * @param dpi          the nominal resolution written to the file
     *                     (0 omits X/YResolution)
     */
    public record EncodeOptions(Compression compression, boolean usePredictor,
                                boolean allowPalette, double dpi) {
    }

    /**
     * One page of interleaved 8-bit pixels.
     *
     * @param pixels     the samples, row by row
     * @param width      the width in pixels
     * @param height     the height in pixels
     * @param components samples per pixel: 1, 3 or 4
     * @param cmyk       whether the 4 samples are CMYK
     */
    public record PageImage(byte[] pixels, int width, int height, int components, boolean cmyk) {
    }

    private TiffEncoder() {
        throw new AssertionError("No instances");
    }

    /**
     * Encodes the pages as one little-endian TIFF file, one directory per page.
     *
     * @throws IllegalArgumentException on an empty page list, inconsistent
     *                                  geometry, or a negative resolution
     */
    public static byte[] encode(List<PageImage> pages, EncodeOptions options) {
        if (pages == null || pages.isEmpty() || options == null
                || options.compression() == null) {
            throw new IllegalArgumentException("at least one page, and options with a compression, are required");
        }
        if (options.dpi() < 0 || Double.isNaN(options.dpi()) || Double.isInfinite(options.dpi())) {
            throw new IllegalArgumentException("dpi must be a finite non-negative number, not " + options.dpi());
        }
        TiffBuffer buffer = new TiffBuffer();
        buffer.writeBytes(new byte[]{'I', 'I', 42, 0});
        int firstIfd = buffer.position();
        buffer.writeInt(0);
        for (int i = 0; i < pages.size(); i++) {
            buffer.patchInt(firstIfd, encodePage(buffer, pages.get(i), options, i, pages.size()));
            firstIfd = buffer.getFirstIfdOffset();
        }
        return buffer.toByteArray();
    }

    private static int encodePage(TiffBuffer buffer, PageImage page, EncodeOptions options,
                                  int pageIndex, int pageCount) {
        checkPage(page);
        ImageLayout layout = analyzePage(page, options);
        Compression compression = options.compression();
        if (compression == Compression.CCITT_G4) {
            if (layout.bitsPerSample != 1 || layout.samplesPerPixel != 1) {
                throw new IllegalArgumentException(
                    "Group 4 needs a bilevel image: every pixel black (0) or white (255) and opaque");
            }
            layout.photometric = PHOTOMETRIC_MIN_IS_WHITE;
        }
        // The horizontal predictor applies only to 8-bit samples under
        // LZW or Deflate; other layouts compress raw
        boolean usePredictor = options.usePredictor() && layout.bitsPerSample == 8
            && (compression == Compression.LZW || compression == Compression.DEFLATE);
        int bytesPerRow = (int) (((long) page.width() * layout.samplesPerPixel
            * layout.bitsPerSample + 7) / 8);
        byte[] pixelData = packPixels(page, layout, bytesPerRow);
        int rowsPerStrip = Math.max(1, Math.min(page.height(),
            STRIP_BUFFER_SIZE / Math.max(1, bytesPerRow)));
        int stripCount = (page.height() + rowsPerStrip - 1) / rowsPerStrip;
        long[] stripOffsets = new long[stripCount];
        long[] stripByteCounts = new long[stripCount];
        for (int s = 0; s < stripCount; s++) {
            int firstRow = s * rowsPerStrip;
            int rows = Math.min(rowsPerStrip, page.height() - firstRow);
            byte[] stripRaw = Arrays.copyOfRange(pixelData, firstRow * bytesPerRow,
                (firstRow + rows) * bytesPerRow);
            if (usePredictor) {
                applyPredictor(stripRaw, bytesPerRow, layout.samplesPerPixel);
            }
            byte[] packed;
            switch (compression) {
                case NONE -> packed = stripRaw;
                case PACKBITS -> packed = packBits(stripRaw, bytesPerRow);
                case LZW -> packed = lzwEncode(stripRaw);
                case DEFLATE -> packed = deflate(stripRaw);
                case CCITT_G4 -> packed = Group4Encoder.encode(stripRaw, page.width(), rows);
                default -> throw new IncompatibleClassChangeError();
            }
            byte[] stripData = packed;
            buffer.padToEven();
            stripOffsets[s] = buffer.position();
            stripByteCounts[s] = stripData.length;
            buffer.writeBytes(stripData);
        }
        IfdWriter ifd = new IfdWriter();
        if (pageCount > 1) {
            ifd.addEntry(TAG_NEW_SUBFILE_TYPE, TYPE_LONG, new long[]{2}); // page of a document
        }
        ifd.addEntry(TAG_IMAGE_WIDTH, TYPE_LONG, new long[]{page.width()});
        ifd.addEntry(TAG_IMAGE_LENGTH, TYPE_LONG, new long[]{page.height()});
        long[] bitsArray = new long[layout.samplesPerPixel];
        Arrays.fill(bitsArray, layout.bitsPerSample);
        ifd.addEntry(TAG_BITS_PER_SAMPLE, TYPE_SHORT, bitsArray);
        ifd.addEntry(TAG_COMPRESSION, TYPE_SHORT, new long[]{compressionTag(compression)});
        ifd.addEntry(TAG_PHOTOMETRIC, TYPE_SHORT, new long[]{layout.photometric});
        ifd.addEntry(TAG_STRIP_OFFSETS, TYPE_LONG, stripOffsets);
        ifd.addEntry(TAG_SAMPLES_PER_PIXEL, TYPE_SHORT, new long[]{layout.samplesPerPixel});
        ifd.addEntry(TAG_ROWS_PER_STRIP, TYPE_LONG, new long[]{rowsPerStrip});
        ifd.addEntry(TAG_STRIP_BYTE_COUNTS, TYPE_LONG, stripByteCounts);
        if (options.dpi() > 0) {
            long[] resolution = toRationals(options.dpi());
            ifd.addEntry(TAG_X_RESOLUTION, TYPE_RATIONAL, resolution);
            ifd.addEntry(TAG_Y_RESOLUTION, TYPE_RATIONAL, resolution);
        }
        ifd.addEntry(TAG_PLANAR_CONFIG, TYPE_SHORT, new long[]{1});
        if (options.dpi() > 0) {
            ifd.addEntry(TAG_RESOLUTION_UNIT, TYPE_SHORT, new long[]{2}); // inches
        }
        if (pageCount > 1) {
            ifd.addEntry(TAG_PAGE_NUMBER, TYPE_SHORT, new long[]{pageIndex, pageCount});
        }
        if (usePredictor) {
            ifd.addEntry(TAG_PREDICTOR, TYPE_SHORT, new long[]{2}); // horizontal
        }
        if (layout.colorMap != null) {
            long[] colorMapValues = new long[layout.colorMap.length];
            for (int index = 0; index < colorMapValues.length; index++) {
                colorMapValues[index] = layout.colorMap[index];
            }
            ifd.addEntry(TAG_COLOR_MAP, TYPE_SHORT, colorMapValues);
        }
        if (layout.photometric == PHOTOMETRIC_SEPARATED) {
            ifd.addEntry(TAG_INK_SET, TYPE_SHORT, new long[]{1}); // CMYK
        }
        if (layout.unassociatedAlpha) {
            ifd.addEntry(TAG_EXTRA_SAMPLES, TYPE_SHORT, new long[]{2}); // straight alpha
        }
        return ifd.write(buffer);
    }

    // page to file layout decisions

    private static void checkPage(PageImage page) {
        if (page == null || page.pixels() == null) {
            throw new IllegalArgumentException("a page and its pixels are required");
        }
        if (page.width() < 1 || page.height() < 1) {
            throw new IllegalArgumentException(
                "dimensions must be positive: " + page.width() + "x" + page.height());
        }
        int components = page.components();
        if (components != 1 && components != 3 && components != 4) {
            throw new IllegalArgumentException("components must be 1, 3 or 4, not " + components);
        }
        if (page.cmyk() && components != 4) {
            throw new IllegalArgumentException("CMYK has 4 components, not " + components);
        }
        if ((long) page.width() * page.height() * components != page.pixels().length) {
            throw new IllegalArgumentException("a " + page.width() + "x" + page.height() + "x"
                + components + " image has " + (long) page.width() * page.height() * components
                + " bytes, not " + page.pixels().length);
        }
    }

    static final class ImageLayout {
        int photometric;
        int samplesPerPixel;
        int bitsPerSample = 8;
        boolean unassociatedAlpha;
        int[] colorMap;
        // Maps a packed RGB colour to its palette index
        java.util.HashMap<Integer, Integer> colorIndex;
    }

    private static ImageLayout analyzePage(PageImage page, EncodeOptions options) {
        ImageLayout layout = new ImageLayout();
        byte[] pixels = page.pixels();
        int components = page.components();
        int pixelCount = page.width() * page.height();

        if (page.cmyk()) {
            layout.photometric = PHOTOMETRIC_SEPARATED;
            layout.samplesPerPixel = 4;
            return layout;
        }

        boolean gray = true;
        boolean bilevel = true;
        boolean opaque = true;
        // Gather the RGB colour set, up to the palette limit
        java.util.HashMap<Integer, Integer> colors
            = new java.util.HashMap<Integer, Integer>();
        int[] paletteColors = new int[256];
        for (int p = 0, offset = 0; p < pixelCount; p++, offset += components) {
            int r = pixels[offset] & 0xff;
            int g = components >= 3 ? pixels[offset + 1] & 0xff : r;
            int b = components >= 3 ? pixels[offset + 2] & 0xff : r;
            if (components == 4 && pixels[offset + 3] != (byte) 0xff) {
                opaque = false;
            }
            if (r != g || g != b) {
                gray = false;
            }
            if (r != 0 && r != 255) {
                bilevel = false;
            }
            if (colors != null) {
                int key = (r << 16) | (g << 8) | b;
                if (!colors.containsKey(key)) {
                    if (colors.size() == 256) {
                        colors = null;
                    } else {
                        paletteColors[colors.size()] = key;
                        colors.put(key, colors.size());
                    }
                }
            }
        }

        boolean allowPalette = options.allowPalette();
        boolean alphaFlattened = components == 4 && (!opaque || !allowPalette);
        if (alphaFlattened) {
            // Straight-alpha RGB: transparent pixels must keep their
            // colour, so no alpha multiplication happens here. Opaque
            // alpha pages keep the alpha sample as an unassociated extra
            layout.photometric = PHOTOMETRIC_RGB;
            layout.samplesPerPixel = 4;
            layout.unassociatedAlpha = true;
            return layout;
        }
        if (components == 1 || (allowPalette && gray)) {
            layout.photometric = PHOTOMETRIC_MIN_IS_BLACK;
            layout.samplesPerPixel = 1;
            if (allowPalette && gray && bilevel) {
                layout.bitsPerSample = 1;
            }
            return layout;
        }
        // A palette wins over RGB when the page has at most 256 colours
        // and more pixels than colours
        if (allowPalette && colors != null && pixelCount > colors.size()) {
            int size = colors.size();
            layout.photometric = PHOTOMETRIC_PALETTE;
            layout.samplesPerPixel = 1;
            layout.bitsPerSample = size <= 16 ? 4 : 8;
            int entries = 1 << layout.bitsPerSample;
            layout.colorMap = new int[3 * entries]; // ColorMap stores 16-bit channels, red row first
            layout.colorIndex = colors;
            for (int index = 0; index < size; index++) {
                int color = paletteColors[index];
                layout.colorMap[index] = ((color >>> 16) & 0xff) * 257;
                layout.colorMap[entries + index] = ((color >>> 8) & 0xff) * 257;
                layout.colorMap[2 * entries + index] = (color & 0xff) * 257;
            }
            return layout;
        }
        layout.photometric = PHOTOMETRIC_RGB;
        layout.samplesPerPixel = 3;
        return layout;
    }

    /**
     * Packs the page to the file layout: the source bytes verbatim when
     * no repacking is needed, otherwise rows of 8-bit gray/RGB samples,
     * 4- or 8-bit palette indices or MSB-first 1-bit samples.
     */
    private static byte[] packPixels(PageImage page, ImageLayout layout, int bytesPerRow) {
        byte[] pixels = page.pixels();
        int components = page.components();
        int width = page.width();
        int height = page.height();
        long total = (long) bytesPerRow * height;
        if (total > 0x7ffffff7L) {
            throw new IllegalArgumentException("a " + width + "x" + height
                + " page is too large for one array");
        }
        byte[] packed = new byte[(int) total];
        if (layout.bitsPerSample == 8 && layout.photometric != PHOTOMETRIC_PALETTE
                && layout.samplesPerPixel == components) {
            System.arraycopy(pixels, 0, packed, 0, pixels.length);
            return packed;
        }
        for (int row = 0; row < height; row++) {
            int rowOffset = row * bytesPerRow;
            for (int col = 0; col < width; col++) {
                int srcIndex = (row * width + col) * components;
                if (layout.photometric == PHOTOMETRIC_PALETTE) {
                    int rgbKey = ((pixels[srcIndex] & 0xff) << 16)
                        | ((pixels[srcIndex + 1] & 0xff) << 8)
                        | (pixels[srcIndex + 2] & 0xff);
                    int index = layout.colorIndex.get(rgbKey);
                    if (layout.bitsPerSample == 8) {
                        packed[rowOffset + col] = (byte) index;
                    } else {
                        packed[rowOffset + (col >> 1)] |= (byte) ((col & 1) == 0 ? index << 4 : index);
                    }
                } else if (layout.bitsPerSample == 1) {
                    if (pixels[srcIndex] != 0) { // 0 is black under MinIsBlack
                        packed[rowOffset + (col >> 3)] |= (byte) (0x80 >>> (col & 7));
                    }
                } else if (layout.samplesPerPixel == 1) {
                    packed[rowOffset + col] = pixels[srcIndex];
                } else {
                    for (int channel = 0; channel < layout.samplesPerPixel; channel++) {
                        packed[rowOffset + col * layout.samplesPerPixel + channel] = pixels[srcIndex + channel];
                    }
                }
            }
        }
        return packed;
    }

    /** TIFF horizontal differencing: each sample minus its left neighbour, modulo 256. */
    private static void applyPredictor(byte[] data, int rowBytes, int pixelStride) {
        for (int rowStart = 0; rowStart < data.length; rowStart += rowBytes) {
            for (int pos = rowStart + rowBytes - 1; pos >= rowStart + pixelStride; pos--) {
                data[pos] -= data[pos - pixelStride];
            }
        }
    }

    private static int compressionTag(Compression compression) {
        switch (compression) {
            case NONE:
                return 1;
            case PACKBITS:
                return 32773;
            case LZW:
                return 5;
            case DEFLATE:
                return 8; // Adobe deflate
            case CCITT_G4:
                return 4;
            default:
                throw new IncompatibleClassChangeError();
        }
    }

    /**
     * A power-of-ten rational for the nominal resolution, with at most
     * four decimals.
     */
    private static long[] toRationals(double value) {
        long scale = 1;
        while (scale < 10000 && Math.abs(value * scale - Math.rint(value * scale)) > 1.0e-9
                && value * scale * 10 < 4.0e9) {
            scale = scale * 10;
        }
        return new long[]{Math.round(value * scale), scale};
    }

    /** PackBits run-length coding: repeat and literal runs of at most 128 bytes each. */
    static byte[] packBits(byte[] data, int rowBytes) {
        // PackBits always restarts a run at a row boundary
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(data.length + data.length / 128 + 8);
        for (int row = 0; row < data.length; row += rowBytes) {
            int rowEnd = Math.min(data.length, row + rowBytes);
            int pos = row;
            while (pos < rowEnd) {
                int run = 1;
                while (pos + run < rowEnd && run < 128 && data[pos + run] == data[pos]) {
                    run++;
                }
                if (run >= 2) {
                    out.write(1 - run); // header -n + 1, n = 2..128
                    out.write(data[pos]);
                    pos += run;
                } else {
                    int literalStart = pos;
                    int literalLen = 0;
                    while (pos < rowEnd && literalLen < 128
                            && (pos + 1 >= rowEnd || data[pos] != data[pos + 1])) {
                        pos++;
                        literalLen++;
                    }
                    out.write(literalLen - 1); // header n - 1, n = 1..128
                    out.write(data, literalStart, literalLen);
                }
            }
        }
        return out.toByteArray();
    }

    /** TIFF v6 LZW: an MSB-first 9 to 12-bit dictionary code stream with clears. */
    static byte[] lzwEncode(byte[] data) {
        BitWriter writer = new BitWriter(data.length / 2 + 16);
        // Open-addressing dictionary: (prefix << 8 | suffix) + 1, 0 = empty
        int[] hashKeys = new int[8192];
        short[] hashValues = new short[hashKeys.length];
        final int hashMask = hashKeys.length - 1;
        final int maxCode = 4094;
        int codeBits = 9;
        int nextCode = 258;

        writer.writeBits(256, codeBits); // leading clear
        if (data.length == 0) {
            writer.writeBits(257, codeBits);
            return writer.finish();
        }
        int prefix = data[0] & 0xff;
        for (int pos = 1; pos < data.length; pos++) {
            int current = data[pos] & 0xff;
            int key = ((prefix << 8) | current) + 1;
            int slot = ((key * 0x9e3779b1) >>> 19) & hashMask; // multiplicative hash, 13 bits
            short found = -1;
            while (hashKeys[slot] != 0) {
                if (hashKeys[slot] == key) {
                    found = hashValues[slot];
                    break;
                }
                slot = (slot + 1) & hashMask;
            }
            if (found >= 0) {
                prefix = found;
                continue;
            }
            writer.writeBits(prefix, codeBits);
            hashKeys[slot] = key;
            hashValues[slot] = (short) nextCode;
            nextCode++;
            if (nextCode == maxCode) {
                // Clear before the table can grow to maxCode
                writer.writeBits(256, codeBits);
                Arrays.fill(hashKeys, 0);
                nextCode = 258;
                codeBits = 9;
            } else if (nextCode > (1 << codeBits) - 1) {
                codeBits++;
            }
            prefix = current;
        }
        writer.writeBits(prefix, codeBits);
        // The decoder grows its table by one entry per code read, so the
        // code width for EOI follows one more table entry
        nextCode++;
        if (nextCode == maxCode) {
            writer.writeBits(256, codeBits);
            codeBits = 9;
        } else if (nextCode > (1 << codeBits) - 1) {
            codeBits++;
        }
        writer.writeBits(257, codeBits);
        return writer.finish();
    }

    /** java.util.zip's deflate, the codec TIFF's tag 8 carries. */
    private static byte[] deflate(byte[] data) {
        java.util.zip.Deflater deflater = new java.util.zip.Deflater(java.util.zip.Deflater.DEFAULT_COMPRESSION);
        try {
            deflater.setInput(data);
            deflater.finish();
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(Math.max(64, data.length / 4));
            byte[] buffer = new byte[16384];
            while (!deflater.finished()) {
                out.write(buffer, 0, deflater.deflate(buffer));
            }
            return out.toByteArray();
        } finally {
            deflater.end();
        }
    }

    static final class BitWriter {
        private byte[] buffer;
        private int length;
        private long bitBuffer;
        private int bitCount;

        BitWriter(int capacity) {
            buffer = new byte[Math.max(16, capacity)];
        }

        void writeBits(int value, int bits) {
            bitBuffer = (bitBuffer << bits) | value;
            bitCount += bits;
            while (bitCount >= 8) {
                bitCount -= 8;
                writeByte((int) (bitBuffer >>> bitCount));
            }
        }

        private void writeByte(int value) {
            if (length == buffer.length) {
                buffer = Arrays.copyOf(buffer, buffer.length * 2);
            }
            buffer[length++] = (byte) value;
        }

        byte[] finish() {
            if (bitCount > 0) {
                writeByte((int) (bitBuffer << (8 - bitCount))); // zero-padded last byte
                bitCount = 0;
            }
            return Arrays.copyOf(buffer, length);
        }
    }

    /**
     * Collects IFD entries (each a tag, type and values) and writes the
     * directory, returning its offset; values of 4 bytes or less pack
     * into the entry, longer ones append after the directory.
     */
    static final class IfdWriter {
        private final List<long[]> entries = new ArrayList<long[]>();

        void addEntry(int tag, int type, long[] values) {
            long[] entry = new long[2 + values.length];
            entry[0] = tag;
            entry[1] = type;
            System.arraycopy(values, 0, entry, 2, values.length);
            entries.add(entry);
        }

        int write(TiffBuffer buffer) {
            // Tags must ascend in the directory
            entries.sort((first, second) -> Long.compare(first[0], second[0]));
            buffer.padToEven();
            int ifdStart = buffer.position();
            int size = entries.size();
            // 2-byte count, 12-byte entries, 4-byte next-IFD offset
            int dataOffset = ifdStart + 2 + size * 12 + 4;
            buffer.writeShort(size);
            List<long[]> overflow = new ArrayList<long[]>(); // entries whose values live outside
            for (long[] entry : entries) {
                int type = (int) entry[1];
                int count = type == TYPE_RATIONAL ? (entry.length - 2) / 2 : entry.length - 2;
                int byteCount = count * (type == TYPE_SHORT ? 2 : type == TYPE_LONG ? 4 : 8);
                buffer.writeShort((int) entry[0]);
                buffer.writeShort(type);
                buffer.writeInt(count);
                if (byteCount <= 4) {
                    int written = 0;
                    for (int index = 2; index < entry.length; index++) {
                        if (type == TYPE_SHORT) {
                            buffer.writeShort((int) entry[index]);
                            written += 2;
                        } else {
                            buffer.writeInt((int) entry[index]);
                            written += 4;
                        }
                    }
                    while (written < 4) {
                        buffer.writeByte(0);
                        written++;
                    }
                } else {
                    buffer.writeInt(dataOffset);
                    overflow.add(entry);
                    dataOffset += byteCount + (byteCount & 1); // even-aligned value area
                }
            }
            buffer.writeInt(0); // next-IFD offset, patched when another page follows
            int patchPos = buffer.position() - 4;
            for (long[] entry : overflow) {
                int type = (int) entry[1];
                for (int index = 2; index < entry.length; index++) {
                    if (type == TYPE_SHORT) {
                        buffer.writeShort((int) entry[index]);
                    } else {
                        buffer.writeInt((int) entry[index]);
                    }
                }
                buffer.padToEven();
            }
            buffer.setFirstIfdOffset(patchPos);
            return ifdStart;
        }
    }

    /**
     * The growable little-endian output buffer; it remembers where the
     * last written directory keeps its next-IFD offset.
     */
    static final class TiffBuffer {
        private byte[] data = new byte[4096];
        private int size;
        private int firstIfdOffset = -1;

        int position() {
            return size;
        }

        void writeByte(int value) {
            if (size == data.length) {
                data = Arrays.copyOf(data, data.length * 2);
            }
            data[size++] = (byte) value;
        }

        void writeShort(int value) {
            writeByte(value);
            writeByte(value >>> 8);
        }

        void writeInt(int value) {
            writeShort(value);
            writeShort(value >>> 16);
        }

        void writeBytes(byte[] bytes) {
            if (size + bytes.length > data.length) {
                long newCapacity = Math.max(data.length * 2L, (long) size + bytes.length);
                if (newCapacity > 0x7ffffff7L) {
                    throw new IllegalArgumentException("the TIFF file would exceed the largest array");
                }
                data = Arrays.copyOf(data, (int) newCapacity);
            }
            System.arraycopy(bytes, 0, data, size, bytes.length);
            size += bytes.length;
        }

        void padToEven() {
            if ((size & 1) != 0) {
                writeByte(0);
            }
        }

        void patchInt(int offset, int value) {
            data[offset] = (byte) value;
            data[offset + 1] = (byte) (value >>> 8);
            data[offset + 2] = (byte) (value >>> 16);
            data[offset + 3] = (byte) (value >>> 24);
        }

        void setFirstIfdOffset(int offset) {
            firstIfdOffset = offset;
        }

        int getFirstIfdOffset() {
            return firstIfdOffset;
        }

        byte[] toByteArray() {
            return Arrays.copyOf(data, size);
        }
    }
}
