package com.daldevo.it.codec;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Encodes one frame or an animation to a GIF89a byte stream.
 *
 * <p>Every frame is quantized with {@link ColorQuantizer} and compressed with GIF's LZW. Animated output carries the
 * NETSCAPE2.0 loop extension when a loop count is given, and a frame with transparent pixels is disposed to the
 * background before the next one draws.
 */
public final class GifEncoder {

    /**
     * @param maxColors      the palette size, 2..256
     * @param dither         whether to dither when quantizing
     * @param loopCount      the NETSCAPE2.0 loop count: {@code 0} loops forever, a positive value that many times,
     *                       a negative one emits no loop extension
     * @param interlace      whether to write the frames interlaced (only frames of at least five rows are)
     */
    public record Options(int maxColors, boolean dither, int loopCount, boolean interlace) {}

    /**
     * A frame to encode: its pixels and their layout, and for animation its display delay.
     *
     * @param pixels   the row-major pixels, {@code width * height * channels} bytes
     * @param channels the bytes per pixel, 1..4
     * @param delay    the display delay in hundredths of a second, 0..65535, read only for animation
     */
    public record Frame(byte[] pixels, int channels, int delay) {}

    private GifEncoder() {
        throw new AssertionError("No instances");
    }

    /**
     * Encodes the frames to a GIF stream at {@code width}x{@code height}.
     *
     * <p>A single frame is written with a global palette, and with a graphic-control extension only when it has
     * transparent pixels; several frames are each written with a graphic-control extension (a per-frame delay, frames
     * with transparent pixels also naming their transparent palette index) and a local palette sized to the frame's
     * own colour count, after a loop extension when {@code loopCount} is non-negative. Every frame must be
     * {@code width * height * channels} bytes.
     *
     * @param frames  one frame for a still image, several for an animation
     * @param width   the GIF width, 1..65535
     * @param height  the GIF height, 1..65535
     * @param options the encoding options
     * @return the complete GIF file bytes
     */
    public static byte[] encode(List<Frame> frames, int width, int height, Options options) {
        if (frames == null || frames.isEmpty() || options == null) {
            throw new IllegalArgumentException("at least one frame, and options, are required");
        }
        if (width < 1 || height < 1 || width > 0xFFFF || height > 0xFFFF) {
            throw new IllegalArgumentException("GIF dimensions are 1..65535, not " + width + "x" + height);
        }
        if (options.maxColors() < 2 || options.maxColors() > 256) {
            throw new IllegalArgumentException("maxColors must be 2..256, not " + options.maxColors());
        }
        if (options.loopCount() > 0xFFFF) {
            throw new IllegalArgumentException("loopCount is at most 65535, not " + options.loopCount());
        }
        for (var frame : frames) {
            if (frame == null || frame.pixels() == null) {
                throw new IllegalArgumentException("a frame and its pixels are required");
            }
            if (frame.channels() < 1 || frame.channels() > 4
                    || (long) width * height * frame.channels() != frame.pixels().length) {
                throw new IllegalArgumentException("a frame is not " + width + "x" + height + "x" + frame.channels());
            }
            if (frame.delay() < 0 || frame.delay() > 0xFFFF) {
                throw new IllegalArgumentException("delay is 0..65535 hundredths, not " + frame.delay());
            }
        }

        var animated = frames.size() > 1;
        var sink = new ByteArrayOutputStream();
        sink.writeBytes(new byte[]{'G', 'I', 'F', '8', '9', 'a'});
        writeShort(sink, width);
        writeShort(sink, height);

        // a still image's palette is global; animation frames each carry a local palette instead
        var firstImage = quantizeFrame(frames.get(0), width, height, options);
        if (animated) {
            // Bit 7 clear means no global table; bits 4..6 set to 7 give a colour resolution of 8
            // bits.
            sink.write(0x70);      // no global palette, 8-bit colour resolution
            sink.write(0);         // background index
            sink.write(0);         // pixel aspect ratio: square
            if (options.loopCount() >= 0) {
                // the NETSCAPE2.0 application extension announcing the animation loops
                sink.writeBytes(new byte[]{
                        0x21, (byte) 0xFF, 11,
                        'N', 'E', 'T', 'S', 'C', 'A', 'P', 'E', '2', '.', '0', 3, 1
                });
                // The little-endian count follows sub-block size 3 and sub-block id 1; the zero
                // below ends the extension.
                writeShort(sink, options.loopCount());
                sink.write(0);
            }
        } else {
            int bits = bitsFor(firstImage.paletteSize());
            // Global-table flag, resolution 7, and size field bits - 1 for 2^bits entries: 5
            // colours give bits 3, the byte 0xF2 and an 8-entry, 24-byte table.
            sink.write(0xF0 | (bits - 1));  // global table, 8-bit colour resolution
            sink.write(0);         // background index: inside the palette
            sink.write(0);         // pixel aspect ratio: square
            sink.writeBytes(paletteBytes(firstImage, bits));
        }

        for (int f = 0; f < frames.size(); f++) {
            var frame = frames.get(f);
            var image = f == 0 ? firstImage : quantizeFrame(frame, width, height, options);
            boolean transparent = image.transparentIndex() >= 0;

            // the graphic-control block is written for every frame of an animation, and for a still image only when
            // it has transparency; a transparent frame is disposed to the background, any other is left in place
            if (animated || transparent) {
                // Disposal sits in bits 2..4 (2 restore to background, 1 leave in place, 0
                // unspecified) and bit 0 is the transparent flag: an animated transparent frame
                // gives 9, an animated opaque one 4, a transparent still image 1.
                int packed = ((animated ? (transparent ? 2 : 1) : 0) << 2) | (transparent ? 1 : 0);
                // Extension introducer, graphic-control label and block size 4.
                sink.writeBytes(new byte[]{0x21, (byte) 0xF9, 4});
                sink.write(packed);
                writeShort(sink, animated ? frame.delay() : 0);
                sink.write(transparent ? image.transparentIndex() : 0);
                sink.write(0);     // sub-block terminator
            }

            sink.write(0x2C);
            writeShort(sink, 0);   // image left
            writeShort(sink, 0);   // image top
            writeShort(sink, width);
            writeShort(sink, height);
            int bits = bitsFor(image.paletteSize());
            // interlacing is only written for frames of at least five rows
            boolean interlace = options.interlace() && height >= 5;
            // A still image sets no local-table flag and uses the global table written above.
            int descriptorPacked = (interlace ? 0x40 : 0) | (animated ? 0x80 | (bits - 1) : 0);
            sink.write(descriptorPacked);
            if (animated) {
                sink.writeBytes(paletteBytes(image, bits));
            }

            // Rows are reordered into pass order before compression; the decoder's row map puts
            // them back.
            byte[] rows = interlace ? interlaceRows(image.indices(), width, height) : image.indices();
            // At least 2, the smallest GIF minimum code size, and never below bits, the size field
            // + 1 that LzwDecoder.create requires: 2 colours give 2, 256 colours give 8.
            int minCodeSize = Math.max(2, bits);
            sink.write(minCodeSize);
            writeSubBlocks(sink, lzwCompress(rows, minCodeSize));
        }

        sink.write(0x3B);
        return sink.toByteArray();
    }

