package xss.it.imgcodecs;

/**
 * Options for encoding BMP. Immutable.
 */
public final class BmpOptions extends EncodeOptions {

    /** The default options. */
    public static final BmpOptions DEFAULT = new BmpOptions(true, 0);

    private final boolean reduceColors;
    private final double dpi;

    private BmpOptions(boolean reduceColors, double dpi) {
        this.reduceColors = reduceColors;
        this.dpi = dpi;
    }

    @Override
    public ImageFormat format() {
        return ImageFormat.BMP;
    }

    /** Whether to reduce the colors. */
    public BmpOptions reduceColors(boolean reduceColors) {
        return new BmpOptions(reduceColors, dpi);
    }

    /**
     * The resolution.
     *
     * @param dpi 0 for none, or dots per inch
     */
    public BmpOptions dpi(double dpi) {
        // Negative, NaN, infinite and above-1,000,000 values throw; 0 stays allowed.
        return new BmpOptions(reduceColors, checkDpi(dpi));
    }

    public boolean reduceColors() {
        return reduceColors;
    }

    public double dpi() {
        return dpi;
    }
}
