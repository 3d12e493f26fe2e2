/*
 * Decodes one tagged font table and answers glyph queries against it. The Dictionary constructor
 * loads the bytes and runs readHeaderField over the top-level parameter list into a HeaderState.
 * It then locates the symbol-code table, the block table, the per-glyph selector and the indexes,
 * scanning each offset with a checker such as checkStructure, checkSymbolCode or
 * checkComplexPrefix. Once loaded, an index maps to a code through readSymbol or a built-in table,
 * a code maps to a word through loadChunk, and a word maps back through a lazily built sorted
 * WordTable. Outlines are walked by PathPainter with a BoundsRecorder or TransformRecorder
 * visitor, which recurse once for compound glyphs.
 */
package com.daldevo.it.font;

import java.util.concurrent.atomic.AtomicReference;

/** Static helpers and nested types for decoding the table payload. */
final class DecodeUtil {
  private DecodeUtil() {}

  /**
   * Tag handed to BitReader.load to pick which table of the input is loaded.
   */
  static final int tableTag = Unicode.tag('C', 'F', 'F', ' ');
  static final int maxWordLength = 4;

  // Zero and one codes recognized within the payload byte-stream.
  static final int zeroCode = 0;
  /**
   * zeroCode, oneCode and twoCode are the format bytes switched on below; oneCode also serves as
   * the one-byte value size in readSymbolLength.
   */
  static final int oneCode = 1;
  static final int zeroFlag = 0;
  static final int oneFlag = 1;
  static final int twoCode = 2;

  /**
   * Checker passed to BitReader.load: at least four bytes must be present at pos and the first
   * must equal oneCode, though only that first byte is read.
   */
  static boolean isSingleByteRun(BitReader reader, int pos) {
    if (!reader.hasBytes(pos, 4)) {
      return false;
    }
    return FontDataUtils.readUint8(reader.bytes, pos) == oneCode;
  }

  // Reads the one-byte count at pos and verifies that the run of count
  // elements of bytesPerElement bytes that follows it is present.
  private static boolean checkRun(BitReader reader, int pos, int bytesPerElement) {
    if (!reader.hasBytes(pos, 1)) {
      return false;
    }
    int count = FontDataUtils.readUint8(reader.bytes, pos);
    return reader.hasRunOf(pos + 1, count, 1, bytesPerElement);
  }

  /**
   * Validates a prefix block whose first byte holds the format in its low seven bits and a suffix
   * flag in its high bit; type 0x81, for instance, selects format 1 with a trailing run of
   * three-byte elements.
   */
  static boolean checkComplexPrefix(BitReader reader, int pos) {
    byte[] bytes = reader.bytes;
    if (!reader.hasBytes(pos, 1)) {
      return false;
    }
    int type = FontDataUtils.readUint8(bytes, pos);
    int cursor;

    // Masking with 0x7F leaves the suffix flag out of the format choice, so 0x00 and 0x80 both
    // reach the zeroCode case.
    switch (type & 0x7F) {
      case zeroCode:
        cursor = pos + 1;
        if (!checkRun(reader, cursor, 1)) {
          return false;
        }
        int count = FontDataUtils.readUint8(bytes, cursor);
        // A zero count moves the cursor past the end of the data; otherwise it skips the count
        // byte and the one-byte entries, e.g. pos 10 with count 4 gives cursor 11 + 1 + 4 = 16.
        cursor = count == 0 ? ReaderDefaults.sizeOf(bytes) + 1 : cursor + 1 + count;
        break;

      case oneCode:
        cursor = pos + 1;
        if (!checkRun(reader, cursor, 2)) {
          return false;
        }
        count = FontDataUtils.readUint8(bytes, cursor);
        // Same as above with two-byte entries: pos 10 with count 4 gives cursor 11 + 1 + 8 = 20.
        cursor = count == 0 ? ReaderDefaults.sizeOf(bytes) + 2 : cursor + 1 + count * 2;
        break;

      default:
        return false;
    }

    // With the high bit set, a run of three-byte elements must follow the first run; with it
    // clear, the first run is all that is needed.
    boolean suffix = (type & 0x80) != 0;
    if (suffix) {
      return checkRun(reader, cursor, 3);
    }

    return true;
  }

  // Checks that the symbol-code table at pos is complete for the reader's
  // entry count.
  static boolean checkSymbolCode(BitReader reader, int pos) {
    if (!reader.hasBytes(pos, 1)) {
      return false;
    }

    // Entry count of the reader; loadTables later requires wordCount to equal this same size, so
    // the table is validated against the glyph count.
    int total = reader.size();
    int type = FontDataUtils.readUint8(reader.bytes, pos);
    int bytesPerElement;
    int next;

    switch (type) {
      case zeroCode:
        bytesPerElement = 2;
        next = pos + 1;
        // Format 0 stores one two-byte code per entry except entry 0, which has no stored code,
        // hence total - 1.
        return reader.hasRunOf(next, total - 1, bytesPerElement);

      case oneCode:
        bytesPerElement = 1;
        next = pos + 1;
        // Formats 1 and 2 store ranges instead; they differ only in whether each range length
        // takes one or two bytes.
        return checkCodeLengths(reader, next, total, bytesPerElement);

      case twoCode:
        bytesPerElement = 2;
        next = pos + 1;
        return checkCodeLengths(reader, next, total, bytesPerElement);

      default:
        return false;
    }
  }

  // Reads the 1- or 2-byte length that follows the 2-byte start of a range
  // entry.
  private static int readSymbolLength(byte[] bytes, int pos, int valueSize) {
    // valueSize is 1 or 2 here, so comparing it with oneCode picks the one-byte length; any other
    // value reads two bytes.
    if (valueSize == oneCode) {
      return FontDataUtils.readUint8(bytes, pos + 2);
    }
    return FontDataUtils.readUint16(bytes, pos + 2);
  }

  /**
   * Walks range entries of 2 + valueSize bytes each, where each entry covers its length + 1
   * indexes, until exactly total - 1 indexes are covered. Example: total 10 with lengths 4 and 3
   * leaves 9 - 5 - 4 = 0 and passes, while lengths 4 and 4 fail at the second entry because 5 is
   * more than the remaining 4.
   */
  private static boolean checkCodeLengths(BitReader reader, int pos, int total, int valueSize) {
    int subTableSize = 2 + valueSize;
    int remaining = total - 1;
    int i = 0;
    while (remaining != 0) {
      int start = pos + i * subTableSize;
      if (!reader.hasBytes(start, subTableSize)) {
        return false;
      }
      // Unsigned comparison rejects a range that overshoots the remaining count, so remaining
      // never goes below zero and the loop cannot step past its final entry.
      int suffixLength = Integer.compareUnsigned(remaining,
          readSymbolLength(reader.bytes, start, valueSize) + 1);
      if (suffixLength < 0) {
        return false;
      }
      remaining -= readSymbolLength(reader.bytes, start, valueSize) + 1;
      i++;
    }
    return true;
  }

