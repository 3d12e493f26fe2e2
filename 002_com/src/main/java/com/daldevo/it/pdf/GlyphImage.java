package com.daldevo.it.pdf;

import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Holds a glyph bitmap's left and top offsets and its image, fixed at construction, plus three
 * image slots that can be changed later.
 */
public final class GlyphImage {

    private final int left;
    private final int top;
    private final ImageSource source;

    public GlyphImage(int left, int top, ImageSource source) {
        this.left = left;
        this.top = top;
        this.source = source;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public ImageSource getSource() {
        return source;
    }

    /**
     * Indices 0 to 2 only; writes are visible to other threads without locking.
     */
    private final AtomicReferenceArray<ImageSource> slots = new AtomicReferenceArray<>(3);

    public ImageSource getSlot(int index) {
        return slots.get(index);
    }

    public void setSlot(int index, ImageSource image) {
        slots.set(index, image);
    }
}
