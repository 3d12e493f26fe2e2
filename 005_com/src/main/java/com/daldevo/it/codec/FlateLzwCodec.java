/*
 * Decompresses Flate (through java.util.zip's Inflater) or LZW image data, reverses a TIFF
 * horizontal-difference or PNG row predictor, and compresses data with Deflater. decodeImage runs
 * in one pass: decodeLzw or inflateAll produce the whole output, then undoDiffRows or
 * unfilterImage undo the predictor. createStream instead returns an InflateStream or
 * PredictedStream, which pull one row at a time from a FlateInflater created in reset. A
 * per-thread level set through withLevel is read by the one-argument encode.
 */
package com.daldevo.it.codec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Flate and LZW decoding of image data, with TIFF and PNG predictors.
 */
public final class FlateLzwCodec {
    /** Upper bound for decoded output. */
    private static final long OUTPUT_LIMIT = 1073741824L;

    private FlateLzwCodec() {}

    /**
     * Creates a streaming decoder for the given input and predictor configuration. The result is owned
     * by the caller and must be closed when no longer in use.
     *
     * @param predictor predictor value (2 = TIFF horizontal difference, &gt;=10 = PNG, anything else =
     *     none)
     * @param predictorColors colors used by the predictor
     * @param predictorColumns columns used by the predictor
     * @param predictorBpc bits per component used by the predictor. If any predictor parameter is 0,
     *     the decoder's own columns, colors and bits per component are used instead.
     */
    public static ScanlineDecoder createStream(
            ByteSpan data,
            int width, int height,
            int colors, int bitsPerComponent,
            int predictor, int predictorColors, int predictorColumns, int predictorBpc) {
        // Values 0, 1 and every other value except 2 and those from 10 up map to NONE, so they get
        // the plain inflating stream.
        Predictor predictorKind = predictorOf(predictor);
        if (predictorKind == Predictor.NONE) {
            return new InflateStream(data, width, height, colors, bitsPerComponent);
        }
        return new PredictedStream(data,
                width, height,
                colors, bitsPerComponent,
                predictorKind, predictorColors, predictorColumns, predictorBpc);
    }

    /**
     * Decodes LZW- or Flate-compressed image data and undoes the predictor.
     * The result also carries the number of input bytes consumed, or -1 when the predictor
     * could not be applied.
     */
    public static DecodeResult decodeImage(
            boolean isLzw,
            ByteSpan data, boolean earlyChange,
            int predictor, int colors, int bitsPerComponent, int columns,
            int sizeHint) {
        Predictor kind = predictorOf(predictor);
        byte[] decoded;
        int consumed;
        if (isLzw) {
            // LZW output is capped at OUTPUT_LIMIT, 2^30 bytes; past that the decoder stops and
            // keeps what it has. A null result (a corrupt start or no output at all) becomes empty
            // data with -1.
            DecodeResult result = decodeLzw(data, earlyChange, (int) OUTPUT_LIMIT);
            if (result == null) {
                return new DecodeResult(new byte[0], -1);
            }
            decoded = result.getData();
            consumed = result.getBytesConsumed();
        } else {
            // inflateAll has no failure result; corrupt or truncated data yields whatever was
            // inflated before the error, with the input byte count read so far.
            DecodeResult result = inflateAll(data, sizeHint);
            decoded = result.getData();
            consumed = result.getBytesConsumed();
        }
        switch (kind) {
            case NONE:
                return new DecodeResult(decoded, consumed);
            case FLATE:
                // A false result leaves the decoded bytes untouched, because undoDiffRows returns
                // before touching any row when no row length can be computed.
                boolean ok = undoDiffRows(colors, bitsPerComponent, columns, ByteChunk.of(decoded));
                return new DecodeResult(decoded, ok ? consumed : -1);
            case PNG:
                // unfilterImage writes into a new array, so on failure the still-filtered bytes
                // are returned with -1.
                byte[] out = unfilterImage(colors, bitsPerComponent, columns, ByteSpan.of(decoded));
                if (out == null) {
                    return new DecodeResult(decoded, -1);
                }
                return new DecodeResult(out, consumed);
        }
        // The switch has a case for every Predictor constant, so this throw only satisfies the
        // compiler's need for a return or throw.
        throw Check.notReached();
    }

    /**
     * A level set by withLevel on this thread is passed on; otherwise -1, the Deflater default
     * level.
     */
    public static byte[] encode(ByteSpan data) {
        // Without withLevel the level is -1; any value set there goes straight to the Deflater
        // constructor, which rejects levels outside -1 to 9.
        Integer override = levelOverride.get();
        return encode(data, override != null ? override : -1);
    }

