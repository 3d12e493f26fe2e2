/*
 * Turns encoded image bytes into a RasterImage and RasterImage pixels back into file bytes for
 * eight formats. Decoding first detects the format from the byte signature, then hands the bytes
 * to one codec per format and wraps its width, height, channel count and pixel array. Header
 * inspection reads size fields straight from fixed offsets or marker segments, without a full
 * decode except for TIFF. Encoding checks the arguments, maps the public option objects onto each
 * encoder's own options and rethrows the encoders' IllegalArgumentException as
 * ImageArgumentException. Codec DecodeExceptions become ImageCodecException through
 * toCodecException, which maps the error's source name back to an ImageFormat.
 */
package xss.it.imgcodecs;

import com.daldevo.it.codec.AvifDecoder;
import com.daldevo.it.codec.AvifEncoder;
import com.daldevo.it.codec.BmpDecoder;
import com.daldevo.it.codec.BmpEncoder;
import com.daldevo.it.codec.ColorSpace;
import com.daldevo.it.codec.ImageComponent;
import com.daldevo.it.codec.ContainerParser;
import com.daldevo.it.codec.CorruptDataException;
import com.daldevo.it.codec.DecodeException;
import com.daldevo.it.codec.GifDecoder;
import com.daldevo.it.codec.GifEncoder;
import com.daldevo.it.codec.JpegDecoder;
import com.daldevo.it.codec.JpegEncoder;
import com.daldevo.it.codec.JpxCodec;
import com.daldevo.it.codec.PngDecoder;
import com.daldevo.it.codec.PngEncoder;
import com.daldevo.it.codec.TiffDecoder;
import com.daldevo.it.codec.TiffEncoder;
import com.daldevo.it.codec.WebPDecoder;
import com.daldevo.it.codec.WebPEncoder;

import java.util.ArrayList;
import java.util.List;

/**
 * Decoding and encoding entry point for JPEG, PNG, GIF, BMP, TIFF, JPEG 2000, WebP and AVIF images.
 *
 * <p>Failures of the underlying codecs are reported as {@link ImageCodecException}.
 *
 * <p>The class is a static facade, so there is nothing to instantiate; the per-format options
 * carry the settings.
 */
public final class ImageCodecs {

    /**
     * Throwing here blocks instantiation even through reflection, not just through the private
     * modifier.
     */
    private ImageCodecs() {
        throw new AssertionError("No instances");
    }

    //
    //  Decoding
    //

    /**
     * Decodes whatever image the bytes hold, detecting the format from its signature.
     *
     * @param data the encoded image
     * @return the pixels
     * @throws ImageArgumentException if data is null
     * @throws ImageCodecException    if the bytes match no supported format or the image will not decode
     */
    public static RasterImage decode(byte[] data) {
        return decode(data, DecodeOptions.DEFAULT);
    }

    /** As {@link #decode(byte[])}, with the decoder options. */
    public static RasterImage decode(byte[] data, DecodeOptions options) {
        // Detection throws ImageArgumentException for null data before anything else, so a null
        // array never reaches this error; the error carries no format, offset 0 and no cause.
        ImageFormat format = ImageFormat.detect(data).orElseThrow(() -> new ImageCodecException(
                "the bytes match no supported signature " + "(JPEG, PNG, GIF, BMP, TIFF, JPEG 2000, WebP or AVIF)",
                null, 0L, null));
        return decode(data, format, options);
    }

    /**
     * Decodes the bytes as the given format, skipping detection.
     *
     * @throws ImageCodecException if the image will not decode
     */
    public static RasterImage decode(byte[] data, ImageFormat format) {
        return decode(data, format, DecodeOptions.DEFAULT);
    }

    /** As {@link #decode(byte[], ImageFormat)}, with the decoder options. */
    public static RasterImage decode(byte[] data, ImageFormat format, DecodeOptions options) {
        // Checked up front so that a null reaches the caller as an argument error and not as a
        // failure inside a codec.
        if (data == null || format == null || options == null) {
            throw new ImageArgumentException("data, format and options are required");
        }
        try {
            return decodeFormat(data, format, options);
        } catch (DecodeException e) {
            // Only DecodeException is translated; any other runtime exception from a codec reaches
            // the caller unchanged.
            throw toCodecException(e);
        }
    }

