package com.daldevo.it.pdf;

/**
 * The PDF blend modes, in the order the specification lists them.
 */
public enum BlendMode {
    NORMAL,
    MULTIPLY,
    SCREEN,
    OVERLAY,
    DARKEN,
    LIGHTEN,
    COLOR_DODGE,
    COLOR_BURN,
    HARD_LIGHT,
    SOFT_LIGHT,
    DIFFERENCE,
    EXCLUSION,
    HUE,
    SATURATION,
    COLOR,
    LUMINOSITY;

    /** The first twelve modes blend each colour channel on its own; the last four do not. */
    public boolean isSeparable() {
        return ordinal() <= EXCLUSION.ordinal();
    }
}
