package com.daldevo.it.codec;

/**
 * Decodes AVIF images.
 *
 * <p>The container is parsed by {@link AvifContainerParser}, each colour and alpha tile is decoded by
 * {@link Av1Decoder}, and the tiles are assembled by {@link ImageBuilder}.
 */
public final class AvifDecoder {

    /** The image format name, used in error messages. */
    private static final String FORMAT = "AVIF";

    /** The largest picture, in pixels, the decoder is willing to allocate for. */
    private static final long MAX_PIXELS = 64L * 1024 * 1024;

    /** The most memory the AV1 decoder may use, in bytes. */
    private static final int MAX_MEMORY = 256 * 1024 * 1024;

    /**
     * The result of decoding an AVIF file.
     *
     * @param width width, in pixels, of the image
     * @param height height, in pixels, of the image
     * @param channels the number of interleaved components per pixel
     * @param pixels the image, row by row, one byte per component
     */
    public record DecodedImage(int width, int height, int channels, byte[] pixels) {
    }

    /**
     * Only static members; the constructor fails even if called by reflection.
     */
    private AvifDecoder() {
        throw new AssertionError("No instances");
    }

    /**
     * Decodes an AVIF file and applies its crop rectangle, rotation and mirroring.
     *
     * @param data the AVIF file
     * @return the decoded image with the AVIF transformations applied
     * @throws DecodeException if the file cannot be decoded
     */
    public static DecodedImage decode(byte[] data) {
        // A one-element array acts as an out parameter, so decodeImage can hand back the parsed
        // file along with the pixels.
        final AvifContainer[] image = new AvifContainer[1];
        // Transforms use the parsed file's geometry, so they run only after every tile has been
        // decoded.
        return applyTransforms(decodeImage(data, image), image[0]);
    }

    /**
     * Decodes an AVIF file without applying its transformations.
     *
     * @param data the AVIF file
     * @return the decoded image
     * @throws DecodeException if the file cannot be decoded
     */
    public static DecodedImage decodeRaw(byte[] data) {
        return decodeImage(data, new AvifContainer[1]);
    }

    /**
     * Reads the crop rectangle and orientation of an AVIF image, without decoding any of its
     * pixels.
     *
     * <p>The result is {@code {cropped, crop_x, crop_y, crop_width, crop_height,
     * quarter_turns, mirror}}. {@code cropped} is {@code 1} when the file has a crop rectangle
     * that fits inside the image; otherwise it and the four crop values are {@code 0}.
     *
     * @param data the AVIF file
     * @return the crop and orientation information of the file
     * @throws DecodeException if the file cannot be read
     */
    public static int[] readGeometry(byte[] data) {
        if (data == null) {
            throw new DecodeException(FORMAT, "no data");
        }
        try {
            AvifContainer image = AvifContainerParser.decode(data);
            // The resampled values are read only when getClap is non-null. A null result
            // means there is no crop.
            long[] display = image.getClap() == null ? null : image.getCleanAperture();
            // The sums are longs, so a huge offset plus size cannot wrap. A rectangle that spills
            // past the image counts as no crop.
            boolean cropped = display != null
                && display[0] + display[2] <= image.getWidth()
                && display[1] + display[3] <= image.getHeight();
            return new int[] {
                cropped ? 1 : 0,
                cropped ? (int) display[0] : 0,
                cropped ? (int) display[1] : 0,
                cropped ? (int) display[2] : 0,
                cropped ? (int) display[3] : 0,
                Math.max(0, image.getRotation()),
                image.getMirror(),
            };
        } catch (AvifException decodeError) {
            throw new DecodeException(FORMAT, decodeError.getMessage());
        } catch (RuntimeException error) {
            throw new DecodeException(FORMAT, "malformed file: " + error);
        }
    }

    /**
     * The size, in pixels, of the image displayed for an AVIF file, without decoding any of its
     * pixels.
     *
     * <p>The crop rectangle and the rotation are applied to the size, as they are applied to
     * the decoded pixels by {@link #decode}.
     *
     * @param data the AVIF file
     * @return the width and height of the displayed image
     * @throws DecodeException if the file cannot be read
     */
    public static int[] readDimensions(byte[] data) {
        if (data == null) {
            throw new DecodeException(FORMAT, "no data");
        }
        try {
            final AvifContainer image = AvifContainerParser.decode(data);
            int width = image.getWidth();
            int height = image.getHeight();

            final long[] crop = image.getClap() == null ? null : image.getCleanAperture();
            // The same fit test as readGeometry, checked against the parsed size, not the decoded
            // one.
            if (crop != null && crop[0] + crop[2] <= width && crop[1] + crop[3] <= height) {
                width = (int) crop[2];
                height = (int) crop[3];
            }
            // An odd number of quarter turns swaps the axes.
            if (image.getRotation() > 0 && (image.getRotation() & 1) != 0) {
                return new int[] { height, width };
            }
            return new int[] { width, height };

        } catch (AvifException decodeError) {
            throw new DecodeException(FORMAT, decodeError.getMessage());
        } catch (RuntimeException error) {
            throw new DecodeException(FORMAT, "malformed file: " + error);
        }
    }