  // Returns the index whose code is lookupValue, or 0 when the code isn't
  // present.
  static int findSymbolValue(byte[] bytes, int pos, int lookupValue, int total) {
    int type = FontDataUtils.readUint8(bytes, pos);
    int bytesPerElement;
    int dataStart;

    switch (type) {
      case zeroCode:
        // Code 0 always belongs to index 0 in this format, because index 0 has no stored code.
        if (lookupValue == 0) {
          return 0;
        }

        for (int i = oneCode; Integer.compareUnsigned(i, total) < 0; i++) {
          // Index i is stored at pos + 1 + 2 * (i - 1); index 1 sits right after the format byte
          // and index 3 at pos + 5.
          int cursor = pos + 1 + ((i - 1) << 1);
          if (FontDataUtils.readUint16(bytes, cursor) == lookupValue) {
            return i;
          }
        }
        return 0;

      case oneCode:
        bytesPerElement = 1;
        dataStart = pos + 1;
        return findSymbolIndex(bytes, dataStart, lookupValue, total, bytesPerElement);

      case twoCode:
        bytesPerElement = 2;
        dataStart = pos + 1;
        return findSymbolIndex(bytes, dataStart, lookupValue, total, bytesPerElement);

      default:
        return 0;
    }
  }

  // Returns the code stored for the index lookupValue.
  // Returns 0 when the index is outside the known range.
  static int readSymbol(byte[] bytes, int pos, int lookupValue, int total, int[] cache) {
    int type = FontDataUtils.readUint8(bytes, pos);
    int bytesPerElement;
    int dataStart;

    switch (type) {
      case zeroCode:
        if (Integer.compareUnsigned(lookupValue, total) >= 0) {
          return 0;
        }
        if (lookupValue == 0) {
          return 0;
        }
        return FontDataUtils.readUint16(bytes, pos + 1 + ((lookupValue - 1) << 1));

      case oneCode:
        bytesPerElement = 1;
        dataStart = pos + 1;
        return readSymbolWithRange(bytes, dataStart, lookupValue, total, cache, bytesPerElement);

      case twoCode:
        bytesPerElement = 2;
        dataStart = pos + 1;
        return readSymbolWithRange(bytes, dataStart, lookupValue, total, cache, bytesPerElement);

      default:
        return 0;
    }
  }

  /**
   * Walks the ranges to find the one holding lookupValue. primaryValue is the first index of the
   * current range and searchValue the offset into it. Example with ranges (start 100, length 2)
   * and (start 300, length 4): index 5 begins with searchValue 4, which is past length 2, so
   * primaryValue becomes 4 and searchValue 1. That offset falls in the second range and yields
   * 301.
   */
  private static int readSymbolWithRange(byte[] bytes, int pos, int lookupValue, int total, int[] cache,
      int valueSize) {
    if (Integer.compareUnsigned(lookupValue, total) >= 0) {
      return 0;
    }
    int searchValue;
    int primaryValue;
    int subTableSize = 2 + valueSize;
    int i;

    // cache[0] is a range position and cache[1] that range's first index. A lookup at or after the
    // cached start resumes from there instead of restarting at range 0, which keeps the sequential
    // calls from buildIndex cheap.
    if (cache != null && Integer.compareUnsigned(cache[1], lookupValue) <= 0) {
      i = cache[0];
      primaryValue = cache[1];
      searchValue = lookupValue - primaryValue;
    } else {
      if (lookupValue == 0) {
        return 0;
      }
      i = 0;
      primaryValue = 1;
      searchValue = lookupValue - 1;
    }

    // No end test of its own: it relies on lookupValue being below total and on the ranges
    // covering every index below total, which checkCodeLengths tests.
    while (true) {
      int cursor = pos + i * subTableSize;
      int suffixLength = readSymbolLength(bytes, cursor, valueSize);
      int result = Integer.compareUnsigned(searchValue, suffixLength);

      if (result <= 0) {
        // store last access for cache
        if (cache != null) {
          cache[0] = i;
          cache[1] = primaryValue;
        }

        // start of the range plus the offset within it
        return FontDataUtils.readUint16(bytes, cursor) + searchValue;
      }

      int innerSum = suffixLength + 1;
      primaryValue = primaryValue + innerSum;
      searchValue = searchValue - innerSum;
      i++;
    }
  }

  /**
   * Reverse of readSymbolWithRange: position holds the first index of each range, and a code
   * between start and start + length maps to position plus its offset. With the ranges above, code
   * 301 misses 100..102, so position becomes 4, then hits 300..304 and gives 4 + 1 = 5.
   */
  private static int findSymbolIndex(byte[] bytes, int pos, int lookupValue, int total,
      int valueSize) {
    if (lookupValue == 0) {
      return 0;
    }

    int subTableSize = 2 + valueSize;
    int position = 1;
    // The walk stops once position reaches total, so a code not covered by any range returns 0.
    for (int i = 0; Integer.compareUnsigned(position, total) < 0; i++) {
      int cursor = pos + i * subTableSize;
      int startValue = FontDataUtils.readUint16(bytes, cursor);
      int suffixLength = readSymbolLength(bytes, cursor, valueSize);
      int endValue = startValue + suffixLength;

      if (Integer.compareUnsigned(startValue, lookupValue) <= 0 &&
          Integer.compareUnsigned(lookupValue, endValue) <= 0) {
        return position + (lookupValue - startValue);
      }

      position = position + (suffixLength + 1);
    }
    return 0;
  }

  // Returns the entry of prefix A at the index, or 0 when it is out of range.
  static int lookupPrefixA(int glyphIndex) {
    if (Integer.compareUnsigned(glyphIndex, LookupTables.prefixA.length) < 0) {
      return LookupTables.prefixA[glyphIndex];
    }
    return 0;
  }

  // Same as above, against prefix B.
  static int lookupPrefixB(int glyphIndex) {
    if (Integer.compareUnsigned(glyphIndex, LookupTables.prefixB.length) < 0) {
      return LookupTables.prefixB[glyphIndex];
    }
    return 0;
  }

  // Same as above, against prefix C.
  static int lookupPrefixC(int glyphIndex) {
    // Serves built-in format 1 in getCodeWithLength; the unsigned comparison also turns negative
    // indexes into 0.
    if (Integer.compareUnsigned(glyphIndex, LookupTables.prefixC.length) < 0) {
      return LookupTables.prefixC[glyphIndex];
    }
    return 0;
  }

