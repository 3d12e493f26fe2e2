package xss.it.imgcodecs;

/**
 * Options for encoding PNG. Immutable.
 */
public final class PngOptions extends EncodeOptions {

    /** Scan-line filter: one for every row, or ADAPTIVE to choose per row. */
    public enum Filter {
        NONE,
        SUB,
        UP,
        AVERAGE,
        PAETH,
        ADAPTIVE
    }

    /**
     * zlib level 6, adaptive filters, the smallest lossless colour type, no interlacing, no
     * resolution, lossless.
     */
    public static final PngOptions DEFAULT = new PngOptions(6, Filter.ADAPTIVE, true, false, 0, 0, true);

    private final int compressionLevel;
    private final Filter filter;
    private final boolean reduceColors;
    private final boolean interlaced;
    private final double dpi;
    private final int maxColors;
    private final boolean dither;

    private PngOptions(int compressionLevel, Filter filter, boolean reduceColors, boolean interlaced,
            double dpi, int maxColors, boolean dither) {
        this.compressionLevel = compressionLevel;
        this.filter = filter;
        this.reduceColors = reduceColors;
        this.interlaced = interlaced;
        this.dpi = dpi;
        this.maxColors = maxColors;
        this.dither = dither;
    }

    @Override
    public ImageFormat format() {
        return ImageFormat.PNG;
    }

    /** zlib level, 0 to 9. */
    public int compressionLevel() {
        return compressionLevel;
    }

    public Filter filter() {
        return filter;
    }

    /** Whether the smallest lossless colour type (gray, palette) is chosen from the pixels. */
    public boolean reduceColors() {
        return reduceColors;
    }

    /** Adam7 interlacing. */
    public boolean interlaced() {
        return interlaced;
    }

    /** 0 for none, or dots per inch. */
    public double dpi() {
        return dpi;
    }

    /** 0 for lossless, or the palette size 2 to 256 to quantize to. */
    public int maxColors() {
        return maxColors;
    }

    /** Dithers when quantizing. */
    public boolean dither() {
        return dither;
    }
}