    /**
     * Decodes the bytes as the given format, or returns {@code null} when they will not decode.
     * Only an unreadable image returns {@code null}: argument errors still throw.
     *
     * @throws ImageArgumentException if data, format or options is null
     */
    public static RasterImage tryDecode(byte[] data, ImageFormat format, DecodeOptions options) {
        if (data == null || format == null || options == null) {
            throw new ImageArgumentException("data, format and options are required");
        }
        try {
            return decodeFormat(data, format, options);
        } catch (DecodeException e) {
            // JPEG 2000 runtime failures are wrapped into DecodeException by
            // decodeJpeg2000Checked, so they also end up as null here rather than escaping.
            return null;
        }
    }

    /**
     * Each branch builds a RasterImage from the codec's width, height and byte array; the colour
     * model comes from the channel count the codec reports.
     */
    private static RasterImage decodeFormat(byte[] data, ImageFormat format, DecodeOptions options) {
        switch (format) {
            case JPEG -> {
                var decoded = JpegDecoder.parseScaled(data, options.jpegScale());
                // JPEG maps 1 component to GRAY and 3 to RGB; any other count, for example 4, is
                // taken as CMYK.
                ColorModel model = decoded.components() == 1
                        ? ColorModel.GRAY
                        : decoded.components() == 3 ? ColorModel.RGB : ColorModel.CMYK;
                return RasterImage.createUnchecked(decoded.width(), decoded.height(), model, decoded.data());
            }
            case PNG -> {
                var decoded = PngDecoder.decodeReduced(data, options.pngReduce());
                return RasterImage.createUnchecked(
                        decoded.width(),
                        decoded.height(),
                        colorModelForComponents(decoded.channels()),
                        decoded.pixels());
            }
            case GIF -> {
                var decoded = GifDecoder.decode(data);
                return RasterImage.createUnchecked(
                        decoded.width(),
                        decoded.height(),
                        colorModelForComponents(decoded.channels()),
                        decoded.pixels());
            }
            case BMP -> {
                var decoded = BmpDecoder.decode(data);
                return RasterImage.createUnchecked(
                        decoded.width(),
                        decoded.height(),
                        colorModelForComponents(decoded.components()),
                        decoded.pixels());
            }
            case TIFF -> {
                var decoded = TiffDecoder.decode(data);
                return RasterImage.createUnchecked(
                        decoded.width(),
                        decoded.height(),
                        colorModelForComponents(decoded.channels()),
                        decoded.pixels());
            }
            case JPEG2000 -> {
                return decodeJpeg2000Checked(data);
            }
            case WEBP -> {
                var decoded = WebPDecoder.decode(data);
                return RasterImage.createUnchecked(
                        decoded.width(),
                        decoded.height(),
                        colorModelForComponents(decoded.channels()),
                        decoded.pixels());
            }
            case AVIF -> {
                // With applyTransforms off, decodeRaw is used, and transforms() can then report
                // the clean aperture, rotation and mirror the caller would apply.
                var decoded = options.applyTransforms() ? AvifDecoder.decode(data) : AvifDecoder.decodeRaw(data);
                return RasterImage.createUnchecked(
                        decoded.width(),
                        decoded.height(),
                        colorModelForComponents(decoded.channels()),
                        decoded.pixels());
            }
        }
        // The compiler needs a statement after this switch statement because it does not treat the
        // switch as exhaustive; with all eight constants handled above, only a constant not listed
        // here reaches it.
        throw new ImageArgumentException("unsupported format " + format);
    }

    /**
     * Only a count of 4 yields RGBA; every other count yields RGB.
     */
    private static ColorModel colorModelForComponents(int components) {
        return components == 4 ? ColorModel.RGBA : ColorModel.RGB;
    }

    /**
     * Runs the JPEG 2000 decoder and turns any runtime failure it throws into a
     * {@link DecodeException}.
     */
    private static RasterImage decodeJpeg2000Checked(byte[] data) {
        // DecodeException is unchecked, since decodeFormat declares no throws clause, so it must
        // be caught and rethrown first; otherwise the RuntimeException clause below would rewrap
        // it.
        try {
            return decodeJpeg2000(data);
        } catch (DecodeException e) {
            throw e;
        } catch (RuntimeException e) {
            // The offset -1 marks an error with no known byte position, and the original
            // exception's text becomes part of the message.
            throw new DecodeException(JPEG2000_NAME, "malformed file: " + e, -1L);
        }
    }

