/*
 * Decodes the first image of a TIFF byte array into 8-bit RGB or RGBA samples, one decoder
 * instance per call. decode builds an instance and runs parseImage. readHeader picks the byte
 * order and hands the first directory to readIfd, which stores the tags it knows in instance
 * fields. checkSupported rejects what the later steps cannot handle and fills in defaults.
 * assemblePixels reads and decompresses each strip into one row buffer, then fixes byte order,
 * predictor and fill order, and toRasterImage expands that buffer to 8-bit RGB(A). Each step reads
 * fields set by the ones before it, so the order in parseImage cannot change.
 */
package com.daldevo.it.codec;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Decodes baseline TIFF.
 * <p>
 * Supported compressions are none, CCITT Group 3/Group 4 ({@link Group4Codec}), PackBits, Deflate
 * and LZW (both inflated by {@link FlateLzwCodec}). Bilevel, palette, gray and RGB images in either
 * byte order are handled, with the horizontal-differencing predictor. Only the first image of a
 * multi-page TIFF is read.
 * <p>
 * Tiled TIFF, separate planar configuration, JPEG-in-TIFF, CMYK and YCbCr raise a typed
 * {@link DecodeException} rather than guessing at pixels.
 */
public final class TiffDecoder {

    /**
     * Passed as the format name to every DecodeException this class throws.
     */
    private static final String FORMAT_NAME = "TIFF";

    /** The largest image accepted, in pixels - bounds the output allocation. */
    private static final long MAX_PIXELS = 64L * 1024 * 1024;

    /** TIFF tag numbers read by this decoder. */
    private static final int TAG_IMAGE_WIDTH = 256;
    private static final int TAG_IMAGE_LENGTH = 257;
    private static final int TAG_BITS_PER_SAMPLE = 258;
    private static final int TAG_COMPRESSION = 259;
    private static final int TAG_PHOTOMETRIC = 262;
    private static final int TAG_FILL_ORDER = 266;
    private static final int TAG_STRIP_OFFSETS = 273;
    private static final int TAG_SAMPLES_PER_PIXEL = 277;
    private static final int TAG_ROWS_PER_STRIP = 278;
    private static final int TAG_STRIP_BYTE_COUNTS = 279;
    private static final int TAG_PLANAR_CONFIG = 284;
    private static final int TAG_T4_OPTIONS = 292;
    private static final int TAG_T6_OPTIONS = 293;
    private static final int TAG_PREDICTOR = 317;
    private static final int TAG_COLOR_MAP = 320;
    private static final int TAG_TILE_WIDTH = 322;
    private static final int TAG_EXTRA_SAMPLES = 338;
    private static final int TAG_SAMPLE_FORMAT = 339;

    /** Compression values. */
    private static final int COMPRESSION_NONE = 1;
    private static final int COMPRESSION_CCITT_RLE = 2;
    private static final int COMPRESSION_CCITT_T4 = 3;
    private static final int COMPRESSION_CCITT_T6 = 4;
    private static final int COMPRESSION_LZW = 5;
    private static final int COMPRESSION_DEFLATE = 8;
    private static final int COMPRESSION_PACKBITS = 32773;
    private static final int COMPRESSION_DEFLATE_OLD = 32946;

    /**
     * SampleFormat values; readIfd rejects the floating-point one when it is the tag's first
     * value.
     */
    private static final int SAMPLE_FORMAT_UNDEFINED = 0;
    private static final int SAMPLE_FORMAT_UNSIGNED = 1;
    private static final int SAMPLE_FORMAT_SIGNED = 2;
    private static final int SAMPLE_FORMAT_FLOAT = 3;

    /**
     * A decoded TIFF image: 8-bit samples, row-major (the TIFF rows, top to bottom), with no
     * colour-managed conversion.
     *
     * @param width      image width in pixels
     * @param height     image height in pixels
     * @param channels   samples per pixel: 3 RGB, 4 RGBA
     * @param pixels     the samples, {@code width * height * channels} long
     */
    public record RasterImage(int width, int height, int channels, byte[] pixels) {}

    /**
     * The whole file; every offset read from the header or the directory indexes into this array.
     */
    private final byte[] data;
    /**
     * Set by readHeader from the byte-order mark before any other multi-byte read; readU16 and
     * readU32 use it to order bytes.
     */
    private boolean bigEndian;

