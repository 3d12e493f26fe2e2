/*
 * Builds two-level Huffman lookup tables from per-symbol code lengths into the segmented storage
 * of a TableHolder. buildTable calls buildHuffmanTable twice: first with a null table to validate
 * the lengths and count entries, then to fill a segment made large enough by ensureCapacity. Each
 * entry is an IntPacker value: the low byte holds a bit count, and the high 16 bits hold a symbol
 * or the offset of a sub-table. Invalid length sets yield a size of 0.
 */
package com.daldevo.it.codec;

/** Huffman table construction. */
public final class HuffmanTables {

    /** Decoding step size. */
    public static final int MAX_PREFIX = 8;
    /** Bit mask. */
    public static final int BYTE_MASK = 0xff;
    /** Bit width. */
    public static final int CODE_BITS_7 = 7;
    public static final int MASK_127 = (1 << CODE_BITS_7) - 1;
    public static final int CODE_BITS_6 = 6;
    /** Table size. */
    public static final int SIZE_64 = 1 << CODE_BITS_6;

    public static final int MAX_BITS_15 = 15;

    private static final int MAX_TABLE_SIZE = 64 * 1024;

    private HuffmanTables() {
    }

    public static HuffmanCode[] newTables(int tableSize) {
        assert tableSize <= MAX_TABLE_SIZE;
        final HuffmanCode[] tables = new HuffmanCode[tableSize];
        for (int i = 0; i < tableSize; i++) {
            tables[i] = new HuffmanCode();
        }
        return tables;
    }


    /**
     * Advances a bits-wide key in bit-reversed order. For bits 3, key 4 (100) gives 2 (010), and
     * key 3 (011) gives 7; an all-ones key is returned unchanged.
     */
    static int nextReversedKey(final int key,
            int bits) {
        int step = (1 << (bits - 1));
        while ((key & step) != 0) {
            step >>>= 1;
        }
        return (step != 0) ? (key & (step - 1)) + step : key;
    }

    /**
     * Writes value into every increment-th slot counting down from the end; with increment 4 and
     * tableSize 16, slots 12, 8, 4 and 0 are written.
     */
    private static void fillTable(final int[] table,
            int offset,
            final int increment,
            int tableSize, int value) {
        assert tableSize % increment == 0;
        do {
            tableSize -= increment;
            table[offset + tableSize] = value;
        } while (tableSize > 0);
    }

    // Calculates tableBits of an additional sub-table.
    private static int computeTableBits(final int[] count, int len,
            final int rootBits) {
        // left is the number of free slots at length len below one root entry. Example: rootBits
        // 8, len 9, count[9] 1, count[10] 2 gives left 2, then rem 1, then left 2, then rem 0, so
        // the result is 2.
        int left = 1 << (len - rootBits);

        while (len < MAX_BITS_15) {
            final int rem = left - count[len];
            if (rem <= 0) {
                break;
            }
            len++;
            left = (rem << 1);
        }
        return len - rootBits;
    }

