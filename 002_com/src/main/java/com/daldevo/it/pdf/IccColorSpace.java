/*
 * Converts colors described by an ICC profile, or plain device RGB, into 8-bit sRGB. In
 * convertPixel, samples are normalized and mapped to XYZ by the profile, then optionally
 * black-point adjusted with the precomputed scale and offset. The result is multiplied by
 * srgbMatrix, gamma-encoded, quantized by toByte and written in BGR order. convertToRgbBytes
 * converts whole images either pixel by pixel or through a lazily built lookup table kept for
 * later calls. toRgb converts one color and reorders the result to RGB, and device RGB instances
 * carry no profile and only swap byte order.
 */
package com.daldevo.it.pdf;

import java.nio.charset.StandardCharsets;

import xss.it.imgcodecs.icc.ColorProfile;

public final class IccColorSpace extends ColorSpace {

    private final ColorProfile profile;
    private final float[] decodeRanges;
    private final double[] chromaticScale;
    private final double[] chromaticOffset;
    private final boolean isDeviceRgb;
    /**
     * Built on first use by convertToRgbBytes; the field is volatile so that a table assigned by
     * one thread is seen fully filled by others.
     */
    private volatile byte[] lookupTable;

    /**
     * Recognizes one specific sRGB profile by shape alone: three components, exactly 3144 bytes,
     * and the description text at byte offset 400. Anything else, including null data, returns
     * false.
     */
    static boolean isSrgbProfile(byte[] data, int components) {
        if (components != 3 || data == null || data.length != 3144) {
            return false;
        }
        for (int i = 0; i < sRgbDescription.length; i++) {
            if (data[400 + i] != sRgbDescription[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Device RGB needs no profile; in that case the private constructor never touches profile and
     * skips chromatic adaptation.
     */
    static IccColorSpace createDeviceRgb(float[] decodeRanges) {
        return new IccColorSpace(null, decodeRanges, true, false);
    }

    IccColorSpace(ColorProfile profile, float[] decodeRanges) {
        this(profile, decodeRanges, false, true);
    }

    private IccColorSpace(ColorProfile profile, float[] decodeRanges, boolean isDeviceRgb, boolean adapt) {
        super(
                isDeviceRgb ? ColorSpaceType.DEVICE_RGB : colorSpaceForComponents(profile.componentCount()),
                isDeviceRgb ? 3 : profile.componentCount()
        );
        this.profile = profile;
        this.decodeRanges = decodeRanges;
        this.isDeviceRgb = isDeviceRgb;
        // Only profile-backed instances compare the profile's perceptual black point against zero.
        // A null result leaves both fields null, which convertPixel treats as no correction.
        double[][] chromaticAdaptation = adapt ? computeChromaticAdaptation(
                profile.perceptualBlackPoint(),
                defaultBlackPoint
        ) : null;
        this.chromaticScale = chromaticAdaptation == null ? null : chromaticAdaptation[0];
        this.chromaticOffset = chromaticAdaptation == null ? null : chromaticAdaptation[1];
    }

    // Returns {scale, offset} per XYZ channel, or null when the correction is negligible
    static double[][] computeChromaticAdaptation(double[] blackPoint, double[] targetBlack) {
        // Identity defaults: when the black points match exactly, scale stays 1 and offset stays
        // 0, giving delta 0 and a null result.
        double[] scale = new double[]{1.0, 1.0, 1.0};
        double[] offset = new double[]{0.0, 0.0, 0.0};
        if (blackPoint[0] != targetBlack[0] || blackPoint[1] != targetBlack[1] || blackPoint[2] != targetBlack[2]) {
            double[] d50 = new double[]{0.9642, 1.0, 0.8249};
            for (int i = 0; i < 3; i++) {
                // Per channel, the correction is a linear map that keeps the D50 value fixed and
                // sends the source black point to the target: scale·d50 + offset = d50 and
                // scale·black + offset = target.
                double sourceWhite = blackPoint[i] - d50[i];
                scale[i] = (targetBlack[i] - d50[i]) / sourceWhite;
                offset[i] = -d50[i] * (targetBlack[i] - blackPoint[i]) / sourceWhite;
            }
        }

        double delta = 0.0;
        for (int i = 0; i < 3; i++) {
            // Sums how far each scale is from 1 and each offset (divided by a fixed constant) is
            // from 0; a total below 0.002 drops the correction as negligible.
            delta += Math.abs(scale[i] - 1.0) + Math.abs(offset[i] / 1.999969482421875);
        }
        return delta < 0.002 ? null : new double[][]{scale, offset};
    }

    /**
     * Any component count other than 1 or 4 is treated as RGB.
     */
    private static ColorSpaceType colorSpaceForComponents(int components) {
        return switch (components) {
            case 1 -> ColorSpaceType.DEVICE_GRAY;
            case 4 -> ColorSpaceType.DEVICE_CMYK;
            default -> ColorSpaceType.DEVICE_RGB;
        };
    }

    @Override
    public float[] getDecodeRange(int component) {
        // decodeRanges holds min/max pairs per component, so component 1 reads indexes 2 and 3.
        return new float[]{decodeRanges[component * 2], decodeRanges[component * 2 + 1]};
    }

    @Override
    public float[] toRgb(float[] input) {
        if (isDeviceRgb) {
            return new float[]{input[0], input[1], input[2]};
        }
        // Missing input components leave their sample bytes at 0, and extra input values are
        // ignored.
        int available = Math.min(input.length, profile.componentCount());
        byte[] samples = new byte[profile.componentCount()];
        for (int i = 0; i < available; i++) {
            float value = input[i] * 255.0f;
            // Scales 0..1 to 0..255, clamping values outside that range and truncating fractions;
            // e.g. 0.5 gives 127.
            samples[i] = (byte)(value < 0.0f ? 0.0f : (value > 255.0f ? 255.0f : (int)value));
        }
        byte[] rgb = new byte[3];
        convertPixel(samples, 0, rgb, 0);
        // convertPixel writes BGR, so the bytes are read back in reverse to return red, green,
        // blue.
        return new float[]{(rgb[2] & 255) / 255.0f, (rgb[1] & 255) / 255.0f, (rgb[0] & 255) / 255.0f};
    }

    void convertToRgbBytes(byte[] source, int srcOffset, byte[] destination, int dstOffset, int pixels, int width, int height) {
        // Device RGB input is 3 bytes per pixel in RGB order; only the order is reversed to BGR.
        if (isDeviceRgb) {
            for (int i = 0; i < pixels; i++) {
                int src = srcOffset + i * 3;
                int dst = dstOffset + i * 3;
                destination[dst] = source[src + 2];
                destination[dst + 1] = source[src + 1];
                destination[dst + 2] = source[src];
            }
            return;
        }

        // Lookup grid with 52 steps per component (sample values quantized by 5)
        int components = profile.componentCount();
        // lookupCells becomes 52 raised to the component count, e.g. 140608 cells for three
        // components.
        int lookupCells = 1;
        for (int i = 0; i < components; i++) {
            lookupCells *= 52;
        }

        // Small images are converted directly; building the lookup table would cost more
        boolean directConversion = components > 3;
        if (!directConversion) {
            long pixelCount = (long)width * height;
            boolean fits = pixelCount >= Integer.MIN_VALUE && pixelCount <= Integer.MAX_VALUE;
            if (fits) {
                // For three components the cutoff is 140608·3/2 = 210912 pixels, so a 400×500
                // image (200000) is converted directly and a 500×500 image uses the table. More
                // than three components always convert directly, and a size outside int range
                // falls through to the table.
                directConversion = pixelCount < lookupCells * 3 / 2;
            }
        }

        if (directConversion) {
            for (int i = 0; i < pixels; i++) {
                convertPixel(source, srcOffset + i * components, destination, dstOffset + i * 3);
            }
            return;
        }

        byte[] table = lookupTable;
        if (table == null) {
            // Each table cell holds one BGR triple, produced by converting that grid point's
            // coordinates.
            table = new byte[lookupCells * 3];
            byte[] coordinates = new byte[lookupCells * components];
            int coordIndex = 0;
            // Decodes cell index i into base-52 digits, most significant first, each scaled by 5
            // so grid values run 0, 5, …, 255. For example, with three components, cell 2757 =
            // 1·2704 + 1·52 + 1 gives (5, 5, 5).
            for (int i = 0; i < lookupCells; i++) {
                int remainder = i;
                int divisor = lookupCells / 52;
                for (int comp = 0; comp < components; comp++) {
                    coordinates[coordIndex++] = (byte)(remainder / divisor * 5);
                    remainder %= divisor;
                    divisor /= 52;
                }
            }
            for (int i = 0; i < lookupCells; i++) {
                convertPixel(coordinates, i * components, table, i * 3);
            }
            // Assigned only after every cell is filled.
            lookupTable = table;
        }

        int src = srcOffset;
        int dst = dstOffset;
        for (int i = 0; i < pixels; i++) {
            int index = 0;
            for (int comp = 0; comp < components; comp++) {
                // Each sample is truncated to its grid step by /5, then folded into the same
                // base-52 index. For example, samples (12, 0, 255) give steps (2, 0, 51) and index
                // 2·2704 + 0 + 51 = 5459.
                index = index * 52 + (source[src++] & 255) / 5;
            }
            int offset = index * 3;
            destination[dst++] = table[offset];
            destination[dst++] = table[offset + 1];
            destination[dst++] = table[offset + 2];
        }
    }

    // Writes the pixel in BGR order
    private void convertPixel(byte[] source, int srcOffset, byte[] destination, int dstOffset) {
        int components = profile.componentCount();
        float[] normalized = new float[components];
        for (int i = 0; i < components; i++) {
            normalized[i] = (source[srcOffset + i] & 255) / 255.0f;
        }
        float[] xyz = profile.toXyz(normalized);
        float[] rgb;
        if (chromaticScale == null) {
            rgb = xyzToSrgb(xyz[0], xyz[1], xyz[2]);
        } else {
            rgb = xyzToSrgb(
                    (float)(chromaticScale[0] * xyz[0] + chromaticOffset[0]),
                    (float)(chromaticScale[1] * xyz[1] + chromaticOffset[1]),
                    (float)(chromaticScale[2] * xyz[2] + chromaticOffset[2])
            );
        }
        destination[dstOffset] = toByte(rgb[2]);
        destination[dstOffset + 1] = toByte(rgb[1]);
        destination[dstOffset + 2] = toByte(rgb[0]);
    }

    // Quantizes to 16 bits, then rounds down to 8 bits
    static byte toByte(float value) {
        int rounded = 0;
        double scaled = value * 65535.0 + 0.5;
        if (scaled <= 0.0) {
            rounded = 0;
        } else if (scaled >= 65535.0) {
            rounded = 65535;
        } else {
            rounded = (int)Math.floor(scaled);
        }
        // The 16-bit value is divided by 257 with rounding through a fixed-point multiply. For
        // example, 1.0 → 65535 → 255, 0.5 → 32768 → 128, and anything at or below 0 → 0.
        return (byte)(((rounded * 65281L) + 8388608L >> 24) & 255L);
    }

    /**
     * Applies the XYZ-to-linear-sRGB matrix row by row, then gamma-encodes each channel; inputs
     * are taken as relative to the D50 white that matrix was built for.
     */
    static float[] xyzToSrgb(float x, float y, float z) {
        double r = srgbMatrix[0] * x + srgbMatrix[1] * y + srgbMatrix[2] * z;
        double g = srgbMatrix[3] * x + srgbMatrix[4] * y + srgbMatrix[5] * z;
        double b = srgbMatrix[6] * x + srgbMatrix[7] * y + srgbMatrix[8] * z;
        return new float[]{(float)srgbGamma(r), (float)srgbGamma(g), (float)srgbGamma(b)};
    }

    static double srgbGamma(double value) {
        // The negated test also sends NaN to 0; values at or above 1 clamp to 1.
        if (!(value > 0.0)) {
            return 0.0;
        }
        if (value >= 1.0) {
            return 1.0;
        }
        // The sRGB transfer curve: linear below 0.0031308, otherwise a 1/2.4 power with scale and
        // offset.
        return value <= 0.0031308 ? 12.92 * value : 1.055 * Math.pow(value, 0.4166666666666667) - 0.055;
    }

    // Linear sRGB to D50 XYZ, adapted from the D65 white point with the Bradford transform
    private static double[] buildSrgbToXyzMatrix() {
        // The sRGB primaries and the D65 white point as xy chromaticities.
        double[][] primaries = new double[][]{{0.64, 0.33}, {0.3, 0.6}, {0.15, 0.06}};
        double whiteX = 0.3127;
        double whiteY = 0.329;
        double[] primMatrix = new double[9];
        for (int i = 0; i < 3; i++) {
            // Column i holds primary i converted to XYZ with Y = 1: (x/y, 1, (1 − x − y)/y).
            primMatrix[i] = primaries[i][0] / primaries[i][1];
            primMatrix[3 + i] = 1.0;
            primMatrix[6 + i] = (1.0 - primaries[i][0] - primaries[i][1]) / primaries[i][1];
        }
        double[] whiteVector = new double[]{whiteX / whiteY, 1.0, (1.0 - whiteX - whiteY) / whiteY};
        // Solves for the per-primary intensities whose sum reproduces the white point, then scales
        // each column by its intensity.
        double[] scaleVector = multiplyVector(invertMatrix3(primMatrix), whiteVector);
        double[] scaledPrim = new double[9];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                scaledPrim[i * 3 + j] = primMatrix[i * 3 + j] * scaleVector[j];
            }
        }

        double[] bradford = new double[]{0.8951, 0.2664, -0.1614, -0.7502, 1.7135, 0.0367, 0.0389, -0.0685, 1.0296};
        double[] bradfordWhite = multiplyVector(bradford, whiteVector);
        double[] d50Bradford = multiplyVector(bradford, new double[]{0.9642000198364258, 1.0, 0.8248999714851379});
        double[] destScale = new double[]{
                d50Bradford[0] / bradfordWhite[0], 0.0, 0.0,
                0.0, d50Bradford[1] / bradfordWhite[1], 0.0,
                0.0, 0.0, d50Bradford[2] / bradfordWhite[2]
        };
        // Bradford adaptation maps into cone space, scales each cone by the D50/D65 ratio, and
        // maps back; this is applied after the primaries matrix.
        double[] adaptation = multiplyMatrix(
                multiplyMatrix(invertMatrix3(bradford), multiplyMatrix(destScale, bradford)),
                scaledPrim
        );
        return adaptation;
    }

    private static double[] multiplyVector(double[] matrix, double[] vector) {
        return new double[]{
                matrix[0] * vector[0] + matrix[1] * vector[1] + matrix[2] * vector[2],
                matrix[3] * vector[0] + matrix[4] * vector[1] + matrix[5] * vector[2],
                matrix[6] * vector[0] + matrix[7] * vector[1] + matrix[8] * vector[2]
        };
    }

    /**
     * Row-major 3×3 product left·right.
     */
    private static double[] multiplyMatrix(double[] left, double[] right) {
        double[] result = new double[9];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                result[i * 3 + j] =
                        left[i * 3] * right[j]
                                + left[i * 3 + 1] * right[3 + j]
                                + left[i * 3 + 2] * right[6 + j];
            }
        }
        return result;
    }