    private static final String JPEG2000_NAME = ImageFormat.JPEG2000.name();

    private static RasterImage decodeJpeg2000(byte[] data) {
        var decoder = new JpxCodec();
        // decode() is only called when open() succeeded, because the condition stops at the first
        // false.
        if (!decoder.open(data, JpxCodec.ColorMode.NONE, 0) || !decoder.decode()) {
            throw new DecodeException(JPEG2000_NAME, "not a decodable JPEG 2000 file");
        }
        var info = decoder.getImage();
        int components = info.componentCount;
        // Both the declared count and the array length are checked, so the loop below can index
        // components 0 to channels - 1 without going past the array.
        if (components < 1 || info.components == null || info.components.length < components) {
            throw new DecodeException(JPEG2000_NAME, "the image has no components");
        }

        // Only components at the full image size, with all their samples present, can be
        // interleaved here.
        int width = info.components[0].width;
        int height = info.components[0].height;
        // Counts are mapped down to 1, 3 or 4 channels: 2 components give 1 (gray, the second
        // dropped), 3 give 3, and 5 or more give 4.
        int channels = components >= 4 ? 4 : components >= 3 ? 3 : 1;
        // Every channel must match component 0's size and hold at least width * height samples;
        // the product is taken as long so a large size cannot overflow into a small bound.
        for (int c = 0; c < channels; c++) {
            var component = info.components[c];
            if (component.width != width
                    || component.height != height
                    || component.samples == null
                    || component.samples.length < (long) width * height) {
                throw new DecodeException(JPEG2000_NAME, "the components are subsampled; read them through JpxDecoder");
            }
        }
        // Four channels are CMYK only when the codestream says so; otherwise the fourth channel is
        // taken as alpha.
        ColorModel model = (channels == 1)
                ? ColorModel.GRAY
                : (channels == 3)
                        ? ColorModel.RGB
                        : (info.colorSpace == ColorSpace.CMYK ? ColorModel.CMYK : ColorModel.RGBA);

        // Interleave the components, one byte per sample.
        var pixels = new byte[width * height * channels];
        for (int c = 0; c < channels; c++) {
            var component = info.components[c];
            // Channel c of pixel i lands at i * channels + c; for RGB, pixel 5's green goes to
            // index 16.
            for (int i = 0, j = c; i < width * height; i++, j += channels) {
                pixels[j] = (byte) toEightBitSample(component, component.samples[i]);
            }
        }

        return RasterImage.createUnchecked(width, height, model, pixels);
    }

    /** Scales one sample to a byte: signed samples re-centred, then shifted to eight bits and clamped. */
    private static int toEightBitSample(ImageComponent component, int value) {
        // Signed samples are shifted up by half the range so the minimum maps to 0; for 8-bit
        // signed, -128 becomes 0 and 127 becomes 255.
        if (component.signedFlag != 0) {
            value += 1 << (component.precision - 1);
        }
        // Higher precision keeps the top eight bits (12-bit 4095 >> 4 = 255); lower precision is
        // scaled up (1-bit 1 << 7 = 128).
        if (component.precision > 8) {
            value >>= component.precision - 8;
        } else if (component.precision < 8) {
            value <<= 8 - component.precision;
        }
        // The clamp catches values that still fall outside 0 to 255 after the shift, such as
        // samples that exceed their declared precision.
        return value < 0 ? 0 : (value > 0xFF ? 0xFF : value);
    }

    //
    //  Inspection
    //

    /**
     * Size and format, read from the header where the format allows it: the SOF segment for
     * JPEG, the fixed header fields for PNG, GIF and BMP, and the container or codestream header
     * for JPEG 2000, WebP and AVIF. TIFF is decoded in full.
     */
    public static ImageInfo probe(byte[] data) {
        return readInfo(data);
    }

