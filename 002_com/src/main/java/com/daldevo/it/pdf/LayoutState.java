package com.daldevo.it.pdf;

/**
 * A layout state: start and end positions, an alignment, and three measurements.
 */
public final class LayoutState
{
    public LayoutState()
    {
    }

    public Position start = new Position();
    public Position end = new Position();
    /**
     * start and end are new per instance, while alignment begins as the shared PointF.ORIGIN.
     */
    public PointF alignment = PointF.ORIGIN;
    public float lineWidth;
    public float spacing;
    public float offset;
}
