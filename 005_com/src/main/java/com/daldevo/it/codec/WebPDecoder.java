package com.daldevo.it.codec;

/**
 * WebP decoder facade.
 *
 * <p>Handles both lossless (VP8L) and lossy (VP8) bitstreams. Lossy images may carry a separate
 * ALPH plane. Animated files decode their first frame only.</p>
 */
public final class WebPDecoder {
    private static final String TAG = "WEBP";
    // Largest accepted pixel count (8192x8192).
    private static final long MAX_PIXELS = 8192L * 8192L;

    private WebPDecoder() {
        throw new AssertionError("No instances");
    }

    /**
     * Decodes a WebP file to interleaved pixels. Lossless decodes to RGBA when the header reports
     * alpha, else RGB; lossy decodes to RGB when it has no alpha plane, else RGBA.
     * Animated files decode their first frame only.
     */
    public static DecodedImage decode(byte[] data) {
        if (data == null) throw new DecodeException(TAG, "no data");
        try {
            ContainerParser.ContainerInfo container = ContainerParser.parseContainer(data);
            if (container.isAnimated()) return decodeAnimated(data, container);

            BitstreamHeader header = ContainerParser.parseHeader(data);
            // Checked before either decoder allocates its output. Animated files check the canvas
            // size instead.
            checkPixelLimit(header.width, header.height);
            // The bitstream length runs to the end of the array, not the end of its chunk: 1000
            // bytes with the bitstream at 30 gives 970.
            int bitsLen = data.length - header.bitstreamOffset;
            if (header.lossless) {
                LosslessDecoder.LosslessImage image = LosslessDecoder.decode(data, header.bitstreamOffset, bitsLen);
                boolean hasAlpha = header.hasAlpha;
                return hasAlpha
                        ? new DecodedImage(image.width(), image.height(), 4, image.pixels())
                        : new DecodedImage(image.width(), image.height(), 3, stripAlpha(image.pixels()));
            }

            LossyDecoder.LossyImage lossy = LossyDecoder.decode(data, header.bitstreamOffset, bitsLen);
            // A zero alpha length means there is no ALPH plane, so the result stays 3-channel RGB.
            if (header.alphaLength == 0) {
                return new DecodedImage(lossy.width(), lossy.height(), 3, lossy.pixels());
            }
            return applyAlphaPlane(lossy, data, header.alphaOffset, header.alphaLength);
        } catch (CorruptDataException exception) {
            // The corrupt position is appended in parentheses, for example "bad code (57)".
            throw new DecodeException(TAG, exception.getMessage() + " (" + exception.position() + ")");
        } catch (DecodeException exception) {
            // Rethrown as is so the RuntimeException handler below does not rewrap it as a
            // malformed file.
            throw exception;
        } catch (RuntimeException exception) {
            // Bounds/index/null failures from hostile or tampered input.
            throw new DecodeException(TAG, "malformed file: " + exception, -1L);
        }
    }

    // Rejects images whose pixel count exceeds the limit before any buffer is allocated.
    private static void checkPixelLimit(int width, int height) {
        // The product is taken in long because an int product can wrap: 65536 x 65536 is 2^32,
        // which is 0 as an int and would pass the check.
        if ((long) width * height > MAX_PIXELS) {
            throw new DecodeException(TAG,
                    "the image is " + width + "x" + height + ", over the " + MAX_PIXELS + "-pixel limit", -1L);
        }
    }

    /** Expands an RGB lossy result with its decoded ALPH plane into interleaved RGBA. */
    private static DecodedImage applyAlphaPlane(LossyDecoder.LossyImage rgb, byte[] data,
                                                int alphOffset, int alphHeader) {
        byte[] alpha;
        try {
            alpha = AlphaDecoder.decode(data, alphOffset, alphHeader, rgb.width(), rgb.height());
        } catch (CorruptDataException exception) {
            // An alpha failure is reported without a position, and so never reaches the
            // position-formatting handler in decode.
            throw new DecodeException(TAG, "Could not decode alpha data.");
        }
        // Three input bytes become four output bytes per pixel: a 2x2 image goes from 12 to 16
        // bytes.
        int pixelCount = rgb.width() * rgb.height();
        byte[] rgb3 = rgb.pixels();
        byte[] rgba = new byte[pixelCount * 4];
        for (int i = 0; i < pixelCount; i++) {
            rgba[i * 4] = rgb3[i * 3];
            rgba[i * 4 + 1] = rgb3[i * 3 + 1];
            rgba[i * 4 + 2] = rgb3[i * 3 + 2];
            rgba[i * 4 + 3] = alpha[i];
        }
        return new DecodedImage(rgb.width(), rgb.height(), 4, rgba);
    }

