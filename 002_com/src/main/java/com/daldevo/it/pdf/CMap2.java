package com.daldevo.it.pdf;

/**
 * Maps character codes to CIDs through a chain of lookup tables. Codes that fit in
 * 16 bits are resolved through each table's packed entries; larger codes are resolved
 * through the tables' range entries. A lookup that finds nothing returns {@code 0}.
 */
public final class CMap2 {

    /**
     * How a table packs its entries.
     */
    public enum MappingType {
        /**
         * Entries are {@code (code, CID)} pairs.
         */
        SINGLE,
        /**
         * Entries are {@code (first code, last code, first CID)} triples.
         */
        RANGE
    }

    /**
     * One range entry for codes with a non-zero high word.
     *
     * @param highByte    the high 16 bits of the codes in the interval
     * @param lowStart    the lowest low 16 bits of the interval
     * @param lowEnd      the highest low 16 bits of the interval
     * @param mappedStart the CID that the code {@code (highByte, lowStart)} maps to
     */
    public static final class RangeEntry {
        final int highByte;
        final int lowStart;
        final int lowEnd;
        final int mappedStart;

        public RangeEntry(int highByte, int lowStart, int lowEnd, int mappedStart) {
            this.highByte = highByte;
            this.lowStart = lowStart;
            this.lowEnd = lowEnd;
            this.mappedStart = mappedStart;
        }
    }

    /**
     * One table in a lookup chain.
     *
     * @param name       the table name
     * @param keys       the packed entries, laid out as described by {@code type}
     * @param range      the range entries for codes with a non-zero high word, or {@code null}
     * @param entryCount the number of entries in {@code keys}
     * @param type       whether {@code keys} holds single entries or ranges
     */
    public static final class Table {
        final String name;
        final char[] keys;
        final RangeEntry[] range;
        final int entryCount;
        final MappingType type;
        Table next;

        public Table(String name, char[] keys, RangeEntry[] range, int entryCount, MappingType type) {
            this.name = name;
            this.keys = keys;
            this.range = range;
            this.entryCount = entryCount;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public void setNext(Table next) {
            this.next = next;
        }
    }

    private static Table getNext(Table table) {
        return table.next;
    }

    /**
     * Looks up a character code through the table chain, returning the mapped CID, or
     * {@code 0} on a miss.
     *
     * @param table the first table of the chain
     * @param code  the character code; codes above {@code 0xFFFF} use the range entries
     * @return the mapped CID, or {@code 0} on a miss
     */
    public static int lookup(Table table, int code) {
        // The unsigned shift sends every code above 0xFFFF, and every negative code, to the
        // range-entry path. Packed entries are searched only for 16-bit codes.
        if ((code >>> 16) != 0) {
            return lookupExtended(table, code);
        }
        int lowByte = code & 0xFFFF;
        // Tables are tried in chain order and the first hit wins. A miss in one table falls
        // through to the next, and the end of the chain returns 0.
        Table current = table;
        while (current != null) {
            switch (current.type) {
                case SINGLE -> {
                    // keys must hold at least 2 * entryCount chars, sorted by code. With
                    // entryCount 0 the search returns 0 and the bound check rejects it without
                    // reading keys.
                    int position = searchSingle(current.keys, current.entryCount, lowByte);
                    // The search gives the first code not below the target, so the code must still
                    // be equal for a hit.
                    if (position < current.entryCount && current.keys[position * 2] == lowByte) {
                        return current.keys[position * 2 + 1];
                    }
                }
                case RANGE -> {
                    // Triples must be sorted by last code and fill at least 3 * entryCount chars.
                    // The search gives the first triple whose last code is not below the target;
                    // the first code is checked next.
                    int position = searchRange(current.keys, current.entryCount, lowByte);
                    if (position < current.entryCount) {
                        char rangeCid = current.keys[position * 3];
                        char rangeLimit = current.keys[position * 3 + 1];
                        char rangeOffset = current.keys[position * 3 + 2];
                        if (lowByte >= rangeCid && lowByte <= rangeLimit) {
                            // For the triple (0x20, 0x7E, 1), code 0x41 maps to (1 + 0x41 - 0x20)
                            // & 0xFFFF = 34. Results wrap to 16 bits.
                            return ((rangeOffset + lowByte) - rangeCid) & 0xFFFF;
                        }
                    }
                }
            }
            current = getNext(current);
        }
        return 0;
    }

    // code path for codes with a non-zero high word, identical for both table types
    private static int lookupExtended(Table table, int code) {
        // This path reads neither keys nor type. A table without range entries never matches here.
        int low = code & 0xFFFF;
        int high = (code >>> 16) & 0xFFFF;
        Table current = table;
        while (current != null) {
            if (current.range != null) {
                int idx = searchRanges(current.range, high, low);
                // The search can land past the end, or on an entry that does not cover low. Both
                // cases fall through to the next table.
                if (idx < current.range.length) {
                    RangeEntry range = current.range[idx];
                    if (range.highByte == high && low >= range.lowStart && low <= range.lowEnd) {
                        // CIDs are 16-bit unsigned
                        return ((range.mappedStart + low) - range.lowStart) & 0xFFFF;
                    }
                }
            }
            current = getNext(current);
        }
        return 0;
    }

    // first pair whose code is not less than the target
    private static int searchSingle(char[] keys, int count, int lowByte) {
        int first = 0;
        int last = count;
        while (first < last) {
            // The unsigned shift keeps the midpoint correct even when first + last overflows int.
            int mid = (first + last) >>> 1;
            if (keys[mid * 2] < lowByte) {
                first = mid + 1;
            } else {
                last = mid;
            }
        }
        return first;
    }

    // first entry whose upper bound is not less than the target
    private static int searchRange(char[] keys, int count, int lowByte) {
        int first = 0;
        int last = count;
        while (first < last) {
            int mid = (first + last) >>> 1;
            if (keys[mid * 3 + 1] < lowByte) {
                first = mid + 1;
            } else {
                last = mid;
            }
        }
        return first;
    }

    // first range entry not less than the (high, low) target
    private static int searchRanges(RangeEntry[] ranges, int high, int low) {
        int first = 0;
        int last = ranges.length;
        while (first < last) {
            int mid = (first + last) >>> 1;
            RangeEntry midValue = ranges[mid];
            // Entries compare by highByte first and then by lowEnd, so the array must be sorted in
            // that order.
            boolean lessThan = midValue.highByte != high
                    ? midValue.highByte < high
                    : midValue.lowEnd < low;
            if (lessThan) {
                first = mid + 1;
            } else {
                last = mid;
            }
        }
        return first;
    }
}
