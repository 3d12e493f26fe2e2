package com.daldevo.it.pdf;

import java.util.Arrays;

/**
 * Base for simple fonts: 256-entry tables of glyph ids, advance widths and glyph boxes by char
 * code, read from /Widths and the font source.
 */
public abstract class SimpleFont extends SimpleFont2 {

  // Dictionary keys read at load.
  protected static final PdfKey fontDescriptorKey = PdfKey.of("FontDescriptor");
  private static final PdfKey widthsKey = PdfKey.of("Widths");
  private static final PdfKey missingWidthKey = PdfKey.of("MissingWidth");
  private static final PdfKey firstCharKey = PdfKey.of("FirstChar");
  private static final PdfKey lastCharKey = PdfKey.of("LastChar");

  /** Glyph ids by char code; 0xFFFF means the code has no glyph. */
  protected final int[] glyphIds = new int[256];

  /** Per-code advance widths; 0xFFFF means not resolved yet. */
  protected final int[] widths = new int[256];

  /** Per-code glyph bounding boxes. */
  protected final Rect[] glyphBoxes = new Rect[256];

  /** True if the font dictionary has no /Widths entry. */
  protected boolean noWidthArray;

  /** True when the font dictionary has a /Widths entry. */
  @Override
  protected boolean allowsFallback() {
    return !noWidthArray;
  }

  protected SimpleFont(CoreDocument document, PdfDictionary dict) {
    super(document, dict);

    // 0xFFFF marks widths and glyph ids as unresolved. The fill must happen before loadFont, which
    // overwrites widths from /Widths.
    Arrays.fill(widths, 0xFFFF);
    Arrays.fill(glyphIds, 0xFFFF);
    Arrays.fill(glyphBoxes, DEFAULT_BBOX);
  }

  /** Called by {@link #loadFont} once the encoding has been read. */
  protected abstract void mapGlyphs();

  protected boolean hasSfntProgram() {
    return metrics.getFontProgram() != null && metrics.isSfnt();
  }

  /**
   * Reads the descriptor, widths and encoding, and prepares the glyph tables.
   * @return always true.
   */
  protected boolean loadFont() {
    PdfDictionary fontDescriptor = fontDict.getDictionary(fontDescriptorKey);

    if (fontDescriptor != null) {
      readFontDescriptor(fontDescriptor);
    }

    // This sets noWidthArray and the widths, which openSubstituteFont reads next, so it must run
    // first.
    readWidths(fontDescriptor);

    if (fontProgram != null) {
      baseFontName = FontParser.stripSubsetPrefix(baseFontName);
    } else {
      openSubstituteFont();
    }

    // A non-symbolic font uses the standard encoding type.
    if (!isSymbolic()) {
      encodingType = FontEncoding.EncodingType.STANDARD;
    }

    readEncoding(fontProgram != null, hasSfntProgram());
    mapGlyphs();

    glyphNames = null;

    // Without a metrics table, the lowercase fill and deriveMissingMetrics are skipped.
    if (!hasMetricsTable()) {
      return true;
    }

    fillLowercaseGlyphs();
    deriveMissingMetrics();

    return true;
  }

  private void fillLowercaseGlyphs() {
    if (!FontParser.isAllCaps(flags)) {
      return;
    }

    // Lowercase letters (ASCII and Latin-1) borrow the glyph, width and box of their uppercase
    // counterparts.
    int[][] ranges = new int[][]{{0x61, 0x7A}, {0xE0, 0xF6}, {0xF8, 0xFD}};

    for (int[] range : ranges) {
      for (int code = range[0]; code <= range[1]; code++) {
        // Without a font program, every code in the ranges is overwritten, not only codes that
        // lack a glyph.
        if (glyphIds[code] == 0xFFFF || fontProgram == null) {
          // Uppercase is 0x20 below lowercase in both blocks: 0x61 borrows from 0x41, and 0xE0
          // from 0xC0.
          int upper = code - 0x20;
          glyphIds[code] = glyphIds[upper];
          // A zero uppercase width leaves the lowercase width and box untouched. An unresolved
          // 0xFFFF width is still copied.
          if (widths[upper] != 0) {
            widths[code] = widths[upper];
            glyphBoxes[code] = glyphBoxes[upper];
          }
        }
      }
    }
  }

  private void openSubstituteFont() {
    // A font whose non-zero widths are all equal is marked fixed-pitch.
    if (!noWidthArray && !FontParser.isFixedPitch(flags)) {
      int value = 0;
      int i;

      for (i = 0; i < 256; i++) {
        if (widths[i] == 0 || widths[i] == 0xFFFF) {
          continue;
        }

        if (value == 0) {
          value = widths[i];
        } else if (value != widths[i]) {
          break;
        }
      }

      // i reaches 256 only when no differing width was found. value is non-zero only if at least
      // one usable width exists, so widths 600, 0, 600 set bit 1, FixedPitch.
      if (i == 256 && value != 0) {
        flags |= 1;
      }
    }

    int weight = stemWeight();

    // A weight outside 100 to 900 falls back to 400.
    if (weight < 100 || weight > 900) {
      weight = 400; // default weight
    }

    metrics.open(
        getSharedCache(), baseFontName, isTrueType(), flags, weight, italicAngle);
  }

  // Weight estimated from the vertical stem width.
  private int stemWeight() {
    // The two formulas meet near 140: stemV 80 gives 400, 139 gives 695, 140 gives 700, and 200
    // gives 940, which the caller replaces with 400.
    if (stemV < 140) {
      return stemV * 5;
    } else {
      return stemV * 4 + 140;
    }
  }

  protected boolean isTrueType() {
    return false;
  }