    /**
     * Holds null when no withLevel call is active on the thread.
     */
    private static final ThreadLocal<Integer> levelOverride = new ThreadLocal<>();

    /**
     * The given value is visible to encode on this thread only while supplier runs. The outer
     * value is restored afterwards, even when supplier throws, so nested calls unwind in order.
     */
    public static <T> T withLevel(int level, Supplier<T> supplier) {
        Integer previous = levelOverride.get();
        levelOverride.set(level);
        try {
            return supplier.get();
        } finally {
            // With no outer value the entry is removed, so later encode calls see none.
            if (previous == null) {
                levelOverride.remove();
            } else {
                levelOverride.set(previous);
            }
        }
    }

    /**
     * Compresses data in one Deflater pass into a buffer sized for the worst case; level is the
     * Deflater level.
     */
    public static byte[] encode(ByteSpan data, int level) {
        // Output capacity: the input length plus an allowance for incompressible data.
        CheckedLength capacityLength = CheckedLength.of(data.getLength())
                .add(data.getLength() / 1000)
                .add(5L * (data.getLength() >> 14) + 5L)
                .add(12L);
        // Worked example: 100000 input bytes give 100000 + 100 + (5 * 6 + 5) + 12 = 100147 bytes
        // of room, since 100000 >> 14 is 6.
        byte[] outBuffer = new byte[(int) capacityLength.value()];
        // A deflate that cannot finish in one call returns 0, and then the copy below is an empty
        // array.
        int deflatedBytes = deflate(data, outBuffer, level);
        return Arrays.copyOf(outBuffer, deflatedBytes);
    }

    private static int deflate(ByteSpan data, byte[] outBuffer, int level) {
        // A fresh Deflater per call; end in the finally block frees its native memory even if
        // deflate throws.
        Deflater deflater = new Deflater(level);
        try {
            deflater.setInput(data.toArray());
            deflater.finish();
            // Only one deflate call is made: if outBuffer is too small the stream is not finished
            // and the result is dropped.
            int deflatedBytes = deflater.deflate(outBuffer);
            if (!deflater.finished()) {
                return 0;
            }
            return deflatedBytes;
        } finally {
            deflater.end();
        }
    }

    /**
     * Wraps one Inflater for a single input: call feed, then inflate as often as needed, then
     * release. Once decoding fails, every later inflate call returns false without touching the
     * Inflater.
     */
    static final class FlateInflater {
        private final Inflater inflater = new Inflater();
        /**
         * Set on the first DataFormatException and never cleared.
         */
        private boolean failed;
        private int remaining;

        /**
         * The whole span is handed over at once; a second feed would replace any input not yet
         * read.
         */
        void feed(ByteSpan data) {
            inflater.setInput(data.toArray());
        }

        void release() {
            inflater.end();
        }

        long bytesOut() {
            // Clamped to OUTPUT_LIMIT, so past the limit before and after in inflate are equal,
            // the write counts as zero and inflate returns false.
            return Math.min(inflater.getBytesWritten(), OUTPUT_LIMIT);
        }

        int bytesIn() {
            return (int) Math.min(inflater.getBytesRead(), 4294967295L);
        }

        /** Returns unused space in the buffer passed to previous {@link #inflate} call. */
        int getRemaining() {
            return remaining;
        }

        /**
         * Attempts to fill the given buffer without growing or retaining references.
         * Space that couldn't be filled will be available from {@link #getRemaining()}.
         */
        boolean inflate(byte[] outBuffer, int offset, int length) {
            long before = bytesOut();
            // No inflate call after a failure or after the stream has ended.
            boolean ok = !failed && !inflater.finished();
            if (ok) {
                try {
                    inflater.inflate(outBuffer, offset, length);
                    // Success means more may follow; reaching the end of the stream or needing a
                    // preset dictionary both report false, though the bytes written in this call
                    // still count.
                    ok = !inflater.finished() && !inflater.needsDictionary();
                } catch (DataFormatException e) {
                    failed = true;
                    ok = false;
                }
            }
            long after = bytesOut();
            Check.checkGe(after, before);
            // The bytes written are taken from the Inflater's running total, not from inflate's
            // return value.
            int written = (int) (after - before);
            // Zeroes the unfilled tail so a caller reading the whole buffer sees zeros, not bytes
            // left from an earlier row.
            Arrays.fill(outBuffer, offset + written, offset + length, (byte) 0);
            remaining = length - written;
            // A call that produced nothing reports false even if the stream isn't finished, so the
            // loop in inflateAll always ends.
            if (written == 0) {
                ok = false;
            }
            return ok;
        }
    }

