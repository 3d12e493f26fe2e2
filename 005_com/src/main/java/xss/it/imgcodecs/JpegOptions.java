/*
 * Holds the JPEG encoder's quality and chroma subsampling as an immutable value. The constructor
 * is private, so every instance starts from DEFAULT and changes only through the two copying
 * setters, which check their argument first: quality must be 1 to 100 and subsampling must be
 * non-null.
 */
package xss.it.imgcodecs;

/** Options for the JPEG encoder. */
public final class JpegOptions extends EncodeOptions {

    /** Full-resolution chroma, or chroma halved in both directions (4:2:0). */
    public enum Subsampling {
        NONE,
        HALF
    }

    /**
     * The default quality is 75, with 4:2:0 chroma.
     */
    public static final JpegOptions DEFAULT = new JpegOptions(75, Subsampling.HALF);

    private final int quality;
    private final Subsampling subsampling;

    private JpegOptions(int quality, Subsampling subsampling) {
        this.quality = quality;
        this.subsampling = subsampling;
    }

    /** A copy with the given quality, 1 to 100. */
    public JpegOptions quality(int quality) {
        if (quality < 1 || quality > 100) {
            throw new ImageArgumentException("quality must be 1..100, not " + quality);
        }
        return new JpegOptions(quality, subsampling);
    }

    public JpegOptions subsampling(Subsampling subsampling) {
        if (subsampling == null) {
            throw new ImageArgumentException("subsampling is null");
        }
        return new JpegOptions(quality, subsampling);
    }

    @Override
    public ImageFormat format() {
        return ImageFormat.JPEG;
    }

    public int quality() {
        return quality;
    }

    public Subsampling subsampling() {
        return subsampling;
    }
}
