/*
 * Encodes a packed one-bit-per-pixel bitmap into a bitstream of pass, vertical and horizontal mode
 * codes. Each row is coded against the row above it. encode checks the geometry and buffer size,
 * then hands off to a BitRowEncoder. That encoder finds change positions in the current and
 * reference rows with findChange and findColorChange, picks a mode per step in encodeRow, and
 * appends codes through writeBits into a bit accumulator that flush pads to a whole byte. The
 * stream ends with two 12-bit EOL codes.
 */
package com.daldevo.it.codec;

/**
 * CCITT Group 4 (T.6) encoder.
 */
public final class Group4Encoder {

    public static final boolean DEBUG = false;

    /**
     * Each entry is {code bits, bit length} as passed to writeBits; the index is the run length, 0
     * to 63.
     */
    static final int[][] whiteTerminatingCodes = {
            {0x35, 0x08}, {0x07, 0x06}, {0x07, 0x04}, {0x08, 0x04}, {0x0b, 0x04}, {0x0c, 0x04},
            {0x0e, 0x04}, {0x0f, 0x04}, {0x13, 0x05}, {0x14, 0x05}, {0x07, 0x05}, {0x08, 0x05},
            {0x08, 0x06}, {0x03, 0x06}, {0x34, 0x06}, {0x35, 0x06}, {0x2a, 0x06}, {0x2b, 0x06},
            {0x27, 0x07}, {0x0c, 0x07}, {0x08, 0x07}, {0x17, 0x07}, {0x03, 0x07}, {0x04, 0x07},
            {0x28, 0x07}, {0x2b, 0x07}, {0x13, 0x07}, {0x24, 0x07}, {0x18, 0x07}, {0x02, 0x08},
            {0x03, 0x08}, {0x1a, 0x08}, {0x1b, 0x08}, {0x12, 0x08}, {0x13, 0x08}, {0x14, 0x08},
            {0x15, 0x08}, {0x16, 0x08}, {0x17, 0x08}, {0x28, 0x08}, {0x29, 0x08}, {0x2a, 0x08},
            {0x2b, 0x08}, {0x2c, 0x08}, {0x2d, 0x08}, {0x04, 0x08}, {0x05, 0x08}, {0x0a, 0x08},
            {0x0b, 0x08}, {0x52, 0x08}, {0x53, 0x08}, {0x54, 0x08}, {0x55, 0x08}, {0x24, 0x08},
            {0x25, 0x08}, {0x58, 0x08}, {0x59, 0x08}, {0x5a, 0x08}, {0x5b, 0x08}, {0x4a, 0x08},
            {0x4b, 0x08}, {0x32, 0x08}, {0x33, 0x08}, {0x34, 0x08}
    };

    /**
     * Index k codes a run of 64*(k+1); writeRun picks it with run/64 - 1, so the 27 entries reach
     * 1728.
     */
    static final int[][] whiteMakeupCodes = {
            {0x1b, 0x05}, {0x12, 0x05}, {0x17, 0x06}, {0x37, 0x07}, {0x36, 0x08}, {0x37, 0x08},
            {0x64, 0x08}, {0x65, 0x08}, {0x68, 0x08}, {0x67, 0x08}, {0xcc, 0x09}, {0xcd, 0x09},
            {0xd2, 0x09}, {0xd3, 0x09}, {0xd4, 0x09}, {0xd5, 0x09}, {0xd6, 0x09}, {0xd7, 0x09},
            {0xd8, 0x09}, {0xd9, 0x09}, {0xda, 0x09}, {0xdb, 0x09}, {0x98, 0x09}, {0x99, 0x09},
            {0x9a, 0x09}, {0x18, 0x06}, {0x9b, 0x09}
    };

    /**
     * Same layout as whiteTerminatingCodes, used for black runs.
     */
    static final int[][] blackTerminatingCodes = {
            {0x37, 0x0a}, {0x02, 0x03}, {0x03, 0x02}, {0x02, 0x02}, {0x03, 0x03}, {0x03, 0x04},
            {0x02, 0x04}, {0x03, 0x05}, {0x05, 0x06}, {0x04, 0x06}, {0x04, 0x07}, {0x05, 0x07},
            {0x07, 0x07}, {0x04, 0x08}, {0x07, 0x08}, {0x18, 0x09}, {0x17, 0x0a}, {0x18, 0x0a},
            {0x08, 0x0a}, {0x67, 0x0b}, {0x68, 0x0b}, {0x6c, 0x0b}, {0x37, 0x0b}, {0x28, 0x0b},
            {0x17, 0x0b}, {0x18, 0x0b}, {0xca, 0x0c}, {0xcb, 0x0c}, {0xcc, 0x0c}, {0xcd, 0x0c},
            {0x68, 0x0c}, {0x69, 0x0c}, {0x6a, 0x0c}, {0x6b, 0x0c}, {0xd2, 0x0c}, {0xd3, 0x0c},
            {0xd4, 0x0c}, {0xd5, 0x0c}, {0xd6, 0x0c}, {0xd7, 0x0c}, {0x6c, 0x0c}, {0x6d, 0x0c},
            {0xda, 0x0c}, {0xdb, 0x0c}, {0x54, 0x0c}, {0x55, 0x0c}, {0x56, 0x0c}, {0x57, 0x0c},
            {0x64, 0x0c}, {0x65, 0x0c}, {0x52, 0x0c}, {0x53, 0x0c}, {0x24, 0x0c}, {0x37, 0x0c},
            {0x38, 0x0c}, {0x27, 0x0c}, {0x28, 0x0c}, {0x58, 0x0c}, {0x59, 0x0c}, {0x2b, 0x0c},
            {0x2c, 0x0c}, {0x5a, 0x0c}, {0x66, 0x0c}, {0x67, 0x0c}
    };

