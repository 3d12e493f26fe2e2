package com.daldevo.it.codec;

import java.util.Arrays;

/**
 * Decodes the first frame of a GIF87a/GIF89a file to interleaved RGB/RGBA pixels; later frames are scanned past but
 * not decoded.
 */
public final class GifDecoder {

    private static final String FORMAT_TAG = "GIF";

    /** The largest accepted frame in pixels; bounds the output buffers of a decompression bomb. */
    private static final long MAX_PIXELS = 64L * 1024 * 1024;

    /** Block introducers of the GIF stream. */
    private static final int EXTENSION_INTRODUCER = 0x21;
    private static final int IMAGE_SEPARATOR = 0x2C;
    private static final int TRAILER = 0x3B;

    /** Extension labels; the scan interprets graphic control and plain text, and skips the rest. */
    private static final int GRAPHIC_CONTROL_LABEL = 0xF9;
    private static final int COMMENT_LABEL = 0xFE;
    private static final int PLAIN_TEXT_LABEL = 0x01;

    /** The fixed sizes of the graphic-control and plain-text payloads and of the image descriptor. */
    private static final int GRAPHIC_CONTROL_SIZE = 5;
    private static final int PLAIN_TEXT_SIZE = 13;
    private static final int IMAGE_DESCRIPTOR_SIZE = 9;

    /** The row step of each interlace pass. */
    private static final int[] INTERLACE_ROW_STEPS = {8, 8, 4, 2};

    /**
     * A GIF decode result: interleaved 8-bit RGB pixels ({@code channels = 3}) or RGBA ({@code channels = 4}) of the
     * image's first frame, at the frame's own size.
     */
    public record DecodedImage(int width, int height, int channels, byte[] pixels) {}

    /** The status the header parser reports. */
    enum ParseStatus {
        ERROR, SUCCESS, UNFINISHED
    }

    private final byte[] bytes;
    /** The cursor, advanced block by block by both scans of the file. */
    private int pos = 0;

    /** The global colour table from the header, inherited by frames lacking a local one. */
    private byte[] globalTable = null;
    private int globalBits = 0;

    /** The logical screen size and the background colour index from the header. */
    private int screenWidth = 0;
    private int screenHeight = 0;
    private int backgroundIndex = 0;

    /** The graphic-control state pending for the next image descriptor (GIF89a). */
    private boolean graphicControl = false;
    private int gcPackedFlags = 0;
    private int gcTransparentIndex = 0;

    /** Whether the scan ran past the end of the data; decides the message for "no image". */
    private boolean truncated = false;

    /**
     * Describes one image frame and the reader state accumulated while locating it.
     */
    static final class FrameInfo {
        int width;
        int height;
        boolean interlace;
        byte[] localTable;
        int localBits;
        int initBits;
        int dataOffset;
        /**
         * -1 means the frame has no transparent index; composeFrame adds an alpha channel only
         * when this is 0 or more.
         */
        int transIndex = -1;
    }

    /** Signals a read past the end of the data; stackless, as it only steers the scan. */
    static final class EndOfDataException extends Exception {
        private static final long serialVersionUID = 1L;

        EndOfDataException() {
            // With writableStackTrace false no stack trace is filled in, so the throw on each read
            // past the end stays cheap; it carries no message or cause.
            super(null, null, false, false);
        }
    }

