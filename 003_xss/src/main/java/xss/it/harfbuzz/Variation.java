/*
 * Pairs an axis tag, kept as its raw int, with a float value. It is made either by parsing text
 * through the native parser or from a Tag and a value, and it converts to a VariationRecord both
 * for native calls and for its string form.
 */
package xss.it.harfbuzz;

import com.daldevo.it.font.Unicode;
import com.daldevo.it.font.VariationRecord;

import java.nio.charset.StandardCharsets;

/**
 * The setting of one axis of a variable font: an axis tag and a value.
 *
 * @see VariationAxis
 */
public final class Variation {

	private final int tag;
	private final float value;

	private Variation(int tag, float value) {
		this.tag = tag;
		this.value = value;
	}

	/**
	 * Parses a variation from its string form, the form {@link #toString} produces.
	 */
	public static Variation parse(String spec) {
		if (spec == null) {
			throw new ShapingArgumentException("a variation is required");
		}
		// The text goes to the native parser as UTF-8 bytes with their length; a false result
		// means the text didn't parse.
		byte[] utf8 = spec.getBytes(StandardCharsets.UTF_8);
		VariationRecord parsed = new VariationRecord();
		if (!Unicode.parseVariation(utf8, utf8.length, parsed)) {
			throw new ShapingArgumentException("not a variation: \"" + spec + "\"");
		}
		return new Variation(parsed.tag, parsed.value);
	}

	/**
	 * An axis set to the given value, which must be finite; it is not checked against the axis range.
	 */
	public static Variation of(Tag tag, float value) {
		if (tag == null) {
			throw new ShapingArgumentException("an axis tag is required");
		}
		if (!Float.isFinite(value)) {
			throw new ShapingArgumentException("an axis value must be finite: " + value);
		}
		return new Variation(tag.value(), value);
	}

	public Tag axis() {
		// Rebuilt on each call from the raw int; a zero tag yields NONE.
		return Tag.of(tag);
	}

	public float value() {
		return value;
	}

	/** The native form of this variation. */
	VariationRecord toNative() {
		return new VariationRecord(tag, value);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Variation other)) {
			return false;
		}
		// Values are compared by bit pattern, so 0.0 and -0.0 count as different, and hashCode
		// uses the same bits to stay consistent with this.
		return other.tag == tag
			&& Float.floatToIntBits(other.value) == Float.floatToIntBits(value);
	}

	@Override
	public int hashCode() {
		return tag * 31 + Float.floatToIntBits(value);
	}

	@Override
	public String toString() {
		return Unicode.formatVariation(toNative());
	}
}
