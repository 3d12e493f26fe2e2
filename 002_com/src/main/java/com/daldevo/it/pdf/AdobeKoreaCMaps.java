/*
 * Loads the Korean character-map tables once, at class initialization, from classpath resources
 * beside this class, and publishes them in CMAPS. Each data array is a .bin resource read as
 * big-endian 16-bit words. The three UniAKR tables also get range entries from a matching
 * .dword.bin resource, four words per entry. The static block links tables through PARENT_INDEX,
 * but every index here is -1, so no table gets a next table. A missing or unreadable resource
 * fails class initialization with an UncheckedIOException.
 */
package com.daldevo.it.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public final class AdobeKoreaCMaps { private AdobeKoreaCMaps() {} private static final char[] ADOBE_KR_0 = readResource("Adobe-KR-0.bin");
private static final char[] ADOBE_KR_1 = readResource("Adobe-KR-1.bin");
private static final char[] ADOBE_KR_2 = readResource("Adobe-KR-2.bin");
private static final char[] ADOBE_KR_3 = readResource("Adobe-KR-3.bin");
private static final char[] ADOBE_KR_4 = readResource("Adobe-KR-4.bin");
private static final char[] ADOBE_KR_5 = readResource("Adobe-KR-5.bin");
private static final char[] ADOBE_KR_6 = readResource("Adobe-KR-6.bin");
private static final char[] ADOBE_KR_7 = readResource("Adobe-KR-7.bin");
private static final char[] ADOBE_KR_8 = readResource("Adobe-KR-8.bin");
private static final char[] ADOBE_KR_9 = readResource("Adobe-KR-9.bin");
private static final char[] UNI_UTF16_DATA = readResource("UniAKR-UTF16-H.bin");
private static final char[] UNI_UTF32_DATA = readResource("UniAKR-UTF32-H.bin");
private static final char[] UNI_UTF8_DATA = readResource("UniAKR-UTF8-H.bin");
private static final CMap.RangeEntry[] UNI_UTF16_RANGES = readDwordResource("UniAKR-UTF16-H.dword.bin");
private static final CMap.RangeEntry[] UNI_UTF32_RANGES = readDwordResource("UniAKR-UTF32-H.dword.bin");
private static final CMap.RangeEntry[] UNI_UTF8_RANGES = readDwordResource("UniAKR-UTF8-H.dword.bin");
/**
 * Static initializers run in textual order, so every array above is loaded before CMAPS is built.
 * The Adobe-KR tables pass null for range entries, while the UniAKR tables carry both arrays.
 * PARENT_INDEX needs one slot per CMAPS entry, in the same order, and -1 means no parent.
 */
public static final CMap.Table[] CMAPS = { new CMap.Table("Adobe-KR-0", ADOBE_KR_0, null, 12, CMap.MappingType.RANGE), new CMap.Table("Adobe-KR-1", ADOBE_KR_1, null, 19, CMap.MappingType.RANGE), new CMap.Table("Adobe-KR-2", ADOBE_KR_2, null, 45, CMap.MappingType.RANGE), new CMap.Table("Adobe-KR-3", ADOBE_KR_3, null, 46, CMap.MappingType.RANGE), new CMap.Table("Adobe-KR-4", ADOBE_KR_4, null, 47, CMap.MappingType.RANGE), new CMap.Table("Adobe-KR-5", ADOBE_KR_5, null, 48, CMap.MappingType.RANGE), new CMap.Table("Adobe-KR-6", ADOBE_KR_6, null, 56, CMap.MappingType.RANGE), new CMap.Table("Adobe-KR-7", ADOBE_KR_7, null, 74, CMap.MappingType.RANGE), new CMap.Table("Adobe-KR-8", ADOBE_KR_8, null, 88, CMap.MappingType.RANGE), new CMap.Table("Adobe-KR-9", ADOBE_KR_9, null, 90, CMap.MappingType.RANGE), new CMap.Table("UniAKR-UTF16-H", UNI_UTF16_DATA, UNI_UTF16_RANGES, 12087, CMap.MappingType.RANGE), new CMap.Table("UniAKR-UTF32-H", UNI_UTF32_DATA, UNI_UTF32_RANGES, 12087, CMap.MappingType.RANGE), new CMap.Table("UniAKR-UTF8-H", UNI_UTF8_DATA, UNI_UTF8_RANGES, 47, CMap.MappingType.RANGE) }; private static final int[] PARENT_INDEX = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
static { for (int i = 0; i < CMAPS.length; i++) { if (PARENT_INDEX[i] >= 0) { CMAPS[i].setNext(CMAPS[PARENT_INDEX[i]]); } } }

/**
 * Reads the whole resource and packs each pair of bytes into one char, high byte first; integer
 * division drops an odd trailing byte. A missing resource becomes an IOException, so it is
 * reported the same way as a read failure.
 */
private static char[] readResource(String name) {
    try (InputStream input = AdobeKoreaCMaps.class.getResourceAsStream(name)) {
        if (input == null) {
            throw new IOException("missing CMap resource: " + name);
        }
        byte[] raw = input.readAllBytes();
        char[] words = new char[raw.length / 2];
        for (int i = 0; i < words.length; i++) {
            // Masking with 0xff undoes Java's sign extension of bytes, e.g. bytes 0xC1 0x02 give
            // 0xC102 rather than a negative value.
            words[i] = (char) (((raw[2 * i] & 0xff) << 8) | (raw[2 * i + 1] & 0xff));
        }
        return words;
    } catch (IOException e) {
        throw new UncheckedIOException(e);
    }
}

/**
 * Groups the words four at a time into range entries, e.g. 10 words give two entries and the last
 * two words are ignored.
 */
private static CMap.RangeEntry[] readDwordResource(String name) {
    char[] words = readResource(name);
    CMap.RangeEntry[] ranges = new CMap.RangeEntry[words.length / 4];
    for (int i = 0; i < ranges.length; i++) {
        ranges[i] = new CMap.RangeEntry(
                words[4 * i],
                words[4 * i + 1],
                words[4 * i + 2],
                words[4 * i + 3]);
    }
    return ranges;
} }
