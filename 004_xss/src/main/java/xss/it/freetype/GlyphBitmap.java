/*
 * Immutable holder for a rendered bitmap's size, stride, pixel format, placement and pixels,
 * filled by Glyph.renderInto from the slot after a successful render.
 */
package xss.it.freetype;

/**
 * A rendered glyph bitmap with its own {@code left}/{@code top} placement.
 *
 * {@link #buffer()} is the backing array without a defensive copy. Row {@code y}
 * starts at {@code y * pitch}, top row first.
 */
public final class GlyphBitmap
{
    private final int width;
    private final int rows;
    /**
     * Bytes per row, which need not equal width; index rows by pitch. Example: with pitch 12, row
     * 3 begins at buffer offset 36.
     */
    private final int pitch;
    private final PixelMode pixelMode;
    private final int left;
    private final int top;
    /**
     * Stored by reference with no copy, so edits through buffer() change this bitmap's pixels.
     */
    private final byte[] buffer;

    GlyphBitmap(int width, int rows, int pitch, PixelMode pixelMode, int left, int top, byte[] buffer)
    {
        this.width = width;
        this.rows = rows;
        this.pitch = pitch;
        this.pixelMode = pixelMode;
        this.left = left;
        this.top = top;
        this.buffer = buffer;
    }

    /** @return the bitmap width in pixels */
    public int width()
    {
        return width;
    }

    /** @return the number of bitmap rows */
    public int rows()
    {
        return rows;
    }

    /** @return the row stride in bytes */
    public int pitch()
    {
        return pitch;
    }

    /** @return what a pixel encodes */
    public PixelMode pixelMode()
    {
        return pixelMode;
    }

    /** @return the horizontal distance from the glyph origin to the bitmap's left edge, in pixels */
    public int left()
    {
        return left;
    }

    /** @return the vertical distance from the glyph origin up to the bitmap's top edge, in pixels */
    public int top()
    {
        return top;
    }

    /** @return the pixel data */
    public byte[] buffer()
    {
        return buffer;
    }
}
