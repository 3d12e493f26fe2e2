package com.daldevo.it.codec;

/**
 * Reads the RIFF container of a WebP file: its chunks, and the image size that the VP8X chunk or
 * the VP8 and VP8L bitstream headers give.
 */
public final class ContainerParser {

    /**
     * The container's view of the file.
     *
     * @param isAnimated   whether the VP8X chunk sets the animation flag
     * @param canvasWidth  the canvas width (the image width for a still file)
     * @param canvasHeight the canvas height
     */
    public record ContainerInfo(boolean isAnimated, int canvasWidth, int canvasHeight) {
    }

    /** The displayed size. */
    public record ImageSize(int width, int height) {
    }

    private static final int VP8X_ANIMATION = 0x02;
    private static final int VP8X_ALPHA = 0x10;

    private ContainerParser() {
        throw new AssertionError("No instances");
    }

    /**
     * Reads the container.
     *
     * @throws CorruptDataException if the file is not a WebP file
     */
    public static ContainerInfo parseContainer(byte[] data) {
        checkRiff(data);
        if (hasTag(data, 12, "VP8X")) {
            need(data, 30);
            return new ContainerInfo((data[20] & VP8X_ANIMATION) != 0,
                    readLe24(data, 24) + 1, readLe24(data, 27) + 1);
        }
        BitstreamHeader header = parseHeader(data);
        return new ContainerInfo(false, header.width, header.height);
    }

    /** The size that {@code ImageCodecs.probe} reports: the canvas. */
    public static ImageSize readHeader(byte[] data) {
        ContainerInfo info = parseContainer(data);
        return new ImageSize(info.canvasWidth(), info.canvasHeight());
    }

    /**
     * Finds the bitstream of a still file: a VP8 or VP8L chunk, after an optional VP8X chunk and,
     * for VP8, an optional ALPH chunk.
     *
     * @throws CorruptDataException if there is no bitstream or its header is broken
     */
    public static BitstreamHeader parseHeader(byte[] data) {
        checkRiff(data);
        BitstreamHeader header = new BitstreamHeader();
        boolean extendedAlpha = false;
        int cursor = 12;
        while (cursor + 8 <= data.length) {
            int size = readLe32(data, cursor + 4);
            int payload = cursor + 8;
            if (size < 0 || payload + (long) size > data.length) {
                throw new CorruptDataException("a chunk runs past the end of the file", cursor);
            }
            if (hasTag(data, cursor, "VP8X")) {
                extendedAlpha = size > 0 && (data[payload] & VP8X_ALPHA) != 0;
            } else if (hasTag(data, cursor, "ALPH")) {
                header.alphaOffset = payload;
                header.alphaLength = size;
            } else if (hasTag(data, cursor, "VP8 ")) {
                // Frame tag (3 bytes), start code 9D 01 2A, then 14-bit width and height.
                if (size < 10 || (data[payload + 3] & 0xFF) != 0x9D || (data[payload + 4] & 0xFF) != 0x01
                        || (data[payload + 5] & 0xFF) != 0x2A) {
                    throw new CorruptDataException("bad VP8 frame header", payload);
                }
                header.bitstreamOffset = payload;
                header.width = readLe16(data, payload + 6) & 0x3FFF;
                header.height = readLe16(data, payload + 8) & 0x3FFF;
                header.hasAlpha = extendedAlpha && header.alphaLength > 0;
                return header;
            } else if (hasTag(data, cursor, "VP8L")) {
                // Signature 0x2F, then 14 bits width - 1, 14 bits height - 1 and the alpha bit.
                if (size < 5 || (data[payload] & 0xFF) != 0x2F) {
                    throw new CorruptDataException("bad VP8L signature", payload);
                }
                int bits = readLe32(data, payload + 1);
                header.bitstreamOffset = payload;
                header.lossless = true;
                header.width = (bits & 0x3FFF) + 1;
                header.height = (bits >>> 14 & 0x3FFF) + 1;
                header.hasAlpha = (bits >>> 28 & 1) != 0;
                header.alphaLength = 0;
                return header;
            }
            cursor = payload + size + (size & 1);
        }
        throw new CorruptDataException("no VP8 or VP8L chunk", cursor);
    }

    private static void checkRiff(byte[] data) {
        need(data, 20);
        if (!hasTag(data, 0, "RIFF") || !hasTag(data, 8, "WEBP")) {
            throw new CorruptDataException("not a RIFF WEBP file", 0);
        }
    }

    private static void need(byte[] data, int length) {
        if (data.length < length) {
            throw new CorruptDataException("the file is cut short", data.length);
        }
    }

    private static boolean hasTag(byte[] data, int offset, String tag) {
        for (int i = 0; i < 4; i++) {
            if (data[offset + i] != tag.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private static int readLe16(byte[] data, int offset) {
        return data[offset] & 0xFF | (data[offset + 1] & 0xFF) << 8;
    }

    private static int readLe24(byte[] data, int offset) {
        return readLe16(data, offset) | (data[offset + 2] & 0xFF) << 16;
    }

    private static int readLe32(byte[] data, int offset) {
        return readLe24(data, offset) | (data[offset + 3] & 0xFF) << 24;
    }
}
