package com.daldevo.it.codec;

import java.util.Arrays;
import java.util.Objects;

/**
 * An immutable view of a contiguous region of a byte[] buffer that doesn't copy the underlying bytes.
 *
 * <p>Bytes are exposed as unsigned ints in 0..255. Every method is bounds-checked against the view, not
 * the backing array: {@code get}, {@code slice} and {@code copyTo} throw on out-of-range input, and
 * {@code head}/{@code tail}/{@code drop} treat an over-large request as a programming error instead of
 * clamping implicitly.
 *
 * <p>Constructed via the static factories {@code of}; an empty {@code EMPTY} constant is also provided.
 */
public final class ByteSpan {

    /**
     * Shared zero-length view. Every accessor that takes an index throws on it.
     */
    public static final ByteSpan EMPTY = new ByteSpan(new byte[0], 0, 0);

    private final byte[] data;
    private final int offset;
    private final int length;

    /**
     * No checks are made here. Every caller passes a range already validated against data.
     */
    private ByteSpan(byte[] data, int offset, int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    /** View of the whole array. The array is not copied, so later changes to it show through the span. */
    public static ByteSpan of(byte[] array) {
        Objects.requireNonNull(array, "array");
        return new ByteSpan(array, 0, array.length);
    }

    /** View of {@code length} bytes of {@code array} starting at {@code offset}.
     * @throws IndexOutOfBoundsException if the range exceeds the array
     */
    public static ByteSpan of(byte[] array, int offset, int length) {
        Objects.requireNonNull(array, "array");
        // Rejects negative offsets and lengths, and ranges whose end would overflow.
        Objects.checkFromIndexSize(offset, length, array.length);
        return new ByteSpan(array, offset, length);
    }

    /** Backing array, shared and not safe to mutate. */
    public byte[] getData() {
        return data;
    }

    /** Start of this view inside the backing array. */
    public int getOffset() {
        return offset;
    }

    /** Number of bytes in this view. */
    public int getLength() {
        return length;
    }

    public boolean isEmpty() {
        return length == 0;
    }

    /** Unsigned value of the byte at {@code index} (0..255).
     * @throws IndexOutOfBoundsException if {@code index} is outside this view
     */
    public int get(int index) {
        // Bounds are checked against the view, so bytes of the backing array outside it are
        // unreachable.
        Objects.checkIndex(index, length);
        return data[offset + index] & 0xFF;
    }

    /** @return {@code get(0)} */
    public int first() {
        return get(0);
    }

    /** @return {@code get(length - 1)}
     * @throws IndexOutOfBoundsException if this view is empty
     */
    public int last() {
        return get(length - 1);
    }

    /** First {@code count} bytes as a view (no copy).
     * @throws IndexOutOfBoundsException if {@code count} is negative or exceeds this view's length
     */
    public ByteSpan head(int count) {
        Objects.checkFromIndexSize(0, count, length);
        // The offset is unchanged, so head shares the start of this view.
        return new ByteSpan(data, offset, count);
    }

    /** Last {@code count} bytes as a view (no copy).
     * @throws IndexOutOfBoundsException if {@code count} is negative or exceeds this view's length
     */
    public ByteSpan tail(int count) {
        Objects.checkFromIndexSize(0, count, length);
        // For example, length 10 and count 3 start the result at view index 7.
        return new ByteSpan(data, offset + length - count, count);
    }

    /** This view without its first {@code count} bytes (no copy).
     * @throws IndexOutOfBoundsException if {@code count} is outside {@code 0..length}
     */
    public ByteSpan drop(int count) {
        // Accepts 0..length. Dropping everything yields an empty view at the end of this view.
        Objects.checkFromToIndex(count, length, length);
        return new ByteSpan(data, offset + count, length - count);
    }

    /** Sub-view starting at {@code start} with {@code count} bytes (no copy).
     * @throws IndexOutOfBoundsException if the range exceeds this view
     */
    public ByteSpan slice(int start, int count) {
        Objects.checkFromIndexSize(start, count, length);
        return new ByteSpan(data, offset + start, count);
    }

    /** Copies this view out into a new array. */
    public byte[] toArray() {
        // This is the only method besides copyTo that copies bytes. Later changes to the result do
        // not affect the span.
        return Arrays.copyOfRange(data, offset, offset + length);
    }

    /** Copies this view into {@code dest} starting at {@code destOffset} (no bytes allocated).
     * @throws IndexOutOfBoundsException if the destination range exceeds {@code dest}
     */
    public void copyTo(byte[] dest, int destOffset) {
        Objects.requireNonNull(dest, "dest");
        Objects.checkFromIndexSize(destOffset, length, dest.length);
        System.arraycopy(data, offset, dest, destOffset, length);
    }

    /** Lexicographic comparison of the unsigned bytes; a span sorts before any longer span it is a prefix of.
     * @throws NullPointerException if {@code other} is null
     */
    public int compareTo(ByteSpan other) {
        Objects.requireNonNull(other, "other");
        int min = Math.min(length, other.length);
        for (int i = 0; i < min; i++) {
            // Returns the unsigned difference (-255..255), not just the sign.
            int diff = get(i) - other.get(i);
            if (diff != 0) return diff;
        }
        return length - other.length;
    }

    /** Content equality with any ByteSpan, regardless of backing arrays. */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ByteSpan span)) return false;
        // Only the viewed ranges are compared, so equal content in different arrays or offsets is
        // equal.
        return Arrays.equals(data, offset, offset + length, span.data, span.offset, span.offset + span.length);
    }

    /** Hash over the unsigned byte values, consistent with {@link #equals}. */
    @Override
    public int hashCode() {
        int hash = 1;
        for (int i = 0; i < length; i++) {
            // Uses unsigned byte values, so spans equal under equals always hash alike.
            hash = 31 * hash + get(i);
        }
        return hash;
    }

    /** Summary that omits the bytes themselves. */
    @Override
    public String toString() {
        return "ByteSpan[" + length + " bytes]";
    }
}
