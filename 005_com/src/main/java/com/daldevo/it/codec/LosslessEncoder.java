package com.daldevo.it.codec;

/**
 * Encodes ARGB pixels as a VP8L (lossless WebP) bitstream; the encoding is handed to libwebp.
 */
public final class LosslessEncoder {

    /**
     * @param effort 0 (fast) to 6 (small)
     * @param exact  whether the colour of fully transparent pixels is kept
     */
    public record LosslessOptions(int effort, boolean exact) {
    }

    private LosslessEncoder() {
        throw new AssertionError("No instances");
    }

    /**
     * @return the VP8L chunk payload, starting with its signature
     * @throws IllegalArgumentException if libwebp refuses the image
     */
    public static byte[] encode(int[] argb, int width, int height, LosslessOptions options) {
        byte[] file = WebpLibrary.encodeLossless(argb, width, height, options.effort(), options.exact());
        // libwebp writes "RIFF", size, "WEBP", then the VP8L chunk's tag and size.
        int length = file[16] & 0xFF | (file[17] & 0xFF) << 8 | (file[18] & 0xFF) << 16 | (file[19] & 0xFF) << 24;
        byte[] payload = new byte[length];
        System.arraycopy(file, 20, payload, 0, length);
        return payload;
    }

    /** As {@link #encode}, without the 5-byte signature and size header, as an ALPH chunk holds it. */
    public static byte[] encodeHeaderless(int[] argb, int width, int height, LosslessOptions options) {
        byte[] payload = encode(argb, width, height, options);
        byte[] stream = new byte[payload.length - 5];
        System.arraycopy(payload, 5, stream, 0, stream.length);
        return stream;
    }
}