    /**
     * Zero until the ImageWidth and ImageLength tags are read; checkSupported rejects a zero or
     * negative size.
     */
    private int imageWidth;
    private int imageLength;
    /**
     * The initial values stand in for absent tags. photometric -1 marks an absent tag and is
     * resolved in checkSupported. rowsPerStrip MAX_VALUE means one strip and is clamped per strip
     * in assemblePixels.
     */
    private int samplesPerPixel = 1;
    private int[] bitsPerSample = {1};
    private int compression = COMPRESSION_NONE;
    private int photometric = -1;
    private int fillOrder = 1;
    private int planarConfig = 1;
    private int predictor = 1;
    private int rowsPerStrip = Integer.MAX_VALUE;
    /**
     * Parallel arrays indexed by strip number; byte counts may be missing or shorter, and
     * readStrip then runs the strip to the end of the file.
     */
    private long[] stripOffsets;
    private long[] stripByteCounts;
    /**
     * Three runs of 2^depth 16-bit values: all reds, then all greens, then all blues.
     */
    private int[] colorMap;
    /**
     * Holds the ExtraSamples tag values, which hasAlpha reads.
     */
    private int[] sampleFormats;

    /** CCITT T.4 options (tag 292). */
    private long t4Options;
    /** CCITT T.6 options (tag 293). */
    private long t6Options;

    /**
     * Keeps only the byte array; the parsed fields change during decoding, so an instance serves
     * one decode.
     */
    private TiffDecoder(byte[] bytes) {
        this.data = bytes;
    }

    /**
     * Decodes the first image of a TIFF - {@code null} when the bytes are not a TIFF, so a caller
     * can probe. A TIFF that has the signature but cannot be parsed also returns {@code null};
     * {@link #decode(byte[])} will throw instead.
     *
     * @return the image, or {@code null} when the bytes are absent or not a decodable TIFF
     */
    public static RasterImage tryDecode(byte[] bytes) {
        // A null array also yields null: decode throws a DecodeException for it. decode wraps
        // other runtime exceptions the same way, so every failure becomes null here.
        try {
            return decode(bytes);
        } catch (DecodeException notAGoodTiff) {
            return null;
        }
    }

    /**
     * Decodes the first image of a TIFF.
     *
     * @return the image
     * @throws DecodeException when the bytes are not a supported baseline TIFF
     */
    public static RasterImage decode(byte[] bytes) {
        // Checked before the constructor so data is never null inside the instance.
        if (bytes == null) {
            throw new DecodeException(FORMAT_NAME, "no data");
        }
        try {
            return new TiffDecoder(bytes).parseImage();
        } catch (DecodeException typed) {
            // Typed exceptions pass through unchanged, keeping their messages and file offsets.
            // Only other runtime failures are wrapped, with -1 as the offset. These include
            // out-of-range indexes and the ArithmeticException from Math.multiplyExact.
            throw typed;
        } catch (RuntimeException cause) {
            // array accesses past the end mean a truncated or damaged file
            throw new DecodeException(FORMAT_NAME, "malformed file: " + cause, -1);
        }
    }

    /**
     * readHeader must fill the fields before checkSupported validates them. checkSupported must
     * set photometric, rowsPerStrip and the padded bitsPerSample before the pixel steps read them.
     */
    private RasterImage parseImage() {
        readHeader();
        checkSupported();
        byte[] assembled = assemblePixels();
        return toRasterImage(assembled);
    }

    // ---------------------------------------------------------------- header & directory

    private void readHeader() {
        // Eight bytes: a 2-byte order mark, a 2-byte version and a 4-byte offset to the first
        // directory.
        if (data.length < 8) {
            throw new DecodeException(FORMAT_NAME,
                    "truncated: " + data.length + " bytes, a header alone needs 8", 0);
        }
        // Read big-endian by hand because bigEndian is not known yet; both marks are two equal
        // bytes, so the order of reading does not matter.
        int marker = ((data[0] & 0xff) << 8) | (data[1] & 0xff);
        if (marker == 0x4949) {
            bigEndian = false;
        } else if (marker == 0x4D4D) {
            bigEndian = true;
        } else {
            throw new DecodeException(FORMAT_NAME,
                    "not a TIFF: the byte-order mark is neither II nor MM", 0);
        }
        // From here on every read follows the byte order just chosen.
        int version = readU16(2);
        if (version != 42) {
            // Version 43 identifies BigTIFF, which gets its own message.
            String detail = version == 43 ? "BigTIFF (version 43) is not supported"
                    : "not a TIFF: version " + version + ", expected 42";
            throw new DecodeException(FORMAT_NAME, detail, 2);
        }
        long ifdOffset = readU32(4);
        // Below 8 the directory would overlap the header; the + 2 makes sure the 2-byte entry
        // count is inside the file.
        if (ifdOffset < 8 || ifdOffset + 2 > data.length) {
            throw new DecodeException(FORMAT_NAME,
                    "the IFD offset " + ifdOffset + " is outside the file", 4);
        }
        // Only this first directory is parsed; the next-directory pointer after its entries is
        // never followed.
        readIfd((int) ifdOffset);
    }

