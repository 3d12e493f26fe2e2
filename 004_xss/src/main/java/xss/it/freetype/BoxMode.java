/*
 * Lists the ways a glyph outline's box can be measured, pairing each with the integer FreeType
 * mode that Glyph.controlBox passes to Outlines.controlBox.
 */
package xss.it.freetype;

import static org.lwjgl.util.freetype.FreeType.FT_GLYPH_BBOX_GRIDFIT;
import static org.lwjgl.util.freetype.FreeType.FT_GLYPH_BBOX_PIXELS;
import static org.lwjgl.util.freetype.FreeType.FT_GLYPH_BBOX_TRUNCATE;
import static org.lwjgl.util.freetype.FreeType.FT_GLYPH_BBOX_UNSCALED;

/**
 * How FreeType should measure the outline bounding box of a glyph.
 */
public enum BoxMode
{
    /** Coordinates in font units. */
    UNSCALED(FT_GLYPH_BBOX_UNSCALED),
    /** Grid-fitted coordinates. */
    GRIDFIT(FT_GLYPH_BBOX_GRIDFIT),
    /** Truncated coordinates. */
    TRUNCATE(FT_GLYPH_BBOX_TRUNCATE),
    /** Integer pixel coordinates. */
    PIXELS(FT_GLYPH_BBOX_PIXELS);

    /** the matching FreeType constant (FT_GLYPH_BBOX_*) */
    final int ftMode;

    BoxMode(int ftMode)
    {
        this.ftMode = ftMode;
    }
}