    private static int initialBufferLength(int sizeHint, int dataLength) {
        final int maxInitialCapacity = 10000000;
        // The hint is read as unsigned, and 0 means none: with no hint and 3000 input bytes the
        // start is 6000; a hint of -1 reads as 4294967295 and is capped to 10000000.
        long initialCapacity = sizeHint != 0 ? sizeHint & 0xFFFFFFFFL : 2L * dataLength;
        return (int) Math.min(initialCapacity, maxInitialCapacity);
    }

    /**
     * Fills equal-sized buffers in turn, starting a new one only while each is filled completely
     * and more output is expected, then joins them into one exact-length array.
     */
    private static DecodeResult inflateAll(ByteSpan data, int sizeHint) {
        FlateInflater inflater = new FlateInflater();
        try {
            inflater.feed(data);
            int bufferLength = initialBufferLength(sizeHint, data.getLength());
            List<byte[]> buffers = new ArrayList<>();
            byte[] buffer = new byte[bufferLength];
            boolean more;
            int remaining;
            while (true) {
                more = inflater.inflate(buffer, 0, bufferLength);
                remaining = inflater.getRemaining();
                // grow while every buffer gets filled completely
                if (!more || remaining != 0) {
                    break;
                }
                buffers.add(buffer);
                buffer = new byte[bufferLength];
            }
            // The last buffer, whether full or partial, is always kept.
            buffers.add(buffer);
            // Total output as counted by the Inflater; it sizes the result and bounds the copies.
            int written = (int) inflater.bytesOut();
            if (buffers.size() == 1) {
                Check.checkLe(written, buffer.length);
                return new DecodeResult(Arrays.copyOf(buffer, written), inflater.bytesIn());
            }
            byte[] result = new byte[written];
            int resultIndexOut = 0;
            for (int i = 0; i < buffers.size(); ++i) {
                buffer = buffers.get(i);
                boolean partialBuffer = (i + 1 == buffers.size());
                // Worked example: buffers of 6000 and 13000 output bytes give two full buffers and
                // a last one with 5000 bytes remaining, so 6000 + 6000 + 1000 bytes are copied.
                int length = partialBuffer ? bufferLength - remaining : bufferLength;
                // Keeps the copy within written, which can be smaller than the buffers' contents
                // once bytesOut has been clamped to OUTPUT_LIMIT.
                length = Math.min(length, result.length - resultIndexOut);
                System.arraycopy(buffer, 0, result, resultIndexOut, length);
                resultIndexOut += length;
            }
            return new DecodeResult(result, inflater.bytesIn());
        } finally {
            inflater.release();
        }
    }

    /**
     * Null means decode failed: corrupt input, output that could not grow, or no output at all.
     */
    static DecodeResult decodeLzw(ByteSpan data, boolean earlyChange, int outputSize) {
        LzwDecoder lzwDecoder = new LzwDecoder(data, earlyChange, outputSize);
        if (!lzwDecoder.decode()) {
            return null;
        }
        return new DecodeResult(lzwDecoder.getOutput(), lzwDecoder.bytesUsed());
    }

    /** Decodes LZW-compressed data into an output buffer bounded by a maximum size. */
    static final class LzwDecoder {
        private static final int NO_CODE = -1;
        private final byte[] input;
        private byte[] output = new byte[0];
        private int bitPos;
        private int outCount;
        private int stackTop;
        /**
         * Holds one code's expansion, last byte first; expandCode stops adding once it is full, so
         * longer expansions come out cut short.
         */
        private final byte[] stack = new byte[4000];
        private final int earlyChange;
        private int codeSize = 9;
        private int tableSize;
        /**
         * Entry i stands for code 258 + i and packs the previous code in the high 16 bits and the
         * appended byte in the low 8.
         */
        private final int[] table = new int[5021];
        private final int maxOutput;

        LzwDecoder(ByteSpan data, boolean earlyChange, int maxOutput) {
            this.input = data.toArray();
            // Stored as 0 or 1 so it can be added to tableSize in the code-width tests, making
            // every width change happen one entry sooner.
            this.earlyChange = earlyChange ? 1 : 0;
            this.maxOutput = maxOutput;
        }

        int bytesUsed() {
            // Rounds the bits read up to whole bytes, e.g. 19 bits give 3 bytes.
            return (bitPos + 7) / 8;
        }

        byte[] getOutput() {
            return Arrays.copyOf(output, outCount);
        }

