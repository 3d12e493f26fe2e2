/*
 * Parses a raw GSUB table in the constructor into three position-indexed lists (per-script
 * language feature-index arrays, feature records with their lookup indices, and lookup tables),
 * then selects the features tagged vert or vrt2. `substitute` walks the selected features in
 * selection order, then each feature's single-substitution lookups, then each lookup's subtables,
 * and returns the first glyph produced. Each read from the table except the fixed header is
 * preceded by a bounds check, and a failed check leaves an empty or null structure rather than
 * failing the parse. All state is filled once during construction and only read afterwards.
 */
package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Pure-Java parser for the OpenType GSUB vertical-alternate features
 * ({@code vert}/{@code vrt2}), used to render vertical glyph variants.
 * Supports single-substitution lookups, subtable formats 1 and 2.
 */
public final class VerticalGlyphMap {
  /**
   * Only version 1.0 is accepted; any other 32-bit version value makes readHeader fail, leaving
   * the map unparsed.
   */
  private static final int                 GSUB_VERSION_10 = 0x00010000;

  /**
   * One entry per script record, each holding one feature-index array per LangSys record; the
   * default LangSys of a script is not read.
   */
  private final List<int[][]>              scriptIndexArrays = new ArrayList<>();
  /**
   * Kept in file order so that feature indices from LangSys arrays index straight into this list;
   * records are added even when their FeatureTable is unreadable, keeping indices aligned.
   */
  private final List<FeatureRecord>        features          = new ArrayList<>();
  /**
   * Likewise indexed by lookup-list position; unreadable or non-type-1 lookups still take a slot.
   */
  private final List<LookupTable>          lookups           = new ArrayList<>();
  /**
   * Deduplicates features referenced by several language systems while keeping first-seen order,
   * which decides which feature wins in substitute.
   */
  private final Set<Integer>               selectedFeatures  = new LinkedHashSet<>();

  private final byte[]                     data;
  private boolean                          parsed;

  public VerticalGlyphMap(byte[] gsubTable) {
    this.data = gsubTable;

    if( !readHeader() )
      return;

    // Set as soon as the header is valid, even if no scripts, features or lookups could be read.
    parsed = true;

    // Collect the vert/vrt2 features referenced by any script's language
    // systems; fall back to every vert/vrt2 feature the font defines.
    for( var scriptLanguages : scriptIndexArrays ) {
      for( var featureIndices : scriptLanguages ) {
        for( var featureIndex : featureIndices ) {
          // Indices come from the font data, so out-of-range ones are dropped rather than indexing
          // past the feature list.
          if( featureIndex >= 0 && featureIndex < features.size() && isVerticalTag(features.get(featureIndex).tag) )
            selectedFeatures.add(featureIndex);
        }
      }
    }
    if( !selectedFeatures.isEmpty() )
      return;

    // Fallback used only when no language system references a vertical feature.
    for( int i = 0; i < features.size(); i++ )
      if( isVerticalTag(features.get(i).tag) )
        selectedFeatures.add(i);
  }

  // ==================================================================
  // PUBLIC API
  // ==================================================================

  /** True when this font carries a usable vertical-variant GSUB feature. */
  public boolean hasVerticalSubstitution() {
    return parsed && !selectedFeatures.isEmpty();
  }

  /** Returns the vertical {@code glyphId} substitute or 0 if no substitution applies. */
  public int substitute(int glyphId) {
    // The first selected feature that yields a result wins; the helpers use -1 for no match, and
    // only this method maps that to 0.
    for( int featureIndex : selectedFeatures ) {
      int result = substituteInFeature(features.get(featureIndex), glyphId);
      if( result >= 0 )
        return result;
    }
    return 0;
  }

  // ==================================================================
  // INTERNAL HELPERS
  // ==================================================================

  private static boolean isVerticalTag(long tag) {
    return tag == tag('v', 'r', 't', '2') || tag == tag('v', 'e', 'r', 't');
  }

