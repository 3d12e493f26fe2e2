/*
 * Decodes one PDF image XObject stream into a Bitmap, in BGR, or in BGRA when a mask adds alpha;
 * the decoding methods return null when their input cannot be decoded. decodeScaled decodes the
 * base image through decodeImage. When an SMask or Mask stream decodes to a non-empty bitmap, it
 * wraps both in a MaskedImage that combines them row by row. decodeImage first tries a lazy path
 * for Flate-compressed or unfiltered color data, where a StreamImage pulls packed rows from a
 * RowSource, unpacks them and runs them through a PixelConverter on each getRow call. Otherwise it
 * decodes the whole stream with StreamDecoder and branches on the reported filter: JPX, DCT
 * through the JPEG codec, uncompressed multi-bit samples, or 1-bit data from CCITT fax, JBIG2 or
 * raw bytes, where a Mask color-key array can later turn matching pixels transparent.
 */
package com.daldevo.it.pdf;

import java.util.Arrays;
import java.util.List;

import com.daldevo.it.pdf.ColorSpace.ColorSpaceType;

import xss.it.imgcodecs.DecodeOptions;
import xss.it.imgcodecs.ImageCodecs;
import xss.it.imgcodecs.ImageFormat;
import xss.it.imgcodecs.RasterImage;
import xss.it.imgcodecs.filter.Fax;
import xss.it.imgcodecs.filter.FaxParams;
import xss.it.imgcodecs.filter.Flate;
import xss.it.imgcodecs.filter.Predictor;
import xss.it.imgcodecs.filter.RowDecoder;
import xss.it.imgcodecs.jbig2.Jbig2;
import xss.it.imgcodecs.jpx.JpxComponent;
import xss.it.imgcodecs.jpx.JpxDecoder;
import xss.it.imgcodecs.jpx.JpxImage;
import xss.it.imgcodecs.jpx.JpxInfo;

/**
 * Decodes PDF image XObjects into {@link Bitmap} instances. Supports raw and Flate-compressed
 * sample data read through {@link StreamDecoder}, indexed color lookups, SMask/Mask alpha handling,
 * and format-specific delegation (DCT to JPEG, JPX to JPEG 2000, CCITT fax and JBIG2).
 * <p>Color results are {@link PixelFormat#BGR}, or {@link PixelFormat#BGRA} when a mask adds alpha.
 * Component values are interleaved before color conversion, for example {@code (C, M, Y, K)} for
 * CMYK.</p>
 */
public final class PdfImageDecoder {

    /**
     * Keys of the image dictionary read by decodeImage and decodeScaled; SMaskInData is read only
     * on the JPX path, and Matte only from an SMask's own dictionary.
     */
    private static final PdfKey WIDTH = PdfKey.of("Width");
    private static final PdfKey HEIGHT = PdfKey.of("Height");
    private static final PdfKey BITS_PER_COMPONENT = PdfKey.of("BitsPerComponent");
    private static final PdfKey COLOR_SPACE = PdfKey.of("ColorSpace");
    private static final PdfKey SMASK = PdfKey.of("SMask");
    private static final PdfKey SMASK_IN_DATA = PdfKey.of("SMaskInData");
    private static final PdfKey MASK = PdfKey.of("Mask");
    private static final PdfKey MATTE = PdfKey.of("Matte");
    private static final PdfKey IMAGE_MASK = PdfKey.of("ImageMask");
    private static final PdfKey DECODE = PdfKey.of("Decode");
    /**
     * Filter names compared with the name StreamDecoder reports or with a parsed filter chain; DCT
     * is the abbreviated form of DCTDecode and FL of FlateDecode, and Crypt is skipped when
     * endsWithFlate looks for the last real filter.
     */
    private static final PdfKey DCT_DECODE = PdfKey.of("DCTDecode");
    private static final PdfKey FILTER = PdfKey.of("Filter");
    private static final PdfKey DCT = PdfKey.of("DCT");
    private static final PdfKey CCITT_FAX_DECODE = PdfKey.of("CCITTFaxDecode");
    private static final PdfKey JBIG2_DECODE = PdfKey.of("JBIG2Decode");
    private static final PdfKey JPX_DECODE = PdfKey.of("JPXDecode");
    private static final PdfKey JBIG2_GLOBALS = PdfKey.of("JBIG2Globals");
    private static final PdfKey FLATE_DECODE = PdfKey.of("FlateDecode");
    private static final PdfKey FL = PdfKey.of("Fl");
    private static final PdfKey CRYPT = PdfKey.of("Crypt");
    /**
     * Decode parameter keys: Predictor, Colors, BitsPerComponent and Columns feed the Flate
     * predictor, while K through Rows configure the CCITT fax decoder.
     */
    private static final PdfKey PREDICTOR = PdfKey.of("Predictor");
    private static final PdfKey COLORS = PdfKey.of("Colors");
    private static final PdfKey K = PdfKey.of("K");
    private static final PdfKey END_OF_LINE = PdfKey.of("EndOfLine");
    private static final PdfKey ENCODED_BYTE_ALIGN = PdfKey.of("EncodedByteAlign");
    private static final PdfKey BLACK_IS_1 = PdfKey.of("BlackIs1");
    private static final PdfKey COLUMNS = PdfKey.of("Columns");
    private static final PdfKey ROWS = PdfKey.of("Rows");

    /**
     * The image XObject whose dictionary decodeScaled reads for SMask and Mask and whose data
     * decodeImage decodes; it is fixed for the decoder's lifetime.
     */
    private final PdfStream stream;

    /**
     * Creates an image decoder for one PDF stream.
     *
     * @param stream PDF stream containing the image XObject and stream data
     */
    public PdfImageDecoder(PdfStream stream) {
        this.stream = stream;
    }

    /**
     * Checks whether the last filter of a stream is a DCT or JPX image codec filter.
     */
    static boolean endsWithImageCodecFilter(PdfStream source) {
        // A null stream or dictionary, a missing Filter entry or an empty filter array all give
        // false. For an array only the last entry counts, so [/FlateDecode /DCTDecode] gives true
        // while [/DCTDecode /FlateDecode] gives false.
        PdfDictionary dict = source != null ? source.getDictionary() : null;
        if (dict == null) {
            return false;
        }
        PdfObject filter = dict.getDirectValue(FILTER);
        if (filter == null) {
            return false;
        }
        if (filter.isName()) {
            return isDctName(filter.getBytes());
        }
        PdfArray arr = filter.asArray();
        if (arr == null || arr.size() == 0) {
            return false;
        }
        PdfObject last = arr.get(arr.size() - 1);
        return last != null && last.isName() && isDctName(last.getBytes());
    }

    /**
     * Matches DCTDecode and its short form DCT, and also JPXDecode, so the JPEG 2000 filter counts
     * as an image codec filter in the check above.
     */
    private static boolean isDctName(PdfKey name) {
        return DCT_DECODE.equals(name) || DCT.equals(name) || JPX_DECODE.equals(name);
    }

    /**
     * Decode the image without built-in downscaling.
     *
     * @return a bitmap containing the decoded image, or null on failure
     */
    public Bitmap decode() {
        // Scale 1 keeps the JPEG and JPX paths at full resolution.
        return decodeScaled(1);
    }

    /**
     * Decode the image with optional downscaling.
     *
     * @param scale target scale reduction factor (1 = full size, 2 = half, and so on)
     * @return a bitmap containing the decoded image, or null on failure
     */
    public Bitmap decodeScaled(int scale) {
        // getIndirect returns null for a Mask that is present but not a stream, which is the
        // color-key array form.
        PdfDictionary dict = stream.getDictionary();
        // A Mask entry that is not a stream is a color key array
        boolean hasColorKeyMask = dict != null && dict.getIndirect(MASK) == null && dict.hasKey(MASK);

        // With a color-key array the streaming path is disabled so the eager path runs, because
        // only that path reads the key ranges and adds alpha. The base is decoded at the requested
        // scale while masks below always decode at scale 1, and MaskedImage later resamples both
        // to one common size.
        Bitmap base = decodeImage(stream, !hasColorKeyMask, scale);
        if (base == null) {
            return null;
        }
        // Without a dictionary, or with an empty base, there is nothing to combine, so the base
        // comes back unchanged.
        if (dict == null || base.isEmpty()) {
            return base;
        }
        // SMask wins over Mask: when an SMask stream exists but fails to decode, the base is
        // returned and the Mask entry is never looked at. The SMask is read as a
        // three-byte-per-pixel image whose first byte per pixel is the alpha, and its Matte color
        // is removed from the base.
        PdfStream smask = dict.getIndirect(SMASK);
        if (smask != null) {
            Bitmap mask = decodeImage(smask, true, 1);
            if (mask == null || mask.isEmpty()) {
                return base;
            }
            return new MaskedImage(base, mask, decodeMatte(dict, smask), false);
        }
        PdfStream maskStream = dict.getIndirect(MASK);
        // A Mask stream is passed with maskIsGray true, so MaskedImage steps one byte per mask
        // pixel, and no Matte color applies to it.
        if (maskStream != null) {
            Bitmap mask = decodeImage(maskStream, true, 1);
            if (mask != null && !mask.isEmpty()) {
                return new MaskedImage(base, mask, null, true);
            }
        }
        return base;
    }

    /**
     * Returns the larger value of {@code a} and {@code b}.
     */
    static int maxInt(int a, int b) {
        // Used by MaskedImage to size its output to the larger of the base and mask dimensions.
        return Math.max(a, b);
    }