    private static ColorQuantizer.QuantizedImage quantizeFrame(Frame frame, int width, int height, Options options) {
        return ColorQuantizer.quantize(frame.pixels(), width, height, frame.channels(), options.maxColors(),
                options.dither());
    }

    /** The bits needed to index {@code count} colours, at least 1, as the image-descriptor size field encodes. */
    private static int bitsFor(int count) {
        // 1 or 2 colours give 1, 3 give 2, 256 give 8.
        int bits = 1;
        while ((1 << bits) < count) {
            bits++;
        }
        return bits;
    }

    /** The palette resized to {@code 3 * 2^bits} bytes, zero-padded past its colours. */
    private static byte[] paletteBytes(ColorQuantizer.QuantizedImage image, int bits) {
        // bits 3 gives 24 bytes; Arrays.copyOf zero-fills past the palette.
        return java.util.Arrays.copyOf(image.palette(), 3 << bits);
    }

    /** The pixels reordered from display rows to interlace-pass rows. */
    private static byte[] interlaceRows(byte[] indices, int width, int height) {
        byte[] out = new byte[indices.length];
        // Height 5 writes rows 0, 4, 2, 1, 3 in that order.
        int[] starts = {0, 4, 2, 1};
        int[] steps = {8, 8, 4, 2};
        int row = 0;
        for (int pass = 0; pass < 4; pass++) {
            for (int y = starts[pass]; y < height; y += steps[pass]) {
                System.arraycopy(indices, y * width, out, row++ * width, width);
            }
        }
        return out;
    }

    /* ============================ the LZW compressor ============================ */

    private static final int MAX_CODE = 4095;

