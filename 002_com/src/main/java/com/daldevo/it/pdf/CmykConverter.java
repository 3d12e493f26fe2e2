/*
 * Maps CMYK byte samples to packed 24-bit RGB by looking up the nearest point of a 9-per-axis grid
 * table, then adding one linear correction per axis toward a neighbouring grid point. The table is
 * read once at class initialization. convert does the fixed-point work, and convertToRgb wraps it
 * for float components in 0..1. Axes are corrected independently, so the result is a sum of four
 * one-dimensional slopes.
 */
package com.daldevo.it.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Converts CMYK samples to 8-bit sRGB.
 *
 * <p>The conversion uses a 9x9x9x9 control table loaded from a classpath
 * resource. Each sample starts at its nearest grid point and is corrected
 * along every axis using 13-bit fixed-point coordinates.</p>
 */
public final class CmykConverter {

    /**
     * A load failure throws from the static initializer, which leaves the class unusable.
     */
    private static final byte[] table = loadTable();

    private CmykConverter() {
    }

    /**
     * Cyan varies slowest and black fastest; each coordinate must be 0..8, giving indices 0..6560.
     */
    private static int index(int c, int m, int y, int k) {
        return (((c * 9) + m) * 9 + y) * 9 + k;
    }

    /**
     * Each grid point holds three bytes in red, green, blue order.
     */
    private static int red(int index) {
        return table[index * 3] & 0xFF;
    }

    private static int green(int index) {
        return table[index * 3 + 1] & 0xFF;
    }

    private static int blue(int index) {
        return table[index * 3 + 2] & 0xFF;
    }

    /**
     * Converts one CMYK sample from byte coordinates to packed RGB.
     */
    public static int convert(int c, int m, int y, int k) {
        // Scaling by 256 makes one grid step 8192 (1 << 13), and adding 4096 before the shift
        // rounds to the nearest point, e.g. c = 100 gives 25600 and grid 3.
        int iC2 = c << 8;
        int iM2 = m << 8;
        int iY2 = y << 8;
        int iK2 = k << 8;
        int iCG = iC2 + 4096 >> 13;
        int iMG = iM2 + 4096 >> 13;
        int iYG = iY2 + 4096 >> 13;
        int iKG = iK2 + 4096 >> 13;
        int iGrid0 = index(iCG, iMG, iYG, iKG);
        int dR = red(iGrid0) << 8;
        int dG = green(iGrid0) << 8;
        int dB = blue(iGrid0) << 8;
        // Pick a neighbouring grid point on each axis, staying inside the table.
        int C0 = iC2 >> 13;
        // When floor equals nearest, the sample rounded down, so the neighbour is the next point
        // up; for c = 100, C0 becomes 4.
        if (C0 == iCG) {
            C0 = C0 == 8 ? C0 - 1 : C0 + 1;
        }
        int M0 = iM2 >> 13;
        if (M0 == iMG) {
            M0 = M0 == 8 ? M0 - 1 : M0 + 1;
        }
        int Y0 = iY2 >> 13;
        if (Y0 == iYG) {
            Y0 = Y0 == 8 ? Y0 - 1 : Y0 + 1;
        }
        int K0 = iK2 >> 13;
        if (K0 == iKG) {
            K0 = K0 == 8 ? K0 - 1 : K0 + 1;
        }
        int iC0 = index(C0, iMG, iYG, iKG);
        // The offset from the grid point is in 1/8192 steps, and the ±1 factor points it toward
        // the neighbour; dividing by 32 turns delta × offset / 8192 into the << 8 scale. For c =
        // 100 the offset is 1024 and factor0 is -1024, which moves the colour one eighth of the
        // way toward grid 4.
        int mainFactor = iC2 - (iCG << 13);
        int factor0 = mainFactor * (iCG - C0);
        dR += (red(iGrid0) - red(iC0)) * factor0 / 32;
        dG += (green(iGrid0) - green(iC0)) * factor0 / 32;
        dB += (blue(iGrid0) - blue(iC0)) * factor0 / 32;
        int iM0 = index(iCG, M0, iYG, iKG);
        mainFactor = iM2 - (iMG << 13);
        int factor1 = mainFactor * (iMG - M0);
        dR += (red(iGrid0) - red(iM0)) * factor1 / 32;
        dG += (green(iGrid0) - green(iM0)) * factor1 / 32;
        dB += (blue(iGrid0) - blue(iM0)) * factor1 / 32;
        int iY0 = index(iCG, iMG, Y0, iKG);
        mainFactor = iY2 - (iYG << 13);
        int factor2 = mainFactor * (iYG - Y0);
        dR += (red(iGrid0) - red(iY0)) * factor2 / 32;
        dG += (green(iGrid0) - green(iY0)) * factor2 / 32;
        dB += (blue(iGrid0) - blue(iY0)) * factor2 / 32;
        int iK0 = index(iCG, iMG, iYG, K0);
        mainFactor = iK2 - (iKG << 13);
        mainFactor *= iKG - K0;
        dR += (red(iGrid0) - red(iK0)) * mainFactor / 32;
        dG += (green(iGrid0) - green(iK0)) * mainFactor / 32;
        dB += (blue(iGrid0) - blue(iK0)) * mainFactor / 32;
        // Negative sums clamp to zero before the 8 fraction bits are dropped.
        return Math.max(dR, 0) >> 8 << 16 | Math.max(dG, 0) >> 8 << 8 | Math.max(dB, 0) >> 8;
    }

    /**
     * Converts normalized CMYK components to normalized sRGB components.
     */
    public static float[] convertToRgb(float c, float m, float y, float k) {

        int rgb = convert(toByte(c), toByte(m), toByte(y), toByte(k));

        // 0.003921569 approximates 1/255.
        return new float[]{(rgb >> 16 & 0xFF) * 0.003921569f,
                (rgb >> 8 & 0xFF) * 0.003921569f,
                (rgb & 0xFF) * 0.003921569f};
    }

    /**
     * Rounds to the nearest byte and saturates at 0 or 255.
     */
    private static int toByte(float value) {
        return Math.max(0, Math.min(255, (int) (value * 255.0f + 0.49999997f)));
    }

    private static byte[] loadTable() {
        try (InputStream input = CmykConverter.class.getResourceAsStream("cmyk_to_srgb.bin")) {
            if (input == null) {
                throw new IOException("missing CMYK table resource: cmyk_to_srgb.bin");
            }
            byte[] bytes = input.readAllBytes();
            // 19683 bytes is 9^4 grid points times three channels.
            if (bytes.length != 19683) {
                throw new IOException("unexpected CMYK table size: " + bytes.length);
            }
            return bytes;
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