    /**
     * Removes a matte color that was pre-blended into one color component.
     *
     * @param value byte value to scale
     * @param matte matte component (0 to 255)
     * @param alpha alpha value (0 to 255)
     * @return scaled byte result
     */
    static byte scaleToByte(int value, int matte, int alpha) {
        // Reverses a matte pre-blend as matte + (stored − matte) × 255 / alpha, clamped to 0..255.
        // With value 200, matte 255 and alpha 128, (−55 × 255) / 128 truncates to −109, and adding
        // 255 gives 146. Alpha must not be 0; MaskedImage only calls this for non-zero alpha.
        return (byte) Math.max(0, Math.min(255, ((value - matte) * 255 / alpha) + matte));
    }

    /**
     * Decodes the Matte entry from an SMask dictionary.
     */
    private static int[] decodeMatte(PdfDictionary dict, PdfStream source) {
        // The Matte array comes from the SMask's own dictionary but is read in the parent image's
        // color space, and it must hold exactly one value per component of that space. The color
        // is converted to RGB and returned as {red, green, blue} bytes. A missing dictionary,
        // missing Matte, unparsable color space, count mismatch or failed conversion all give
        // null, which leaves the base colors untouched.
        PdfDictionary sourceDict = source.getDictionary();
        if (sourceDict == null) {
            return null;
        }
        PdfArray matte = sourceDict.getArray(MATTE);
        if (matte == null) {
            return null;
        }
        ColorSpace cs = ColorSpace.parse(dict.getDirectValue(COLOR_SPACE));
        if (cs == null || matte.size() != cs.getComponentCount()) {
            return null;
        }
        float[] fs = new float[matte.size()];
        for (int i = 0; i < fs.length; i++) {
            fs[i] = matte.getFloat(i);
        }
        float[] rgb = cs.toRgb(fs);
        if (rgb == null) {
            return null;
        }
        return new int[]{floatToByte(rgb[0]) & 0xFF, floatToByte(rgb[1]) & 0xFF, floatToByte(rgb[2]) & 0xFF};
    }

    /**
     * Core image decoding logic, shared by direct and SMask decoding.
     *
     * @param source PDF stream containing the image data
     * @param allowFlate whether the row-streaming path for Flate or unfiltered data may be tried
     * @param scale target downscaling factor (1 = full size)
     * @return decoded bitmap, or null on failure
     */
    private static Bitmap decodeImage(PdfStream source, boolean allowFlate, int scale) {
        // Images with a non-positive width or height are rejected before any stream data is read.
        PdfDictionary dict = source.getDictionary();
        if (dict == null) {
            return null;
        }

        int width = dict.getInt(WIDTH);
        int height = dict.getInt(HEIGHT);
        if (width <= 0 || height <= 0) {
            return null;
        }

        // An image without a ColorSpace entry is handled as a stencil mask, like an explicit
        // ImageMask true; masks default to 1 bit per component and color images to 8.
        boolean isMask = dict.getBoolean(IMAGE_MASK, false) || !dict.hasKey(COLOR_SPACE);
        int bitsPerComponent = dict.getIntOr(BITS_PER_COMPONENT, isMask ? 1 : 8);
        PdfArray decode = dict.getArray(DECODE);
        // A Decode array whose first value is 1, such as [1 0], becomes createMaskImage's direct
        // flag, which keeps the mask bits as stored; otherwise every bit is inverted there.
        boolean decodeInverted = decode != null && decode.size() >= 1 && decode.getInt(0) == 1;
        ColorSpace colorSpace = null;
        if (!isMask) {
            colorSpace = ColorSpace.parse(dict.getDirectValue(COLOR_SPACE));
            if (colorSpace == null) {
                return null;
            }
        }

        // Because && binds tighter than ||, 2, 4 and 8 bits are always accepted while 16 bits is
        // accepted only for a non-indexed color space; 1-bit color images never take the streaming
        // path.
        boolean bitsAllowed = bitsPerComponent == 2 || bitsPerComponent == 4 || bitsPerComponent == 8
                || bitsPerComponent == 16
                && colorSpace != null && colorSpace.getType() != ColorSpaceType.INDEXED;
        // The streaming path needs allowFlate, a color image, an accepted bit depth and
        // shouldUseMask's checks; when decodeFlateImage returns null the code falls through to
        // full decoding instead of failing.
        if (allowFlate && !isMask && bitsAllowed
                && shouldUseMask(dict, colorSpace, width, height)) {
            Bitmap flate = decodeFlateImage(
                    source, dict, decode, colorSpace, width, height, bitsPerComponent);
            if (flate != null) {
                return flate;
            }
        }

        // The size check is repeated here because the streaming guard above may have been skipped,
        // for example for masks or color-key images.
        if (!isWithinSizeLimit(dict, width, height)) {
            return null;
        }

        // From here on the code treats an empty filter name as fully decoded sample bytes, and a
        // non-empty name as an image codec that still has to run on the data.
        StreamDecoder decoder = new StreamDecoder(source);
        decoder.decode();
        PdfKey filter = decoder.getFilter();

        // JPX data carries its own bit depth and layout, so this path ignores BitsPerComponent;
        // the scale factor becomes a level through bitDepthShift, and SMaskInData defaults to 0.
        if (JPX_DECODE.equals(filter)) {
            return decodeJpx(decoder, width, height, colorSpace,
                    dict.getIntOr(SMASK_IN_DATA, 0), bitDepthShift(scale), dict.getArray(DECODE));
        }
        // CCITT fax and JBIG2 always yield 1-bit data and DCT always yields 8-bit samples,
        // overriding the dictionary's BitsPerComponent.
        if (CCITT_FAX_DECODE.equals(filter) || JBIG2_DECODE.equals(filter)) {
            bitsPerComponent = 1;
        } else if (DCT_DECODE.equals(filter)) {
            bitsPerComponent = 8;
        }

        if (!isMask && bitsPerComponent != 1) {
            // An indexed image has one sample per pixel, the palette index, whatever the component
            // count of its base space.
            ColorSpaceType csType = colorSpace.getType();
            int components = csType == ColorSpaceType.INDEXED ? 1 : colorSpace.getComponentCount();
            byte[] pixels;

            // Only DCT is accepted as a remaining filter in this multi-bit branch; any other
            // leftover filter rejects the image.
            if (filter.length() > 0) {
                if (!DCT_DECODE.equals(filter)) {
                    return null;
                }
                // The codec scales the JPEG itself, so width and height are taken from the decoded
                // raster rather than the dictionary. When the raster's component count differs
                // from the color space's, for example a 1-component JPEG under DeviceRGB,
                // convertRasterImage converts it by its own count and returns without Decode or
                // color-key handling.
                RasterImage image = ImageCodecs.tryDecode(
                        decoder.data().toArray(), ImageFormat.JPEG, DecodeOptions.DEFAULT.jpegScale(scale));
                if (image == null) {
                    return null;
                }
                if (image.components() != components) {
                    return convertRasterImage(image);
                }
                width = image.width();
                height = image.height();
                bitsPerComponent = 8;
                pixels = image.pixels();
            } else {
                // Uncompressed multi-bit samples must be 2, 4, 8 or 16 bits wide.
                if (bitsPerComponent != 2 && bitsPerComponent != 4 && bitsPerComponent != 8
                        && bitsPerComponent != 16) {
                    return null;
                }
                pixels = decoder.data().toArray();
            }

            // Indexed 16-bit samples are too wide for the byte-based unpacking, so
            // decode16BitColor reads each index as a full 16-bit value.
            if (csType == ColorSpaceType.INDEXED && bitsPerComponent == 16) {
                return decode16BitColor(decode, colorSpace, pixels, width, height);
            }

            // rowLength is the byte length of one row after unpacking to one byte per component.
            // 8-bit data is used in place and padded with zeros up to rowLength × height, so a
            // short stream never reads past its end; 2-, 4- and 16-bit rows are unpacked one at a
            // time instead.
            int rowLength = width * components;
            boolean needsUnpack = bitsPerComponent != 8;
            if (needsUnpack) {
                if (bitsPerComponent == 16 && csType == ColorSpaceType.INDEXED) {
                    return null;
                }
            } else {
                pixels = ensureCapacity(pixels, rowLength, height);
                if (pixels == null) {
                    return null;
                }
            }

            // ranges is non-null only when Mask resolves to an array and no SMask entry exists.
            int[][] ranges = readDecodeRanges(dict, components, bitsPerComponent);
            PixelConverter converter = createPixelConverter(
                    colorSpace, decode, components, width, height, bitsPerComponent);

            ImageSource out = new ImageSource();
            if (!out.allocate(width, height, PixelFormat.BGR)) {
                return null;
            }
            byte[] outPixels = out.getPixels();

            // One unpack buffer is reused for every row.
            byte[] unpacked = needsUnpack ? new byte[rowLength] : null;

            for (int row = 0; row < height; row++) {
                if (needsUnpack) {
                    // Each packed row starts on a byte boundary, so its offset is row ×
                    // bytesPerRow; width 5 with one 2-bit component is 10 bits, rounded up to 2
                    // bytes per row.
                    unpackRow(pixels, (long) row * bytesPerRow(width, components, bitsPerComponent),
                            width, components, bitsPerComponent, csType == ColorSpaceType.INDEXED, unpacked);
                    converter.convertRow(unpacked, 0, outPixels, out.rowOffset(row));
                } else {
                    converter.convertRow(pixels, row * rowLength, outPixels, out.rowOffset(row));
                }
            }
            // The color key is tested against the stored sample values, not the converted colors,
            // so applyColorKeyMask receives the source buffer with its packed row stride, or
            // rowLength for 8-bit data.
            if (ranges == null) {
                return out;
            }
            return applyColorKeyMask(out, pixels,
                    needsUnpack ? bytesPerRow(width, components, bitsPerComponent) : rowLength,
                    components, bitsPerComponent, ranges[0], ranges[1]);
        }

        // One-bit data: every branch below fills bits with rowBytes bytes per row, most
        // significant bit first.
        int rowBytes;
        byte[] bits;
        if (filter.length() > 0) {
            if (CCITT_FAX_DECODE.equals(filter)) {
                // Fax rows are decoded one by one into the shared bit buffer; the
                // try-with-resources block closes the decoder once all rows are read, also when
                // readRow throws.
                RowDecoder faxDecoder = createFaxDecoder(decoder, width, height);
                if (faxDecoder == null) {
                    return null;
                }
                rowBytes = StrideCalculator.stride(1, width);
                bits = new byte[rowBytes * height];
                try (RowDecoder owned = faxDecoder) {
                    for (int row = 0; row < height; row++) {
                        faxDecoder.readRow(row, bits, row * rowBytes, rowBytes);
                    }
                }
            } else if (JBIG2_DECODE.equals(filter)) {
                // The JBIG2 page is decoded at the given stride and padded with zeros if it comes
                // back shorter than rowBytes × height.
                rowBytes = StrideCalculator.stride(1, width);
                bits = decodeJbig2Page(decoder, width, height, rowBytes);
                if (bits == null) {
                    return null;
                }
                bits = ensureCapacity(bits, rowBytes, height);
                if (bits == null) {
                    return null;
                }
            } else {
                // Any other remaining filter has no 1-bit decoder here.
                return null;
            }
        } else {
            // Raw 1-bit rows are padded to whole bytes: width 10 gives 2 bytes per row, with the
            // last 6 bits unused.
            rowBytes = (width + 7) / 8;
            bits = ensureCapacity(decoder.data().toArray(), rowBytes, height);
            if (bits == null) {
                return null;
            }
        }

        // Stencil masks become a mask bitmap and skip color conversion and color-key handling.
        if (isMask) {
            return createMaskImage(bits, rowBytes, width, height, decodeInverted);
        }

        // A 1-bit color image maps each bit to one of two colors; a color key for one 1-bit
        // component then decides transparency bit by bit.
        ImageSource image = mapBitsToColor(bits, rowBytes, width, height, colorSpace, decode);
        int[][] ranges = readDecodeRanges(dict, 1, 1);
        if (image == null || ranges == null) {
            return image;
        }
        return applyAlphaMask(image, bits, rowBytes, ranges[0][0], ranges[1][0]);
    }

