package com.daldevo.it.codec;

import java.util.Arrays;

/**
 * CCITT fax decoder for 1-D (run-length) and 2-D coded rows.
 */
public final class Group4Codec {

    /**
     * A width or height above 65535 makes newReader return null.
     */
    private static final int MAX_DIMENSION = 0xffff;
    private static final int colorMode = 1;
    private static final int bitsPerPixel = 1;

    // Number of leading zeros for each byte value 1..255 (index 0 holds 8).
    private static final int[] leadingZeros = new int[256];
    static {
        for (int i = 1; i < 256; i++) {
            // For example, 0x10 has 27 leading zeros as an int, which is 3 within the byte.
            leadingZeros[i] = Integer.numberOfLeadingZeros(i) - 24;
        }
        // A byte with no set bit has all 8 bits as leading zeros.
        leadingZeros[0] = 8;
    }

    // Huffman code tables. Format: for each code length, numEntries followed by
    // [code, runLow, runHigh] triples; 255 ends the table.
    private static final int[] blackRunTable = {0, 2,2,3, 0,3,2,0, 2,2,1,0, 3,4,0, 2,2,6, 0, 3,5,0, 1,3,7,0, 2,4,9, 0,
            5,8,0, 3,4,10,0, 5,11,0, 7,12,0, 2,4,13,0, 7,14,0, 1,24,15,0, 5,8,18,0, 15,64,0, 23,16,0, 24,17,0,
            55,0,0, 10,8,0, 7,12,64,7, 13,128,7, 23,24,0, 24,25,0, 40,23,0, 55,22,0, 103,19,0, 104,20,0, 108,21,0,
            54,18,192,7, 19,0,8, 20,64,8, 21,128,8, 22,192,8, 23,0,9, 28,64,9, 29,128,9, 30,192,9, 31,0,10,
            36,52,0, 39,55,0, 40,56,0, 43,59,0, 44,60,0, 51,64,1, 52,128,1, 53,192,1, 55,53,0, 56,54,0, 82,50,0, 83,51,0,
            84,44,0, 85,45,0, 86,46,0, 87,47,0, 88,57,0, 89,58,0, 90,61,0, 91,0,1, 100,48,0, 101,49,0,
            102,62,0, 103,63,0, 104,30,0, 105,31,0, 106,32,0, 107,33,0, 108,40,0, 109,41,0, 200,128,0, 201,192,0,
            202,26,0, 203,27,0, 204,28,0, 205,29,0, 210,34,0, 211,35,0, 212,36,0, 213,37,0, 214,38,0, 215,39,0,
            218,42,0, 219,43,0, 20,74,128,2, 75,192,2, 76,0,3, 77,64,3, 82,0,5, 83,64,5, 84,128,5,
            85,192,5, 90,0,6, 91,64,6, 100,128,6, 101,192,6, 108,0,2, 109,64,2, 114,128,3, 115,192,3,
            116,0,4, 117,64,4, 118,128,4, 119,192,4,
            255}; // Sentinel for failure

    /**
     * Both tables share this layout. decodeCode moves one level per extra bit, starting at length
     * 1, and a count of 0 means no code has that length. A match yields runLow + runHigh * 256;
     * for example, 64 + 1 * 256 = 320.
     */
    private static final int[] whiteRunTable = {0,0,0,6,7,2,0,8,3,0,11,4,0,12,5,0,14,6,0,15,7,0,6,7,10,0,8,11,0,18,128,0,19,8,0,20,9,
            0,27,64,0,9,3,13,0,7,1,0,8,12,0,23,192,0,24,128,6,42,16,0,43,17,0,52,14,0,53,15,0,12,3,22,0,4,23,0,
            8,20,0,12,19,0,19,26,0,23,21,0,24,28,0,36,27,0,39,18,0,40,24,0,43,25,0,55,0,1,42,2,29,0,3,30,0,
            4,45,0,5,46,0,10,47,0,11,48,0,18,33,0,19,34,0,20,35,0,21,36,0,22,37,0,23,38,0,26,31,0,27,32,0,
            36,53,0,37,54,0,40,39,0,41,40,0,42,41,0,43,42,0,44,43,0,45,44,0,50,61,0,51,62,0,52,63,0,53,0,0,
            54,64,1,55,128,1,74,59,0,75,60,0,82,49,0,83,50,0,84,51,0,85,52,0,88,55,0,89,56,0,90,57,0,91,58,0,
            100,192,1,101,0,2,103,128,2,104,64,2,16,152,192,5,153,0,6,154,64,6,155,192,6,204,192,2,205,0,3,
            210,64,3,211,128,3,212,192,3,213,0,4,214,64,4,215,128,4,216,192,4,217,0,5,218,64,5,219,128,5,
            0,3,8,0,7,12,64,7,13,128,7,10,18,192,7,19,0,8,20,64,8,21,128,8,22,192,8,23,0,9,28,64,9,29,128,9,
            30,192,9,31,0,10,
            255}; // Sentinel for failure


