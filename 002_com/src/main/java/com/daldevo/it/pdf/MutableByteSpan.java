package com.daldevo.it.pdf;

import java.util.Arrays;
import java.util.Objects;

/**
 * A mutable window onto a range of a byte array: the writable counterpart of
 * {@link ByteSpan}. Slicing returns new windows over the same storage without
 * copying.
 */
public final class MutableByteSpan {
  /**
   * allocate(0) returns this shared span. With length zero every index check fails, so nothing can
   * be written through it.
   */
  public static final MutableByteSpan EMPTY = new MutableByteSpan(new byte[0], 0, 0);

  private final byte[] bytes;
  private final int offset;
  private final int spanLength;

  private MutableByteSpan(byte[] bytes, int offset, int length) {
    this.bytes = bytes;
    this.offset = offset;
    this.spanLength = length;
  }

  /** Wraps {@code array} in place — the span covers the whole array, not a copy. */
  public static MutableByteSpan wrap(byte[] array) {
    Objects.requireNonNull(array, "array");
    return new MutableByteSpan(array, 0, array.length);
  }

  /** Wraps {@code array[offset..offset + length)} in place. */
  public static MutableByteSpan wrapRange(byte[] array, int offset, int length) {
    Objects.requireNonNull(array, "array");
    // Rejects a negative offset or length, and an offset + length that overflows or runs past the
    // array.
    Objects.checkFromIndexSize(offset, length, array.length);
    return new MutableByteSpan(array, offset, length);
  }

  /** A span over a fresh heap array of {@code length} zero bytes. */
  public static MutableByteSpan allocate(int length) {
    if (length < 0) {
      throw new IllegalArgumentException("Negative size: " + length);
    }
    return length == 0 ? EMPTY : wrap(new byte[length]);
  }

  public int length() {
    return spanLength;
  }

  public boolean isEmpty() {
    return spanLength == 0;
  }

  /** The byte at {@code index}, zero-extended to an {@code int} in 0..255. */
  public int byteAt(int index) {
    Objects.checkIndex(index, spanLength);
    // The mask makes byte 0xFF read as 255 rather than -1.
    return bytes[offset + index] & 0xFF;
  }

  /** Writes the low 8 bits of {@code value} at {@code index}. */
  public void setByte(int index, int value) {
    Objects.checkIndex(index, spanLength);
    // Only the low 8 bits are stored: 256 writes 0 and -1 writes 0xFF.
    bytes[offset + index] = (byte) value;
  }

  // --- slicing: same storage, different windows --------------------------------

  /** The first {@code n} bytes. */
  public MutableByteSpan prefix(int n) {
    // n may be anything from 0 to length; the prefix shares storage with this span.
    Objects.checkFromIndexSize(0, n, spanLength);
    return new MutableByteSpan(bytes, offset, n);
  }

  /** {@code [from, from + n)} of this span. */
  public MutableByteSpan subspan(int from, int n) {
    Objects.checkFromIndexSize(from, n, spanLength);
    // Offsets add up: subspan(2, 3) of a span starting at array offset 10 covers array indices 12
    // to 14.
    return new MutableByteSpan(bytes, offset + from, n);
  }

  /** Overwrites the leading {@code source.length()} bytes with {@code source}. */
  public void copyFrom(ByteSpan source) {
    Objects.requireNonNull(source, "source");
    if (source.length() > spanLength) {
      throw new IndexOutOfBoundsException(
          "Source of " + source.length() + " bytes does not fit a span of " + spanLength);
    }
    // Bytes past source.length() keep their old contents.
    source.copyTo(bytes, offset);
  }

  /**
   * This span as a {@link ByteSpan} view over the same storage: a later write
   * through this {@code MutableByteSpan} shows through the view.
   */
  public ByteSpan asView() {
    // An empty span maps to the shared ByteSpan.EMPTY rather than a view of this array.
    return spanLength == 0 ? ByteSpan.EMPTY : ByteSpan.of(bytes, offset, spanLength);
  }

  /** A fresh heap copy of the bytes. */
  public byte[] toArray() {
    // Unlike asView, later writes through this span do not reach the copy.
    return Arrays.copyOfRange(bytes, offset, offset + spanLength);
  }

  @Override
  public String toString() {
    return "MutableByteSpan[" + spanLength + " bytes]";
  }
}
