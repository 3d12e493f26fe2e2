package com.daldevo.it.pdf;

/**
 * Helpers of the CIE-based colour spaces.
 */
public final class ColorConverter {

    private static final PdfKey WHITE_POINT_KEY = PdfKey.of("WhitePoint");

    private ColorConverter() {
    }

    /**
     * Reads WhitePoint [Xw Yw Zw] into whitePoint. It is valid when Xw and Zw are positive and Yw
     * is 1.
     */
    public static boolean checkWhitePoint(PdfDictionary dict, float[] whitePoint) {
        PdfArray array = dict.getArray(WHITE_POINT_KEY);
        if (array == null || array.size() < 3) {
            return false;
        }
        for (int i = 0; i < 3; i++) {
            whitePoint[i] = array.getFloat(i);
        }
        return whitePoint[0] > 0 && whitePoint[1] == 1 && whitePoint[2] > 0;
    }

    /** D65 XYZ to gamma-encoded sRGB, each component clamped to [0, 1]. */
    public static float[] xyzToRgb(float x, float y, float z) {
        float r = 3.2406f * x - 1.5372f * y - 0.4986f * z;
        float g = -0.9689f * x + 1.8758f * y + 0.0415f * z;
        float b = 0.0557f * x - 0.2040f * y + 1.0570f * z;
        return new float[] {(float) IccColorSpace.srgbGamma(r), (float) IccColorSpace.srgbGamma(g),
                (float) IccColorSpace.srgbGamma(b)};
    }
}
