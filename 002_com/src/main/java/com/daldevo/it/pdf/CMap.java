package com.daldevo.it.pdf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns character codes into CIDs and reads or writes codes from bytes. A CMap is either named by
 * a predefined name or parsed from CMap stream data.
 */
public final class CMap {
    public static final class CodeSpaceRange {
        int byteCount;
        /**
         * Per-byte inclusive bounds; only the first byteCount entries are used.
         */
        final int[] lowBounds = new int[4];
        final int[] highBounds = new int[4];
    }

    public static final class CidRange {
        /**
         * Codes startCode..endCode, compared unsigned, map to consecutive CIDs starting at cid.
         */
        int startCode;
        int endCode;
        int cid;
    }

    public enum CMapType { UNKNOWN, GB, BIG5, JIS, KOREA, UCS2, CID, UTF16, UTF32, UTF8 }
    public enum CodeLength { ONE_BYTE, TWO_BYTES, MIXED_TWO_BYTES, MIXED_FOUR_BYTES }

    private CMapType cmapType = CMapType.UNKNOWN;
    private CodeLength codeLength = CodeLength.TWO_BYTES;
    private CidOrdering ordering = CidOrdering.UNKNOWN;
    private boolean vertical;
    private boolean predefined;
    /**
     * Direct table for codes below 65536. It is allocated only by the byte[] constructor and stays
     * null for named CMaps.
     */
    private char[] codeToCid;
    private List<CidRange> cidRanges = new ArrayList<>();
    private Table predefinedMap;
    private boolean[] leadByteFlags;
    private List<CodeSpaceRange> codeSpaceRanges = new ArrayList<>();

    public CMap(PdfKey predefinedCmapName) {
        String nameStr = new String(predefinedCmapName.toBytes(), StandardCharsets.US_ASCII);
        // A trailing 'V' marks vertical writing, e.g. "Identity-V".
        vertical = !nameStr.isEmpty() && nameStr.charAt(nameStr.length() - 1) == 'V';

        if (nameStr.equals("Identity-H") || nameStr.equals("Identity-V")) {
            cmapType = CMapType.CID;
            predefined = true;
            return;
        }

        PdfName mappingName = predefinedCmapName.view();
        // The lookup drops the last two characters, so "Foo-H" and "Foo-V" share one builtin
        // entry.
        BuiltinCMaps.BuiltinCMap builtin = findBuiltinCMap(mappingName);
        if (builtin == null) return;

        ordering = builtin.ordering();
        cmapType = builtin.cmapType();
        codeLength = builtin.codeLength();

        if (codeLength == CodeLength.MIXED_TWO_BYTES) {
            leadByteFlags = leadByteTable(builtin);
        } else if (codeLength == CodeLength.MIXED_FOUR_BYTES) {
            setCodeSpaceRanges(toCodeSpaceRanges(builtin));
        }

        Table[] tables = predefinedTables(ordering);
        // An ordering with no tables leaves predefined false. Because codeToCid is null, toCid
        // then passes codes through.
        if (tables == null) return;

        // This lookup uses the full name, including its -H or -V suffix.
        predefinedMap = findPredefined(tables, mappingName);
        if (predefinedMap != null) predefined = true;
    }

    public CMap(byte[] cmapData) {
        // In a parsed CMap, any code below 65536 that is never mapped gives CID 0.
        codeToCid = new char[65536];
        CMapTokenHandler parser = new CMapTokenHandler(this);
        TokenReader reader = new TokenReader(cmapData);
        while (true) {
            PdfName token = reader.nextToken();
            if (token.length() == 0) break;
            parser.handleToken(token);
        }
        parser.finish();
    }

