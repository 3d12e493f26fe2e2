package xss.it.harfbuzz;

/**
 * Receives one segment of a sweep gradient: its start angle and color and its end angle and color.
 */
@FunctionalInterface
public interface SweepGradientTileSink {

	/**
	 * One segment of the sweep, from {@code startColor} at {@code startAngle} to {@code endColor} at
	 * {@code endAngle}.
	 */
	void tile(float startAngle, int startColor, float endAngle, int endColor);
}
