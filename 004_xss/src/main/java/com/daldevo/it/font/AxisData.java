/*
 * One axis of a Multiple Master font, the analog of FreeType's PS_DesignMap: count points that
 * map design coordinates (designPoints, integers) to blend coordinates (blendPoints, 16.16).
 */
package com.daldevo.it.font;

public final class AxisData {
    public int[] designPoints;
    public int[] blendPoints;
    public int count;
}
