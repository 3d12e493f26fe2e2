/*
 * Pairs a glyph id with a colour index; an index equal to FOREGROUND makes isForeground true and
 * makes toString print foreground instead of the number.
 */
package xss.it.harfbuzz;

public final class ColorLayer {

	public static final int FOREGROUND = 0xFFFF;

	private final int glyphId;
	private final int colorIndexValue;

	ColorLayer(int glyph, int colorIndex) {
		this.glyphId = glyph;
		this.colorIndexValue = colorIndex;
	}

	public int glyph() {
		return glyphId;
	}

	public int colorIndex() {
		return colorIndexValue;
	}

	public boolean isForeground() {
		return colorIndexValue == FOREGROUND;
	}

	@Override
	public String toString() {
		return "ColorLayer[glyph=" + glyphId + ", color=" + (isForeground() ? "foreground" : colorIndexValue) + "]";
	}
}
