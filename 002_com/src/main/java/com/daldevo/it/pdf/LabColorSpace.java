package com.daldevo.it.pdf;

/**
 * CIE L*a*b* colour space.
 */
public final class LabColorSpace extends ColorSpace {

    /** Allowed range for a* and b*: [aMin, aMax, bMin, bMax]. */
    private final float[] range;

    private LabColorSpace(float[] range) {
        super(ColorSpaceType.LAB, 3);
        this.range = range;
    }

    /**
     * Create a new lab color space from description array.
     *
     * @param arr the color space description
     *
     * @return new Lab color space, or null if it cannot be parsed or its
     *         white point is invalid
     */
    static ColorSpace create(PdfArray arr) {
        PdfDictionary dict = arr.getDictionary(1);
        if (dict == null) {
            return null;
        }

        // A valid white point is required.
        if (!ColorConverter.checkWhitePoint(dict, new float[3])) {
            return null;
        }

        float[] range = new float[]{-100, 100, -100, 100};
        PdfArray rangeArray = dict.getArray(PdfKey.of("Range"));
        if (rangeArray != null) {
            for (int i = 0; i < range.length && i < rangeArray.size(); ++i) {
                range[i] = rangeArray.getFloat(i);
            }
        }
        return new LabColorSpace(range);
    }

    @Override
    public float[] getDecodeRange(int ibC) {
        // Component 0 (L*) always decodes over 0..100. For a* (1) and b* (2) the matching Range
        // pair is used, so index 2 takes range[2] and range[3]. An inverted pair falls back to
        // 0..100.
        if (ibC > 0) {
            float min = range[ibC * 2 - 2];
            float max = range[ibC * 2 - 1];
            if (min <= max) {
                return new float[]{min, max};
            }
        }
        return new float[]{0, 100};
    }

    @Override
    public float[] toRgb(final float[] c) {
        float l = c[0];
        float a = c[1];
        float b = c[2];

        // Convert back from lab to xyz.
        float y = (l + 16) / 116;
        float x = y + (a / 500);
        float z = y - (b / 200);

        // Inverse transfer function, with fixed scaling of X and Z.
        x = x < 0.2069f ? 0.12289794f * (x - 0.1379f) : 0.957f * x * x * x;
        y = y < 0.2069f ? 0.12842f * (y - 0.1379f) : y * y * y;
        z = z < 0.2069f ? 0.13983653f * (z - 0.1379f) : 1.0889f * z * z * z;

        return ColorConverter.xyzToRgb(x, y, z);
    }
}