    /**
     * Compresses the pixels to a GIF LZW byte stream with the given minimum code size. Codes are packed LSB-first:
     * a clear code opens the stream and recurs whenever the table fills, and every code, including the
     * end-of-information code, is emitted at the width a decoder derives by counting what it has read.
     */
    static byte[] lzwCompress(byte[] indices, int minCodeSize) {
        // minCodeSize 2 gives clear code 4, end code 5, first free code 6 and a first width of 3
        // bits.
        int clearCode = 1 << minCodeSize;
        int endCode = clearCode + 1;

        int codeBits = minCodeSize + 1;
        int nextCode = clearCode + 2;

        // Only an initial capacity; the writer grows as needed.
        var stream = new BitWriter(indices.length / 2 + 16);

        // an open-addressing table keyed by (prefix << 8 | suffix) + 1 - where a key of 0 marks an empty slot -
        // storing the code each prefix-suffix pair was assigned; it is cleared at each clear code
        int[] keys = new int[1 << 13];
        // At most 4095 - (clearCode + 2) codes are stored before a clear, under half of the 8192
        // slots, so a probe always reaches an empty slot.
        short[] values = new short[1 << 13];
        int mask = keys.length - 1;

        stream.writeBits(clearCode, codeBits);
        if (indices.length == 0) {
            stream.writeBits(endCode, codeBits);
            return stream.toByteArray();
        }

        int prefix = indices[0] & 0xFF;
        for (int i = 1; i < indices.length; i++) {
            int suffix = indices[i] & 0xFF;
            // Prefix codes stay below 4096, so the key stays below 2^20.
            int key = ((prefix << 8) | suffix) + 1;
            // A multiplicative hash whose product's top 13 bits pick the slot.
            int slot = (key * 0x9E3779B1 >>> (32 - 13)) & mask;
            int found = -1;
            while (keys[slot] != 0) {
                if (keys[slot] == key) {
                    found = values[slot];
                    break;
                }
                slot = (slot + 1) & mask;
            }
            if (found >= 0) {
                // The pair is known: the string grows and nothing is emitted yet.
                prefix = found;
                continue;
            }
            // The longest known string ends here: its code is emitted and the pair becomes a new
            // code or prompts a clear.
            stream.writeBits(prefix, codeBits);
            // the decoder grows its code width one code after the table reaches it, so the width grows here before
            // the next code is written, capped at the 12-bit maximum
            if (nextCode >= (1 << codeBits) && codeBits < 12) {
                codeBits++;
            }
            // The table is never filled to 4095; a clear code goes out at the current width
            // instead, and both sides restart at clearCode + 2 with minCodeSize + 1 bits.
            if (nextCode >= MAX_CODE) {
                stream.writeBits(clearCode, codeBits);
                java.util.Arrays.fill(keys, 0);
                nextCode = clearCode + 2;
                codeBits = minCodeSize + 1;
            } else {
                keys[slot] = key;
                values[slot] = (short) nextCode++;
            }
            // The unmatched suffix starts the next string.
            prefix = suffix;
        }
        stream.writeBits(prefix, codeBits);
        if (nextCode >= (1 << codeBits) && codeBits < 12) {
            codeBits++;
        }
        stream.writeBits(endCode, codeBits);
        return stream.toByteArray();
    }

    /** Writes the bytes as sub-blocks, the 255-byte-bounded framing of the GIF image data. */
    private static void writeSubBlocks(ByteArrayOutputStream sink, byte[] data) {
        // 600 bytes go out as blocks of 255, 255 and 90; empty data would write only the
        // terminator.
        for (int offset = 0; offset < data.length; offset += 255) {
            int length = Math.min(255, data.length - offset);
            sink.write(length);
            sink.write(data, offset, length);
        }
        sink.write(0);
    }

    private static void writeShort(ByteArrayOutputStream sink, int value) {
        sink.write(value);
        // Low byte first; ByteArrayOutputStream.write keeps only the low 8 bits of each value.
        sink.write(value >>> 8);
    }

    /** Packs variable-width codes LSB-first, the bit order of GIF's LZW data. */
    static final class BitWriter {

        private byte[] bytes;
        private int size;
        private long bitBuffer;
        private int bitCount;

        BitWriter(int capacity) {
            bytes = new byte[Math.max(16, capacity)];
        }

        void writeBits(int value, int width) {
            // value must be non-negative and fit in width bits; fewer than 8 bits remain from
            // earlier calls, so a 12-bit code fills at most 19 bits of the buffer.
            bitBuffer |= (long) value << bitCount;
            bitCount += width;
            while (bitCount >= 8) {
                writeByte((int) bitBuffer);
                bitBuffer >>>= 8;
                bitCount -= 8;
            }
        }

        private void writeByte(int value) {
            if (size == bytes.length) {
                // The capacity is at least 16, so doubling always grows it.
                bytes = Arrays.copyOf(bytes, bytes.length * 2);
            }
            bytes[size++] = (byte) value;
        }

        /** The written bits: a final partial byte keeps its bits in the low positions and zeros above them. */
        byte[] toByteArray() {
            if (bitCount > 0) {
                writeByte((int) bitBuffer);
                bitBuffer = 0;
                bitCount = 0;
            }
            return Arrays.copyOf(bytes, size);
        }
    }

}
