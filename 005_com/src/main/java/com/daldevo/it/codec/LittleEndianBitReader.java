package com.daldevo.it.codec;

/** Little-endian bit reader over a byte array. */
public final class LittleEndianBitReader {

        /**
         * BIT_MASKS has entries for 0-24 bits, so readBits refuses anything wider.
         */
        public static final int MAX_READ_BITS = 24;
        private static final int WORD_BYTES = 4;
        public static final int LONG_BITS = 2 * WORD_BYTES * 8;
        public static final int INT_BITS = WORD_BYTES * 8;
        /**
         * BIT_MASKS[n] has the low n bits set.
         */
        private static final int[] BIT_MASKS = {
                0x00000000, 0x00000001, 0x00000003, 0x00000007,
                0x0000000F, 0x0000001F, 0x0000003F, 0x0000007F,
                0x000000FF, 0x000001FF, 0x000003FF, 0x000007FF,
                0x00000FFF, 0x00001FFF, 0x00003FFF, 0x00007FFF,
                0x0000FFFF, 0x0001FFFF, 0x0003FFFF, 0x0007FFFF,
                0x000FFFFF, 0x001FFFFF, 0x003FFFFF, 0x007FFFFF,
                0x00FFFFFF
        };

        // reader input
        public long bitBuffer;
        public byte[] buffer;
        public int bufferStart;
        public int bufferEnd;
        public int bufferPos;
        /**
         * Number of bits already taken from the low end of bitBuffer.
         */
        public int bitCount;
        public boolean endOfStream;

        /**
         * Loads a new input and fills the bit buffer.
         *
         * @param data     input bytes
         * @param position offset of the first byte
         * @param limit    number of readable bytes
         */
    public void load(final byte[] data, int position, int limit) {
        buffer = data;
        bufferStart = position;
        bufferEnd = limit;
        bitCount = 0;
        endOfStream = false;

        // boundary is either the end of input or the available bytes in the
        // bit buffer
        int boundary = (limit > (LONG_BITS / Byte.SIZE)) /*
                                                                   * available
                                                                   */
                ? (LONG_BITS / Byte.SIZE) /* use all available input */
                : limit; /* use all remaining input */
        long value = 0L;
        for (int i = 0; i < boundary; ++i) {
            value |= ((long) (data[position + i] & 0xFF)) << (i * Byte.SIZE);
        }
        bitBuffer = value;
        bufferPos = boundary;

        }

        /**
         * Attaches a new input while keeping the current read state.
         *
         * @param data     input bytes
         * @param position offset of the first byte
         * @param limit    number of readable bytes
         */
    public void reattach(final byte[] data, int position, int limit) {
        // bufferPos, bitBuffer and bitCount are kept
        buffer = data;
        bufferStart = position;
        bufferEnd = limit;
        // The new input counts as ended when the bytes already read go past its end.
        endOfStream = bufferPos > bufferEnd
                || isOverrun();
    }

        /**
         * Copies the state of another reader.
         *
         * @param other source reader
         */
    public void copyFrom(final LittleEndianBitReader other) {
        bitBuffer = other.bitBuffer;
        buffer = other.buffer;
        bufferStart = other.bufferStart;
        bufferEnd = other.bufferEnd;
        bufferPos = other.bufferPos;
        bitCount = other.bitCount;
        endOfStream = other.endOfStream;
    }

    private void setEndOfStream() {
                endOfStream = true;
                bitCount = 0;
            }

            private void fillBuffer() {
                // Drops whole used bytes from the bottom and adds input bytes at the top, until
                // the input runs out.
                while (bitCount >= Byte.SIZE && bufferPos < bufferEnd) {
                    bitBuffer >>>= Byte.SIZE;
                    bitBuffer |= ((long) (buffer[bufferStart + bufferPos] & 0xFF))
                            << (LONG_BITS - Byte.SIZE);
                    ++bufferPos;
                    bitCount -= Byte.SIZE;
                }
                // If the buffer contains less bytes than requested,
                // the end of stream is reached.
                if (isOverrun()) {
                    setEndOfStream();
                }
            }

            /**
             * Refills the buffered bits with the next 32 bits from input if enough data is
             * available, otherwise refills byte by byte.
             * Does not do input validation, that must be done before calling this method.
             */
            public void refill() {
                // The fast path needs more than 8 bytes left. It assumes at least 32 bits have
                // already been used, as refillIfNeeded ensures.
                if (bufferPos + LONG_BITS / Byte.SIZE < bufferEnd) {
                    // 32 bits are ready to be buffered (usually some of the existing
                    // buffered bits have been read first).
                    bitBuffer >>>= INT_BITS;
                    bitCount -= INT_BITS;
                    final int bytePos = (bufferStart + bufferPos);
                    final long tmp = (long) (buffer[bytePos] & 0xFF)
                            | (((long) (buffer[bytePos + 1] & 0xFF)) << 8)
                            | (((long) (buffer[bytePos + 2] & 0xFF)) << 16)
                            | (((long) (buffer[bytePos + 3] & 0xFF)) << 24);
                    bitBuffer |= tmp << INT_BITS;
                    bufferPos += (INT_BITS / Byte.SIZE);
                } else {
                    fillBuffer();
                }
            }

            /**
             * Reads bits from the buffered bits.
             */
            public int readBits(final int numBits) {
                // A request over 24 bits ends the stream and returns 0, the same as reading past
                // the end.
                if (endOfStream || numBits > MAX_READ_BITS) {
                    setEndOfStream();
                    return 0;
                }
                int readPeekedBits = peekBits() & BIT_MASKS[numBits];
                bitCount += numBits;
                fillBuffer();
                return readPeekedBits;
            }

            /**
             * Gets the next 32 bits from the buffered bits.
             */
            public int peekBits() {
                // bitCount is kept within 0-63 for the shift. Bits past the buffered ones come
                // back as zero.
                return bitCount >= LONG_BITS ? 0 : (int) (bitBuffer >>> (bitCount & (LONG_BITS - 1)));
            }

            public boolean isOverrun() {
                // Reading is overrun only when no input bytes remain and more than 64 bits have
                // been used.
                return endOfStream || (bufferPos == bufferEnd && bitCount > LONG_BITS);
            }

    public void setBitCount(final int value) {
        bitCount = value;
    }

    public void refillIfNeeded() {
        // The fast refill shifts out 32 bits, so it waits until at least that many have been used.
        if (bitCount >= INT_BITS) {
            refill();
        }
    }




}