  private static long tag(char a, char b, char c, char d) {
    // Packs four ASCII characters big-endian into one unsigned 32-bit value, matching how
    // readFeatures reads tags with readU32, so 'vert' becomes 0x76657274.
    return (((long) a) << 24) | (b << 16) | (c << 8) | d;
  }

  private int substituteInFeature(FeatureRecord feature, int glyphId) {
    for( int lookupIndex : feature.lookupIndices ) {
      // Lookup indices are taken from the font unchecked during parsing, so bad ones are skipped
      // here.
      if( lookupIndex < 0 || lookupIndex >= lookups.size() )
        continue;
      var lookup = lookups.get(lookupIndex);
      // Only GSUB type 1 (single substitution) lookups are parsed with subtables, so other types
      // are ignored.
      if( lookup.lookupType != 1 )
        continue;
      int result = substituteInLookup(lookup, glyphId);
      if( result >= 0 )
        return result;
    }
    return -1;
  }

  private int substituteInLookup(LookupTable lookup, int glyphId) {
    for( var subtable : lookup.subtables ) {
      if( subtable == null || subtable.coverage == null )
        continue;
      // Computed once per subtable; -1 means the glyph is not covered and the subtable is passed
      // over.
      int coverageIndex = coverageIndex(subtable.coverage, glyphId);

      // Format 1 applies the signed delta to every covered glyph: glyph 100 with delta -3 gives
      // 97. The sum is wrapped modulo 65536, as glyph IDs are 16-bit.
      if( subtable.isDelta ) {
        if( coverageIndex >= 0 )
          return (glyphId + subtable.deltaGlyph) & 0xFFFF;
      } else if( subtable.substitutes != null && coverageIndex >= 0 && coverageIndex < subtable.substitutes.length ) {
        return subtable.substitutes[coverageIndex];
      }
    }
    return -1;
  }

  private static int coverageIndex(Coverage coverage, int glyphId) {
    // Format 1 coverage is a plain glyph list searched linearly; the position found is the
    // coverage index.
    if( coverage.glyphs != null ) {
      for( int i = 0; i < coverage.glyphs.length; i++ )
        if( coverage.glyphs[i] == glyphId )
          return i;
      return -1;
    }
    if( coverage.ranges == null )
      return -1;

    for( var range : coverage.ranges )
      if( range.startGlyph() <= glyphId && glyphId <= range.endGlyph() )
        return range.startIndex() + glyphId - range.startGlyph();
    return -1;
  }

  /**
   * The three list offsets read here are relative to the start of the GSUB table.
   */
  private boolean readHeader() {
    if( data == null || data.length < 10 )
      return false;
    long version = readU32(0);
    if( version != GSUB_VERSION_10 )
      return false;

    int scriptListOffset = readU16(4);
    int featureListOffset = readU16(6);
    int lookupListOffset = readU16(8);

    readScripts(scriptListOffset);
    readFeatures(featureListOffset);
    readLookups(lookupListOffset);
    return true;
  }

  private void readScripts(int scriptListOffset) {
    if( !inBounds(scriptListOffset, 2) )
      return;
    int scriptCount = readU16(scriptListOffset);
    int offset = scriptListOffset + 2;

    for( int i = 0; i < scriptCount; i++ ) {
      if( !inBounds(offset, 6) )
        return;
      // 4-byte script tag + Offset16 to ScriptTable
      int scriptOffset = readU16(offset + 4);
      offset += 6;
      // Script table offsets are relative to the ScriptList start, not the GSUB table start.
      scriptIndexArrays.add(readIndexArrays(scriptListOffset + scriptOffset));
    }
  }

