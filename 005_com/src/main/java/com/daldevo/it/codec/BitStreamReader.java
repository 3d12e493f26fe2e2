/*
 * Reads a byte span through a cursor that moves by whole bytes or by single bits, most significant
 * bit first. bytePos and bitPos together form that cursor. Bit reads advance bitPos and carry into
 * bytePos after the eighth bit. Byte, short and int reads move bytePos only, and alignToByte steps
 * past a partly read byte between the two modes. Read methods return 0 with the value in out[0],
 * or -1 at the end of data.
 */
package com.daldevo.it.codec;

/**
 * Bit/byte stream reader.
 */
public final class BitStreamReader {

    private final ByteSpan source;
    private int bytePos;
    private int bitPos;
    private final long offset;

    public BitStreamReader(final ByteSpan source, final long offset) {
        // Spans over 268435456 bytes (256 MiB) become empty, so every read on them returns -1.
        this.source = capSource(source);
        this.offset = offset;
    }

    /** Sources larger than 256 MiB are replaced by an empty span. */
    private static ByteSpan capSource(final ByteSpan s) {
        if (s.getLength() > 268435456) {
            return ByteSpan.EMPTY;
        }
        return s;
    }

    /** Reads nbits bits (MSB first) into out[0]. Returns 0 on success. */
    public int readBits(final int nbits, final int[] out) {
        if (!hasMore()) {
            return -1;
        }

        final long available = getBitPosition();
        if (available > bitLength()) {
            return -1;
        }

        out[0] = 0;
        // When fewer than nbits bits remain, only those are read: with 3 bits left and nbits 8,
        // out[0] holds just those 3 bits.
        long remaining = (available + nbits) <= bitLength() ? nbits : (bitLength() - available);
        while (remaining > 0) {
            // bitPos 0 takes bit 7 of the byte, and earlier bits shift left, so reading 1, 0, 1
            // gives 5.
            out[0] = (out[0] << 1) | ((source.get(bytePos) >> (7 - bitPos)) & 0x01);
            advanceBit();
            remaining--;
        }

        return 0;
    }

    public int readBit(final int[] out) {
        if (!hasMore()) {
            return -1;
        }
        out[0] = (source.get(bytePos) >> (7 - bitPos)) & 0x01;
        advanceBit();
        return 0;
    }

    public int readByte(final int[] out) {
        if (!hasMore()) {
            return -1;
        }
        out[0] = source.get(bytePos);
        // bitPos is left unchanged here.
        bytePos++;
        return 0;
    }

    /** Big-endian 32-bit read. */
    public int readInt(final int[] out) {
        if (bytePos + 3 >= source.getLength()) {
            return -1;
        }
        out[0] = (source.get(bytePos) << 24) | (source.get(bytePos + 1) << 16)
                | (source.get(bytePos + 2) << 8) | source.get(bytePos + 3);
        bytePos += 4;
        return 0;
    }

    /** Big-endian 16-bit read. */
    public int readShort(final int[] out) {
        if (bytePos + 1 >= source.getLength()) {
            return -1;
        }
        out[0] = (source.get(bytePos) << 8) | source.get(bytePos + 1);
        bytePos += 2;
        return 0;
    }

    public void alignToByte() {
        if (bitPos != 0) {
            // Drops the partly read byte so the next read starts on a byte boundary.
            skipBytes(1);
            bitPos = 0;
        }
    }

    public int peekByte() {
        return hasMore() ? source.get(bytePos) : 0;
    }

    public void skipByte() {
        skipBytes(1);
    }

    /** Returns 0xFF when at/past the end. */
    public int currentByte() {
        // Same as peekByte except that the end case gives 0xFF instead of 0.
        return hasMore() ? source.get(bytePos) : 0xFF;
    }

    /** Look ahead one byte. Returns 0xFF if past end. */
    public int nextByte() {
        return (bytePos + 1) < source.getLength() ? source.get(bytePos + 1) : 0xFF;
    }

    public int getBytePosition() { return bytePos; }

    public void seekByte(final int pos) {
        // Clamped to the span length, so a seek past the end leaves hasMore false.
        bytePos = Math.min(pos, source.getLength());
    }

    public void skipBytes(final int n) {
        // Adds as unsigned longs so the sum cannot wrap to a negative int; sums beyond the 32-bit
        // unsigned range leave the cursor unmoved.
        final long next = Integer.toUnsignedLong(bytePos) + Integer.toUnsignedLong(n);
        if (next <= Integer.toUnsignedLong(0xFFFFFFFF)) {
            seekByte((int) Math.min(next, source.getLength()));
        }
    }

    /**
     * For example, bytePos 2 and bitPos 5 give bit 21.
     */
    public long getBitPosition() { return ((long) bytePos << 3) + bitPos; }

    public void seekBit(final long pos) {
        // Inverse of getBitPosition, so 21 maps back to byte 2, bit 5; no clamping is applied.
        bytePos = (int) (pos >> 3);
        bitPos = (int) (pos & 0x7);
    }

    public ByteSpan getSource() { return source; }

    public ByteSpan slice(final int n) {
        return source.slice(bytePos, n);
    }

    public int remainingBytes() { return source.getLength() - bytePos; }

    public long getOffset() { return offset; }

    public boolean hasMore() { return bytePos < source.getLength(); }

    private void advanceBit() {
        if (bitPos == 7) {
            bytePos++;
            bitPos = 0;
        } else {
            bitPos++;
        }
    }

    private long bitLength() { return ((long) source.getLength()) << 3; }
}
