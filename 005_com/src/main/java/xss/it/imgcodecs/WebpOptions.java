package xss.it.imgcodecs;

/**
 * Options for encoding WebP. Immutable.
 */
public final class WebpOptions extends EncodeOptions {

    /** Lossy, quality 75, effort 4, transparent areas flattened. */
    public static final WebpOptions DEFAULT = new WebpOptions(false, 75, 4, false);

    private final boolean lossless;
    private final int quality;
    private final int effort;
    private final boolean exact;

    private WebpOptions(boolean lossless, int quality, int effort, boolean exact) {
        this.lossless = lossless;
        this.quality = quality;
        this.effort = effort;
        this.exact = exact;
    }

    @Override
    public ImageFormat format() {
        return ImageFormat.WEBP;
    }

    /**
     * The lossy quality.
     *
     * @param quality 0 to 100
     */
    public WebpOptions quality(int quality) {
        if (quality < 0 || quality > 100) {
            throw new ImageArgumentException("quality must be 0..100, not " + quality);
        }
        return new WebpOptions(lossless, quality, effort, exact);
    }

    public boolean lossless() {
        return lossless;
    }

    public int quality() {
        return quality;
    }

    /** Encoder effort, 0 to 6. */
    public int effort() {
        return effort;
    }

    /** Whether the colours under transparent pixels are kept exactly. */
    public boolean exact() {
        return exact;
    }
}
