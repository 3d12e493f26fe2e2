/*
 * A Point that also keeps the flags it was added with, which StrokePathIterator checks for bit
 * 0x80.
 */
package com.daldevo.it.pdf;

/** A point that also carries the flags it was added with. */
public final class FlaggedPoint extends Point {

    public int flags;

    public FlaggedPoint() {
    }

    public FlaggedPoint(float x, float y, int flags) {
        super(x, y);
        this.flags = flags;
    }
}
