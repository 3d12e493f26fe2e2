package com.daldevo.it.codec;

/** Decodes a VP8 (lossy WebP) key frame; the decoding is handed to libwebp. */
public final class LossyDecoder {

    /**
     * @param pixels RGB, row by row
     */
    public record LossyImage(int width, int height, byte[] pixels) {
    }

    private LossyDecoder() {
        throw new AssertionError("No instances");
    }

    /**
     * Decodes the VP8 frame that starts at {@code offset}.
     *
     * @throws CorruptDataException if libwebp cannot decode it
     */
    public static LossyImage decode(byte[] data, int offset, int length) {
        WebpLibrary.Pixels image = WebpLibrary.decode(data, offset, length, false);
        if (image == null) {
            throw new CorruptDataException("undecodable VP8 bitstream", offset);
        }
        return new LossyImage(image.width(), image.height(), image.pixels());
    }
}
