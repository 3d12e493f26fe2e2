/*
 * Blends a byte sample toward color by alphaTimes256: 256 gives color, 0 keeps the sample.
 */
package com.daldevo.it.pdf;

public final class SampleUtil {
    public static void blendSample(
            byte[] samples,
            int index,
            int color,
            int alphaTimes256) {
        int background = samples[index] & 255;
        samples[index] = (byte) (((color - background) * alphaTimes256 + (background << 8)) >> 8);
    }
}