    private Group4Codec() {
        /* inhibit construction */
    }

    /**
     * An override of 0 falls back to the default. Returns null for a non-positive size. A fillMode
     * below 0 decodes every row as 2-D, 0 decodes every row as 1-D, and above 0 reads a leading
     * tag bit per row.
     */
    public static ScanlineDecoder newReader(ByteSpan data, int defaultWidth, int defaultHeight, int fillMode,
                               boolean skipEolAfter, boolean alignToByte, boolean invert, int overrideWidth,
                               int overrideHeight) {
        int width = overrideWidth != 0 ? overrideWidth : defaultWidth;
        int height = overrideHeight != 0 ? overrideHeight : defaultHeight;

        if (width <= 0 || height <= 0) {
            return null;
        }

        if (width > MAX_DIMENSION || height > MAX_DIMENSION) {
            return null;
        }

        return new Group4Decoder(data, width, height, fillMode, skipEolAfter, alignToByte, invert);
    }

    /**
     * Decode rows into a caller-allocated output buffer.
     *
     * @param inputData    coded input data
     * @param startOffset  bit offset within {@code inputData} where decoding starts
     * @param pixelWidth   row width in pixels
     * @param numCodedRows number of rows to decode
     * @param rowStride    output row stride in bytes
     * @param outBuffer    output buffer receiving the decoded rows
     * @return bit position in {@code inputData} after the last row read
     */
    public static int encodeRows(ByteSpan inputData,
                                 int startOffset,
                                 int pixelWidth,
                                 int numCodedRows,
                                 int rowStride,
                                 ByteChunk outBuffer) {
        // The stride also sizes the reference row, which starts all set (white) for the first row.
        Check.checkGt(rowStride, 0L);
        byte[] previousRow = new byte[rowStride];
        Arrays.fill(previousRow, (byte) 0xFF);

        // Wrapped in an array so that decodeRow can advance it in place.
        int[] position = new int[]{startOffset};
        ByteChunk remaining = outBuffer;

        for (int row = 0; row < numCodedRows; ++row) {
            ByteChunk currentRow = remaining.head(rowStride);
            remaining = remaining.drop(rowStride);

            // Clear current row to all-white.
            fillRow(currentRow, 0xFF);

            decodeRow(inputData, position, currentRow, ByteSpan.of(previousRow), pixelWidth);

            // The decoded row becomes the reference for the next row.
            currentRow.asSpan().copyTo(previousRow, 0);
        }

        return position[0];
    }

    /**
     * Total bit count of the input; decoding stops at this position.
     */
    static int rowBits(ByteSpan data) {
        return data.getLength() * 8;
    }