        private void addEntry(int prev, int value) {
            // Once the table holds this many entries, new entries are dropped and later codes
            // can't refer to them.
            if (tableSize + earlyChange == 4094) {
                return;
            }
            table[tableSize++] = (prev << 16) | (value & 0xFF);
            // With earlyChange 0, width 10 starts once 254 entries exist, when the next code to
            // assign is 258 + 254 = 512, the first that needs 10 bits; 11 and 12 bits follow at
            // 1024 and 2048.
            if (tableSize + earlyChange == 254) {
                codeSize = 10;
            } else if (tableSize + earlyChange == 766) {
                codeSize = 11;
            } else if (tableSize + earlyChange == 1790) {
                codeSize = 12;
            }
        }

        /**
         * Walks the chain from code back to a literal, pushing one byte per step. Example: code
         * 258 holding (65 << 16) | 66 pushes 66, then the literal 65, which reads "AB" once
         * reversed.
         */
        private void expandCode(int code) {
            // Ends at a code below 258, or at one with no entry yet; that code's low byte is then
            // pushed as the final byte.
            while (code - 256 - 2 >= 0 && code - 256 - 2 < tableSize) {
                int value = table[code - 256 - 2];
                if (stackTop >= stack.length) {
                    return; // output overflow (corrupt input)
                }
                stack[stackTop++] = (byte) value; // truncate above 0xFF
                code = value >>> 16; // previous code of this entry
            }
            if (stackTop >= stack.length) {
                return; // output overflow (corrupt input)
            }
            stack[stackTop++] = (byte) code;
        }

        private boolean growOutput(int desired) {
            // The new size is the old one plus the larger of half the old size and the amount
            // needed, capped at maxOutput: 512 bytes needing one more grow to 768.
            CheckedLength minExpectedLength = CheckedLength.of(Math.max(output.length / 2, desired));
            minExpectedLength.add(output.length);
            if (!minExpectedLength.isValid()) {
                // On an invalid size the output is emptied before returning false, so no partial
                // data stays reachable.
                output = new byte[0]; // avoid accessing partial output
                return false;
            }
            output = Arrays.copyOf(output, (int) Math.min(minExpectedLength.value(), maxOutput));
            return true;
        }

        /**
         * Reads codes of codeSize bits, most significant bit first, and appends each expansion to
         * output. Returns true when at least one byte came out before end of input, the end code
         * or the output limit.
         */
        boolean decode() {
            final int clearCode = 256;
            final int eoiCode = 257;
            int prevCode = NO_CODE;
            int lastContributedByte = 0; // arbitrary initial value (not used when prevCode==NO_CODE)
            output = new byte[512];
            // Stops once fewer than codeSize bits remain; the 8L keeps the bit count of large
            // inputs from overflowing int.
            while (bitPos + codeSize <= input.length * 8L) {
                int byteIdx = bitPos / 8;
                int bitOffset = bitPos % 8;
                int code = 0;
                int bitsLeft = codeSize;
                // A code starting mid-byte takes the low 8 - bitOffset bits of this byte as its
                // high bits. For example, codeSize 9 at bitPos 9 takes 7 bits from byte 1, then
                // the top 2 bits of byte 2.
                if (bitOffset != 0) {
                    bitsLeft -= 8 - bitOffset;
                    code = (unsigned(input[byteIdx++]) & ((1 << (8 - bitOffset)) - 1)) << bitsLeft;
                }
                if (bitsLeft < 8) {
                    code |= unsigned(input[byteIdx]) >> (8 - bitsLeft);
                } else {
                    bitsLeft -= 8;
                    code |= unsigned(input[byteIdx++]) << bitsLeft;
                    if (bitsLeft != 0) {
                        code |= unsigned(input[byteIdx]) >> (8 - bitsLeft);
                    }
                }
                bitPos += codeSize;
                if (code < 256) {
                    // At the limit decoding stops without error, and the output so far is kept.
                    if (outCount >= maxOutput) {
                        break; // output would exceed the output limit
                    }
                    if (outCount >= output.length && !growOutput(outCount - output.length + 1)) {
                        return false; // output could not grow
                    }
                    // A literal is its own first byte, which the next entry or a not-yet-defined
                    // code needs.
                    lastContributedByte = code;
                    output[outCount++] = (byte) code;
                    if (prevCode != NO_CODE) {
                        addEntry(prevCode, lastContributedByte);
                    }
                    prevCode = code;
                    continue;
                }
                if (code == clearCode) {
                    // Clear resets the width and empties the table; the next code has no
                    // predecessor and so adds no entry.
                    codeSize = 9;
                    tableSize = 0;
                    prevCode = NO_CODE;
                    continue;
                }
                if (code == eoiCode) {
                    break;
                }
                if (prevCode == NO_CODE) {
                    // A table code cannot come first, or right after a clear, because there is no
                    // previous string.
                    return false; // corrupt input (first token was not a legit code)
                }
                Check.debugCheck(prevCode < clearCode || prevCode >= clearCode + 2);
                stackTop = 0;
                // A code with no entry yet is decoded as the previous code's string plus that
                // string's first byte; the byte is pushed first because the stack is output in
                // reverse.
                if (code - 258 >= tableSize) {
                    if (stackTop < stack.length) {
                        stack[stackTop++] = (byte) lastContributedByte;
                    }
                    expandCode(prevCode);
                } else {
                    expandCode(code);
                }
                // Total output size once this expansion is appended.
                CheckedLength minExpectedLength = CheckedLength.from(outCount).add(stackTop);
                if (!minExpectedLength.isValid()) {
                    return false; // overflow => data corrupt
                }
                int expectedLength = (int) minExpectedLength.value();
                // An expansion that would pass the limit is cut to the bytes that still fit, and
                // decoding then stops.
                if (expectedLength > maxOutput) {
                    int tailLength = maxOutput - outCount;
                    if (maxOutput > output.length && !growOutput(maxOutput - output.length)) {
                        return false; // output could not grow
                    }
                    for (int i = 0; i < tailLength; ++i) {
                        output[outCount + i] = stack[stackTop - i - 1];
                    }
                    outCount = maxOutput;
                    break;
                }
                if (expectedLength > output.length && !growOutput(expectedLength - output.length)) {
                    return false; // output could not grow
                }
                // Pops the stack into the output, restoring the string's order.
                for (int i = 0; i < stackTop; ++i) {
                    output[outCount + i] = stack[stackTop - i - 1];
                }
                outCount += stackTop;
                // stack[stackTop - 1] is the first byte of the string just written, kept for the
                // next entry and the next not-yet-defined code.
                lastContributedByte = unsigned(stack[stackTop - 1]);
                // Decoding ends when the previous code still has no table entry; the output so far
                // is kept.
                if (prevCode >= clearCode + 2 && prevCode - (clearCode + 2) >= tableSize) {
                    break;
                }
                // The new entry is the previous string plus the first byte of the current one.
                addEntry(prevCode, lastContributedByte);
                prevCode = code;
            }
            // A stream that decodes to nothing is treated as a failure.
            return outCount != 0;
        }
    }