    /**
     * The embedded ICC profile and CICP colour description.
     *
     * @param data the encoded image
     */
    public static ImageColorInfo colorInfo(byte[] data) {
        var format = ImageFormat.detect(data)
                .orElseThrow(() -> new ImageCodecException(
                        "the bytes match no supported signature " + "(JPEG, PNG, GIF, BMP, TIFF, JPEG 2000, WebP or AVIF)",
                        null, 0L, null));
        return ColorInfoParser.detect(data, format);
    }

    /**
     * The AVIF geometry: the clean aperture and the rotation and mirror.
     *
     * <p>Returns {@link ImageTransforms#NONE} for any format but AVIF.
     *
     * @throws ImageArgumentException if data is null
     */
    public static ImageTransforms transforms(byte[] data) {
        if (data == null) {
            throw new ImageArgumentException("data is required");
        }
        var format = ImageFormat.detect(data)
                .orElseThrow(() -> new ImageCodecException(
                        "the bytes match no supported signature " + "(JPEG, PNG, GIF, BMP, TIFF, JPEG 2000, WebP or AVIF)",
                        null, 0L, null));
        // Formats other than AVIF return the identity, so a caller can apply the result without
        // checking the format first.
        if (format != ImageFormat.AVIF) {
            return ImageTransforms.NONE;
        }
        try {
            int[] g = AvifDecoder.readGeometry(data);
            // The array holds, in order, the clean-aperture flag, x, y, width, height, rotation
            // and mirror axis, matching the record's component order.
            return new ImageTransforms(g[0] != 0, g[1], g[2], g[3], g[4], g[5], g[6]);
        } catch (DecodeException e) {
            throw toCodecException(e);
        }
    }

    private static ImageInfo readInfo(byte[] data) {
        ImageFormat format = ImageFormat.detect(data)
                .orElseThrow(() -> new ImageCodecException(
                        "the bytes match no supported signature " + "(JPEG, PNG, GIF, BMP, TIFF, JPEG 2000, WebP or AVIF)",
                        null, 0L, null));
        switch (format) {
            case JPEG -> {
                return readJpegInfo(data);
            }
            case PNG -> {
                // A PNG needs 24 bytes: the width and height are big-endian 32-bit fields at
                // offsets 16 and 20 inside the IHDR chunk.
                requireHeader(data, 24, format);
                return new ImageInfo(format, readInt32BE(data, 16), readInt32BE(data, 20));
            }
            case GIF -> {
                requireHeader(data, 10, format);
                return new ImageInfo(format, readUInt16LE(data, 6), readUInt16LE(data, 8));
            }
            case BMP -> {
                requireHeader(data, 26, format);
                // The 32-bit value at offset 14 is the size of the DIB header; 12 marks the core
                // header whose width and height are 16-bit fields.
                if (readInt32LE(data, 14) == 12) {
                    // OS/2 1.x header: 16-bit dimensions.
                    return new ImageInfo(format, readUInt16LE(data, 18), readUInt16LE(data, 20));
                }
                // A negative BMP height signals rows stored top-down, so its absolute value is the
                // height.
                return new ImageInfo(format, readInt32LE(data, 18), Math.abs(readInt32LE(data, 22)));
            }
            case JPEG2000 -> {
                JpxCodec.Header header;
                try {
                    var decoder = new JpxCodec();
                    // A failed open() leaves the header null, which is reported below with the
                    // same message as a thrown error but without a cause.
                    header = decoder.open(data, JpxCodec.ColorMode.NONE, 0) ? decoder.readInfo() : null;
                } catch (RuntimeException e) {
                    throw new ImageCodecException("unreadable JPEG 2000 header", format, -1L, e);
                }
                if (header == null) {
                    throw new ImageCodecException("unreadable JPEG 2000 header", format, -1L, null);
                }
                return new ImageInfo(format, header.width(), header.height());
            }
            case WEBP -> {
                try {
                    var info = ContainerParser.readHeader(data);
                    return new ImageInfo(format, info.width(), info.height());
                } catch (CorruptDataException e) {
                    throw new ImageCodecException("unreadable WebP header: " + e.getMessage(), format, -1L, e);
                }
            }
            case AVIF -> {
                try {
                    int[] dimensions = AvifDecoder.readDimensions(data);
                    return new ImageInfo(format, dimensions[0], dimensions[1]);
                } catch (DecodeException e) {
                    throw toCodecException(e);
                }
            }
            default -> {
                // Only TIFF reaches this branch; it is decoded in full, with its DecodeException
                // turned into ImageCodecException by decode.
                RasterImage image = decode(data, format);
                return new ImageInfo(format, image.width(), image.height());
            }
        }
    }

