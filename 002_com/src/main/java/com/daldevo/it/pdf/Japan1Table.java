/*
 * Builds the Japan1 CMap tables when the class is first initialized. Static fields run top to
 * bottom: the 16-bit data arrays load first, then the range arrays, then entries wraps each pair
 * in a CMap.Table, and last the static block links tables through linkTargets. Every resource goes
 * through loadChars, and loadRanges reuses it, so any load error stops the whole class from
 * initializing and no partial set of tables is left. Callers use only entries; the loaders and the
 * link index stay private.
 */
package com.daldevo.it.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * The Japan1 CMap tables, built once at class initialization from resources beside this class; a
 * missing resource fails initialization of the whole class.
 */
public final class Japan1Table {

    /**
     * No instances are made; all state lives in the static tables.
     */
    private Japan1Table() {
    }

    /**
     * Static fields initialize in textual order, so every array used by entries must be declared
     * above it.
     */
    private static final char[] adobeJapan10Data = loadChars("Adobe-Japan1-0.bin");
    private static final char[] adobeJapan11Data = loadChars("Adobe-Japan1-1.bin");
    private static final char[] adobeJapan12Data = loadChars("Adobe-Japan1-2.bin");
    private static final char[] adobeJapan13Data = loadChars("Adobe-Japan1-3.bin");
    private static final char[] adobeJapan14Data = loadChars("Adobe-Japan1-4.bin");
    private static final char[] adobeJapan15Data = loadChars("Adobe-Japan1-5.bin");
    private static final char[] adobeJapan16Data = loadChars("Adobe-Japan1-6.bin");
    private static final char[] adobeJapan17Data = loadChars("Adobe-Japan1-7.bin");
    /**
     * Java identifiers cannot start with a digit, so names of resources that begin with one take a
     * cmap prefix.
     */
    private static final char[] cmap83pvRKSJHData = loadChars("83pv-RKSJ-H.bin");
    private static final char[] cmap90msRKSJHData = loadChars("90ms-RKSJ-H.bin");
    private static final char[] cmap90msRKSJVData = loadChars("90ms-RKSJ-V.bin");
    private static final char[] cmap90mspRKSJHData = loadChars("90msp-RKSJ-H.bin");
    private static final char[] cmap90mspRKSJVData = loadChars("90msp-RKSJ-V.bin");
    private static final char[] cmap90pvRKSJHData = loadChars("90pv-RKSJ-H.bin");
    private static final char[] cmap90pvRKSJVData = loadChars("90pv-RKSJ-V.bin");
    private static final char[] addHData = loadChars("Add-H.bin");
    private static final char[] addVData = loadChars("Add-V.bin");
    private static final char[] addRKSJHData = loadChars("Add-RKSJ-H.bin");
    private static final char[] addRKSJVData = loadChars("Add-RKSJ-V.bin");
    private static final char[] eUCHData = loadChars("EUC-H.bin");
    private static final char[] eUCVData = loadChars("EUC-V.bin");
    private static final char[] extHData = loadChars("Ext-H.bin");
    private static final char[] extVData = loadChars("Ext-V.bin");
    private static final char[] extRKSJHData = loadChars("Ext-RKSJ-H.bin");
    private static final char[] extRKSJVData = loadChars("Ext-RKSJ-V.bin");
    private static final char[] hData = loadChars("H.bin");
    private static final char[] vData = loadChars("V.bin");
    private static final char[] uniJISUCS2HData = loadChars("UniJIS-UCS2-H.bin");
    private static final char[] uniJISUCS2VData = loadChars("UniJIS-UCS2-V.bin");
    private static final char[] uniJISUCS2HWHData = loadChars("UniJIS-UCS2-HW-H.bin");
    private static final char[] uniJISUCS2HWVData = loadChars("UniJIS-UCS2-HW-V.bin");
    private static final char[] uniJISUTF16HData = loadChars("UniJIS-UTF16-H.bin");
    private static final char[] uniJISUTF16VData = loadChars("UniJIS-UTF16-V.bin");
    private static final char[] uniJISUTF32HData = loadChars("UniJIS-UTF32-H.bin");
    private static final char[] uniJISUTF32VData = loadChars("UniJIS-UTF32-V.bin");
    private static final char[] uniJISUTF8HData = loadChars("UniJIS-UTF8-H.bin");
    private static final char[] uniJISUTF8VData = loadChars("UniJIS-UTF8-V.bin");

