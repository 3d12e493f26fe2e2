package com.daldevo.it.pdf;

import java.util.Arrays;
import java.util.Objects;

/// An output stream for non-textual binary data. A lightweight resizable byte buffer with typed
/// little-endian append methods (2-byte short, 4-byte int, 8-byte double).
public class BinaryBuffer {

    private int initialCapacity = 0;
    private int size = 0;
    private byte[] data = new byte[0];

    /// @return The length of the accumulated content.
    public final int getLength() {
        return size;
    }

    /// @return A span over the buffer's current data.
    public final ByteSpan asSpan() {
        return ByteSpan.of(data, 0, size);
    }

    /// Append raw bytes from a span.
    /// @param span The byte data to append.
    public final void append(ByteSpan span) {
        Objects.requireNonNull(span, "span");

        if (span.isEmpty()) {
            return;
        }
        ensureCapacity(span.length());
        // Copies at the old size, before size is advanced.
        span.copyTo(data, getLength());
        size += span.length();
    }

    /// Append raw bytes from a {@link PdfKey}.
    /// @param str The byte string to append.
    public final void appendString(PdfKey str) {
        Objects.requireNonNull(str, "str");

        append(str.asSpan());
    }

    /// Append a 2-byte short value in little-endian order.
    public final void appendShort(int value) {
        // Low byte first; only the low 16 bits of value are written.
        byte[] dataToWrite = new byte[]{(byte) (value), (byte) (value >>> 8)};
        append(ByteSpan.of(dataToWrite));
    }

    /// Append a 4-byte integer value in little-endian order.
    public final void appendInt(int value) {
        byte[] dataToWrite = new byte[]{
                (byte) (value),
                (byte) (value >>> 8),
                (byte) (value >>> 16),
                (byte) (value >>> 24)};
        append(ByteSpan.of(dataToWrite));
    }

    /// Append a 8-byte double value in little-endian order.
    public final void appendDouble(double value) {
        // Raw bits keep NaN payloads unchanged.
        long longValue = Double.doubleToRawLongBits(value);
        byte[] dataToWrite = new byte[8];
        for (int i = 0; i < 8; ++i) {
            dataToWrite[i] = (byte) (longValue >>> (i * 8));
        }
        append(ByteSpan.of(dataToWrite));
    }

    /// Get the data and reset buffer.
    /// @return Current buffer content as a byte array.
    public final byte[] toByteArray() {
        // Resets the buffer, so a second call returns an empty array.
        byte[] result = Arrays.copyOf(data, getLength());
        data = new byte[0];
        size = 0;
        return result;
    }

    /**
     * size is the number of extra bytes needed, not the total.
     */
    protected final void ensureCapacity(int size) {
        int kNewCapacity = SafeLong.ofPositiveInt(getLength()).add(size).intValueOrDie();

        if (data.length >= kNewCapacity) {
            return;
        }
        // Grows in steps of a quarter of the current capacity, at least 128. Example: 1020 used of
        // 1024, 10 more needed, step 256, giving a capacity of 1280.
        int kDefaultIncrement = Math.max(128, initialCapacity != 0 ? initialCapacity : (data.length / 4));
        long newLength = ((long) kNewCapacity + (kDefaultIncrement - 1)) / kDefaultIncrement * kDefaultIncrement;
        data = Arrays.copyOf(data, SafeLong.ofPositiveInt(newLength).intValueOrDie());
    }

    @Override
    public String toString() {
        return "BinaryBuffer[" + size + " of " + data.length + " bytes" + "]";
    }
}