    /**
     * Maps a character code to its CID. Codes beyond the direct table that no loaded range covers
     * map to 0.
     */
    public int toCid(int code) {
        // The order matters: Identity beats everything, and a predefined table beats the
        // pass-through for a null codeToCid.
        if (cmapType == CMapType.CID) return code & 0xFFFF;
        if (predefinedMap != null) return lookup(predefinedMap, code);
        if (codeToCid == null) return code & 0xFFFF;
        if (code >= 0 && code < codeToCid.length) return codeToCid[code];
        // Finds the first range whose endCode is at or above code, compared unsigned. This relies
        // on setCidRanges having sorted the list by endCode.
        int lo = 0, hi = cidRanges.size();
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (Integer.compareUnsigned(cidRanges.get(mid).endCode, code) < 0) lo = mid + 1;
            else hi = mid;
        }
        if (lo == cidRanges.size() || Integer.compareUnsigned(cidRanges.get(lo).startCode, code) > 0) {
            return 0;
        }
        CidRange r = cidRanges.get(lo);
        // The & binds after + and -, so the whole sum is masked, e.g. cid 100, start 0x10000, code
        // 0x10005 gives 105.
        return r.cid + code - r.startCode & 0xFFFF;
    }

    /**
     * index[0] is an in/out cursor. Bytes past the end read as 0 without moving the cursor, e.g.
     * TWO_BYTES over 12 34 gives 0x1234.
     */
    public int readCode(byte[] r, int[] index) {
        return switch (this.codeLength) {
            case ONE_BYTE -> (index[0] < r.length ? r[index[0]++] & 0xff : 0);
            case TWO_BYTES -> 256 * (index[0] < r.length ? r[index[0]++] & 0xff : 0) + (index[0] < r.length ? r[index[0]++] & 0xff : 0);
            case MIXED_TWO_BYTES -> {
                int c2 = (index[0] < r.length ? r[index[0]++] & 0xff : 0);
                // A flagged lead byte takes one more byte, e.g. flagged 0x81 followed by 0x40
                // gives 0x8140.
                if (leadByteFlags != null && leadByteFlags[c2]) {
                    c2 = 256 * c2 + (index[0] < r.length ? r[index[0]++] & 0xff : 0);
                }
                yield c2;
            }
            case MIXED_FOUR_BYTES -> {
                int[] temp = new int[4];
                int cc = 0;
                int c = (index[0] < r.length ? r[index[0]++] & 0xff : 0);
                temp[cc++] = c;
                int code = 0;
                while (true) {
                    // Keeps reading bytes until a code space range matches completely. No match,
                    // four bytes read, or the end of input yields 0, and the bytes already read
                    // stay consumed.
                    int type = matchCodeSpace(temp, cc, codeSpaceRanges);
                    if (type == 0) break;
                    if (type == 2) {
                        int n = 0;
                        for (int i = 0; i < cc; i++) {
                            n = (n << 8) + temp[i];
                        }
                        code = n;
                        break;
                    } else {
                        if (cc == 4 || index[0] == r.length) break;
                        c = r[index[0]++] & 0xff;
                        temp[cc++] = c;
                    }
                }
                yield code;
            }
        };
    }

    /**
     * Scans ranges last to first. Returns 2 for a complete match, 1 when more bytes are needed,
     * and 0 for no match. Ranges shorter than the bytes read so far are skipped.
     */
    private static int matchCodeSpace(int[] inputBytes, int byteCount, List<CodeSpaceRange> ranges) {
        for (int i = ranges.size(); i > 0; i--) {
            CodeSpaceRange r = ranges.get(i - 1);
            if (r.byteCount < byteCount) continue;
            int j = 0;
            while (j < byteCount && inputBytes[j] >= r.lowBounds[j] && inputBytes[j] <= r.highBounds[j]) {
                j++;
            }
            if (j == r.byteCount) return 2; // complete match
            if (j != 0) {
                if (byteCount == r.byteCount) return 2;
                return 1; // partial match: read another byte
            }
        }
        return 0; // no match
    }

    public int byteLengthOf(int code) {
        return switch (this.codeLength) {
            case ONE_BYTE -> 1;
            case TWO_BYTES -> 2;
            // Derived from the value's size, not from code space ranges, e.g. 0x1234 gives 2.
            case MIXED_TWO_BYTES -> Integer.compareUnsigned(code, 256) < 0 ? 1 : 2;
            case MIXED_FOUR_BYTES -> Integer.compareUnsigned(code, 256) < 0 ? 1
                    : Integer.compareUnsigned(code, 65536) < 0 ? 2
                    : Integer.compareUnsigned(code, 16777216) < 0 ? 3 : 4;
        };
    }

    /**
     * Places the code's low two bytes at the end of four bytes and tries suffixes of length 4, 3,
     * 2 and 1 against the ranges, last range first. Returns the first length that a range covers
     * fully, or 1 if none does.
     */
    private static int encodedLength(int code, List<CodeSpaceRange> ranges) {
        if (ranges.isEmpty()) return 1;
        int[] bytes = {0, 0, code >> 8 & 0xFF, code & 0xFF};
        for (int start = 0; start < 4; start++) {
            int len = bytes.length - start;
            for (int ri = 0; ri < ranges.size(); ri++) {
                CodeSpaceRange r = ranges.get(ranges.size() - 1 - ri);
                if (r.byteCount < len) continue;
                int j = 0;
                while (j < len && bytes[start + j] >= r.lowBounds[j] && bytes[start + j] <= r.highBounds[j]) j++;
                if (j == r.byteCount) return len;
            }
        }
        return 1;
    }

    public void writeCode(PdfStringBuilder buf, int code) {
        switch (this.codeLength) {
            case ONE_BYTE -> buf.appendByte(code & 0xFF);
            case TWO_BYTES -> { buf.appendByte(code / 256 & 0xFF); buf.appendByte(code % 256 & 0xFF); }
            case MIXED_TWO_BYTES -> {
                // A code below 256 that is also a lead byte is written as two bytes with a high
                // byte of 0.
                if (Integer.compareUnsigned(code, 256) < 0 && (leadByteFlags == null || !leadByteFlags[code])) {
                    buf.appendByte(code & 0xFF);
                } else {
                    buf.appendByte(code >> 8 & 0xFF);
                    buf.appendByte(code & 0xFF);
                }
            }
            case MIXED_FOUR_BYTES -> {
                if (Integer.compareUnsigned(code, 256) < 0) {
                    // Pads with zero bytes up to the matched length, e.g. a range <0000>-<00FF>
                    // gives 00 41 for code 0x41.
                    int index = encodedLength(code, codeSpaceRanges);
                    if (index != 0) index--;
                    for (int i = 0; i < index; i++) buf.appendByte(0);
                    buf.appendByte(code & 0xFF);
                } else if (Integer.compareUnsigned(code, 65536) < 0) {
                    buf.appendByte(code >> 8 & 0xFF);
                    buf.appendByte(code & 0xFF);
                } else if (Integer.compareUnsigned(code, 16777216) < 0) {
                    buf.appendByte(code >> 16 & 0xFF);
                    buf.appendByte(code >> 8 & 0xFF);
                    buf.appendByte(code & 0xFF);
                } else {
                    buf.appendByte(code >>> 24 & 0xFF);
                    buf.appendByte(code >> 16 & 0xFF);
                    buf.appendByte(code >> 8 & 0xFF);
                    buf.appendByte(code & 0xFF);
                }
            }
        }
    }

    public boolean isVertical() { return vertical; }
    public CMapType getType() { return cmapType; }
    public CidOrdering getOrdering() { return ordering; }

    public static CidOrdering orderingOf(PdfKey ordering) {
        if (ordering == null) return CidOrdering.UNKNOWN;
        if (ordering.equals(PdfKey.of("GB1"))) return CidOrdering.GB1;
        if (ordering.equals(PdfKey.of("CNS1"))) return CidOrdering.CNS1;
        if (ordering.equals(PdfKey.of("Japan1"))) return CidOrdering.JAPAN1;
        if (ordering.equals(PdfKey.of("Korea1"))) return CidOrdering.KOREA1;
        if (ordering.equals(PdfKey.of("UCS"))) return CidOrdering.UCS;
        if (ordering.equals(PdfKey.of("KR"))) return CidOrdering.KR;
        if (ordering.equals(PdfKey.of("Manga1"))) return CidOrdering.MANGA1;
        return CidOrdering.UNKNOWN;
    }

    /**
     * Also true for named CMaps, which never allocate codeToCid.
     */
    public boolean isIdentity() { return codeToCid == null; }
    /**
     * True for Identity CMaps and for named CMaps whose table was found.
     */
    public boolean isPredefined() { return predefined; }

    public void setCodeLength(CodeLength codeLength) { this.codeLength = codeLength; }
    public void setVertical(boolean vertical) { this.vertical = vertical; }
    public void setOrdering(CidOrdering ordering) { this.ordering = ordering; }

    /**
     * Only valid on a parsed CMap, since codeToCid must exist. Codes are unsigned and clipped
     * at 65535, and CIDs wrap at 16 bits, e.g. codes 0x20..0x22 from 1 give 1, 2, 3.
     */
    public void mapRange(int code, int endCode, int cid) {
        long lo = Integer.toUnsignedLong(endCode);
        for (long i = Integer.toUnsignedLong(code); i <= lo && i < codeToCid.length; i++) {
            codeToCid[(int) i] = (char) ((cid + i - Integer.toUnsignedLong(code)) & 0xFFFF);
        }
    }

    public void setCidRanges(List<CidRange> ranges) {
        // Ranges are dropped unless the code length is MIXED_FOUR_BYTES, so codes of 65536 or more
        // then map to 0. The list is sorted in place and then kept, not copied.
        if (codeLength != CodeLength.MIXED_FOUR_BYTES || ranges.isEmpty()) return;
        ranges.sort((a, b) -> Integer.compareUnsigned(a.endCode, b.endCode));
        this.cidRanges = ranges;
    }

    public void setCodeSpaceRanges(List<CodeSpaceRange> cs) { this.codeSpaceRanges = cs; }

    // --- static helpers ---

    private static BuiltinCMaps.BuiltinCMap findBuiltinCMap(PdfName mappingName) {
        String nameString = bytesToString(mappingName);
        if (nameString.length() > 2) {
            nameString = nameString.substring(0, nameString.length() - 2);
        }
        for (BuiltinCMaps.BuiltinCMap c : BuiltinCMaps.entries) {
            if (c.name().equals(nameString)) return c;
        }
        return null;
    }

    private static boolean[] leadByteTable(BuiltinCMaps.BuiltinCMap builtin) {
        boolean[] table = new boolean[256];
        for (int [] range : builtin.leadByteRanges()) {
            // A {0, 0} row ends the list of lead-byte ranges.
            if (range[0] == 0 && range[1] == 0) break;
            for (int i = range[0]; i <= range[1]; i++) {
                table[i] = true;
            }
        }
        return table;
    }

    private static List<CodeSpaceRange> toCodeSpaceRanges(BuiltinCMaps.BuiltinCMap builtin) {
        List<CodeSpaceRange> ranges = new ArrayList<>(builtin.codeSpaceRanges().length);
        for (int[] row : builtin.codeSpaceRanges()) {
            CodeSpaceRange r = new CodeSpaceRange();
            // Row layout: byte count, four low bytes, four high bytes.
            r.byteCount = row[0];
            for (int i = 0; i < 4; i++) {
                r.lowBounds[i] = row[1 + i];
                r.highBounds[i] = row[1 + 4 + i];
            }
            ranges.add(r);
        }
        return ranges;
    }

    private static Table findPredefined(Table[] tables, PdfName mappingName) {
        String mapNameStr = bytesToString(mappingName);
        for (Table t : tables) {
            if (t.getName().equals(mapNameStr)) return t;
        }
        return null;
    }

    private static Table[] predefinedTables(CidOrdering ordering) {
        return switch (ordering) {
            case GB1 -> GbCMaps.entries;
            case JAPAN1 -> Japan1Table.entries;
            case CNS1 -> CnsCMaps.entries;
            case KOREA1 -> Korea1Table.entries;
            case KR -> AdobeKoreaCMaps.CMAPS;
            case MANGA1 -> AdobeMangaCMaps.CMAPS;
            default -> null;
        };
    }

    private static String bytesToString(PdfName pn) {
        StringBuilder sb = new StringBuilder(pn.length());
        for (int i = 0; i < pn.length(); i++) {
            // Each byte becomes one char with the same value.
            sb.append((char) pn.byteAt(i));
        }
        return sb.toString();
    }

    /*
     * Maps character codes to CIDs through a chain of lookup tables. Codes that fit in
     * 16 bits are resolved through each table's packed entries; larger codes are resolved
     * through the tables' range entries. A lookup that finds nothing returns {@code 0}.
     */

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
