package com.daldevo.it.pdf;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Locale;

/**
 * A reader over definite-length DER elements in a byte slice. Containers
 * are traversed by reader values over sub-slices ({@link #expectTag}).
 * Every accepted length is bounded by the enclosing slice: an element
 * must not run past the end of its container.
 */
public final class DerReader {

	/**
	 * One TLV element: the tag octet and a reader over its content.
	 *
	 */
	public record TlvElement(int tag, DerReader content) {
	}

	private final byte[] data;
	private final int end;
	private int pos;

	/** A reader over the whole array. */
	public DerReader(byte[] data) {
		this(data, 0, data.length);
	}

	/** A reader over the slice {@code [offset, offset + length)}. */
	public DerReader(byte[] data, int offset, int length) {
		// The slice must fit inside the array; every reader over a sub-slice is built through
		// here.
		if (offset < 0 || length < 0 || offset + length > data.length) {
			throw new IllegalArgumentException("slice outside the array");
		}
		this.data = data;
		this.pos = offset;
		this.end = offset + length;
	}

	/** Whether any element is left. */
	public boolean hasMore() {
		return pos < end;
	}

	/** The next element's tag octet. */
	public int peekByte() {
		if (pos >= end) {
			throw new IllegalStateException("no element to read");
		}
		return data[pos] & 0xff;
	}

	/** The next element, with a reader over its content. */
	public TlvElement readTlv() {
		int tag = readByte();
		int length = readLength();
		// Compared against the bytes left rather than pos + length, so a length near
		// Integer.MAX_VALUE cannot overflow.
		if (length > end - pos) {
			throw new IllegalStateException("element runs past the end of its container");
		}
		TlvElement element = new TlvElement(tag, new DerReader(data, pos, length));
		pos += length;
		return element;
	}

	/** The next element, which must carry the given tag; the traversal primitive. */
	public DerReader expectTag(int tag) {
		TlvElement element = readTlv();
		if (element.tag() != tag) {
			throw new IllegalStateException(String.format(Locale.ROOT,
					"expected tag 0x%02X, found 0x%02X", tag, element.tag()));
		}
		return element.content();
	}

	/** Skips the next element. */
	public void skipElement() {
		readTlv();
	}

	/** Copies out the rest of the slice and consumes it. */
	public byte[] readRemaining() {
		// The copy keeps the result independent of the shared backing array.
		byte[] copy = Arrays.copyOfRange(data, pos, end);
		pos = end;
		return copy;
	}

	/** The next element's content bytes, which must carry the given tag. */
	public byte[] readTaggedBytes(int expectedTag) {
		return expectTag(expectedTag).readRemaining();
	}

	/** The next element's raw bytes (tag and length included). */
	public byte[] readRawElement() {
		// Includes the tag and length octets: a 3-byte content with a short-form length gives 5
		// bytes.
		int start = pos;
		readTlv();
		return Arrays.copyOfRange(data, start, pos);
	}

	/** The next INTEGER element as a two's-complement {@link BigInteger}. */
	public BigInteger readInteger() {
		// An empty INTEGER content makes the BigInteger constructor throw NumberFormatException.
		return new BigInteger(readTaggedBytes(0x02));
	}

	/** The next OBJECT IDENTIFIER element in dotted form. */
	public String readOid() {
		byte[] content = readTaggedBytes(0x06);
		if (content.length == 0) {
			throw new IllegalStateException("empty OID");
		}
		var dotted = new StringBuilder();
		int first = content[0] & 0xff;
		// The first octet packs two arcs, with the first capped at 2: 0x2A (42) gives 1.2, and 120
		// gives 2.40.
		dotted.append(Math.min(first / 40, 2)).append('.').append(first - 40 * Math.min(first / 40, 2));
		long arc = 0;
		for (int index = 1; index < content.length; index++) {
			int octet = content[index] & 0xff;
			// Checked before shifting, so the next seven bits cannot push a set bit past the sign
			// of the long.
			if (arc > (Long.MAX_VALUE >> 7)) {
				throw new IllegalStateException("OID arc overflows");
			}
			arc = (arc << 7) | (octet & 0x7f);
			// A clear high bit ends an arc; a trailing octet with the high bit set leaves its arc
			// out of the result.
			if ((octet & 0x80) == 0) {
				dotted.append('.').append(arc);
				arc = 0;
			}
		}
		return dotted.toString();
	}

	private int readByte() {
		if (pos >= end) {
			throw new IllegalStateException("truncated");
		}
		return data[pos++] & 0xff;
	}

	private int readLength() {
		int first = readByte();
		// Short form: values below 0x80 are the length itself.
		if (first < 0x80) {
			return first;
		}
		if (first == 0x80) {
			throw new IllegalStateException("indefinite length is not DER");
		}
		int octets = first & 0x7f;
		// At most four length octets, so the value fits 32 bits; 0x82 0x01 0x00 gives 256.
		if (octets > 4) {
			throw new IllegalStateException("length too large");
		}
		int length = 0;
		for (int index = 0; index < octets; index++) {
			length = (length << 8) | readByte();
		}
		// Four octets with the top bit set would read as negative.
		if (length < 0) {
			throw new IllegalStateException("length overflows int");
		}
		return length;
	}
}
