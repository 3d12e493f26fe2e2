package xss.it.imgcodecs;

/**
 * Options for encoding TIFF. Immutable.
 */
public final class TiffOptions extends EncodeOptions {

    /** Strip compression. CCITT_G4 needs pages of two colours. */
    public enum Compression {
        NONE,
        PACKBITS,
        LZW,
        DEFLATE,
        CCITT_G4
    }

    /** LZW without predictor, palette where the colours allow, no resolution. */
    public static final TiffOptions DEFAULT = new TiffOptions(Compression.LZW, false, true, 0);

    private final Compression compression;
    private final boolean predictor;
    private final boolean reduceColors;
    private final double dpi;

    private TiffOptions(Compression compression, boolean predictor, boolean reduceColors, double dpi) {
        this.compression = compression;
        this.predictor = predictor;
        this.reduceColors = reduceColors;
        this.dpi = dpi;
    }

    @Override
    public ImageFormat format() {
        return ImageFormat.TIFF;
    }

    public Compression compression() {
        return compression;
    }

    /** Horizontal differencing, for LZW and DEFLATE. */
    public boolean predictor() {
        return predictor;
    }

    /** Whether a palette is written when the page has few enough colours. */
    public boolean reduceColors() {
        return reduceColors;
    }

    /** 0 for none, or dots per inch. */
    public double dpi() {
        return dpi;
    }
}
