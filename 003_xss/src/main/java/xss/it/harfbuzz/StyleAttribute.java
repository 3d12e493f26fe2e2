/*
 * Pairs each font style attribute with its native StyleTags constant, stored once at construction
 * and read by package code through getTag.
 */
package xss.it.harfbuzz;

import com.daldevo.it.font.StyleTags;

/** A font style attribute, backed by a native style tag. */
public enum StyleAttribute {
	ITALIC(StyleTags.ITALIC),
	OPTICAL_SIZE(StyleTags.OPTICAL_SIZE),
	SLANT_ANGLE(StyleTags.SLANT_ANGLE),
	SLANT_RATIO(StyleTags.SLANT_RATIO),
	WIDTH(StyleTags.WIDTH),
	WEIGHT(StyleTags.WEIGHT);

	private final int tag;

	StyleAttribute(int tag) {
		this.tag = tag;
	}

	/** The native style tag this attribute stands for. */
	int getTag() {
		return tag;
	}
}
