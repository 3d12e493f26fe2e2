/*
 * Run-length (PackBits-style) encoding and decoding, plus ASCII85 encoding. The encoders size a
 * worst-case buffer with CheckedLength, write into it, check the final length against the buffer
 * and trim the result with Arrays.copyOf. createDecoder builds a RunLengthDecoder whose init
 * records the image geometry, sizes one output row and checks that the run headers describe enough
 * bytes for the whole image. After that, readRow yields one zero-padded row per call, and reset
 * rewinds the decoder to the start of the input.
 */
package com.daldevo.it.codec;

import java.util.Arrays;

/** Codec helpers for PackBits and ASCII85. */
public final class Codecs {
    private Codecs() {
    }

    /**
     * Returns null when the geometry overflows or the input runs are too short for the image.
     */
    public static ScanlineDecoder createDecoder(final ByteSpan input,
            final int width, final int height, final int samplesPerPixel, final int bitsPerSample) {
        final RunLengthDecoder dec = new RunLengthDecoder();
        if (!dec.init(input, width, height, samplesPerPixel, bitsPerSample)) {
            return null;
        }
        return dec;
    }

    public static byte[] encodePackBits(final ByteSpan input) {
        if (input.isEmpty()) {
            return new byte[0];
        }
        if (input.getLength() == 1) {
            // literal run of one byte followed by the end marker
            return new byte[] { 0, (byte) input.get(0), (byte) 0x80 };
        }
        // Upper bound: every three input bytes take at most four output bytes,
        // plus one byte for the end marker.
        byte[] out = new byte[(int) CheckedLength.ofLength(input.getLength()).add(2)
                .divide(3).multiply(4).add(1).value()];
        // For 5 input bytes the bound is (5+2)/3*4+1 = 9 bytes.
        final int inLen = input.getLength();
        int outLen = 0;
        int start = 0;
        int end = 1;
        int val1 = input.get(start);
        int val2 = input.get(end);

        // val1 holds the byte at start and val2 the byte at end; each pass emits either one repeat
        // packet or one literal packet.
        while (end < inLen) {
            // A single packet covers at most 128 bytes, and never more than the input that
            // remains.
            final int maxDupes = Math.min(128, inLen - start);
            while (val1 == val2 && end - start < maxDupes - 1) {
                end++;
                val2 = input.get(end);
            }
            if (val1 == val2) {
                end++;
                val2 = (end < inLen) ? input.get(end) : val2;
            }
            // Repeat packet: the header 1-n read as unsigned is 257-n, so the decoder repeats the
            // value n times. Input AAAB gives header -2 (0xFE), then A.
            if (end - start > 1) {
                out[outLen] = (byte) (1 - (end - start));
                out[outLen + 1] = (byte) val1;
                val1 = val2;
                outLen += 2;
                start = end;
                end++;
                val2 = (end < inLen) ? input.get(end) : val2;
                continue;
            }

            // Literal run: bytes are copied after a reserved header slot until two neighbours
            // match or the limit is hit; the last byte read becomes the next packet's start.
            while (val1 != val2 && end <= start + maxDupes) {
                out[outLen + (end - start)] = (byte) val1;
                val1 = val2;
                end++;
                if (end < inLen) {
                    val2 = input.get(end);
                } else {
                    if (end <= start + maxDupes) {
                        out[outLen + (end - start)] = (byte) val1;
                        end++;
                    }
                    break;
                }
            }

            // The header is count-1; with end-start = 4, three literal bytes follow header 2.
            out[outLen] = (byte) (end - start - 2);
            outLen += end - start;
            start = end - 1;
        }

        // A single byte left over becomes a one-byte literal (header 0).
        if (start < inLen) {
            out[outLen] = (byte) 0;
            out[outLen + 1] = (byte) val1;
            outLen += 2;
        }
        // 0x80 marks the end of the data for the decoder.
        out[outLen] = (byte) 0x80;
        outLen++;
        Check.checkLe(outLen, out.length);
        return Arrays.copyOf(out, outLen);
    }