    /**
     * Reads Mask color key range entries.
     *
     * @param dict image dictionary
     * @param n number of components per pixel
     * @param bpc bits per component
     * @return two arrays containing per-component min and max values, or null without a color key
     */
    private static int[][] readDecodeRanges(PdfDictionary dict, int n, int bpc) {
        // An SMask overrides Mask, so no color key is returned while SMask is present. Values are
        // clamped to 0..2^bpc − 1: with 8 bits and three components, Mask [250 300 0 10 0 10]
        // gives mins {250, 0, 0} and maxs {255, 10, 10}. An array with fewer than 2n entries
        // leaves every range at 0..0, so only zero samples match.
        if (dict.hasKey(SMASK)) {
            return null;
        }
        PdfObject maskObj = dict.getDirectValue(MASK);
        PdfArray arr = maskObj != null ? maskObj.asArray() : null;
        if (arr == null) {
            return null;
        }
        int maxVal = (1 << bpc) - 1;
        int[] mins = new int[n];
        int[] maxs = new int[n];
        if (arr.size() >= n * 2) {
            for (int i = 0; i < n; i++) {
                mins[i] = Math.max(arr.getInt(i * 2), 0);
                maxs[i] = Math.min(arr.getInt(i * 2 + 1), maxVal);
            }
        }
        return new int[][]{mins, maxs};
    }

    /**
     * Applies a 1-bit color key mask to a color image.
     */
    private static ImageSource applyAlphaMask(
            ImageSource image, byte[] bits, int rowBytes, int min, int max) {
        // A pixel whose bit falls inside the key range becomes transparent: bit 1 matches when max
        // is 1, and bit 0 matches when min is 0. Mask [1 1] makes set bits transparent and clear
        // bits opaque, while [0 1] makes every pixel transparent. The variable named visible is 1
        // for a match, which yields alpha 0. If the BGRA buffer cannot be allocated, the unmasked
        // image is returned.
        int opaqueIfSet = max == 1 ? 1 : 0;
        int opaqueIfClear = min == 0 ? 1 : 0;
        int width = image.width();
        int height = image.height();
        ImageSource out = new ImageSource();
        if (!out.allocate(width, height, PixelFormat.BGRA)) {
            return image;
        }
        byte[] src = image.getPixels();
        byte[] dst = out.getPixels();
        for (int row = 0; row < height; row++) {
            int srcRow = image.rowOffset(row);
            int dstRow = out.rowOffset(row);
            for (int col = 0; col < width; col++) {
                // Bits are read most significant first: column 10 is bit 5 of byte 1 in its row.
                int bit = (readUnsignedByte(bits, (long) row * rowBytes + (col >> 3))
                        >> (7 - (col & 7))) & 1;
                int visible = bit != 0 ? opaqueIfSet : opaqueIfClear;
                int srcIdx = srcRow + col * 3;
                int dstIdx = dstRow + col * 4;
                dst[dstIdx] = src[srcIdx];
                dst[dstIdx + 1] = src[srcIdx + 1];
                dst[dstIdx + 2] = src[srcIdx + 2];
                dst[dstIdx + 3] = (byte) (visible != 0 ? 0 : 255);
            }
        }
        return out;
    }

    /**
     * Estimates the decoded image size and checks it against the decode limit.
     */
    private static boolean isWithinSizeLimit(PdfDictionary dict, int w, int h) {
        // Estimates the output at 4 bytes per pixel when a mask entry may add alpha and 3
        // otherwise, against a 256 MiB cap. A 10000 × 10000 BGR image needs 300,000,000 bytes and
        // is rejected, while 8000 × 8000 needs 192,000,000 and passes.
        long size = (long) w * h * (dict.hasKey(SMASK) || dict.hasKey(MASK) ? 4 : 3);
        return size > 0 && size <= (256L * 1024 * 1024);
    }

    /**
     * Tests whether an image may use the row-streaming decoding path.
     *
     * @param dict image dictionary
     * @param cs color space
     * @param w image width
     * @param h image height
     * @return true when a color space is present, Mask is not a color key array and the image is
     *         within the allocation limit
     */
    private static boolean shouldUseMask(PdfDictionary dict, ColorSpace cs, int w, int h) {
        // The streaming path needs a color space and refuses a Mask given as an array, since
        // StreamImage output is plain BGR and could not carry the color key's alpha. A Mask stream
        // is allowed because decodeScaled applies it afterwards.
        if (cs == null) {
            return false;
        }
        if (dict.hasKey(MASK) && dict.getIndirect(MASK) == null) {
            return false;
        }
        return isWithinSizeLimit(dict, w, h);
    }

    /**
     * Builds a row-streaming image from Flate-compressed (with Predictor support) or unfiltered data.
     *
     * @param source PDF stream containing the image data
     * @param dict image dictionary
     * @param decode Decode ranges
     * @param cs color space
     * @param width image width
     * @param height image height
     * @param bpc bits per component
     * @return streaming bitmap, or null when this path does not apply
     */
    private static Bitmap decodeFlateImage(
            PdfStream source, PdfDictionary dict, PdfArray decode,
            ColorSpace cs, int width, int height, int bpc) {
        // A Filter entry whose last real filter is not Flate rules this path out; an image without
        // any Filter entry is read as raw samples.
        boolean flate = endsWithFlate(dict);
        if (!flate && dict.hasKey(FILTER)) {
            return null;
        }

        StreamDecoder decoder = new StreamDecoder(source);
        // After decoding, a Flate image must still report FlateDecode as its filter, so its bytes
        // can be inflated row by row below, and an unfiltered image must report no filter at all;
        // anything else falls back to the eager path.
        decoder.decode(0);
        if (flate && !FLATE_DECODE.equals(decoder.getFilter())) {
            return null;
        }
        if (!flate && decoder.getFilter().length() > 0) {
            return null;
        }

        ColorSpaceType type = cs.getType();
        int components = type == ColorSpaceType.INDEXED ? 1 : cs.getComponentCount();
        PdfDictionary params = decoder.getParams();
        // Predictor settings come from the decode parameters, with defaults Predictor 0, Colors 1,
        // BitsPerComponent 8 and Columns 1. They are independent of the image's own bpc, which
        // sets the row layout.
        int predictor = params != null ? params.getIntOr(PREDICTOR, 0) : 0;
        int colors = params != null ? params.getIntOr(COLORS, 1) : 1;
        int bits = params != null ? params.getIntOr(BITS_PER_COMPONENT, 8) : 8;
        int columns = params != null ? params.getIntOr(COLUMNS, 1) : 1;
        ByteSpan data = decoder.data();
        // Flate.rowDecoder returns an Optional; an empty one becomes null and the caller falls
        // back to full decoding. Unfiltered data is served by SpanRowSource straight from the
        // decoded span.
        RowSource rows = flate
                ? Flate.rowDecoder(data.array(), data.offset(), data.length(), width,
                        height, components, bpc, new Predictor(predictor, colors, bits, columns))
                        .<RowSource>map(RowDecoderAdapter::new)
                        .orElse(null)
                : new SpanRowSource(data, width, height, components, bpc);

        if (rows == null) {
            return null;
        }

        // The direct flag, true only when Decode matches the color space defaults, lets
        // PixelConverter use its fast paths; indexed images also get a lo/step table that maps raw
        // indices through Decode.
        float[] decodeMin = new float[components];
        float[] decodeScale = new float[components];
        boolean direct = computeDecodeRanges(decode, cs, components, decodeMin, decodeScale);
        PixelConverter converter = new PixelConverter(cs, type, components, width, height, bpc,
                direct, decodeMin, decodeScale,
                type == ColorSpaceType.INDEXED ? buildDecodeScale(decode, (1 << bpc) - 1) : null);

        // The StreamDecoder is handed to the StreamImage along with the row source, so it stays
        // referenced for as long as the image.
        return new StreamImage(rows, converter, decoder, width, height,
                components, bpc, type == ColorSpaceType.INDEXED);
    }