    private static int sampleLeft(ByteChunk row, int columnIndex, int bytesPerPixel) {
        // The left neighbour is read from the already unfiltered output row, one pixel back;
        // pixels in the first column get 0.
        return columnIndex >= bytesPerPixel ? row.get(columnIndex - bytesPerPixel) : 0;
    }

    private static int sampleUp(ByteSpan prr, int columnIndex) {
        // An empty previous row, as for the first row, makes every upper neighbour 0.
        return prr.isEmpty() ? 0 : prr.get(columnIndex);
    }

    private static int sampleUpLeft(ByteSpan prr, int columnIndex, int bytesPerPixel) {
        return (columnIndex < bytesPerPixel || prr.isEmpty()) ? 0 : prr.get(columnIndex - bytesPerPixel);
    }

    /**
     * Returns the neighbour nearest to a + b - c, preferring a, then b, on ties. Example: a 10, b
     * 20, c 15 give an estimate of 15 and distances 5, 5, 0, so c wins.
     */
    private static int paeth(int a, int b, int c) {
        int initial = a + b - c; // initial estimate
        int da = Math.abs(initial - a);
        int db = Math.abs(initial - b);
        int dc = Math.abs(initial - c);
        if (da <= db && da <= dc) {
            return a;
        }
        return db <= dc ? b : c;
    }

    /** Decodes one row of data using the PNG prediction. */
    static void unfilter(
            ByteChunk outputRow, ByteSpan inputRow, ByteSpan previousRow,
            int rowLength, int bytesPerPixel) {
        // Each encoded row starts with its PNG filter type byte; the rest is the filtered data,
        // trimmed by rowLength.
        int filterType = inputRow.first();
        inputRow = inputRow.slice(1, rowLength);
        switch (filterType) {
            case 1:
                for (int i = 0; i < inputRow.getLength(); ++i) {
                    int left = sampleLeft(outputRow, i, bytesPerPixel);
                    outputRow.set(i, inputRow.get(i) + left);
                }
                break;
            case 2:
                for (int i = 0; i < inputRow.getLength(); ++i) {
                    int up = sampleUp(previousRow, i);
                    outputRow.set(i, inputRow.get(i) + up);
                }
                break;
            case 3:
                for (int i = 0; i < inputRow.getLength(); ++i) {
                    int left = sampleLeft(outputRow, i, bytesPerPixel);
                    int up = sampleUp(previousRow, i);
                    // Average filter: with left 100 and up 51, (100 + 51) / 2 = 75 is added.
                    outputRow.set(i, inputRow.get(i) + (left + up) / 2);
                }
                break;
            case 4:
                for (int i = 0; i < inputRow.getLength(); ++i) {
                    int left = sampleLeft(outputRow, i, bytesPerPixel);
                    int up = sampleUp(previousRow, i);
                    int upLeft = sampleUpLeft(previousRow, i, bytesPerPixel);
                    outputRow.set(i, inputRow.get(i) + paeth(left, up, upLeft));
                }
                break;
            default:
                // Type 0 and any unknown type copy the bytes unchanged.
                for (int i = 0; i < inputRow.getLength(); ++i) {
                    outputRow.set(i, inputRow.get(i));
                }
        }
    }