  // Same as above, against prefix D.
  static int lookupPrefixD(int glyphIndex) {
    // Serves built-in format 2 in getCodeWithLength.
    if (Integer.compareUnsigned(glyphIndex, LookupTables.prefixD.length) < 0) {
      return LookupTables.prefixD[glyphIndex];
    }
    return 0;
  }

  // Looks up a (char, char) mapping by its low-16-bit key.
  // The map is encoded as an interleaved [key, value] sequence; we binary-search
  // the keys and return the matched value, or 0 when there's no entry.
  private static int lookupCharPair(char[] map, int key) {
    // Treat the incoming int as a low-16 unsigned key and compare it against
    // the stored unsigned keys.
    int query = key & 0xFFFF;
    // Keys sit at even positions and values at odd ones, so the search runs over half the array,
    // and the keys must be stored in ascending order for the binary search to work.
    int keyCount = map.length / 2;

    // The comparator reports where the query lies relative to key i, with both taken as unsigned
    // 16-bit values; a negative result is treated as a miss.
    int idx = IntOps.search(keyCount, i -> {
      char k = map[2 * i];
      if (query == k) return 0;
      return query < k ? -1 : 1;
    });

    // A stored value of 0 can't be told apart from a miss by the caller.
    if (idx >= 0) {
      return map[2 * idx + 1];
    }
    return 0;
  }

  // Looks the id up in the first built-in map.
  static int lookupFirstMap(int id) {
    // getCodeAlt uses this map for built-in format 1.
    return lookupCharPair(LookupTables.firstMap, id);
  }

  // Looks the id up in the second built-in map.
  static int lookupSecondMap(int id) {
    // getCodeAlt uses this map for built-in format 2.
    return lookupCharPair(LookupTables.secondMap, id);
  }

  // Returns the recorded entry for the index, or -1 when the index is
  // outside the recorded range.
  static int lookupSize(int index) {
    // The sentinel is -1 rather than 0 so that getCode can tell a miss from a recorded 0.
    if (Integer.compareUnsigned(index, LookupTables.sizes.length) < 0) {
      return LookupTables.sizes[index];
    }
    return -1;
  }

  /** Values read from the table's top-level parameter list. */
  static final class HeaderState {
    /** Offset of the index whose count must match the entry count (operator 17). */
    int minLeft;
    /** Offset of the block table, used when the block switch is present. */
    int minTop;

    /** Slots filled through mapBlockType; -1 when unset. */
    final int[] tree = new int[11];
    /**
     * First operand of the OP_ROS operator.
     */
    int treeRoot;
    /**
     * Set by OP_CID_COUNT; reset() puts back its starting value.
     */
    int defaultValue;

    /** Offset checked by checkComplexPrefix; values up to 1 skip the check. */
    int flagBits;

    /** Offset of the symbol-code table; values up to 2 select a built-in table. */
    int format;
    /** Offset of the per-glyph block selector. */
    int weight;

    /** Offset of the block parameters when there is no block switch. */
    int limitA;
    /** Length of the block parameters when there is no block switch. */
    int limitB;

    /**
     * Must run before each parse, because loadTables reuses this object. Setting every tree slot
     * to -1 is what lets hasTreeNine tell an unset slot from one that was written.
     */
    void reset() {
      minLeft = 0;
      minTop = 0;
      for (int i = 0; i < 11; i++) tree[i] = -1;
      treeRoot = 0;
      defaultValue = 8720;
      flagBits = 0;
      format = 0;
      weight = 0;
      limitA = 0;
      limitB = 0;
    }

    /** Checks whether slot 9 was set, which is the signal that the table
     * uses a block switch table. */
    boolean hasTreeNine() {
      return tree[9] != -1;
    }
  }

  // Processes one operator/operand pair from the table's top-level parameter list.
  static void readHeaderField(int op, BlockParser.ParseState state, HeaderState hs) {
    if (op == 0 || op == 1 || op == BlockParser.OP_COPYRIGHT || op == 2 || op == BlockParser.OP_FONT_NAME
        || op == 3 || op == 4 || op == BlockParser.OP_POST_SCRIPT || op == BlockParser.OP_BASE_FONT_NAME) {
      // mapBlockType returns slot 0 for op 0, so this branch writes slots 0 through 8.
      hs.tree[mapBlockType(op)] = state.values.nextUnsigned();
      state.advance();
    } else if (op == BlockParser.OP_IS_FIXED_PITCH || op == BlockParser.OP_ITALIC_ANGLE
        || op == BlockParser.OP_UNDERLINE_POSITION || op == BlockParser.OP_UNDERLINE_THICKNESS
        || op == BlockParser.OP_PAINT_TYPE || op == BlockParser.OP_CHARSTRING_TYPE || op == 13
        || op == BlockParser.OP_STROKE_WIDTH || op == BlockParser.OP_SYNTHETIC_BASE
        || op == BlockParser.OP_CID_FONT_VERSION || op == BlockParser.OP_CID_FONT_REVISION
        || op == BlockParser.OP_CID_FONT_TYPE || op == BlockParser.OP_UID_BASE || op == 5 || op == 14
        || op == BlockParser.OP_BASE_FONT_BLEND) {
      state.advance();
    } else if (op == BlockParser.OP_CID_COUNT) {
      hs.defaultValue = state.values.nextUnsigned();
      state.advance();
    } else if (op == BlockParser.OP_ROS) {
      // OP_ROS takes three operands, in order: treeRoot, then slot 10, then slot 9. Writing slot 9
      // is what switches the table to block-switch mode.
      hs.treeRoot = state.values.nextUnsigned();
      hs.tree[10] = state.values.nextUnsigned();
      hs.tree[9] = state.values.nextUnsigned();
      state.advance();
    } else if (op == 16) {
      hs.flagBits = state.values.nextSigned();
      state.advance();
    } else if (op == 15) {
      hs.format = state.values.nextSigned();
      state.advance();
    } else if (op == BlockParser.OP_FD_SELECT) {
      hs.weight = state.values.nextSigned();
      state.advance();
    } else if (op == 18) {
      // Offset first, then length; both are used by loadBlock when there is no block switch.
      hs.limitA = state.values.nextSigned();
      hs.limitB = state.values.nextUnsigned();
      state.advance();
    } else if (op == 17) {
      hs.minLeft = state.values.nextSigned();
      state.advance();
    } else if (op == BlockParser.OP_FD_ARRAY) {
      hs.minTop = state.values.nextSigned();
      state.advance();
    } else if (op == BlockParser.OP_FONT_MATRIX) {
      state.advance();
    } else {
      // Operators not listed here are handed to BlockParser.skipOperator.
      BlockParser.skipOperator(op, state);
    }
  }

  /** Values read from one entry of the block table. */
  static final class DistanceParams {
    /** Offset of the block parameters. */
    int rangeStart;
    /** Length of the block parameters in bytes. */
    int rangeCount;
    /**
     * Set from OP_FONT_NAME; -1 marks that the entry had none.
     */
    int extra;
    DistanceParams() { this.extra = -1; }
  }

