package com.daldevo.it.pdf;

/**
 * Pixel access to a {@link MaskBuffer}: blends a gray value into a coverage byte,
 * {@code v + (gray - v) * alpha / 256}, or stores it outright at full alpha.
 */
public final class MaskReader {

    private final MaskBuffer buffer;

    public MaskReader(MaskBuffer buffer) {
        this.buffer = buffer;
    }

    public int getWidth() {
        return buffer.getWidth();
    }

    public int getHeight() {
        return buffer.getHeight();
    }

    /** Blends {@code gray} into the pixel at ({@code x}, {@code y}) with 0..255 {@code alpha}. */
    public void blend(int x, int y, int gray, int alpha) {
        int index = buffer.rowOffset(y) + x;
        if (alpha == 255) {
            buffer.getPixels()[index] = (byte) gray;
            return;
        }
        SampleUtil.blendSample(buffer.getPixels(), index, gray, alpha);
    }
}