    private static byte[] unfilterImage(int colors, int bitsPerComponent, int columns, ByteSpan in) {
        // A row length that cannot be computed, or one of zero, fails the whole image.
        long withoutOverflow = Dimensions.checkedRowLength(bitsPerComponent, colors, columns).orElse(0L);
        if (withoutOverflow == 0) {
            return null;
        }
        int rowLength = (int) withoutOverflow;
        int inputRowLength = rowLength + /* filter-type byte */ 1;
        if (inputRowLength == 0) {
            return null;
        }
        // Counts a trailing partial row as well: rowLength 4 and 12 input bytes give (12 + 4) / 5
        // = 3 rows, with 2 bytes left over.
        int rows = (in.getLength() + rowLength) / inputRowLength;
        if (rows == 0) {
            return null;
        }
        int leftover = in.getLength() % inputRowLength;
        int length = CheckedLength.multiply(rowLength, rows);
        if (leftover != 0) {
            // Continuing the example: 4 * 3 - (5 - 2) = 9 output bytes, two full rows and one byte
            // of the third.
            length -= inputRowLength - leftover;
        }
        byte[] out = new byte[length];
        // Bytes per pixel, rounded up: three 8-bit colors give 3, one 1-bit color gives 1.
        int bytesPerPixel = ((colors * bitsPerComponent) + 7) / 8;
        int inPos = 0;
        int prevOutPos = 0;
        int outPos = 0;
        boolean hasPrior = false;
        for (int i = 0; i < rows; i++) {
            // The last row may be shorter, running to the end of the input minus its filter type
            // byte.
            int inEnd = Math.min(rowLength, in.getLength() - inPos - /* filter-type byte */ 1);
            // The previous row is read from out starting at its own offset, so each row is
            // unfiltered against the row already decoded above it.
            unfilter(ByteChunk.of(out, outPos, out.length - outPos), in.drop(inPos),
                    hasPrior ? ByteSpan.of(out, prevOutPos, out.length - prevOutPos) : ByteSpan.EMPTY,
                    inEnd, bytesPerPixel);
            inPos += inEnd + /* filter-type byte */ 1;
            prevOutPos = outPos;
            hasPrior = true;
            outPos += inEnd;
        }
        return out;
    }

    static void undoHorizontalDiff(ByteChunk row, int bitsPerComponent, int colors, int columns) {
        // For 1-, 2- and 4-bit samples, MSB first, each sample adds the already decoded sample of
        // its colour one pixel before it, modulo 2^bits; the first pixel is kept.
        if (bitsPerComponent < 8) {
            // Bounded by the row's real length in bits, so a short final row is not read past its
            // end.
            int exclusiveEnd = Math.min(bitsPerComponent * colors * columns, row.getLength() * 8);
            int mask = (1 << bitsPerComponent) - 1;
            for (int i = bitsPerComponent * colors; i < exclusiveEnd; i += bitsPerComponent) {
                int i0 = i - bitsPerComponent * colors;
                // Shift that brings the sample at bit i down to the low bits. Example: 4-bit gray
                // at i = 4 is byte 0's low nibble (shift 0), and its left neighbour at i0 = 0 is
                // the high nibble (shift 4).
                int i1Shift = 8 - bitsPerComponent - i % 8;
                int sum = (row.get(i / 8) >> i1Shift) + (row.get(i0 / 8) >> (8 - bitsPerComponent - i0 % 8));
                row.set(i / 8, row.get(i / 8) & ~(mask << i1Shift) | (sum & mask) << i1Shift);
            }
            return;
        }
        // Bytes per whole pixel, so each value adds the matching byte of the pixel before it.
        int bytesPerSample = (bitsPerComponent * colors) / 8;
        if (bitsPerComponent == 16) {
            // 16-bit samples are big-endian pairs added modulo 65536.
            for (int i = bytesPerSample; i + 1 < row.getLength(); i += 2) {
                int sampleSum = ((row.get(i - bytesPerSample) << 8) | row.get(i - bytesPerSample + 1))
                        + ((row.get(i) << 8) | row.get(i + 1));
                sampleSum &= (1 << 16) - 1;
                row.set(i, sampleSum >> 8);
                row.set(i + 1, sampleSum);
            }
        } else {
            for (int i = bytesPerSample; i < row.getLength(); ++i) {
                row.set(i, row.get(i) + row.get(i - bytesPerSample));
            }
        }
    }

