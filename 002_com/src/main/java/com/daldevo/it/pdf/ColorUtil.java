/*
 * Integer helpers for packed ARGB colours (alpha in the top byte, blue in the lowest) and for the
 * 0–255 channel arithmetic that the pixel code shares.
 */
package com.daldevo.it.pdf;

public final class ColorUtil {
    /**
     * Inputs are not masked, so a value outside 0–255 spills into the neighbouring channel's bits.
     */
    public static int pack(int alpha, int red, int green, int blue) {
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    public static int alpha(int color) {
        return (color >>> 24) & 0xFF;
    }

    public static int red(int color) {
        return (color >>> 16) & 0xFF;
    }

    public static int green(int color) {
        return (color >>> 8) & 0xFF;
    }

    public static int blue(int color) {
        return color & 0xFF;
    }

    public static int luminance(int red, int green, int blue) {
        // Weights 30/59/11 are integer percentages; pure red (255, 0, 0) gives 7650 / 100 = 76.
        return (red * 30 + green * 59 + blue * 11) / 100;
    }

    /**
     * A weight of 0 returns from and a weight of 255 returns to; blend(0, 255, 128) = 32640 / 255
     * = 128.
     */
    public static int blend(int from, int to, int weight) {
        return (from * (255 - weight) + to * weight) / 255;
    }

    public static int screenChannel(int backdrop, int source) {
        // Screen per channel: 255 on either side gives 255, and screenChannel(128, 128) = 256 - 64
        // = 192.
        return backdrop + source - (backdrop * source) / 255;
    }

    /**
     * Writes the four bytes in B, G, R, A order, the byte layout that ImageSource's 32-bit pixels
     * use.
     */
    public static void writeColor(byte[] target, int offset, int color) {
        target[offset] = (byte) blue(color);
        target[(offset + 1)] = (byte) green(color);
        target[(offset + 2)] = (byte) red(color);
        target[(offset + 3)] = (byte) alpha(color);
    }
}