    /**
     * Parses an AVIF file and decodes its tiles, without applying the transformations.
     *
     * @param data the file
     * @param image receives the parsed file, even when a tile does not decode
     * @return the decoded image
     * @throws DecodeException if the file cannot be decoded
     */
    private static DecodedImage decodeImage(byte[] data, AvifContainer[] image) {
        if (data == null) {
            throw new DecodeException(FORMAT, "no data");
        }
        try {
            final AvifContainer container = AvifContainerParser.decode(data);
            // Stored before any tile is decoded, so the caller gets the parsed file even when a
            // later step throws.
            image[0] = container;

            // The product is taken in long because two large ints would wrap. MAX_PIXELS is
            // 67,108,864 pixels; at 4 components that is 268,435,456 bytes, still inside an int.
            if ((long) container.getWidth() * container.getHeight() > MAX_PIXELS) {
                throw new DecodeException(FORMAT, container.getWidth() + "x" + container.getHeight() + " is too large to decode");
            }
            final ImageBuilder pictures = new ImageBuilder(container);

            for (int tile = 0; tile < container.getColourTileCount(); tile++) {
                final FrameResult colour = decodeFrame(
                    container.getColourTile(tile),
                    container.getColourTileFlags(tile),
                    container.isColourTileLayerSelected(tile));
                final ColorConfig header = colour.header;
                pictures.addColourTile(tile,
                    colour.width, colour.height, colour.bitDepth, getChannelCount(colour.layout),
                    header.fullRange != 0, header.chromaSamplePosition, header.colorPrimaries,
                    header.transferCharacteristics, header.matrixCoefficients,
                    colour.planes[0], 0, colour.strides[0],
                    colour.planes[1], 0, colour.strides[1],
                    colour.planes[2], 0, colour.strides[1]);
            }

            for (int tile = 0; tile < container.getAlphaTileCount(); tile++) {
                final FrameResult alpha = decodeFrame(
                    container.getAlphaTile(tile),
                    container.getAlphaTileFlags(tile),
                    container.isAlphaTileLayerSelected(tile));
                pictures.addAlphaTile(tile,
                    alpha.width, alpha.height, alpha.bitDepth, alpha.header.fullRange != 0,
                    alpha.planes[0], 0, alpha.strides[0]);
            }

            // Every tile slot must have been filled; a partly covered picture is rejected rather
            // than returned with gaps.
            if (!pictures.isComplete()) {
                throw new DecodeException(FORMAT, "the image is missing tiles");
            }
            final int components = pictures.getChannelCount();
            return new DecodedImage(pictures.getWidth(), pictures.getHeight(), components, pictures.toBytes(components));

        } catch (AvifException decodeError) {
            throw new DecodeException(FORMAT, decodeError.getMessage());
        } catch (com.daldevo.it.codec.Dav1dException dav1dError) {
            throw new DecodeException(FORMAT, "AV1 decoding failed: " + dav1dError.getMessage());
        } catch (DecodeException error) {
            throw error;
        } catch (RuntimeException error) {
            throw new DecodeException(FORMAT, "malformed file: " + error);
        }
    }

    /**
     * Decodes one AV1 frame.
     *
     * @param data the frame's AV1 data
     * @param flags the tile's flags, passed on to the decoder
     * @param opaque the tile's boolean setting, passed on to the decoder
     * @return the decoded frame
     */
    private static FrameResult decodeFrame(byte[] data, int flags, boolean opaque) {
        final DecoderConfig configuration = new DecoderConfig();
        configuration.maxMemory = MAX_MEMORY;
        configuration.flags = flags;
        configuration.opaque = opaque ? 1 : 0;
        // The whole array is one frame, from offset 0 to its length.
        return Av1Decoder.decodeWith(data, 0, data.length, configuration);
    }

    /**
     * Maps an AV1 chroma layout to the value the tile builder takes for it.
     *
     * @param layout the chroma layout of the decoded frame
     * @return the builder's value for the layout
     */
    private static int getChannelCount(int layout) {
        // Any layout not listed, including negative values, maps to 1.
        switch (layout) {
            case 0:
                return 4;
            case 1:
                return 3;
            case 2:
                return 2;
            default:
                return 1;
        }
    }

