package com.daldevo.it.pdf;

import java.util.Arrays;

/**
 * MSB-first bit accumulator: values are packed most-significant bit first, one
 * after another, with no per-field byte alignment. The buffer grows by doubling
 * and never shrinks.
 *
 * <p>A value that does not fit its bit width throws; widths are 1–32.
 */
public final class BitWriter {

    private byte[] buffer;
    private long bitCount;

    public BitWriter() {
        this.buffer = new byte[64];
    }

    /** Appends the {@code nBits} (1–32) low bits of {@code value}, most-significant first. */
    public void writeBits(int nBits, int value) {
        if (nBits <= 0 || nBits > 32) {
            throw new IllegalArgumentException("nBits must be 1..32, was " + nBits);
        }
        // With 32 bits every int fits, negative ones included, as its two's-complement pattern.
        if (nBits < 32 && Integer.toUnsignedLong(value) >= (1L << nBits)) {
            throw new IllegalArgumentException("value " + Integer.toUnsignedLong(value) + " does not fit in " + nBits + " bits");
        }
        ensureCapacity(nBits);
        // writeBits(3, 5) followed by writeBits(5, 1) packs 101 and 00001 into the single byte
        // 0xA1.
        for (int i = nBits - 1; i >= 0; i--) {
            // Only 1 bits are stored. Zero bits rely on the buffer being zero-filled and never
            // cleared.
            if (((value >>> i) & 1) != 0) {
                int byteIndex = (int) (bitCount >>> 3);
                int bitInByte = (int) (bitCount & 7);
                buffer[byteIndex] |= (byte) (1 << (7 - bitInByte));
            }
            bitCount++;
        }
    }

    /** Long-operand twin of {@link #writeBits(int, int)}; the value must be non-negative and fit 32 bits. */
    public void writeBits(int nBits, long value) {
        if (value < 0) {
            throw new IllegalArgumentException("value must not be negative, was " + value);
        }
        if (nBits < 32 && value >= (1L << nBits)) {
            throw new IllegalArgumentException("value " + value + " does not fit in " + nBits + " bits");
        }
        // Only a 32-bit or wider request reaches this check with a large value; narrower widths
        // were already bounded above.
        if (value > 0xFFFF_FFFFL) {
            throw new IllegalArgumentException("value " + value + " exceeds 32 bits");
        }
        writeBits(nBits, (int) value);
    }

    /** Pads with zero bits up to the next byte boundary (a no-op on a boundary). */
    public void alignToByte() {
        // The pad bits are already zero, so aligning only advances the count.
        long aligned = (bitCount + 7) & ~7L;
        ensureCapacity(aligned - bitCount);
        bitCount = aligned;
    }

    /** The number of bytes written so far, counting a partial last byte. */
    public int byteLength() {
        // Rounds up: 10 bits occupy 2 bytes.
        return (int) ((bitCount + 7) >>> 3);
    }

    /** The written bytes, the last one zero-padded. */
    public byte[] toByteArray() {
        return Arrays.copyOf(buffer, byteLength());
    }

    private void ensureCapacity(long extraBits) {
        long needed = ((bitCount + extraBits + 7) >>> 3);
        if (needed > buffer.length) {
            int newLen = buffer.length;
            // Doubles from the current size until the needed byte count fits.
            while (newLen < needed) {
                newLen <<= 1;
            }
            buffer = Arrays.copyOf(buffer, newLen);
        }
    }
}
