/*
 * Describes one axis of a variable font (its index, tag, name id, range, default and hidden mark)
 * as read-only values set through the package-private constructor; at() turns the axis into a
 * Variation for a chosen value.
 */
package xss.it.harfbuzz;

/**
 * One design axis of a variable font, such as weight or width.
 */
public final class VariationAxis {

	private final int index;
	private final Tag tag;
	private final int nameId;
	private final float min;
	private final float defaultValue;
	private final float max;
	private final boolean hidden;

	VariationAxis(int index, Tag tag, int nameId, float min, float defaultValue, float max, boolean hidden) {
		this.index = index;
		this.tag = tag;
		this.nameId = nameId;
		this.min = min;
		this.defaultValue = defaultValue;
		this.max = max;
		this.hidden = hidden;
	}

	/** The index of this axis. */
	public int index() {
		return index;
	}

	/** The axis tag, such as "wght". */
	public Tag tag() {
		return tag;
	}

	/** The name id of this axis. */
	public int nameId() {
		return nameId;
	}

	/** The smallest allowed value. */
	public float min() {
		return min;
	}

	/** The default value of the axis. */
	public float defaultValue() {
		return defaultValue;
	}

	/** The largest allowed value. */
	public float max() {
		return max;
	}

	/** Whether this axis is marked hidden. */
	public boolean isHidden() {
		return hidden;
	}

	/**
	 * A variation setting this axis to the given value. The value is not checked against
	 * {@linkplain #min the range}.
	 */
	public Variation at(float value) {
		// Goes through Variation.of, so a non-finite value still throws even though the range
		// isn't checked.
		return Variation.of(tag, value);
	}

	@Override
	public String toString() {
		// Prints the range as min..default..max, followed by ", hidden" only for hidden axes.
		return "VariationAxis[" + tag + " " + min + ".." + defaultValue + ".." + max
			+ (hidden ? ", hidden" : "") + "]";
	}
}