  // Processes one operator/operand pair from one entry of the block table.
  static void readDistanceField(int op, BlockParser.ParseState state, DistanceParams dp) {
    if (op == BlockParser.OP_FONT_NAME) {
      dp.extra = state.values.nextUnsigned();
      state.advance();
    } else if (op == BlockParser.OP_FONT_MATRIX || op == BlockParser.OP_PAINT_TYPE) {
      state.advance();
    } else if (op == 18) {
      dp.rangeStart = state.values.nextUnsigned();
      dp.rangeCount = state.values.nextUnsigned();
      state.advance();
    } else {
      BlockParser.skipOperator(op, state);
    }
  }

  /** Values read from one block's parameters. */
  static final class BlockParams {
    /** Offset of the block's index, relative to the block start. */
    int blockSize;
    /** Offset found for that index, or the data size when there is none. */
    int end;
  }

  // Processes one operator/operand pair from a block's parameters.
  static void readBlockField(int op, BlockParser.ParseState state, BlockParams bp) {
    // These operators are consumed and ignored; only op 19 is kept.
    if (op == 6 || op == 7 || op == 8 || op == 9 || op == BlockParser.OP_STEM_SNAP_H
        || op == BlockParser.OP_STEM_SNAP_V || op == 10 || op == 11 || op == BlockParser.OP_BLUE_SCALE
        || op == BlockParser.OP_BLUE_SHIFT || op == BlockParser.OP_BLUE_FUZZ || op == BlockParser.OP_FORCE_BOLD
        || op == BlockParser.OP_LANGUAGE_GROUP || op == BlockParser.OP_EXPANSION_FACTOR
        || op == BlockParser.OP_INITIAL_RANDOM_SEED || op == 20 || op == 21) {
      state.advance();
    } else if (op == 19) {
      // Offset of the block's index, which loadBlock resolves relative to the block's start.
      bp.blockSize = state.values.nextSigned();
      state.advance();
    } else {
      BlockParser.skipOperator(op, state);
    }
  }

  /**
   * Checker used with OffsetScanner.scanOffset wherever an index is expected, with the same size
   * argument 2 that readCount and readCoverageRange use throughout.
   */
  private static boolean checkStructure(BitReader reader, int pos) {
    return FontDataUtils.isValidStructure(reader, pos, 2);
  }

  /**
   * A loaded table and the offsets needed to query it.
   */
  static final class Dictionary {
    /** The shared, permanently-unloaded dictionary. */
    static final Dictionary EMPTY = new Dictionary();

    /**
     * Non-null only after loadTables succeeds; isLoaded tests exactly this.
     */
    private HbBlob header;

    /** The table's bytes. */
    private byte[] data;

    /** Offset of the symbol-code table, or the data size when a built-in
     * table is used. */
    private int transformOffset;
    /** Offset of the index holding the entries beyond the built-in words. */
    private int bodyOffset;
    /** Offset of the index following the body index, handed to each outline. */
    private int tailOffset;
    /** Offset of the per-glyph index; its count is wordCount. */
    private int indexOffset;

    /** The per-glyph block selector: index -> block. */
    private int prefixOffset;

    /**
     * 1 without a block switch, otherwise the number of entries in the block table.
     */
    private int blockCount;
    private final HeaderState state = new HeaderState();
    private BlockParams[] blocks = new BlockParams[0];
    /**
     * Count of the per-glyph index; loading fails unless it equals the reader's entry count, and
     * every glyph index is checked against it.
     */
    int wordCount;

    /**
     * Built on the first findWord call and set once with compareAndSet, so every caller ends up
     * sharing a single table.
     */
    private final AtomicReference<WordTable> cachedIndex = new AtomicReference<>();

    private Dictionary() {
      this.header = null;
      this.data = ReaderDefaults.EMPTY_BYTES;
    }

    /**
     * Order matters: the table is loaded, attached to the reader, finished, and only then are its
     * bytes taken for loadTables. If any check fails, the reader is released and header is
     * cleared, leaving the dictionary unloaded.
     */
    Dictionary(HbFace input) {
      state.reset();
      BitReader bits = new BitReader();
      HbBlob loaded = bits.load(input, tableTag, DecodeUtil::isSingleByteRun);
      header = loaded;
      bits.attach(header);
      bits.finishLoad();
      data = header.bytes();
      if (!loadTables(header, bits)) {
        bits.release();
        header = null;
      }
    }

