/*
 * Holds the GB-family CMap tables, built when the class initializes from binary resources stored
 * beside it. loadChars decodes each resource into big-endian chars; loadRanges splits such chars
 * into CMap.RangeEntry quadruples. The fields depend on declaration order: data arrays first, then
 * entries, then the static block that links vertical tables by position through linkTargets. Any
 * unreadable resource raises UncheckedIOException, so the class cannot initialize.
 */
package com.daldevo.it.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public final class GbCMaps {

    private GbCMaps() {
    }

    /**
     * Loaded eagerly as the class initializes; a missing file stops the whole class from loading.
     */
    private static final char[] gb1Adobe0Data = loadChars("Adobe-GB1-0.bin");
    private static final char[] gb1Adobe1Data = loadChars("Adobe-GB1-1.bin");
    private static final char[] gb1Adobe2Data = loadChars("Adobe-GB1-2.bin");
    private static final char[] gb1Adobe3Data = loadChars("Adobe-GB1-3.bin");
    private static final char[] gb1Adobe4Data = loadChars("Adobe-GB1-4.bin");
    private static final char[] gb1Adobe5Data = loadChars("Adobe-GB1-5.bin");
    private static final char[] gb1Adobe6Data = loadChars("Adobe-GB1-6.bin");
    private static final char[] gbEucHData = loadChars("GB-EUC-H.bin");
    private static final char[] gbEucVData = loadChars("GB-EUC-V.bin");
    private static final char[] gbHData = loadChars("GB-H.bin");
    private static final char[] gbVData = loadChars("GB-V.bin");
    private static final char[] gbkEucHData = loadChars("GBK-EUC-H.bin");
    private static final char[] gbkEucVData = loadChars("GBK-EUC-V.bin");
    private static final char[] gbk2kHData = loadChars("GBK2K-H.bin");
    private static final char[] gbk2kVData = loadChars("GBK2K-V.bin");
    private static final char[] gbkpEucHData = loadChars("GBKp-EUC-H.bin");
    private static final char[] gbkpEucVData = loadChars("GBKp-EUC-V.bin");
    private static final char[] gbtEucHData = loadChars("GBT-EUC-H.bin");
    private static final char[] gbtEucVData = loadChars("GBT-EUC-V.bin");
    private static final char[] gbtHData = loadChars("GBT-H.bin");
    private static final char[] gbtVData = loadChars("GBT-V.bin");
    private static final char[] gbtpcEucHData = loadChars("GBTpc-EUC-H.bin");
    private static final char[] gbtpcEucVData = loadChars("GBTpc-EUC-V.bin");
    private static final char[] gbpcEucHData = loadChars("GBpc-EUC-H.bin");
    private static final char[] gbpcEucVData = loadChars("GBpc-EUC-V.bin");
    private static final char[] uniGbUcs2HData = loadChars("UniGB-UCS2-H.bin");
    private static final char[] uniGbUcs2VData = loadChars("UniGB-UCS2-V.bin");
    private static final char[] uniGbUtf16HData = loadChars("UniGB-UTF16-H.bin");
    private static final char[] uniGbUtf16VData = loadChars("UniGB-UTF16-V.bin");
    private static final char[] uniGbUtf32HData = loadChars("UniGB-UTF32-H.bin");
    private static final char[] uniGbUtf32VData = loadChars("UniGB-UTF32-V.bin");
    private static final char[] uniGbUtf8HData = loadChars("UniGB-UTF8-H.bin");

    /**
     * Each range array feeds the RangeEntry[] argument of one table below.
     */
    private static final CMap.RangeEntry[] gbk2kHRanges = loadRanges("GBK2K-H.dword.bin");
    private static final CMap.RangeEntry[] uniGbUtf16HRanges = loadRanges("UniGB-UTF16-H.dword.bin");
    private static final CMap.RangeEntry[] uniGbUtf32HRanges = loadRanges("UniGB-UTF32-H.dword.bin");
    private static final CMap.RangeEntry[] uniGbUtf8HRanges = loadRanges("UniGB-UTF8-H.dword.bin");
    private static final CMap.RangeEntry[] uniGbUtf8VRanges = loadRanges("UniGB-UTF8-V.dword.bin");

    /**
     * Positions in this array are what linkTargets names, so adding or moving a table means
     * updating linkTargets too. UniGB-UTF8-V has null char data and 0 as its fourth argument.
     */
    public static final CMap.Table[] entries = {
        new CMap.Table("Adobe-GB1-0", gb1Adobe0Data, null, 31, CMap.MappingType.RANGE),
        new CMap.Table("Adobe-GB1-1", gb1Adobe1Data, null, 39, CMap.MappingType.RANGE),
        new CMap.Table("Adobe-GB1-2", gb1Adobe2Data, null, 87, CMap.MappingType.RANGE),
        new CMap.Table("Adobe-GB1-3", gb1Adobe3Data, null, 88, CMap.MappingType.RANGE),
        new CMap.Table("Adobe-GB1-4", gb1Adobe4Data, null, 114, CMap.MappingType.RANGE),
        new CMap.Table("Adobe-GB1-5", gb1Adobe5Data, null, 119, CMap.MappingType.RANGE),
        new CMap.Table("Adobe-GB1-6", gb1Adobe6Data, null, 120, CMap.MappingType.RANGE),
        new CMap.Table("GB-EUC-H", gbEucHData, null, 90, CMap.MappingType.RANGE),
        new CMap.Table("GB-EUC-V", gbEucVData, null, 20, CMap.MappingType.RANGE),
        new CMap.Table("GB-H", gbHData, null, 88, CMap.MappingType.RANGE),
        new CMap.Table("GB-V", gbVData, null, 20, CMap.MappingType.RANGE),
        new CMap.Table("GBK-EUC-H", gbkEucHData, null, 4071, CMap.MappingType.RANGE),
        new CMap.Table("GBK-EUC-V", gbkEucVData, null, 20, CMap.MappingType.RANGE),
        new CMap.Table("GBK2K-H", gbk2kHData, gbk2kHRanges, 4071, CMap.MappingType.RANGE),
        new CMap.Table("GBK2K-V", gbk2kVData, null, 41, CMap.MappingType.RANGE),
        new CMap.Table("GBKp-EUC-H", gbkpEucHData, null, 4070, CMap.MappingType.RANGE),
        new CMap.Table("GBKp-EUC-V", gbkpEucVData, null, 20, CMap.MappingType.RANGE),
        new CMap.Table("GBT-EUC-H", gbtEucHData, null, 2283, CMap.MappingType.RANGE),
        new CMap.Table("GBT-EUC-V", gbtEucVData, null, 20, CMap.MappingType.RANGE),
        new CMap.Table("GBT-H", gbtHData, null, 2281, CMap.MappingType.RANGE),
        new CMap.Table("GBT-V", gbtVData, null, 20, CMap.MappingType.RANGE),
        new CMap.Table("GBTpc-EUC-H", gbtpcEucHData, null, 2284, CMap.MappingType.RANGE),
        new CMap.Table("GBTpc-EUC-V", gbtpcEucVData, null, 20, CMap.MappingType.RANGE),
        new CMap.Table("GBpc-EUC-H", gbpcEucHData, null, 91, CMap.MappingType.RANGE),
        new CMap.Table("GBpc-EUC-V", gbpcEucVData, null, 20, CMap.MappingType.RANGE),
        new CMap.Table("UniGB-UCS2-H", uniGbUcs2HData, null, 13825, CMap.MappingType.RANGE),
        new CMap.Table("UniGB-UCS2-V", uniGbUcs2VData, null, 24, CMap.MappingType.RANGE),
        new CMap.Table("UniGB-UTF16-H", uniGbUtf16HData, uniGbUtf16HRanges, 13880, CMap.MappingType.RANGE),
        new CMap.Table("UniGB-UTF16-V", uniGbUtf16VData, null, 23, CMap.MappingType.RANGE),
        new CMap.Table("UniGB-UTF32-H", uniGbUtf32HData, uniGbUtf32HRanges, 13880, CMap.MappingType.RANGE),
        new CMap.Table("UniGB-UTF32-V", uniGbUtf32VData, null, 23, CMap.MappingType.RANGE),
        new CMap.Table("UniGB-UTF8-H", uniGbUtf8HData, uniGbUtf8HRanges, 59, CMap.MappingType.RANGE),
        new CMap.Table("UniGB-UTF8-V", null, uniGbUtf8VRanges, 0, CMap.MappingType.RANGE)
    };

    /**
     * Indexed like entries and 33 long; -1 means no link. Each link goes from a V table to the
     * entry just before it, its H table: 8 (GB-EUC-V) to 7 (GB-EUC-H), 32 (UniGB-UTF8-V) to 31
     * (UniGB-UTF8-H). No target links further, so every chain is one step.
     */
    private static final int[] linkTargets = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, 7, -1, 9, -1, 11, -1, 13, -1, 15, -1, 17, -1, 19, -1, 21, -1, 23, -1, 25, -1, 27, -1, 29, -1, 31 };

    // chain each entry to the table at its index in linkTargets
    static {
        // A linkTargets shorter than entries makes this loop throw and fail class initialization.
        for (int i = 0; i < entries.length; i++) {
            if (linkTargets[i] >= 0) {
                entries[i].setNext(entries[linkTargets[i]]);
            }
        }
    }

    /**
     * Resolves the name relative to this class's package and packs bytes pairwise, high byte
     * first, into chars.
     */
    private static char[] loadChars(String resource) {
        try (InputStream raw = GbCMaps.class.getResourceAsStream(resource)) {
            // A null stream means the resource was not found; throwing here reuses the wrapping
            // below.
            if (raw == null) throw new IOException("missing CMap resource: " + resource);
            byte[] b = raw.readAllBytes();
            // Halving rounds down, so an odd trailing byte is lost.
            char[] out = new char[b.length / 2];
            for (int i = 0; i < out.length; i++) out[i] = (char) (((b[2 * i] & 0xFF) << 8) | (b[2 * i + 1] & 0xFF));
            return out;
        } catch (IOException e) {
            // Static field initializers cannot throw checked exceptions, hence the unchecked
            // wrapper.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Four consecutive chars form each RangeEntry, passed in stored order.
     */
    private static CMap.RangeEntry[] loadRanges(String resource) {
        char[] flat = loadChars(resource);
        // Leftover chars short of a full group of four are ignored.
        CMap.RangeEntry[] out = new CMap.RangeEntry[flat.length / 4];
        for (int i = 0; i < out.length; i++) {
            out[i] = new CMap.RangeEntry(flat[4 * i], flat[4 * i + 1], flat[4 * i + 2], flat[4 * i + 3]);
        }
        return out;
    }
}
