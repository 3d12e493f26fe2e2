package com.daldevo.it.codec;

/**
 * LSB-first bit reader backed by a byte[].
 *
 * <p>Bits are taken from the low end of each byte first.
 * Reads up to {@link #MAX_BITS} bits at a time via an internal 64-bit shift buffer.</p>
 */
final class BitReader {
    /** Maximum number of bits any read operation may pull in a single call. */
    static final int MAX_BITS = 32;

    private final byte[] data;
    private final int start;
    private final int end;
    private int pos;

    private long bitBuffer;
    private int bitCount;

    BitReader(byte[] data, int start, int length) {
        this.data = data;
        this.start = start;
        this.pos = start;
        this.end = start + length;
    }

    /** Ensures at least {@code n} bits are buffered. Returns false if input is exhausted. */
    boolean fillBits(int n) {
        while (bitCount < n) {
            if (pos >= end) return false;
            // Each new byte lands above the bits already held. At most n + 7 bits are buffered,
            // which fits in 64 bits.
            bitBuffer |= (long) (data[pos++] & 0xFF) << bitCount;
            bitCount += 8;
        }
        return true;
    }

    int peekBits(int n) {
        // Callers must call fillBits(n) first, because nothing here checks that n bits are
        // buffered.
        return (int) (bitBuffer & ((1L << n) - 1));
    }

    void skipBits(int n) {
        // n must not exceed bitCount.
        bitBuffer >>>= n;
        bitCount -= n;
    }

    /**
     * Reads {@code n} bits and returns them as an unsigned int (0 if n==0).
     *
     * @throws BrotliException if the input ends before {@code n} bits were read
     */
    int readBits(int n) {
        // Zero-bit reads never touch the input, even at its end.
        if (n == 0) return 0;
        if (!fillBits(n)) {
            throw new BrotliException("stream ended while reading " + n + " bits");
        }
        // 1L keeps the mask correct for n = 32. The result is then negative when bit 31 is set.
        int value = (int) (bitBuffer & ((1L << n) - 1));
        bitBuffer >>>= n;
        bitCount -= n;
        return value;
    }

    int readBit() {
        return readBits(1);
    }

    /**
     * Discards the partial byte bits so the next read starts on a byte boundary.
     *
     * <p>The discarded bits are required to be zero.</p>
     */
    void alignToByte() {
        // Bytes enter whole, so bitCount & 7 is what remains of the partly read byte.
        int drop = bitCount & 7;
        if (drop == 0) return;
        if (readBits(drop) != 0) {
            throw new BrotliException("non-zero padding before a byte boundary");
        }
    }

    /** Bytes remaining in the underlying buffer (not counting unread buffered bits). */
    int remaining() {
        return end - pos;
    }

    /** Bytes consumed so far, counting buffered bits as un-consumed. */
    int bytesConsumed() {
        // For example, 10 bytes read with 12 bits still buffered counts as 9 bytes consumed.
        return pos - start - (bitCount >>> 3);
    }

    /** Unread bits currently held by the shift buffer. */
    int bitCount() {
        return bitCount;
    }

    /**
     * Copies {@code len} raw bytes into {@code out} at {@code off}, used for uncompressed
     * blocks.
     *
     * <p>Align to a byte boundary first. Any whole bytes still buffered are drained before
     * reading direct from the stream.</p>
     */
    void readRawBytes(byte[] out, int off, int len) {
        int copied = 0;
        // Drain whole bytes from the bit buffer first.
        while (copied < len && bitCount >= 8) {
            out[off + copied++] = (byte) (bitBuffer & 0xFF);
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
        int remaining = len - copied;
        // If this check fails, bytes already drained from the buffer have been written to out.
        if (remaining > end - pos) {
            throw new BrotliException("stream ended inside an uncompressed block");
        }
        System.arraycopy(data, pos, out, off + copied, remaining);
        pos += remaining;
    }
}
