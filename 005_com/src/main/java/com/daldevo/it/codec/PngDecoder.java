package com.daldevo.it.codec;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Decodes a PNG from bytes into packed interleaved pixels. All five colour types, interlaced or
 * not, and every bit depth from 1 up to 16; 16-bit samples keep their high byte.
 *
 * <p>{@link #decode} answers the full image, packed three bytes a pixel when the file is opaque
 * and four when it is not. {@link #decodeReduced} answers an area average reduced by the given
 * factor on each side.</p>
 *
 * <p>{@code tRNS} is honoured, both the sample it names on greyscale and truecolour and the alpha
 * table it gives a palette. Errors are {@link DecodeException}, with the byte offset where one is
 * known; {@link #tryDecode} answers null on those and nowhere else.</p>
 */
public final class PngDecoder {
    /**
     * The format name for the diagnostics.
     */
    private static final String FORMAT_NAME = "PNG";

    /**
     * The eight bytes a PNG opens with, the big-endian reading of 137 'P' 'N' 'G' 13 10 26 10.
     */
    private static final long PNG_SIGNATURE = 0x89504E470D0A1A0AL;

    /**
     * The most pixels a full decode, or the result of a reduced one, may have.
     */
    private static final long MAX_PIXELS = 64L << 20;

    /**
     * The most source pixels a reduced decode may declare.
     */
    private static final long MAX_REDUCED_PIXELS = MAX_PIXELS * 4;

    private static final int COLOR_GRAY = 0;

    private static final int COLOR_RGB = 2;

    private static final int COLOR_PALETTE = 3;

    private static final int COLOR_GRAY_ALPHA = 4;

    private static final int COLOR_RGBA = 6;

    /**
     * The Adam7 geometry, the start and step of column and row for each of the seven passes.
     */
    private static final int[] ADAM7_X_START = {0, 4, 0, 2, 0, 1, 0};

    private static final int[] ADAM7_Y_START = {0, 0, 4, 0, 2, 0, 1};

    private static final int[] ADAM7_X_STEP = {8, 8, 4, 4, 2, 2, 1};

    private static final int[] ADAM7_Y_STEP = {8, 8, 8, 4, 4, 2, 2};

    private final byte[] data;

    private int width;

    private int height;

    private int bitDepth;

    private int colorType;

    private boolean interlaced;

    private byte[] palette;

    private byte[] paletteAlpha;

    /**
     * The sample values a greyscale or truecolour {@code tRNS} names as transparent.
     */
    private int[] transparentKey;

    private byte[] pixels;

    private int channels;

    private int bytesPerPixel;

    /**
     * The factor each side is reduced by; 1 is the exact decode.
     */
    private final int reduction;

    /**
     * The image, or {@code null} where decoding fails with a {@link DecodeException}.
     */
    public static DecodedImage tryDecode(byte[] input) {
        try {
            return decode(input);
        } catch (DecodeException ex) {
            return null;
        }
    }

    /**
     * The image, 3 packed bytes a pixel when the file is opaque and 4 when it is not.
     *
     * @throws DecodeException if the data is not a decodable PNG
     */
    public static DecodedImage decode(byte[] input) {
        return decodeReduced(input, 1);
    }

    /**
     * The image area-averaged down by {@code reduction} on each side.
     *
     * <p>A reduced decode reads a non-interlaced file scanline by scanline and holds only one
     * source scanline besides the reduced image; an interlaced file cannot be decoded reduced.</p>
     *
     * @param reduction at least 1
     */
    public static DecodedImage decodeReduced(byte[] input, int reduction) {
        if (input == null) {
            throw new DecodeException(FORMAT_NAME, "no data");
        }
        if (reduction < 1) {
            throw new DecodeException(FORMAT_NAME, "reduction " + reduction + " is not at least 1");
        }
        // any other runtime failure on a malformed file is reported as a DecodeException
        try {
            return new PngDecoder(input, reduction).readImage();
        } catch (DecodeException ex) {
            // DecodeException is itself unchecked, so it is passed on first with its own message
            // and offset, and only other runtime failures are rewrapped.
            throw ex;
        } catch (RuntimeException e) {
            throw new DecodeException(FORMAT_NAME, "malformed file: " + e, -1);
        }
    }

    /**
     * A decoded image.
     *
     * @param channels the bytes per pixel, 3 without an alpha byte or 4 with one
     */
    public record DecodedImage(int width, int height, int channels, byte[] pixels) {
    }

    private PngDecoder(byte[] data, int reduction) {
        this.data = data;
        this.reduction = reduction;
    }

    /**
     * Walks the chunks after the signature, collecting the IDAT data, then decodes the pixels.
     */
    private DecodedImage readImage() {
        if (data.length < 8 || readLong(0) != PNG_SIGNATURE) {
            throw new DecodeException(FORMAT_NAME, "not a PNG: the 8-byte signature does not match", 0);
        }
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        boolean sawHeader = false;
        int pos = 8;
        while (pos + 8 <= data.length) {
            int length = readInt(pos);
            // A negative or truncated length ends the chunk walk quietly instead of throwing.
            // Whatever was collected so far is still checked below for IHDR and IDAT. Twelve bytes
            // are the length, the type and the trailing CRC.
            if (length < 0 || pos + 12 + (long) length > data.length) {
                break;
            }
            String type = new String(data, pos + 4, 4, StandardCharsets.US_ASCII);
            int body = pos + 8;
            switch (type) {
                case "IHDR" -> {
                    readHeader(body, length);
                    sawHeader = true;
                }
                case "PLTE" -> {
                    palette = new byte[length];
                    System.arraycopy(data, body, palette, 0, length);
                }
                case "tRNS" -> readTransparency(body, length);
                case "IDAT" -> compressed.write(data, body, length);
                case "IEND" -> {
                    pos = data.length;
                    continue;
                }
                default -> {
                    // other chunks are ignored
                }
            }
            // The four CRC bytes are skipped and not checked.
            pos = body + length + 4;
        }
        if (!sawHeader) {
            throw new DecodeException(FORMAT_NAME, "no IHDR chunk", 8);
        }
        if (compressed.size() == 0) {
            throw new DecodeException(FORMAT_NAME, "no IDAT chunk: the file carries no pixels", 8);
        }
        // A reduced decode returns here, before the full RGBA array is allocated.
        if (reduction > 1) {
            return decodeReducedImage(compressed.toByteArray());
        }
        byte[] raw = inflate(compressed.toByteArray(), estimateInflatedSize());
        // Always RGBA here, whatever the colour type. toImage drops the alpha byte afterwards when
        // all of it is opaque. The cap keeps this in range: 64M pixels times 4 is 268,435,456
        // bytes.
        pixels = new byte[width * height * 4];
        boolean complete = interlaced ? unfilterInterlaced(raw) : unfilterScanlines(raw);
        if (!complete) {
            throw new DecodeException(FORMAT_NAME, "the IDAT data ends short of " + height + " scanlines of " + width + " pixels");
        }
        return toImage();
    }

    private void readHeader(int body, int length) {
        if (length < 13) {
            throw new DecodeException(FORMAT_NAME, "IHDR is " + length + " bytes, it must be 13", body);
        }
        width = readInt(body);
        height = readInt(body + 4);
        bitDepth = data[body + 8] & 0xFF;
        colorType = data[body + 9] & 0xFF;
        int compression = data[body + 10] & 0xFF;
        int filterMethod = data[body + 11] & 0xFF;
        // Only the value 1 means Adam7; any other value is read as non-interlaced.
        interlaced = (data[body + 12] & 0xFF) == 1;
        if (width <= 0 || height <= 0) {
            throw new DecodeException(FORMAT_NAME, "IHDR declares " + width + "x" + height, body);
        }
        if (compression != 0) {
            throw new DecodeException(FORMAT_NAME, "compression method " + compression + " is not deflate", body + 10);
        }
        if (filterMethod != 0) {
            throw new DecodeException(FORMAT_NAME, "filter method " + filterMethod + " is not the standard one", body + 11);
        }
        if (reduction > 1) {
            // a reduced decode caps both the source area and the reduced area
            long reducedWidth = ((long) width + reduction - 1) / reduction;
            long reducedHeight = ((long) height + reduction - 1) / reduction;
            if ((long) width * height > MAX_REDUCED_PIXELS || reducedWidth * reducedHeight > MAX_PIXELS) {
                throw new DecodeException(FORMAT_NAME, "IHDR declares " + width + "x" + height + ", over the limit for a decode reduced by " + reduction, body);
            }
        } else if ((long) width * height > MAX_PIXELS) {
            throw new DecodeException(FORMAT_NAME, "IHDR declares " + width + "x" + height + ", over the " + MAX_PIXELS + "-pixel limit", body);
        }
        channels = switch (colorType) {
            case COLOR_GRAY, COLOR_PALETTE -> 1;
            case COLOR_RGB -> 3;
            case COLOR_GRAY_ALPHA -> 2;
            case COLOR_RGBA -> 4;
            default -> 0;
        };
        if (channels == 0) {
            throw new DecodeException(FORMAT_NAME, "colour type " + colorType + " is not defined", body + 9);
        }
        boolean validDepth = switch (colorType) {
            case COLOR_GRAY -> bitDepth == 1 || bitDepth == 2 || bitDepth == 4 || bitDepth == 8 || bitDepth == 16;
            case COLOR_PALETTE -> bitDepth == 1 || bitDepth == 2 || bitDepth == 4 || bitDepth == 8;
            default -> bitDepth == 8 || bitDepth == 16;
        };
        if (!validDepth) {
            throw new DecodeException(FORMAT_NAME, "bit depth " + bitDepth + " is not allowed with colour type " + colorType, body + 8);
        }
        // the filter step in whole bytes, at least 1 for pixels smaller than a byte
        bytesPerPixel = Math.max(1, channels * bitDepth / 8);
    }

    private void readTransparency(int body, int length) {
        switch (colorType) {
            case COLOR_PALETTE -> {
                paletteAlpha = new byte[length];
                System.arraycopy(data, body, paletteAlpha, 0, length);
            }
            case COLOR_GRAY -> {
                if (length >= 2) {
                    // The key stays at the file's bit depth. writeRow compares it with the raw
                    // sample before any scaling.
                    transparentKey = new int[] {readShort(body)};
                }
            }
            case COLOR_RGB -> {
                if (length >= 6) {
                    transparentKey = new int[] {readShort(body), readShort(body + 2), readShort(body + 4)};
                }
            }
            default -> {
                // no tRNS beside what already carries an alpha byte per sample
            }
        }
    }

    /**
     * True when every scanline was unfiltered; false when the data is too short or a filter byte
     * is unknown.
     */
    private boolean unfilterScanlines(byte[] raw) {
        int rowBytes = rowBytes(width);
        // raw is capped at the estimated size, so this decides whether every scanline and its
        // filter byte arrived. For example, 10 RGB pixels at 8 bits need 31 bytes a row.
        if ((long) (rowBytes + 1) * height > raw.length) {
            return false;
        }
        // Starts zeroed, so the first row's Up, Average and Paeth filters see a zero row above, as
        // the format defines.
        byte[] prev = new byte[rowBytes];
        byte[] cur = new byte[rowBytes];
        int pos = 0;
        for (int y = 0; y < height; y++) {
            int filter = raw[pos++] & 0xFF;
            System.arraycopy(raw, pos, cur, 0, rowBytes);
            pos += rowBytes;
            if (!unfilterRow(filter, cur, prev)) {
                return false;
            }
            writeRow(cur, y, 0, 1, width);
            // The unfiltered row becomes the prior row without a copy. The old prior buffer is
            // overwritten by the next arraycopy.
            byte[] swap = prev;
            prev = cur;
            cur = swap;
        }
        return true;
    }

    /**
     * Seven Adam7 passes, each with its own scanline width and filter history.
     */
    private boolean unfilterInterlaced(byte[] raw) {
        int pos = 0;
        for (int pass = 0; pass < 7; pass++) {
            int passWidth = passCount(width, ADAM7_X_START[pass], ADAM7_X_STEP[pass]);
            int passHeight = passCount(height, ADAM7_Y_START[pass], ADAM7_Y_STEP[pass]);
            // An empty pass contributes no bytes at all, not even filter bytes. For example, in a
            // 1-pixel-wide image every pass starting at column 1 or later is skipped.
            if (passWidth == 0 || passHeight == 0) {
                continue;
            }
            int rowBytes = rowBytes(passWidth);
            // Each pass is filtered as its own image, so its history restarts at zero.
            byte[] prev = new byte[rowBytes];
            byte[] cur = new byte[rowBytes];
            for (int row = 0; row < passHeight; row++) {
                if (pos + 1 + rowBytes > raw.length) {
                    return false;
                }
                int filter = raw[pos++] & 0xFF;
                System.arraycopy(raw, pos, cur, 0, rowBytes);
                pos += rowBytes;
                if (!unfilterRow(filter, cur, prev)) {
                    return false;
                }
                // Row r of a pass lands on image row yStart + r * yStep.
                writeRow(cur, ADAM7_Y_START[pass] + row * ADAM7_Y_STEP[pass], ADAM7_X_START[pass], ADAM7_X_STEP[pass], passWidth);
                byte[] swap = prev;
                prev = cur;
                cur = swap;
            }
        }
        return true;
    }

    /**
     * The PNG averaged over blocks of {@code reduction} by {@code reduction} pixels, inflated one
     * scanline at a time so that only one source scanline and the reduced image are held.
     *
     * <p>Colours are averaged weighted by their alpha, and the alpha is averaged over all pixels of
     * the block.</p>
     */
    private DecodedImage decodeReducedImage(byte[] idat) {
        if (interlaced) {
            throw new DecodeException(FORMAT_NAME, "an interlaced PNG cannot be decoded reduced: Adam7 delivers its pixels in scattered passes, so reading one means holding all " + width + "x" + height);
        }
        // The length is computed in long so a huge width fails here instead of wrapping to a small
        // array.
        long lineLong = ((long) width * channels * bitDepth + 7) / 8;
        if (lineLong > Integer.MAX_VALUE - 16) {
            throw new DecodeException(FORMAT_NAME, "a scanline of " + width + " pixels is too long to hold");
        }
        int rowBytes = (int) lineLong;
        int reducedWidth = (int) (((long) width + reduction - 1) / reduction);
        int reducedHeight = (int) (((long) height + reduction - 1) / reduction);
        byte[] prev = new byte[rowBytes];
        byte[] cur = new byte[rowBytes];
        byte[] rgba = new byte[width * 4];
        // per reduced pixel: the alpha sum, then the alpha-weighted sums of red, green and blue
        long[] sums = new long[reducedWidth * 4];
        int[] count = new int[reducedWidth];
        byte[] reduced = new byte[reducedWidth * reducedHeight * 4];
        boolean hasAlpha = false;
        int reducedRow = 0;
        int inBlock = 0;
        byte[] filterByte = new byte[1];
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(idat);
            for (int y = 0; y < height; y++) {
                if (!inflateFully(inflater, filterByte, 1) || !inflateFully(inflater, cur, rowBytes) || !unfilterRow(filterByte[0] & 0xFF, cur, prev)) {
                    throw new DecodeException(FORMAT_NAME, "the IDAT data ends short of " + height + " scanlines of " + width + " pixels");
                }
                // writeRow always writes into the pixels field, so the field is aimed at the
                // one-row buffer and each row is written as row 0. The finally block clears it
                // again.
                pixels = rgba;
                writeRow(cur, 0, 0, 1, width);
                for (int x = 0; x < width; x++) {
                    int pixel = x * 4;
                    int alpha = rgba[pixel + 3] & 0xFF;
                    // Alpha is judged on the source pixels, so one translucent source pixel keeps
                    // four channels in the result.
                    if (alpha != 0xFF) {
                        hasAlpha = true;
                    }
                    // x / reduction picks the block column. Its four sums start at four times
                    // that.
                    int group = (x / reduction) * 4;
                    sums[group] += alpha;
                    sums[group + 1] += (rgba[pixel] & 0xFF) * (long) alpha;
                    sums[group + 2] += (rgba[pixel + 1] & 0xFF) * (long) alpha;
                    sums[group + 3] += (rgba[pixel + 2] & 0xFF) * (long) alpha;
                    count[x / reduction]++;
                }
                // The last block row may hold fewer than reduction source rows. count records how
                // many pixels each block actually saw. For example, a height of 10 reduced by 4
                // gives blocks of 4, 4 and 2 rows.
                if (++inBlock == reduction || y == height - 1) {
                    storeAveragedRow(reduced, reducedRow * reducedWidth * 4, reducedWidth, sums, count);
                    reducedRow++;
                    Arrays.fill(sums, 0);
                    Arrays.fill(count, 0);
                    inBlock = 0;
                }
                byte[] swap = prev;
                prev = cur;
                cur = swap;
            }
        } finally {
            inflater.end();
            pixels = null;
        }
        if (!hasAlpha) {
            // every pixel was opaque: drop the alpha byte
            byte[] opaque = new byte[reducedWidth * reducedHeight * 3];
            int out = 0;
            for (int p = 0; p < reduced.length; p += 4) {
                opaque[out++] = reduced[p];
                opaque[out++] = reduced[p + 1];
                opaque[out++] = reduced[p + 2];
            }
            return new DecodedImage(reducedWidth, reducedHeight, 3, opaque);
        }
        return new DecodedImage(reducedWidth, reducedHeight, 4, reduced);
    }

    private static void storeAveragedRow(byte[] reduced, int offset, int reducedWidth, long[] sums, int[] count) {
        for (int x = 0; x < reducedWidth; x++) {
            int n = count[x];
            long weight = sums[x * 4];
            int pixel = offset + x * 4;
            // A fully transparent block is left all zero: black with alpha 0.
            if (n == 0 || weight == 0) {
                continue;
            }
            // Colours are weighted by alpha, so transparent pixels lend no colour. For example,
            // red 255 at alpha 255 beside red 0 at alpha 0 gives red 65025/255 = 255 and alpha
            // 255/2 = 127.
            reduced[pixel] = (byte) (sums[x * 4 + 1] / weight);
            reduced[pixel + 1] = (byte) (sums[x * 4 + 2] / weight);
            reduced[pixel + 2] = (byte) (sums[x * 4 + 3] / weight);
            reduced[pixel + 3] = (byte) (weight / n);
        }
    }

    /**
     * Inflates exactly {@code length} bytes into {@code buffer}; false when the data runs out
     * first.
     */
    private static boolean inflateFully(Inflater inflater, byte[] buffer, int length) {
        try {
            int got = 0;
            while (got < length) {
                int produced = inflater.inflate(buffer, got, length - got);
                // With no output, a finished stream, exhausted input or a needed dictionary means
                // no more bytes can come. Any other zero is retried.
                if (produced == 0) {
                    if (inflater.finished() || inflater.needsInput() || inflater.needsDictionary()) {
                        return false;
                    }
                    continue;
                }
                got += produced;
            }
            return true;
        } catch (DataFormatException e) {
            throw new DecodeException(FORMAT_NAME, "the IDAT zlib stream is corrupt: " + e.getMessage());
        }
    }

    private static int passCount(int size, int start, int step) {
        // Ceiling count of positions start, start + step, and so on below size. For example, size
        // 10, start 0, step 8 gives 2 (0 and 8); start 4 gives 1.
        return start >= size ? 0 : (size - start + step - 1) / step;
    }

    /**
     * The bytes of a scanline of {@code w} pixels, sub-byte rows rounded up to whole bytes.
     */
    private int rowBytes(int w) {
        // For example, 10 grey pixels at 1 bit are 10 bits, which rounds up to 2 bytes.
        return (int) (((long) w * channels * bitDepth + 7) / 8);
    }

    /**
     * Reverses one filter in place.
     *
     * @return true if the filter is known
     */
    private boolean unfilterRow(int filter, byte[] cur, byte[] prev) {
        // Filters work on bytes, stepping back a whole pixel, or one byte for sub-byte depths.
        // Byte addition wraps modulo 256, as the format requires.
        int step = bytesPerPixel;
        switch (filter) {
            case 0 -> {
            }
            case 1 -> {
                for (int i = step; i < cur.length; i++) {
                    cur[i] += cur[i - step];
                }
            }
            case 2 -> {
                for (int i = 0; i < cur.length; i++) {
                    cur[i] += prev[i];
                }
            }
            case 3 -> {
                for (int i = 0; i < cur.length; i++) {
                    int a = i >= step ? cur[i - step] & 0xFF : 0;
                    int b = prev[i] & 0xFF;
                    // The average is taken on the unsigned, unwrapped values before adding. For
                    // example, 200 and 100 give 150.
                    cur[i] += (byte) ((a + b) / 2);
                }
            }
            case 4 -> {
                for (int i = 0; i < cur.length; i++) {
                    int a = i >= step ? cur[i - step] & 0xFF : 0;
                    int b = prev[i] & 0xFF;
                    int c = i >= step ? prev[i - step] & 0xFF : 0;
                    cur[i] += (byte) paeth(a, b, c);
                }
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private static int paeth(int a, int b, int c) {
        int p = a + b - c;
        int pa = Math.abs(p - a);
        int pb = Math.abs(p - b);
        int pc = Math.abs(p - c);
        // Ties prefer a, then b, then c; a different order would decode different bytes.
        if (pa <= pb && pa <= pc) {
            return a;
        }
        return pb <= pc ? b : c;
    }

    /**
     * Writes a scanline as RGBA into row {@code y} of the pixels, its pixel {@code i} going to
     * column {@code startX + i * step}.
     */
    private void writeRow(byte[] row, int y, int startX, int step, int count) {
        if (y < 0 || y >= height) {
            return;
        }
        for (int i = 0; i < count; i++) {
            int x = startX + i * step;
            if (x >= width) {
                break;
            }
            int out = (y * width + x) * 4;
            switch (colorType) {
                case COLOR_GRAY -> {
                    int gray = sampleAt(row, i, 0);
                    int value = scaleToByte(gray);
                    pixels[out] = (byte) value;
                    pixels[out + 1] = (byte) value;
                    pixels[out + 2] = (byte) value;
                    // The match uses the full sample, so a 16-bit key must equal all 16 bits.
                    pixels[out + 3] = (byte) (transparentKey != null && gray == transparentKey[0] ? 0 : 0xFF);
                }
                case COLOR_GRAY_ALPHA -> {
                    int value = scaleToByte(sampleAt(row, i, 0));
                    pixels[out] = (byte) value;
                    pixels[out + 1] = (byte) value;
                    pixels[out + 2] = (byte) value;
                    pixels[out + 3] = (byte) scaleToByte(sampleAt(row, i, 1));
                }
                case COLOR_RGB -> {
                    int red = sampleAt(row, i, 0);
                    int green = sampleAt(row, i, 1);
                    int blue = sampleAt(row, i, 2);
                    pixels[out] = (byte) scaleToByte(red);
                    pixels[out + 1] = (byte) scaleToByte(green);
                    pixels[out + 2] = (byte) scaleToByte(blue);
                    pixels[out + 3] = (byte) (transparentKey != null && red == transparentKey[0]
                            && green == transparentKey[1] && blue == transparentKey[2] ? 0 : 0xFF);
                }
                case COLOR_PALETTE -> {
                    int index = sampleAt(row, i, 0);
                    // An index outside the palette leaves the colour bytes as they are. Only the
                    // alpha is still written.
                    if (palette != null && index * 3 + 2 < palette.length) {
                        pixels[out] = palette[index * 3];
                        pixels[out + 1] = palette[index * 3 + 1];
                        pixels[out + 2] = palette[index * 3 + 2];
                    }
                    // Entries past the end of the alpha table are opaque.
                    pixels[out + 3] = (byte) (paletteAlpha != null && index < paletteAlpha.length
                            ? paletteAlpha[index] & 0xFF : 0xFF);
                }
                // This is RGBA, the only colour type left after readHeader.
                default -> {
                    pixels[out] = (byte) scaleToByte(sampleAt(row, i, 0));
                    pixels[out + 1] = (byte) scaleToByte(sampleAt(row, i, 1));
                    pixels[out + 2] = (byte) scaleToByte(sampleAt(row, i, 2));
                    pixels[out + 3] = (byte) scaleToByte(sampleAt(row, i, 3));
                }
            }
        }
    }

    /**
     * One sample of the pixel at the file's bit depth, 0 past the end of the row.
     */
    private int sampleAt(byte[] row, int pixel, int channel) {
        int sample = pixel * channels + channel;
        if (bitDepth == 8) {
            return sample < row.length ? row[sample] & 0xFF : 0;
        }
        if (bitDepth == 16) {
            int pos = sample * 2;
            return pos + 1 < row.length ? ((row[pos] & 0xFF) << 8) | (row[pos + 1] & 0xFF) : 0;
        }
        // sub-byte samples do not cross byte borders
        int bitPos = sample * bitDepth;
        int byteAt = bitPos >> 3;
        if (byteAt >= row.length) {
            return 0;
        }
        int shift = 8 - bitDepth - (bitPos & 7);
        return (row[byteAt] >> shift) & ((1 << bitDepth) - 1);
    }

    /**
     * Scales a sample to 8 bits: sub-byte values are stretched to the full range, 16-bit keeps its
     * high byte.
     */
    private int scaleToByte(int v) {
        return switch (bitDepth) {
            // Each factor is 255 divided by the largest sample value: 1, 3 and 15 all map to 255.
            case 1 -> v * 255;
            case 2 -> v * 85;
            case 4 -> v * 17;
            case 8 -> v;
            case 16 -> v >> 8;
            default -> v;
        };
    }

    private DecodedImage toImage() {
        boolean hasAlpha = false;
        // One alpha byte other than 255 keeps four channels for the whole image.
        for (int i = 3; i < pixels.length; i += 4) {
            if ((pixels[i] & 0xFF) != 255) {
                hasAlpha = true;
                break;
            }
        }
        if (hasAlpha) {
            return new DecodedImage(width, height, 4, pixels);
        }
        byte[] opaque = new byte[width * height * 3];
        int out = 0;
        for (int p = 0; p < pixels.length; p += 4) {
            opaque[out++] = pixels[p];
            opaque[out++] = pixels[p + 1];
            opaque[out++] = pixels[p + 2];
        }
        return new DecodedImage(width, height, 3, opaque);
    }

    /**
     * The inflated size the header implies: one filter byte plus the row bytes per scanline,
     * summed over the passes when interlaced, capped below {@code Integer.MAX_VALUE}.
     */
    private int estimateInflatedSize() {
        long size = 0;
        if (!interlaced) {
            size = (long) height * (1 + rowBytes(width));
        } else {
            for (int pass = 0; pass < 7; pass++) {
                int passWidth = passCount(width, ADAM7_X_START[pass], ADAM7_X_STEP[pass]);
                int passHeight = passCount(height, ADAM7_Y_START[pass], ADAM7_Y_STEP[pass]);
                if (passWidth > 0 && passHeight > 0) {
                    size += (long) passHeight * (1 + rowBytes(passWidth));
                }
            }
        }
        // The cap keeps the cast to int in range. A stream that inflates to more than this is cut
        // off.
        return (int) Math.min(size, Integer.MAX_VALUE - 8);
    }

    /**
     * Inflates at most {@code expectedSize} bytes, stopping early where the stream ends or needs
     * more input or a dictionary.
     */
    static byte[] inflate(byte[] source, int expectedSize) {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(source);
            // This is only the starting capacity: the smaller of the expected size and four times
            // the compressed size, with at least 1024.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.min(expectedSize, Math.max(1024L, (long) source.length * 4)));
            byte[] buffer = new byte[16_384];
            // Output stops at expectedSize, so inflated bytes past the last scanline are never
            // produced.
            while (!inflater.finished() && out.size() < expectedSize) {
                int produced = inflater.inflate(buffer, 0, Math.min(buffer.length, expectedSize - out.size()));
                if (produced == 0) {
                    // Without more input or a dictionary nothing further can come, so the short
                    // result is returned. unfilter then reports it as incomplete.
                    if (inflater.needsInput() || inflater.needsDictionary()) {
                        // no more output can come from what is there
                        break;
                    }
                    continue;
                }
                out.write(buffer, 0, produced);
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            throw new DecodeException(FORMAT_NAME, "the IDAT zlib stream is corrupt: " + e.getMessage());
        } finally {
            inflater.end();
        }
    }

    /**
     * Big-endian reading of eight bytes.
     */
    private long readLong(int pos) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (data[pos + i] & 0xFF);
        }
        return value;
    }

    private int readInt(int pos) {
        return ((data[pos] & 0xFF) << 24) | ((data[pos + 1] & 0xFF) << 16) | ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
    }

    private int readShort(int pos) {
        return ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
    }
}
