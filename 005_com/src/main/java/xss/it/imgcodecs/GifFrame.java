package xss.it.imgcodecs;

/**
 * One frame of an animated GIF.
 */
public final class GifFrame {

    private final RasterImage image;
    private final int delayMillis;

    private GifFrame(RasterImage image, int delayMillis) {
        this.image = image;
        this.delayMillis = delayMillis;
    }

    /**
     * Creates a frame.
     *
     * @param image the frame image
     * @param delayMillis the display duration in milliseconds (0 to 655350)
     * @return the frame
     * @throws ImageArgumentException if arguments are invalid
     */
    public static GifFrame of(RasterImage image, int delayMillis) {
        if (image == null) {
            throw new ImageArgumentException("image is null");
        }
        // 655350 is 65535 × 10 ms, the largest delay a 16-bit count of hundredths of a second
        // holds.
        if (delayMillis < 0 || delayMillis > 655_350) {
            throw new ImageArgumentException("delay must be 0..655350 ms, not " + delayMillis);
        }

        // The image is stored as passed, not copied.
        return new GifFrame(image, delayMillis);
    }

    public RasterImage image() {
        return image;
    }

    public int delayMillis() {
        return delayMillis;
    }
}
