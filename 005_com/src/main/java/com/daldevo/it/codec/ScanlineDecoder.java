package com.daldevo.it.codec;

import java.util.function.BooleanSupplier;

/**
 * Base of the row-by-row (scanline) decoders: Flate and predictor streams, CCITT fax and
 * PackBits. Rows are decoded forward only and the last one is kept; asking for an earlier row
 * rewinds to the start and decodes forward again.
 *
 * <p>A subclass supplies {@link #reset()} (rewind to the first row), {@link #readRow()} (decode
 * the next row) and {@link #bytesConsumed()} (input read so far).
 */
public abstract class ScanlineDecoder implements AutoCloseable {

    /** Size of the encoded image. */
    protected int width;
    protected int height;
    /** Size of the decoded image. */
    protected int columns;
    protected int rows;
    protected int componentCount;
    protected int sourceBitsPerComponent;
    protected int outputBitsPerComponent;
    /** Bytes in one decoded row. */
    protected int outputRowBytes;

    /** Index of the row that the next {@link #readRow()} gives; -1 before the first rewind. */
    private int nextRow = -1;
    private ByteSpan lastRow = ByteSpan.EMPTY;

    /** For subclasses that set the fields themselves. */
    protected ScanlineDecoder() {
    }

    protected ScanlineDecoder(int origWidth, int origHeight, int outWidth, int outHeight,
                           int components, int bitsPerComponent, int pitch) {
        width = origWidth;
        height = origHeight;
        columns = outWidth;
        rows = outHeight;
        componentCount = components;
        sourceBitsPerComponent = bitsPerComponent;
        outputBitsPerComponent = bitsPerComponent;
        outputRowBytes = pitch;
    }

    /** Restarts decoding at the first row; false when the input cannot be read. */
    protected abstract boolean reset();

    /** Decodes the next row, or returns an empty chunk when the input has run out. */
    protected abstract ByteChunk readRow();

    /** Input bytes read so far. */
    public abstract int bytesConsumed();

    public int getWidth() {
        return columns;
    }

    public int getHeight() {
        return rows;
    }

    public int getComponents() {
        return componentCount;
    }

    public int getBitsPerComponent() {
        return outputBitsPerComponent;
    }

    /**
     * Row {@code line}, decoded. Asking again for the last row returns it without decoding; an
     * earlier row rewinds. The view stays valid until the next call.
     *
     * @return the row, or an empty view when it cannot be decoded
     */
    public ByteSpan getRow(int line) {
        if (nextRow >= 0 && line == nextRow - 1) {
            return lastRow;
        }
        skipToRow(line, null);
        if (nextRow != line) {
            return ByteSpan.EMPTY;
        }
        lastRow = readRow().asSpan();
        nextRow++;
        return lastRow;
    }

    /**
     * Decodes forward until row {@code line} is next, rewinding first when it lies behind.
     *
     * @param pause asked after each row whether to stop early, or null to run to the row
     * @return true when decoding paused before reaching the row
     */
    public boolean skipToRow(int line, BooleanSupplier pause) {
        if (nextRow >= 0 && (line == nextRow || line == nextRow - 1)) {
            return false;
        }
        if (nextRow < 0 || line < nextRow) {
            lastRow = ByteSpan.EMPTY;
            nextRow = 0;
            if (!reset()) {
                nextRow = -1;
                return false;
            }
        }
        while (nextRow < line) {
            lastRow = readRow().asSpan();
            nextRow++;
            if (pause != null && pause.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** Input bytes read so far, as {@link #bytesConsumed()}. */
    public int getSourceOffset() {
        return bytesConsumed();
    }

    /** Releases the decoder's resources; the base holds none. */
    @Override
    public void close() {
    }
}
