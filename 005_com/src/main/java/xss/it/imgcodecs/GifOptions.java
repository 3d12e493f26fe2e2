/*
 * Holds GIF encoding settings that never change after construction. maxColors and loopCount
 * range-check their arguments, and every modifier returns a fresh copy with one field replaced.
 * DEFAULT uses 256 colors, dithering on, a loop count of 0 and no interlacing.
 */
package xss.it.imgcodecs;

/**
 * Options for encoding GIF. Immutable.
 */
public final class GifOptions extends EncodeOptions {

    /** The default options. */
    public static final GifOptions DEFAULT = new GifOptions(256, true, 0, false);

    private final int maxColors;
    private final boolean dither;
    private final int loopCount;
    private final boolean interlaced;

    private GifOptions(int maxColors, boolean dither, int loopCount, boolean interlaced) {
        this.maxColors = maxColors;
        this.dither = dither;
        this.loopCount = loopCount;
        this.interlaced = interlaced;
    }

    @Override
    public ImageFormat format() {
        return ImageFormat.GIF;
    }

    /**
     * Maximum palette size.
     *
     * @param maxColors 2 to 256
     */
    public GifOptions maxColors(int maxColors) {
        // Both bounds are inclusive: 2 and 256 are accepted, while 1 or 257 throws
        // ImageArgumentException.
        if (maxColors < 2 || maxColors > 256) {
            throw new ImageArgumentException("maxColors must be 2..256, not " + maxColors);
        }

        return new GifOptions(maxColors, dither, loopCount, interlaced);
    }

    /** Dithers the palette mapping. */
    public GifOptions dither(boolean dither) {
        // dither and interlaced accept any boolean, so these two modifiers cannot throw.
        return new GifOptions(maxColors, dither, loopCount, interlaced);
    }

    /**
     * Animation loop count.
     *
     * @param loopCount -1 to 65535
     */
    public GifOptions loopCount(int loopCount) {
        // -1 is accepted in addition to 0 through 65535, while -2 and 65536 throw.
        if (loopCount < -1 || loopCount > 65_535) {
            throw new ImageArgumentException("loopCount must be -1..65535, not " + loopCount);
        }

        return new GifOptions(maxColors, dither, loopCount, interlaced);
    }

    /** Interlaced rows. */
    public GifOptions interlaced(boolean interlaced) {
        return new GifOptions(maxColors, dither, loopCount, interlaced);
    }

    public int maxColors() {
        return maxColors;
    }

    public boolean dither() {
        return dither;
    }

    public int loopCount() {
        return loopCount;
    }

    public boolean interlaced() {
        return interlaced;
    }
}