    /**
     * Checks whether the last non-Crypt filter in a filter chain is Flate.
     */
    private static boolean endsWithFlate(PdfDictionary dict) {
        // Filters are scanned from the end and Crypt steps are skipped, so [/FlateDecode /Crypt]
        // and [/FL] count as Flate while [/FlateDecode /DCTDecode] does not. An unparsable chain,
        // or one holding only Crypt, gives false.
        List<FilterChain.FilterStep> list = FilterChain.parse(dict);
        if (list == null) {
            return false;
        }
        for (int i = list.size() - 1; i >= 0; i--) {
            FilterChain.FilterStep step = list.get(i);
            PdfKey name = step.name();
            if (!CRYPT.equals(name)) {
                return FLATE_DECODE.equals(name) || FL.equals(name);
            }
        }
        return false;
    }

    /**
     * Combines a decoded image and a decoded SMask or Mask image into one BGRA image.
     *
     * <p>The result is as large as the larger of both sources in each direction; both sources are
     * sampled by nearest neighbour. When a Matte color is given, it is removed from the color
     * components.</p>
     */
    static final class MaskedImage extends Bitmap {
        /**
         * Both sources with their own sizes; the output width and height are the larger of each
         * pair, and output coordinates are mapped back into each source by integer scaling.
         */
        private final Bitmap baseImage;
        private final Bitmap maskImage;
        private final int baseWidth;
        private final int baseHeight;
        private final int maskWidth;
        private final int maskHeight;
        /**
         * Bytes per mask pixel: 1 for a Mask stream and 3 for an SMask, whose first byte per pixel
         * is used as alpha.
         */
        private final int maskChannels;
        /**
         * Matte color as bytes, split from the {red, green, blue} array so each one lines up with
         * its BGR slot; all are 0 and unused when hasMatte is false.
         */
        private final int matteBlue;
        private final int matteGreen;
        private final int matteRed;
        private final boolean hasMatte;
        /**
         * One BGRA output row, rebuilt by getRow; cachedRow is the row it currently holds, −1
         * before the first call.
         */
        private final byte[] rowBuffer;
        private int cachedRow = -1;

        MaskedImage(Bitmap base, Bitmap mask, int[] matte, boolean maskIsGray) {
            this.baseImage = base;
            this.maskImage = mask;
            this.baseWidth = base.width();
            this.baseHeight = base.height();
            this.maskWidth = mask.width();
            this.maskHeight = mask.height();
            this.maskChannels = maskIsGray ? 1 : 3;
            this.width = maxInt(baseWidth, maskWidth);
            this.height = maxInt(baseHeight, maskHeight);
            this.format = PixelFormat.BGRA;
            this.rowBuffer = new byte[width * 4];
            this.hasMatte = matte != null;
            this.matteBlue = matte != null ? matte[2] : 0;
            this.matteGreen = matte != null ? matte[1] : 0;
            this.matteRed = matte != null ? matte[0] : 0;
            this.rowBytes = width * 4;
        }

        @Override
        public ByteSpan getRow(int row) {
            if (row < 0 || row >= height) {
                return ByteSpan.EMPTY;
            }
            if (row == cachedRow) {
                return ByteSpan.of(rowBuffer);
            }
            // Nearest-neighbour row mapping: with base height 50 and output height 100, output row
            // 37 reads base row 37 × 50 / 100 = 18. Equal heights skip the division.
            int baseRow = baseHeight == height ? row : row * baseHeight / height;
            int maskRow = maskHeight == height ? row : row * maskHeight / height;
            ByteSpan baseData = baseImage.getRow(baseRow);
            ByteSpan maskData = maskImage.getRow(maskRow);
            // If either source has no data for the row, the whole row becomes transparent black,
            // and it is still cached.
            if (baseData.isEmpty() || maskData.isEmpty()) {
                Arrays.fill(rowBuffer, (byte) 0);
                cachedRow = row;
                return ByteSpan.of(rowBuffer);
            }
            int baseLength = baseData.length();
            int maskLength = maskData.length();

            for (int x = 0; x < width; x++) {
                // Columns are mapped the same way, and each base pixel is 3 bytes wide.
                int baseX = baseWidth == width ? x : x * baseWidth / width;
                int maskX = maskWidth == width ? x : x * maskWidth / width;
                int baseOff = baseX * 3;
                int maskOff = maskX * maskChannels;
                int outOff = x * 4;
                // Mask bytes past the end of the mask row give alpha 0, so missing mask data hides
                // the pixel.
                int alpha = maskOff < maskLength ? maskData.byteAt(maskOff) & 0xFF : 0;

                // A base pixel that does not fit in the base row is written as black.
                if (baseOff + 2 < baseLength) {
                    // Matte removal runs only for non-zero alpha, which also keeps scaleToByte
                    // from dividing by zero; fully transparent pixels keep their stored color.
                    if (hasMatte && alpha != 0) {
                        rowBuffer[outOff] = scaleToByte(
                                baseData.byteAt(baseOff) & 0xFF, matteBlue, alpha);
                        rowBuffer[outOff + 1] = scaleToByte(
                                baseData.byteAt(baseOff + 1) & 0xFF, matteGreen, alpha);
                        rowBuffer[outOff + 2] = scaleToByte(
                                baseData.byteAt(baseOff + 2) & 0xFF, matteRed, alpha);
                    } else {
                        rowBuffer[outOff] = (byte) baseData.byteAt(baseOff);
                        rowBuffer[outOff + 1] = (byte) baseData.byteAt(baseOff + 1);
                        rowBuffer[outOff + 2] = (byte) baseData.byteAt(baseOff + 2);
                    }
                } else {
                    rowBuffer[outOff] = 0;
                    rowBuffer[outOff + 1] = 0;
                    rowBuffer[outOff + 2] = 0;
                }
                rowBuffer[outOff + 3] = (byte) alpha;
            }
            cachedRow = row;
            return ByteSpan.of(rowBuffer);
        }
    }

    /**
     * Delivers decoded rows, either directly from a decoded stream or through a row decoder.
     */
    interface RowSource {
        /**
         * Reads raw row data into the provided buffer.
         *
         * @param row row index to read
         * @param buffer target byte buffer
         * @param offset byte offset within buffer
         * @param length maximum bytes to write
         * @return number of bytes of the row
         */
        int readRow(int row, byte[] buffer, int offset, int length);
    }

    /**
     * Adapts a {@link RowDecoder} to the {@link RowSource} interface.
     */
    static final class RowDecoderAdapter implements RowSource {
        /**
         * The wrapped Flate row decoder; readRow is forwarded unchanged, so row numbering and the
         * returned byte count are the decoder's.
         */
        private final RowDecoder decoder;

        RowDecoderAdapter(RowDecoder decoder) {
            this.decoder = decoder;
        }

        @Override
        public int readRow(int row, byte[] buffer, int offset, int length) {
            return decoder.readRow(row, buffer, offset, length);
        }
    }

    /**
     * Provides a contiguous buffer as rows.
     */
    static final class SpanRowSource implements RowSource {
        /**
         * A decoded buffer viewed as consecutive rows of rowLength packed bytes.
         */
        private final ByteSpan source;
        private final int rowCount;
        private final int rowLength;
        private final byte[] rowBuffer;

        SpanRowSource(ByteSpan source, int pixelWidth, int rows, int components, int bitDepth) {
            this.source = source;
            this.rowCount = rows;
            // Row length in packed bytes, the same stride StreamImage allocates for its raw
            // buffer, so one row fits exactly.
            this.rowLength = bytesPerRow(pixelWidth, components, bitDepth);
            this.rowBuffer = new byte[rowLength];
        }

        @Override
        public int readRow(int row, byte[] buffer, int offset, int length) {
            // Rows outside 0..rowCount − 1 return 0, which StreamImage treats as a row with no
            // data.
            if (row < 0 || row >= rowCount) {
                return 0;
            }
            // The position is computed as a long so it cannot overflow int on large images. A row
            // that runs past the end of the data is completed with zeros: with rowLength 30 and
            // 100 bytes of data, row 3 starts at 90, copies 10 bytes and zero-fills the other 20.
            long position = (long) row * rowLength;
            int available = position >= source.length()
                    ? 0 : (int) Math.min(rowLength, source.length() - position);
            if (available > 0) {
                source.slice((int) position, available).copyTo(rowBuffer, 0);
            }
            if (available < rowLength) {
                Arrays.fill(rowBuffer, available, rowLength, (byte) 0);
            }
            // At most length bytes are copied to the caller, but the full row length is returned
            // for any valid row index, even when no data was available.
            System.arraycopy(rowBuffer, 0, buffer, offset, Math.min(rowLength, length));
            return rowLength;
        }
    }

