/*
 * Value object for one gradient stop: an offset, a foreground flag and a colour int. withOffset
 * builds a copy that differs only in the offset.
 */
package xss.it.harfbuzz;

import java.util.Locale;

public final class ColorStop {

	private final float offsetValue;
	private final boolean foreground;
	private final int colorValue;

	ColorStop(float offset, boolean foreground, int color) {
		this.offsetValue = offset;
		this.foreground = foreground;
		this.colorValue = color;
	}

	public float offset() {
		return offsetValue;
	}

	public boolean isForeground() {
		return foreground;
	}

	public int color() {
		return colorValue;
	}

	ColorStop withOffset(float offset) {
		return new ColorStop(offset, foreground, colorValue);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ColorStop stop)) {
			return false;
		}
		// Offsets are compared by bit pattern, which matches hashCode. As a result NaN equals NaN,
		// while 0.0f and -0.0f count as different.
		return Float.floatToIntBits(offsetValue) == Float.floatToIntBits(stop.offsetValue)
				&& foreground == stop.foreground
				&& colorValue == stop.colorValue;
	}

	@Override
	public int hashCode() {
		// Combines the offset bits, the flag and the colour with factor 31, in the same fields
		// that equals uses.
		return (Float.floatToIntBits(offsetValue) * 31 + (foreground ? 1 : 0)) * 31 + colorValue;
	}

	@Override
	public String toString() {
		// The colour is printed as eight upper-case hex digits under Locale.ROOT; for example, 255
		// gives #000000FF.
		return "ColorStop[" + offsetValue + ", " + (foreground ? "foreground " : "")
				+ String.format(Locale.ROOT, "#%08X", colorValue) + "]";
	}
}
