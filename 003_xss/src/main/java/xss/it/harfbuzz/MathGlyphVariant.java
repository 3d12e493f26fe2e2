/*
 * Immutable pair of a glyph id and its advance for one size variant.
 */
package xss.it.harfbuzz;

/** One size variant of a base math glyph (a glyph id plus its advance). */
public final class MathGlyphVariant {

    private final int glyph;
    private final int advance;

    MathGlyphVariant(int glyph, int advance) {
        this.glyph = glyph;
        this.advance = advance;
    }

    public int glyph() {
        return glyph;
    }

    public int advance() {
        return advance;
    }

    @Override
    public String toString() {
        return "MathGlyphVariant[glyph=" + glyph + ", advance=" + advance + "]";
    }
}
