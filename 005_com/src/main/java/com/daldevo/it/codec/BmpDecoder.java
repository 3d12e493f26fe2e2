package com.daldevo.it.codec;

import java.util.Arrays;

/**
 * Reads {@code BMP} images with a {@code BITMAPCOREHEADER} or a {@code BITMAPINFOHEADER} (or a longer
 * header), uncompressed, RLE8, RLE4 or BITFIELDS, at 1, 4, 8, 16, 24 or 32 bits per pixel.
 *
 * <p>The result is an RGB image, or an RGBA image for a 32-bit file with channel masks.
 */
public final class BmpDecoder {

    /** The "BM" magic, as a little-endian {@code short}. */
    private static final int BMP_SIGNATURE = 0x4D42;

    /**
     * A size of 12 selects the core layout. A size of 40 or more is read as an info header, and
     * any bytes past the first 40 are skipped.
     */
    private static final int CORE_HEADER_SIZE = 12;
    private static final int INFO_HEADER_SIZE = 40;

    /** Uncompressed pixel planes. */
    private static final int COMPRESSION_RGB = 0;

    /** Run-length encoded eight-bit pixels. */
    private static final int COMPRESSION_RLE8 = 1;

    /** Run-length encoded four-bit pixels. */
    private static final int COMPRESSION_RLE4 = 2;

    /** Per-channel bit masks follow the header. */
    private static final int COMPRESSION_BITFIELDS = 3;

    /** Palette size that defers to {@code 1 << bpp}. */
    private static final int NO_PALETTE = 0;

    private static final int NO_OFFSET = 0;

    private static final int FIRST_CHANNEL = 1;

    private static final int SECOND_CHANNEL = 2;

    /** Largest side of a BMP. */
    private static final int MAX_SIDE_LENGTH = 0xFFFF;

    /** Largest decoded image, in pixels. */
    private static final long MAX_PIXELS = 1L << 26;

    /**
     * Names the format in every {@link DecodeException}.
     */
    private static final String FORMAT_TAG = "BMP";

    /** The whole file. */
    private final byte[] data;

    /** Where the reader is. */
    private int offset;

    /**
     * Once readHeader returns, width and height are in 1 to MAX_SIDE_LENGTH and their product is
     * at most MAX_PIXELS. Height holds the absolute value of the header's height.
     */
    private int width;
    private int height;
    private int bitsPerPixel;
    private int compression;
    private int paletteSize;
    private int headerSize;

    /** Whether rows run from the top of the image down. Negative heights decode this way. */
    private boolean topDown;

    /** Whether {@link #headerSize} named a {@code BITMAPCOREHEADER}. */
    private boolean coreHeader;

    /** Channel masks for {@link #COMPRESSION_BITFIELDS} and sixteen-bit rows. */
    private int redMask;
    private int greenMask;
    private int blueMask;
    /** The alpha mask of a header of 56 bytes or more; a shorter header keeps the fourth byte. */
    private int alphaMask = 0xFF000000;

    /** The palette, already expanded to {@code 0xAARRGGBB}. */
    private int[] palette = new int[0];

    /** Bytes per pixel row, padded to four. */
    private int rowBytes;

    /**
     * A decoded image: {@code width * height * components} bytes.
     *
     * @param width      pixels across
     * @param height     pixels down, in image orientation (the top row is first)
     * @param components {@code 3} for {@code R,G,B} and {@code 4} for {@code R,G,B,A}
     * @param pixels     the pixels, row major
     */
    public record DecodedImage(int width, int height, int components, byte[] pixels) {
    }

    private BmpDecoder(byte[] data) {
        this.data = data;
    }

    /**
     * Decodes a complete {@code BMP} file, or gives {@code null} when it cannot.
     *
     * @param bytes the file
     * @return the pixels, or {@code null} when the array is not a readable BMP
     */
    public static DecodedImage tryDecode(byte[] bytes) {
        // Every decode failure becomes null here. A null array also gives null, because decode
        // refuses it with a DecodeException.
        try {
            return decode(bytes);
        } catch (DecodeException unusable) {
            return null;
        }
    }