    /**
     * Each entry is 12 bytes: tag (2), field type (2), value count (4), then the value itself or
     * an offset to it (4).
     */
    private void readIfd(int offset) {
        int entryCount = readU16(offset);
        int entry = offset + 2;
        // Makes every entry read in the loop fall inside the file. For example, 10 entries at
        // offset 8 need 8 + 2 + 120 = 130 bytes.
        if (entry + entryCount * 12L > data.length) {
            throw new DecodeException(FORMAT_NAME,
                    "truncated IFD: " + entryCount + " entries do not fit in the file", offset);
        }
        for (int index = 0; index < entryCount; index++, entry += 12) {
            int tag = readU16(entry);
            int type = readU16(entry + 2);
            long count = readU32(entry + 4);
            // When a tag appears twice, the later entry overwrites the earlier one.
            switch (tag) {
                // readFirstValue gives 0 for an unknown type or a zero count, and checkSupported
                // then rejects a zero size.
                case TAG_IMAGE_WIDTH -> imageWidth = (int) readFirstValue(entry, type, count);
                case TAG_IMAGE_LENGTH -> imageLength = (int) readFirstValue(entry, type, count);
                case TAG_BITS_PER_SAMPLE -> bitsPerSample = toIntArray(readValues(entry, type, count));
                case TAG_COMPRESSION -> compression = (int) readFirstValue(entry, type, count);
                case TAG_PHOTOMETRIC -> photometric = (int) readFirstValue(entry, type, count);
                case TAG_FILL_ORDER -> fillOrder = (int) readFirstValue(entry, type, count);
                case TAG_STRIP_OFFSETS -> stripOffsets = readValues(entry, type, count);
                case TAG_SAMPLES_PER_PIXEL -> samplesPerPixel = (int) readFirstValue(entry, type, count);
                case TAG_ROWS_PER_STRIP -> rowsPerStrip = (int) readFirstValue(entry, type, count);
                case TAG_STRIP_BYTE_COUNTS -> stripByteCounts = readValues(entry, type, count);
                case TAG_PLANAR_CONFIG -> planarConfig = (int) readFirstValue(entry, type, count);
                case TAG_T4_OPTIONS -> t4Options = readFirstValue(entry, type, count);
                case TAG_T6_OPTIONS -> t6Options = readFirstValue(entry, type, count);
                case TAG_PREDICTOR -> predictor = (int) readFirstValue(entry, type, count);
                case TAG_COLOR_MAP -> colorMap = toIntArray(readValues(entry, type, count));
                // Only the first SampleFormat value is looked at, and only the floating-point
                // value leads to a rejection; all other values are ignored.
                case TAG_SAMPLE_FORMAT -> {
                    if (readFirstValue(entry, type, count) == SAMPLE_FORMAT_FLOAT) {
                        throw new DecodeException(FORMAT_NAME,
                                "floating-point samples are not supported", entry);
                    }
                }
                // The mere presence of TileWidth rejects the file; no other tile tag is read.
                case TAG_TILE_WIDTH -> throw new DecodeException(FORMAT_NAME,
                        "tiled TIFF is not supported (strips only)", entry);
                // ExtraSamples values are kept in sampleFormats for hasAlpha.
                case TAG_EXTRA_SAMPLES -> sampleFormats = toIntArray(readValues(entry, type, count));
                default -> {
                    // tags this decoder does not consume need no handling
                }
            }
        }
    }

