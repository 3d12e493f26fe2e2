package com.daldevo.it.pdf;

/**
 * Writes coverage spans into a {@link MaskReader}'s mask, clipped to its size. A colour is a
 * {@link BytePair} of gray value and alpha; each written pixel gets the gray at the colour
 * alpha scaled by its coverage.
 */
public final class MaskWriter {

    private final MaskReader target;

    public MaskWriter(MaskReader target) {
        this.target = target;
    }

    /** Blends {@code length} pixels from ({@code x}, {@code y}), one coverage byte each from {@code covers}. */
    public void writeSpan(int x, int y, int length, BytePair color, byte[] covers, int offset) {
        if (y < 0 || y >= target.getHeight()) {
            return;
        }
        if (x < 0) {
            length += x;
            offset -= x;
            x = 0;
        }
        length = Math.min(length, target.getWidth() - x);
        for (int i = 0; i < length; i++) {
            int alpha = (color.second * ((covers[offset + i] & 0xFF) + 1)) >> 8;
            if (alpha != 0) {
                target.blend(x + i, y, color.first, alpha);
            }
        }
    }

    /** Blends pixels {@code x1} to {@code x2} inclusive of row {@code y} with one coverage value. */
    public void writeRepeat(int x1, int y, int x2, BytePair color, int cover) {
        if (x1 > x2) {
            int swap = x1;
            x1 = x2;
            x2 = swap;
        }
        if (y < 0 || y >= target.getHeight()) {
            return;
        }
        x1 = Math.max(x1, 0);
        x2 = Math.min(x2, target.getWidth() - 1);
        int alpha = (color.second * (cover + 1)) >> 8;
        if (alpha == 0) {
            return;
        }
        for (int x = x1; x <= x2; x++) {
            target.blend(x, y, color.first, alpha);
        }
    }
}
