/*
 * Wraps a four-character tag as a single int, built either from up to four printable ASCII
 * characters or from a raw value, and turned back into four characters for display. Equality,
 * hashing and ordering all work on that int.
 */
package xss.it.harfbuzz;

import com.daldevo.it.font.Unicode;

/**
 * A four-character tag, the codes HarfBuzz uses to name scripts, features, variation axes and similar.
 */
public final class Tag implements Comparable<Tag> {

	public static final Tag NONE = new Tag(0);

	private final int bits;

	private Tag(int bits) {
		this.bits = bits;
	}

	/**
	 * Parses one to four characters, each printable ASCII (space through tilde). Anything else is rejected,
	 * including the empty string.
	 */
	public static Tag of(String chars) {
		// Null, empty and over-long input is rejected before any character is read, so the loop
		// only sees one to four chars.
		if (chars == null || chars.isEmpty() || chars.length() > 4) {
			throw new ShapingArgumentException("a tag is one to four characters: " + quote(chars));
		}
		byte[] bytes = new byte[chars.length()];
		for (int i = 0; i < bytes.length; i++) {
			char c = chars.charAt(i);
			// The range 0x20 to 0x7e means each char fits in one byte with no sign change.
			if (c < 0x20 || c > 0x7e) {
				throw new ShapingArgumentException("a tag is printable ASCII: " + quote(chars));
			}
			bytes[i] = (byte) c;
		}
		return new Tag(Unicode.tagFromBytes(bytes, bytes.length));
	}

	/** Wraps a raw tag value; zero is {@link #NONE}. */
	public static Tag of(int bits) {
		return bits == 0 ? NONE : new Tag(bits);
	}

	private static String quote(String s) {
		return s == null ? "null" : "\"" + s + "\"";
	}

	/** The raw tag value. */
	public int value() {
		return bits;
	}

	@Override
	public int compareTo(Tag other) {
		// Unsigned, so a tag with its top bit set sorts after the others instead of before them.
		return Integer.compareUnsigned(bits, other.bits);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Tag other && other.bits == bits;
	}

	@Override
	public int hashCode() {
		return bits;
	}

	@Override
	public String toString() {
		byte[] bytes = new byte[4];
		Unicode.tagToBytes(bits, bytes, 0);
		char[] chars = new char[4];
		for (int i = 0; i < 4; i++) {
			// Masking with 0xff keeps bytes above 0x7f from turning into wrong chars.
			chars[i] = (char) (bytes[i] & 0xff);
		}
		return new String(chars);
	}
}