    /**
     * The value of an IFD entry - the value field inlined in the entry itself when it fits, the
     * offset it points at otherwise.
     */
    private long[] readValues(int entry, int type, long count) {
        // Byte size of one value for TIFF field types 1 to 12; any other type gives 0, and the
        // method returns an empty array.
        int unit = switch (type) {
            case 1, 2, 6, 7 -> 1;          // BYTE, ASCII, SBYTE, UNDEFINED
            case 3, 8 -> 2;                // SHORT, SSHORT
            case 4, 9, 11 -> 4;            // LONG, SLONG, FLOAT
            case 5, 10, 12 -> 8;           // RATIONAL, SRATIONAL, DOUBLE
            default -> 0;
        };
        // count comes from readU32 and so is never negative; count 0 gives an empty array. The
        // upper bound keeps count * unit within int range, so the int casts below stay valid.
        if (unit == 0 || count <= 0 || count > Integer.MAX_VALUE / Math.max(1, unit)) {
            return new long[0];
        }
        long byteCount = count * unit;
        int valueOffset;
        // Values of up to four bytes sit inline in the entry's last four bytes; longer ones are at
        // the offset stored there. For example, two SHORTs (4 bytes) are inline, while three
        // SHORTs (6 bytes) use the offset.
        if (byteCount <= 4) {
            valueOffset = entry + 8;
        } else {
            long pointer = readU32(entry + 8);
            // Inline values were already bounds-checked with the whole directory; only out-of-line
            // values need this check.
            if (pointer + byteCount > data.length) {
                throw new DecodeException(FORMAT_NAME,
                        "an IFD field points past the end of the file", entry);
            }
            valueOffset = (int) pointer;
        }
        long[] values = new long[(int) count];
        for (int index = 0; index < values.length; index++) {
            int p = valueOffset + index * unit;
            // Signed types are read as unsigned. For 8-byte types only the first four bytes of
            // each value are read, which is the numerator of a RATIONAL.
            values[index] = switch (unit) {
                case 1 -> data[p] & 0xff;
                case 2 -> readU16(p);
                default -> readU32(p);
            };
        }
        return values;
    }

    /**
     * Returns 0 when the entry produced no values.
     */
    private long readFirstValue(int entry, int type, long count) {
        long[] values = readValues(entry, type, count);
        return values.length > 0 ? values[0] : 0;
    }

    private static int[] toIntArray(long[] values) {
        int[] out = new int[values.length];
        for (int index = 0; index < values.length; index++) {
            // A narrowing cast that keeps the low 32 bits of each value.
            out[index] = (int) values[index];
        }
        return out;
    }

    // ---------------------------------------------------------------- support gate

    private void checkSupported() {
        // A missing ImageWidth or ImageLength tag leaves the field at 0 and lands here.
        if (imageWidth <= 0 || imageLength <= 0) {
            throw new DecodeException(FORMAT_NAME,
                    "the image is " + imageWidth + "x" + imageLength, -1);
        }
        // The product is taken in long so it cannot overflow; for example, 10000 x 10000 =
        // 100,000,000 is over the limit.
        if ((long) imageWidth * imageLength > MAX_PIXELS) {
            throw new DecodeException(FORMAT_NAME, "the image is " + imageWidth + "x" + imageLength
                    + ", over the " + MAX_PIXELS + "-pixel limit", -1);
        }
        // StripByteCounts is optional, but StripOffsets is required.
        if (stripOffsets == null || stripOffsets.length == 0) {
            throw new DecodeException(FORMAT_NAME, "no StripOffsets tag: the file has no pixel data", -1);
        }
        if (planarConfig != 1) {
            throw new DecodeException(FORMAT_NAME,
                    "separate planar configuration is not supported (chunky only)", -1);
        }
        if (samplesPerPixel < 1 || samplesPerPixel > 4) {
            throw new DecodeException(FORMAT_NAME,
                    samplesPerPixel + " samples per pixel is outside the supported 1..4", -1);
        }
        // Arrays.copyOf fills the new slots with 0, and the loop turns them into 1. For example,
        // the default {1} with two samples per pixel becomes {1, 1}.
        if (bitsPerSample.length < samplesPerPixel) {
            // pad a short BitsPerSample list to one entry per sample, missing entries as 1
            bitsPerSample = Arrays.copyOf(bitsPerSample, samplesPerPixel);
            for (int index = 0; index < bitsPerSample.length; index++) {
                if (bitsPerSample[index] == 0) {
                    bitsPerSample[index] = 1;
                }
            }
        }
        // Every sample must share one depth, because all later code takes bitsPerSample[0] as the
        // depth of each sample.
        int depth = bitsPerSample[0];
        for (int bits : bitsPerSample) {
            if (bits != depth) {
                throw new DecodeException(FORMAT_NAME,
                        "samples of differing bit depths are not supported", -1);
            }
        }
        if (depth != 1 && depth != 4 && depth != 8 && depth != 16) {
            throw new DecodeException(FORMAT_NAME, depth + " bits per sample is not 1, 4, 8 or 16", -1);
        }
        // Three or more samples default to RGB (2); fewer default to BlackIsZero (1).
        if (photometric < 0) {
            photometric = samplesPerPixel >= 3 ? 2 : 1; // absent tag: guess from the sample count
        }
        // What passes is 0 WhiteIsZero, 1 BlackIsZero, 2 RGB and 3 palette, which are the cases
        // toRasterImage handles.
        if (photometric > 3) {
            throw new DecodeException(FORMAT_NAME, "photometric interpretation " + photometric
                    + " (transparency mask, CMYK, YCbCr or CIELab) is not supported", -1);
        }
        // A palette needs 3 * 2^depth entries, for example 768 at depth 8; toRasterImage indexes
        // the map without bounds checks.
        if (photometric == 3 && (colorMap == null || colorMap.length < 3 * (1 << depth))) {
            throw new DecodeException(FORMAT_NAME, "a palette image with no usable ColorMap", -1);
        }
        if (photometric == 2 && samplesPerPixel < 3) {
            throw new DecodeException(FORMAT_NAME,
                    "an RGB image with only " + samplesPerPixel + " samples per pixel", -1);
        }
        if (predictor != 1 && predictor != 2) {
            throw new DecodeException(FORMAT_NAME,
                    "predictor " + predictor + " is not 1 (none) or 2 (horizontal differencing)", -1);
        }
        // undoPredictor handles only 8- and 16-bit samples, so 1- and 4-bit samples with predictor
        // 2 are rejected here.
        if (predictor == 2 && depth != 8 && depth != 16) {
            throw new DecodeException(FORMAT_NAME,
                    "horizontal differencing needs 8- or 16-bit samples, not " + depth, -1);
        }
        // Zero, or a large count turned negative by the int cast, means one strip covering the
        // whole image.
        if (rowsPerStrip <= 0) {
            rowsPerStrip = imageLength; // the whole image in one strip
        }
    }