  private void readWidths(PdfDictionary fontDescriptor) {
    // Reads /Widths from /FirstChar on, after filling every code with the descriptor's
    // /MissingWidth.
    PdfArray widthArray = fontDict.getArray(widthsKey);
    noWidthArray = widthArray == null;
    if (widthArray == null) {
      return;
    }

    if (fontDescriptor != null && fontDescriptor.hasKey(missingWidthKey)) {
      // /MissingWidth is applied only when /Widths exists. Codes outside the /Widths range keep
      // it.
      Arrays.fill(widths, fontDescriptor.getInt(missingWidthKey));
    }

    long firstChar = fontDict.getIntOr(firstCharKey, 0);
    long lastChar = fontDict.getIntOr(lastCharKey, 0);

    // The unsigned compare treats a negative /FirstChar as huge, so /Widths is then not read.
    if (Long.compareUnsigned(firstChar, 255) > 0) {
      return;
    }

    // A /LastChar of 0, or one at or past the end of the array, becomes the last index: /FirstChar
    // 32 with 95 entries gives 126.
    if (lastChar == 0 || Long.compareUnsigned(lastChar, firstChar + widthArray.size()) >= 0) {
      lastChar = firstChar + widthArray.size() - 1;
    }

    if (lastChar > 255) {
      lastChar = 255;
    }

    for (int code = (int) firstChar; code <= lastChar; code++) {
      widths[code] = widthArray.getInt(code - (int) firstChar);
    }
  }

  /**
   * Get the glyph id for the given char code.
   * A negative return value means "no glyph for this code".
   */
  @Override
  public int getGlyphId(int code) {
    if (code < 0 || code > 255) {
      return -1;
    }

    int gid = glyphIds[code];
    return gid == 0xFFFF ? -1 : gid;
  }

  /** Get the advance width for a code; codes out of range read code 0. */
  @Override
  public int getGlyphWidth(int charCode) {
    int code = charCode;

    if (code < 0 || code > 255) {
      code = 0;
    }

    // If loading leaves the width unresolved, it is stored as 0, so the load is attempted only
    // once per code.
    if (widths[code] == 0xFFFF) {
      loadGlyph(code);
      if (widths[code] == 0xFFFF) {
        widths[code] = 0;
      }
    }

    return widths[code];
  }

  /** Glyph bounds for a code; codes out of range read code 0. */
  @Override
  public Rect getGlyphBBox(int charCode) {
    int code = charCode;

    if (code < 0 || code > 255) {
      code = 0;
    }

    // A left edge of -1 triggers a load. This repeats on each call while the box keeps that value.
    if (glyphBoxes[code].getLeft() == -1) {
      loadGlyph(code);
    }

    return glyphBoxes[code];
  }

  /** Load the glyph for the font char code and collect glyph bounds and glyph width. */
  private void loadGlyph(int code) {
    if (!hasMetricsTable() || code < 0 || code > 255) {
      return;
    }

    int gid = glyphIds[code];

    if (gid == 0xFFFF) {
      // Without a font program, a code with no glyph borrows the space glyph's box, and its width
      // too when there is no /Widths.
      if (fontProgram == null && code != 0x20) {
        // The recursion is one level deep, because code 0x20 never recurses.
        loadGlyph(0x20);
        glyphBoxes[code] = glyphBoxes[0x20];

        if (noWidthArray) {
          widths[code] = widths[0x20];
        }
      } else if (fontProgram == null && code == 0x20 && noWidthArray) {
        if (widths[0x20] == 0xFFFF) {
          widths[0x20] = spaceWidth();
        }
      }
      return;
    }

    FontSource source = metrics.getFontProgram();

    if (source == null) {
      return;
    }

    // loadGlyph followed by getGlyphBounds or getGlyphAdvance must run under one lock on the
    // shared source.
    synchronized (source.asObject()) {
      applyWidthHints(source, gid, code);

      if (!source.loadGlyph(gid, false)) {
        return;
      }

      glyphBoxes[code] = source.getGlyphBounds();

      // With /Widths present, only the box comes from the program, and the width stays as read.
      if (!noWidthArray) {
        return;
      }

      int advance = source.getGlyphAdvance();

      if (widths[code] == 0xFFFF) {
        widths[code] = advance;
      } else {
        // Scale the box horizontally to the known width, unless the program is embedded.
        if (advance != 0 && !hasEmbeddedProgram()) {
          Rect box = glyphBoxes[code];

          glyphBoxes[code] = new Rect(
              (box.getLeft() * widths[code]) / advance, box.getTop(),
              (box.getRight() * widths[code]) / advance, box.getBottom());
        }
      }
    }
  }

  /** Passes the code's /Widths entry (0 without one) to the glyph source when the options are enabled. */
  private void applyWidthHints(FontSource source, int gid, int code) {
    FontOptions options = metrics.getOptions();
    if (options == null || !options.isEnabled()) {
      return;
    }

    // When no width is known, 0 is passed.
    source.setMasterAxis(gid, noWidthArray || widths[code] == 0xFFFF ? 0 : widths[code], options.getWeight());
  }

  /** Advance of the space glyph from the glyph source, or 0. */
  private int spaceWidth() {
    FontSource source = metrics.getFontProgram();

    if (source == null) {
      return 0;
    }

    synchronized (source.asObject()) {
      int gid = source.getGlyphIndex(0x20);

      // Glyph index 0 is taken to mean the font has no space glyph.
      if (gid == 0) {
        return 0;
      }

      applyWidthHints(source, gid, 0x20);

      if (!source.loadGlyph(gid, false)) {
        return 0;
      }

      return source.getGlyphAdvance();
    }
  }

}