    /**
     * Applies the crop rectangle, the rotation and the mirroring of the parsed file.
     *
     * <p>The crop rectangle is {@code {left, top, width, height}}; it is applied when it
     * differs from the whole image and fits inside it.
     *
     * <p>A positive rotation value is a number of anti-clockwise quarter turns. The mirror
     * value is {@code 0} to mirror vertically and {@code 1} to mirror horizontally; any other
     * value leaves the image as it is.
     *
     * @param image the decoded image
     * @param container the parsed file
     * @return the transformed image
     */
    private static DecodedImage applyTransforms(DecodedImage image, AvifContainer container) {
        DecodedImage result = image;

        final long[] crop = container.getClap() == null ? null : container.getCleanAperture();
        if (crop != null
            && (crop[0] != 0 || crop[1] != 0 || crop[2] != result.width() || crop[3] != result.height())
            && crop[0] + crop[2] <= result.width() && crop[1] + crop[3] <= result.height()) {
            result = crop(result, (int) crop[0], (int) crop[1], (int) crop[2], (int) crop[3]);
        }

        // Each turn allocates a new buffer. Values of 4 or more turn the image full circle again,
        // and negative values do nothing.
        for (int quarters = 0; quarters < Math.max(0, container.getRotation()); quarters++) {
            result = rotate90(result);
        }

        final int mirror = container.getMirror();
        // Mirroring comes after cropping and rotation, so it acts on the displayed axes.
        if (mirror == 0) {
            result = flipVertical(result);
        } else if (mirror == 1) {
            result = flipHorizontal(result);
        }
        return result;
    }

    /**
     * Crops an image to a rectangle.
     *
     * @param image the image
     * @param left the left edge of the rectangle
     * @param top the top edge of the rectangle
     * @param width the width of the rectangle
     * @param height the height of the rectangle
     * @return the cropped image
     */
    private static DecodedImage crop(DecodedImage image, int left, int top, int width, int height) {
        final int channels = image.channels();
        final byte[] pixels = new byte[width * height * channels];
        for (int row = 0; row < height; row++) {
            // Each row of the rectangle is contiguous in the source, so one copy per row is
            // enough.
            System.arraycopy(
                image.pixels(), ((top + row) * image.width() + left) * channels,
                pixels, row * width * channels,
                width * channels);
        }
        return new DecodedImage(width, height, channels, pixels);
    }

    /**
     * Rotates an image 90 degrees anti-clockwise.
     *
     * @param image the image
     * @return the rotated image
     */
    private static DecodedImage rotate90(DecodedImage image) {
        final int channels = image.channels();
        final int width = image.width();
        final int height = image.height();
        final byte[] pixels = new byte[width * height * channels];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Source pixel (x, y) lands at row width-1-x, column y of a height-wide image. For
                // example, in a 3x2 image, the top-right pixel (2, 0) becomes the top-left pixel
                // of the 2x3 result.
                System.arraycopy(
                    image.pixels(), (y * width + x) * channels,
                    pixels, ((width - 1 - x) * height + y) * channels,
                    channels);
            }
        }
        // Width and height swap.
        return new DecodedImage(height, width, channels, pixels);
    }

    /**
     * Mirrors an image vertically.
     *
     * @param image the image
     * @return the mirrored image
     */
    private static DecodedImage flipVertical(DecodedImage image) {
        final int rowBytes = image.width() * image.channels();
        final byte[] pixels = new byte[image.pixels().length];
        for (int y = 0; y < image.height(); y++) {
            // Whole rows move, so row 0 becomes the last row.
            System.arraycopy(image.pixels(), y * rowBytes, pixels, (image.height() - 1 - y) * rowBytes, rowBytes);
        }
        return new DecodedImage(image.width(), image.height(), image.channels(), pixels);
    }

    /**
     * Mirrors an image horizontally.
     *
     * @param image the image
     * @return the mirrored image
     */
    private static DecodedImage flipHorizontal(DecodedImage image) {
        final int channels = image.channels();
        final byte[] pixels = new byte[image.pixels().length];
        for (int y = 0; y < image.height(); y++) {
            for (int x = 0; x < image.width(); x++) {
                // Pixels move one at a time so that the components inside each pixel keep their
                // order.
                System.arraycopy(
                    image.pixels(), (y * image.width() + x) * channels,
                    pixels, (y * image.width() + (image.width() - 1 - x)) * channels,
                    channels);
            }
        }
        return new DecodedImage(image.width(), image.height(), image.channels(), pixels);
    }
}
