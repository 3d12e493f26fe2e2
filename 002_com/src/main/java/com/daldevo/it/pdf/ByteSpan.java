package com.daldevo.it.pdf;

import java.util.Arrays;
import java.util.Objects;

/**
 * An immutable view of a contiguous slice of a {@code byte[]}.
 *
 * <p>It exposes bytes as unsigned 0..255 values via {@link #byteAt(int)}, and only
 * materialises when {@link #toArray()} is called.
 *
 * <p>The windows ({@link #prefix}, {@link #dropFirst}, {@link #slice}) share the
 * underlying array instead of copying it.
 */
public final class ByteSpan {

    /** The canonical zero-length span. */
    public static final ByteSpan EMPTY = new ByteSpan(new byte[0], 0, 0);

    private final byte[] bytes;
    private final int offset;
    private final int length;

    /**
     * Bounds are not checked here; every caller validates offset and length first.
     */
    private ByteSpan(byte[] bytes, int offset, int length) {
        this.bytes = bytes;
        this.offset = offset;
        this.length = length;
    }

    /** Wraps a whole array as a span that references, but does not copy, it. */
    public static ByteSpan of(byte[] array) {
        Objects.requireNonNull(array, "array");
        return new ByteSpan(array, 0, array.length);
    }

    /** Wraps {@code array[offset .. offset + length)} without copying. */
    public static ByteSpan of(byte[] array, int offset, int length) {
        Objects.requireNonNull(array, "array");
        Objects.checkFromIndexSize(offset, length, array.length);
        return new ByteSpan(array, offset, length);
    }

    /** The underlying array — use only together with {@link #offset()}. */
    public byte[] array() {
        // Writes through this array show up in every span and view sharing it.
        return bytes;
    }

    /** Start of this span in {@link #array()}. */
    public int offset() {
        return offset;
    }

    /** Number of bytes in this span. */
    public int length() {
        return length;
    }

    /** Whether this span has zero length. */
    public boolean isEmpty() {
        return length == 0;
    }

    /** The byte at {@code index}, as a non-negative 0..255 value. */
    public int byteAt(int index) {
        Objects.checkIndex(index, length);
        // The mask turns the signed byte -1 into 255.
        return bytes[offset + index] & 0xFF;
    }

    /** The first {@code length} bytes, without copying. */
    public ByteSpan prefix(int length) {
        Objects.checkFromIndexSize(0, length, this.length);
        return new ByteSpan(bytes, offset, length);
    }

    /** Drops the first {@code count} bytes, without copying. */
    public ByteSpan dropFirst(int count) {
        // count may run from 0 to length inclusive; dropFirst(length) yields a zero-length span at
        // the end.
        Objects.checkFromToIndex(count, length, length);
        return new ByteSpan(bytes, offset + count, length - count);
    }

    /** {@code length} bytes starting at {@code offset}, without copying. */
    public ByteSpan slice(int offset, int length) {
        Objects.checkFromIndexSize(offset, length, this.length);
        return new ByteSpan(bytes, this.offset + offset, length);
    }

    /** Materialises this span as a fresh, exactly-sized array. */
    public byte[] toArray() {
        // The copy is independent, so later writes to the source array do not reach it.
        return Arrays.copyOfRange(bytes, offset, offset + length);
    }

    /** Copies this span into {@code dest} starting at {@code destOffset}. */
    public void copyTo(byte[] dest, int destOffset) {
        Objects.requireNonNull(dest, "dest");
        Objects.checkFromIndexSize(destOffset, length, dest.length);
        System.arraycopy(bytes, offset, dest, destOffset, length);
    }

    public int compareTo(ByteSpan other) {
        Objects.requireNonNull(other, "other");
        // Unsigned lexicographic order: 0x80 sorts after 0x7F, and a proper prefix sorts before
        // the longer span.
        int min = Math.min(length, other.length);
        for (int i = 0; i < min; i++) {
            int diff = byteAt(i) - other.byteAt(i);
            if (diff != 0) {
                return diff;
            }
        }
        return length - other.length;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ByteSpan that)) {
            return false;
        }
        // Compares content only. Spans at different offsets or in different arrays are equal when
        // their bytes match.
        return Arrays.equals(bytes, offset, offset + length,
                that.bytes, that.offset, that.offset + that.length);
    }

    @Override
    public int hashCode() {
        // Hashes the unsigned values in order, so the result depends on content and not offset, as
        // equals does.
        int hash = 1;
        for (int i = 0; i < length; i++) {
            hash = 31 * hash + byteAt(i);
        }
        return hash;
    }

    /** A summary rather than the bytes: the span may hold arbitrary binary. */
    @Override
    public String toString() {
        return "ByteSpan[" + length + " bytes]";
    }
}