    /**
     * Compressed image data exposed through {@link Bitmap#getRow(int)}. Rows are decoded on demand
     * so large images do not need a full materialized frame.
     */
    static final class StreamImage extends Bitmap {
        /**
         * State for lazy row decoding: packed rows go into rawBuffer, or straight into
         * decodedBuffer at 8 bits. They are unpacked into decodedBuffer with one byte per
         * component, then converted into rowBuffer as BGR.
         */
        private final RowSource rowSource;
        private final PixelConverter converter;
        private final StreamDecoder stream;
        private final byte[] decodedBuffer;
        private final byte[] rowBuffer;
        private final int bufferLength;
        private final byte[] rawBuffer;
        private final int components;
        private final int bitDepth;
        private final boolean isIndexed;
        /**
         * cachedRow holds the index currently in rowBuffer; zeroFilled marks that rowBuffer holds
         * the converted all-zero row, so a run of rows without data converts it only once.
         */
        private int cachedRow = -1;
        private boolean zeroFilled;

        StreamImage(RowSource rowSource, PixelConverter converter, StreamDecoder stream,
                int w, int h, int components, int bitDepth, boolean isIndexed) {
            this.rowSource = rowSource;
            this.converter = converter;
            this.stream = stream;
            this.width = w;
            this.height = h;
            this.format = PixelFormat.BGR;
            this.rowBytes = w * 3;
            this.components = components;
            this.bitDepth = bitDepth;
            this.isIndexed = isIndexed;
            // One byte per component per pixel, the layout PixelConverter expects.
            this.bufferLength = w * components;
            this.decodedBuffer = new byte[bufferLength];
            // Only depths other than 8 bits need a separate packed buffer; at 8 bits rows are read
            // directly into decodedBuffer.
            this.rawBuffer = bitDepth == 8 ? null : new byte[bytesPerRow(w, components, bitDepth)];
            this.rowBuffer = new byte[rowBytes];
        }

        /**
         * Returns the number of bytes needed for the raw row buffer.
         */
        private int outputLength() {
            return rawBuffer == null ? bufferLength : rawBuffer.length;
        }

        /**
         * Returns the converted BGR row at the requested index.
         */
        @Override
        public ByteSpan getRow(int row) {
            if (row < 0 || row >= height) {
                return ByteSpan.EMPTY;
            }
            if (row == cachedRow) {
                return ByteSpan.of(rowBuffer);
            }
            // Reads into the packed buffer when one exists, otherwise straight into the unpacked
            // buffer, asking for the full packed row length.
            byte[] target = rawBuffer == null ? decodedBuffer : rawBuffer;
            int length = outputLength();
            int read = rowSource.readRow(row, target, 0, length);
            // A read of 0 means the row source has nothing for this row. decodedBuffer is zeroed
            // and converted, giving the converted color of all-zero samples rather than plain
            // black, and the result is reused until a row with data replaces it.
            if (read == 0) {
                if (!zeroFilled) {
                    Arrays.fill(decodedBuffer, (byte) 0);
                    converter.convertRow(decodedBuffer, 0, rowBuffer, 0);
                    zeroFilled = true;
                }
                cachedRow = row;
                return ByteSpan.of(rowBuffer);
            }
            // A short read is padded with zeros so bytes left from an earlier row never leak into
            // this one.
            int min = Math.min(length, read);
            if (min < length) {
                Arrays.fill(target, min, length, (byte) 0);
            }
            if (rawBuffer != null) {
                unpackRow(rawBuffer, 0, width, components, bitDepth, isIndexed, decodedBuffer);
            }
            converter.convertRow(decodedBuffer, 0, rowBuffer, 0);
            // rowBuffer now holds real data, so the zero row must be rebuilt the next time a row
            // is missing.
            zeroFilled = false;
            cachedRow = row;
            return ByteSpan.of(rowBuffer);
        }
    }

    /**
     * Parses Decode ranges into per-component minimum and scale values.
     *
     * @param decode Decode array from the dictionary
     * @param cs color space
     * @param n number of components
     * @param min output array for per-component minimum values
     * @param scale output array for per-component decode scale values
     * @return true when the Decode array is absent or matches the color space defaults
     */
    private static boolean computeDecodeRanges(
            PdfArray decode, ColorSpace cs, int n, float[] min, float[] scale) {
        // Each component starts from the color space's default range and takes the Decode pair
        // instead only when the array has at least 2n values. The scale divides by 255 because
        // samples reach the converter as bytes: for DeviceGray with Decode [1 0], min is 1 and
        // scale is −1/255, so byte 255 decodes to 0. The result turns false as soon as one pair
        // differs from its default.
        boolean defaults = true;
        for (int i = 0; i < n; i++) {
            float[] range = cs.getDecodeRange(i);
            float lo = range[0];
            float hi = range[1];
            if (decode != null && decode.size() >= n * 2) {
                float dLo = decode.getFloat(i * 2);
                float dHi = decode.getFloat(i * 2 + 1);
                if (dLo != lo || dHi != hi) {
                    defaults = false;
                }
                lo = dLo;
                hi = dHi;
            }
            min[i] = lo;
            scale[i] = (hi - lo) / 255f;
        }
        return defaults;
    }

    /**
     * Creates a {@link PixelConverter} for the given color space and decode settings.
     */
    static PixelConverter createPixelConverter(
            ColorSpace cs, PdfArray decode, int components, int width, int height, int bpc) {
        // Builds the decode ranges, then the converter; indexed color spaces also get the lo/step
        // table from buildDecodeScale for the given bit depth.
        ColorSpaceType type = cs.getType();
        float[] min = new float[components];
        float[] scale = new float[components];
        boolean direct = computeDecodeRanges(decode, cs, components, min, scale);
        return new PixelConverter(cs, type, components, width, height, bpc,
                direct, min, scale,
                type == ColorSpaceType.INDEXED ? buildDecodeScale(decode, (1 << bpc) - 1) : null);
    }

    /**
     * Converts one packed image row into interleaved BGR bytes. Direct paths expand the common color
     * spaces quickly, ICC inputs convert whole rows at once, and other inputs go through the
     * color space per pixel.
     */
    static final class PixelConverter {
        /**
         * decodeMin and decodeScale map a byte to a component value; indexedLut is {lo, step} for
         * indexed spaces and null otherwise.
         */
        private final ColorSpace colorSpace;
        private final ColorSpaceType colorSpaceType;
        private final int components;
        private final int width;
        private final int height;
        private final boolean useDirectConversion;
        private final IccColorSpace lutSpace;
        private final float[] decodeMin;
        private final float[] decodeScale;
        private final float[] indexedLut;
        private final float[] scratchIn;
        /**
         * Scratch arrays reused for every pixel and shared by all calls on this converter.
         */
        private final float[] scratchOut = new float[3];

        PixelConverter(ColorSpace colorSpace, ColorSpaceType type,
                int components, int width, int height, int bitDepth, boolean useDirect,
                float[] decodeMin, float[] decodeScale, float[] indexedLut) {
            this.colorSpace = colorSpace;
            this.colorSpaceType = type;
            this.components = components;
            this.width = width;
            this.height = height;
            this.decodeMin = decodeMin;
            this.decodeScale = decodeScale;
            this.indexedLut = indexedLut;
            // At least one slot, even when components is 0.
            this.scratchIn = new float[Math.max(components, 1)];
            // The fast paths require the default Decode and, for the three device spaces, also the
            // exact shared instance from ColorSpace.forType; indexed and three-component CalRGB
            // qualify on the default Decode alone.
            boolean defaultSpace = colorSpace == ColorSpace.forType(type);
            this.useDirectConversion = useDirect && (defaultSpace && type == ColorSpaceType.DEVICE_RGB
                    || defaultSpace && type == ColorSpaceType.DEVICE_GRAY
                    || defaultSpace && type == ColorSpaceType.DEVICE_CMYK
                    || type == ColorSpaceType.INDEXED
                    || type == ColorSpaceType.CAL_RGB && components == 3);
            // Whole-row ICC conversion is used only with the default Decode, 8-bit samples and
            // more than 8 bits per pixel, that is two or more components; a one-component ICC
            // space goes through the per-pixel loop.
            this.lutSpace = !useDirect || bitDepth != 8 || components * bitDepth <= 8 ? null
                    : colorSpace instanceof IccColorSpace icc ? icc : null;
        }

