package com.daldevo.it.pdf;

import java.util.Objects;

/**
 * Endian-explicit multi-byte integer reads over a {@link ByteSpan}.
 *
 * <p>The input must be <em>exactly</em> the integer's width — pass a narrowed
 * span such as {@code span.prefix(2)}. A wrong-width read is a caller bug, so
 * it fails fast: no partial reads, no implicit zero-padding.
 */
public final class ByteReader {

    /** Reads two bytes as an unsigned big-endian integer (0..0xFFFF). */
    public static int readU16BE(ByteSpan span) {
        // Fails on both shorter and longer spans, so a six-byte span passed to readU32BE throws
        // and is not truncated.
        requireLength(span, 2);
        return (span.byteAt(0) << 8) | span.byteAt(1);
    }

    /** Reads four bytes as a big-endian integer. */
    public static int readU32BE(ByteSpan span) {
        requireLength(span, 4);
        // The first byte shifted by 24 reaches the sign bit, so values of 0x80000000 and above
        // come out negative. Widen with Integer.toUnsignedLong for the unsigned value.
        return (span.byteAt(0) << 24) | (span.byteAt(1) << 16) | (span.byteAt(2) << 8) | span.byteAt(3);
    }

    /** Reads four bytes as a little-endian integer. */
    public static int readU32LE(ByteSpan span) {
        requireLength(span, 4);
        // Byte 3 is the most significant here, so bytes 01 00 00 00 read as 1.
        return (span.byteAt(3) << 24) | (span.byteAt(2) << 16) | (span.byteAt(1) << 8) | span.byteAt(0);
    }

    private static void requireLength(ByteSpan span, int length) {
        Objects.requireNonNull(span, "span");
        if (span.length() != length) {
            throw new IllegalArgumentException("Expected exactly " + length + " bytes, got " + span.length());
        }
    }
}
