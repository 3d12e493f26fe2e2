/*
 * A box with integer bounds, the analog of FreeType's FT_BBox: a face's font-wide box in font
 * units, or an outline's control box.
 */
package com.daldevo.it.font;

public class BBox {
    public int xMin;
    public int yMin;
    public int xMax;
    public int yMax;
}
