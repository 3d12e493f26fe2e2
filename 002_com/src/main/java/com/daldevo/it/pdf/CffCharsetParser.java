/*
 * Extracts from raw CFF bytes the set of CIDs a CID-keyed font defines, and reads the glyph count
 * from an sfnt maxp table. cidCharset skips the header and Name INDEX, scans the first Top DICT
 * for the ROS marker and the charset and CharStrings offsets, counts glyphs from the CharStrings
 * INDEX, then decodes the charset into a BitSet. Bad or truncated data ends in
 * IllegalArgumentException.
 */
package com.daldevo.it.pdf;

import java.util.BitSet;

final class CffCharsetParser {

    /**
     * Throws unless the Top DICT has ROS plus charset and CharStrings offsets; charset offsets 0
     * to 2 name predefined CFF charsets rather than a table in the font, so they are rejected.
     */
    static BitSet cidCharset(byte[] font) {
        if (font.length < 4) throw new IllegalArgumentException("not CFF");
        // skip the header and the Name INDEX, then locate the Top DICT data
        int pos = indexEnd(font, font[2] & 0xFF);
        int[] topDict = indexDataRange(font, pos);

        int charsetOffset = -1;
        int charStringsOffset = -1;
        boolean cidKeyed = false;
        // Operands past the 48th are dropped, not stored.
        long[] operands = new long[48];
        int operandCount = 0;
        int p = topDict[0];
        final int end = topDict[1];
        while (p < end) {
            int b0 = font[p] & 0xFF;
            if (b0 <= 21) {
                int op = b0;
                p++;
                // Escape byte 12 folds the next byte into 1200 + b, so the pair 12 30 becomes
                // 1230.
                if (op == 12) {
                    checkRange(p, 1, end);
                    op = 1200 + (font[p++] & 0xFF);
                }
                // 12 30 = ROS, 15 = charset, 17 = CharStrings
                if (op == 1230) {
                    cidKeyed = true;
                } else if (op == 15 && operandCount > 0) {
                    charsetOffset = (int) operands[operandCount - 1];
                } else if (op == 17 && operandCount > 0) {
                    charStringsOffset = (int) operands[operandCount - 1];
                }
                // Cleared after every operator, even ignored ones, so stale operands never reach
                // the next one.
                operandCount = 0;
            } else {
                long v;
                if (b0 == 28) {
                    checkRange(p, 3, end);
                    v = (short) (((font[p + 1] & 0xFF) << 8) | (font[p + 2] & 0xFF));
                    p += 3;
                } else if (b0 == 29) {
                    checkRange(p, 5, end);
                    v = ((font[p + 1] & 0xFF) << 24) | ((font[p + 2] & 0xFF) << 16)
                            | ((font[p + 3] & 0xFF) << 8) | (font[p + 4] & 0xFF);
                    p += 5;
                } else if (b0 == 30) {
                    // A real number is skipped up to the byte holding the 0xF end nibble, and its
                    // value is kept as 0.
                    p++;
                    while (p < end) {
                        int nibbles = font[p++] & 0xFF;
                        if ((nibbles & 0x0F) == 0xF || (nibbles >> 4) == 0xF) break;
                    }
                    v = 0;
                } else if (b0 >= 32 && b0 <= 246) {
                    v = b0 - 139;
                    p++;
                } else if (b0 >= 247 && b0 <= 250) {
                    checkRange(p, 2, end);
                    // E.g. bytes 247 0 give 108; bytes 250 255 give 3*256+255+108 = 1131.
                    v = (b0 - 247) * 256L + (font[p + 1] & 0xFF) + 108;
                    p += 2;
                } else if (b0 >= 251 && b0 <= 254) {
                    checkRange(p, 2, end);
                    v = -(b0 - 251) * 256L - (font[p + 1] & 0xFF) - 108;
                    p += 2;
                } else {
                    // Bytes 22-27, 31 and 255 match no operand form.
                    throw new IllegalArgumentException("bad DICT byte");
                }
                if (operandCount < operands.length) operands[operandCount++] = v;
            }
        }
        if (!cidKeyed || charsetOffset <= 2 || charStringsOffset <= 0) {
            throw new IllegalArgumentException("not a CID-keyed CFF with a custom charset");
        }

        int nGlyphs = readUInt16(font, charStringsOffset);
        BitSet cids = new BitSet();
        // Glyph 0 is absent from the charset and always maps to CID 0.
        cids.set(0);
        int cp = charsetOffset;
        checkRange(cp, 1, font.length);
        int format = font[cp++] & 0xFF;
        int glyph = 1;
        // A format 1 or 2 range may run past nGlyphs; all its CIDs are set before the loop stops.
        while (glyph < nGlyphs) {
            if (format == 0) {
                cids.set(readUInt16(font, cp));
                cp += 2;
                glyph++;
            } else if (format == 1 || format == 2) {
                checkRange(cp, format == 1 ? 3 : 4, font.length);
                int first = readUInt16(font, cp);
                int nLeft = format == 1 ? (font[cp + 2] & 0xFF) : readUInt16(font, cp + 2);
                cp += format == 1 ? 3 : 4;
                // Inclusive range: first 100 with nLeft 2 sets CIDs 100 to 102 and advances glyph
                // by 3.
                cids.set(first, first + nLeft + 1);
                glyph += nLeft + 1;
            } else {
                throw new IllegalArgumentException("bad charset format");
            }
        }
        return cids;
    }

