/*
 * Builds the Pattern colour space, whose component count is one more than that of its optional
 * underlying space. create reads that underlying space from a parsed array using the caller's
 * visited set, and toRgb yields no colour.
 */
package com.daldevo.it.pdf;

import java.util.Set;

/**
 * Color space that uses Pattern with an optional underlying color space.
 */
public final class PatternColorSpace extends WrapperColorSpace {

    private PatternColorSpace(int components, ColorSpace colorSpace) {
        super(ColorSpaceType.PATTERN, components);
        this.baseColorSpace = colorSpace;
    }

    static PatternColorSpace defaultPattern() {
        return new PatternColorSpace(1, null);
    }

    /**
     * The base is array element 1; when it is missing or cannot be parsed, the space falls back to
     * one component with no base. A Pattern base, or a base with more than 16 components, gives
     * null.
     */
    static PatternColorSpace create(PdfArray array, Set<PdfObject> visited) {
        PdfObject base = array.size() >= 2 ? array.get(1) : null;
        if (base == null) {
            return new PatternColorSpace(1, null);
        }
        ColorSpace underlying = ColorSpace.parseVisited(base, visited);
        if (underlying == null) {
            return new PatternColorSpace(1, null);
        }
        if (underlying.getType() == ColorSpaceType.PATTERN || underlying.getComponentCount() > 16) {
            return null;
        }
        return new PatternColorSpace(underlying.getComponentCount() + 1, underlying);
    }

    @Override
    public float[] toRgb(float[] components) {
        return null;
    }
}