    /**
     * Only some tables have range data; the rest pass null.
     */
    private static final CMap.RangeEntry[] uniJISUTF16HRanges = loadRanges("UniJIS-UTF16-H.dword.bin");
    /**
     * These load through loadRanges, which fails in the same way as loadChars when a resource is
     * missing.
     */
    private static final CMap.RangeEntry[] uniJISUTF16VRanges = loadRanges("UniJIS-UTF16-V.dword.bin");
    private static final CMap.RangeEntry[] uniJISUTF32HRanges = loadRanges("UniJIS-UTF32-H.dword.bin");
    private static final CMap.RangeEntry[] uniJISUTF32VRanges = loadRanges("UniJIS-UTF32-V.dword.bin");
    private static final CMap.RangeEntry[] uniJISUTF8HRanges = loadRanges("UniJIS-UTF8-H.dword.bin");
    private static final CMap.RangeEntry[] uniJISUTF8VRanges = loadRanges("UniJIS-UTF8-V.dword.bin");

    /**
     * Position matters: linkTargets refers to tables by their index in this array. So inserting,
     * removing or reordering a table means rewriting linkTargets to match. For example,
     * 90ms-RKSJ-V at index 10 names index 9, 90ms-RKSJ-H.
     */
    public static final CMap.Table[] entries = {
        new CMap.Table("Adobe-Japan1-0", adobeJapan10Data, null, 33, CMap.MappingType.RANGE),
        new CMap.Table("Adobe-Japan1-1", adobeJapan11Data, null, 33, CMap.MappingType.RANGE),
        new CMap.Table("Adobe-Japan1-2", adobeJapan12Data, null, 35, CMap.MappingType.RANGE),
        new CMap.Table("Adobe-Japan1-3", adobeJapan13Data, null, 37, CMap.MappingType.RANGE),
        new CMap.Table("Adobe-Japan1-4", adobeJapan14Data, null, 61, CMap.MappingType.RANGE),
        new CMap.Table("Adobe-Japan1-5", adobeJapan15Data, null, 80, CMap.MappingType.RANGE),
        new CMap.Table("Adobe-Japan1-6", adobeJapan16Data, null, 91, CMap.MappingType.RANGE),
        new CMap.Table("Adobe-Japan1-7", adobeJapan17Data, null, 91, CMap.MappingType.RANGE),
        new CMap.Table("83pv-RKSJ-H", cmap83pvRKSJHData, null, 222, CMap.MappingType.RANGE),
        new CMap.Table("90ms-RKSJ-H", cmap90msRKSJHData, null, 171, CMap.MappingType.RANGE),
        new CMap.Table("90ms-RKSJ-V", cmap90msRKSJVData, null, 78, CMap.MappingType.RANGE),
        new CMap.Table("90msp-RKSJ-H", cmap90mspRKSJHData, null, 170, CMap.MappingType.RANGE),
        new CMap.Table("90msp-RKSJ-V", cmap90mspRKSJVData, null, 78, CMap.MappingType.RANGE),
        new CMap.Table("90pv-RKSJ-H", cmap90pvRKSJHData, null, 263, CMap.MappingType.RANGE),
        new CMap.Table("90pv-RKSJ-V", cmap90pvRKSJVData, null, 51, CMap.MappingType.RANGE),
        new CMap.Table("Add-H", addHData, null, 631, CMap.MappingType.RANGE),
        new CMap.Table("Add-V", addVData, null, 57, CMap.MappingType.RANGE),
        new CMap.Table("Add-RKSJ-H", addRKSJHData, null, 635, CMap.MappingType.RANGE),
        new CMap.Table("Add-RKSJ-V", addRKSJVData, null, 57, CMap.MappingType.RANGE),
        new CMap.Table("EUC-H", eUCHData, null, 120, CMap.MappingType.RANGE),
        new CMap.Table("EUC-V", eUCVData, null, 27, CMap.MappingType.RANGE),
        new CMap.Table("Ext-H", extHData, null, 661, CMap.MappingType.RANGE),
        new CMap.Table("Ext-V", extVData, null, 39, CMap.MappingType.RANGE),
        new CMap.Table("Ext-RKSJ-H", extRKSJHData, null, 665, CMap.MappingType.RANGE),
        new CMap.Table("Ext-RKSJ-V", extRKSJVData, null, 39, CMap.MappingType.RANGE),
        new CMap.Table("H", hData, null, 118, CMap.MappingType.RANGE),
        new CMap.Table("V", vData, null, 27, CMap.MappingType.RANGE),
        new CMap.Table("UniJIS-UCS2-H", uniJISUCS2HData, null, 8533, CMap.MappingType.RANGE),
        new CMap.Table("UniJIS-UCS2-V", uniJISUCS2VData, null, 195, CMap.MappingType.RANGE),
        new CMap.Table("UniJIS-UCS2-HW-H", uniJISUCS2HWHData, null, 4, CMap.MappingType.RANGE),
        new CMap.Table("UniJIS-UCS2-HW-V", uniJISUCS2HWVData, null, 199, CMap.MappingType.RANGE),
        new CMap.Table("UniJIS-UTF16-H", uniJISUTF16HData, uniJISUTF16HRanges, 13552, CMap.MappingType.RANGE),
        new CMap.Table("UniJIS-UTF16-V", uniJISUTF16VData, uniJISUTF16VRanges, 221, CMap.MappingType.RANGE),
        new CMap.Table("UniJIS-UTF32-H", uniJISUTF32HData, uniJISUTF32HRanges, 13552, CMap.MappingType.RANGE),
        new CMap.Table("UniJIS-UTF32-V", uniJISUTF32VData, uniJISUTF32VRanges, 221, CMap.MappingType.RANGE),
        new CMap.Table("UniJIS-UTF8-H", uniJISUTF8HData, uniJISUTF8HRanges, 347, CMap.MappingType.RANGE),
        new CMap.Table("UniJIS-UTF8-V", uniJISUTF8VData, uniJISUTF8VRanges, 1, CMap.MappingType.RANGE)
    };

