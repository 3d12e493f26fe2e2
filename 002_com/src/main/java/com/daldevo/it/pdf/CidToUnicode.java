package com.daldevo.it.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * Maps CIDs to Unicode for the standard Adobe character collections, using the bundled data files.
 */
public final class CidToUnicode {

  private static final Map<CidOrdering, CidToUnicode> cache = new EnumMap<>(CidOrdering.class);
  private final CidOrdering ordering;
  private final int[] unicodeMap;

  private CidToUnicode(CidOrdering ordering, int[] unicodeMap) {
    this.ordering = ordering;
    this.unicodeMap = unicodeMap;
  }

  /** Returns the mapping for an ordering, loading its table on the first request. */
  public static synchronized CidToUnicode forOrdering(CidOrdering ordering) {
    // The class lock guards the shared cache, so each ordering's table is loaded at most once. An
    // empty table is cached as well and is never retried.
    return cache.computeIfAbsent(ordering, o -> new CidToUnicode(o, loadTable(resourcePath(o))));
  }

  /** True if a non-empty table was loaded for the ordering. */
  public boolean hasMap() {
    return unicodeMap.length != 0;
  }

  /** The low 16 bits of the code for UCS, else the mapped value, else zero. */
  public int toUnicode(int code) {
    if (ordering == CidOrdering.UCS) {
      return code & 0xFFFF;
    }

    // Negative codes, and codes past the end of the table, map to zero. With an empty table every
    // code maps to zero.
    return code >= 0 && code < unicodeMap.length ? unicodeMap[code] : 0;
  }

  private static String resourcePath(CidOrdering ordering) {
    return switch (ordering) {
      case GB1 -> "cid2unicode/Adobe-GB1-UCS2.bin";
      case CNS1 -> "cid2unicode/Adobe-CNS1-UCS2.bin";
      case JAPAN1 -> "cid2unicode/Adobe-Japan1-UCS2.bin";
      case KOREA1 -> "cid2unicode/Adobe-Korea1-UCS2.bin";
      case KR -> "cid2unicode/Adobe-KR-UCS4.bin";
      case MANGA1 -> "cid2unicode/Adobe-Manga1-UCS4.bin";
      case UCS, UNKNOWN -> null;
    };
  }

  private static int[] loadTable(String path) {
    if (path == null) {
      return new int[0];
    }

    // Big-endian entries of four bytes for UCS4 files, two otherwise.
    int width = path.endsWith("-UCS4.bin") ? 4 : 2;

    try (InputStream input = CidToUnicode.class.getResourceAsStream(path)) {
      // A missing resource gives an empty table rather than an error, so hasMap reports false.
      if (input == null) {
        return new int[0];
      }

      byte[] bytes = input.readAllBytes();
      // Trailing bytes that do not fill a whole entry are dropped: 7 bytes at width 2 give 3
      // entries.
      int[] table = new int[bytes.length / width];

      for (int index = 0; index < table.length; index++) {
        int value = 0;

        for (int k = 0; k < width; k++) {
          // The mask stops Java's signed byte from sign-extending into the high bits. With width
          // 2, bytes 0x4E 0x00 give 0x4E00.
          value = (value << 8) | (bytes[index * width + k] & 0xFF);
        }

        table[index] = value;
      }

      return table;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
