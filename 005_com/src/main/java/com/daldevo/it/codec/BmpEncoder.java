package com.daldevo.it.codec;

import java.util.HashMap;
import java.util.Map;

/**
 * Writes pixels as an uncompressed {@code BMP} (device independent bitmap) file: indexed at 1, 4 or 8
 * bits per pixel, 24-bit RGB, or 32-bit with alpha.
 *
 * <p>Pixels with any alpha below full opacity take the 32-bit form. Otherwise, with {@link
 * EncodeOptions#quantize()} set, grey art using 16 levels or fewer and colour art using 256 colours or
 * fewer is indexed; the rest is written as 24-bit RGB, and unquantized grey as 8-bit grey.
 */
public final class BmpEncoder {

    /** The size of the file header. */
    private static final int FILE_HEADER_SIZE = 14;

    /** The size of a {@code BITMAPINFOHEADER}. */
    private static final int INFO_HEADER_SIZE = 40;

    /** The size of a {@code BITMAPV4HEADER}, which the 32-bit form needs for its channel masks. */
    private static final int V4_HEADER_SIZE = 108;

    /** {@code BI_RGB}: no compression. */
    private static final int BI_RGB = 0;

    /** {@code BI_BITFIELDS}: explicit channel masks. */
    private static final int BI_BITFIELDS = 3;

    /** {@code LCS_sRGB}. */
    private static final int LCS_SRGB = 0x73524742;

    /**
     * @param quantize        whether a small palette is worth finding
     * @param pixelsPerMeter  the resolution written for both axes; 0 leaves it unset
     */
    public record EncodeOptions(boolean quantize, int pixelsPerMeter) {

    }

    private BmpEncoder() {
        throw new AssertionError("No instances");
    }

    /**
     * Encodes {@code width * height * components} bytes of grey, RGB or RGBA pixels.
     *
     * @param pixels     row major, top row first
     * @param width      the image width
     * @param height     the image height
     * @param components         {@code 1} for grey, {@code 3} for {@code R,G,B} and {@code 4} for
     *                           {@code R,G,B,A}
     * @param options            the quantize choice and the resolution stamp
     * @return the {@code .bmp} bytes
     */
    public static byte[] encode(byte[] pixels, int width, int height, int components,
                                EncodeOptions options) {
        if (pixels == null || options == null) {
            throw new IllegalArgumentException("pixels and options are required");
        }
        if (width < 1 || height < 1) {
            throw new IllegalArgumentException("dimensions must be positive: " + width + "x" + height);
        }
        if (components != 1 && components != 3 && components != 4) {
            throw new IllegalArgumentException("components must be 1, 3 or 4, not " + components);
        }
        // The product is compared as a long, so an oversized image is refused instead of wrapping
        // to a match. Passing this check also keeps width * height within int range below.
        if ((long) width * height * components != pixels.length) {
            throw new IllegalArgumentException("a " + width + "x" + height + "x" + components
                    + " image has " + ((long) width * height * components)
                    + " bytes, not " + pixels.length);
        }
        if (options.pixelsPerMeter() < 0) {
            throw new IllegalArgumentException("pixels per meter must not be negative");
        }
        int pixelCount = width * height;

        // Art with any pixel that is not fully opaque keeps its alpha in the 32 bit form.
        boolean opaque = true;
        if (components == 4) {
            // Alpha is every fourth byte from index 3. A single pixel below 0xFF sends the whole
            // image to the 32-bit form.
            for (int i = 3; i < pixels.length; i += 4) {
                if (pixels[i] != (byte) 0xFF) {
                    opaque = false;
                    break;
                }
            }
        }
        if (!opaque) {
            return encode32(pixels, width, height, options.pixelsPerMeter());
        }

        // Grey pixels index a 256 level grey ramp, cut down to the levels in use when quantizing finds
        // 16 or fewer. RGB art is opaque here, because the alpha-carrying source took the 32 bit form.
        int[] palette = null;
        byte[] indices = null;
        if (components == 1) {
            // Unquantized grey always keeps all 256 ramp entries, so it is written at 8 bits.
            palette = new int[256];
            for (int i = 0; i < 256; i++) {
                palette[i] = i << 16 | i << 8 | i;
            }
            indices = new byte[pixelCount];
            for (int i = 0; i < pixelCount; i++) {
                indices[i] = pixels[i];
            }
            if (options.quantize()) {
                int[][] reduced = buildPalette(indices);
                if (reduced != null) {
                    palette = reduced[0];
                    int[] remap = reduced[1];
                    for (int i = 0; i < pixelCount; i++) {
                        // The old index is the grey level itself, read unsigned.
                        indices[i] = (byte) remap[indices[i] & 0xFF];
                    }
                }
            }
        } else if (options.quantize()) {
            // Colours get indices in order of first appearance. A 257th distinct colour abandons
            // the palette: indices becomes null, palette stays null, and the image falls back to
            // 24 bits.
            Map<Integer, Integer> seen = new HashMap<>();
            int[] colors = new int[256];
            indices = new byte[pixelCount];
            int p = 0;
            for (int i = 0; i < pixelCount; i++, p += components) {
                // Only R, G and B are read. With four components the alpha is all 0xFF at this
                // point and is dropped.
                int rgb = (pixels[p] & 0xFF) << 16 | (pixels[p + 1] & 0xFF) << 8 | (pixels[p + 2] & 0xFF);
                Integer index = seen.get(rgb);
                if (index == null) {
                    if (seen.size() == 256) {
                        indices = null;
                        break;
                    }
                    index = seen.size();
                    colors[index] = rgb;
                    seen.put(rgb, index);
                }
                // Indices 128 to 255 are stored as negative bytes, and encodeIndexed reads them
                // back with & 0xFF.
                indices[i] = (byte) (int) index;
            }
            if (indices != null) {
                palette = new int[seen.size()];
                System.arraycopy(colors, 0, palette, 0, palette.length);
            }
        }
        if (palette != null) {
            return encodeIndexed(indices, palette, width, height, options.pixelsPerMeter());
        }
        return encode24(pixels, width, height, components, options.pixelsPerMeter());
    }