    private GifDecoder(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Decodes {@code bytes}, returning {@code null} instead of propagating the {@link com.daldevo.it.codec.DecodeException} when the
     * input cannot be recognised or decoded.
     *
     * @param bytes encoded bytes to decode
     * @return the decoded image, or {@code null} if {@code bytes} are not a valid image
     */
    public static DecodedImage tryDecode(byte[] bytes) {
        // decode turns every RuntimeException into a DecodeException, so null input and malformed
        // data both come back as null here.
        try {
            return decode(bytes);
        } catch (com.daldevo.it.codec.DecodeException ignore) {
            return null;
        }
    }

    /**
     * Decodes {@code bytes} into pixels.
     *
     * @param bytes encoded bytes to decode
     * @return the decoded image
     * @throws com.daldevo.it.codec.DecodeException if {@code bytes} are not a valid GIF87a/GIF89a or cannot be decoded
     */
    public static DecodedImage decode(byte[] bytes) {
        if (bytes == null) {
            throw new com.daldevo.it.codec.DecodeException(FORMAT_TAG, "no data");
        }
        try {
            return new GifDecoder(bytes).parse();
        } catch (com.daldevo.it.codec.DecodeException e) {
            // Caught before the general clause so a DecodeException keeps its own message and
            // offset rather than being wrapped as "malformed file".
            throw e;
        } catch (RuntimeException e) { // defensive: an input the specific checks did not anticipate
            // An offset of -1 marks a failure whose position in the data is not known.
            throw new com.daldevo.it.codec.DecodeException(FORMAT_TAG, "malformed file: " + e, -1L);
        }
    }

    /**
     * Orchestrates the decode: the header, the scan for the first image descriptor, and the decompression of that
     * frame. A stream ending before any frame is reported with a message worded for its cause.
     */
    private DecodedImage parse() {
        var header = new GifHeaderParser();
        header.setData(bytes);
        var status = header.parseHeader();
        switch (status) {
            case SUCCESS -> {
            }
            case UNFINISHED -> throw new com.daldevo.it.codec.DecodeException(FORMAT_TAG,
                    "truncated: " + bytes.length + " bytes do not hold the header and its colour table", 0);
            // The parser stopping at offset 6, just past the six-byte signature, is read as a
            // signature mismatch; an error at any other position is read as a bad background
            // index.
            case ERROR -> throw new com.daldevo.it.codec.DecodeException(FORMAT_TAG, header.getPosition() == 6
                    ? "not a GIF: expected the signature GIF87a or GIF89a"
                    : "the background colour index is outside the global colour table", 0L);
        }
        if (header.colorTable.length != 0) {
            // an empty table marks an absent global table; inheriting it would mask a frame that has no table of its own
            globalTable = header.colorTable;
            globalBits = header.colorTableBits;
        }
        screenWidth = header.width;
        screenHeight = header.height;
        backgroundIndex = header.backgroundIndex;
        // Scanning resumes right after the header and any global colour table.
        pos = header.getPosition();

        var frame = findFirstImage();
        if (frame == null) {
            throw new com.daldevo.it.codec.DecodeException(FORMAT_TAG, truncated
                    ? "truncated before any image descriptor" : "the file ends without an image descriptor", pos);
        }
        return decodeImage(frame);
    }

    /* ============================ stage 1: locate the first image ============================ */

    /**
     * Walks the block chain from the cursor, collecting graphic-control state and skipping metadata, and returns the
     * first image descriptor's frame, or {@code null} on a trailer with no frame. A read past the end marks the
     * file truncated; the frame in hand, if any, is still returned.
     */
    private FrameInfo findFirstImage() {
        FrameInfo frame = null;
        try {
            while (true) {
                int introducer = readByte();
                if (introducer == EXTENSION_INTRODUCER) {
                    readExtension();
                } else if (introducer == IMAGE_SEPARATOR) {
                    // Only the first descriptor's truncation is fatal; for a later one the scan
                    // ends with the first frame kept. The screen, fit and transparent-index checks
                    // still throw for any frame.
                    var f = readImageDescriptor(frame == null);
                    if (frame == null) frame = f;
                    // The cursor stands after the minimum code size byte, at the first data
                    // sub-block length.
                    skipImageBlocks();
                } else if (introducer == TRAILER || pos >= bytes.length) {
                    return frame;
                }
                // an unknown introducer with bytes remaining is skipped rather than treated as a terminator
            }
        } catch (EndOfDataException e) {
            truncated = true;
            return frame;
        }
    }

    private int readByte() throws EndOfDataException {
        if (pos >= bytes.length) throw new EndOfDataException();
        return bytes[pos++] & 0xFF;
    }

    private void require(int n) throws EndOfDataException {
        if (!hasRange(pos, n)) throw new EndOfDataException();
    }

    /**
     * Reads an extension: a graphic-control block sets the state pending for the next image descriptor, a plain-text
     * block clears it and is skipped, and any other block is skipped as a sub-block chain.
     */
    private void readExtension() throws EndOfDataException {
        switch (readByte()) {
            case GRAPHIC_CONTROL_LABEL -> {
                require(GRAPHIC_CONTROL_SIZE);
                // pos holds the block-size byte: the packed flags follow at pos + 1, two delay
                // bytes at pos + 2 and pos + 3, and the transparent index at pos + 4. The zero
                // terminator after them is left unread; the scan loop takes it as an unknown
                // introducer and moves on.
                gcPackedFlags = byteAt(pos + 1);
                gcTransparentIndex = byteAt(pos + 4);
                graphicControl = true;
                pos += GRAPHIC_CONTROL_SIZE;
            }
            case PLAIN_TEXT_LABEL -> {
                // The 13 bytes are the block-size byte and the twelve-byte text header; the text
                // itself follows as sub-blocks.
                require(PLAIN_TEXT_SIZE);
                pos += PLAIN_TEXT_SIZE;
                // A graphic control placed before a plain-text block belongs to that block, so it
                // is not carried to the next image.
                graphicControl = false;
                skipSubBlocks();
            }
            // Comment, application and unknown labels land here; a pending graphic control
            // survives them.
            default -> skipSubBlocks();
        }
    }

    /** Skips a sub-block chain: length bytes followed by that many bytes until the terminating zero length. */
    private void skipSubBlocks() throws EndOfDataException {
        int size = readByte();
        while (size != 0) {
            // long so that pos + size cannot overflow; a sub-block running past the end counts as
            // the end of the data.
            if (pos + (long) size > bytes.length) throw new EndOfDataException();
            pos += size;
            size = readByte();
        }
    }

    /**
     * Reads an image descriptor, its local colour table and its LZW minimum code size, returning the frame state and
     * leaving the cursor at the frame's data sub-blocks.
     *
     * <p>The logical screen must have a positive size and every frame must lie within it. A descriptor that does not
     * fit before the end, or a local colour table cut short, is reported as malformed for the first frame
     * ({@code firstFrame}) and signals the end of the data otherwise.
     */
    private FrameInfo readImageDescriptor(boolean firstFrame) throws EndOfDataException {
        // a frame cannot be placed on an empty logical screen
        if (screenWidth <= 0 || screenHeight <= 0) {
            // pos - 1 points at the image separator just read.
            throw new com.daldevo.it.codec.DecodeException(FORMAT_TAG, "the logical screen is " + screenWidth + "x" + screenHeight,
                    pos - 1);
        }
        if (!hasRange(pos, IMAGE_DESCRIPTOR_SIZE)) {
            if (firstFrame) throw new com.daldevo.it.codec.DecodeException(FORMAT_TAG, "truncated image descriptor", pos);
            throw new EndOfDataException();
        }
        // Little-endian 16-bit fields: left, top, width and height, then the packed byte at offset
        // 8.
        int left = shortAt(pos);
        int top = shortAt(pos + 2);
        var frame = new FrameInfo();
        frame.width = shortAt(pos + 4);
        frame.height = shortAt(pos + 6);
        int packed = byteAt(pos + 8);
        // Every field is at most 65535, so the int sums cannot overflow.
        if (left + frame.width > screenWidth || top + frame.height > screenHeight) {
            throw new com.daldevo.it.codec.DecodeException(FORMAT_TAG, "a " + frame.width + "x" + frame.height + " frame at ("
                    + left + ", " + top + ") does not fit the " + screenWidth + "x" + screenHeight + " logical screen", pos);
        }
        pos += IMAGE_DESCRIPTOR_SIZE;
        // Bit 0x40 is the interlace flag, 0x80 the local-table flag, and the low three bits give
        // the table's size.
        frame.interlace = (packed & 0x40) != 0;
        if ((packed & 0x80) != 0) {
            frame.localBits = (packed & 0x07);
            // The table holds 2 << bits entries of three bytes: size bits 7 give 256 entries in
            // 768 bytes, size bits 0 give 2 entries in 6 bytes.
            int count = 2 << frame.localBits;
            if (!hasRange(pos, 3 * count)) {
                if (firstFrame)
                    throw new com.daldevo.it.codec.DecodeException(FORMAT_TAG, "truncated local colour table: " + count + " entries need "
                            + 3 * count + " bytes, " + (bytes.length - pos) + " remain", pos);
                throw new EndOfDataException();
            }
            frame.localTable = Arrays.copyOfRange(bytes, pos, pos + 3 * count);
            pos += 3 * count;
        }
        if (pos >= bytes.length) {
            if (firstFrame) throw new com.daldevo.it.codec.DecodeException(FORMAT_TAG, "truncated before the LZW minimum code size", pos);
            throw new EndOfDataException();
        }
        frame.initBits = byteAt(pos++);
        // dataOffset is the first sub-block length byte, where decodeImage later reads from.
        frame.dataOffset = pos;

        if (graphicControl) {
            // Bit 0 of the graphic-control flags is the transparent-colour flag.
            if ((gcPackedFlags & 0x01) != 0) {
                // Checked against the declared table size: size bits 3 allow indices 0..15.
                if (gcTransparentIndex >= (2 << colorBits(frame)))
                    throw new com.daldevo.it.codec.DecodeException(FORMAT_TAG, "transparent index " + gcTransparentIndex
                            + " is outside the " + (2 << colorBits(frame)) + "-colour table", pos);
                frame.transIndex = gcTransparentIndex;
            }
            // The pending control is used up by this image whether or not it set a transparent
            // index.
            graphicControl = false;
        }
        return frame;
    }

    /** The bit width of an image's colour table: its local table's declared size, or the global table's. */
    private int colorBits(FrameInfo frame) {
        // globalBits stays 0 when the header brought no global table.
        return frame.localTable != null ? frame.localBits : globalBits;
    }

    /**
     * Skips an image's data sub-blocks; {@link #readImageDescriptor} has already consumed the minimum code size byte.
     */
    private void skipImageBlocks() throws EndOfDataException {
        skipSubBlocks();
    }

    /* ============================ stage 2: decompress the first frame ============================ */

    /**
     * Decompresses the frame's data and builds the decoded image from it.
     */
    private DecodedImage decodeImage(FrameInfo f) {
        int width = f.width;
        int height = f.height;
        var colorTable = f.localTable != null ? f.localTable : globalTable;
        if (colorTable == null) {
            throw new com.daldevo.it.codec.DecodeException(FORMAT_TAG, "the image has no local colour table and the file has no global one", f.dataOffset);
        }
        // The scan accepts zero-sized frames; they are rejected only here, for the frame actually
        // decoded.
        if (width <= 0 || height <= 0) {
            throw new com.daldevo.it.codec.DecodeException(FORMAT_TAG, "the image is " + width + "x" + height, f.dataOffset);
        }
        // long product, as 65535 x 65535 is about 4.3 billion. Under the 67,108,864-pixel limit
        // both width * height and the four-channel output, at most 268,435,456 bytes, fit an int.
        if ((long) width * height > MAX_PIXELS) {
            throw new com.daldevo.it.codec.DecodeException(FORMAT_TAG, "the image is " + width + "x" + height + ", over the "
                    + MAX_PIXELS + "-pixel limit", f.dataOffset);
        }

        // the fill colour is the transparent index if there is one, else the background index when this frame's table holds it, else index 0
        int background = f.transIndex >= 0 ? f.transIndex
                : (backgroundIndex < colorTable.length / 3 ? backgroundIndex : 0);
        if (background >= colorTable.length / 3) {
            throw new com.daldevo.it.codec.DecodeException(FORMAT_TAG,
                    "the background colour index " + background + " is outside the frame's " + (colorTable.length / 3) + "-colour table", f.dataOffset);
        }
        // null when initBits exceeds 12 or is below colorBits + 1.
        var lzw = LzwDecoder.create(colorBits(f), f.initBits);
        if (lzw == null) {
            throw new com.daldevo.it.codec.DecodeException(FORMAT_TAG, "LZW minimum code size " + f.initBits
                    + " is above 12 or too small for a " + (2 << colorBits(f)) + "-colour table", f.dataOffset - 1);
        }

        // The scan went on past later frames, so the cursor moves back to this frame's data.
        pos = f.dataOffset;
        byte[] compressed = readImageData();
        byte[] indices = lzwDecode(lzw, compressed, width * height);
        return composeFrame(indices, width, height, colorTable, f.interlace, f.transIndex, background);
    }

    /**
     * Concatenates the frame's data sub-blocks from the cursor, stopping at the terminator or at a sub-block cut short
     * by the end of the data.
     */
    private byte[] readImageData() {
        // the data cannot exceed the remaining bytes
        byte[] data = new byte[Math.max(64, bytes.length - pos)];
        int size = 0;
        while (pos < bytes.length) {
            int blockSize = byteAt(pos++);
            // The length byte is already consumed; a zero length ends the data, and a sub-block
            // cut short by the end is dropped whole.
            if (blockSize == 0 || !hasRange(pos, blockSize)) break;
            if (size + blockSize > data.length) {
                data = Arrays.copyOf(data, Math.max(data.length * 2, size + blockSize));
            }
            System.arraycopy(bytes, pos, data, size, blockSize);
            size += blockSize;
            pos += blockSize;
        }
        return Arrays.copyOf(data, size);
    }

    /**
     * Builds the output pixels: every pixel starts with the colour at {@code background}, then each decoded index
     * inside the palette sets its pixel's colour, rows placed by the de-interlacing map when {@code interlace} is set.
     * With a transparent index, an alpha channel makes that index transparent and every other index opaque.
     */
    private static DecodedImage composeFrame(byte[] indices, int width, int height, byte[] table, boolean interlace, int transIndex, int background) {
        boolean hasAlpha = transIndex >= 0;
        int channels = hasAlpha ? 4 : 3;
        // Bounded by MAX_PIXELS in decodeImage, so the product stays within int.
        byte[] out = new byte[width * height * channels];
        int paletteSize = table.length / 3;
        for (int k = 0; k < out.length; k += channels) {
            out[k] = table[background * 3];
            out[k + 1] = table[background * 3 + 1];
            out[k + 2] = table[background * 3 + 2];
        }

        int[] srcRow = interlace ? interlaceRowOrder(height) : null;
        for (int y = 0; y < height; y++) {
            int row = interlace ? srcRow[y] : y;
            if (row < 0 || row >= height) continue;
            for (int x = 0; x < width; x++) {
                // Indices are in stream order (row y), while row is the display row. Indices the
                // stream never reached are zero, so those pixels take palette colour 0.
                int index = indices[y * width + x] & 0xFF;
                int q = (row * width + x) * channels;
                // An index past the palette keeps the fill colour.
                if (index < paletteSize) {
                    out[q] = table[index * 3];
                    out[q + 1] = table[index * 3 + 1];
                    out[q + 2] = table[index * 3 + 2];
                }
                // Alpha is set for every pixel, including one whose index is outside the palette.
                if (hasAlpha) out[q + 3] = (byte) (index == transIndex ? 0 : 255);
            }
        }
        return new DecodedImage(width, height, channels, out);
    }

    /** Builds the de-interlacing row map: decoded row {@code y} belongs at output row {@code map[y]}. */
    private static int[] interlaceRowOrder(int height) {
        int[] map = new int[height];
        // After the first pass each pass starts at half its step, 4, 2 and 1; height 5 gives the
        // map [0, 4, 2, 1, 3].
        for (int y = 0, p = 0, k = 0; k < height; k++) {
            map[k] = y;
                    // Stopping at the last row keeps the step below from running p past the last
                    // pass; with height 2, one more step from row 1 would throw.
                    if (k == height - 1) break;
            y += INTERLACE_ROW_STEPS[p];
            // a pass that has no row inside the image is skipped
            while (y >= height) {
                p++;
                if (p == INTERLACE_ROW_STEPS.length) {
                    throw new com.daldevo.it.codec.DecodeException(FORMAT_TAG, "the interlaced image has more rows than its passes");
                }
                y = INTERLACE_ROW_STEPS[p] / 2;
            }
        }
        return map;
    }

    /* ============================ bounded little-endian reads ============================ */

    private boolean hasRange(int off, int len) {
        // long so that off + len cannot overflow
        return off >= 0 && len >= 0 && off + (long) len <= bytes.length;
    }

    /** Reads an unsigned byte at {@code off}, or 0 past the end. */
    private int byteAt(int off) {
        // A read past the end gives 0 rather than failing; shortAt relies on this at the last
        // byte.
        return off < bytes.length ? (bytes[off] & 0xFF) : 0;
    }

    /** Reads an unsigned little-endian 16-bit value at {@code off}, its high byte zero past the end. */
    private int shortAt(int off) {
        return byteAt(off) | (byteAt(off + 1) << 8);
    }

    /**
     * Decodes {@code input} with {@code lzw} into {@code npixels} index bytes.
     *
     * <p>A corrupt stream is malformed, as is one that yields no index at all; a stream that ends early leaves the
     * remaining indices zero.
     *
     * @param npixels the exact number of indices the frame holds
     */
    private static byte[] lzwDecode(LzwDecoder lzw, byte[] input, int npixels) {
        var out = new byte[npixels];
        lzw.setInput(input);
        // A one-element array: the space on entry, the count written on a SUCCESS or UNFINISHED
        // return.
        var len = new int[]{npixels};
        var status = lzw.decode(out, 0, len);
        int decoded = switch (status) {
            case ERROR -> throw new com.daldevo.it.codec.DecodeException(FORMAT_TAG,
                    "corrupt LZW stream: a code outside the table or the colour table");
            // INSUFFICIENT_DEST_SIZE means all npixels indices were written and the stream held
            // more; the rest is ignored.
            default -> npixels;
            case SUCCESS, UNFINISHED -> len[0];
        };
        // A stream ending at once or holding only clear codes leaves nothing.
        if (decoded == 0) {
            throw new com.daldevo.it.codec.DecodeException(FORMAT_TAG, "the LZW stream ended before a single pixel was decoded");
        }
        return out;
    }

}
