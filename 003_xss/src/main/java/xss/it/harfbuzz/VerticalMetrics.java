package xss.it.harfbuzz;

/**
 * Vertical glyph metrics: advances and origins.
 */
public interface VerticalMetrics {

	/**
	 * The vertical advance of {@code glyph}.
	 */
	int advance(int glyph);

	/**
	 * The vertical origin of {@code glyph}, written into {@code out}; returns whether one was found.
	 */
	boolean origin(int glyph, int[] out);
}