    /**
     * Decodes a complete {@code BMP} file.
     *
     * @param bytes the file
     * @return the pixels
     * @throws DecodeException when the array is not a readable BMP
     */
    public static DecodedImage decode(byte[] bytes) {
        if (bytes == null) {
            throw new DecodeException(FORMAT_TAG, "no data");
        }
        try {
            return new BmpDecoder(bytes).decodeImage();
        } catch (DecodeException unreadable) {
            throw unreadable;
        } catch (RuntimeException truncated) {
            // Any other runtime failure, such as a read past the array's end, is reported as a
            // DecodeException, so callers only ever see that one type.
            throw new DecodeException(FORMAT_TAG, "malformed file: " + truncated, -1L);
        }
    }

    private DecodedImage decodeImage() {
        readHeader();

        // These are the bytes per intermediate row: one palette index per pixel at 1 to 8 bits,
        // B,G,R at 16 and 24 bits (16-bit pixels are expanded), and four bytes at 32. Example:
        // width 10 at 16 bits gives 30.
        int scanlineBytes = switch (bitsPerPixel) {
            case 1, 4, 8 -> width;
            case 16, 24 -> 3 * width;
            default -> 4 * width;
        };
        // The rows start zeroed, so any pixel an RLE stream skips keeps index 0.
        byte[][] rows = new byte[height][];
        for (int row = 0; row < height; row++) {
            rows[row] = new byte[scanlineBytes];
        }

        // RGB and BITFIELDS both go through readUncompressed. The masks only change how 16-bit
        // pixels unpack.
        boolean complete = switch (compression) {
            case COMPRESSION_RLE8 -> readRle8(rows, scanlineBytes);
            case COMPRESSION_RLE4 -> readRle4(rows, scanlineBytes);
            default -> readUncompressed(rows);
        };
        if (!complete) {
            throw new DecodeException(FORMAT_TAG, "the pixel data ends short of " + height
                    + " rows of " + width + " pixels", offset);
        }
        return toRgb(rows);
    }