    /**
     * Returns maxp numGlyphs, read 4 bytes into that table, which is found through 16-byte table
     * records starting at offset 12; returns -1 if the data is short or has no maxp record.
     */
    static int getNumGlyphs(byte[] data) {
        if (data.length < 12) return -1;
        int numTables = readUInt16(data, 4);
        for (int i = 0; i < numTables; i++) {
            int rec = 12 + i * 16;
            if (rec + 16 > data.length) return -1;
            if (data[rec] == 'm' && data[rec + 1] == 'a'
                    && data[rec + 2] == 'x' && data[rec + 3] == 'p') {
                long off = ((long) readUInt16(data, rec + 8) << 16) | readUInt16(data, rec + 10);
                if (off + 6 > data.length) return -1;
                return readUInt16(data, (int) off + 4);
            }
        }
        return -1;
    }

    /**
     * Data length is the last 1-based offset minus 1: count 1, offSize 1, offsets 1 and 5 give
     * pos+3+2+4 = pos+9.
     */
    private static int indexEnd(byte[] d, int pos) {
        int count = readUInt16(d, pos);
        if (count == 0) return pos + 2;
        checkRange(pos, 3, d.length);
        int offSize = d[pos + 2] & 0xFF;
        if (offSize < 1 || offSize > 4) throw new IllegalArgumentException("bad INDEX offSize");
        int lastOffset = readBigEndian(d, pos + 3 + count * offSize, offSize);
        if (lastOffset < 1) throw new IllegalArgumentException("bad INDEX offset");
        return pos + 3 + (count + 1) * offSize + lastOffset - 1;
    }

    private static int[] indexDataRange(byte[] d, int pos) {
        int count = readUInt16(d, pos);
        if (count == 0) throw new IllegalArgumentException("empty INDEX");
        checkRange(pos, 3, d.length);
        int offSize = d[pos + 2] & 0xFF;
        if (offSize < 1 || offSize > 4) throw new IllegalArgumentException("bad INDEX offSize");
        int offsetArray = pos + 3;
        // One byte before the data, so adding a 1-based offset yields an absolute index.
        int dataStart = offsetArray + (count + 1) * offSize - 1;
        int s = readBigEndian(d, offsetArray, offSize);
        int e = readBigEndian(d, offsetArray + offSize, offSize);
        if (s < 1 || e < s || (long) dataStart + e > d.length) {
            throw new IllegalArgumentException("bad INDEX offset");
        }
        return new int[] {dataStart + s, dataStart + e};
    }

    private static void checkRange(int pos, int len, int limit) {
        // Written as pos > limit - len so pos + len cannot overflow.
        if (pos < 0 || len < 0 || pos > limit - len) {
            throw new IllegalArgumentException("truncated CFF data");
        }
    }

    /**
     * With n = 4 a set top bit yields a negative int, which the callers' offset checks reject.
     */
    private static int readBigEndian(byte[] d, int pos, int n) {
        checkRange(pos, n, d.length);
        int v = 0;
        for (int i = 0; i < n; i++) v = (v << 8) | (d[pos + i] & 0xFF);
        return v;
    }

    private static int readUInt16(byte[] d, int pos) {
        checkRange(pos, 2, d.length);
        return ((d[pos] & 0xFF) << 8) | (d[pos + 1] & 0xFF);
    }

    private CffCharsetParser() {
    }
}
