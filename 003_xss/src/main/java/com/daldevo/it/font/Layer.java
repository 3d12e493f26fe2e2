/*
 * The painted or clipped area of a paint layer: mode 0 unbounded (covers everything), 1 bounded
 * by region, 2 empty. Union and intersection follow those modes, and a bounded area whose
 * intersection has no area becomes empty.
 */
package com.daldevo.it.font;

/**
 * Paint layer bounds.
 */
public final class Layer {

    static final int UNBOUNDED = 0;
    static final int BOUNDED = 1;
    static final int EMPTY = 2;

    int mode;
    final Rect region = new Rect();

    public Layer(int mode) {
        this.mode = mode;
    }

    /** Bounded by the box, or empty when the box has no area. */
    public Layer(Rect box) {
        this.mode = box.isEmpty() ? EMPTY : BOUNDED;
        region.set(box);
    }

    void replaceWith(Layer other) {
        mode = other.mode;
        region.set(other.region);
    }

    void union(Layer other) {
        if (other.mode == UNBOUNDED) {
            mode = UNBOUNDED;
        } else if (other.mode == BOUNDED) {
            if (mode == EMPTY) {
                replaceWith(other);
            } else if (mode == BOUNDED) {
                region.union(other.region);
            }
        }
    }

    void intersect(Layer other) {
        if (other.mode == EMPTY) {
            mode = EMPTY;
        } else if (other.mode == BOUNDED) {
            if (mode == UNBOUNDED) {
                replaceWith(other);
            } else if (mode == BOUNDED) {
                region.intersect(other.region);
                if (region.isEmpty()) mode = EMPTY;
            }
        }
    }
}
