/*
 * A mutable float box (xmin, ymin, xmax, ymax) for paint extents. A new box is void, with its
 * minimum above its maximum, and takes the first point added as its whole extent; a box is empty
 * when it has no area.
 */
package com.daldevo.it.font;

/**
 * A float rectangle.
 */
public final class Rect {

    float xMin;
    float yMin;
    float xMax;
    float yMax;

    /** A void box. */
    public Rect() {
        this(0f, 0f, -1f, -1f);
    }

    public Rect(float xMin, float yMin, float xMax, float yMax) {
        this.xMin = xMin;
        this.yMin = yMin;
        this.xMax = xMax;
        this.yMax = yMax;
    }

    public Rect copy() {
        return new Rect(xMin, yMin, xMax, yMax);
    }

    /** Takes the other box's corners. */
    public void set(Rect other) {
        xMin = other.xMin;
        yMin = other.yMin;
        xMax = other.xMax;
        yMax = other.yMax;
    }

    /** A copy of this box. */
    public Rect bounds() {
        return copy();
    }

    boolean isEmpty() {
        return xMin >= xMax || yMin >= yMax;
    }

    /** Grows the box to cover the point. */
    void add(float x, float y) {
        if (xMin > xMax || yMin > yMax) {
            xMin = xMax = x;
            yMin = yMax = y;
        } else {
            xMin = Math.min(xMin, x);
            yMin = Math.min(yMin, y);
            xMax = Math.max(xMax, x);
            yMax = Math.max(yMax, y);
        }
    }

    void union(Rect other) {
        xMin = Math.min(xMin, other.xMin);
        yMin = Math.min(yMin, other.yMin);
        xMax = Math.max(xMax, other.xMax);
        yMax = Math.max(yMax, other.yMax);
    }

    void intersect(Rect other) {
        xMin = Math.max(xMin, other.xMin);
        yMin = Math.max(yMin, other.yMin);
        xMax = Math.min(xMax, other.xMax);
        yMax = Math.min(yMax, other.yMax);
    }
}