    private static double[] invertMatrix3(double[] matrix) {
        double a = matrix[0];
        double b = matrix[1];
        double c = matrix[2];
        double d = matrix[3];
        double e = matrix[4];
        double f = matrix[5];
        double g = matrix[6];
        double h = matrix[7];
        double i = matrix[8];
        // Cofactor expansion; each result entry is an adjugate entry divided by the determinant.
        double det = a * (e * i - f * h) - b * (d * i - f * g) + c * (d * h - e * g);
        return new double[]{
                (e * i - f * h) / det,
                (c * h - b * i) / det,
                (b * f - c * e) / det,
                (f * g - d * i) / det,
                (a * i - c * g) / det,
                (c * d - a * f) / det,
                (d * h - e * g) / det,
                (b * g - a * h) / det,
                (a * e - b * d) / det
        };
    }

    private static final byte[] sRgbDescription = "sRGB IEC61966-2.1".getBytes(StandardCharsets.US_ASCII);

    private static final double[] defaultBlackPoint = new double[]{0.0, 0.0, 0.0};

    /**
     * Inverting the sRGB-to-XYZ matrix gives the XYZ-to-linear-sRGB matrix used by xyzToSrgb.
     */
    private static final double[] srgbMatrix = invertMatrix3(buildSrgbToXyzMatrix());
}
