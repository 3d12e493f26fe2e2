/*
 * Holds sample clamping helpers and a search for the largest usable reduction scale.
 */
package com.daldevo.it.codec;

public final class ScaleFactors {
    public static final int MASK_10BIT = 1023;

    private static final int[] CLAMP_TABLE = buildClampTable();

    private ScaleFactors() {
    }

    /**
     * Indices 0 to 127 map to 128 to 255, 128 to 511 to 255, 512 to 895 to 0, and 896 to 1023 to 0
     * to 127. Read as a 10-bit two's-complement value, this adds 128 and clamps.
     */
    private static int[] buildClampTable() {
        int[] table = new int[1024];
        for (int i = 0; i <= MASK_10BIT; i++) {
            if (i < 0x80) {
                table[i] = i + 0x80;
            } else if (i < 0x200) {
                table[i] = 0xff;
            } else if (i < 0x380) {
                table[i] = 0;
            } else {
                table[i] = i - 0x380;
            }
        }
        return table;
    }

    public static int lookupClamp(int sample) {
        return CLAMP_TABLE[sample & MASK_10BIT];
    }

    public static int clampByte(int value) {
        if (value < 0) {
            return 0;
        }
        if (value > 255) {
            return 255;
        }
        return value;
    }

    /**
     * Starts at scaleMax and doubles while the scale is below 8 and both image sizes times
     * scaleMax divide evenly by twice the unit times the current scale. Example: scaleMax 1, units
     * 8, image 64x48: 48 divides by 16 but not by 32, so the result is 2.
     */
    public static int computeScale(int scaleMax, int unitX, int unitY, int imgWidth, int imgHeight) {
        int scale = scaleMax;
        while (scale < 8 && imgWidth * scaleMax % (unitX * scale * 2) == 0 && imgHeight * scaleMax % (unitY * scale * 2) == 0) {
            scale *= 2;
        }
        return scale;
    }
}