    /**
     * Locates every structure in sequence and returns false at the first failed check. The steps
     * are: the header, the first index, the parameter index, the symbol-code table, the block
     * switch or prefix, the body and tail indexes, the per-glyph index, and finally each block's
     * parameters.
     */
    private boolean loadTables(HbBlob table, BitReader bits) {
      byte[] bytes = data;
      int total = ReaderDefaults.sizeOf(bytes);
      int head = table.readAt(4);
      // A table offset equal to the data size is how OffsetScanner and readAt report that nothing
      // was found; the same test recurs below.
      if (head == total) {
        return false;
      }
      // Skip the header, whose size is stored at offset 2.
      int cursor = head + FontDataUtils.readUint8(bytes, head + 2);
      if (!FontDataUtils.isValidStructure(bits, cursor, 2)) {
        return false;
      }
      long end = FontDataUtils.computeLongEnd(bytes, cursor, 2);
      // The first index is only skipped; its end is where the parameter index begins.
      int listStart = OffsetScanner.scanOffset(bits, cursor, (int) end,
          DecodeUtil::checkStructure);
      // An empty parameter index can't hold the top-level entry, so loading stops here.
      if (listStart == total || FontDataUtils.readCount(bytes, listStart, 2) == 0) {
        return false;
      }
      int[] range = new int[2];
      // Entry 0 of the parameter index holds the top-level operator list fed to readHeaderField.
      FontDataUtils.readCoverageRange(bytes, listStart, 2, 0, range);
      if (!bits.isRangeValid(range[0], range[1])) {
        return false;
      }
      BlockParser.ParseState parser = new BlockParser.ParseState(bytes, range[0], range[1]);
      state.reset();
      if (!BlockParser.parse(parser,
          (operator, traversal) -> readHeaderField(operator, traversal, state))) {
        return false;
      }
      // Locate the symbol-code table unless a built-in one is used.
      if (isTableBased()) {
        transformOffset = total; // Table-based: no map to locate.
      } else {
        // state.format holds an offset here; checkSymbolCode validates the table found there
        // against the reader's entry count.
        transformOffset = OffsetScanner.scanOffset(bits, head, state.format,
            DecodeUtil::checkSymbolCode);
        if (transformOffset == total) {
          return false;
        }
      }
      blockCount = 1;
      int blockTable;
      if (usesBlockSwitch()) {
        blockTable = OffsetScanner.scanOffset(bits, head, state.minTop, DecodeUtil::checkStructure);
        int typeCount = FontDataUtils.readCount(bytes, blockTable, 2);
        // The selector is checked against typeCount so that each glyph's block number stays below
        // the block count.
        prefixOffset = OffsetScanner.scanOffset(bits, head, state.weight,
            (t, p) -> OffsetScanner.scanFlag(t, p, typeCount, false));
        if (blockTable == total || prefixOffset == total) {
          return false;
        }
        blockCount = typeCount;
      } else {
        blockTable = total;
        prefixOffset = total;
      }
      // With a block switch, a built-in symbol table is rejected. Without one, a flagBits value
      // above 1 is an offset whose data must pass checkComplexPrefix.
      if (usesBlockSwitch()) {
        if (transformOffset == total) {
          return false;
        }
      } else if (!isNotCompound() && OffsetScanner.scanOffset(bits, head, state.flagBits,
          DecodeUtil::checkComplexPrefix) == total) {
        return false;
      }
      // Locate the indexes that follow the first one and the per-glyph index.
      bodyOffset = OffsetScanner.scanOffset(bits, listStart,
          (int) FontDataUtils.computeLongEnd(bytes, listStart, 2), DecodeUtil::checkStructure);
      if (bodyOffset == total) {
        return false;
      }
      tailOffset = OffsetScanner.scanOffset(bits, bodyOffset,
          (int) FontDataUtils.computeLongEnd(bytes, bodyOffset, 2), DecodeUtil::checkStructure);
      indexOffset = OffsetScanner.scanOffset(bits, head, state.minLeft, DecodeUtil::checkStructure);
      if (indexOffset == total) {
        return false;
      }
      wordCount = FontDataUtils.readCount(bytes, indexOffset, 2);
      // Ties the per-glyph index to the entry count that checkSymbolCode validated against, so
      // every index below wordCount has a code.
      if (wordCount != bits.size()) {
        return false;
      }
      // Cache each block's layout.
      blocks = new BlockParams[blockCount];
      for (int i = 0; i < blockCount; i++) {
        blocks[i] = new BlockParams();
      }
      if (usesBlockSwitch()) {
        for (int i = 0; i < blockCount; i++) {
          int[] blockRange = new int[2];
          FontDataUtils.readCoverageRange(bytes, blockTable, 2, i, blockRange);
          if (!bits.isRangeValid(blockRange[0], blockRange[1])) {
            return false;
          }
          BlockParser.ParseState blockParser =
              new BlockParser.ParseState(bytes, blockRange[0], blockRange[1]);
          DistanceParams distance = new DistanceParams();
          if (!BlockParser.parse(blockParser,
              (operator, traversal) -> readDistanceField(operator, traversal, distance))) {
            return false;
          }
          // Each block-table entry supplies its own op 18 range.
          if (!loadBlock(bits, head, distance.rangeStart, distance.rangeCount, blocks[i])) {
            return false;
          }
        }
      } else {
        // Without a block switch, the single block's parameters come from the top-level op 18.
        if (!loadBlock(bits, head, state.limitA, state.limitB, blocks[0])) {
          return false;
        }
      }
      return true;
    }

    /**
     * Resolves the block parameters from rangeStart, parses them for op 19, and turns that offset
     * into bp.end. A zero rangeCount is accepted even when no start is found, and then the parse
     * runs over an empty range.
     */
    private boolean loadBlock(BitReader bits, int head, int rangeStart, int rangeCount,
        BlockParams bp) {
      int total = ReaderDefaults.sizeOf(data);
      int start = OffsetScanner.scanOffset(bits, head, rangeStart,
          (t, p) -> t.hasRunOf(p, rangeCount, 1));
      if (rangeCount != 0 && start == total) {
        return false;
      }
      BlockParser.ParseState parser = new BlockParser.ParseState(data, start, rangeCount);
      // Defaults in case op 19 is absent: offset 0, and end at the data size.
      bp.blockSize = 0;
      bp.end = total;
      if (!BlockParser.parse(parser, (operator, traversal) -> readBlockField(operator, traversal, bp))) {
        return false;
      }
      // The block's index is resolved relative to the block's own start, not to head.
      bp.end = OffsetScanner.scanOffset(bits, start, bp.blockSize, DecodeUtil::checkStructure);
      return true;
    }

    // True when the table loaded successfully.
    boolean isLoaded() {
      return header != null;
    }

    // Whether the table uses a block-type list.
    boolean usesBlockSwitch() {
      return state.hasTreeNine();
    }

    // Whether a built-in symbol-code table is used.
    boolean isTableBased() {
      return state.format <= 2;
    }

    // Whether flagBits names a predefined table rather than an offset.
    boolean isNotCompound() {
      return state.flagBits <= 1;
    }

    // Returns the internal codepoint/index for the given id, or 0 if unknown.
    int getCode(int firstMapped) {
      int next = lookupSize(firstMapped);
      if (next == -1) {
        return 0;
      }
      if (transformOffset != ReaderDefaults.sizeOf(data)) {
        return findSymbolValue(data, transformOffset, next, wordCount);
      }
      if (state.format == zeroCode && Integer.compareUnsigned(firstMapped, 228) <= 0) {
        return next;
      }
      return 0;
    }

    // Maps an index to its code, or 0 if there is none.
    int getCodeWithLength(int key, int[] trees) {
      if (transformOffset != ReaderDefaults.sizeOf(data)) {
        return readSymbol(data, transformOffset, key, wordCount, trees);
      } else {
        int result = 0;
        switch (state.format) {
        case zeroCode:
          // Built-in format 0 maps an index to itself, but only within this limit.
          if (Integer.compareUnsigned(key, 228) <= 0) {
            result = key;
          }
          break;
        case oneCode:
          result = lookupPrefixC(key);
          break;
        case twoCode:
          result = lookupPrefixD(key);
          break;
        default:
          break;
        }
        return result;
      }
    }

    // Maps a code back to its index, or 0 if not found.
    int getCodeAlt(int value) {
      if (transformOffset != ReaderDefaults.sizeOf(data)) {
        return findSymbolValue(data, transformOffset, value, wordCount);
      }
      int result = 0;
      switch (state.format) {
      case zeroCode:
        if (Integer.compareUnsigned(value, 228) <= 0) {
          result = value;
        }
        break;
      case oneCode:
        result = lookupFirstMap(value);
        break;
      case twoCode:
        result = lookupSecondMap(value);
        break;
      default:
        break;
      }
      return result;
    }