    /**
     * Same layout as whiteMakeupCodes, used for black runs.
     */
    static final int[][] blackMakeupCodes = {
            {0x0f, 0x0a}, {0xc8, 0x0c}, {0xc9, 0x0c}, {0x5b, 0x0c}, {0x33, 0x0c}, {0x34, 0x0c},
            {0x35, 0x0c}, {0x6c, 0x0d}, {0x6d, 0x0d}, {0x4a, 0x0d}, {0x4b, 0x0d}, {0x4c, 0x0d},
            {0x4d, 0x0d}, {0x72, 0x0d}, {0x73, 0x0d}, {0x74, 0x0d}, {0x75, 0x0d}, {0x76, 0x0d},
            {0x77, 0x0d}, {0x52, 0x0d}, {0x53, 0x0d}, {0x54, 0x0d}, {0x55, 0x0d}, {0x5a, 0x0d},
            {0x5b, 0x0d}, {0x64, 0x0d}, {0x65, 0x0d}
    };

    /**
     * Shared by both colors: index k codes 1792 + 64*k, so the last of the 13 entries codes 2560.
     */
    static final int[][] extendedMakeupCodes = {
            {0x08, 0x0b}, {0x0c, 0x0b}, {0x0d, 0x0b}, {0x12, 0x0c}, {0x13, 0x0c}, {0x14, 0x0c},
            {0x15, 0x0c}, {0x16, 0x0c}, {0x17, 0x0c}, {0x1c, 0x0c}, {0x1d, 0x0c}, {0x1e, 0x0c},
            {0x1f, 0x0c},
    };

    /**
     * Runs at or above this are written as repeated last extended makeup codes of 2560 each.
     */
    private static final int maxRunLength = 2560;

    private Group4Encoder() { /* static */ }

