package com.daldevo.it.pdf;

/**
 * One laid-out line of variable text: its first and last item (inclusive, -1 for none), its
 * start point and width, and its ascent and (non-positive) descent.
 */
public final class LineBounds {

    public int start = -1;
    public int end = -1;
    public float x;
    public float y;
    public float width;
    public float ascent;
    public float descent;

    public LineBounds() {
    }

    public LineBounds(LineBounds other) {
        this.start = other.start;
        this.end = other.end;
        this.x = other.x;
        this.y = other.y;
        this.width = other.width;
        this.ascent = other.ascent;
        this.descent = other.descent;
    }
}