  private int[][] readIndexArrays(int scriptTableOffset) {
    if( !inBounds(scriptTableOffset, 4) )
      return new int[0][];
    // Reads the LangSys count at +2, skipping the default LangSys offset at +0.
    int langSysCount = readU16(scriptTableOffset + 2);
    int offset = scriptTableOffset + 4;
    var result = new ArrayList<int[]>();

    // Reading stops at the first LangSys record that would run past the table end.
    for( int i = 0; i < langSysCount && inBounds(offset, 6); i++ ) {
      // 4-byte lang-sys tag + Offset16 to LangSys
      int langSysOffset = readU16(offset + 4);
      offset += 6;
      result.add(readIndexArray(scriptTableOffset + langSysOffset));
    }
    return result.toArray(new int[0][]);
  }

  private int[] readIndexArray(int langSysOffset) {
    if( !inBounds(langSysOffset, 6) )
      return new int[0];
    // Skip lookup-order and required-feature-index
    int featureIndexCount = readU16(langSysOffset + 4);
    int offset = langSysOffset + 6;
    // The whole index array must fit; otherwise the language system contributes no features at
    // all.
    if( !inBounds(offset, featureIndexCount * 2) )
      return new int[0];
    int[] result = new int[featureIndexCount];
    for( int i = 0; i < result.length; i++ ) {
      result[i] = readU16(offset);
      offset += 2;
    }
    return result;
  }

  private void readFeatures(int featureListOffset) {
    if( !inBounds(featureListOffset, 2) )
      return;
    int featureCount = readU16(featureListOffset);
    int offset = featureListOffset + 2;

    for( int i = 0; i < featureCount; i++ ) {
      if( !inBounds(offset, 6) )
        return;
      var feature = new FeatureRecord();
      // The tag is read as an unsigned 32-bit value so it compares directly with tag().
      feature.tag = readU32(offset);
      // Offset16 to FeatureTable
      int featureOffset = readU16(offset + 4);
      offset += 6;
      // FeatureTable offsets are relative to the FeatureList start.
      feature.lookupIndices = readFeatureIndices(featureListOffset + featureOffset);
      features.add(feature);
    }
  }

  private int[] readFeatureIndices(int featureTableOffset) {
    if( !inBounds(featureTableOffset, 4) )
      return new int[0];
    // Skip featureParams offset
    int lookupCount = readU16(featureTableOffset + 2);
    int offset = featureTableOffset + 4;
    if( !inBounds(offset, lookupCount * 2) )
      return new int[0];
    int[] result = new int[lookupCount];
    for( int i = 0; i < result.length; i++ ) {
      result[i] = readU16(offset);
      offset += 2;
    }
    return result;
  }

  private void readLookups(int lookupListOffset) {
    if( !inBounds(lookupListOffset, 2) )
      return;
    int lookupCount = readU16(lookupListOffset);
    int offset = lookupListOffset + 2;

    for( int i = 0; i < lookupCount; i++ ) {
      if( !inBounds(offset, 2) )
        return;
      int lookupOffset = readU16(offset);
      offset += 2;
      // Lookup offsets are relative to the LookupList start.
      lookups.add(readLookup(lookupListOffset + lookupOffset));
    }
  }

  private LookupTable readLookup(int lookupOffset) {
    var result = new LookupTable();
    if( !inBounds(lookupOffset, 6) )
      return result;
    result.lookupType = readU16(lookupOffset);
    // Skip lookup flag
    int subtableCount = readU16(lookupOffset + 4);
    int offset = lookupOffset + 6;
    // Other lookup types keep the empty default subtable array, but their type is still recorded
    // so substituteInFeature can skip them.
    if( result.lookupType != 1 )
      return result;

    var subtables = new ArrayList<LookupSubtable>();
    for( int i = 0; i < subtableCount && inBounds(offset, 2); i++ ) {
      int subtableOffset = readU16(offset);
      offset += 2;
      // Subtable offsets are relative to the Lookup table they belong to.
      subtables.add(readSubtable(lookupOffset + subtableOffset));
    }
    result.subtables = subtables.toArray(new LookupSubtable[0]);
    return result;
  }

