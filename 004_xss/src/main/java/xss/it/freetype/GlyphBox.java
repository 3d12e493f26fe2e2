package xss.it.freetype;

/**
 * A bounding box.
 *
 * @param xMin the smallest x
 * @param yMin the smallest y
 * @param xMax the largest x
 * @param yMax the largest y
 */
public record GlyphBox(int xMin, int yMin, int xMax, int yMax)
{
}