    /**
     * Expects rows packed most significant bit first, (width+7)/8 bytes each, with a clear bit
     * meaning white. For example, width 10 and height 3 need 2*3 = 6 bytes; null data, a
     * non-positive size or a shorter array throw IllegalArgumentException.
     */
    public static byte[] encode(byte[] bits, int width, int height) {
        if (bits == null) {
            throw new IllegalArgumentException("bits must not be null");
        }
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("bad geometry: " + width + "x" + height);
        }
        int rowBytes = (width + 7) / 8;
        // Multiplied as long so a large height cannot overflow the size check.
        long needed = (long) rowBytes * (long) height;
        if (bits.length < needed) {
            throw new IllegalArgumentException(
                    "bits holds " + bits.length + " bytes, need " + needed);
        }
        return new BitRowEncoder(bits, width, height, rowBytes).encode();
    }

    static final class BitRowEncoder {

        private final byte[] bits;
        private final int width;
        private final int height;
        private final int rowBytes;
        private final ByteStringBuilder writer = new ByteStringBuilder();

        /**
         * Pending output bits, right-aligned; bitCount stays below 8 between writeBits calls.
         */
        private int bitBuffer;
        private int bitCount;

        BitRowEncoder(byte[] bits, int width, int height, int rowBytes) {
            this.bits = bits;
            this.width = width;
            this.height = height;
            this.rowBytes = rowBytes;
        }

        /**
         * Rows go top to bottom because the output is one sequential bitstream; each row reads its
         * reference row straight from bits.
         */
        byte[] encode() {
            for (int row = 0; row < height; row++) {
                encodeRow(row);
            }
            // EOFB: two EOLs (each "000000000001").
            writeBits(1, 12);
            writeBits(1, 12);
            // Pads the last partial byte with zero bits before the bytes are taken.
            flush();
            return writer.toByteString().toByteArray();
        }

        /**
         * Returns false for columns outside 0..width-1 and for negative rows, so row -1, the
         * reference for the first row, reads as uniformly not white.
         */
        private boolean isWhite(int row, int col) {
            if (col < 0 || col >= width || row < 0) {
                return false;
            }
            int index = row * rowBytes + (col >> 3);
            return (bits[index] & (0x80 >> (col & 7))) == 0;
        }

        /**
         * Scans from max(from+1, 0) for the first column whose whiteness differs from the column
         * to its left. Column 0 is compared with not-white, so a white first pixel counts as a
         * change at 0. Returns width when none is found, which is always the case for row -1.
         */
        private int findChange(int row, int from) {
            for (int col = Math.max(from + 1, 0); col < width; col++) {
                boolean prev = (col == 0) ? false : isWhite(row, col - 1);
                if (isWhite(row, col) != prev) {
                    return col;
                }
            }
            return width;
        }

        /**
         * Skips changes until one lands on a pixel whose whiteness equals the flag; with the flag
         * true it returns the first change to a white pixel after from, or width.
         */
        private int findColorChange(int row, int from, boolean black) {
            int x = findChange(row, from);
            while (x < width && isWhite(row, x) != black) {
                x = findChange(row, x);
            }
            return x;
        }

        /**
         * pos starts at -1, before the row, and black tracks the current color. Every branch moves
         * pos strictly forward, so the loop ends once pos reaches width.
         */
        private void encodeRow(int row) {
            int pos = -1;
            boolean black = false;
            while (pos < width) {
                int x1 = findColorChange(row, pos, !black);
                int refStart = findColorChange(row - 1, pos, !black);
                int refEnd = (refStart >= width) ? width : findChange(row - 1, refStart);
                // Pass mode: the reference row's pair of changes ends before this row's next
                // change, so pos jumps to refEnd and the color stays.
                if (refEnd < x1) {
                    writeBits(1, 4); // pass code
                    pos = refEnd;
                } else if (x1 - refStart >= -3 && x1 - refStart <= 3) {
                    writeVerticalCode(x1 - refStart);
                    pos = x1;
                    black = !black;
                } else {
                    // Horizontal mode writes two runs, max(pos,0) to x1 and x1 to x2, so the color
                    // ends where it started and black is not toggled.
                    int x2 = (x1 >= width) ? width : findColorChange(row, x1, black);
                    writeBits(1, 3); // horizontal code
                    writeRun(x1 - Math.max(pos, 0), black);
                    writeRun(x2 - x1, !black);
                    pos = x2;
                }
            }
        }

        /**
         * encodeRow only calls this for deltas in [-3,3]. The codes are 1 for 0 and 010/011 for
         * -1/+1; the same two endings, padded with leading zeros, serve for -2/+2 and -3/+3.
         */
        private void writeVerticalCode(int delta) {
            switch (delta) {
                case 0:
                    writeBits(1, 1);
                    break;
                case -1:
                    writeBits(2, 3);
                    break;
                case 1:
                    writeBits(3, 3);
                    break;
                case -2:
                    writeBits(2, 6);
                    break;
                case 2:
                    writeBits(3, 6);
                    break;
                case -3:
                    writeBits(2, 7);
                    break;
                case 3:
                    writeBits(3, 7);
                    break;
                default:
                    throw new IllegalStateException(
                            "vertical mode codes only [-3,3], got " + delta);
            }
        }

        /**
         * Writes makeup codes, then one terminating code. For example, 2700 gives one 2560 code,
         * leaving 140, then makeup index 140/64-1 = 1 and terminating code 140 & 63 = 12.
         */
        private void writeRun(int run, boolean black) {
            int remaining = run;
            while (remaining >= maxRunLength) {
                writeCode(extendedMakeupCodes[extendedMakeupCodes.length - 1]);
                remaining -= maxRunLength;
            }
            // Runs of 1792 to 2559 use an extended code for the 64-multiple part; since 1792 is a
            // multiple of 64, masking with 0x3f leaves the terminating remainder, e.g. 1800 leaves
            // 8.
            if (remaining >= 1792) {
                writeCode(extendedMakeupCodes[(remaining - 1792) / 64]);
                remaining &= 0x3f;
            } else if (remaining >= 64) {
                writeCode((black ? blackMakeupCodes : whiteMakeupCodes)[remaining / 64 - 1]);
                remaining &= 0x3f;
            }
            // A terminating code is always written, also for a zero-length run, which has its own
            // entry at index 0.
            writeCode((black ? blackTerminatingCodes : whiteTerminatingCodes)[remaining]);
        }

        private void writeCode(int[] code) {
            writeBits(code[0], code[1]);
        }

        /**
         * Appends the low count bits of value, most significant first, and emits each full byte
         * from the top; with at most 13 bits added to fewer than 8 held, the shift stays within an
         * int. For example, writeBits(1,12) on an empty buffer emits 0x00 and keeps 0001.
         */
        private void writeBits(int value, int count) {
            bitBuffer = (bitBuffer << count) | (value & ((1 << count) - 1));
            bitCount += count;
            while (bitCount >= 8) {
                writer.appendByte((byte) ((bitBuffer >> (bitCount - 8)) & 0xff));
                bitCount -= 8;
            }
            // Drops the bits already emitted so that only bitCount bits remain.
            bitBuffer &= (1 << bitCount) - 1;
        }

        /**
         * Shifts the pending bits to the top of a final byte, padded with zeros, e.g. 3 pending
         * bits 101 become 10100000.
         */
        private void flush() {
            if (bitCount > 0) {
                writer.appendByte((byte) ((bitBuffer << (8 - bitCount)) & 0xff));
                bitBuffer = 0;
                bitCount = 0;
            }
        }
    }
}
