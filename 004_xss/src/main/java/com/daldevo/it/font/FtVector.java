/*
 * A point or a distance with integer coordinates, the analog of FreeType's FT_Vector: 26.6
 * pixels for scaled glyphs, font units for unscaled ones.
 */
package com.daldevo.it.font;

public class FtVector {
    public int x;
    public int y;
}