    /**
     * Codes below LookupTables.wordCount name built-in words; higher codes index the body index at
     * code - LookupTables.wordCount. reader[0] receives the byte array, and ranges receives the
     * start and length within it. A code beyond the body index gives an empty word.
     */
    private void loadChunk(int code, Object[] reader, int[] ranges) {
      if (Integer.compareUnsigned(code, LookupTables.wordCount) < 0) {
        byte[] word = LookupTables.wordBytes(code);
        reader[0] = word;
        ranges[0] = 0;
        ranges[1] = word.length;
      } else {
        int local = code - LookupTables.wordCount;
        if (Integer.compareUnsigned(local, FontDataUtils.readCount(data, bodyOffset, 2)) >= 0) {
          reader[0] = ReaderDefaults.EMPTY_BYTES;
          ranges[0] = 0;
          ranges[1] = 0;
          return;
        }
        int[] range = new int[2];
        FontDataUtils.readCoverageRange(data, bodyOffset, 2, local, range);
        reader[0] = data;
        ranges[0] = range[0];
        ranges[1] = range[1];
      }
    }

    // Copies the word for the given glyph id into `out` starting at
    // `outStart`, truncating to length-1 bytes and null-terminating
    // the result. Returns true on success.
    boolean copyWord(int glyphIndex, byte[] out, int outStart, int length) {
      // Checked before loading state, so an unloaded dictionary, whose wordCount is 0, also fails
      // here.
      if (Integer.compareUnsigned(glyphIndex, wordCount) >= 0) {
        return false;
      }

      if (!isLoaded()) {
        return false;
      }

      // Not available when the table uses a block switch.
      if (usesBlockSwitch()) {
        return false;
      }

      // A zero length reports success without writing even a terminator.
      if (length == 0) {
        return true;
      }

      // Resolve the glyph to its code.
      int code = getCodeWithLength(glyphIndex, null);

      Object[] chunkReader = new Object[1];
      int[] ranges = new int[2];
      loadChunk(code, chunkReader, ranges);
      int count = ranges[1];
      // An empty word counts as a failure, not as an empty copy.
      if (count == 0) {
        return false;
      }

      // One byte is kept back for the terminator. Example: length 5 with an 8-byte word copies 4
      // bytes and writes 0 at outStart + 4; a 2-byte word with length 10 writes the terminator at
      // outStart + 2.
      int toWrite = Math.min(length - 1, count);
      byte[] src = (byte[]) chunkReader[0];
      // Rejects a source range that would run past the end of the chunk's array.
      if (ranges[0] < 0 || toWrite > src.length - ranges[0]) {
        return false;
      }
      int i = 0;
      for (; i < toWrite; i++) {
        byte b = src[ranges[0] + i];
        if (b == 0) {
          break;
        }
        out[outStart + i] = b;
      }
      // Zero-fill the tail so that whatever was in `out` is overwritten.
      for (; i < toWrite; i++) {
        out[outStart + i] = 0;
      }
      out[outStart + toWrite] = 0;
      return true;
    }

    // Unsigned byte comparator. Returns <0, 0, >0 like strcmp. aLen and bLen
    // are explicit counts; we stop at the first NUL on either side, then
    // order by length.
    private static int compareBytes(byte[] a, int aOff, int aLen,
                                    byte[] b, int bOff, int bLen) {
      // Example: "ab" with length 2 against "abc" with length 3 matches on both shared bytes and
      // returns 2 - 3 = -1.
      int n = Math.min(aLen, bLen);
      for (int i = 0; i < n; i++) {
        int av = a[aOff + i] & 0xFF;
        int bv = b[bOff + i] & 0xFF;
        if (av != bv) return av - bv;
        if (av == 0) break;
      }
      return aLen - bLen;
    }

    // A prebuilt index of every entry: parallel arrays of each entry's
    // word (bytes, start, length) and code, plus a permutation `order[]`
    // that is sorted by the word it points at.
    static final class WordTable {
      final byte[][] words;
      final int[] starts;
      final int[] lengths;
      final int[] codes;
      final int[] order;
      WordTable(int n) {
        this.words = new byte[n][];
        this.starts = new int[n];
        this.lengths = new int[n];
        this.codes = new int[n];
        this.order = new int[n];
      }
    }

    /**
     * Computes every glyph's code and word once. Passing the shared cache lets each
     * readSymbolWithRange call resume from the previous range instead of starting over. The
     * permutation is then sorted by word.
     */
    private WordTable buildIndex() {
      WordTable idx = new WordTable(wordCount);
      // Slot 1 starts at -1, which compares as the largest unsigned value, so the first lookup
      // takes the uncached path.
      int[] zippedLengths = new int[] { 0, -1 };
      Object[] sink = new Object[1];
      int[] sourceRef = new int[2];
      for (int i = 0; Integer.compareUnsigned(i, wordCount) < 0; i++) {
        int code = getCodeWithLength(i, zippedLengths);
        // Codes are stored masked to 16 bits before findWord hands them to getCodeAlt.
        idx.codes[i] = code & 0xFFFF;
        loadChunk(code, sink, sourceRef);
        idx.words[i] = (byte[]) sink[0];
        idx.starts[i] = sourceRef[0];
        idx.lengths[i] = sourceRef[1];
        // A start of -1 is normalised to an empty word so that the comparator never indexes with
        // it.
        if (sourceRef[0] == -1) {
          idx.starts[i] = 0;
          idx.lengths[i] = 0;
        }
        idx.order[i] = i;
      }
      // Sort the permutation by the word each entry points at, so findWord
      // can binary-search through it.
      IntOps.sort(idx.order, 0, wordCount, (a, b) -> compareBytes(
          idx.words[a], idx.starts[a], idx.lengths[a],
          idx.words[b], idx.starts[b], idx.lengths[b]));
      return idx;
    }

    // Finds the entry whose word exactly matches the caller's word bytes (length in
    // `wordLength`, or up to the first NUL if negative). On
    // success stores the resolved index in result[slot] and
    // returns true; on miss returns false and leaves `result` untouched.
    boolean findWord(byte[] wordBytes, int wordStart, int wordLength, int[] result, int slot) {
      if (!isLoaded()) {
        return false;
      }

      if (usesBlockSwitch()) {
        return false;
      }

      int length = wordLength;
      // A negative wordLength means the length is found by scanning to a NUL or to the end of the
      // array.
      if (length < 0) {
        for (length = 0; wordStart + length < wordBytes.length
            && wordBytes[wordStart + length] != 0; length++) {
        }
      }

      if (length == 0) {
        return false;
      }

      WordTable idx = cachedIndex.get();
      if (idx == null) {
        WordTable fresh = buildIndex();
        // If another thread stored its table first, that one is used and this fresh table is
        // dropped.
        idx = cachedIndex.compareAndSet(null, fresh) ? fresh : cachedIndex.get();
      }
      final WordTable index = idx;
      final int queryLength = length;

      // The comparator compares the query against entries in sorted order, matching the ordering
      // used in buildIndex.
      int found = IntOps.search(wordCount, mid -> {
        // order[mid] is the mid-th lowest word's index.
        int entry = index.order[mid];
        return compareBytes(wordBytes, wordStart, queryLength,
            index.words[entry], index.starts[entry], index.lengths[entry]);
      });

      if (found < 0) {
        return false;
      }

      int wordIdx = index.codes[index.order[found]];
      int derived = getCodeAlt(wordIdx);
      // A zero result from a non-zero code means the code has no glyph; code 0 legitimately maps
      // back to index 0.
      if (derived == 0 && wordIdx != 0) {
        return false;
      }
      result[slot] = derived;
      return true;
    }

