/*
 * Holds a rectangle as four public float edges, copied field by field through the copy constructor
 * or copy().
 */
package com.daldevo.it.pdf;

/**
 * A mutable rectangle with float coordinates.
 */
public final class FloatRect
{
    public float left;
    public float top;
    public float right;
    public float bottom;

    public FloatRect()
    {
    }

    public FloatRect(float left, float top, float right, float bottom)
    {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public FloatRect(FloatRect other)
    {
        this(other.left, other.top, other.right, other.bottom);
    }

    public FloatRect copy()
    {
        return new FloatRect(this);
    }

    public float width()
    {
        return right - left;
    }

    /**
     * Height ignores which vertical edge is larger: top 10 with bottom 30, or the reverse, both
     * give 20; width keeps its sign instead.
     */
    public float height()
    {
        return top > bottom ? top - bottom : bottom - top;
    }

    @Override
    public String toString()
    {
        return "CPvtFloatRect(left=" + left + ", top=" + top
                + ", right=" + right + ", bottom=" + bottom + ")";
    }
}