    /**
     * Keeps the first three of every four bytes: 8 RGBA bytes become 6 RGB bytes.
     */
    private static byte[] stripAlpha(byte[] rgba) {
        byte[] rgb = new byte[rgba.length / 4 * 3];
        for (int in = 0, out = 0; in < rgba.length; in += 4, out += 3) {
            rgb[out] = rgba[in];
            rgb[out + 1] = rgba[in + 1];
            rgb[out + 2] = rgba[in + 2];
        }
        return rgb;
    }

    /** Walks the ANMF frame chunks and decodes the first one. */
    private static DecodedImage decodeAnimated(byte[] data, ContainerParser.ContainerInfo info) {
        int canvasWidth = info.canvasWidth();
        int canvasHeight = info.canvasHeight();
        checkPixelLimit(canvasWidth, canvasHeight);
        // The RIFF size at offset 4 counts the bytes after the 8-byte RIFF header. Taking the
        // smaller of it and the array length keeps the walk inside a truncated file.
        int limit = (int) Math.min(data.length, 8L + readLe32(data, 4));
        // 12 skips "RIFF", the 4-byte size and "WEBP".
        int cursor = 12;
        while (cursor + 8 <= limit) {
            int chunkSize = readLe32(data, cursor + 4);
            // A negative size means the top bit was set. That chunk, or one running past the
            // limit, ends the walk. The sum is taken in long so it cannot wrap.
            if (chunkSize < 0 || cursor + 8L + chunkSize > limit) break;
            // ANMF chunks shorter than the 16-byte frame header are skipped.
            if (hasTagAt(data, cursor, "ANMF") && chunkSize >= 16) {
                return decodeAnimationFrame(data, cursor + 8, chunkSize, canvasWidth, canvasHeight);
            }
            // Chunk payloads are padded to an even length, so a 5-byte chunk advances the cursor
            // by 8 + 5 + 1 = 14.
            cursor += 8 + chunkSize + (chunkSize & 1);
        }
        throw new DecodeException(TAG, "an animation with no frame");
    }