    private static ImageInfo readJpegInfo(byte[] data) {
        // Scanning starts after the two-byte start-of-image marker that detection already matched.
        int i = 2;
        // The bound keeps index i + 8 in range, the last byte the SOF width read touches.
        while (i + 9 < data.length) {
            // Bytes outside a marker, such as entropy-coded data, are stepped over one at a time
            // until a 0xFF appears.
            if ((data[i] & 0xFF) != 0xFF) {
                i++;
                continue;
            }
            int marker = data[i + 1] & 0xFF;
            // A run of 0xFF bytes is fill before a marker; advancing by one lands on the last 0xFF
            // of the run.
            if (marker == 0xFF) {
                i++;
                continue;
            }
            // SOI, TEM and RST0 to RST7 stand alone with no length field, so only the two marker
            // bytes are skipped.
            if (marker == 0xD8 || marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
                i += 2;
                continue;
            }
            int length = ((data[i + 2] & 0xFF) << 8) | (data[i + 3] & 0xFF);
            // C0 to CF are start-of-frame markers except C4, C8 and CC, which belong to other
            // segment types and are skipped by their length.
            boolean sof = marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC;
            if (sof) {
                // After the marker and the two length bytes comes one precision byte, so the
                // height is at i + 5 and the width at i + 7.
                int h = readUInt16BE(data, i + 5);
                int w = readUInt16BE(data, i + 7);
                return new ImageInfo(ImageFormat.JPEG, w, h);
            }
            // A length below 2 would not move i past the marker, so the scan stops and reports no
            // frame found.
            if (length < 2) {
                break;
            }
            i += 2 + length;
        }
        throw new ImageCodecException("no start-of-frame marker found", ImageFormat.JPEG, -1L, null);
    }

    private static void requireHeader(byte[] data, int length, ImageFormat format) {
        if (data.length < length) {
            throw new ImageCodecException("only " + data.length + " bytes: the header is cut short", format, data.length, null);
        }
    }