    static int buildHuffmanTable(final int[] table,
            int start,
            final int rootBits, final int[] lengths, final int lengthSize,
            final int[] tmpCode) {
        int key;
        int low;
        int mask;
        int lastTableSize = start;
        int numNodes = 1;
        int step = 2;
        int rootTableSize = (1 << rootBits);
        int numTotalNodes = 1;
        assert lengthSize != 0;
        assert (table != null && tmpCode != null) || (table == null && tmpCode == null);
        assert rootBits > 0;
        final int[] count = new int[MAX_BITS_15 + 1];
        final int[] offset = new int[MAX_BITS_15 + 1];
        for (int symbol = 0; symbol < lengthSize; ++symbol) {
            if (lengths[symbol] > MAX_BITS_15) {
                // Lengths above 15 are rejected with 0; a length of 0 marks an unused symbol.
                return 0;
            }
            ++count[lengths[symbol]];
        }

        if (count[0] == lengthSize) {
            return 0;
        }
        // Generate offsets into symbol table at which to place each possibly
        // codeword index length (so all the codewords of length 1 get sorted
        // first, followed by all the codewords of length 2, etc.).
        offset[1] = 0;
        int len;
        for (len = 1; len < MAX_BITS_15; len++) {
            // More codes of one length than 2^len cannot fit, so the set is rejected.
            if (count[len] > (1 << len)) {
                return 0;
            }
            offset[len + 1] = offset[len] + count[len];
        }

        // Put each possibly codeword index in the table after the others with
        // the same length.
        for (int symbol = 0; symbol < lengthSize; ++symbol) {
            len = lengths[symbol];
            if (lengths[symbol] > 0) {
                if (tmpCode != null) {
                    if (offset[len] >= lengthSize) {
                        return 0;
                    }
                    tmpCode[offset[len]++] = symbol;
                } else {
                    ++offset[len];
                }
            }
        }
        // Special case code with only one value.
        if (offset[MAX_BITS_15] == 1) {
            if (tmpCode != null) {
                fillTable(table, start, 1, rootTableSize,
                        IntPacker.pack(/* bits= */0, tmpCode[0]));
            }
            return rootTableSize;
        }

        // Fill in rootBits of the table.
        low = -1;
        mask = rootTableSize - 1;
        key = 0;
        int tmpTableSize = 1 << rootBits;
        int symbol = 0;
        // Codes no longer than rootBits are replicated every 2^len slots across the root table;
        // numNodes counts the open slots left at each length, and a negative value means the
        // lengths are oversubscribed.
        for (len = 1; len <= rootBits; ++len, step <<= 1) {
            numNodes <<= 1;
            numTotalNodes += numNodes;
            numNodes -= count[len];
            if (numNodes < 0) {
                return 0;
            }

            if (table != null) {
                while (count[len] > 0) {
                    fillTable(table, start + key, step, tmpTableSize,
                            IntPacker.pack(/* bits= */len, tmpCode[symbol++]));
                    key = nextReversedKey(key, len);
                    --count[len];
                }
            }
        }

        // Fill in the rest of the table.
        for (step = 2; len <= MAX_BITS_15; ++len, step <<= 1) {
            numNodes <<= 1;
            numTotalNodes += numNodes;
            numNodes -= count[len];
            if (numNodes < 0) {
                return 0;
            }
            while (count[len] > 0) {
                // A new low rootBits prefix opens a new sub-table after the previous one. Its root
                // entry stores the total bits and the sub-table's distance from that entry.
                if ((key & mask) != low) {
                    if (table != null) {
                        // Only the filling pass moves start; in the sizing pass only rootTableSize
                        // grows, which gives the size returned to buildTable.
                        start += tmpTableSize;
                    }
                    final int tableBits = computeTableBits(count, len, rootBits);
                    tmpTableSize = (1 << tableBits);
                    rootTableSize += tmpTableSize;
                    low = key & mask;

                    if (table != null) {
                        table[lastTableSize + low] = IntPacker.pack(/*
                                                                      * bits=
                                                                      */tableBits
                                                + rootBits,
                                start - lastTableSize - low);
                    }
                }
                if (table != null) {
                    fillTable(table, start + (key >>> rootBits), step, tmpTableSize,
                            IntPacker.pack(/* bits= */len - rootBits,
                                    tmpCode[symbol++]));
                }
                key = nextReversedKey(key, len);
                --count[len];
            }
        }
        // Check if tree is full.
        if (numTotalNodes != 2 * offset[MAX_BITS_15] - 1) {
            return 0;
        }
        return rootTableSize;
    }

    /**
     * When the current segment lacks room, a new segment of max(needed, current capacity) is
     * linked after it and made current. The result is always true.
     */
    public static boolean ensureCapacity(int needed, final TableHolder newBitWords) {
        int size = newBitWords.current.capacity;
        var fromSpan = newBitWords.current;
        if (fromSpan.used + needed > fromSpan.capacity) {
            var fs = new TableHolder.Table();
            size = (needed > size) ? needed : size;
            fs.capacity = size;
            fs.values = new int[size];
            fs.used = 0;
            fs.next = null;
            fromSpan.next = fs;
            newBitWords.current = fs;
        }

        return true;
    }

    // Returns the table size (in number of entries) if ok. Returns 0 on error.
    public static int buildTable(final TableHolder bitstream,
            final int rootBits, final int[] code_lengths, final int codeLengthsSize) {
        // First, compute the size of the table.
        int tableSize = buildHuffmanTable(/* table= */null, /* start= */0, rootBits,
                code_lengths, codeLengthsSize, /* tmpCode= */null);
        // 0 means the code lengths are invalid; a null holder returns the size without building
        // anything.
        if (tableSize == 0 || bitstream == null) {
            return tableSize;
        }
        ensureCapacity(tableSize, bitstream);
        // Fill in bitstream
            final var sorted = new int[codeLengthsSize];

            // The table is written starting at the current segment's used offset, which
            // ensureCapacity has just guaranteed is large enough.
            var fs = bitstream.current;
            final int start = fs.used;

            buildHuffmanTable(fs.values, start, rootBits, code_lengths, codeLengthsSize,
                    sorted);
            return tableSize;
        }

    /**
     * Makes root the only segment, with a fresh array of capacity entries and none used.
     */
    public static boolean initTable(int capacity, final TableHolder newFwt) {
        var fs = newFwt.root;

        newFwt.current = fs;
        fs.next = null;
        fs.capacity = capacity;
        fs.values = new int[capacity];

        fs.used = 0;
        return true;
    }

    /**
     * Drops root's array and its chain and clears current; a null holder is ignored.
     */
    public static void releaseTable(final TableHolder bitWords) {
        if (bitWords == null) {
            return;
        }
        var fs = bitWords.root;

        fs.values = null;
        fs.used = 0;
        fs.capacity = 0;
        fs.next = null;
        bitWords.current = null;

    }

}