  private Coverage readCoverage(int coverageOffset) {
    var result = new Coverage();
    if( !inBounds(coverageOffset, 4) )
      return result;
    int format = readU16(coverageOffset);
    int count = readU16(coverageOffset + 2);
    int offset = coverageOffset + 4;

    // Format 1 fills glyphs and format 2 fills ranges; any other format leaves both null, so
    // coverageIndex reports no match.
    if( format == 1 ) {
      if( !inBounds(offset, count * 2) )
        return result;
      result.glyphs = new int[count];
      for( int i = 0; i < result.glyphs.length; i++ ) {
        result.glyphs[i] = readU16(offset);
        offset += 2;
      }
    } else if( format == 2 ) {
      if( !inBounds(offset, count * 6) )
        return result;
      var ranges = new CoverageRange[count];
      for( int i = 0; i < ranges.length; i++ ) {
        ranges[i] = new CoverageRange(readU16(offset), readU16(offset + 2), readU16(offset + 4));
        offset += 6;
      }
      result.ranges = ranges;
    }
    return result;
  }

  private LookupSubtable readSubtable(int subtableOffset) {
    var result = new LookupSubtable();
    if( !inBounds(subtableOffset, 6) )
      return result;
    int format = readU16(subtableOffset);
    // Only single-substitution formats 1 (delta) and 2 (glyph array) are supported.
    if( format != 1 && format != 2 )
      return result;
    int coverageOffset = readU16(subtableOffset + 2);
    // The coverage offset is relative to the subtable start.
    result.coverage = readCoverage(subtableOffset + coverageOffset);

    if( format == 1 ) {
      result.isDelta = true;
      // The cast turns the unsigned 16-bit field into a signed delta, so 0xFFFD becomes -3.
      result.deltaGlyph = (short) readU16(subtableOffset + 4);
      return result;
    }
    // format == 2
    int substituteCount = readU16(subtableOffset + 4);
    int offset = subtableOffset + 6;
    // If the array runs past the table end, substitutes stays null while coverage is set, so this
    // subtable never matches.
    if( !inBounds(offset, substituteCount * 2) )
      return result;
    result.substitutes = new int[substituteCount];
    for( int i = 0; i < result.substitutes.length; i++ ) {
      result.substitutes[i] = readU16(offset);
      offset += 2;
    }
    return result;
  }

  private boolean inBounds(int offset, int length) {
    // Widening to long keeps a large offset plus length from overflowing into a small value that
    // would wrongly pass.
    return offset >= 0 && length >= 0 && ((long) offset) + length <= data.length;
  }

  private int readU16(int offset) {
    // Big-endian, as OpenType tables store all integers.
    return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
  }

  private long readU32(int offset) {
    // The top byte is shifted as a long so values at or above 0x80000000 stay positive.
    return (((long) (data[offset] & 0xFF)) << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8)
        | (data[offset + 3] & 0xFF);
  }

  // ==================================================================
  // Inner data classes
  // ==================================================================

  static final class LookupTable {
    int            lookupType;
    /**
     * Defaults to empty so lookups without parsed subtables iterate nothing.
     */
    LookupSubtable[] subtables = new LookupSubtable[0];
  }

  static final class LookupSubtable {
    /**
     * Null when the subtable was out of bounds or had an unsupported format; substituteInLookup
     * skips such subtables.
     */
    Coverage       coverage;
    boolean        isDelta;
    short          deltaGlyph;
    int[]          substitutes;
  }

  static final class FeatureRecord {
    long        tag;
    int[]       lookupIndices = new int[0];
  }

  /**
   * For a recognised format exactly one of glyphs or ranges is set; both null means nothing is
   * covered.
   */
  static final class Coverage {
    int[]            glyphs;
    CoverageRange[] ranges;
  }

  /**
   * startIndex is the coverage index of startGlyph; later glyphs in the range count up from it.
   */
  record CoverageRange(int startGlyph, int endGlyph, int startIndex) {
  }
}