    /**
     * serial is the glyph's block from the selector, and bounds is its outline range in the
     * per-glyph index. limit is that block's index end, or -1 when serial is out of range.
     */
    private GlyphOutline makeRecord(int code) {
      int serial = OffsetScanner.scanIndexed(data, prefixOffset, code);
      int[] bounds = new int[2];
      FontDataUtils.readCoverageRange(data, indexOffset, 2, code, bounds);
      int limit = (serial < blocks.length) ? blocks[serial].end : -1;
      return new GlyphOutline(data, bounds[0], bounds[1], tailOffset, limit);
    }

    // Fills bounds with the glyph outline's extent; returns false on failure.
    boolean fillBounds(int glyphIndex, Bounds bounds, boolean asSimple) {
      // Reset first so that every failure path leaves the caller an empty rectangle.
      bounds.reset();

      if (!isLoaded()) {
        return false;
      }

      if (Integer.compareUnsigned(glyphIndex, wordCount) >= 0) {
        return false;
      }

      GlyphOutline cursor = makeRecord(glyphIndex);
      // asSimple sets the composite flag; finishGlyph refuses a compound glyph while the flag is
      // set, so nesting stops after one level.
      cursor.composite = asSimple;
      BoundsRecorder helper = new BoundsRecorder(this);
      if (!PathPainter.walk(cursor, PathPainter.MODE_ALL, helper)) {
        return false;
      }
      bounds.copyFrom(helper.bounds);
      return true;
    }

    // Computes the integer outline box into offsets and hands it to the context.
    boolean computeBounds(HbFont sign, int glyphIndex, int[] offsets) {
      Bounds bounds = new Bounds();
      if (!fillBounds(glyphIndex, bounds, false)) {
        return false;
      }
      // Written as negated comparisons so that NaN extents and the reset sentinels, where max is
      // below min, both count as empty.
      if (!(bounds.maxX > bounds.minX)) {  // empty/degenerate X
        offsets[2] = 0;
        offsets[0] = 0;
      } else {
        offsets[0] = IntOps.toInt(IntOps.floor(bounds.minX));
        // The width is measured from the already converted left edge offsets[0], not from minX.
        offsets[2] = IntOps.toInt(IntOps.floor((bounds.maxX - offsets[0])));
      }
      if (!(bounds.maxY > bounds.minY)) {  // empty/degenerate Y
        offsets[3] = 0;
        offsets[1] = 0;
      } else {
        offsets[1] = IntOps.toInt(IntOps.floor(bounds.maxY));
        // Vertical values start from the top edge maxY, and offsets[3] is minY minus that top.
        offsets[3] = IntOps.toInt(IntOps.floor((bounds.minY - offsets[1])));
      }
      sign.setMetrics(offsets);
      return true;
    }

    // offsets shifts the outline when non-null.
    boolean drawGlyph(HbFont sign, int glyphIndex, Canvas.Path sink, boolean asSimple,
                      double[] offsets) {
      if (!isLoaded()) {
        return false;
      }
      if (Integer.compareUnsigned(glyphIndex, wordCount) >= 0) {
        return false;
      }
      // Same record and composite handling as fillBounds, but the visitor draws into sink instead
      // of measuring.
      GlyphOutline cursor = makeRecord(glyphIndex);
      cursor.composite = asSimple;
      TransformRecorder helper = new TransformRecorder(this, sign, sink, offsets);
      if (!PathPainter.walk(cursor, PathPainter.MODE_ALL, helper)) {
        return false;
      }
      // Reached only after a successful walk; a failed walk returns before finish().
      helper.finish();
      return true;
    }

    boolean drawGlyphSimple(HbFont sign, int glyphIndex, Canvas.Path sink) {
      // A top-level call: no shift and composite false, so a compound glyph here may draw its two
      // children.
      return drawGlyph(sign, glyphIndex, sink, false, null);
    }
  }

  /** Bounding rectangle. Always grows to include the visited glyph's outline. */
  static final class Bounds {
    double minX;
    double minY;
    double maxX;
    double maxY;

    /**
     * Sentinels with max below min make isEmpty true, and the first extend() call sets both min
     * and max.
     */
    void reset() {
      minX = 2147483647.0;
      minY = 2147483647.0;
      maxX = -2147483648.0;
      maxY = -2147483648.0;
    }

    void copyFrom(Bounds other) {
      minX = other.minX;
      minY = other.minY;
      maxX = other.maxX;
      maxY = other.maxY;
    }

    void extend(double x, double y) {
      if (x < minX) {
        minX = x;
      }
      if (x > maxX) {
        maxX = x;
      }
      if (y < minY) {
        minY = y;
      }
      if (y > maxY) {
        maxY = y;
      }
    }

    /** Folds `other` into this rectangle; an empty rectangle takes other's values. */
    void union(Bounds other) {
      // An empty rectangle copies other as it is, even when other is empty too.
      if (isEmpty()) {
        copyFrom(other);
      } else if (!other.isEmpty()) {
        if (other.minX < minX) {
          minX = other.minX;
        }
        if (other.maxX > maxX) {
          maxX = other.maxX;
        }
        if (other.minY < minY) {
          minY = other.minY;
        }
        if (other.maxY > maxY) {
          maxY = other.maxY;
        }
      }
    }

    /** Translates a non-empty rectangle by the given delta. */
    void offset(double dx, double dy) {
      if (!isEmpty()) {
        minX += dx;
        minY += dy;
        maxX += dx;
        maxY += dy;
      }
    }

    boolean isEmpty() {
      // Both axes need a positive extent, so a single point or a horizontal line counts as empty
      // and union drops it.
      return !(maxX > minX && maxY > minY);
    }
  }

  /** Visitor that grows a bounding box as it sees each path segment. */
  static final class BoundsRecorder extends PathPainter.Visitor {
    final Dictionary owner;
    final Bounds bounds = new Bounds();
    /**
     * Cleared by every moveTo, so a subpath's starting pen point is added only once a segment is
     * drawn from it; a bare moveTo never grows the box.
     */
    boolean hasStarted;

