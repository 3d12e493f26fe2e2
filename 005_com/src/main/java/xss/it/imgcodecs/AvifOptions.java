/*
 * Holds AVIF encoding settings that never change after construction. Each modifier validates its
 * argument and returns a new instance that copies the other four fields, so calls chain from
 * DEFAULT and leave the receiver untouched. DEFAULT is lossy, with quality 75, alpha quality 100,
 * effort 4 and HALF subsampling.
 */
package xss.it.imgcodecs;

/**
 * Options for encoding AVIF. Immutable.
 */
public final class AvifOptions extends EncodeOptions {

    /** AVIF chroma subsampling mode. */
    public enum Subsampling {
        NONE,
        HALF
    }

    /** The default options. */
    public static final AvifOptions DEFAULT = new AvifOptions(false, 75, 100, 4, Subsampling.HALF);

    private final boolean lossless;
    private final int quality;
    private final int alphaQuality;
    private final int effort;
    private final Subsampling subsampling;

    private AvifOptions(boolean lossless, int quality, int alphaQuality,
            int effort, Subsampling subsampling) {
        this.lossless = lossless;
        this.quality = quality;
        this.alphaQuality = alphaQuality;
        this.effort = effort;
        this.subsampling = subsampling;
    }

    @Override
    public ImageFormat format() {
        return ImageFormat.AVIF;
    }

    /** Lossless encoding. */
    public AvifOptions lossless(boolean lossless) {
        // No check is made here, and quality, alphaQuality and subsampling are kept unchanged even
        // when lossless is set to true.
        return new AvifOptions(lossless, quality, alphaQuality, effort, subsampling);
    }

    /**
     * The color quality.
     *
     * @param quality 0 to 100
     */
    public AvifOptions quality(int quality) {
        // checkRange throws before any instance is built, so 101 or -1 is rejected while 0 and 100
        // are accepted.
        return new AvifOptions(lossless, checkRange("quality", quality), alphaQuality, effort, subsampling);
    }

    /**
     * The quality of the alpha plane (independent of the color quality).
     *
     * @param alphaQuality 0 to 100
     */
    public AvifOptions alphaQuality(int alphaQuality) {
        return new AvifOptions(lossless, quality, checkRange("alphaQuality", alphaQuality), effort, subsampling);
    }

    /**
     * The encoder effort.
     *
     * @param effort 0 to 6
     */
    public AvifOptions effort(int effort) {
        // Both bounds are inclusive: 0 and 6 pass, while 7 or -1 throws ImageArgumentException.
        if (effort < 0 || effort > 6) {
            throw new ImageArgumentException("effort must be 0..6, not " + effort);
        }

        return new AvifOptions(lossless, quality, alphaQuality, effort, subsampling);
    }

    /** The chroma subsampling. */
    public AvifOptions subsampling(Subsampling subsampling) {
        // Null is rejected here, and DEFAULT uses HALF, so subsampling() never returns null for
        // any instance reachable through these methods.
        if (subsampling == null) {
            throw new ImageArgumentException("subsampling is null");
        }

        return new AvifOptions(lossless, quality, alphaQuality, effort, subsampling);
    }

    /**
     * Shared by quality and alphaQuality. The setting's name goes into the message so the caller
     * can see which argument failed.
     */
    private static int checkRange(String name, int value) {
        if (value < 0 || value > 100) {
            throw new ImageArgumentException(name + " must be 0..100, not " + value);
        }

        return value;
    }

    public boolean lossless() {
        return lossless;
    }

    public int quality() {
        return quality;
    }

    public int alphaQuality() {
        return alphaQuality;
    }

    public int effort() {
        return effort;
    }

    public Subsampling subsampling() {
        return subsampling;
    }
}