    /**
     * Finds the 16 colors or fewer {@code indices} use, compacted into the low slots, or {@code null}
     * when they use more.
     *
     * @return the compact palette and the old index to compact index map, or {@code null}
     */
    private static int[][] buildPalette(byte[] indices) {
        boolean[] used = new boolean[256];
        for (byte index : indices) {
            used[index & 0xFF] = true;
        }
        int active = 0;
        for (boolean flag : used) {
            active += flag ? 1 : 0;
        }
        if (active > 16) {
            return null;
        }
        int[] palette = new int[active];
        int[] remap = new int[256];
        int at = 0;
        for (int i = 0; i < 256; i++) {
            if (used[i]) {
                palette[at] = i << 16 | i << 8 | i;
                remap[i] = at++;
            }
        }
        return new int[][] {palette, remap};
    }

    private static byte[] encodeIndexed(byte[] indices, int[] palette, int width, int height,
                                        int pixelsPerMeter) {
        // 1 or 2 colours give 1 bit, 3 to 16 give 4 bits, and up to 256 give 8 bits.
        int bitsPerPixel = palette.length <= 2 ? 1 : palette.length <= 16 ? 4 : 8;
        int stride = rowStride(width, bitsPerPixel);
        // Example: 16 colours put the pixels at 14 + 40 + 64 = 118.
        int pixelOffset = FILE_HEADER_SIZE + INFO_HEADER_SIZE + palette.length * 4;
        byte[] out = allocate(pixelOffset, stride, height);
        writeFileHeader(out, pixelOffset);
        writeInfoHeader(out, INFO_HEADER_SIZE, width, height, bitsPerPixel, BI_RGB, stride * height,
                pixelsPerMeter, palette.length);

        // The palette is BGR0, which is what a little-endian {@code putInt} of {@code 0x00RRGGBB} writes.
        int at = FILE_HEADER_SIZE + INFO_HEADER_SIZE;
        for (int color : palette) {
            out[at++] = (byte) color;
            out[at++] = (byte) (color >>> 8);
            out[at++] = (byte) (color >>> 16);
            out[at++] = 0;
        }

        // Pixels are packed from each byte's most-significant bit.
        for (int y = 0; y < height; y++) {
            // The first input row is written last, because a positive height means rows are stored
            // bottom up.
            int row = pixelOffset + (height - 1 - y) * stride;
            for (int x = 0; x < width; x++) {
                int value = indices[y * width + x] & 0xFF;
                int bit = x * bitsPerPixel;
                // This relies on the array starting zeroed, since bits are ORed in. At 4 bits, x =
                // 0 shifts by 4 into the high nibble and x = 1 by 0 into the low one. At 1 bit, x
                // = 0 shifts by 7.
                out[row + (bit >>> 3)] |= (byte) (value << (8 - bitsPerPixel - (bit & 7)));
            }
        }
        return out;
    }

    private static byte[] encode24(byte[] pixels, int width, int height, int components,
                                   int pixelsPerMeter) {
        int stride = rowStride(width, 24);
        int pixelOffset = FILE_HEADER_SIZE + INFO_HEADER_SIZE;
        byte[] out = allocate(pixelOffset, stride, height);
        writeFileHeader(out, pixelOffset);
        writeInfoHeader(out, INFO_HEADER_SIZE, width, height, 24, BI_RGB, stride * height,
                pixelsPerMeter, 0);

        // Bottom up, and BGR, because the whole format is.
        for (int y = 0; y < height; y++) {
            int row = pixelOffset + (height - 1 - y) * stride;
            // Components may be 3 or 4; with 4 the alpha byte is skipped.
            int source = y * width * components;
            for (int x = 0; x < width; x++, source += components) {
                out[row++] = pixels[source + 2];
                out[row++] = pixels[source + 1];
                out[row++] = pixels[source];
            }
        }
        return out;
    }

