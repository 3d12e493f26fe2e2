package com.daldevo.it.codec;

import java.io.ByteArrayOutputStream;

/**
 * RIFF container framing for WebP bitstreams: wraps a VP8 or VP8L
 * payload, optionally with an extended header and an ALPH chunk.
 */
public final class WebpWriter {
    /**
     * Wraps a complete VP8/VP8L bitstream in a plain RIFF/WEBP container.
     *
     * @param payload a full 'VP8 ' or 'VP8L' chunk payload (with its own
     *                frame or signature header)
     */
    public static byte[] wrapRiff(byte[] payload) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(payload.length + 16);
        writeChunk(stream, "VP8L", payload);
        return finishRiff(stream);
    }

    /**
     * Wraps a VP8 bitstream as an extended-format WebP carrying an ALPH
     * chunk. The extended header's 24-bit dimension fields cap this path
     * at 2^24 per side, as in the format itself.
     *
     * @param bitstream the VP8 chunk payload
     * @param alpha     the ALPH chunk payload
     *                  (null for a fully opaque result, degrading to the
     *                  plain container)
     * @param width     the image width
     * @param height    the image height
     */
    public static byte[] wrapWithAlpha(byte[] bitstream, byte[] alpha, int width, int height) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(bitstream.length
            + (alpha == null ? 16 : alpha.length + 48));
        if (alpha != null) {
            byte[] vp8x = new byte[10]; // flags: alpha (1 << 4); then 24-bit canvas - 1
            vp8x[0] = 0x10;
            writeLe24(vp8x, 4, width - 1);
            writeLe24(vp8x, 7, height - 1);
            writeChunk(stream, "VP8X", vp8x);
            writeChunk(stream, "ALPH", alpha);
        }
        writeChunk(stream, "VP8 ", bitstream);
        return finishRiff(stream);
    }

    private static byte[] finishRiff(ByteArrayOutputStream stream) {
        ByteArrayOutputStream riff = new ByteArrayOutputStream(stream.size() + 12);
        riff.writeBytes(new byte[]{'R', 'I', 'F', 'F'});
        writeLeInt(riff, stream.size() + 4); // RIFF size: the chunks plus 4
        riff.writeBytes(new byte[]{'W', 'E', 'B', 'P'});
        riff.writeBytes(stream.toByteArray());
        return riff.toByteArray();
    }

    private static void writeChunk(ByteArrayOutputStream stream, String tag, byte[] payload) {
        for (int index = 0; index < 4; index++) {
            stream.write(tag.charAt(index));
        }
        writeLeInt(stream, payload.length);
        stream.writeBytes(payload);
        if ((payload.length & 1) != 0) {
            stream.write(0); // RIFF pads chunks to even sizes
        }
    }

    private static void writeLeInt(ByteArrayOutputStream stream, int value) {
        stream.write(value);
        stream.write(value >>> 8);
        stream.write(value >>> 16);
        stream.write(value >>> 24);
    }

    private static void writeLe24(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >>> 8);
        data[offset + 2] = (byte) (value >>> 16);
    }

    private WebpWriter() {
        throw new AssertionError("No instances");
    }
}
