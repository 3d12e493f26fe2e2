/*
 * Reads length bytes from offset as an unsigned big-endian number. A length of zero gives 0, and
 * lengths above eight keep only the last eight bytes.
 */
package com.daldevo.it.codec;

public final class ByteReader {
    private ByteReader() {
    }

    public static long readBigEndian(byte[] data, int offset, int length) {
        long value = 0L;
        for (int i = 0; i < length; i++) {
            value = (value << 8) | (data[offset + i] & 0xffL);
        }
        return value;
    }
}