        void convertRow(byte[] src, int srcOffset, byte[] dst, int dstOffset) {
            if (lutSpace != null) {
                // When the converter's component count differs from the ICC profile's, this row's
                // output is left as it was.
                if (components == lutSpace.getComponentCount()) {
                    lutSpace.convertToRgbBytes(src, srcOffset, dst, dstOffset, width, width, height);
                }
                return;
            }
            if (useDirectConversion) {
                switch (colorSpaceType) {
                    case DEVICE_RGB, CAL_RGB -> {
                        for (int px = 0; px < width; px++) {
                            int in = srcOffset + px * 3;
                            int out = dstOffset + px * 3;
                            // RGB input is written reversed as B, G, R; CalRGB is copied the same
                            // way, without calibration.
                            dst[out] = src[in + 2];
                            dst[out + 1] = src[in + 1];
                            dst[out + 2] = src[in];
                        }
                    }
                    case DEVICE_GRAY -> {
                        for (int px = 0; px < width; px++) {
                            byte gray = src[srcOffset + px];
                            int out = dstOffset + px * 3;
                            dst[out] = gray;
                            dst[out + 1] = gray;
                            dst[out + 2] = gray;
                        }
                    }
                    case DEVICE_CMYK -> {
                        for (int px = 0; px < width; px++) {
                            int in = srcOffset + px * 4;
                            // CmykConverter's packed result is unpacked low byte first, so bits
                            // 0–7 land in the blue slot, 8–15 in green and 16–23 in red.
                            int rgb = CmykConverter.convert(
                                    src[in] & 0xFF, src[in + 1] & 0xFF,
                                    src[in + 2] & 0xFF, src[in + 3] & 0xFF);
                            int out = dstOffset + px * 3;
                            dst[out] = (byte) (rgb & 0xFF);
                            dst[out + 1] = (byte) ((rgb >> 8) & 0xFF);
                            dst[out + 2] = (byte) ((rgb >> 16) & 0xFF);
                        }
                    }
                    // Reached by indexed spaces on the fast path: the raw byte is passed as the
                    // palette index with no Decode mapping.
                    default -> {
                        for (int px = 0; px < width; px++) {
                            scratchIn[0] = src[srcOffset + px] & 0xFF;
                            writeColor(dst, dstOffset + px * 3,
                                    colorSpace.toRgbInto(scratchIn, scratchOut) ? scratchOut : null);
                        }
                    }
                }
                return;
            }
            if (colorSpaceType == ColorSpaceType.INDEXED) {
                for (int px = 0; px < width; px++) {
                    // With a non-default Decode on an indexed image, the index is lo + step × raw,
                    // truncated to an int. With Decode [15 0] at 4 bits, lo is 15 and step is −1,
                    // so raw 3 becomes index 12.
                    scratchIn[0] = (int) (indexedLut[0] + indexedLut[1] * (src[srcOffset + px] & 0xFF));
                    writeColor(dst, dstOffset + px * 3,
                            colorSpace.toRgbInto(scratchIn, scratchOut) ? scratchOut : null);
                }
                return;
            }
            for (int px = 0; px < width; px++) {
                int in = srcOffset + px * components;
                for (int c = 0; c < components; c++) {
                    // General path: each byte is mapped to min + scale × byte, the color space
                    // converts the component values, and a failed conversion writes black.
                    scratchIn[c] = decodeMin[c] + decodeScale[c] * (src[in + c] & 0xFF);
                }
                writeColor(dst, dstOffset + px * 3,
                        colorSpace.toRgbInto(scratchIn, scratchOut) ? scratchOut : null);
            }
        }
    }

    /**
     * Pads a buffer with zeros to w × h bytes, where w is a row length in bytes, not pixels. A big
     * enough buffer is returned as it is, and a size above 256 MiB gives null.
     */
    private static byte[] ensureCapacity(byte[] bs, int w, int h) {
        long size = (long) w * h;
        if (size <= bs.length) {
            return bs;
        }
        if (size > (256L * 1024 * 1024)) {
            return null;
        }
        return java.util.Arrays.copyOf(bs, (int) size);
    }

    /**
     * Writes one BGR pixel from an RGB float array (0 to 1 range).
     */
    static void writeColor(byte[] bs, int offset, float[] rgb) {
        // Null means a failed conversion and writes black; otherwise the RGB floats are stored in
        // reverse, B first.
        if (rgb == null) {
            bs[offset] = 0;
            bs[offset + 1] = 0;
            bs[offset + 2] = 0;
        } else {
            bs[offset] = floatToByte(rgb[2]);
            bs[offset + 1] = floatToByte(rgb[1]);
            bs[offset + 2] = floatToByte(rgb[0]);
        }
    }

    /**
     * Applies Mask color key (color-range masking) to a decoded image.
     *
     * @param image decoded bitmap
     * @param bits raw packed pixel data
     * @param rowBytes bytes per row in the raw data
     * @param components number of components per pixel
     * @param bpc bits per component
     * @param mins per-component minimum values from Mask array
     * @param maxs per-component maximum values from Mask array
     * @return bitmap with alpha, or the original image when masking cannot be applied
     */
    private static ImageSource applyColorKeyMask(
            ImageSource image, byte[] bits, int rowBytes, int components, int bpc,
            int[] mins, int[] maxs) {
        // Handles two layouts: all components of a pixel fit in 8 bits (for example one 8-bit
        // component or one 2-bit index), or three 8-bit components. Any other layout returns the
        // image without alpha.
        boolean packed = bpc * components <= 8;
        if (!packed && !(components == 3 && bpc == 8)) {
            return image;
        }
        int width = image.width();
        int height = image.height();
        ImageSource out = new ImageSource();
        if (!out.allocate(width, height, PixelFormat.BGRA)) {
            return image;
        }
        byte[] srcPixels = image.getPixels();
        byte[] dstPixels = out.getPixels();
        for (int row = 0; row < height; row++) {
            int srcRow = image.rowOffset(row);
            int dstRow = out.rowOffset(row);
            long rowStart = (long) row * rowBytes;
            int bitPos = 0;
            for (int col = 0; col < width; col++) {
                boolean inRange;
                // Three 8-bit components: each must lie within its own range, and one value
                // outside makes the pixel opaque.
                if (!packed) {
                    inRange = true;
                    for (int c = 0; c < components; c++) {
                        int v = readUnsignedByte(bits, rowStart + (long) col * 3 + c);
                        if (v < mins[c] || v > maxs[c]) {
                            inRange = false;
                            break;
                        }
                    }
                } else {
                    // Packed layout: the components are combined with component c at bit c × bpc,
                    // and the result is tested against the first range only; for a single
                    // component this is simply the sample value. The bit position restarts at each
                    // row start.
                    int packedValue = 0;
                    for (int c = 0; c < components; c++) {
                        packedValue |= readBits(bits, rowStart, bitPos, bpc) << (c * bpc);
                        bitPos += bpc;
                    }
                    inRange = packedValue >= mins[0] && packedValue <= maxs[0];
                }
                int srcIdx = srcRow + col * 3;
                int dstIdx = dstRow + col * 4;
                dstPixels[dstIdx] = srcPixels[srcIdx];
                dstPixels[dstIdx + 1] = srcPixels[srcIdx + 1];
                dstPixels[dstIdx + 2] = srcPixels[srcIdx + 2];
                // A color inside the key range becomes transparent, and any other color opaque.
                dstPixels[dstIdx + 3] = (byte) (inRange ? 0 : 255);
            }
        }
        return out;
    }

    /**
     * Missing decode parameters fall back to K 0, Columns 1728, Rows 0 and every flag false; an
     * empty Optional from Fax.rowDecoder becomes null.
     */
    private static RowDecoder createFaxDecoder(StreamDecoder decoder, int width, int height) {
        PdfDictionary dict = decoder.getParams();
        int k = dict != null ? dict.getIntOr(K, 0) : 0;
        boolean endOfLine = dict != null && dict.getBoolean(END_OF_LINE, false);
        boolean byteAlign = dict != null && dict.getBoolean(ENCODED_BYTE_ALIGN, false);
        boolean blackIsOne = dict != null && dict.getBoolean(BLACK_IS_1, false);
        int columns = dict != null ? dict.getIntOr(COLUMNS, 1728) : 1728;
        int rows = dict != null ? dict.getIntOr(ROWS, 0) : 0;
        ByteSpan data = decoder.data();
        return Fax.rowDecoder(data.array(), data.offset(), data.length(), width, height,
                new FaxParams(k, endOfLine, byteAlign, blackIsOne, columns, rows)).orElse(null);
    }

    /**
     * An optional JBIG2Globals stream is decoded in full first and passed along with the page
     * data; without it the globals are a null array with offset and length 0. The page is written
     * at the given stride, and an empty result becomes null.
     */
    private static byte[] decodeJbig2Page(
            StreamDecoder decoder, int width, int height, int stride) {
        ByteSpan globals = null;
        PdfDictionary dict = decoder.getParams();
        if (dict != null) {
            PdfStream globalsStream = dict.getIndirect(JBIG2_GLOBALS);
            if (globalsStream != null) {
                StreamDecoder globalsDecoder = new StreamDecoder(globalsStream);
                globalsDecoder.decode();
                globals = globalsDecoder.data();
            }
        }
        ByteSpan data = decoder.data();
        return Jbig2.decodePage(
                data.array(), data.offset(), data.length(),
                globals == null ? null : globals.array(),
                globals == null ? 0 : globals.offset(),
                globals == null ? 0 : globals.length(),
                width, height, stride).orElse(null);
    }

    /**
     * Chooses the colors for bit 0 (black) and bit 1 (white). For indexed spaces the default range
     * is indices 0 to 1, and a Decode array replaces lo and the span.
     */
    private static ImageSource mapBitsToColor(byte[] bits, int rowBytes, int width, int height,
            ColorSpace cs, PdfArray decode) {
        ColorSpaceType type = cs.getType();

        float[] range = cs.getDecodeRange(0);
        float lo = range[0];
        float hi = type == ColorSpaceType.INDEXED ? 1 : range[1];
        float span = hi - lo;
        boolean defaults = true;
        if (decode != null) {
            lo = decode.getFloat(0);
            float decodeHi = decode.getFloat(1);
            span = decodeHi - lo;
            if (range[0] != lo || hi != decodeHi) {
                defaults = false;
            }
        }

        int black = 0xFF000000;
        int white = 0xFFFFFFFF;
        // Computed colors replace plain black and white when Decode differs from the default or
        // the space is neither DeviceGray nor DeviceRGB, and only for up to three components, so
        // DeviceCMYK stays black and white. For DeviceGray with Decode [1 0], bit 0 maps to value
        // 1 and bit 1 to value 0, which inverts the image.
        if ((!defaults || type != ColorSpaceType.DEVICE_GRAY && type != ColorSpaceType.DEVICE_RGB)
                && cs.getComponentCount() <= 3) {
            black = toRgbInt(cs, lo);
            // An indexed space whose only index is 0 gets opaque black for set bits.
            if (cs instanceof IndexedColorSpace indexed && indexed.getMaxIndex() == 0) {
                white = 0xFF000000;
            } else {
                white = toRgbInt(cs, lo + span);
            }
        }

        ImageSource out = new ImageSource();
        if (!out.allocate(width, height, PixelFormat.BGR)) {
            return null;
        }
        byte[] pixels = out.getPixels();
        for (int row = 0; row < height; row++) {
            long rowStart = (long) row * rowBytes;
            int outRow = out.rowOffset(row);
            for (int col = 0; col < width; col++) {
                // Bits are read most significant first, and the packed 0xAARRGGBB value is stored
                // low byte first, giving B, G, R; its alpha byte is dropped.
                int value = ((readUnsignedByte(bits, rowStart + (col >> 3)) >> (7 - (col & 7))) & 1) != 0
                        ? white : black;
                int idx = outRow + col * 3;
                pixels[idx] = (byte) value;
                pixels[idx + 1] = (byte) (value >> 8);
                pixels[idx + 2] = (byte) (value >> 16);
            }
        }

        return out;
    }

