/*
 * A rendered glyph bitmap copied out of FreeType's slot, the analog of FT_Bitmap; pixelMode holds
 * the FT_Pixel_Mode value and buffer holds rows * |pitch| bytes, top row first.
 */
package com.daldevo.it.font;

public final class Bitmap {
    public int width;
    public int rows;
    public int pitch;
    public int pixelMode;
    public byte[] buffer;
}
