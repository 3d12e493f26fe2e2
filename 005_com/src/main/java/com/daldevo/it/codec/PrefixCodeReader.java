package com.daldevo.it.codec;

import java.util.Arrays;

/**
 * Reads the prefix codes of a Brotli stream (RFC 7932 sections 3.4 and 3.5) into lookup tables,
 * and decodes symbols with them.
 *
 * <p>The tables are built by {@link HuffmanTables#buildHuffmanTable} with an 8-bit root: each
 * entry packs ({@link IntPacker}) a bit count and a symbol, and a root entry whose bit count
 * passes 8 links to a sub-table instead, its value the distance from the entry to the sub-table.
 */
final class PrefixCodeReader {

    private static final int ROOT_BITS = 8;
    private static final int MAX_LENGTH = 15;

    /** Order in which the code length code lengths are stored. */
    private static final int[] CODE_LENGTH_ORDER = {1, 2, 3, 4, 0, 5, 17, 6, 16, 7, 8, 9, 10, 11, 12, 13, 14, 15};

    /** The fixed code for code length code lengths, indexed by the next 4 bits: value and length. */
    private static final int[] FIXED_VALUE = {0, 4, 3, 2, 0, 4, 3, 1, 0, 4, 3, 2, 0, 4, 3, 5};
    private static final int[] FIXED_LENGTH = {2, 2, 2, 3, 2, 2, 2, 4, 2, 2, 2, 3, 2, 2, 2, 4};

    /** Scratch arrays, kept between codes so a meta-block allocates them once. */
    static final class ReaderState {
        final int[] codeLengths = new int[BrotliConstants.COMMAND_ALPHABET_SIZE];
        final int[] codeLengthCodeLengths = new int[18];
        final int[] codeLengthTable = new int[1 << ROOT_BITS];
        final int[] symbols = new int[4];
        final int[] sortedSymbols = new int[BrotliConstants.COMMAND_ALPHABET_SIZE];
    }

    private PrefixCodeReader() {
    }

    /**
     * Reads one prefix code over symbols {@code 0..alphabetSize-1} and builds its table at
     * {@code table[off]}.
     *
     * @param limit symbols at or past this value are refused in a simple code
     * @return the number of table entries used
     * @throws BrotliException if the code is malformed
     */
    static int readPrefixCode(int alphabetSize, int limit, int[] table, int off, BitReader bits,
                              ReaderState state) {
        int[] lengths = state.codeLengths;
        Arrays.fill(lengths, 0, alphabetSize, 0);
        int skip = bits.readBits(2);
        if (skip == 1) {
            return readSimpleCode(alphabetSize, limit, table, off, bits, state);
        }

        // Code length code lengths, then the symbol code lengths they encode.
        int[] clcl = state.codeLengthCodeLengths;
        Arrays.fill(clcl, 0);
        int space = 32;
        int nonZero = 0;
        for (int i = skip; i < CODE_LENGTH_ORDER.length && space > 0; i++) {
            bits.fillBits(4);
            int peek = bits.peekBits(4);
            int length = FIXED_LENGTH[peek];
            requireBits(bits, length);
            bits.skipBits(length);
            int value = FIXED_VALUE[peek];
            clcl[CODE_LENGTH_ORDER[i]] = value;
            if (value != 0) {
                space -= 32 >> value;
                nonZero++;
            }
        }
        if (nonZero != 1 && space != 0) {
            throw new BrotliException("invalid code length code");
        }
        // One code length code alone takes no bits: the table holds it in every entry.
        HuffmanTables.buildHuffmanTable(state.codeLengthTable, 0, ROOT_BITS, clcl, clcl.length, state.sortedSymbols);

        int symbol = 0;
        int previousLength = 8;
        int repeat = 0;
        int repeatLength = 0;
        space = 1 << MAX_LENGTH;
        while (symbol < alphabetSize && space > 0) {
            int code = readSymbol(state.codeLengthTable, 0, bits);
            if (code < 16) {
                repeat = 0;
                lengths[symbol++] = code;
                if (code != 0) {
                    previousLength = code;
                    space -= (1 << MAX_LENGTH) >> code;
                }
                continue;
            }
            // 16 repeats the previous non-zero length, 17 repeats zero; a run that follows a
            // run of the same kind extends it.
            int extraBits = code == 16 ? 2 : 3;
            int newLength = code == 16 ? previousLength : 0;
            if (repeatLength != newLength) {
                repeat = 0;
                repeatLength = newLength;
            }
            int oldRepeat = repeat;
            if (repeat > 0) {
                repeat = (repeat - 2) << extraBits;
            }
            repeat += bits.readBits(extraBits) + 3;
            int delta = repeat - oldRepeat;
            if (symbol + delta > alphabetSize) {
                throw new BrotliException("code length run past the alphabet");
            }
            Arrays.fill(lengths, symbol, symbol + delta, repeatLength);
            symbol += delta;
            if (repeatLength != 0) {
                space -= delta << (MAX_LENGTH - repeatLength);
            }
        }
        if (space != 0) {
            throw new BrotliException("prefix code lengths do not fill the code space");
        }
        return HuffmanTables.buildHuffmanTable(table, off, ROOT_BITS, lengths, alphabetSize, state.sortedSymbols);
    }

