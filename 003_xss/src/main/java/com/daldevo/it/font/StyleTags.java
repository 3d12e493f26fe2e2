/*
 * The style attribute tags HarfBuzz's style query takes: 'ital', 'opsz', 'slnt', 'Slnt' (the
 * slant as a ratio), 'wdth' and 'wght'.
 */
package com.daldevo.it.font;

/**
 * Style attribute tags.
 */
public final class StyleTags {

    private StyleTags() {
    }

    public static final int ITALIC = 0x6974616C;
    public static final int OPTICAL_SIZE = 0x6F70737A;
    public static final int SLANT_ANGLE = 0x736C6E74;
    public static final int SLANT_RATIO = 0x536C6E74;
    public static final int WIDTH = 0x77647468;
    public static final int WEIGHT = 0x77676874;
}
