/*
 * Parses the start of a GIF held in a byte array given to setData: the six-byte signature, then
 * the seven-byte logical screen descriptor and, when flagged, the global color table. Reads go
 * through a position that a short read rolls back, so parseHeader reports UNFINISHED without
 * moving past a partial structure. Parsed values are stored in package-visible fields.
 */
package com.daldevo.it.codec;

/**
 * Parser for the GIF header and the logical screen descriptor.
 */
final class GifHeaderParser {
    static final int SIGNATURE_LENGTH = 6;
    static final int DESCRIPTOR_LENGTH = 7;

    // Information of Header
    byte[] colorTable = new byte[0];
    /**
     * The table holds 2 << colorTableBits entries of three bytes each.
     */
    int colorTableBits;
    int width;
    int height;
    int backgroundIndex;
    int sorted;
    int colorResolution;

    private byte[] data;
    private int length;
    private int position;

    GifDecoder.ParseStatus parseHeader() {
        GifDecoder.ParseStatus status = parseSignature();
        if (status != GifDecoder.ParseStatus.SUCCESS) {
            return status;
        }
        return parseLogicalScreen();
    }

    void setData(byte[] data) {
        this.data = data;
        // With null data the length is 0, so every read fails.
        this.length = (data == null) ? 0 : data.length;
        this.position = 0;
    }

    int getDataLength() {
        return length;
    }

    int getPosition() {
        return position;
    }

    boolean seek(long offset) {
        // The end of the data, offset == length, is an allowed position.
        if (offset < 0 || offset > length) {
            return false;
        }
        position = (int) offset;
        return true;
    }

    boolean readFully(byte[] temp) {
        return readExact(temp, 0, temp.length);
    }

    boolean readExact(byte[] temp, int offset, int length) {
        // A zero-length request also counts as a failure.
        if (data == null || length == 0) {
            return false;
        }

        int oldPosition = position;
        int size = readAvailable(temp, offset, length);
        // All or nothing: a short read puts the position back where it was.
        if (size < length) {
            seek(oldPosition);
            return false;
        }
        return true;
    }

    private int readAvailable(byte[] temp, int offset, int length) {
        if (length == 0 || position >= this.length) {
            return 0;
        }
        int size = Math.min(length, this.length - position);
        System.arraycopy(data, position, temp, offset, size);
        position += size;
        return size;
    }

    GifDecoder.ParseStatus parseSignature() {
        byte[] temp = new byte[SIGNATURE_LENGTH];
        if (!readFully(temp)) {
            // Fewer than six bytes available means the header may still be incomplete, not wrong.
            return GifDecoder.ParseStatus.UNFINISHED;
        }
        if (matchesTag(temp, "GIF87a") || matchesTag(temp, "GIF89a")) {
            return GifDecoder.ParseStatus.SUCCESS;
        } else {
            return GifDecoder.ParseStatus.ERROR;
        }
    }

    private static boolean matchesTag(byte[] temp, String tag) {
        for (int i = 0; i < SIGNATURE_LENGTH; i++) {
            // Each tag character is cast to a byte and compared with the data byte.
            if (temp[i] != (byte) tag.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    GifDecoder.ParseStatus parseLogicalScreen() {
        byte[] temp = new byte[DESCRIPTOR_LENGTH];
        // Saved before the descriptor so that a short color table rolls back the descriptor as
        // well.
        int oldPosition = position;
        if (!readFully(temp)) {
            return GifDecoder.ParseStatus.UNFINISHED;
        }

        // Packed fields: bit 7 flags a global table, bits 4 to 6 give the color resolution, bit 3
        // the sort flag, bits 0 to 2 the table size.
        int fields = temp[4] & 0xff;

        int bgIndex = temp[5] & 0xff;
        // The background color index must lie within the global color table.
        if ((fields & 0x80) != 0) {
            int bits = fields & 7;
            // For example, 7 size bits give 256 colors and a 768-byte table.
            int colors = 2 << bits;
            if (bgIndex >= colors) {
                return GifDecoder.ParseStatus.ERROR;
            }
            backgroundIndex = bgIndex;

            // Color table
            byte[] nextTable = new byte[colors * 3];
            if (!readFully(nextTable)) {
                seek(oldPosition);
                return GifDecoder.ParseStatus.UNFINISHED;
            }
            // Only assign color table and related values if all data is read successfully.
            colorTableBits = bits;
            sorted = (fields >> 3) & 0x1;
            colorResolution = (fields >> 4) & 7;
            this.colorTable = nextTable;
        }
        // Both sizes are little-endian: bytes 0x40 and 0x01 give a width of 320.
        width = (temp[0] & 0xff) | ((temp[1] & 0xff) << 8);
        height = (temp[2] & 0xff) | ((temp[3] & 0xff) << 8);
        return GifDecoder.ParseStatus.SUCCESS;
    }

}
