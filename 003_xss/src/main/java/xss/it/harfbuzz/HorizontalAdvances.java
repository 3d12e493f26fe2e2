package xss.it.harfbuzz;

/**
 * Supplies the horizontal advance of a glyph.
 */
public interface HorizontalAdvances {

    /** The horizontal advance of {@code glyph}. */
    int advance(int glyph);
}
