/*
 * Lists the ways a glyph outline's box can be measured, pairing each with the integer FreeType
 * mode that Glyph.controlBox passes to Outlines.controlBox.
 */
package xss.it.freetype;

/**
 * How FreeType should measure the outline bounding box of a glyph.
 */
public enum BoxMode
{
    /** Coordinates in font units. */
    UNSCALED(0),
    /** Grid-fitted coordinates. */
    GRIDFIT(1),
    /** Truncated coordinates. */
    TRUNCATE(2),
    /** Integer pixel coordinates. */
    PIXELS(3);

    /** the matching FreeType constant (FT_GLYPH_BBOX_*) */
    final int ftMode;

    BoxMode(int ftMode)
    {
        this.ftMode = ftMode;
    }
}