    /* Returns false when no row length can be computed. */
    private static boolean undoDiffRows(int colors, int bitsPerComponent, int columns, ByteChunk row) {
        // Splits the data into rowLength pieces, the last one possibly shorter, and undoes the
        // difference on each in turn.
        long withoutOverflow = Dimensions.checkedRowLength(bitsPerComponent, colors, columns).orElse(0L);
        if (withoutOverflow == 0) {
            return false;
        }
        int rowLength = (int) withoutOverflow;
        while (!row.isEmpty()) {
            int length = Math.min(rowLength, row.getLength());
            undoHorizontalDiff(row.head(length), bitsPerComponent, colors, columns);
            row = row.drop(length);
        }
        return true;
    }

    enum Predictor {
        NONE,
        FLATE,
        PNG
    }

    private static Predictor predictorOf(int predictor) {
        if (predictor >= 10) {
            return Predictor.PNG;
        }
        if (predictor == 2) {
            return Predictor.FLATE;
        }
        return Predictor.NONE;
    }

    /**
     * Basic decoder which simply inflates. The image data must be Flate-encoded without predictor.
     *
     * <p>The buffer is allocated per instance.
     */
    static class InflateStream extends ScanlineDecoder {
        /**
         * Created anew by reset and released by close; readRow and bytesConsumed need a reset
         * first, since it is null until then.
         */
        protected FlateInflater inflater;
        protected final ByteSpan source;
        protected final byte[] buffer;

        InflateStream(ByteSpan data,
                int width, int height, int colors, int bitsPerComponent) {
            super(width, height,
                    width, height, colors, bitsPerComponent, Dimensions.rowLength(bitsPerComponent, colors, width));
            this.source = data;
            // One output row, and it is reused: every readRow call overwrites the bytes the
            // previous call returned.
            this.buffer = new byte[this.outputRowBytes];
        }

        @Override
        protected boolean reset() {
            if (inflater != null) {
                inflater.release();
            }
            inflater = new FlateInflater();
            inflater.feed(source);
            return true;
        }

        @Override
        public void close() {
            if (inflater != null) {
                // Setting the field to null lets close run a second time without releasing twice.
                inflater.release();
                inflater = null;
            }
        }

        @Override
        protected ByteChunk readRow() {
            // The inflate result is ignored; once the stream ends or fails, the zero fill in
            // inflate makes every further row all zeros.
            inflater.inflate(buffer, /* offset= */ 0, buffer.length);
            return ByteChunk.of(buffer);
        }

        @Override
        public int bytesConsumed() {
            return inflater.bytesIn();
        }
    }

    /**
     * Decoder which inflates and then undoes a TIFF or PNG predictor row by row.
     *
     * <p>Uses preallocated buffers for working and output memory.
     */
    static final class PredictedStream extends InflateStream {
        /**
         * Decodes predictor rows sized by its own colors, columns and bits per component, then
         * hands them out in output rows of outputRowBytes, keeping any bytes not yet shipped in
         * curRow.
         */
        private final Predictor predictor;
        private final int colors;
        private final int columns;
        private final int bitsPerComponent;
        private final int rowBytes;
        /**
         * Count of bytes at the end of curRow that are decoded but not yet copied to an output
         * row.
         */
        private int leftover;
        private final byte[] prevRow;
        private final byte[] curRow;
        private final byte[] encodedRow; // one encoded row including its filter-type byte