    private static int readInt32BE(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24)
                | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8)
                | (data[offset + 3] & 0xFF);
    }

    private static int readUInt16BE(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    private static int readUInt16LE(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    private static int readInt32LE(byte[] data, int offset) {
        return (data[offset] & 0xFF)
                | ((data[offset + 1] & 0xFF) << 8)
                | ((data[offset + 2] & 0xFF) << 16)
                | ((data[offset + 3] & 0xFF) << 24);
    }

    //
    //  Encoding
    //

    /**
     * Encodes a raster as JPEG.
     *
     * @param image   the pixels; colour model GRAY or RGB
     * @param options quality and subsampling
     * @return the JPEG file
     * @throws ImageArgumentException if the colour model is not GRAY or RGB
     */
    public static byte[] encodeJpeg(RasterImage image, JpegOptions options) {
        if (image == null || options == null) {
            throw new ImageArgumentException("image and options are required");
        }
        if (image.colorModel() != ColorModel.GRAY && image.colorModel() != ColorModel.RGB) {
            throw new ImageArgumentException("JPEG encodes GRAY or RGB, not " + image.colorModel());
        }
        // HALF only applies to RGB: a GRAY image is always encoded with NONE, since it has no
        // chroma to subsample.
        JpegEncoder.Subsampling subsampling = options.subsampling() == JpegOptions.Subsampling.HALF
                && image.colorModel() == ColorModel.RGB
                        ? JpegEncoder.Subsampling.H2V2
                        : JpegEncoder.Subsampling.NONE;
        return encodeJpegPixels(image.pixels(), image.width(), image.height(), image.components(), options.quality(), subsampling);
    }

    /**
     * Encodes a raster in the format its options name.
     *
     * @throws ImageArgumentException if the image's colour model is CMYK and the format cannot carry it
     */
    public static byte[] encode(RasterImage image, EncodeOptions options) {
        if (image == null || options == null) {
            throw new ImageArgumentException("image and options are required");
        }
        // JPEG, TIFF and GIF are dispatched before the CMYK check: the JPEG path rejects any model
        // but GRAY and RGB, TIFF carries CMYK, and GIF checks each frame itself.
        if (options instanceof JpegOptions jpeg) {
            return encodeJpeg(image, jpeg);
        }
        if (options instanceof TiffOptions tiff) {
            return encodeTiff(List.of(image), tiff);
        }
        if (options instanceof GifOptions gif) {
            return encodeGif(List.of(GifFrame.of(image, 0)), gif);
        }

        // Rejecting CMYK here also means toArgbPixels never sees four-byte CMYK pixels in its RGBA
        // branch.
        requireEncodable(image, options.format());
        int width = image.width();
        int height = image.height();
        try {
            if (options instanceof PngOptions png) {
                return PngEncoder.encode(
                        image.pixels(),
                        width,
                        height,
                        image.components(),
                        new PngEncoder.EncodeOptions(
                                png.compressionLevel(),
                                PngEncoder.FilterType.valueOf(png.filter().name()),
                                png.reduceColors(),
                                png.interlaced(),
                                EncodeOptions.dpiToPixelsPerMeter(png.dpi()),
                                png.maxColors(),
                                png.dither()));
            }
            if (options instanceof BmpOptions bmp) {
                return BmpEncoder.encode(
                        image.pixels(),
                        width,
                        height,
                        image.components(),
                        new BmpEncoder.EncodeOptions(bmp.reduceColors(), EncodeOptions.dpiToPixelsPerMeter(bmp.dpi())));
            }
            if (options instanceof AvifOptions avif) {
                return AvifEncoder.encode(
                        image.pixels(),
                        width,
                        height,
                        image.components(),
                        new AvifEncoder.EncodeOptions(
                                avif.quality(),
                                avif.alphaQuality(),
                                avif.effort(),
                                avif.lossless(),
                                avif.subsampling() == AvifOptions.Subsampling.HALF));
            }
            // Any options type not matched above is taken to be WebP options.
            WebpOptions webp = (WebpOptions) options;
            return WebPEncoder.encode(
                    toArgbPixels(image),
                    width,
                    height,
                    new WebPEncoder.EncodeOptions(webp.lossless(), webp.quality(), webp.effort(), webp.exact()));
        } catch (IllegalArgumentException e) {
            // Only the message is kept, so the encoder's exception is not attached as a cause.
            throw new ImageArgumentException(e.getMessage());
        }
    }

    /** Encodes a raster with the format's default options. */
    public static byte[] encode(RasterImage image, ImageFormat format) {
        return encode(image, EncodeOptions.defaults(format));
    }

    /**
     * Encodes one or more raster images as a multi-page TIFF.
     *
     * @throws ImageArgumentException if pages is empty or contains null, or the encoder rejects
     *                                the input
     */
    public static byte[] encodeTiff(List<RasterImage> pages, TiffOptions options) {
        if (pages == null || pages.isEmpty() || options == null) {
            throw new ImageArgumentException("at least one page, and options, are required");
        }
        // Each page keeps its own size and component count; only the CMYK flag is derived from the
        // colour model.
        List<TiffEncoder.PageImage> converted = new ArrayList<>(pages.size());
        for (RasterImage page : pages) {
            if (page == null) {
                throw new ImageArgumentException("a page is null");
            }
            converted.add(new TiffEncoder.PageImage(
                    page.pixels(), page.width(), page.height(), page.components(), page.colorModel() == ColorModel.CMYK));
        }
        try {
            return TiffEncoder.encode(converted, new TiffEncoder.EncodeOptions(
                    TiffEncoder.Compression.valueOf(options.compression().name()),
                    options.predictor(),
                    options.reduceColors(),
                    options.dpi()));
        } catch (IllegalArgumentException e) {
            throw new ImageArgumentException(e.getMessage());
        }
    }

    /**
     * Encodes frames as a GIF, looping {@link GifOptions#loopCount()} times.
     *
     * @throws ImageArgumentException if frames is empty, contains null, frame sizes differ, or a
     *                                frame is CMYK
     */
    public static byte[] encodeGif(List<GifFrame> frames, GifOptions options) {
        if (frames == null || frames.isEmpty() || options == null) {
            throw new ImageArgumentException("at least one frame, and options, are required");
        }
        // Nulls are rejected before frames.get(0).image() is read, so a null first frame gives an
        // argument error.
        for (GifFrame frame : frames) {
            if (frame == null) {
                throw new ImageArgumentException("a frame is null");
            }
        }
        RasterImage first = frames.get(0).image();
        List<GifEncoder.Frame> converted = new ArrayList<>(frames.size());
        for (GifFrame frame : frames) {
            RasterImage image = frame.image();
            requireEncodable(image, ImageFormat.GIF);
            // The canvas size is taken from the first frame, so a later frame of another size is
            // rejected by name.
            if (image.width() != first.width() || image.height() != first.height()) {
                throw new ImageArgumentException("every frame must be " + first.width() + "x" + first.height()
                        + ", not " + image.width() + "x" + image.height());
            }
            // GIF delays are counted in hundredths of a second; adding 5 before dividing rounds to
            // the nearest, so 124 ms becomes 12 and 125 ms becomes 13.
            converted.add(new GifEncoder.Frame(image.pixels(), image.components(), (frame.delayMillis() + 5) / 10));
        }
        try {
            return GifEncoder.encode(
                    converted,
                    first.width(),
                    first.height(),
                    new GifEncoder.Options(options.maxColors(), options.dither(), options.loopCount(), options.interlaced()));
        } catch (IllegalArgumentException e) {
            throw new ImageArgumentException(e.getMessage());
        }
    }

    private static void requireEncodable(RasterImage image, ImageFormat format) {
        if (image.colorModel() == ColorModel.CMYK) {
            throw new ImageArgumentException(format + " cannot carry CMYK; convert to RGB, or encode as TIFF");
        }
    }

    // Packs the pixels as ARGB ints for the WebP encoder.
    private static int[] toArgbPixels(RasterImage image) {
        byte[] bytes = image.pixels();
        int count = image.width() * image.height();
        int[] pixels = new int[count];
        switch (image.colorModel()) {
            case GRAY -> {
                for (int i = 0; i < count; i++) {
                    // Spread the byte to the three colour channels.
                    int value = (bytes[i] & 0xFF) * 0x010101;
                    // Gray pixels are fully opaque, with alpha 0xFF; byte 0x80 becomes 0xFF808080.
                    pixels[i] = 0xFF000000 | value;
                }
            }
            case RGB -> {
                for (int i = 0, j = 0; i < count; i++, j += 3) {
                    pixels[i] = 0xFF000000 | ((bytes[j] & 0xFF) << 16) | ((bytes[j + 1] & 0xFF) << 8) | (bytes[j + 2] & 0xFF);
                }
            }
            // This branch covers RGBA, whose bytes come in R, G, B, A order; alpha moves to the
            // top byte to give ARGB.
            default -> {
                for (int i = 0, j = 0; i < count; i++, j += 4) {
                    pixels[i] = ((bytes[j + 3] & 0xFF) << 24)
                            | ((bytes[j] & 0xFF) << 16)
                            | ((bytes[j + 1] & 0xFF) << 8)
                            | (bytes[j + 2] & 0xFF);
                }
            }
        }
        return pixels;
    }

    static byte[] encodeJpegPixels(
            byte[] pixels, int width, int height, int components, int quality, JpegEncoder.Subsampling subsampling) {
        try {
            return JpegEncoder.encode(pixels, width, height, components, quality, subsampling);
        } catch (IllegalArgumentException e) {
            throw new ImageArgumentException(e.getMessage());
        }
    }

    static ImageCodecException toCodecException(DecodeException e) {
        ImageFormat format = null;
        // The loop compares the DecodeException's source name with each enum name; a source that
        // matches none leaves the format null.
        for (ImageFormat candidate : ImageFormat.values()) {
            if (candidate.name().equals(e.getSource())) {
                format = candidate;
            }
        }
        return new ImageCodecException(e.getMessage(), format, e.getOffset(), e);
    }
}