    // ---------------------------------------------------------------- strip assembly

    /** Decodes every strip into one raw buffer of decoded rows, {@code bytesPerRow} bytes apart. */
    private byte[] assemblePixels() {
        // Row r of the image starts at r * bytesPerRow in the assembled buffer; toRasterImage
        // relies on the same stride.
        int bytesPerRow = bytesPerRow();
        // multiplyExact throws on int overflow, and decode turns that into a DecodeException.
        byte[] pixels = new byte[Math.multiplyExact(bytesPerRow, imageLength)];
        int strip = 0;
        // Stops when either the strips or the rows run out. Missing strips leave zero rows, and
        // extra strips are ignored.
        for (int row = 0; strip < stripOffsets.length && row < imageLength; strip++) {
            // The last strip may be short. For example, 100 rows at 16 per strip give 7 strips,
            // and the last one holds 4 rows.
            int rowsInStrip = Math.min(rowsPerStrip, imageLength - row);
            byte[] stripData = readStrip(strip);
            byte[] decoded = switch (compression) {
                case COMPRESSION_NONE -> stripData;
                case COMPRESSION_CCITT_RLE, COMPRESSION_CCITT_T4, COMPRESSION_CCITT_T6 ->
                        decodeCcitt(stripData, rowsInStrip, bytesPerRow);
                case COMPRESSION_LZW ->
                        inflateStrip(stripData, true, rowsInStrip * bytesPerRow);
                case COMPRESSION_DEFLATE, COMPRESSION_DEFLATE_OLD ->
                        inflateStrip(stripData, false, rowsInStrip * bytesPerRow);
                case COMPRESSION_PACKBITS -> unpackBits(stripData, rowsInStrip * bytesPerRow);
                // Compression values 6 and 7 are the JPEG schemes, so they get an extra note in
                // the message.
                default -> throw new DecodeException(FORMAT_NAME, "compression "
                        + compression + " is not supported"
                        + (compression == 7 || compression == 6 ? " (JPEG-in-TIFF)" : ""), -1);
            };
            // At most this strip's share of the buffer is copied: short output leaves zeros and
            // longer output is cut off.
            System.arraycopy(decoded, 0, pixels, row * bytesPerRow,
                    Math.min(decoded.length, rowsInStrip * bytesPerRow));
            row += rowsInStrip;
        }
        // The swap must come before undoPredictor and readSample, which both read 16-bit pairs
        // high byte first. For example, bytes 0x34 0x12 become 0x12 0x34, which is 0x1234.
        if (!bigEndian && bitsPerSample[0] == 16) {
            // 16-bit samples stored in II order are put into the big-endian pairs read below
            for (int index = 0; index + 1 < pixels.length; index += 2) {
                byte low = pixels[index];
                pixels[index] = pixels[index + 1];
                pixels[index + 1] = low;
            }
        }
        // Runs after the byte swap, so the differences are added as true 16-bit values.
        if (predictor == 2) {
            undoPredictor(pixels, bytesPerRow);
        }
        if (fillOrder == 2 && compression != COMPRESSION_CCITT_RLE
                && compression != COMPRESSION_CCITT_T4 && compression != COMPRESSION_CCITT_T6) {
            // FillOrder 2 stores each byte bit-reversed; CCITT output is left as decoded
            for (int index = 0; index < pixels.length; index++) {
                // Integer.reverse moves bit 0 to bit 31, and >>> 24 brings the reversed byte down.
                // For example, 0x01 becomes 0x80.
                pixels[index] = (byte) (Integer.reverse(pixels[index] & 0xff) >>> 24);
            }
        }
        return pixels;
    }

