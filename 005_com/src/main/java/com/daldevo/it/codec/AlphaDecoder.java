package com.daldevo.it.codec;

/**
 * Decodes the ALPH chunk of a lossy WebP file: one header byte (compression in bits 0-1, filter in
 * bits 2-3), then the plane, raw or as a VP8L stream without its 5-byte header whose green channel
 * carries the values. The VP8L stream is decoded by libwebp (see {@link LosslessDecoder}); the
 * prediction filter is undone here.
 */
public final class AlphaDecoder {

    private AlphaDecoder() {
        throw new AssertionError("No instances");
    }

    /**
     * @return {@code width * height} alpha values
     * @throws CorruptDataException if the chunk is malformed
     */
    public static byte[] decode(byte[] data, int offset, int length, int width, int height) {
        if (length < 1) {
            throw new CorruptDataException("empty ALPH chunk", offset);
        }
        int header = data[offset] & 0xFF;
        int filter = header >> 2 & 3;
        int count = width * height;
        byte[] plane;
        switch (header & 3) {
            case 0 -> {
                if (length - 1 < count) {
                    throw new CorruptDataException("raw alpha plane cut short", offset);
                }
                plane = new byte[count];
                System.arraycopy(data, offset + 1, plane, 0, count);
            }
            case 1 -> {
                // The missing VP8L header: signature, 14-bit width - 1 and height - 1, no alpha,
                // version 0.
                byte[] stream = new byte[length + 4];
                int size = (width - 1) | (height - 1) << 14;
                stream[0] = 0x2F;
                for (int i = 0; i < 4; i++) {
                    stream[1 + i] = (byte) (size >>> (8 * i));
                }
                System.arraycopy(data, offset + 1, stream, 5, length - 1);
                byte[] rgba = LosslessDecoder.decode(stream, 0, stream.length).pixels();
                plane = new byte[count];
                for (int i = 0; i < count; i++) {
                    plane[i] = rgba[i * 4 + 1];
                }
            }
            default -> throw new CorruptDataException("unknown alpha compression " + (header & 3), offset);
        }
        if (filter != 0) {
            unfilter(plane, width, height, filter);
        }
        return plane;
    }

    /**
     * Adds the predictions back: the first row from the left, the first column from above, the
     * rest from the left (1), above (2) or the clamped gradient (3).
     */
    private static void unfilter(byte[] plane, int width, int height, int filter) {
        for (int x = 1; x < width; x++) {
            plane[x] += plane[x - 1];
        }
        for (int y = 1; y < height; y++) {
            int row = y * width;
            plane[row] += plane[row - width];
            for (int x = 1; x < width; x++) {
                int left = plane[row + x - 1] & 0xFF;
                int above = plane[row + x - width] & 0xFF;
                int prediction = switch (filter) {
                    case 1 -> left;
                    case 2 -> above;
                    default -> Math.max(0, Math.min(255, left + above - (plane[row + x - width - 1] & 0xFF)));
                };
                plane[row + x] += (byte) prediction;
            }
        }
    }
}
