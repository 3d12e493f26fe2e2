package com.daldevo.it.codec;

import java.util.Objects;

/**
 * Static helpers for decoding and encoding multi-byte values from/to {@link ByteSpan} and
 * {@link ByteChunk}.
 *
 * <p>Every method requires the span/chunk to have exactly the width of the integer type being read
 * ({@code requireLength} fails with {@link IllegalArgumentException} otherwise).
 * Each {@code readX}/{@code writeX} has a {@code X_LE} variant for little-endian byte order; the
 * unadorned methods assume big-endian.
 */
public final class ByteIo {

    private ByteIo() {
        throw new AssertionError("No instances.");
    }

    /** Reads a 2-byte unsigned big-endian value (0..65535). */
    public static int readUnsignedShort(ByteSpan span) {
        requireLength(span, 2);
        // get returns 0..255, so no sign extension occurs. For example, bytes 0x12 0x34 give
        // 0x1234.
        return span.get(0) << 8 | span.get(1);
    }

    /** Reads a 4-byte big-endian signed int. */
    public static int readInt(ByteSpan span) {
        requireLength(span, 4);
        // The top byte shifted by 24 sets the sign bit. For example, FF FF FF FE gives -2.
        return span.get(0) << 24 | span.get(1) << 16 | span.get(2) << 8 | span.get(3);
    }

    /** Reads a 2-byte unsigned little-endian value (0..65535). */
    public static int readUnsignedShortLE(ByteSpan span) {
        requireLength(span, 2);
        // Byte order is reversed. For example, 0x34 0x12 gives 0x1234.
        return span.get(1) << 8 | span.get(0);
    }

    /** Reads a 4-byte little-endian signed int. */
    public static int readIntLE(ByteSpan span) {
        requireLength(span, 4);
        return span.get(3) << 24 | span.get(2) << 16 | span.get(1) << 8 | span.get(0);
    }

    /**
     * Writes {@code value} as 2 big-endian bytes into the exact-width {@code chunk}, overwriting it.
     *
     * @throws IllegalArgumentException if the chunk length is not 2
     */
    public static void writeUnsignedShort(int value, ByteChunk chunk) {
        requireLength(chunk, 2);
        // The high byte goes first. For example, 0x1234 writes 0x12 then 0x34.
        chunk.set(0, value >> 8);
        chunk.set(1, value & 0xFF);
    }

    /**
     * Writes {@code value} as 4 big-endian bytes into the exact-width {@code chunk}, overwriting it.
     *
     * @throws IllegalArgumentException if the chunk length is not 4
     */
    public static void writeInt(int value, ByteChunk chunk) {
        requireLength(chunk, 4);
        chunk.set(0, value >>> 24);
        chunk.set(1, (value >>> 16) & 0xFF);
        chunk.set(2, (value >>> 8) & 0xFF);
        chunk.set(3, value & 0xFF);
    }

    /**
     * Writes {@code value} as 2 little-endian bytes into the exact-width {@code chunk}, overwriting it.
     *
     * @throws IllegalArgumentException if the chunk length is not 2
     */
    public static void writeUnsignedShortLE(int value, ByteChunk chunk) {
        requireLength(chunk, 2);
        // The low byte goes first. For example, 0x1234 writes 0x34 then 0x12.
        chunk.set(1, value >> 8);
        chunk.set(0, value & 0xFF);
    }

    /**
     * Writes {@code value} as 4 little-endian bytes into the exact-width {@code chunk}, overwriting it.
     *
     * @throws IllegalArgumentException if the chunk length is not 4
     */
    public static void writeIntLE(int value, ByteChunk chunk) {
        requireLength(chunk, 4);
        chunk.set(3, value >>> 24);
        chunk.set(2, (value >>> 16) & 0xFF);
        chunk.set(1, (value >>> 8) & 0xFF);
        chunk.set(0, value & 0xFF);
    }

    private static void requireLength(ByteSpan span, int expected) {
        // A null span fails with NullPointerException before the length check.
        Objects.requireNonNull(span, "span");
        if (span.getLength() != expected) {
            throw new IllegalArgumentException(
                    "Expected exactly " + expected + " bytes, got " + span.getLength());
        }
    }

    private static void requireLength(ByteChunk chunk, int expected) {
        Objects.requireNonNull(chunk, "span");
        if (chunk.getLength() != expected) {
            throw new IllegalArgumentException(
                    "Expected exactly " + expected + " bytes, got " + chunk.getLength());
        }
    }
}