    /**
     * Converts a single color component value to packed RGB int.
     */
    private static int toRgbInt(ColorSpace cs, float v) {
        // The value is repeated in three slots so one call serves spaces of one to three
        // components; the result is 0xFFRRGGBB, or opaque black when conversion fails.
        float[] in = {v, v, v};
        float[] rgb = new float[3];
        if (!cs.toRgbInto(in, rgb)) {
            return 0xFF000000;
        }
        return 0xFF000000
                | (floatToByte(rgb[0]) & 0xFF) << 16
                | (floatToByte(rgb[1]) & 0xFF) << 8
                | (floatToByte(rgb[2]) & 0xFF);
    }

    /**
     * With direct true the bits are used as stored; otherwise each byte is inverted. The inverted
     * copy is exactly rowBytes × height bytes, and bytes past the end of the input stay 0 in it.
     * populateMaskFrom1bpp then expands the bits into the mask bitmap.
     */
    private static ImageSource createMaskImage(
            byte[] bits, int rowBytes, int width, int height, boolean direct) {
        byte[] maskBits;
        if (direct) {
            maskBits = bits;
        } else {
            int count = rowBytes * height;
            maskBits = new byte[count];
            for (int i = 0; i < count && i < bits.length; i++) {
                maskBits[i] = (byte) ~(int) bits[i];
            }
        }
        ImageSource out = new ImageSource();
        if (!out.allocate(width, height, PixelFormat.K8BPP_MASK)) {
            return null;
        }
        out.populateMaskFrom1bpp(maskBits, rowBytes);
        return out;
    }

    /**
     * Returns {lo, step} so a raw value v maps to lo + step × v; without a full Decode pair the
     * mapping is the identity {0, 1}. At 8 bits, Decode [0 255] gives step 1.
     */
    private static float[] buildDecodeScale(PdfArray decode, int maxValue) {
        if (decode == null || decode.size() < 2) {
            return new float[]{0f, 1f};
        }
        float lo = decode.getFloat(0);
        return new float[]{lo, (decode.getFloat(1) - lo) / maxValue};
    }

    /**
     * Indexed 16-bit samples are two big-endian bytes per pixel, and data shorter than width × 2 ×
     * height gives null. With no Decode, raw 300 is index 300; with Decode [0 255] the step is
     * 255/65535, so 65535 maps to 255.
     */
    private static ImageSource decode16BitColor(
            PdfArray decode, ColorSpace cs, byte[] bs, int width, int height) {
        int rowBytes = width * 2;
        if ((long) rowBytes * height > bs.length) {
            return null;
        }
        float[] scale = buildDecodeScale(decode, 65535);
        ImageSource out = new ImageSource();
        if (!out.allocate(width, height, PixelFormat.BGR)) {
            return null;
        }
        byte[] pixels = out.getPixels();
        float[] in = new float[1];
        float[] rgb = new float[3];
        for (int row = 0; row < height; row++) {
            int srcRow = row * rowBytes;
            int outRow = out.rowOffset(row);
            for (int col = 0; col < width; col++) {
                int value = ((bs[srcRow + col * 2] & 0xFF) << 8) | (bs[srcRow + col * 2 + 1] & 0xFF);
                in[0] = (int) (scale[0] + scale[1] * value);
                writeColor(pixels, outRow + col * 3,
                        cs.toRgbInto(in, rgb) ? rgb : null);
            }
        }
        return out;
    }

    /**
     * Packed row length rounded up to whole bytes, computed as a long: 3 pixels × 3 components × 4
     * bits = 36 bits give 5 bytes.
     */
    static int bytesPerRow(int w, int components, int bpc) {
        return (int) (((long) w * components * bpc + 7) / 8);
    }

    /**
     * Unpacks packed sub-byte samples (1, 2, 4 bits) or 16-bit values into 8-bit output. Indexed
     * colors keep their palette indices, while other color spaces are scaled to the 0 to
     * 255 range.
     */
    static void unpackRow(byte[] bs, long start, int width, int components, int bpc,
            boolean isIndexed, byte[] out) {
        // 16-bit samples keep only the high byte of each big-endian pair, and isIndexed is not
        // consulted for them.
        int count = width * components;
        if (bpc == 16) {
            for (int i = 0; i < count; i++) {
                out[i] = (byte) readUnsignedByte(bs, start + (long) i * 2);
            }
            return;
        }
        // Samples are read continuously across components. Non-indexed values are stretched to
        // 0..255, so a 4-bit 10 becomes 10 × 255 / 15 = 170, while indexed values stay raw
        // indices.
        int maxValue = (1 << bpc) - 1;
        int bitPos = 0;
        for (int i = 0; i < count; i++) {
            int raw = readBits(bs, start, bitPos, bpc);
            bitPos += bpc;
            out[i] = (byte) (isIndexed ? raw : raw * 255 / maxValue);
        }
    }

    private static int readUnsignedByte(byte[] bs, long pos) {
        // Positions outside the buffer read as 0, so truncated data decodes as zero samples
        // instead of throwing.
        return pos < 0 || pos >= bs.length ? 0 : bs[(int) pos] & 0xFF;
    }

    /**
     * Reads count bits beginning offset bits after start, most significant first, and may cross a
     * byte boundary: offset 6 with count 4 takes the last two bits of the first byte and the first
     * two of the next.
     */
    private static int readBits(byte[] bs, long start, int offset, int count) {
        int result = 0;
        for (int k = 0; k < count; k++) {
            int bitIndex = offset + k;
            result = (result << 1)
                    | (readUnsignedByte(bs, start + (bitIndex >> 3)) >> (7 - (bitIndex & 7))) & 1;
        }
        return result;
    }

    private static int bitDepthShift(int scale) {
        // Maps the scale factor to the level passed to JpxDecoder.open: 1 gives 0, 2–3 give 1, 4–7
        // give 2, and 8 or more give 3.
        return scale >= 8 ? 3 : scale >= 4 ? 2 : scale >= 2 ? 1 : 0;
    }

