package com.daldevo.it.pdf;

import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Holds a family, a style and a source fixed at construction, plus three image slots that can be
 * changed later.
 */
public final class FontSlot {

    private final int family;
    private final int style;
    private final ImageSource source;

    public FontSlot(int family, int style, ImageSource source) {
        this.family = family;
        this.style = style;
        this.source = source;
    }

    public int getFamily() {
        return family;
    }

    public int getStyle() {
        return style;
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