    /** Bytes per decoded row - samples are packed to the byte within one strip. */
    private int bytesPerRow() {
        // Computed in long so a wide RGB row cannot overflow. For example, width 10 at 1 bit gives
        // 10 bits, rounded up to 2 bytes, and width 5 with 3 samples at 16 bits gives 240 bits,
        // which is 30 bytes.
        long bitsPerRow = (long) imageWidth * samplesPerPixel * bitsPerSample[0];
        return (int) ((bitsPerRow + 7) / 8);
    }

    private byte[] readStrip(int strip) {
        long offset = stripOffsets[strip];
        // Without a byte count for this strip, the strip runs to the end of the file.
        long length = stripByteCounts != null && strip < stripByteCounts.length
                ? stripByteCounts[strip]
                : data.length - offset;
        if (offset < 0 || offset > data.length) {
            throw new DecodeException(FORMAT_NAME,
                    "strip " + strip + " starts at " + offset + ", outside the file", -1);
        }
        // The length is clipped to the end of the file; a strip starting exactly at the end, or
        // with a non-positive count, is empty.
        long available = Math.min(length, data.length - offset);
        if (available <= 0) {
            return new byte[0];
        }
        return Arrays.copyOfRange(data, (int) offset, (int) (offset + available));
    }

    /**
     * expected is the byte count of this strip's rows; empty codec output is treated as a failure
     * rather than as an all-zero strip.
     */
    private byte[] inflateStrip(byte[] stripData, boolean lzw, int expected) {
        // each strip is inflated on its own, to the byte count its rows need
        DecodeResult result = FlateLzwCodec.decodeImage(lzw, ByteSpan.of(stripData), true, 1, 1, 8,
                imageWidth, expected);
        byte[] out = result.getData();
        if (out.length == 0) {
            throw new DecodeException(FORMAT_NAME,
                    (lzw ? "LZW" : "Deflate") + " decompression produced nothing", -1);
        }
        return out;
    }

    private byte[] decodeCcitt(byte[] stripData, int rowsInStrip, int bytesPerRow) {
        // Group 3 takes the mode from bit 0 of T4Options, Group 4 uses -1, and compression 2 uses
        // 0.
        int fillMode = switch (compression) {
            case COMPRESSION_CCITT_T4 -> (t4Options & 1) != 0 ? 1 : 0;
            case COMPRESSION_CCITT_T6 -> -1;
            default -> 0;
        };
        long options = compression == COMPRESSION_CCITT_T6 ? t6Options : t4Options;
        // True for compression 2, or when bit 2 of the applicable options tag is set.
        boolean twoDimensional = compression == COMPRESSION_CCITT_RLE || (options & 4) != 0;
        // photometric 0 (WhiteIsZero) asks the reader to invert the decoded bits
        boolean invert = photometric == 0;
        ScanlineDecoder decoder = Group4Codec.newReader(ByteSpan.of(stripData), imageWidth,
                rowsInStrip, fillMode, compression == COMPRESSION_CCITT_T4, twoDimensional, invert,
                imageWidth, rowsInStrip);
        // A null reader means Group4Codec refused the width and height it was given.
        if (decoder == null) {
            throw new DecodeException(FORMAT_NAME, "the CCITT geometry is unusable", -1);
        }
        // try-with-resources closes the reader even when getRow throws.
        try (decoder) {
            byte[] out = new byte[rowsInStrip * bytesPerRow];
            for (int row = 0; row < rowsInStrip; row++) {
                ByteSpan rowBytes = decoder.getRow(row);
                // A null or empty row ends the strip early, and the remaining rows stay zero.
                if (rowBytes == null || rowBytes.getLength() == 0) {
                    break;
                }
                // copy the decoded row, cut to the TIFF row length
                int usable = Math.min(bytesPerRow, rowBytes.getLength());
                for (int column = 0; column < usable; column++) {
                    out[row * bytesPerRow + column] = (byte) rowBytes.get(column);
                }
            }
            return out;
        }
    }