    private static ImageSource decodeJpx(StreamDecoder decoder, int width, int height,
            ColorSpace cs, int smaskInData, int shift, PdfArray decode) {
        // The decoder is opened with a color space hint and the level from bitDepthShift; the
        // coded image must be at least as large as the dictionary's Width and Height.
        JpxDecoder jpx = JpxDecoder.open(
                decoder.data().toArray(), toJpxOption(cs), shift).orElse(null);
        if (jpx == null) {
            return null;
        }
        JpxInfo info = jpx.info().orElse(null);
        if (info == null || info.width() < width || info.height() < height) {
            return null;
        }
        // If decoding at a reduced level fails, the stream is reopened and decoded at level 0; a
        // failure at level 0 is final.
        if (!jpx.decode()) {
            if (shift == 0) {
                return null;
            }
            jpx = JpxDecoder.open(decoder.data().toArray(), toJpxOption(cs), 0).orElse(null);
            if (jpx == null || !jpx.decode()) {
                return null;
            }
        }
        JpxImage image = jpx.image();
        // Info is read again after decoding, keeping the earlier value when none is available.
        info = jpx.info().orElse(info);
        int channels = info.channels();
        // All components must share the same subsampling and precision, because the loops below
        // index every component with the same row × w + col.
        for (int c = 1; c < image.componentCount(); c++) {
            JpxComponent component = image.component(c - 1);
            JpxComponent next = image.component(c);
            if (component.dx() != next.dx() || component.dy() != next.dy()
                    || component.precision() != next.precision()) {
                return null;
            }
        }
        // The policy decides how the JPX color data is read, and an image with no policy is
        // rejected.
        JpxColorPolicy policy = JpxColorPolicy.resolve(info, cs);
        if (policy == null) {
            return null;
        }
        ColorSpaceType csType = resolveColorSpaceType(policy, cs);
        // The output size comes from component 0, which can be smaller than Width and Height when
        // a reduced level was decoded.
        int w = image.component(0).width();
        int h = image.component(0).height();
        // With a PDF color space and no color action, samples go through decodeJpxComponents, so
        // the PDF color space and Decode array apply.
        if (cs != null && policy.action() == JpxColorPolicy.JpxColorAction.DO_NOTHING) {
            return decodeJpxComponents(image, w, h, cs, channels, decode);
        }
        // Four or more RGB channels with SMaskInData 1 keep the fourth channel as alpha.
        if (csType == ColorSpaceType.DEVICE_RGB && channels >= 4 && smaskInData == 1) {
            return decodeJpxWithAlpha(image, w, h);
        }
        ImageSource out = new ImageSource();
        if (!out.allocate(w, h, PixelFormat.BGR)) {
            return null;
        }
        byte[] px = out.getPixels();
        // The remaining branches, tried in order, write BGR from components 0 to 3 as CMYK, 0 to 2
        // as RGB, component 0 as gray, or component 0 as a palette index; a layout none of them
        // fits gives null.
        if (csType == ColorSpaceType.DEVICE_CMYK && channels >= 4) {
            JpxComponent c0 = image.component(0);
            JpxComponent c1 = image.component(1);
            JpxComponent c2 = image.component(2);
            JpxComponent c3 = image.component(3);
            for (int row = 0; row < h; row++) {
                int rowOff = out.rowOffset(row);
                for (int col = 0; col < w; col++) {
                    // Components are stored row-major with width w, so one index addresses the
                    // same pixel in each.
                    int sample = row * w + col;
                    int rgb = CmykConverter.convert(
                            readSample(c0, sample), readSample(c1, sample),
                            readSample(c2, sample), readSample(c3, sample));
                    int idx = rowOff + col * 3;
                    px[idx] = (byte) (rgb & 0xFF);
                    px[idx + 1] = (byte) ((rgb >> 8) & 0xFF);
                    px[idx + 2] = (byte) ((rgb >> 16) & 0xFF);
                }
            }
        } else if (csType == ColorSpaceType.DEVICE_RGB && channels >= 3) {
            JpxComponent c0 = image.component(0);
            JpxComponent c1 = image.component(1);
            JpxComponent c2 = image.component(2);
            for (int row = 0; row < h; row++) {
                int rowOff = out.rowOffset(row);
                for (int col = 0; col < w; col++) {
                    int sample = row * w + col;
                    int idx = rowOff + col * 3;
                    px[idx] = (byte) readSample(c2, sample);
                    px[idx + 1] = (byte) readSample(c1, sample);
                    px[idx + 2] = (byte) readSample(c0, sample);
                }
            }
        } else if ((csType == ColorSpaceType.DEVICE_GRAY || cs == null) && channels >= 1) {
            JpxComponent component = image.component(0);
            for (int row = 0; row < h; row++) {
                int rowOff = out.rowOffset(row);
                for (int col = 0; col < w; col++) {
                    byte value = (byte) readSample(component, row * w + col);
                    int idx = rowOff + col * 3;
                    px[idx] = value;
                    px[idx + 1] = value;
                    px[idx + 2] = value;
                }
            }
        } else if (policy.action() == JpxColorPolicy.JpxColorAction.USE_INDEXED && channels >= 1) {
            JpxComponent component = image.component(0);
            float[] in = new float[1];
            for (int row = 0; row < h; row++) {
                int rowOff = out.rowOffset(row);
                for (int col = 0; col < w; col++) {
                    // Palette indices come from the raw sample, without precision scaling.
                    in[0] = component.sample(row * w + col);
                    writeColor(px, rowOff + col * 3, cs.toRgb(in));
                }
            }
        } else {
            return null;
        }
        return out;
    }

    private static ImageSource decodeJpxComponents(JpxImage image, int width, int height,
            ColorSpace cs, int channels, PdfArray decode) {
        // The PDF color space must not need more components than the stream has.
        int csComponents = cs.getComponentCount();
        if (csComponents <= 0 || csComponents > channels) {
            return null;
        }
        int count = csComponents == 3 && channels == 4 ? 4 : csComponents;
        JpxComponent[] components = new JpxComponent[count];
        for (int i = 0; i < count; i++) {
            components[i] = image.component(i);
        }
        ImageSource out = new ImageSource();
        if (!out.allocate(width, height, PixelFormat.BGR)) {
            return null;
        }
        // Samples are scaled to 8 bits and interleaved with csComponents bytes per pixel, then
        // converted by a PixelConverter built for 8-bit input, which applies Decode.
        PixelConverter converter = createPixelConverter(cs, decode, csComponents, width, height, 8);
        byte[] bs = new byte[width * Math.max(count, csComponents)];
        byte[] pixels = out.getPixels();
        for (int row = 0; row < height; row++) {
            // Each row buffer starts filled with 0xFF before the samples are written.
            Arrays.fill(bs, (byte) -1);
            for (int col = 0; col < width; col++) {
                int sample = row * width + col;
                for (int c = 0; c < csComponents; c++) {
                    bs[col * csComponents + c] = (byte) readSample(components[c], sample);
                }
            }
            converter.convertRow(bs, 0, pixels, out.rowOffset(row));
        }
        return out;
    }

    /**
     * No color space gives NONE, an indexed space gives INDEXED, and every other type gives
     * NORMAL.
     */
    private static JpxDecoder.ColorSpaceOption toJpxOption(ColorSpace cs) {
        if (cs == null) {
            return JpxDecoder.ColorSpaceOption.NONE;
        }
        return cs.getType() == ColorSpaceType.INDEXED
                ? JpxDecoder.ColorSpaceOption.INDEXED
                : JpxDecoder.ColorSpaceOption.NORMAL;
    }

    /**
     * The policy's explicit type wins, then its RGB preference; otherwise the PDF color space's
     * type, or DeviceGray when there is none.
     */
    private static ColorSpaceType resolveColorSpaceType(JpxColorPolicy policy, ColorSpace cs) {
        ColorSpaceType type = policy.colorSpaceType();
        if (type != null) {
            return type;
        }
        if (policy.prefersRgb()) {
            return ColorSpaceType.DEVICE_RGB;
        }
        return cs != null ? cs.getType() : ColorSpaceType.DEVICE_GRAY;
    }

    /**
     * Composites RGB over white: each channel becomes (c × a + 255 × (255 − a)) / 255, and a is
     * kept as alpha. Red 200 at alpha 128 gives (25600 + 32385) / 255 = 227.
     */
    private static ImageSource decodeJpxWithAlpha(JpxImage image, int width, int height) {
        JpxComponent component = image.component(0);
        JpxComponent component1 = image.component(1);
        JpxComponent component2 = image.component(2);
        JpxComponent component3 = image.component(3);
        ImageSource out = new ImageSource();
        if (!out.allocate(width, height, PixelFormat.BGRA)) {
            return null;
        }
        byte[] bs = out.getPixels();
        for (int row = 0; row < height; row++) {
            int rowOff = out.rowOffset(row);
            for (int col = 0; col < width; col++) {
                int sample = row * width + col;
                int idx = rowOff + col * 4;
                int alpha = readSample(component3, sample);
                int inverse = 255 - alpha;
                bs[idx] = (byte) ((readSample(component2, sample) * alpha + 255 * inverse) / 255);
                bs[idx + 1] = (byte) ((readSample(component1, sample) * alpha + 255 * inverse) / 255);
                bs[idx + 2] = (byte) ((readSample(component, sample) * alpha + 255 * inverse) / 255);
                bs[idx + 3] = (byte) alpha;
            }
        }
        return out;
    }

    /**
     * Scales a sample to 8 bits by its precision and clamps it: a 12-bit 4095 shifts right by 4 to
     * 255, a 4-bit 15 shifts left by 4 to 240, and negative values become 0.
     */
    private static int readSample(JpxComponent component, int index) {
        int sample = component.sample(index);
        int precision = component.precision();
        if (precision > 8) {
            sample >>= precision - 8;
        } else if (precision < 8) {
            sample <<= 8 - precision;
        }
        return sample < 0 ? 0 : (sample > 255 ? 255 : sample);
    }

    /**
     * Converts a codec raster by its own component count: 1 is gray repeated into B, G and R, 3 is
     * RGB reversed to BGR, and any other count is read as 4-byte CMYK.
     */
    private static ImageSource convertRasterImage(RasterImage image) {
        int width = image.width();
        int height = image.height();
        int components = image.components();
        byte[] bs = image.pixels();
        ImageSource out = new ImageSource();
        if (!out.allocate(width, height, PixelFormat.BGR)) {
            return null;
        }
        byte[] pixels = out.getPixels();
        for (int row = 0; row < height; row++) {
            int rowOff = out.rowOffset(row);
            if (components == 1) {
                for (int col = 0; col < width; col++) {
                    byte value = bs[row * width + col];
                    int idx = rowOff + col * 3;
                    pixels[idx] = value;
                    pixels[idx + 1] = value;
                    pixels[idx + 2] = value;
                }
            } else if (components == 3) {
                for (int col = 0; col < width; col++) {
                    int src = (row * width + col) * 3;
                    int idx = rowOff + col * 3;
                    pixels[idx] = bs[src + 2];
                    pixels[idx + 1] = bs[src + 1];
                    pixels[idx + 2] = bs[src];
                }
            } else {
                for (int col = 0; col < width; col++) {
                    int src = (row * width + col) * 4;
                    int rgb = CmykConverter.convert(
                            bs[src] & 0xFF, bs[src + 1] & 0xFF, bs[src + 2] & 0xFF, bs[src + 3] & 0xFF);
                    int idx = rowOff + col * 3;
                    pixels[idx] = (byte) (rgb & 0xFF);
                    pixels[idx + 1] = (byte) ((rgb >> 8) & 0xFF);
                    pixels[idx + 2] = (byte) ((rgb >> 16) & 0xFF);
                }
            }
        }
        return out;
    }

    /**
     * Rounds half up and clamps to 0..255: 0.5 gives 128, 1.2 gives 255 and −0.1 gives 0.
     */
    private static byte floatToByte(float value) {
        return (byte) Math.max(0, Math.min(255, (int) (value * 255f + 0.5f)));
    }
}
