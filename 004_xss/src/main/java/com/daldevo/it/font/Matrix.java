/*
 * A 2x2 transform with 16.16 fixed-point coefficients, the analog of FreeType's FT_Matrix.
 * FontFace hands one to FontApi.setTransform for a single glyph load.
 */
package com.daldevo.it.font;

public final class Matrix {
    public int xx;
    public int xy;
    public int yx;
    public int yy;

    public Matrix(int xx, int xy, int yx, int yy) {
        this.xx = xx;
        this.xy = xy;
        this.yx = yx;
        this.yy = yy;
    }
}
