package com.daldevo.it.pdf;

import java.util.Objects;

/**
 * MSB-first bit reader over an immutable {@link ByteSpan}.
 *
 * <p>Bit 0 of the first byte is its most-significant bit, and multi-bit values
 * are read MSB-first.
 */
public final class BitReader {

    private final ByteSpan data;
    private final long totalBits;
    private long position;

    /** Wraps a span for bit reading, leaving the cursor at bit 0. */
    public BitReader(ByteSpan data) {
        this.data = Objects.requireNonNull(data, "data");
        this.totalBits = data.length() * 8L;
        this.position = 0L;
    }

    /** Rounds the cursor up to the next byte boundary; a no-op when already on one. */
    public void alignToByte() {
        // Bit 5 rounds up to 8; bit 8 stays at 8.
        position = (position + 7) & ~7L;
    }

    /** Whether the cursor has reached the end of the data. */
    public boolean isAtEnd() {
        return position >= totalBits;
    }

    /** The number of bits remaining after the cursor, clamped at zero. */
    public long bitsRemaining() {
        return (totalBits >= position) ? (totalBits - position) : 0L;
    }

    /** Advances the cursor past {@code bits} bits without reading them. */
    public void skipBits(long bits) {
        // Not range-checked. The cursor may pass the end, after which isAtEnd is true and reads
        // return 0.
        position += bits;
    }

    /**
     * Reads {@code nBits} bits (1–32) MSB-first, advancing the cursor. A read
     * that would run past the end yields {@code 0} and does not advance.
     */
    public int readBits(int nBits) {
        if (nBits <= 0 || nBits > 32) {
            throw new IllegalArgumentException("nBits must be 1..32, was " + nBits);
        }
        // A short read returns 0, the same as reading zero bits, so check bitsRemaining when the
        // difference matters.
        if (nBits > totalBits || position > totalBits - nBits) {
            // Not enough bits left.
            return 0;
        }
        int bitPos = (int) (position % 8);
        int byteOff = (int) (position / 8);
        int currentByte = data.byteAt(byteOff);
        if (nBits == 1) {
            int bit = (currentByte & (1 << (7 - bitPos))) != 0 ? 1 : 0;
            position += 1;
            return bit;
        }
        int bitsRead = nBits;
        int result = 0;
        // Starting mid-byte at bit 5, a 6-bit read takes the low 3 bits of this byte and then the
        // top 3 bits of the next.
        if (bitPos != 0) {
            int bitsLeftInByte = 8 - bitPos;
            // The whole value fits in what is left of this byte.
            if (bitsLeftInByte >= bitsRead) {
                int mask = 0xFF >> bitPos;
                result = (currentByte & mask) >> (bitsLeftInByte - bitsRead);
                position += bitsRead;
                return result;
            }
            bitsRead -= bitsLeftInByte;
            int mask = (1 << bitsLeftInByte) - 1;
            result = (currentByte & mask) << bitsRead;
            byteOff++;
        }
        while (bitsRead >= 8) {
            bitsRead -= 8;
            // A 32-bit read whose first bit is set shifts into the sign bit, so the result is
            // negative.
            result |= data.byteAt(byteOff++) << bitsRead;
        }
        if (bitsRead != 0) {
            result |= data.byteAt(byteOff) >> (8 - bitsRead);
        }
        position += nBits;
        return result;
    }

    @Override
    public String toString() {
        return "CfxBitStream[bit " + position + " of " + totalBits + "]";
    }
}