    /**
     * Reads the file header, the info header and the palette.
     */
    private void readHeader() {
        // 18 bytes cover the 14-byte file header and the 4-byte header-size field, so the reads at
        // 10 and 14 stay in bounds.
        if (data.length < 18 || readUnsignedShort(0) != BMP_SIGNATURE) {
            throw new DecodeException(FORMAT_TAG, "not a BMP: the file does not start with BM", 0);
        }
        // An offset of 2^31 or more turns negative in this cast. It is then ignored, since only an
        // offset past the headers is used.
        int pixelDataOffset = (int) readUnsignedInt(10);

        offset = 14;
        // A size of 2^31 or more casts to a negative number and is refused as unknown.
        headerSize = (int) readUnsignedInt(offset);
        if (headerSize == CORE_HEADER_SIZE) {
            // BITMAPCOREHEADER: short sides, no compression and a three-byte palette.
            coreHeader = true;
            if (!hasBytes(offset, CORE_HEADER_SIZE)) {
                throw new DecodeException(FORMAT_TAG, "truncated BITMAPCOREHEADER", offset);
            }
            // Core sides are unsigned 16-bit values, so they are never negative and the rows are
            // always bottom up.
            width = readUnsignedShort(offset + 4);
            height = readUnsignedShort(offset + 6);
            bitsPerPixel = readUnsignedShort(offset + 10);
            compression = COMPRESSION_RGB;
            topDown = false;
            offset += CORE_HEADER_SIZE;
        } else if (headerSize >= INFO_HEADER_SIZE) {
            if (!hasBytes(offset, INFO_HEADER_SIZE)) {
                throw new DecodeException(FORMAT_TAG, "truncated BITMAPINFOHEADER", offset);
            }
            // A width of 2^31 or more casts to a negative number and fails the positive-size check
            // below.
            width = (int) readUnsignedInt(offset + 4);
            int rawHeight = (int) readUnsignedInt(offset + 8);
            bitsPerPixel = readUnsignedShort(offset + 14);
            compression = (int) readUnsignedInt(offset + 16);
            paletteSize = (int) readUnsignedInt(offset + 32);
            setHeight(rawHeight);
            // This skips the whole declared header; of a longer header's extra fields only the
            // channel masks are read, below.
            offset += headerSize;
        } else {
            throw new DecodeException(FORMAT_TAG, "header size " + headerSize + " matches no known BMP header",
                    14);
        }

        if (width <= 0 || height <= 0) {
            throw new DecodeException(FORMAT_TAG, "the image is " + width + "x" + height, 14);
        }
        if (width > MAX_SIDE_LENGTH || height > MAX_SIDE_LENGTH) {
            throw new DecodeException(FORMAT_TAG, "the image is " + width + "x" + height
                    + ", over the " + MAX_SIDE_LENGTH + "-pixel limit per side", 14);
        }
        // This caps the output at 2^26 pixels. At four channels that is 2^28 bytes, so width *
        // height * channels in toRgb fits an int.
        if ((long) width * height > MAX_PIXELS) {
            throw new DecodeException(FORMAT_TAG, "the image is " + width + "x" + height
                    + ", over the " + MAX_PIXELS + "-pixel limit", 14);
        }
        if (compression > COMPRESSION_BITFIELDS) {
            throw new DecodeException(FORMAT_TAG, "compression " + compression
                    + " is not RGB, RLE8, RLE4 or BITFIELDS", 14);
        }
        switch (bitsPerPixel) {
            case 1, 4, 8, 16, 24 -> {
                // 1 bit can index 2 entries, 4 bits 16 and 8 bits 256. At 16 and 24 bits the count
                // is only bounded here; the palette is never read.
                if (paletteSize > (1 << bitsPerPixel)) {
                    throw new DecodeException(FORMAT_TAG, "the header claims " + paletteSize
                            + " palette entries, more than " + bitsPerPixel + " bits can index", 14);
                }
            }
            case 32 -> {
                // No palette bound to check.
            }
            default -> throw new DecodeException(FORMAT_TAG, bitsPerPixel
                    + " bits per pixel is not 1, 4, 8, 16, 24 or 32", 14);
        }

        // Stored rows are padded to 32 bits. Example: width 5 at 24 bits is 120 bits, and (120 +
        // 31) / 32 * 4 = 16 bytes, which includes one byte of padding.
        rowBytes = ((bitsPerPixel * width + 31) / 32) * 4;

        if (compression == COMPRESSION_BITFIELDS) {
            if (bitsPerPixel != 16 && bitsPerPixel != 32) {
                throw new DecodeException(FORMAT_TAG, "BITFIELDS needs 16 or 32 bits per pixel, not "
                        + bitsPerPixel, 14);
            }
            // The three masks follow a 40-byte header; a header of 52 bytes or more holds them.
            int masks = headerSize >= 52 ? 14 + INFO_HEADER_SIZE : offset;
            if (!hasBytes(masks, 12)) {
                throw new DecodeException(FORMAT_TAG, "truncated BITFIELDS channel masks", masks);
            }
            redMask = (int) readUnsignedInt(masks);
            greenMask = (int) readUnsignedInt(masks + 4);
            blueMask = (int) readUnsignedInt(masks + 8);
            if (headerSize >= 56) {
                alphaMask = (int) readUnsignedInt(masks + 12);
            }
            offset = Math.max(offset, masks + 12);
            // Overlapping masks assign more than one channel to the same bits, so no channel can be put
            // back together from one word.
            if ((redMask & greenMask) != 0 || (redMask & blueMask) != 0
                    || (greenMask & blueMask) != 0) {
                throw new DecodeException(FORMAT_TAG,
                        "the BITFIELDS channel masks overlap, so no channel can be recovered", masks);
            }
        } else if (bitsPerPixel == 16) {
            // The implied 5:5:5 layout.
            redMask = 0x7C00;
            greenMask = 0x03E0;
            blueMask = 0x001F;
        }

        // The palette is read after the masks because it follows them in the file, and offset only
        // moves forward through both.
        readPalette();

        // The pixel-data offset from the file header wins when it points past what was read so far.
        if (pixelDataOffset > offset && pixelDataOffset < data.length) {
            // A pixel offset that points back into the headers or past the end is ignored, and the
            // pixels then start right after the palette.
            offset = pixelDataOffset;
        }
    }

    /**
     * Records the height and whether rows run from the top, which a negative height means. {@link
     * Integer#MIN_VALUE} negates to itself and every later bound check on the height rests on it being
     * non-negative, so it is refused here.
     */
    private void setHeight(int value) {
        if (value >= 0) {
            height = value;
        } else if (value == Integer.MIN_VALUE) {
            throw new DecodeException(FORMAT_TAG, "the header height is INT_MIN", 14);
        } else {
            height = -value;
            topDown = true;
        }
    }

