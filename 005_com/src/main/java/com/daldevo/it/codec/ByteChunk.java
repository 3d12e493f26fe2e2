package com.daldevo.it.codec;

import java.util.Arrays;
import java.util.Objects;

/**
 * A writable view of a contiguous region of a byte[] buffer; the mutable twin of {@link ByteSpan}.
 *
 * <p>Bytes read as unsigned ints in 0..255, and {@link #set} stores the low 8 bits of its value.
 * Every index is checked against the view, not the backing array.
 */
public final class ByteChunk {

    /** Shared zero-length view. */
    public static final ByteChunk EMPTY = new ByteChunk(new byte[0], 0, 0);

    private final byte[] data;
    private final int offset;
    private final int length;

    private ByteChunk(byte[] data, int offset, int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    /** View of the whole array; writes go to the array. */
    public static ByteChunk of(byte[] array) {
        Objects.requireNonNull(array, "array");
        return new ByteChunk(array, 0, array.length);
    }

    /** View of {@code length} bytes of {@code array} from {@code offset}.
     * @throws IndexOutOfBoundsException if the range exceeds the array
     */
    public static ByteChunk of(byte[] array, int offset, int length) {
        Objects.requireNonNull(array, "array");
        Objects.checkFromIndexSize(offset, length, array.length);
        return new ByteChunk(array, offset, length);
    }

    /** A view of a new zero-filled array of {@code size} bytes. */
    public static ByteChunk allocate(int size) {
        return new ByteChunk(new byte[size], 0, size);
    }

    public int getLength() {
        return length;
    }

    /** Same as {@link #getLength()}. */
    public int size() {
        return length;
    }

    public boolean isEmpty() {
        return length == 0;
    }

    /** Unsigned value of the byte at {@code index}. */
    public int get(int index) {
        Objects.checkIndex(index, length);
        return data[offset + index] & 0xFF;
    }

    /** Stores the low 8 bits of {@code value} at {@code index}; 0x1FF stores 0xFF. */
    public void set(int index, int value) {
        Objects.checkIndex(index, length);
        data[offset + index] = (byte) value;
    }

    /** First {@code count} bytes as a view (no copy). */
    public ByteChunk head(int count) {
        Objects.checkFromIndexSize(0, count, length);
        return new ByteChunk(data, offset, count);
    }

    /** This view without its first {@code count} bytes (no copy). */
    public ByteChunk drop(int count) {
        Objects.checkFromToIndex(count, length, length);
        return new ByteChunk(data, offset + count, length - count);
    }

    /** Read-only view of the same bytes; later writes show through it. */
    public ByteSpan asSpan() {
        return ByteSpan.of(data, offset, length);
    }

    /** Copies this view out into a new array. */
    public byte[] getBytes() {
        return Arrays.copyOfRange(data, offset, offset + length);
    }
}
