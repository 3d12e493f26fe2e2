package xss.it.imgcodecs;

/**
 * Format-specific encoding options. Each format has its own immutable
 * subclass; the returned options object of every modifier must be used (or
 * assigned) - it never mutates the receiver.
 *
 * <p>{@link #defaults(ImageFormat)} returns the format's standard settings.
 */
public abstract class EncodeOptions {

    /**
     * Package-private, so all subclasses live in this package.
     */
    EncodeOptions() {
    }

    /** The format these options are for. */
    public abstract ImageFormat format();

    /**
     * Returns the default options for the given format.
     *
     * @param format the format
     * @return the default options
     * @throws ImageArgumentException if the format is null or cannot be encoded
     */
    public static EncodeOptions defaults(ImageFormat format) {
        if (format == null) {
            throw new ImageArgumentException("format is null");
        }

        return switch (format) {
            case JPEG -> JpegOptions.DEFAULT;
            case PNG -> PngOptions.DEFAULT;
            case WEBP -> WebpOptions.DEFAULT;
            case GIF -> GifOptions.DEFAULT;
            case TIFF -> TiffOptions.DEFAULT;
            case BMP -> BmpOptions.DEFAULT;
            case AVIF -> AvifOptions.DEFAULT;
            // Formats with no options class land here and throw, rather than returning null.
            default -> throw new ImageArgumentException(format + " cannot be encoded");
        };
    }

    /**
     * There are 0.0254 m per inch; 72 dpi gives 72 / 0.0254 = 2834.6, rounded to 2835.
     */
    static int dpiToPixelsPerMeter(double dpi) {
        return (int) Math.round(dpi / 0.0254);
    }

    static double checkDpi(double dpi) {
        // The negated test also rejects NaN; the 1,000,000 cap gives at most 39,370,079 pixels per
        // meter, within int.
        if (!(dpi >= 0) || Double.isInfinite(dpi) || dpi > 1_000_000) {
            throw new ImageArgumentException("dpi must be 0 (none) or a positive resolution, not " + dpi);
        }

        return dpi;
    }
}