    /**
     * Palettes exist only below 16 bits. Each entry is B,G,R, followed by a fourth byte in the
     * info layout that is skipped. Every entry is stored fully opaque.
     */
    private void readPalette() {
        if (bitsPerPixel >= 16) {
            return;
        }
        // A count of 0 means the full 1 << bitsPerPixel entries, for example 256 at 8 bits.
        int entries = paletteSize != NO_PALETTE ? paletteSize : 1 << bitsPerPixel;
        int entrySize = coreHeader ? 3 : 4;
        if (!hasBytes(offset, entries * entrySize)) {
            throw new DecodeException(FORMAT_TAG, "truncated palette: " + entries + " entries need "
                    + entries * entrySize + " bytes, " + (data.length - offset) + " remain", offset);
        }
        palette = new int[entries];
        for (int i = 0; i < entries; i++) {
            int pos = offset + i * entrySize;
            int blue = data[pos] & 0xFF;
            int green = data[pos + 1] & 0xFF;
            int red = data[pos + 2] & 0xFF;
            palette[i] = 0xFF000000 | (red << 16) | (green << 8) | blue;
        }
        offset += entries * entrySize;
    }

    /**
     * Copies {@link #rowBytes}-byte rows into the pixel rows, unpacking the sub-byte depths to one index
     * per byte.
     *
     * @return {@code true} when every row was present
     */
    private boolean readUncompressed(byte[][] rows) {
        for (int row = 0; row < height; row++) {
            // Each row needs its full padded length present, the last row's padding included. A
            // short row ends the decode with false.
            if (!hasBytes(offset, rowBytes)) {
                return false;
            }
            // Stored rows are mapped through rowIndex, so the rows array ends up top row first.
            byte[] dest = rows[rowIndex(row)];
            int col = 0;
            switch (bitsPerPixel) {
                case 1 -> {
                    for (int x = 0; x < width; x++) {
                        // Bits are taken most significant first: x = 0 is bit 0x80 of the row's
                        // first byte, and x = 9 is bit 0x40 of the second byte.
                        int bit = (data[offset + (x >> 3)] & (0x80 >> (x & 7))) != 0 ? 1 : 0;
                        checkPaletteIndex(bit);
                        dest[col++] = (byte) bit;
                    }
                }
                case 4 -> {
                    for (int x = 0; x < width; x++) {
                        int packed = data[offset + (x >> 1)] & 0xFF;
                        // The even pixel sits in the high nibble, so x = 0 is bits 4 to 7.
                        int nibble = (x & 1) != 0 ? packed & 0x0F : packed >> 4;
                        checkPaletteIndex(nibble);
                        dest[col++] = (byte) nibble;
                    }
                }
                case 8 -> {
                    for (int x = 0; x < width; x++) {
                        checkPaletteIndex(data[offset + x] & 0xFF);
                        dest[col++] = data[offset + x];
                    }
                }
                case 16 -> {
                    // Spread the masked field over the eight bits a channel has in the output.
                    int blueShift = 8 - countBits(blueMask);
                    // These shifts assume the blue, green and red fields lie in that order, packed
                    // upward from bit 0. For 5:5:5 the shifts are 3 left, 2 right and 7 right,
                    // which puts each field in bits 3 to 7 with the low three bits zero.
                    int greenShift = countBits(blueMask) + countBits(greenMask) - 8;
                    int redShift = countBits(blueMask) + countBits(greenMask) + countBits(redMask) - 8;
                    for (int x = 0; x < width; x++) {
                        int pixel = readUnsignedShort(offset + x * 2);
                        // Written B,G,R, the order toRgb reads for 16 and 24 bits.
                        dest[col++] = (byte) shiftChannel(pixel & blueMask, blueShift);
                        dest[col++] = (byte) shiftChannel(pixel & greenMask, -greenShift);
                        dest[col++] = (byte) shiftChannel(pixel & redMask, -redShift);
                    }
                }
                // 24- and 32-bit rows are already B,G,R or B,G,R,A, and this copy drops the row
                // padding.
                default -> System.arraycopy(data, offset, dest, 0, Math.min(dest.length, rowBytes));
            }
            // The offset skips the whole padded row, not just the pixel bytes.
            offset += rowBytes;
        }
        return true;
    }

