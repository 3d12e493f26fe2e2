/*
 * The metrics of the glyph in a slot, the analog of FreeType's FT_Glyph_Metrics: 26.6 pixels for
 * scaled loads, font units for unscaled ones.
 */
package com.daldevo.it.font;

public final class SlotMetrics {
    public int width;
    public int height;
    public int horiBearingX;
    public int horiBearingY;
    public int horiAdvance;
    public int vertBearingX;
    public int vertBearingY;
    public int vertAdvance;
}