    private static byte[] encode32(byte[] pixels, int width, int height, int pixelsPerMeter) {
        // Four bytes per pixel is already a multiple of four, so rows have no padding.
        int stride = width * 4;
        int maskOffset = FILE_HEADER_SIZE + V4_HEADER_SIZE;
        // The pixels start at 14 + 108 + 12 = 134.
        int pixelOffset = maskOffset + 12;
        byte[] out = allocate(pixelOffset, stride, height);
        writeFileHeader(out, pixelOffset);
        writeInfoHeader(out, V4_HEADER_SIZE, width, height, 32, BI_BITFIELDS, stride * height,
                pixelsPerMeter, 0);

        // The channel masks go into the V4 header and again after it, and the color space is named sRGB.
        int fields = FILE_HEADER_SIZE + INFO_HEADER_SIZE;
        // These are the V4 fields after the first 40 bytes: the red, green, blue and alpha masks,
        // then the colour space type. Pixels are stored B,G,R,A, so a little-endian word holds
        // blue in its low byte, which is what the masks describe.
        putInt(out, fields + 0, 0x00FF0000);
        putInt(out, fields + 4, 0x0000FF00);
        putInt(out, fields + 8, 0x000000FF);
        putInt(out, fields + 12, 0xFF000000);
        putInt(out, fields + 16, LCS_SRGB);
        putInt(out, maskOffset, 0x00FF0000);
        putInt(out, maskOffset + 4, 0x0000FF00);
        putInt(out, maskOffset + 8, 0x000000FF);

        for (int y = 0; y < height; y++) {
            int row = pixelOffset + (height - 1 - y) * stride;
            int source = y * width * 4;
            for (int x = 0; x < width; x++, source += 4) {
                out[row++] = pixels[source + 2];
                out[row++] = pixels[source + 1];
                out[row++] = pixels[source];
                out[row++] = pixels[source + 3];
            }
        }
        return out;
    }

    /**
     * Bytes per row at {@code bitsPerPixel} bits a pixel, padded to a four-byte boundary.
     */
    private static int rowStride(int width, int bitsPerPixel) {
        // This is computed as a long so width * bitsPerPixel cannot overflow. Example: width 5 at
        // 4 bits is 20 bits, padded to 4 bytes.
        return (int) (((long) width * bitsPerPixel + 31) / 32 * 4);
    }

    /**
     * @return a zeroed {@code byte} array. Prefix bits and pad bytes come out zero, which is what the
     *         format expects.
     */
    private static byte[] allocate(int headerSize, int rowBytes, int rowCount) {
        // The total is sized as a long so an oversized image is refused instead of wrapping.
        long total = (long) headerSize + (long) rowBytes * rowCount;
        if (total > Integer.MAX_VALUE - 8) {
            throw new IllegalArgumentException("a " + total + "-byte BMP is too large for one array");
        }
        return new byte[(int) total];
    }

    private static void writeFileHeader(byte[] out, int pixelOffset) {
        out[0] = 'B';
        out[1] = 'M';
        // The file size field is the length of the whole array, headers and pixels together.
        putInt(out, 2, out.length);
        putInt(out, 10, pixelOffset);
    }

    private static void writeInfoHeader(byte[] out, int headerSize, int width, int height,
                                        int bitsPerPixel, int compression, int imageSize,
                                        int pixelsPerMeter, int colorsUsed) {
        int header = FILE_HEADER_SIZE;
        putInt(out, header, headerSize);
        putInt(out, header + 4, width);
        putInt(out, header + 8, height);                  // positive, so rows are bottom up
        // Planes and bit depth are two-byte fields; their high bytes stay zero from the
        // allocation.
        out[header + 12] = 1;                             // planes
        out[header + 14] = (byte) bitsPerPixel;
        putInt(out, header + 16, compression);
        putInt(out, header + 20, imageSize);
        putInt(out, header + 24, pixelsPerMeter);
        putInt(out, header + 28, pixelsPerMeter);
        putInt(out, header + 32, colorsUsed);             // 0 means the maximum the depth allows
    }

    private static void putInt(byte[] out, int offset, int value) {
        out[offset] = (byte) value;
        out[offset + 1] = (byte) (value >>> 8);
        out[offset + 2] = (byte) (value >>> 16);
        out[offset + 3] = (byte) (value >>> 24);
    }
}
