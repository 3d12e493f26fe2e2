package xss.it.freetype;

/**
 * The metrics of a loaded glyph.
 *
 * @param width        the glyph width
 * @param height       the glyph height
 * @param horiBearingX the left side bearing
 * @param horiBearingY the top side bearing
 * @param horiAdvance  the horizontal advance
 * @param vertBearingX the vertical layout bearing in x
 * @param vertBearingY the vertical layout bearing in y
 * @param vertAdvance  the vertical advance
 */
public record GlyphMetrics(
        int width,
        int height,
        int horiBearingX,
        int horiBearingY,
        int horiAdvance,
        int vertBearingX,
        int vertBearingY,
        int vertAdvance)
{
}
