/*
 * Loads the manga character-map tables at class initialization from classpath resources beside
 * this class and publishes them in CMAPS. Data arrays come from .bin resources as big-endian
 * 16-bit words, and range arrays come from .dword.bin resources at four words per entry. The
 * static block then uses setNext to link each vertical table to the horizontal table of the same
 * encoding, as PARENT_INDEX directs.
 */
package com.daldevo.it.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public final class AdobeMangaCMaps { private AdobeMangaCMaps() {} private static final char[] MANGA1_0 = readResource("Adobe-Manga1-0.bin");
private static final char[] UNI_MANGA_UTF16_H = readResource("UniManga-UTF16-H.bin");
private static final char[] UNI_MANGA_UTF16_V = readResource("UniManga-UTF16-V.bin");
private static final char[] UNI_MANGA_UTF32_H = readResource("UniManga-UTF32-H.bin");
private static final char[] UNI_MANGA_UTF32_V = readResource("UniManga-UTF32-V.bin");
private static final char[] UNI_MANGA_UTF8_H = readResource("UniManga-UTF8-H.bin");
private static final CMap.RangeEntry[] UNI_MANGA_UTF16_H_RANGES = readDwordResource("UniManga-UTF16-H.dword.bin");
private static final CMap.RangeEntry[] UNI_MANGA_UTF32_H_RANGES = readDwordResource("UniManga-UTF32-H.dword.bin");
private static final CMap.RangeEntry[] UNI_MANGA_UTF8_H_RANGES = readDwordResource("UniManga-UTF8-H.dword.bin");
private static final CMap.RangeEntry[] UNI_MANGA_UTF8_V_RANGES = readDwordResource("UniManga-UTF8-V.dword.bin");
/**
 * UniManga-UTF8-V has no data array, only range entries. PARENT_INDEX pairs by position, so
 * entries 2, 4 and 6 (the V tables) get entries 1, 3 and 5 (the matching H tables) as next.
 * Reordering CMAPS means updating PARENT_INDEX to match.
 */
public static final CMap.Table[] CMAPS = { new CMap.Table("Adobe-Manga1-0", MANGA1_0, null, 71, CMap.MappingType.RANGE), new CMap.Table("UniManga-UTF16-H", UNI_MANGA_UTF16_H, UNI_MANGA_UTF16_H_RANGES, 5163, CMap.MappingType.RANGE), new CMap.Table("UniManga-UTF16-V", UNI_MANGA_UTF16_V, null, 5, CMap.MappingType.RANGE), new CMap.Table("UniManga-UTF32-H", UNI_MANGA_UTF32_H, UNI_MANGA_UTF32_H_RANGES, 5163, CMap.MappingType.RANGE), new CMap.Table("UniManga-UTF32-V", UNI_MANGA_UTF32_V, null, 5, CMap.MappingType.RANGE), new CMap.Table("UniManga-UTF8-H", UNI_MANGA_UTF8_H, UNI_MANGA_UTF8_H_RANGES, 39, CMap.MappingType.RANGE), new CMap.Table("UniManga-UTF8-V", null, UNI_MANGA_UTF8_V_RANGES, 0, CMap.MappingType.RANGE) }; private static final int[] PARENT_INDEX = { -1, -1, 1, -1, 3, -1, 5 };
static { for (int i = 0; i < CMAPS.length; i++) { if (PARENT_INDEX[i] >= 0) { CMAPS[i].setNext(CMAPS[PARENT_INDEX[i]]); } } }

/**
 * Packs byte pairs into chars, high byte first, and drops an odd final byte. A missing resource
 * surfaces as an UncheckedIOException, which fails class initialization.
 */
private static char[] readResource(String name) {
    try (InputStream input = AdobeMangaCMaps.class.getResourceAsStream(name)) {
        if (input == null) {
            throw new IOException("missing CMap resource: " + name);
        }
        byte[] raw = input.readAllBytes();
        char[] words = new char[raw.length / 2];
        for (int i = 0; i < words.length; i++) {
            words[i] = (char) (((raw[2 * i] & 0xff) << 8) | (raw[2 * i + 1] & 0xff));
        }
        return words;
    } catch (IOException e) {
        throw new UncheckedIOException(e);
    }
}

/**
 * Each range entry takes four consecutive words; leftover words past a multiple of four are
 * ignored.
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