    /**
     * Refuses a colour index the palette does not have.
     */
    private void checkPaletteIndex(int index) {
        if (index >= palette.length) {
            throw new DecodeException(FORMAT_TAG, "palette index " + index + " is outside the "
                    + palette.length + "-entry palette", offset);
        }
    }

    private static int countBits(int value) {
        // Only the low 16 bits are counted, since only 16-bit pixels use the masks.
        return Integer.bitCount(value & 0xFFFF);
    }

    /**
     * Positive counts shift left, negative counts shift right, and the result is cut to eight bits.
     */
    private static int shiftChannel(int value, int shift) {
        // Inputs are masked from an unsigned short, so the right shift never brings in sign bits.
        return shift >= 0
                ? (value << shift) & 0xFF
                : (value >> -shift) & 0xFF;
    }

    /**
     * A nonzero byte is a run count followed by one index. Escape 0,0 ends a row, 0,1 ends the
     * image, and 0,2 moves by the next two bytes (columns, then rows). Escape 0 followed by 3 or
     * more copies that many literal indices, padded to an even length. Running out of data, or a
     * run that passes the row end, stops the decode. That counts as complete only when at least
     * one row was finished, and rows not reached keep index 0.
     */
    private boolean readRle8(byte[][] rows, int rowBytesOut) {
        int row = 0;
        int col = 0;
        while (true) {
            if (!hasBytes(offset, 1)) {
                return row > 0;
            }
            int count = data[offset++] & 0xFF;
            if (count != 0) {
                // A run that would cross the row end stops the decode rather than being clipped.
                if (!hasBytes(offset, 1) || col + count > rowBytesOut) {
                    return row > 0;
                }
                int value = data[offset++] & 0xFF;
                // Rows past the height are still parsed and their indices checked, but they are
                // not stored.
                if (row < height) {
                    Arrays.fill(rows[rowIndex(row)], col, col + count, (byte) value);
                }
                checkPaletteIndex(value);
                col += count;
                continue;
            }
            if (!hasBytes(offset, 1)) {
                return row > 0;
            }
            int code = data[offset++] & 0xFF;
            switch (code) {
                case 0 -> {
                    row++;
                    col = 0;
                }
                case 1 -> {
                    return true;
                }
                case 2 -> {
                    if (!hasBytes(offset, 2)) {
                        return row > 0;
                    }
                    col += data[offset] & 0xFF;
                    // A delta moves right and down without writing, so the skipped pixels keep
                    // index 0. Landing exactly on row height is allowed, and any later writes
                    // there are dropped.
                    row += data[offset + 1] & 0xFF;
                    offset += 2;
                    if (col > rowBytesOut || row > height) {
                        return row > 0;
                    }
                }
                default -> {
                    if (!hasBytes(offset, code) || col + code > rowBytesOut) {
                        return row > 0;
                    }
                    if (row < height) {
                        System.arraycopy(data, offset, rows[rowIndex(row)], col, code);
                    }
                    for (int i = 0; i < code; i++) {
                        checkPaletteIndex(data[offset + i] & 0xFF);
                    }
                    col += code;
                    // Literal runs are padded to an even byte count, so 3 indices take 4 bytes.
                    offset += code + (code & 1);
                }
            }
        }
    }

