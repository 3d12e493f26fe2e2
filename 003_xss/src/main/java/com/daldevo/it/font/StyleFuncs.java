/*
 * Reads a style attribute of a font (italic, optical size, slant, width, weight) through
 * HarfBuzz, which takes it from the variation coordinates, STAT, OS/2, head or post.
 */
package com.daldevo.it.font;

import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_style_get_value;

/**
 * Font style values.
 */
public final class StyleFuncs {

    private StyleFuncs() {
    }

    public static float getStyle(HbFont font, int tag) {
        return hb_style_get_value(font.font, tag);
    }
}
