/*
 * Holds the CNS-family CMap tables as CMap.Table entries whose data is read from binary resources
 * beside this class when it initializes. loadChars turns byte pairs into big-endian chars, and
 * loadRanges groups those chars four at a time into CMap.RangeEntry values. Static initializers
 * run top to bottom, so the data fields must stay above entries, and entries above the static
 * block that links tables through linkTargets. A missing or unreadable resource throws
 * UncheckedIOException and so fails initialization of the whole class.
 */
package com.daldevo.it.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public final class CnsCMaps {

    private CnsCMaps() {
    }

    /**
     * Each array is loaded eagerly, so every file named here must be on the class path before any
     * table can be used.
     */
    private static final char[] cnsAdobe0Data = loadChars("Adobe-CNS1-0.bin");
    private static final char[] cnsAdobe1Data = loadChars("Adobe-CNS1-1.bin");
    private static final char[] cnsAdobe2Data = loadChars("Adobe-CNS1-2.bin");
    private static final char[] cnsAdobe3Data = loadChars("Adobe-CNS1-3.bin");
    private static final char[] cnsAdobe4Data = loadChars("Adobe-CNS1-4.bin");
    private static final char[] cnsAdobe5Data = loadChars("Adobe-CNS1-5.bin");
    private static final char[] cnsAdobe6Data = loadChars("Adobe-CNS1-6.bin");
    private static final char[] cnsAdobe7Data = loadChars("Adobe-CNS1-7.bin");
    private static final char[] b5HData = loadChars("B5-H.bin");
    private static final char[] b5VData = loadChars("B5-V.bin");
    private static final char[] b5pcHData = loadChars("B5pc-H.bin");
    private static final char[] b5pcVData = loadChars("B5pc-V.bin");
    private static final char[] cnsEucHData = loadChars("CNS-EUC-H.bin");
    private static final char[] cnsEucVData = loadChars("CNS-EUC-V.bin");
    private static final char[] cns1HData = loadChars("CNS1-H.bin");
    private static final char[] cns1VData = loadChars("CNS1-V.bin");
    private static final char[] cns2HData = loadChars("CNS2-H.bin");
    private static final char[] ethkB5HData = loadChars("ETHK-B5-H.bin");
    private static final char[] ethkB5VData = loadChars("ETHK-B5-V.bin");
    private static final char[] etenB5HData = loadChars("ETen-B5-H.bin");
    private static final char[] etenB5VData = loadChars("ETen-B5-V.bin");
    private static final char[] etenmsB5HData = loadChars("ETenms-B5-H.bin");
    private static final char[] etenmsB5VData = loadChars("ETenms-B5-V.bin");
    private static final char[] hkdlaB5HData = loadChars("HKdla-B5-H.bin");
    private static final char[] hkdlaB5VData = loadChars("HKdla-B5-V.bin");
    private static final char[] hkdlbB5HData = loadChars("HKdlb-B5-H.bin");
    private static final char[] hkdlbB5VData = loadChars("HKdlb-B5-V.bin");
    private static final char[] hkgccsB5HData = loadChars("HKgccs-B5-H.bin");
    private static final char[] hkgccsB5VData = loadChars("HKgccs-B5-V.bin");
    private static final char[] hkm314B5HData = loadChars("HKm314-B5-H.bin");
    private static final char[] hkm314B5VData = loadChars("HKm314-B5-V.bin");
    private static final char[] hkm471B5HData = loadChars("HKm471-B5-H.bin");
    private static final char[] hkm471B5VData = loadChars("HKm471-B5-V.bin");
    private static final char[] hkscsB5HData = loadChars("HKscs-B5-H.bin");
    private static final char[] hkscsB5VData = loadChars("HKscs-B5-V.bin");
    private static final char[] uniCnsUcs2HData = loadChars("UniCNS-UCS2-H.bin");
    private static final char[] uniCnsUcs2VData = loadChars("UniCNS-UCS2-V.bin");
    private static final char[] uniCnsUtf16HData = loadChars("UniCNS-UTF16-H.bin");
    private static final char[] uniCnsUtf16VData = loadChars("UniCNS-UTF16-V.bin");
    private static final char[] uniCnsUtf32HData = loadChars("UniCNS-UTF32-H.bin");
    private static final char[] uniCnsUtf32VData = loadChars("UniCNS-UTF32-V.bin");
    private static final char[] uniCnsUtf8HData = loadChars("UniCNS-UTF8-H.bin");

    /**
     * Each of these is passed as the RangeEntry[] argument of exactly one table below.
     */
    private static final CMap.RangeEntry[] cnsEucHRanges = loadRanges("CNS-EUC-H.dword.bin");
    private static final CMap.RangeEntry[] cnsEucVRanges = loadRanges("CNS-EUC-V.dword.bin");
    private static final CMap.RangeEntry[] uniCnsUtf16HRanges = loadRanges("UniCNS-UTF16-H.dword.bin");
    private static final CMap.RangeEntry[] uniCnsUtf32HRanges = loadRanges("UniCNS-UTF32-H.dword.bin");
    private static final CMap.RangeEntry[] uniCnsUtf8HRanges = loadRanges("UniCNS-UTF8-H.dword.bin");
    private static final CMap.RangeEntry[] uniCnsUtf8VRanges = loadRanges("UniCNS-UTF8-V.dword.bin");

    /**
     * The array is public and its elements replaceable; each table's index is also what
     * linkTargets refers to, so inserting or reordering entries means rewriting linkTargets.
     * CNS2-V and UniCNS-UTF8-V are built with null char data and 0 as the fourth argument.
     */
    public static final CMap.Table[] entries = {
        new CMap.Table("Adobe-CNS1-0", cnsAdobe0Data, null, 56, CMap.MappingType.RANGE),
        new CMap.Table("Adobe-CNS1-1", cnsAdobe1Data, null, 68, CMap.MappingType.RANGE),
        new CMap.Table("Adobe-CNS1-2", cnsAdobe2Data, null, 69, CMap.MappingType.RANGE),
        new CMap.Table("Adobe-CNS1-3", cnsAdobe3Data, null, 74, CMap.MappingType.RANGE),
        new CMap.Table("Adobe-CNS1-4", cnsAdobe4Data, null, 75, CMap.MappingType.RANGE),
        new CMap.Table("Adobe-CNS1-5", cnsAdobe5Data, null, 75, CMap.MappingType.RANGE),
        new CMap.Table("Adobe-CNS1-6", cnsAdobe6Data, null, 75, CMap.MappingType.RANGE),
        new CMap.Table("Adobe-CNS1-7", cnsAdobe7Data, null, 75, CMap.MappingType.RANGE),
        new CMap.Table("B5-H", b5HData, null, 244, CMap.MappingType.RANGE),
        new CMap.Table("B5-V", b5VData, null, 12, CMap.MappingType.RANGE),
        new CMap.Table("B5pc-H", b5pcHData, null, 247, CMap.MappingType.RANGE),
        new CMap.Table("B5pc-V", b5pcVData, null, 12, CMap.MappingType.RANGE),
        new CMap.Table("CNS-EUC-H", cnsEucHData, cnsEucHRanges, 157, CMap.MappingType.RANGE),
        new CMap.Table("CNS-EUC-V", cnsEucVData, cnsEucVRanges, 180, CMap.MappingType.RANGE),
        new CMap.Table("CNS1-H", cns1HData, null, 156, CMap.MappingType.RANGE),
        new CMap.Table("CNS1-V", cns1VData, null, 12, CMap.MappingType.RANGE),
        new CMap.Table("CNS2-H", cns2HData, null, 82, CMap.MappingType.RANGE),
        new CMap.Table("CNS2-V", null, null, 0, CMap.MappingType.RANGE),
        new CMap.Table("ETHK-B5-H", ethkB5HData, null, 1209, CMap.MappingType.RANGE),
        new CMap.Table("ETHK-B5-V", ethkB5VData, null, 13, CMap.MappingType.RANGE),
        new CMap.Table("ETen-B5-H", etenB5HData, null, 254, CMap.MappingType.RANGE),
        new CMap.Table("ETen-B5-V", etenB5VData, null, 13, CMap.MappingType.RANGE),
        new CMap.Table("ETenms-B5-H", etenmsB5HData, null, 1, CMap.MappingType.RANGE),
        new CMap.Table("ETenms-B5-V", etenmsB5VData, null, 18, CMap.MappingType.RANGE),
        new CMap.Table("HKdla-B5-H", hkdlaB5HData, null, 1022, CMap.MappingType.RANGE),
        new CMap.Table("HKdla-B5-V", hkdlaB5VData, null, 12, CMap.MappingType.RANGE),
        new CMap.Table("HKdlb-B5-H", hkdlbB5HData, null, 907, CMap.MappingType.RANGE),
        new CMap.Table("HKdlb-B5-V", hkdlbB5VData, null, 12, CMap.MappingType.RANGE),
        new CMap.Table("HKgccs-B5-H", hkgccsB5HData, null, 552, CMap.MappingType.RANGE),
        new CMap.Table("HKgccs-B5-V", hkgccsB5VData, null, 12, CMap.MappingType.RANGE),
        new CMap.Table("HKm314-B5-H", hkm314B5HData, null, 542, CMap.MappingType.RANGE),
        new CMap.Table("HKm314-B5-V", hkm314B5VData, null, 12, CMap.MappingType.RANGE),
        new CMap.Table("HKm471-B5-H", hkm471B5HData, null, 689, CMap.MappingType.RANGE),
        new CMap.Table("HKm471-B5-V", hkm471B5VData, null, 12, CMap.MappingType.RANGE),
        new CMap.Table("HKscs-B5-H", hkscsB5HData, null, 1212, CMap.MappingType.RANGE),
        new CMap.Table("HKscs-B5-V", hkscsB5VData, null, 13, CMap.MappingType.RANGE),
        new CMap.Table("UniCNS-UCS2-H", uniCnsUcs2HData, null, 16418, CMap.MappingType.RANGE),
        new CMap.Table("UniCNS-UCS2-V", uniCnsUcs2VData, null, 13, CMap.MappingType.RANGE),
        new CMap.Table("UniCNS-UTF16-H", uniCnsUtf16HData, uniCnsUtf16HRanges, 16781, CMap.MappingType.RANGE),
        new CMap.Table("UniCNS-UTF16-V", uniCnsUtf16VData, null, 13, CMap.MappingType.RANGE),
        new CMap.Table("UniCNS-UTF32-H", uniCnsUtf32HData, uniCnsUtf32HRanges, 16781, CMap.MappingType.RANGE),
        new CMap.Table("UniCNS-UTF32-V", uniCnsUtf32VData, null, 13, CMap.MappingType.RANGE),
        new CMap.Table("UniCNS-UTF8-H", uniCnsUtf8HData, uniCnsUtf8HRanges, 85, CMap.MappingType.RANGE),
        new CMap.Table("UniCNS-UTF8-V", null, uniCnsUtf8VRanges, 0, CMap.MappingType.RANGE)
    };

    /**
     * Indexed like entries and 44 long; -1 means no link. Every target has a lower index: 9 (B5-V)
     * points to 8 (B5-H), 17 (CNS2-V) to 16 (CNS2-H) and 43 (UniCNS-UTF8-V) to 42 (UniCNS-UTF8-H).
     * Index 22 (ETenms-B5-H) points to 20 (ETen-B5-H), so 23 to 22 to 20 forms a two-link chain.
     */
    private static final int[] linkTargets = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, 8, -1, 10, -1, -1, -1, 14, -1, 16, -1, 18, -1, 20, 20, 22, -1, 24, -1, 26, -1, 28, -1, 30, -1, 32, -1, 34, -1, 36, -1, 38, -1, 40, -1, 42 };

    // chain each entry to the table at its index in linkTargets
    static {
        // linkTargets must be at least as long as entries, or this loop throws and class
        // initialization fails.
        for (int i = 0; i < entries.length; i++) {
            if (linkTargets[i] >= 0) {
                entries[i].setNext(entries[linkTargets[i]]);
            }
        }
    }

    /**
     * The resource name is resolved relative to this class's package; each byte pair is packed
     * big-endian into one char, e.g. bytes 0x12 0x34 become U+1234.
     */
    private static char[] loadChars(String resource) {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream raw = CnsCMaps.class.getResourceAsStream(resource)) {
            // getResourceAsStream returns null for a missing resource, so that case is turned into
            // an IOException and shares the wrapping below.
            if (raw == null) throw new IOException("missing CMap resource: " + resource);
            byte[] b = raw.readAllBytes();
            // Integer division, so an odd final byte is dropped.
            char[] out = new char[b.length / 2];
            for (int i = 0; i < out.length; i++) out[i] = (char) (((b[2 * i] & 0xFF) << 8) | (b[2 * i + 1] & 0xFF));
            return out;
        } catch (IOException e) {
            // Unchecked, because static field initializers cannot throw checked exceptions.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Each four consecutive chars become one RangeEntry, passed in their stored order.
     */
    private static CMap.RangeEntry[] loadRanges(String resource) {
        char[] flat = loadChars(resource);
        // A remainder of fewer than four chars is ignored: 10 chars give 2 entries.
        CMap.RangeEntry[] out = new CMap.RangeEntry[flat.length / 4];
        for (int i = 0; i < out.length; i++) {
            out[i] = new CMap.RangeEntry(flat[4 * i], flat[4 * i + 1], flat[4 * i + 2], flat[4 * i + 3]);
        }
        return out;
    }
}
