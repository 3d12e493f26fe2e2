/*
 * Immutable pair of a part list and an italics correction, filled by package code.
 */
package xss.it.harfbuzz;

import java.util.List;

/**
 * A math glyph assembly: the parts it is built from and its italics correction.
 */
public final class MathGlyphAssembly {

    private final List<MathGlyphPart> parts;
    private final int italicsCorrection;

    MathGlyphAssembly(List<MathGlyphPart> parts, int italicsCorrection) {
        this.parts = parts;
        this.italicsCorrection = italicsCorrection;
    }

    /**
     * Returns the list reference given to the constructor; no copy is made here.
     */
    public List<MathGlyphPart> parts() {
        return parts;
    }

    public int italicsCorrection() {
        return italicsCorrection;
    }

    @Override
    public String toString() {
        return "MathGlyphAssembly[" + parts + ", italicsCorrection=" + italicsCorrection + "]";
    }
}
