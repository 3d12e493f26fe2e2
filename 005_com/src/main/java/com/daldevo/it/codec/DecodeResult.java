package com.daldevo.it.codec;

/**
 * Decoded bytes and the count of input bytes read to make them; a count of -1 marks failure.
 */
public final class DecodeResult {

    private final byte[] data;
    private final int bytesConsumed;

    public DecodeResult(byte[] data, int bytesConsumed) {
        this.data = data;
        this.bytesConsumed = bytesConsumed;
    }

    public byte[] getData() {
        return data;
    }

    /** Input bytes read, or -1 when decoding failed. */
    public int getBytesConsumed() {
        return bytesConsumed;
    }
}
