package com.daldevo.it.pdf;

/**
 * One laid-out character of variable text as an appearance stream writes it: where it starts, in
 * which font and size, and whether it is placed on its own rather than run on with its neighbours.
 */
public final class GlyphInfo {

    public PointF position = PointF.ORIGIN;
    public int fontIndex = -1;
    public float fontSize;
    public char code;
    public boolean wordSpace;
}