    /** PackBits decompression (TIFF compression 32773). */
    private static byte[] unpackBits(byte[] stripData, int expected) {
        // expected only sizes the buffer; the output can be longer or shorter, and assemblePixels
        // trims or zero-fills it.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, expected));
        int p = 0;
        while (p < stripData.length) {
            int header = stripData[p++] & 0xff;
            if (header == 128) {
                continue; // -128 is a no-op
            }
            if (header < 128) {
                int count = header + 1; // literal run
                out.write(stripData, p, Math.min(count, stripData.length - p));
                p += count;
            } else {
                // A repeat header with no byte after it ends decoding.
                if (p >= stripData.length) {
                    break;
                }
                byte repeated = stripData[p++];
                for (int copy = 0; copy < 257 - header; copy++) {
                    out.write(repeated);
                }
            }
        }
        return out.toByteArray();
    }

    /** Undoes horizontal differencing (predictor 2) row by row, in place. */
    private void undoPredictor(byte[] pixels, int bytesPerRow) {
        // Works left to right, so each sample adds a neighbour already restored.
        int depth = bitsPerSample[0];
        int pixelStride = samplesPerPixel;
        for (int row = 0; row < imageLength; row++) {
            int rowStart = row * bytesPerRow;
            if (depth == 8) {
                // Each byte adds the same sample of the previous pixel, pixelStride bytes back,
                // and byte addition wraps modulo 256. For example, the one-sample row 10, 5, 250
                // becomes 10, 15, 9.
                for (int column = pixelStride; column < bytesPerRow; column++) {
                    pixels[rowStart + column] += pixels[rowStart + column - pixelStride];
                }
            } else {                                   // 16-bit samples, big-endian pairs
                // The previous pixel is 2 * samplesPerPixel bytes back, and the sum is masked to
                // 16 bits, so 0xFFFF + 2 becomes 1.
                for (int column = 2 * pixelStride; column + 1 < bytesPerRow; column += 2) {
                    int left = ((pixels[rowStart + column - 2 * pixelStride] & 0xff) << 8)
                            | (pixels[rowStart + column - 2 * pixelStride + 1] & 0xff);
                    int cur = ((pixels[rowStart + column] & 0xff) << 8)
                            | (pixels[rowStart + column + 1] & 0xff);
                    int sum = (cur + left) & 0xffff;
                    pixels[rowStart + column] = (byte) (sum >> 8);
                    pixels[rowStart + column + 1] = (byte) sum;
                }
            }
        }
    }

    // ---------------------------------------------------------------- pixel conversion

    /** Packs the decoded rows to 8-bit samples, converting to RGB(A) with the photometric interpretation. */
    private RasterImage toRasterImage(byte[] pixels) {
        boolean hasAlpha = hasAlpha();
        // Gray, bilevel and palette images are expanded to three equal or looked-up channels too,
        // so the output is always RGB or RGBA.
        int outChannels = hasAlpha ? 4 : 3;
        // The width * height product fits in int because checkSupported capped it at MAX_PIXELS;
        // the multiply by channels is checked.
        byte[] out = new byte[Math.multiplyExact(imageWidth * imageLength, outChannels)];
        int bytesPerRow = bytesPerRow();
        int depth = bitsPerSample[0];
        // The largest raw sample value, for example 15 at depth 4 or 1 at depth 1.
        int maxValue = (1 << depth) - 1;
        for (int row = 0; row < imageLength; row++) {
            int rowStart = row * bytesPerRow;
            for (int x = 0; x < imageWidth; x++) {
                int destination = (row * imageWidth + x) * outChannels;
                // Chunky layout puts a pixel's samples next to each other, starting at sample x *
                // samplesPerPixel of the row.
                int s0 = readSample(pixels, rowStart, x * samplesPerPixel, depth);
                switch (photometric) {
                    case 2 -> { // RGB
                        out[destination] = (byte) scaleTo8Bit(s0, depth);
                        out[destination + 1] = (byte) scaleTo8Bit(
                                readSample(pixels, rowStart, x * samplesPerPixel + 1, depth), depth);
                        out[destination + 2] = (byte) scaleTo8Bit(
                                readSample(pixels, rowStart, x * samplesPerPixel + 2, depth), depth);
                    }
                    case 3 -> { // palette: the ColorMap holds 16-bit RGB, red then green then blue
                        int entries = 1 << depth;
                        int index = Math.min(s0, entries - 1);
                        // The map holds 16-bit values, and >> 8 keeps the high byte. At depth 8
                        // there are 256 entries, so the green for index 5 is colorMap[261].
                        out[destination] = (byte) (colorMap[index] >> 8);
                        out[destination + 1] = (byte) (colorMap[entries + index] >> 8);
                        out[destination + 2] = (byte) (colorMap[2 * entries + index] >> 8);
                    }
                    default -> { // bilevel / gray
                        boolean whiteIsZero = photometric == 0;
                        // WhiteIsZero is inverted before scaling. For example, a 1-bit sample 0
                        // becomes 1 and then 255, which is white.
                        int value = whiteIsZero ? scaleTo8Bit(maxValue - Math.min(s0, maxValue), depth)
                                : scaleTo8Bit(s0, depth);
                        out[destination] = (byte) value;
                        out[destination + 1] = (byte) value;
                        out[destination + 2] = (byte) value;
                    }
                }
                if (hasAlpha) {
                    // Alpha is taken from the last sample of each pixel.
                    out[destination + 3] = (byte) scaleTo8Bit(
                            readSample(pixels, rowStart, x * samplesPerPixel + samplesPerPixel - 1, depth),
                            depth);
                }
            }
        }
        return new RasterImage(imageWidth, imageLength, outChannels, out);
    }

