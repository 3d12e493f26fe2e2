package xss.it.imgcodecs;

/**
 * Options affecting decoding. Immutable.
 */
public final class DecodeOptions {

    /** The default options. */
    public static final DecodeOptions DEFAULT = new DecodeOptions(1, 1, true);

    private final int jpegScale;
    private final int pngReduce;
    private final boolean applyTransforms;

    /**
     * Not validated; only DEFAULT and the checking modifiers reach it.
     */
    private DecodeOptions(int jpegScale, int pngReduce, boolean applyTransforms) {
        this.jpegScale = jpegScale;
        this.pngReduce = pngReduce;
        this.applyTransforms = applyTransforms;
    }

    /**
     * Decodes JPEGs at a reduced scale.
     *
     * @param denominator 1, 2, 4 or 8
     */
    public DecodeOptions jpegScale(int denominator) {
        // Only these four denominators pass; anything else, 3 for instance, throws.
        if (denominator != 1 && denominator != 2 && denominator != 4 && denominator != 8) {
            throw new ImageArgumentException("jpegScale must be 1, 2, 4 or 8, not " + denominator);
        }

        return new DecodeOptions(denominator, pngReduce, applyTransforms);
    }

    public int jpegScale() {
        return jpegScale;
    }

    /**
     * Decodes PNGs at a reduced scale.
     *
     * @param factor 1 for full size, or a larger reduction factor
     */
    public DecodeOptions pngReduce(int factor) {
        // Only a lower bound is checked, so any factor from 1 up is kept.
        if (factor < 1) {
            throw new ImageArgumentException("pngReduce must be at least 1, not " + factor);
        }

        return new DecodeOptions(jpegScale, factor, applyTransforms);
    }

    public int pngReduce() {
        return pngReduce;
    }

    /**
     * Whether to apply the image's transforms; enabled by default.
     */
    public DecodeOptions applyTransforms(boolean applyTransforms) {
        return new DecodeOptions(jpegScale, pngReduce, applyTransforms);
    }

    public boolean applyTransforms() {
        return applyTransforms;
    }
}