    /**
     * Encode binary blob into ASCII85.
     *
     * @param input binary source
     * @return ASCII85 bytes including end sequence
     */
    public static byte[] encodeAscii85(ByteSpan input) {
        if (input.isEmpty()) {
            return new byte[0];
        }
        // In worst case 4 bytes are transformed into 5
        // and 1/30 for newlines (\r\n) are inserted.
        // The additional + 2 is for the "~>" end of the ASCII85 text
        // The division of the input length by 4 rounds down
        byte[] out = new byte[(int) CheckedLength.ofLength(input.getLength()).divide(4)
                .multiply(5).add(4).add(input.getLength() / 30).add(2).value()];
        // For 10 input bytes the bound is 2*5+4+0+2 = 16; the actual output is 10 chars, 3 tail
        // chars and "~>", which is 15.
        int inPos = 0;
        int outPos = 0;
        int len = input.getLength();
        int lineLength = 0;
        while (len >= 4 && inPos < input.getLength() - 3) {
            long packed = Integer.toUnsignedLong(ByteIo
                    .readInt(input.slice(inPos, 4)));
            inPos += 4;
            // A group whose 32-bit value is zero becomes the single character 'z' instead of five
            // characters.
            if (packed == 0L) {
                out[outPos++] = 'z';
                lineLength++;
            } else {
                // The value is written as five base-85 digits offset by 33, most significant digit
                // first.
                for (int i = 4; i >= 0; i--) {
                    out[outPos + i] = (byte) ((packed % 85) + 33L);
                    packed /= 85;
                }
                outPos += 5;
                lineLength += 5;
            }
            // A CRLF is inserted once a line reaches 75 or more characters.
            if (lineLength >= 75) {
                out[outPos] = '\r';
                out[outPos + 1] = '\n';
                outPos += 2;
                lineLength = 0;
            }
        }
        if (inPos < input.getLength()) {
            long lastChunk = 0;

            int count = 0;
            while (inPos < input.getLength()) {
                // The 1 to 3 leftover bytes fill the high bytes of a 32-bit value, with the first
                // byte shifted left by 24.
                lastChunk += (long) input.get(inPos++) << 8 * (3 - count++);
            }

            for (int i = 4; i >= 0; i--) {
                // Only the top count+1 digits are kept; for example, two leftover bytes yield
                // three characters.
                if (i <= count) {
                    out[outPos + i] = (byte) ((lastChunk % 85) + 33);
                }
                lastChunk /= 85;
            }
            // n remaining bytes produce n + 1 characters
            outPos += count + 1;
        }
        out[outPos++] = '~';
        out[outPos] = '>';
        outPos++;
        Check.checkLe(outPos, out.length);
        return Arrays.copyOf(out, outPos);

    }

    /**
     * PackBits decoder. Each readRow call fills one row of outputLimit bytes.
     */
    static final class RunLengthDecoder extends ScanlineDecoder {
        /**
         * Row buffer of outputRowBytes; only its first outputLimit bytes receive decoded data.
         */
        private byte[] output = new byte[0];
        private ByteSpan input = ByteSpan.EMPTY;
        private long outputLimit;
        private int inputPos;
        private boolean endReached;
        /**
         * Current run header: below 128 means header+1 literal bytes, 128 means end, and above 128
         * means one value repeated 257-header times. Partially consumed runs are rewritten to
         * their remaining count.
         */
        private int runHeader;

        boolean init(final ByteSpan inputIn,
                final int width, final int height, final int samplesPerPixel, final int bitsPerSample) {
            input = inputIn;
            this.width = width;
            columns = width;
            this.height = height;
            rows = height;
            componentCount = samplesPerPixel;
            outputBitsPerComponent = bitsPerSample;

            // The row size is rounded up to a multiple of 4 bytes: width 3 with 3 samples of 8
            // bits is 72 bits, which becomes 12 bytes, while outputLimit is 9.
            final CheckedLength dataSize = CheckedLength.of(width).multiply(samplesPerPixel)
                    .multiply(bitsPerSample).add(31).divide(32).multiply(4);
            if (!dataSize.isValid()) {
                return false;
            }
            final long ds = dataSize.value();
            if (ds > Integer.MAX_VALUE) {
                return false;
            }
            outputRowBytes = (int) ds;
            outputLimit = bytesFor(width, samplesPerPixel, bitsPerSample);
            output = new byte[outputRowBytes];
            // The decoder is usable only if the run headers cover at least computeBytes() output
            // bytes.
            return validate();
        }

        @Override
        protected boolean reset() {
            // Zeroing the state lets readRow fetch the first header again on its next call.
            Arrays.fill(output, (byte) 0);
            inputPos = 0;
            endReached = false;
            runHeader = 0;
            return true;
        }

