package com.daldevo.it.pdf;

/** An integer clip box, edges included: {@code minX <= x <= maxX}, {@code minY <= y <= maxY}. */
public final class ClipRect {
    public final int minX;
    public final int minY;
    public final int maxX;
    public final int maxY;

    public ClipRect(int minX, int minY, int maxX, int maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }
}
