package xss.it.imgcodecs;

import java.util.Optional;

/**
 * The colour description embedded in an image: an ICC profile and a CICP code point, either or
 * both absent.
 *
 * <p>The profile bytes are returned as found, without validation.
 *
 * @param iccBytes                the raw ICC profile, or null when the image carries none
 * @param colorPrimaries          the ITU-T H.273 {@code colour_primaries}, or {@link #UNSPECIFIED}
 * @param transferCharacteristics the ITU-T H.273 {@code transfer_characteristics}, or
 *                                {@link #UNSPECIFIED}
 * @param matrixCoefficients      the ITU-T H.273 {@code matrix_coefficients}, or {@link #UNSPECIFIED}
 * @param fullRange               whether the YUV components span the full code range rather than the
 *                                narrow-range one
 * @param hasCicp                 whether a CICP code point was found
 * @param monochrome              whether the image is single-channel
 */
public record ImageColorInfo(
        byte[] iccBytes,
        int colorPrimaries,
        int transferCharacteristics,
        int matrixCoefficients,
        boolean fullRange,
        boolean hasCicp,
        boolean monochrome) {

    /** H.273 value meaning the field is not signalled. */
    public static final int UNSPECIFIED = 2;

    /**
     * All three code points unspecified, full range, no CICP and no profile.
     */
    static final ImageColorInfo UNSPECIFIED_INFO =
            new ImageColorInfo(null, UNSPECIFIED, UNSPECIFIED, UNSPECIFIED, true, false, false);

    /** The ICC profile, or empty when the image does not carry one. A defensive copy. */
    public Optional<byte[]> iccProfile() {
        // The clone keeps callers from altering the record's array through the returned value.
        return iccBytes == null ? Optional.empty() : Optional.of(iccBytes.clone());
    }

    /** The raw ICC profile, or null. The array itself, not a copy. */
    public byte[] icc() {
        // Writes to this array are visible through iccProfile() and the record accessor.
        return iccBytes;
    }
}