        PredictedStream(ByteSpan source, int width, int height, int colors, int bitsPerComponent,
                Predictor predictor, int predictorColors, int predictorColumns, int predictorBpc) {
            super(source, width, height, colors, bitsPerComponent);
            this.predictor = predictor;
            Check.debugCheck(predictor != Predictor.NONE);
            int rowColors = predictorColors;
            int rowColumns = predictorColumns;
            int rowBpc = predictorBpc;
            // If any predictor parameter is zero, all three fall back to the image's width,
            // component count and source bits per component.
            if (rowColors * rowColumns * rowBpc == 0) {
                rowColumns = width;
                rowColors = componentCount;
                rowBpc = sourceBitsPerComponent;
            }
            this.colors = rowColors;
            this.columns = rowColumns;
            this.bitsPerComponent = rowBpc;
            this.rowBytes = Dimensions.rowLength(rowColumns, rowColors, rowBpc);
            // Starts out all zero, so the first PNG row gets 0 as its upper neighbours.
            this.prevRow = new byte[this.rowBytes];
            this.curRow = new byte[this.rowBytes];
            this.encodedRow = new byte[this.rowBytes + /* filter-type byte */ 1];
        }

        @Override
        protected boolean reset() {
            if (!super.reset()) {
                return false;
            }
            // Bytes left over from before the reset are dropped.
            leftover = 0;
            return true;
        }

        @Override
        protected ByteChunk readRow() {
            // When a predictor row is the same size as an output row, each call decodes exactly
            // one row; otherwise rows are split or joined through curRow.
            if (outputRowBytes == rowBytes) {
                decodeFullRow();
            } else {
                decodeChunks();
            }
            return ByteChunk.of(buffer);
        }

        private void decodeFullRow() {
            switch (predictor) {
                case PNG:
                    int rowLength = Dimensions.rowLength(columns, colors, bitsPerComponent);
                    int bytesPerPixel = ((columns * colors) + 7) / 8;
                    // Reads the filter type byte and the row's data as one encoded row.
                    inflater.inflate(encodedRow, 0, encodedRow.length);
                    unfilter(ByteChunk.of(buffer), ByteSpan.of(encodedRow), ByteSpan.of(prevRow), rowLength, bytesPerPixel);
                    // The unfiltered row becomes the upper neighbour for the next row.
                    System.arraycopy(buffer, 0, prevRow, 0, rowBytes);
                    return;
                case FLATE:
                    inflater.inflate(buffer, /* offset= */ 0, buffer.length);
                    undoHorizontalDiff(ByteChunk.of(buffer, 0, rowBytes), outputBitsPerComponent, componentCount, width);
                    return;
                case NONE:
                    break;
            }
            throw Check.notReached();
        }

        private void decodeChunks() {
            // Starts as the number of output bytes still to fill, outputRowBytes; it is then
            // counted down as bytes are copied in.
            int dstOffset = this.outputRowBytes;
            // Ship previously-decoded data and decode more only if necessary.
            int length = Math.min(leftover, dstOffset);
            if (length != 0) {
                // Worked example with rowBytes 10 and outputRowBytes 6: the first call ships 6
                // bytes of a new row and leaves 4; the second ships those 4 from curRow[6..10),
                // then 2 from a new row, leaving 8.
                System.arraycopy(curRow, rowBytes - leftover, buffer, 0, length);
                leftover -= length;
                dstOffset -= length;
            }
            int rowLength = Dimensions.rowLength(columns, colors, bitsPerComponent);
            int bytesPerPixel = ((columns * colors) + 7) / 8;
            switch (predictor) {
                case PNG:
                    // Keeps decoding predictor rows until the output row is full; at most the last
                    // row leaves bytes behind.
                    while (dstOffset != 0) {
                        inflater.inflate(encodedRow, 0, encodedRow.length);
                        unfilter(ByteChunk.of(curRow), ByteSpan.of(encodedRow), ByteSpan.of(prevRow), rowLength, bytesPerPixel);
                        System.arraycopy(curRow, 0, prevRow, 0, rowBytes);
                        dstOffset = drainRow(dstOffset);
                    }
                    return;
                case FLATE:
                    while (dstOffset != 0) {
                        inflater.inflate(curRow, /* offset= */ 0, curRow.length);
                        undoHorizontalDiff(ByteChunk.of(curRow), columns, colors, bitsPerComponent);
                        dstOffset = drainRow(dstOffset);
                    }
                    return;
                case NONE:
                    break;
            }
            throw Check.notReached();
        }

        private int drainRow(int dstRemaining) {
            // Copies the front of the freshly decoded curRow into the unfilled tail of buffer;
            // whatever didn't fit adds to leftover, to be shipped first by the next call.
            int copyLen = Math.min(rowBytes, dstRemaining);
            int dstOffset = outputRowBytes - dstRemaining;
            System.arraycopy(curRow, 0, buffer, dstOffset, copyLen);
            leftover = leftover + (rowBytes - copyLen);
            dstRemaining -= copyLen;
            return dstRemaining;
        }
    }

    static int unsigned(byte b) {
        // Maps a byte to 0 to 255.
        return b & 0xFF;
    }
}
