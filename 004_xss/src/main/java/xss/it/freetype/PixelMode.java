/*
 * Lists what a pixel of a rendered bitmap encodes, in FreeType's FT_Pixel_Mode order; GlyphBitmap
 * reports one, taken from the slot's bitmap through fromFt.
 */
package xss.it.freetype;

/** What a pixel of a {@link GlyphBitmap} encodes. */
public enum PixelMode
{
    /** No pixels. */
    NONE,
    /** One bit per pixel, most significant bit first. */
    MONO,
    /** One byte of coverage per pixel. */
    GRAY,
    /** Two bits per pixel. */
    GRAY2,
    /** Four bits per pixel. */
    GRAY4,
    /** Three bytes per pixel, one per horizontal subpixel (the bitmap is three times as wide). */
    LCD,
    /** Three rows per pixel row, one per vertical subpixel. */
    LCD_V,
    /** Four bytes per pixel: blue, green, red and alpha, premultiplied. */
    BGRA;

    /** @return the mode of the FreeType {@code FT_PIXEL_MODE_*} value, or {@link #NONE} when unknown */
    static PixelMode fromFt(int ftPixelMode)
    {
        PixelMode[] modes = values();
        return ftPixelMode >= 0 && ftPixelMode < modes.length ? modes[ftPixelMode] : NONE;
    }
}