    /**
     * This uses the same commands as readRle8, but counts are in 4-bit pixels, and runs are
     * clipped at the row end instead of stopping the decode.
     */
    private boolean readRle4(byte[][] rows, int rowBytesOut) {
        int row = 0;
        int col = 0;
        while (true) {
            if (!hasBytes(offset, 1)) {
                return row > 0;
            }
            int count = data[offset++] & 0xFF;
            if (count != 0) {
                // A run alternating the high nibble and the low nibble, high first.
                if (!hasBytes(offset, 1)) {
                    return row > 0;
                }
                int pair = data[offset++] & 0xFF;
                int min = Math.min(count, rowBytesOut - col);
                for (int i = 0; i < min; i++) {
                    // Even positions take the high nibble, so a run of 5 with the pair 0x12 gives
                    // 1,2,1,2,1.
                    int nibble = (i & 1) != 0 ? pair & 0x0F : pair >> 4;
                    checkPaletteIndex(nibble);
                    if (row < height) {
                        rows[rowIndex(row)][col + i] = (byte) nibble;
                    }
                }
                col += min;
                continue;
            }
            if (!hasBytes(offset, 1)) {
                return row > 0;
            }
            int code = data[offset++] & 0xFF;
            switch (code) {
                case 0 -> {
                    row++;
                    col = 0;
                }
                case 1 -> {
                    return true;
                }
                case 2 -> {
                    if (!hasBytes(offset, 2)) {
                        return row > 0;
                    }
                    col += data[offset] & 0xFF;
                    row += data[offset + 1] & 0xFF;
                    offset += 2;
                    if (col > rowBytesOut || row > height) {
                        return row > 0;
                    }
                }
                default -> {
                    // "Absolute mode" counts the pixels, each of which takes four bits.
                    int byteCount = (code + 1) / 2;
                    if (!hasBytes(offset, byteCount)) {
                        return row > 0;
                    }
                    // Pixels past the row end are dropped, but their bytes are still consumed.
                    int min = Math.min(code, rowBytesOut - col);
                    for (int i = 0; i < min; i++) {
                        int packed = data[offset + (i >> 1)] & 0xFF;
                        int nibble = (i & 1) != 0 ? packed & 0x0F : packed >> 4;
                        checkPaletteIndex(nibble);
                        if (row < height) {
                            rows[rowIndex(row)][col + i] = (byte) nibble;
                        }
                    }
                    col += min;
                    // All byteCount bytes are consumed, plus one pad byte when byteCount is odd,
                    // even if the run was clipped. 5 pixels use 3 bytes and 1 pad; 4 pixels use 2
                    // bytes.
                    offset += byteCount + (byteCount & 1);
                }
            }
        }
    }

    /**
     * The image row a stored row lands in. Rows are stored bottom up unless the height was negative.
     */
    private int rowIndex(int row) {
        // Example: with height 3 and bottom-up rows, stored row 0 becomes image row 2.
        return topDown ? row : height - 1 - row;
    }

    /**
     * Expands the indexed rows through the palette and unpacks the direct-colour rows. An index at or
     * past the palette's end gives opaque black. Alpha is kept only for a 32-bit file that is not
     * {@code BI_RGB} and has an alpha mask.
     */
    private DecodedImage toRgb(byte[][] rows) {
        // A 32-bit BI_RGB file's fourth byte is discarded, and the output has three channels.
        boolean alphaFlag = bitsPerPixel == 32 && compression != COMPRESSION_RGB && alphaMask != 0;
        int channels = alphaFlag ? 4 : 3;
        byte[] pixels = new byte[width * height * channels];
        int out = 0;
        for (int row = 0; row < height; row++) {
            byte[] src = rows[row];
            for (int x = 0; x < width; x++) {
                int red;
                int green;
                int blue;
                int alphaValue = 0xFF;
                if (bitsPerPixel <= 8) {
                    int index = src[x] & 0xFF;
                    int color = index < palette.length ? palette[index] : 0xFF000000;
                    red = (color >> 16) & 0xFF;
                    green = (color >> 8) & 0xFF;
                    blue = color & 0xFF;
                } else if (bitsPerPixel == 32) {
                    blue = src[x * 4] & 0xFF;
                    green = src[x * 4 + 1] & 0xFF;
                    red = src[x * 4 + 2] & 0xFF;
                    alphaValue = src[x * 4 + 3] & 0xFF;
                } else {
                    blue = src[x * 3] & 0xFF;
                    green = src[x * 3 + 1] & 0xFF;
                    red = src[x * 3 + 2] & 0xFF;
                }
                pixels[out++] = (byte) red;
                pixels[out++] = (byte) green;
                pixels[out++] = (byte) blue;
                if (alphaFlag) {
                    pixels[out++] = (byte) alphaValue;
                }
            }
        }
        return new DecodedImage(width, height, channels, pixels);
    }

    private boolean hasBytes(int start, int count) {
        // The sum is taken as a long, so a large start plus count cannot wrap around and pass the
        // check.
        return start >= 0 && count >= 0 && (long) start + count <= data.length;
    }

    private int readUnsignedShort(int pos) {
        return (data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8);
    }

    /**
     * The result is a long so that values of 2^31 and above stay positive until a caller casts
     * them.
     */
    private long readUnsignedInt(int pos) {
        return (data[pos] & 0xFFL)
                | ((data[pos + 1] & 0xFFL) << 8)
                | ((data[pos + 2] & 0xFFL) << 16)
                | ((data[pos + 3] & 0xFFL) << 24);
    }
}