    private static int readSimpleCode(int alphabetSize, int limit, int[] table, int off, BitReader bits,
                                      ReaderState state) {
        int count = bits.readBits(2) + 1;
        int symbolBits = 32 - Integer.numberOfLeadingZeros(alphabetSize - 1);
        int[] symbols = state.symbols;
        for (int i = 0; i < count; i++) {
            symbols[i] = bits.readBits(symbolBits);
            if (symbols[i] >= limit) {
                throw new BrotliException("simple prefix code symbol " + symbols[i] + " is out of range");
            }
            for (int j = 0; j < i; j++) {
                if (symbols[j] == symbols[i]) {
                    throw new BrotliException("simple prefix code repeats symbol " + symbols[i]);
                }
            }
        }
        if (count == 1) {
            // A single symbol takes no bits.
            Arrays.fill(table, off, off + (1 << ROOT_BITS), IntPacker.pack(0, symbols[0]));
            return 1 << ROOT_BITS;
        }
        int[] lengths = state.codeLengths;
        switch (count) {
            case 2 -> {
                lengths[symbols[0]] = 1;
                lengths[symbols[1]] = 1;
            }
            case 3 -> {
                lengths[symbols[0]] = 1;
                lengths[symbols[1]] = 2;
                lengths[symbols[2]] = 2;
            }
            default -> {
                // The tree-select bit picks lengths 1, 2, 3, 3 over 2, 2, 2, 2.
                boolean skewed = bits.readBits(1) != 0;
                lengths[symbols[0]] = skewed ? 1 : 2;
                lengths[symbols[1]] = 2;
                lengths[symbols[2]] = skewed ? 3 : 2;
                lengths[symbols[3]] = skewed ? 3 : 2;
            }
        }
        return HuffmanTables.buildHuffmanTable(table, off, ROOT_BITS, lengths, alphabetSize, state.sortedSymbols);
    }

    /**
     * Decodes one symbol with the table at {@code table[off]}.
     *
     * @throws BrotliException if the input ends inside the code
     */
    static int readSymbol(int[] table, int off, BitReader bits) {
        bits.fillBits(MAX_LENGTH);
        int at = off + bits.peekBits(ROOT_BITS);
        int length = IntPacker.lowByte(table[at]);
        if (length > ROOT_BITS) {
            at += IntPacker.highHalf(table[at]) + (bits.peekBits(length) >>> ROOT_BITS);
            length = ROOT_BITS + IntPacker.lowByte(table[at]);
        }
        requireBits(bits, length);
        bits.skipBits(length);
        return IntPacker.highHalf(table[at]);
    }

    private static void requireBits(BitReader bits, int count) {
        if (bits.bitCount() < count) {
            throw new BrotliException("stream ended inside a prefix code");
        }
    }
}
