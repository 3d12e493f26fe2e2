/*
 * Holds one public table of packed ints, built once at class load by packEntry. packEntry combines
 * four fields (value, bits, symbol, flag) so that a single array read yields all of them.
 */
package com.daldevo.it.codec;

public final class LookupTable {

    private LookupTable() {}

    // Packs the four fields of a table entry into one int
    private static int packEntry(int value, int bits, int symbol, int flag) {
        // Layout: value from bit 16 up, symbol in bits 8–15, flag in bit 7 and bits in bits 0–6,
        // with no masking. For the fields not to overlap, symbol must stay below 256, flag must be
        // 0 or 1 and bits must stay below 128. Every entry here stays within those ranges, and
        // value stays below 32768, so no entry is negative. Reading an entry e back: value = e >>>
        // 16, symbol = (e >>> 8) & 0xFF, flag = (e >>> 7) & 1, bits = e & 0x7F.
        return (value << 16) | (symbol << 8) | (flag << 7) | bits;
    }

    /**
     * For example, the first entry, packEntry(23069, 1, 1, 1), is 23069 << 16 | 1 << 8 | 1 << 7 |
     * 1 = 1,511,849,984 + 385 = 1,511,850,369. flag is 1 only on some entries, the first among
     * them.
     */
    public static final int[] ENTRIES = {
        packEntry(23069, 1, 1, 1), packEntry(9606, 14, 2, 0), packEntry(4372, 16, 3, 0), packEntry(2059, 18, 4, 0),
        packEntry(984, 20, 5, 0), packEntry(474, 23, 6, 0), packEntry(229, 25, 7, 0), packEntry(111, 28, 8, 0),
        packEntry(54, 30, 9, 0), packEntry(26, 33, 10, 0), packEntry(13, 35, 11, 0), packEntry(6, 9, 12, 0),
        packEntry(3, 10, 13, 0), packEntry(1, 12, 13, 0),
        packEntry(23167, 15, 15, 1), packEntry(16165, 36, 16, 0), packEntry(11506, 38, 17, 0), packEntry(8316, 39, 18, 0),
        packEntry(6073, 40, 19, 0), packEntry(4482, 42, 20, 0), packEntry(3311, 43, 21, 0), packEntry(2465, 45, 22, 0),
        packEntry(1839, 46, 23, 0), packEntry(1372, 48, 24, 0), packEntry(1030, 49, 25, 0), packEntry(771, 51, 26, 0),
        packEntry(576, 52, 27, 0), packEntry(433, 54, 28, 0), packEntry(324, 56, 29, 0), packEntry(245, 57, 30, 0),
        packEntry(183, 59, 31, 0), packEntry(138, 60, 32, 0), packEntry(104, 62, 33, 0), packEntry(78, 63, 34, 0),
        packEntry(59, 32, 35, 0), packEntry(44, 33, 9, 0),
        packEntry(23265, 37, 37, 1), packEntry(18508, 64, 38, 0), packEntry(14861, 65, 39, 0), packEntry(12017, 67, 40, 0),
        packEntry(9759, 68, 41, 0), packEntry(7987, 69, 42, 0), packEntry(6568, 70, 43, 0), packEntry(5400, 72, 44, 0),
        packEntry(4471, 73, 45, 0), packEntry(3700, 74, 46, 0), packEntry(3067, 75, 47, 0), packEntry(2552, 77, 48, 0),
        packEntry(2145, 78, 49, 0), packEntry(1798, 79, 50, 0), packEntry(1485, 48, 51, 0), packEntry(1246, 50, 52, 0),
        packEntry(1039, 50, 53, 0), packEntry(867, 51, 54, 0), packEntry(724, 52, 55, 0), packEntry(604, 53, 56, 0),
        packEntry(504, 54, 57, 0), packEntry(420, 55, 58, 0), packEntry(352, 56, 59, 0), packEntry(293, 57, 60, 0),
        packEntry(246, 58, 61, 0), packEntry(203, 59, 62, 0), packEntry(171, 61, 63, 0), packEntry(143, 61, 32, 0),
        packEntry(23314, 65, 65, 1), packEntry(19716, 80, 66, 0), packEntry(16684, 81, 67, 0), packEntry(14296, 82, 68, 0),
        packEntry(12264, 83, 69, 0), packEntry(10556, 84, 70, 0), packEntry(9081, 86, 71, 0), packEntry(7903, 87, 72, 0),
        packEntry(6825, 87, 73, 0), packEntry(5966, 72, 74, 0), packEntry(5156, 72, 75, 0), packEntry(4508, 74, 76, 0),
        packEntry(3947, 74, 77, 0), packEntry(3409, 75, 78, 0), packEntry(2998, 77, 79, 0), packEntry(2624, 77, 48, 0),
        packEntry(22578, 80, 81, 1), packEntry(19740, 88, 82, 0), packEntry(17294, 89, 83, 0), packEntry(15325, 90, 84, 0),
        packEntry(13550, 91, 85, 0), packEntry(11950, 92, 86, 0), packEntry(10650, 93, 87, 0), packEntry(9494, 86, 71, 0),
        packEntry(21872, 88, 89, 1), packEntry(19625, 95, 90, 0), packEntry(17625, 96, 91, 0), packEntry(15906, 97, 92, 0),
        packEntry(14372, 99, 93, 0), packEntry(12980, 99, 94, 0), packEntry(11799, 93, 86, 0),
        packEntry(22184, 95, 96, 1), packEntry(20294, 101, 97, 0), packEntry(18405, 102, 98, 0), packEntry(16847, 103, 99, 0),
        packEntry(15421, 104, 100, 0), packEntry(14174, 99, 93, 0), packEntry(21041, 105, 102, 0),
        packEntry(19471, 106, 103, 0), packEntry(17977, 107, 104, 0), packEntry(16734, 103, 99, 0),
        packEntry(22055, 105, 106, 1), packEntry(20711, 108, 107, 0), packEntry(19333, 109, 103, 0),
        packEntry(21911, 110, 109, 0), packEntry(20559, 111, 107, 0), packEntry(23056, 110, 111, 1),
        packEntry(21794, 112, 109, 0), packEntry(23019, 112, 111, 1), packEntry(23069, 113, 113, 0),
    };
}
