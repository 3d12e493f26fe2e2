/*
 * Holds one palette: its index, an optional name id, light and dark background flags, and its
 * packed colour ints. color(i) reads the stored array after a bounds check. colors() hands out a
 * copy, so callers cannot change what the palette keeps.
 */
package xss.it.harfbuzz;

import java.util.OptionalInt;

public final class ColorPalette {

	private final int paletteIndex;
	private final int nameIdValue;
	private final boolean usableWithLight;
	private final boolean usableWithDark;
	private final int[] colorValues;

	ColorPalette(int index, int nameId, boolean light, boolean dark, int[] colors) {
		this.paletteIndex = index;
		this.nameIdValue = nameId;
		this.usableWithLight = light;
		this.usableWithDark = dark;
		this.colorValues = colors;
	}

	public int index() {
		return paletteIndex;
	}

	public OptionalInt nameId() {
		// 0xFFFF marks a palette without a name
		return nameIdValue == 0xFFFF ? OptionalInt.empty() : OptionalInt.of(nameIdValue);
	}

	public boolean isUsableWithLightBackground() {
		return usableWithLight;
	}

	public boolean isUsableWithDarkBackground() {
		return usableWithDark;
	}

	public int size() {
		return colorValues.length;
	}

	/**
	 * Valid indices run from 0 to size()-1. For example, with 4 colours color(3) works and
	 * color(4) throws ShapingArgumentException.
	 */
	public int color(int i) {
		if (i < 0 || i >= colorValues.length) {
			throw new ShapingArgumentException("colour index " + i + " out of range [0, " + colorValues.length + ")");
		}
		return colorValues[i];
	}

	public int[] colors() {
		// A clone, so writing to the returned array leaves the palette unchanged.
		return colorValues.clone();
	}

	@Override
	public String toString() {
		return "ColorPalette[" + paletteIndex + ", " + colorValues.length + " colours]";
	}
}