    /**
     * Decodes one ANMF frame and composites it onto the transparent canvas at its offset.
     */
    private static DecodedImage decodeAnimationFrame(byte[] data, int payload, int size,
                                                     int canvasWidth, int canvasHeight) {
        int frameWidth;
        int frameHeight;
        // Offsets are stored halved and sizes stored minus one: a stored 3 and 99 mean an offset
        // of 6 and a size of 100.
        int offsetX = readLe24(data, payload) * 2;
        int offsetY = readLe24(data, payload + 3) * 2;
        frameWidth = readLe24(data, payload + 6) + 1;
        frameHeight = readLe24(data, payload + 9) + 1;

        // The frame's own sub-chunks follow its 16-byte header.
        int chunkLimit = payload + size;
        int cursor = payload + 16;
        // -1 means no ALPH chunk has been seen yet. An ALPH chunk is only applied if it comes
        // before the VP8 chunk.
        int alphaAt = -1;
        int alphaLen = 0;
        while (cursor + 8 <= chunkLimit) {
            int chunkSize = readLe32(data, cursor + 4);
            if (chunkSize < 0 || cursor + 8L + chunkSize > chunkLimit) break;
            if (hasTagAt(data, cursor, "ALPH")) {
                alphaAt = cursor + 8;
                alphaLen = chunkSize;
            } else if (hasTagAt(data, cursor, "VP8L")) {
                // The frame bitstream declares its own size: 14 bits each of width and height
                // minus one, after the one-byte signature.
                int bits = readLe32(data, cursor + 9);
                checkPixelLimit((bits & 0x3FFF) + 1, ((bits >>> 14) & 0x3FFF) + 1);
                LosslessDecoder.LosslessImage frame = LosslessDecoder.decode(data, cursor + 8, chunkSize);
                return compositeFrame(frame.pixels(), frame.width(), frame.height(),
                        offsetX, offsetY, canvasWidth, canvasHeight);
            } else if (hasTagAt(data, cursor, "VP8 ")) {
                // Width and height are 14-bit fields after the frame tag and start code.
                checkPixelLimit(readLe24(data, cursor + 14) & 0x3FFF, readLe24(data, cursor + 16) & 0x3FFF);
                LossyDecoder.LossyImage frame = LossyDecoder.decode(data, cursor + 8, chunkSize);
                DecodedImage decoded = alphaAt >= 0
                        ? applyAlphaPlane(frame, data, alphaAt, alphaLen)
                        : addOpaqueAlpha(frame);
                return compositeFrame(decoded.pixels(), decoded.width(), decoded.height(),
                        offsetX, offsetY, canvasWidth, canvasHeight);
            }
            cursor += 8 + chunkSize + (chunkSize & 1);
        }
        // The frame size appears only in this message.
        throw new DecodeException(TAG, "the first frame (" + frameWidth + "x" + frameHeight
                + ") has no bitstream");
    }

    /** A frame with no ALPH chunk is fully opaque, but it is still RGBA for the paste. */
    private static DecodedImage addOpaqueAlpha(LossyDecoder.LossyImage frame) {
        int pixelCount = frame.width() * frame.height();
        byte[] rgba = new byte[pixelCount * 4];
        for (int i = 0; i < pixelCount; i++) {
            System.arraycopy(frame.pixels(), i * 3, rgba, i * 4, 3);
            rgba[i * 4 + 3] = (byte) 0xFF;
        }
        return new DecodedImage(frame.width(), frame.height(), 4, rgba);
    }

    /**
     * Pastes a frame onto a fully transparent canvas at its offset, keeping the frame's own alpha.
     * Rows and columns that fall outside the canvas are clipped.
     */
    private static DecodedImage compositeFrame(byte[] frameRgba, int frameWidth, int frameHeight,
                                               int offsetX, int offsetY, int canvasWidth, int canvasHeight) {
        // A new array is zero-filled, so uncovered canvas pixels are transparent black.
        byte[] canvas = new byte[canvasWidth * canvasHeight * 4];
        // Rows stop at the bottom canvas edge.
        for (int y = 0; y < frameHeight && offsetY + y < canvasHeight; y++) {
            // Columns past the right canvas edge are dropped. A frame starting at or beyond the
            // right edge copies nothing.
            int visible = Math.min(frameWidth, canvasWidth - offsetX);
            if (visible <= 0) continue;
            System.arraycopy(frameRgba, y * frameWidth * 4,
                    canvas, ((offsetY + y) * canvasWidth + offsetX) * 4, visible * 4);
        }
        return new DecodedImage(canvasWidth, canvasHeight, 4, canvas);
    }

    /** True when the four bytes at {@code offset} spell {@code tag}. */
    private static boolean hasTagAt(byte[] data, int offset, String tag) {
        // Bytes are compared to chars, so tags must be ASCII.
        return data[offset] == tag.charAt(0) && data[offset + 1] == tag.charAt(1)
                && data[offset + 2] == tag.charAt(2) && data[offset + 3] == tag.charAt(3);
    }

    private static int readLe24(byte[] data, int offset) {
        return data[offset] & 0xFF | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF) << 16;
    }

    private static int readLe32(byte[] data, int offset) {
        // A set top byte makes the result negative.
        return readLe24(data, offset) | (data[offset + 3] & 0xFF) << 24;
    }

    /**
     * channels is 3 for RGB or 4 for RGBA, interleaved row by row.
     */
    public record DecodedImage(int width, int height, int channels, byte[] pixels) {}
}
