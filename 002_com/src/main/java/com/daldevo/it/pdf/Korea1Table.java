/*
 * Loads the Korea1 CMap data from binary resources into char arrays while the class initializes,
 * wraps each array in a CMap.Table under its CMap name, and then links tables through linkTargets
 * with setNext. Every table whose name ends in -V is linked to the -H table just before it.
 * Adobe-Korea1-0 to -2 and the -H tables get no link. Callers only read the public entries array,
 * and it is complete once class initialization has finished.
 */
package com.daldevo.it.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * The Korea1 CMap tables, built once at class initialization from resources beside this class; a
 * missing resource fails initialization of the whole class.
 */
public final class Korea1Table {

    /**
     * The class holds only static data, so no instances are made.
     */
    private Korea1Table() {
    }

    /**
     * These data fields must stay declared above entries. Static fields initialize in source
     * order, so a field moved below entries would still be null when its Table is built.
     */
    private static final char[] adobeKorea10Data = loadChars("Adobe-Korea1-0.bin");
    private static final char[] adobeKorea11Data = loadChars("Adobe-Korea1-1.bin");
    private static final char[] adobeKorea12Data = loadChars("Adobe-Korea1-2.bin");
    private static final char[] kSCHData = loadChars("KSC-H.bin");
    private static final char[] kSCVData = loadChars("KSC-V.bin");
    private static final char[] kSCEUCHData = loadChars("KSC-EUC-H.bin");
    private static final char[] kSCEUCVData = loadChars("KSC-EUC-V.bin");
    private static final char[] kSCmsUHCHData = loadChars("KSCms-UHC-H.bin");
    private static final char[] kSCmsUHCVData = loadChars("KSCms-UHC-V.bin");
    private static final char[] kSCmsUHCHWHData = loadChars("KSCms-UHC-HW-H.bin");
    private static final char[] kSCmsUHCHWVData = loadChars("KSCms-UHC-HW-V.bin");
    private static final char[] kSCpcEUCHData = loadChars("KSCpc-EUC-H.bin");
    private static final char[] kSCpcEUCVData = loadChars("KSCpc-EUC-V.bin");
    private static final char[] uniKSUCS2HData = loadChars("UniKS-UCS2-H.bin");
    private static final char[] uniKSUCS2VData = loadChars("UniKS-UCS2-V.bin");
    private static final char[] uniKSUTF16HData = loadChars("UniKS-UTF16-H.bin");
    private static final char[] uniKSUTF16VData = loadChars("UniKS-UTF16-V.bin");
    private static final char[] uniKSUTF32HData = loadChars("UniKS-UTF32-H.bin");
    private static final char[] uniKSUTF32VData = loadChars("UniKS-UTF32-V.bin");
    /**
     * UniKS-UTF8-H is the only table given both char data and range entries. UniKS-UTF8-V gets
     * ranges alone, with null data and a count of 0.
     */
    private static final char[] uniKSUTF8HData = loadChars("UniKS-UTF8-H.bin");

    /**
     * Range resources are read as four chars per entry by loadRanges.
     */
    private static final CMap.RangeEntry[] uniKSUTF8HRanges = loadRanges("UniKS-UTF8-H.dword.bin");
    private static final CMap.RangeEntry[] uniKSUTF8VRanges = loadRanges("UniKS-UTF8-V.dword.bin");