    /**
     * Find the first pixel at or after {@code x} whose bit is set if {@code color} is true,
     * or clear otherwise.
     *
     * @param data  Row data
     * @param width Width of line (pixels)
     * @param x     Pixel position to start scanning at
     * @param color Bit value to scan for
     * @return Position of the found pixel, or {@code width} if there is none
     */
    private static int findNextChange(ByteSpan data, int width, int x, boolean color) {
        Check.debugCheck(x >= 0);
        if (x >= width) {
            return width;
        }

        // XOR with 0xFF turns clear bits into set ones, so both colors search for the first set
        // bit.
        int flip = color ? 0x00 : 0xFF;

        // Compare remaining bits of starting byte
        int startBit = x % 8;
        if (startBit != 0) {
            int byteIndex = x / 8;
            // The mask keeps bit x and the bits to its right within the same byte.
            int byteData = (data.get(byteIndex) ^ flip) & (0xFF >> startBit);
            if (byteData != 0) {
                return (byteIndex * 8) + leadingZeros[byteData];
            }
            // Moves x into the next byte; for example, x = 10 becomes 17, which is in byte 2.
            x += 7;
        }

        int endPosition = (width + 7) / 8;
        int byteIndex = x / 8;

        // Slides across byte positions
        if (endPosition >= 8 && byteIndex < endPosition - 8) {
            int compareValue = color ? 0x00 : 0xFF;
            while (byteIndex < endPosition - 8 && isUniform(data, byteIndex, 8, compareValue)) {
                byteIndex += 8;
            }
        }

        for (; byteIndex < endPosition; ++byteIndex) {
            var value = data.get(byteIndex);
            int currentByte = (value ^ flip) & 0xff;
            if (currentByte != 0) {
                // Caps any hit that falls in the padding bits past width.
                return Math.min((byteIndex * 8) + leadingZeros[currentByte], width);
            }
        }

        return width;
    }

