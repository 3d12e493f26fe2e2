package com.daldevo.it.pdf;

/**
 * The blend functions of the PDF blend modes on 0..255 colour values: {@link #blendChannel} for
 * the separable modes, one channel at a time, and {@link #blendColor} for HUE, SATURATION, COLOR
 * and LUMINOSITY, which mix the three channels.
 */
public final class BlendMath {

    private BlendMath() {
    }

    /** The result of blending source value {@code src} over backdrop value {@code dst}. */
    public static int blendChannel(BlendMode mode, int dst, int src) {
        switch (mode) {
            case MULTIPLY:
                return dst * src / 255;
            case SCREEN:
                return ColorUtil.screenChannel(dst, src);
            case OVERLAY:
                return hardLight(dst, src);
            case DARKEN:
                return Math.min(dst, src);
            case LIGHTEN:
                return Math.max(dst, src);
            case COLOR_DODGE:
                if (dst == 0) {
                    return 0;
                }
                return src == 255 ? 255 : Math.min(255, dst * 255 / (255 - src));
            case COLOR_BURN:
                if (dst == 255) {
                    return 255;
                }
                return src == 0 ? 0 : 255 - Math.min(255, (255 - dst) * 255 / src);
            case HARD_LIGHT:
                return hardLight(src, dst);
            case SOFT_LIGHT:
                return softLight(dst, src);
            case DIFFERENCE:
                return Math.abs(dst - src);
            case EXCLUSION:
                return dst + src - 2 * dst * src / 255;
            default:
                return src;
        }
    }

    /**
     * Blends a source colour over a backdrop colour with a non-separable mode. Returns red in bits
     * 16 to 23, green in 8 to 15 and blue in 0 to 7.
     */
    public static int blendColor(BlendMode mode, int srcRed, int srcGreen, int srcBlue,
            int dstRed, int dstGreen, int dstBlue) {
        double[] src = {srcRed / 255.0, srcGreen / 255.0, srcBlue / 255.0};
        double[] dst = {dstRed / 255.0, dstGreen / 255.0, dstBlue / 255.0};
        double[] out = switch (mode) {
            case HUE -> setLum(setSat(src, sat(dst)), lum(dst));
            case SATURATION -> setLum(setSat(dst, sat(src)), lum(dst));
            case COLOR -> setLum(src, lum(dst));
            case LUMINOSITY -> setLum(dst, lum(src));
            default -> src;
        };
        return toByte(out[0]) << 16 | toByte(out[1]) << 8 | toByte(out[2]);
    }

    /** Multiplies or screens {@code backdrop} by twice {@code source}, split at its middle. */
    private static int hardLight(int backdrop, int source) {
        if (source <= 127) {
            return backdrop * 2 * source / 255;
        }
        return ColorUtil.screenChannel(backdrop, 2 * source - 255);
    }

    private static int softLight(int dst, int src) {
        double b = dst / 255.0;
        double s = src / 255.0;
        double result;
        if (s <= 0.5) {
            result = b - (1 - 2 * s) * b * (1 - b);
        } else {
            double d = b <= 0.25 ? ((16 * b - 12) * b + 4) * b : Math.sqrt(b);
            result = b + (2 * s - 1) * (d - b);
        }
        return toByte(result);
    }

    private static int toByte(double value) {
        return (int) Math.round(Math.max(0, Math.min(1, value)) * 255);
    }

    private static double lum(double[] c) {
        return 0.3 * c[0] + 0.59 * c[1] + 0.11 * c[2];
    }

    private static double sat(double[] c) {
        return Math.max(c[0], Math.max(c[1], c[2])) - Math.min(c[0], Math.min(c[1], c[2]));
    }

    private static double[] setLum(double[] c, double l) {
        double d = l - lum(c);
        double[] out = {c[0] + d, c[1] + d, c[2] + d};
        // Clipped back into 0..1 around the luminosity, which stays unchanged.
        double lum = lum(out);
        double min = Math.min(out[0], Math.min(out[1], out[2]));
        double max = Math.max(out[0], Math.max(out[1], out[2]));
        for (int i = 0; i < 3; i++) {
            if (min < 0) {
                out[i] = lum + (out[i] - lum) * lum / (lum - min);
            }
            if (max > 1) {
                out[i] = lum + (out[i] - lum) * (1 - lum) / (max - lum);
            }
        }
        return out;
    }

    private static double[] setSat(double[] c, double s) {
        double max = Math.max(c[0], Math.max(c[1], c[2]));
        double min = Math.min(c[0], Math.min(c[1], c[2]));
        double[] out = new double[3];
        for (int i = 0; i < 3; i++) {
            out[i] = max > min ? (c[i] - min) * s / (max - min) : 0;
        }
        return out;
    }
}
