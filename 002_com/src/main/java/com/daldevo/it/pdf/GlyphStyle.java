/*
 * Holds a fill rule plus independent boolean rendering flags as public mutable fields; copy
 * produces a detached duplicate so callers can tweak one style without affecting another.
 */
package com.daldevo.it.pdf;

/**
 * Styling options for glyph rendering.
 */
public final class GlyphStyle {
    public enum FillRule {
        NO_FILL,
        EVEN_ODD,
        WINDING
    }

    public GlyphStyle() {
    }

    /**
     * The initializer runs before either constructor body, so the no-argument constructor keeps
     * NO_FILL while GlyphStyle(FillRule) replaces it.
     */
    public FillRule fillRule = FillRule.NO_FILL;
    public boolean bold;
    public boolean aliased;
    public boolean fullCover;
    public boolean shadow;
    public boolean stroke;
    public boolean underline;
    public boolean hinted;
    public boolean antialias;

    /**
     * Any new field must be copied here too, or copies silently reset it to its default.
     */
    public GlyphStyle copy() {
        GlyphStyle clone = new GlyphStyle(fillRule);
        clone.bold = bold;
        clone.aliased = aliased;
        clone.fullCover = fullCover;
        clone.shadow = shadow;
        clone.stroke = stroke;
        clone.underline = underline;
        clone.hinted = hinted;
        clone.antialias = antialias;
        return clone;
    }

    public GlyphStyle(FillRule fillRule) {
        this.fillRule = fillRule;
    }

    public static GlyphStyle createWinding() {
        return new GlyphStyle(FillRule.WINDING);
    }
}
