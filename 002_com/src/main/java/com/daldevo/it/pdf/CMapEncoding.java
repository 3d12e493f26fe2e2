package com.daldevo.it.pdf;

/**
 * Big-endian, variable-width integer helpers.
 */
public final class CMapEncoding {
    private static final PdfKey rootName = PdfKey.of("Root");
    private static final PdfKey infoName = PdfKey.of("Info");
    private static final PdfKey idName = PdfKey.of("ID");

    /**
     * Minimum bytes needed to represent {@code value} in big-endian, at least {@code minBytes}.
     *
     * @param value integer to measure
     * @param minBytes minimum byte count
     * @return at least {@code minBytes}; never grows past 8 on its own
     */
    static int byteCount(long value, int minBytes) {
        int bytes = minBytes;
        // Counts upward from minBytes until no set bits remain above that width, e.g. 0x1234 with
        // minBytes 1 gives 2. The cap at 8 matters because a long shift by 64 acts as a shift by
        // 0.
        while (bytes < 8 && (value >>> (bytes * 8)) != 0) {
            bytes++;
        }
        return bytes;
    }

    /**
     * Writes three big-endian fields of the given widths one after another, starting at {@code offset}.
     */
    static void writeHeader(
            byte[] combined,
            int offset,
            int rootObjectNum,
            long rootGenerationNum,
            long documentId,
            int rootObjectWidth,
            int rootGenerationWidth,
            int docIdWidth) {
        writeBytes(combined, offset, rootObjectNum, rootObjectWidth);
        writeBytes(combined, offset + rootObjectWidth, rootGenerationNum, rootGenerationWidth);
        writeBytes(combined, offset + rootObjectWidth + rootGenerationWidth, documentId, docIdWidth);
    }

    private static void writeBytes(byte[] buffer, int offset, long value, int width) {
        for (int b = 0; b < width; b++) {
            // Most significant byte first. High bytes that do not fit in width are dropped, e.g.
            // 0x0102 at width 3 writes 00 01 02.
            buffer[offset + b] = (byte) (value >>> (8 * (width - 1 - b)));
        }
    }
}