    /**
     * Position in this array matters because linkTargets names tables by index. Inserting,
     * removing or reordering a table means updating linkTargets to match.
     */
    public static final CMap.Table[] entries = {
        new CMap.Table("Adobe-Korea1-0", adobeKorea10Data, null, 37, CMap.MappingType.RANGE),
        new CMap.Table("Adobe-Korea1-1", adobeKorea11Data, null, 71, CMap.MappingType.RANGE),
        new CMap.Table("Adobe-Korea1-2", adobeKorea12Data, null, 72, CMap.MappingType.RANGE),
        new CMap.Table("KSC-H", kSCHData, null, 466, CMap.MappingType.RANGE),
        new CMap.Table("KSC-V", kSCVData, null, 16, CMap.MappingType.RANGE),
        new CMap.Table("KSC-EUC-H", kSCEUCHData, null, 467, CMap.MappingType.RANGE),
        new CMap.Table("KSC-EUC-V", kSCEUCVData, null, 16, CMap.MappingType.RANGE),
        new CMap.Table("KSCms-UHC-H", kSCmsUHCHData, null, 675, CMap.MappingType.RANGE),
        new CMap.Table("KSCms-UHC-V", kSCmsUHCVData, null, 16, CMap.MappingType.RANGE),
        new CMap.Table("KSCms-UHC-HW-H", kSCmsUHCHWHData, null, 675, CMap.MappingType.RANGE),
        new CMap.Table("KSCms-UHC-HW-V", kSCmsUHCHWVData, null, 16, CMap.MappingType.RANGE),
        new CMap.Table("KSCpc-EUC-H", kSCpcEUCHData, null, 509, CMap.MappingType.RANGE),
        new CMap.Table("KSCpc-EUC-V", kSCpcEUCVData, null, 16, CMap.MappingType.RANGE),
        new CMap.Table("UniKS-UCS2-H", uniKSUCS2HData, null, 8394, CMap.MappingType.RANGE),
        new CMap.Table("UniKS-UCS2-V", uniKSUCS2VData, null, 18, CMap.MappingType.RANGE),
        new CMap.Table("UniKS-UTF16-H", uniKSUTF16HData, null, 8556, CMap.MappingType.RANGE),
        new CMap.Table("UniKS-UTF16-V", uniKSUTF16VData, null, 18, CMap.MappingType.RANGE),
        new CMap.Table("UniKS-UTF32-H", uniKSUTF32HData, null, 8556, CMap.MappingType.RANGE),
        new CMap.Table("UniKS-UTF32-V", uniKSUTF32VData, null, 18, CMap.MappingType.RANGE),
        new CMap.Table("UniKS-UTF8-H", uniKSUTF8HData, uniKSUTF8HRanges, 71, CMap.MappingType.RANGE),
        new CMap.Table("UniKS-UTF8-V", null, uniKSUTF8VRanges, 0, CMap.MappingType.RANGE)
    };

    /**
     * Indexed like entries: the table each entry's CMap uses as its parent (usecmap), or -1.
     */
    private static final int[] linkTargets = new int[] { -1, -1, -1, -1, 3, -1, 5, -1, 7, -1, 9, -1, 11, -1, 13, -1, 15, -1, 17, -1, 19 };

    // chain each entry to the table at its index in linkTargets
    static {
        // This block runs after entries and linkTargets are set, because it follows them in the
        // source. linkTargets needs a slot for every entry, or this loop throws during class
        // initialization. For example, at i = 4 the value 3 links KSC-V to KSC-H.
        for (int i = 0; i < entries.length; i++) {
            if (linkTargets[i] >= 0) {
                entries[i].setNext(entries[linkTargets[i]]);
            }
        }
    }

    private static char[] loadChars(String resource) {
        // A relative resource name is resolved against this class's package.
        try (InputStream raw = Korea1Table.class.getResourceAsStream(resource)) {
            if (raw == null) throw new IOException("missing CMap resource: " + resource);
            byte[] b = raw.readAllBytes();
            // Bytes are taken as big-endian pairs, so bytes 0x12 and 0x34 become char 0x1234. An
            // odd final byte is dropped by the integer division.
            char[] out = new char[b.length / 2];
            for (int i = 0; i < out.length; i++) out[i] = (char) (((b[2 * i] & 0xFF) << 8) | (b[2 * i + 1] & 0xFF));
            return out;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static CMap.RangeEntry[] loadRanges(String resource) {
        char[] flat = loadChars(resource);
        // Each entry takes four consecutive chars, so a 10-char resource gives 2 entries and its
        // last 2 chars are ignored.
        CMap.RangeEntry[] out = new CMap.RangeEntry[flat.length / 4];
        for (int i = 0; i < out.length; i++) {
            out[i] = new CMap.RangeEntry(flat[4 * i], flat[4 * i + 1], flat[4 * i + 2], flat[4 * i + 3]);
        }
        return out;
    }
}
