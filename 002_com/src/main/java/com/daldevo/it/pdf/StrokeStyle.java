/*
 * Mutable stroke settings that default to butt caps, miter joins, miter limit 10, width 1 and no
 * dash pattern.
 */
package com.daldevo.it.pdf;

public final class StrokeStyle {
    public enum CapStyle { BUTT, ROUND, SQUARE }
    public enum JoinStyle { MITER, ROUND, BEVEL }

    public CapStyle cap = CapStyle.BUTT;
    public JoinStyle join = JoinStyle.MITER;
    public float miterLimit = 10f;
    public float width = 1.0f;
    public float dashPhase = 0.0f;
    public float[] dashArray = new float[0];
}