    private boolean hasAlpha() {
        // In TIFF, ExtraSamples 1 means associated alpha and 2 means unassociated alpha; only the
        // first value is checked.
        if (sampleFormats == null || sampleFormats.length == 0) {
            return false;
        }
        // a gray image needs a second sample to hold alpha, RGB a fourth
        int baseSamples = photometric == 2 ? 3 : 1;
        // For example, gray plus alpha has two samples and RGBA has four, each one more than the
        // base.
        return (sampleFormats[0] == 1 || sampleFormats[0] == 2) && samplesPerPixel > baseSamples;
    }

    /** Reads one packed sample, MSB-first, to its raw integer value. */
    private static int readSample(byte[] pixels, int rowStart, int sampleIndex, int depth) {
        return switch (depth) {
            case 16 -> {
                int p = rowStart + sampleIndex * 2;
                yield p + 1 < pixels.length ? ((pixels[p] & 0xff) << 8) | (pixels[p + 1] & 0xff) : 0;
            }
            case 8 -> {
                int p = rowStart + sampleIndex;
                yield p < pixels.length ? pixels[p] & 0xff : 0;
            }
            case 4 -> {
                // Two samples per byte, with the even index in the high nibble. For example, index
                // 3 is the low nibble of byte 1.
                int p = rowStart + (sampleIndex >> 1);
                if (p >= pixels.length) {
                    yield 0;
                }
                yield (sampleIndex & 1) == 0 ? (pixels[p] >> 4) & 0xf : pixels[p] & 0xf;
            }
            default -> {
                // Bit 7 holds the first sample of each byte. For example, index 10 is byte 1
                // shifted right by 5.
                int p = rowStart + (sampleIndex >> 3);
                yield p < pixels.length ? (pixels[p] >> (7 - (sampleIndex & 7))) & 1 : 0;
            }
        };
    }

    /** Scales a raw sample of the given bit depth to eight bits. */
    private static int scaleTo8Bit(int value, int depth) {
        // For example, 16-bit 0x1234 keeps 0x12, 4-bit 15 gives 255 and 8 gives 136, and a 1-bit 1
        // gives 255.
        return switch (depth) {
            case 16 -> (value >> 8) & 0xff;
            case 8 -> value & 0xff;
            // bilevel and 4-bit samples take any of their few values - scale linearly
            case 4 -> (value & 0xf) * 255 / 15;
            default -> (value & 1) * 255;
        };
    }

    // ---------------------------------------------------------------- endian-aware reads

    private int readU16(int p) {
        int b0 = data[p] & 0xff;
        int b1 = data[p + 1] & 0xff;
        // For example, bytes 0x2A 0x00 read as 42 in II order and as 10752 in MM order.
        return bigEndian ? (b0 << 8) | b1 : (b1 << 8) | b0;
    }

    /**
     * Kept in long so values of 2^31 and above stay positive.
     */
    private long readU32(int p) {
        long b0 = data[p] & 0xffL;
        long b1 = data[p + 1] & 0xffL;
        long b2 = data[p + 2] & 0xffL;
        long b3 = data[p + 3] & 0xffL;
        return bigEndian ? (b0 << 24) | (b1 << 16) | (b2 << 8) | b3
                : (b3 << 24) | (b2 << 16) | (b1 << 8) | b0;
    }
}