    /**
     * Indexed like entries: the table each entry's CMap uses as its parent (usecmap), or -1.
     */
    private static final int[] linkTargets = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 9, -1, 11, -1, 13, -1, 15, -1, 17, -1, 19, -1, 21, -1, 23, -1, 25, -1, 27, 27, 27, -1, 31, -1, 33, -1, 35 };

    // chain each entry to the table at its index in linkTargets
    static {
        // This block must stay below both entries and linkTargets, or it would see them as null.
        // linkTargets also needs at least entries.length items; if it has fewer, the loop throws
        // and class initialization fails.
        for (int i = 0; i < entries.length; i++) {
            // Each target here is lower than its own index, and every target has -1 itself, so
            // each link is one step deep and no cycle can form. Indices 28, 29 and 30 all share
            // table 27, UniJIS-UCS2-H.
            if (linkTargets[i] >= 0) {
                entries[i].setNext(entries[linkTargets[i]]);
            }
        }
    }

    /**
     * Reads the resource as big-endian 16-bit units; an odd trailing byte is dropped. A missing or
     * unreadable resource throws UncheckedIOException, which during static initialization surfaces
     * as ExceptionInInitializerError.
     */
    private static char[] loadChars(String resource) {
        // A relative resource name resolves against this class's package. try-with-resources
        // closes the stream on every path.
        try (InputStream raw = Japan1Table.class.getResourceAsStream(resource)) {
            // A missing resource gives null rather than an exception, so it becomes an IOException
            // and is handled by the one catch below.
            if (raw == null) throw new IOException("missing CMap resource: " + resource);
            byte[] b = raw.readAllBytes();
            // Integer division drops an odd byte; for example, 7 bytes give 3 units.
            char[] out = new char[b.length / 2];
            // Masking with 0xFF stops sign extension. Bytes 0x12 and 0xAB give 0x12AB, but without
            // the mask 0xAB would read as -85 and set the high bits.
            for (int i = 0; i < out.length; i++) out[i] = (char) (((b[2 * i] & 0xFF) << 8) | (b[2 * i + 1] & 0xFF));
            return out;
        } catch (IOException e) {
            // Static field initializers cannot throw checked exceptions, so the IOException is
            // wrapped in an unchecked one.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Groups the units four per RangeEntry in file order; a trailing group of fewer than four is
     * dropped.
     */
    private static CMap.RangeEntry[] loadRanges(String resource) {
        char[] flat = loadChars(resource);
        // Integer division drops a partial group; for example, 10 units give 2 entries, and the
        // last 2 units are ignored.
        CMap.RangeEntry[] out = new CMap.RangeEntry[flat.length / 4];
        for (int i = 0; i < out.length; i++) {
            // Units 4i through 4i+3 go to the constructor in file order, without any other change.
            out[i] = new CMap.RangeEntry(flat[4 * i], flat[4 * i + 1], flat[4 * i + 2], flat[4 * i + 3]);
        }
        return out;
    }
}
