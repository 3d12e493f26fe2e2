package xss.it.imgcodecs;

/**
 * The geometry an AVIF carries: a clean aperture (which region of the coded frame is the
 * picture), a rotation and a mirror.
 *
 * <p>{@code mirrorAxis} is {@code -1} when no mirror is signalled.
 */
public record ImageTransforms(
        boolean hasCleanAperture,
        int cleanApertureX,
        int cleanApertureY,
        int cleanApertureWidth,
        int cleanApertureHeight,
        int rotation,
        int mirrorAxis) {

    /** The identity: no clean aperture, no rotation, no mirror. */
    public static final ImageTransforms NONE = new ImageTransforms(false, 0, 0, 0, 0, 0, -1);
}
