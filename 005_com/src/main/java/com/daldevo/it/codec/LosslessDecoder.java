package com.daldevo.it.codec;

/** Decodes a VP8L (lossless WebP) bitstream; the decoding is handed to libwebp. */
public final class LosslessDecoder {

    /**
     * @param pixels RGBA, row by row
     */
    public record LosslessImage(int width, int height, byte[] pixels) {
    }

    private LosslessDecoder() {
        throw new AssertionError("No instances");
    }

    /**
     * Decodes the bitstream that starts with the VP8L signature at {@code offset}.
     *
     * @throws CorruptDataException if libwebp cannot decode it
     */
    public static LosslessImage decode(byte[] data, int offset, int length) {
        WebpLibrary.Pixels image = WebpLibrary.decode(data, offset, length, true);
        if (image == null) {
            throw new CorruptDataException("undecodable VP8L bitstream", offset);
        }
        return new LosslessImage(image.width(), image.height(), image.pixels());
    }
}