    private static boolean isUniform(ByteSpan data, int offset, int count, int expectedValue) {
        for (int i = 0; i < count; i++) {
            if (data.get(offset + i) != expectedValue) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param data        Reference row data
     * @param width       Width of line (pixels)
     * @param pos         Position of the current changing element, or -1 at the start of the row
     * @param color       Color to scan for
     * @param edgeResults Output array [first edge, second edge]
     */
    private static void findEdges(ByteSpan data, int width, int pos, boolean color, int[] edgeResults) {
        // A pos of -1 stands left of the row and counts as set. On return, edges[0] is b1, the
        // first change after pos to a pixel of value !color, and edges[1] is b2, the next pixel
        // back at color. Both are width when there is no b1.
        boolean currentColor = (pos < 0) ?
                true :
                (data.get(pos / 8) & (1 << (7 - (pos % 8)))) != 0;

        pos = findNextChange(data, width, pos + 1, !currentColor);
        if (pos < width) {
            // The first change lands on a pixel of value color, which cannot be b1, so one more
            // change is skipped.
            if (currentColor == !color) {
                pos = findNextChange(data, width, pos + 1, currentColor);
                currentColor = !currentColor;
            }
            if (pos < width) {
                edgeResults[0] = pos;
                edgeResults[1] = findNextChange(data, width, edgeResults[0] + 1, currentColor);
                return;
            }
        }

        edgeResults[0] = width;
        edgeResults[1] = width;
    }

    private static void fillRow(ByteChunk row, int value) {
        for (int i = 0; i < row.size(); i++) {
            row.set(i, value);
        }
    }

    /**
     * Clears bits [startX, stopX). Subtracting a mask clears a bit only if it is set, so every bit
     * in the range must still be set; rows are filled with 0xFF before decoding. For example,
     * 5..19 clears bits 5-7 of byte 0, zeroes byte 1 and clears bits 0-2 of byte 2.
     */
    private static void clearRange(ByteChunk row, int width, int startX, int stopX) {
        // An a0 of -1 clamps to column 0.
        startX = Math.max(startX, 0);
        stopX = IntMath.clamp(stopX, 0, width);
        if (startX >= stopX) {
            return;
        }

        int startByte = startX / 8;
        int stopByte = (stopX - 1) / 8;
        if (startByte == stopByte) {
            for (int i = startX % 8; i <= (stopX - 1) % 8; i++) {
                int bitMask = 1 << (7 - i);
                row.set(startByte, row.get(startByte) - bitMask);
            }
        } else {
            for (int i = startX % 8; i < 8; i++) {
                int bitMask = 1 << (7 - i);
                row.set(startByte, row.get(startByte) - bitMask);
            }
            for (int i = 0; i <= (stopX - 1) % 8; i++) {
                int bitMask = 1 << (7 - i);
                row.set(stopByte, row.get(stopByte) - bitMask);
            }
            if (stopByte > startByte + 1) {
                for (int i = startByte + 1; i < stopByte; i++) {
                    row.set(i, 0);
                }
            }
        }
    }

    /**
     * @param data Encoded input data
     * @param pos  [IN/OUT] Bit position into input data. Gets advanced by one.
     * @return Bit value
     */
    static boolean readBit(ByteSpan data, int[] pos) {
        // Reads most significant bit first. There is no bounds check; callers compare against
        // rowBits first.
        int bitIdx = pos[0]++;
        int byteIdx = bitIdx / 8;
        return (data.get(byteIdx) & (1 << (7 - (bitIdx % 8)))) != 0;
    }

    /**
     * @param table Huffman code table
     * @param data  Encoded input data
     * @param pos   [IN/OUT] Position to read from input data. Gets updated.
     * @return Decoded run length. Or {@code -1} if no code matched or we've reached the end of the
     *         input data.
     */
    private static int decodeCode(int[] table, ByteSpan data, int[] pos) {
        // Codes match by value at their own length, so bits 1,0,1 give 5, which is compared only
        // with length-3 entries.
        int maxBit = rowBits(data);

        int codeAccum = 0;
        int idx = 0;

        while (true) {
            int numEntries = table[idx++];
            // The sentinel is tested before each bit is read, so a failed lookup has consumed one
            // bit per level.
            if (numEntries == 0xff) {
                return -1;
            }
            if (pos[0] >= maxBit) {
                return -1;
            }
            codeAccum <<= 1;
            if ((data.get(pos[0] / 8) & (1 << (7 - (pos[0] % 8)))) != 0) {
                codeAccum += 1;
            }
            pos[0] += 1;
            for (int i = 0; i < numEntries; ++i) {
                if (table[idx + i * 3] == codeAccum) {
                    return table[idx + i * 3 + 1] + (table[idx + i * 3 + 2] * 256);
                }
            }
            idx += numEntries * 3;
        }
    }

    /**
     * Decode a 2D row.
     *
     * @param data  Encoded input data
     * @param pos   [IN/OUT] Current position to read from input data. Gets updated by this
     *              function.
     * @param row   Decoded row of image data
     * @param ref   Decoded row of reference image data (used while decoding 2D rows)
     * @param width Width of decoded line (pixels)
     */
    static void decodeRow(ByteSpan data, int[] pos, ByteChunk row, ByteSpan ref, int width) {
        // The row starts with a0 at -1 and color true (white, set bits). color is the color of the
        // run starting at a0.
        int a0 = -1;
        boolean color = true;
        int maxBit = rowBits(data);
        int[] edges = new int[2];

        while (pos[0] < maxBit) {
            findEdges(ref, width, a0, color, edges);
            int b1 = edges[0];
            int b2 = edges[1];

            // Mode prefixes as read below: 1 is V(0), 01x is V(±1), 001 is horizontal, 0001 is
            // pass, 00001x is V(±2) and 000001x is V(±3). An x of 1 means a positive offset.
            int vertDelta = 0;
            boolean firstBit;

            // A leading one bit is V(0).
            if (!readBit(data, pos)) {
                if (pos[0] >= maxBit) {
                    return;
                }
                firstBit = readBit(data, pos);
                if (pos[0] >= maxBit) {
                    return;
                }
                boolean secondBit = readBit(data, pos);
                if (firstBit) {
                    vertDelta = secondBit ? 1 : -1;
                } else if (secondBit) {
                    // Horizontal mode
                    int code1 = 0;
                    int code2;

                    // Makeup codes of 64 or more are summed with the codes that follow. A -1 from
                    // a failed lookup also ends the loop.
                    do {
                        code2 = decodeCode(color ? whiteRunTable : blackRunTable, data, pos);
                        code1 += code2;
                    } while (code2 >= 64);

                    // At row start a0 is -1, so adding one measures the first run from column 0; a
                    // first code of 5 puts a0 at 5.
                    if (a0 < 0) {
                        ++code1;
                    }
                    if (code1 < 0) {
                        return;
                    }

                    int run1 = a0 + code1;
                    // Only black runs touch the row, which starts all white.
                    if (!color) {
                        clearRange(row, width, a0, run1);
                    }
                    a0 = run1;
                    code1 = 0;

                    do {
                        code2 = decodeCode(color ? blackRunTable : whiteRunTable, data, pos);
                        code1 += code2;
                    } while (code2 >= 64);

                    if (code1 < 0) {
                        return;
                    }
                    int run2 = a0 + code1;
                    if (color) {
                        clearRange(row, width, a0, run2);
                    }
                    a0 = run2;
                    // Two runs leave color unchanged for the next mode.
                    if (a0 >= width) {
                        return;
                    }
                    continue;
                } else {
                    if (pos[0] >= maxBit) {
                        return;
                    }
                    if (readBit(data, pos)) { // Pass mode
                        // In pass mode a0 moves to b2 without changing color.
                        if (!color) {
                            clearRange(row, width, a0, b2);
                        }
                        if (b2 >= width) {
                            return;
                        }
                        a0 = b2;
                        continue;
                    } // V(-2) or V(+2)

                    if (pos[0] >= maxBit) {
                        return;
                    }
                    firstBit = readBit(data, pos);
                    if (pos[0] >= maxBit) {
                        return;
                    }
                    boolean nextBit = readBit(data, pos);
                    if (firstBit) {
                        vertDelta = nextBit ? 2 : -2;
                    } else if (nextBit) {
                        if (pos[0] >= maxBit) {
                            return;
                        }
                        vertDelta = readBit(data, pos) ? 3 : -3;
                    } else {
                        if (pos[0] >= maxBit) {
                            return;
                        }
                        if (readBit(data, pos)) {
                            // Seven zeros followed by a one skip three more bits, and the same row
                            // continues.
                            pos[0] += 3;
                            continue;
                        }
                        // Seven zeros read plus five skipped make twelve bits, the length of an
                        // EOL, and the row ends.
                        pos[0] += 5;
                        return;
                    }
                }
            }

            // x1 = b1 + vertical_delta.
            int x1 = b1 + vertDelta;

            // Filling up to x1 with the current color completes the run a0..x1.
            if (!color) {
                clearRange(row, width, a0, x1);
            }

            if (x1 >= width) {
                return;
            }

            // a0 must move strictly right; a change at or left of it ends the row.
            if (a0 >= x1) {
                return;
            }

            a0 = x1;
            color = !color;
        }
    }

    /**
     * Skip an EOL code (at least 11 zero bits followed by a one bit). If fewer zero bits
     * precede the next one bit, the position is left unchanged.
     *
     * @param data  Encoded input data
     * @param pos   [IN/OUT] Bit position into input data. Gets advanced past the EOL code.
     */
    static void skipEol(ByteSpan data, int[] pos) {
        // For example, 11 zeros then a one advance pos by 12, while 10 zeros then a one restore
        // it. Input of only zeros leaves pos at the end.
        int maxBit = rowBits(data);
        int startPos = pos[0];
        while (pos[0] < maxBit) {
            if (!readBit(data, pos)) {
                continue;
            }
            // pos - startPos counts the zeros plus the one bit.
            if (pos[0] - startPos <= 11) {
                pos[0] = startPos;
            }
            return;
        }
    }

    /**
     * Decode a 1D (run-length) row.
     *
     * @param data  Encoded input data
     * @param pos   [IN/OUT] Current position to read from input data. Gets updated by
     *              this function.
     * @param row   Decoded row of image data
     * @param width Width of decoded line (pixels)
     */
    static void decodeRunRow(ByteSpan data, int[] pos, ByteChunk row, int width) {
        // Starts white at column 0, alternates colors after each complete run and stops at width.
        int maxBit = rowBits(data);

        boolean color = true;
        int finalPos = 0;

        while (pos[0] < maxBit) {
            int code1 = 0;
            int code2;

            do {
                // Makeup codes (>= 64) are followed by more codes of the same color.
                int[] huffTable = color ? whiteRunTable : blackRunTable;
                if ((code2 = decodeCode(huffTable, data, pos)) < 0) {
                    // Skip to just past the next one bit.
                    while (pos[0] < maxBit) {
                        if (readBit(data, pos)) {
                            return;
                        }
                    }
                    return;
                }
                code1 += code2;
            } while (code2 >= 64);

            if (!color) {
                // Black runs clear bits in the all-white row.
                clearRange(row, width, finalPos, finalPos + code1);
            }

            finalPos += code1;

            if (finalPos >= width) {
                return;
            }

            color = !color;
        }
    }

    /**
     * Row-by-row reader. Rows use set bits for white unless invert is on.
     */
    static final class Group4Decoder extends ScanlineDecoder {

        private final ByteSpan source;
        private final int fillMode;
        private final int[] position;
        private final boolean skipEolAfter;
        private final boolean invert;
        private final byte[] row;
        private final byte[] previousRow;
        /**
         * Not final: a set bit in the padding before a byte boundary, or an EOL, turns alignment off
         * for all later rows.
         */
        private boolean alignToByte;

        Group4Decoder(ByteSpan data, int width, int height, int fillMode, boolean skipEolAfter,
                      boolean alignToByte, boolean invert) {
            super(width, height, width, height, colorMode, bitsPerPixel, Dimensions.rowLength(width, colorMode, bitsPerPixel));
            this.position = new int[1];
            this.fillMode = fillMode;
            this.alignToByte = alignToByte;
            this.skipEolAfter = skipEolAfter;
            this.invert = invert;
            this.source = data;
            row = new byte[outputRowBytes];
            previousRow = new byte[outputRowBytes];
        }

        @Override
        protected boolean reset() {
            // Resets the reference to all white and the read position to the start of input.
            Arrays.fill(previousRow, (byte) 0xFF);
            position[0] = 0;
            return true;
        }

        @Override
        protected ByteChunk readRow() {
            int maxBit = rowBits(source);

            // An EOL before a row is optional; a run of fewer than 11 zeros is left in place. Data
            // with EOLs has its fill bits before them, so an EOL turns alignment off.
            int start = position[0];
            skipEol(source, position);
            if (position[0] > start) {
                alignToByte = false;
            }

            if (position[0] >= maxBit) {
                return ByteChunk.EMPTY;
            }

            Arrays.fill(row, (byte) 0xFF);

            var targetRow = ByteChunk.of(row);
            var previousRow = ByteSpan.of(this.previousRow);

            if (fillMode < 0) {
                decodeRow(source, position, targetRow, previousRow, width);
                // A 2-D row needs the decoded row as the next reference.
                System.arraycopy(row, 0, this.previousRow, 0, outputRowBytes);
            } else if (fillMode == 0) {
                // Pure 1-D rows never use a reference, so previousRow is not updated.
                decodeRunRow(source, position, targetRow, width);
            } else {
                // The tag bit selects 1-D when it is 1 and 2-D when it is 0.
                if (readBit(source, position)) {
                    decodeRunRow(source, position, targetRow, width);
                } else {
                    decodeRow(source, position, targetRow, previousRow, width);
                }
                System.arraycopy(row, 0, this.previousRow, 0, outputRowBytes);
            }

            if (skipEolAfter) {
                skipEol(source, position);
            }

            // Align the current position to the byte boundary.
            if (alignToByte && position[0] < maxBit) {
                int idx = position[0];
                // For example, position 13 rounds up to 16.
                int finalIdx = (position[0] + 7) & ~7;
                while (alignToByte && idx < finalIdx) {
                    if ((source.get(idx / 8) & (1 << (7 - (idx % 8)))) != 0) {
                        alignToByte = false;
                    } else {
                        ++idx;
                    }
                }
                if (alignToByte) {
                    position[0] = finalIdx;
                }
            }

            // Done after the reference copy, so the next 2-D row is decoded against uninverted
            // bits.
            if (invert) {
                invertRow();
            }

            return ByteChunk.of(row);
        }

        @Override
        public int bytesConsumed() {
            // Bits round up to bytes. The result is capped because decoding can step past the end,
            // as with the five-bit skip after an EOL.
            return Math.min((position[0] + 7) / 8, source.getLength());
        }

        private void invertRow() {
            for (int i = 0; i < row.length; ++i) {
                row[i] = (byte)~row[i];
            }
        }
    }
}