    BoundsRecorder(Dictionary owner) {
      this.owner = owner;
      this.bounds.reset();
    }

    @Override
    void moveTo(PathPainter.PathSink sink, double x, double y) {
      // emitPoint moves the pen; lineTo and curveTo read the updated position back from
      // sink.currentX and sink.currentY.
      hasStarted = false;
      sink.emitPoint(x, y);
    }

    @Override
    void lineTo(PathPainter.PathSink sink, double x, double y) {
      if (!hasStarted) {
        hasStarted = true;
        // extend() gets the pre-step pen, not the target.
        bounds.extend(sink.currentX, sink.currentY);
      }
      sink.emitPoint(x, y);
      bounds.extend(sink.currentX, sink.currentY); // sink now at target
    }

    @Override
    void curveTo(PathPainter.PathSink sink, double x1, double y1,
            double x2, double y2, double x3, double y3) {
      if (!hasStarted) {
        hasStarted = true;
        bounds.extend(sink.currentX, sink.currentY);
      }
      // Control points are included, so a curve's box can be larger than the curve itself.
      bounds.extend(x1, y1);
      bounds.extend(x2, y2);
      sink.emitPoint(x3, y3);
      bounds.extend(sink.currentX, sink.currentY);
    }

    // compound hook: the last four values are the offset of the second child
    // and the two child ids. Each child's own bounds are unioned, and the
    // second is offset before being unioned.
    @Override
    void finishGlyph(GlyphOutline sink) {
      // Reads the last four path values (offset x, offset y, first id, second id), turns the ids
      // into glyph indexes with getCode, and measures each child with asSimple true. A nested
      // compound glyph, an unknown id or a failed child marks the outline invalid and leaves the
      // box unchanged.
      int n = sink.path.count;
      double offsetX = sink.path.valueAt(n - 4);
      double offsetY = sink.path.valueAt(n - 3);
      int firstId = BlockParser.toCode(sink.path.valueAt(n - 2));
      int secondId = BlockParser.toCode(sink.path.valueAt(n - 1));
      int firstCode = owner.getCode(firstId);
      int secondCode = owner.getCode(secondId);

      Bounds firstBounds = new Bounds();
      Bounds secondBounds = new Bounds();
      if (sink.composite || firstCode == 0 || secondCode == 0
          || !owner.fillBounds(firstCode, firstBounds, true)
          || !owner.fillBounds(secondCode, secondBounds, true)) {
        sink.markInvalid();
        return;
      }
      bounds.union(firstBounds);
      secondBounds.offset(offsetX, offsetY);
      bounds.union(secondBounds);
    }
  }

  /** Visitor that draws the glyph and any child glyphs into a Path. */
  static final class TransformRecorder extends PathPainter.Visitor {
    final Dictionary shape;
    final HbFont affine;
    final Canvas.Path style;
    final double[] offsets;

    TransformRecorder(Dictionary shape, HbFont affine, Canvas.Path style, double[] offsets) {
      this.shape = shape;
      this.affine = affine;
      this.style = style;
      this.offsets = offsets;
    }

    /**
     * The shift in offsets is applied before the HbFont transform and the cast to float.
     */
    private float mapX(double x) {
      if (offsets != null) {
        x += offsets[0];
      }
      return affine.transformX((float) x);
    }

    private float mapY(double y) {
      if (offsets != null) {
        y += offsets[1];
      }
      return affine.transformY((float) y);
    }

    void finish() {
      style.clear();
    }

    @Override
    void moveTo(PathPainter.PathSink sink, double x, double y) {
      style.moveTo(mapX(x), mapY(y));
      sink.emitPoint(x, y);
    }

    @Override
    void lineTo(PathPainter.PathSink sink, double x, double y) {
      style.lineTo(mapX(x), mapY(y));
      sink.emitPoint(x, y);
    }

    @Override
    void curveTo(PathPainter.PathSink sink, double x1, double y1, double x2, double y2, double x3, double y3) {
      style.curveTo(mapX(x1), mapY(y1), mapX(x2), mapY(y2), mapX(x3), mapY(y3));
      sink.emitPoint(x3, y3);
    }

    // Finishes the current path, then draws both children, the second one
    // shifted by the stored offset.
    @Override
    void finishGlyph(GlyphOutline sink) {
      // finish() runs before the children draw into the shared style. The second child gets a
      // fresh offsets array holding the stored offset, while the first is drawn unshifted.
      finish();
      int n = sink.path.count;
      double offsetX = sink.path.valueAt(n - 4);
      double offsetY = sink.path.valueAt(n - 3);
      int firstId = BlockParser.toCode(sink.path.valueAt(n - 2));
      int secondId = BlockParser.toCode(sink.path.valueAt(n - 1));
      int firstCode = shape.getCode(firstId);
      int secondCode = shape.getCode(secondId);
      if (sink.composite || firstCode == 0 || secondCode == 0
          || !shape.drawGlyph(affine, firstCode, style, true, null)
          || !shape.drawGlyph(affine, secondCode, style, true, new double[] { offsetX, offsetY })) {
        sink.markInvalid();
      }
    }
  }

  /**
   * Slot numbers into HeaderState.tree. mapBlockType returns 0 to 8, while slots 9 and 10 are
   * written directly by the OP_ROS branch of readHeaderField.
   */
  private static final int ZERO_TYPE = 0;
  private static final int ONE_TYPE = 1;
  private static final int TWO_TYPE = 2;
  private static final int THREE_TYPE = 3;
  private static final int FOUR_TYPE = 4;
  private static final int FIVE_TYPE = 5;
  private static final int SIX_TYPE = 6;
  private static final int SEVEN_TYPE = 7;
  private static final int EIGHT_TYPE = 8;
  private static final int NINE_TYPE = 9;
  private static final int TEN_TYPE = 10;
  private static final int ELEVEN_TYPE = 11;

  // Translates a string-valued top-level operator into its slot in
  // HeaderState.tree (0..8).
  private static int mapBlockType(int op) {
    if (op == 1) {
      return ONE_TYPE;
    } else if (op == BlockParser.OP_COPYRIGHT) {
      return TWO_TYPE;
    } else if (op == 2) {
      return THREE_TYPE;
    } else if (op == 3) {
      return FOUR_TYPE;
    } else if (op == 4) {
      return FIVE_TYPE;
    } else if (op == BlockParser.OP_POST_SCRIPT) {
      return SIX_TYPE;
    } else if (op == BlockParser.OP_FONT_NAME) {
      return SEVEN_TYPE;
    } else if (op == BlockParser.OP_BASE_FONT_NAME) {
      return EIGHT_TYPE;
    }
    return ZERO_TYPE;
  }

}
