package xss.it.imgcodecs;

/**
 * Raw pixels: 8-bit samples, interleaved in the order of the colour model, top row first.
 * Immutable as far as this class goes: the pixel array is held as given, not copied.
 */
public final class RasterImage {

    private final int width;
    private final int height;
    private final ColorModel colorModel;
    private final byte[] pixels;

    private RasterImage(int width, int height, ColorModel colorModel, byte[] pixels) {
        this.width = width;
        this.height = height;
        this.colorModel = colorModel;
        this.pixels = pixels;
    }

    /**
     * Creates a raster over the given pixels.
     *
     * @param pixels {@code width * height * colorModel.components()} bytes, held without copying
     * @throws ImageArgumentException if a size is not positive, the model or pixels is null, or
     *                                the pixel count does not match
     */
    public static RasterImage of(int width, int height, ColorModel colorModel, byte[] pixels) {
        if (colorModel == null || pixels == null) {
            throw new ImageArgumentException("colorModel and pixels are required");
        }
        if (width < 1 || height < 1) {
            throw new ImageArgumentException("dimensions must be positive: " + width + "x" + height);
        }
        // The long product keeps a huge size from wrapping to a matching length.
        long expected = (long) width * height * colorModel.components();
        if (expected != pixels.length) {
            throw new ImageArgumentException("a " + width + "x" + height + " " + colorModel
                    + " image has " + expected + " bytes, not " + pixels.length);
        }
        return new RasterImage(width, height, colorModel, pixels);
    }

    /** For the decoders, whose output is consistent by construction. */
    static RasterImage createUnchecked(int width, int height, ColorModel colorModel, byte[] pixels) {
        return new RasterImage(width, height, colorModel, pixels);
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public ColorModel colorModel() {
        return colorModel;
    }

    /** Samples per pixel, as {@link ColorModel#components()}. */
    public int components() {
        return colorModel.components();
    }

    /** The pixel array itself, not a copy. */
    public byte[] pixels() {
        return pixels;
    }
}
