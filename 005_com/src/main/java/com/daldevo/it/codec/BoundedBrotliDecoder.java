package com.daldevo.it.codec;

/**
 * Decompresses a Brotli byte span into an output of bounded size.
 */
public final class BoundedBrotliDecoder {

    /** The largest output size accepted. */
    private static final int MAX_DECODE_BYTES = 1 << 30;

    private BoundedBrotliDecoder() {
    }

    /**
     * Doubles {@code value} until it is past {@code 2^29}. {@code value} must be positive.
     */
    static int outputLimit(int value) {
        // An input of 2^29 or more comes back unchanged, and a smaller one lands above 2^29 and at
        // most 2^30. Example: 3 doubles up to 3 * 2^28 = 805,306,368.
        long size = value;
        while (size <= (1 << 29)) {
            size *= 2;
        }
        return (int) size;
    }

    /**
     * Decompresses {@code source}.
     *
     * @param source     the compressed bytes
     * @param unpackSize the expected output size, or 0 to use the length of {@code source}
     * @return the decompressed bytes, or an empty result when the input is empty, too large or undecodable
     */
    public static DecodeResult decode(ByteSpan source, int unpackSize) {
        if (source.isEmpty()) {
            return new DecodeResult(new byte[0], 0);
        }
        int size = unpackSize == 0 ? source.getLength() : unpackSize;
        // The comparison is unsigned, so a negative size reads as more than 2^31 and is refused.
        if (Integer.compareUnsigned(size, MAX_DECODE_BYTES) > 0) {
            return new DecodeResult(new byte[0], 0);
        }
        try {
            byte[] bytes = source.toArray();
            BrotliDecoder.DecodeResult decoded = BrotliDecoder.decode(
                    bytes, 0, bytes.length, size, outputLimit(size));
            return new DecodeResult(decoded.output(), decoded.consumed());
        } catch (BrotliException undecodable) {
            return new DecodeResult(new byte[0], 0);
        }
    }
}
