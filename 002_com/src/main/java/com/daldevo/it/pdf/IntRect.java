/*
 * Mutable integer rectangle with public fields; setLocation copies all four fields from another
 * rectangle, size included, while setSize and grow change only width and height and leave the
 * origin in place.
 */
package com.daldevo.it.pdf;

public final class IntRect {
    public int x;
    public int y;
    public int width;
    public int height;

    public void setBounds(int xPosition, int yPosition, int boundsWidth, int boundsHeight) {
        x = xPosition;
        y = yPosition;
        width = boundsWidth;
        height = boundsHeight;
    }

    public void setLocation(IntRect src) {
        x = src.x;
        y = src.y;
        width = src.width;
        height = src.height;
    }

    public void setSize(int boundsWidth, int boundsHeight) {
        width = boundsWidth;
        height = boundsHeight;
    }

    public void grow(int deltaWidth, int deltaHeight) {
        width += deltaWidth;
        height += deltaHeight;
    }
}