        @Override
        protected ByteChunk readRow() {

            // Position 0 means nothing has been read yet, so the first header is fetched; once the
            // end is reached, later calls return EMPTY.
            if (inputPos == 0) {
                advanceHeader();
            } else if (endReached) {
                return ByteChunk.EMPTY;
            }
            // Zero-filling keeps the padding beyond outputLimit, and any short row, at zero.
            Arrays.fill(output, (byte) 0);
            int bufPos = 0;
            boolean limitReached = false;
            while (inputPos < input.getLength() && !limitReached) {
                if (runHeader < 128) {
                    int len = runHeader + 1;
                    // Clamping to the row limit stops this row, and consume keeps the rest of the
                    // run for the next row.
                    if (bufPos + len >= outputLimit) {
                        len = (int) (outputLimit - bufPos);
                        limitReached = true;
                    }
                    // If the literal runs past the input, only the bytes that are present are
                    // copied and decoding ends.
                    if (len >= input.getLength() - inputPos) {
                        len = input.getLength() - inputPos;
                        endReached = true;
                    }
                    input.slice(inputPos, len).copyTo(output, bufPos);
                    bufPos += len;
                    consume(len);
                    // consume input
                } else if (runHeader <= 128) {
                    endReached = true;
                    // decode finished
                    break;
                } else {
                    int value = 0;
                    if (inputPos < input.getLength()) {
                        value = input.get(inputPos);
                    }
                    // Example: header 250 repeats the next byte 7 times.
                    int len = 257 - runHeader;
                    if (bufPos + len >= outputLimit) {
                        len = (int) (outputLimit - bufPos);
                        limitReached = true;
                    }
                    Arrays.fill(output, bufPos, bufPos + len, (byte) value);
                    bufPos += len;
                    consume(len);
                }

            }
            return ByteChunk.of(output);
        }

        @Override
        public int bytesConsumed() {
            return inputPos;
        }

        /**
         * Reads the next header byte, or sets the end header 128 when the input is exhausted.
         */
        private void advanceHeader() {
            if (inputPos >= input.getLength()) {
                runHeader = 128;
                return;
            }
            runHeader = input.get(inputPos);
            inputPos++;
        }

        /**
         * Moves inputPos forward and either advances to the next header or shrinks the current
         * run. A literal consumes its bytes; a repeat consumes its value byte only when the run is
         * finished.
         */
        private void consume(int len) {
            if (len == 0) {
                return;
            }
            if (runHeader < 128) {
                Check.debugCheck(runHeader + 1 >= len);
                if (len == runHeader + 1) {
                    inputPos += len;
                    advanceHeader();
                } else {
                    runHeader -= len;
                    inputPos += len;
                    if (inputPos >= input.getLength()) {
                        runHeader = 128;
                        return;
                    }
                }
            } else {
                final int maxHeader = 257 - runHeader;
                Check.debugCheck(maxHeader >= len);
                if (len == maxHeader) {
                    inputPos++;
                    advanceHeader();
                } else {
                    // Example: header 250 (7 repeats) with 3 used becomes 253, leaving 4.
                    runHeader = 257 - (maxHeader - len);
                }
            }
        }

        /**
         * Walks the headers without decoding and sums the bytes they would produce, modulo 2^32,
         * stopping at header 128 or at the end of the input; an unsigned wrap makes validation
         * fail.
         */
        private boolean validate() {
            int pos = 0;
            long total = 0;
            long prevTotal = 0;
            while (pos < input.getLength()) {
                final int len = input.get(pos);
                if (len < 128) {
                    prevTotal = total;
                    total = (total + len + 1L) & 0xffffffffL;
                    if (total < prevTotal) {
                        return false;
                    }
                    // Skips the header and its len+1 literal bytes; a repeat skips the header and
                    // one value byte.
                    pos += len + 2;
                    continue;
                }
                if (len <= 128) {
                    break;
                }
                prevTotal = total;
                total = (total + 257L - len) & 0xffffffffL;
                if (total < prevTotal) {
                    return false;
                }
                pos += 2;
            }
            return computeBytes() <= total;
        }

        /**
         * Each product is masked to 32 bits, so oversized geometry wraps instead of growing.
         */
        private long computeBytes() {
            // width * samples per pixel * bits per sample * height,
            // rounded up to whole bytes
            return ((((((width & 0xffffffffL)
                    * (componentCount & 0xffffffffL) & 0xffffffffL)
                    * (outputBitsPerComponent & 0xffffffffL) & 0xffffffffL)
                    * (height & 0xffffffffL) & 0xffffffffL) + 7L) & 0xffffffffL) / 8L;
        }

        private static long bytesFor(final int width,
                final int samplesPerPixel, final int bitsPerSample) {
            return (((((width & 0xffffffffL)
                    * (samplesPerPixel & 0xffffffffL) & 0xffffffffL)
                    * (bitsPerSample & 0xffffffffL) & 0xffffffffL) + 7L)
                    & 0xffffffffL) / 8L;
        }
    }

}
