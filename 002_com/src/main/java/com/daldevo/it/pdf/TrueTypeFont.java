/*
 * Fills the inherited 256-entry glyphIds table and the code-to-Unicode encoding for a simple
 * TrueType font, using the cmap subtables of its font program. mapGlyphs locks the font source and
 * calls buildEncodingTable. That method first adjusts the encoding with resolveEncoding, then
 * tries strategies in a fixed order: name-based lookup for nonsymbolic or Latin-encoded fonts, the
 * (3,0) symbol cmap, the (1,0) Mac cmap, the Unicode cmap, and finally identity codes. A later
 * strategy runs only when an earlier one is skipped or, as checked by hasAnyGlyphId, produced no
 * nonzero glyph id.
 */
package com.daldevo.it.pdf;

import xss.it.freetype.CharEncoding;

/**
 * Simple TrueType font ({@code /Subtype/TrueType}) implementation.
 *
 * <p>Codes are mapped to glyph ids through the cmap subtables of the font
 * program. The strategy depends on the resolved encoding, the symbolic flag
 * and the subtables present: glyph names from the encoding are looked up
 * through the (3,1), (1,0) or (3,0) cmap, the (3,0) cmap being searched with
 * the offsets {@code 0x0000}, {@code 0xF000}, {@code 0xF100} and
 * {@code 0xF200}. When nothing matches, codes are used as glyph ids directly.
 */
public final class TrueTypeFont extends SimpleFont {
    /**
     * Inputs outside 1..0xFFFF give 0, which callers read as having no Mac Roman code.
     */
    private static int macRomanCode(int code) {
        if (code > 0 && code <= 0xFFFF) {
            return FontEncoding.encodeCharacter(FontEncoding.EncodingType.MAC_ROMAN, code);
        }
        return 0;
    }
    /**
     * For the (3,0) subtable, a code is tried at each offset in turn: code 0x41 is looked up as
     * 0x41, 0xF041, 0xF141, then 0xF241.
     */
    private static final int[] SYMBOL_PLANE_OFFSETS = { 0, 0x0000F000, 0x0000F100, 0x0000F200 };

    private static final PdfKey FIRST_CHAR_KEY = PdfKey.of("FirstChar");
    private static final PdfKey TO_UNICODE_KEY = PdfKey.of("ToUnicode");

    /**
     * Constructs a TrueType font wrapper.
     *
     * @param document the parent document
     * @param fontDict the font dictionary
     */
    public TrueTypeFont(CoreDocument document, PdfDictionary fontDict) {
        super(document, fontDict);
    }

    @Override protected boolean isTrueType() {
        return true;
    }

    @Override protected boolean isValid() {
        // Validity is exactly the result of loading the font.
        return loadFont();
    }

    /**
     * The subtable kind that the name-based path uses to turn a code or its Unicode into a glyph
     * id.
     */
    enum CmapType { OTHER, MS_SYMBOL, MS_UNICODE, MAC_ROMAN }

    private static boolean isLatinEncoding(FontEncoding.EncodingType type) {
        return type == FontEncoding.EncodingType.WIN_ANSI || type == FontEncoding.EncodingType.MAC_ROMAN;
    }

    private FontEncoding.EncodingType resolveEncoding() {
        // Only symbolic fonts with a WinAnsi or MacRoman encoding and a loaded program can have
        // their encoding changed here.
        if (fontProgram == null || !isSymbolic() || !isLatinEncoding(encodingType)) {
            return encodingType;
        }

        FontSource fontSource = metrics.getFontProgram();
        int charMapCount = fontSource == null ? 0 : fontSource.getCharMapCount();
        if (charMapCount == 0) {
            return encodingType;
        }

        boolean hasMSUnicode = false;
        boolean hasMac = false;

        for (int i = 0; i < charMapCount; i++) {
            int platformId = fontSource.getCharMapPlatformId(i);
            // Platforms 0 and 3 count as Unicode-capable and platform 1 counts as Mac. The scan
            // stops once both have been seen.
            if (platformId == 0 || platformId == 3) {
                hasMSUnicode = true;
            } else if (platformId == 1) {
                hasMac = true;
            }
            if (hasMSUnicode && hasMac) {
                break;
            }
        }

        // An encoding whose subtable family is absent switches to the other Latin encoding if that
        // family exists, and otherwise to the built-in encoding.
        if (encodingType == FontEncoding.EncodingType.WIN_ANSI && !hasMSUnicode) {
            return hasMac ? FontEncoding.EncodingType.MAC_ROMAN : FontEncoding.EncodingType.BUILTIN;
        }
        if (encodingType == FontEncoding.EncodingType.MAC_ROMAN && !hasMac) {
            return hasMSUnicode ? FontEncoding.EncodingType.WIN_ANSI : FontEncoding.EncodingType.BUILTIN;
        }
        return encodingType;
    }

    private CmapType selectCmapType() {
        FontSource fontSource = metrics.getFontProgram();

        // A successful selectCmap wins outright. Otherwise a nonsymbolic font prefers (1,0) over
        // (3,0), and a symbolic font prefers the reverse.
        if (selectCmap(fontSource)) {
            return CmapType.MS_UNICODE;
        }
        if (isNonsymbolic()) {
            if (hasMappingFor(fontSource, 1, 0)) return CmapType.MAC_ROMAN;
            if (hasMappingFor(fontSource, 3, 0)) return CmapType.MS_SYMBOL;
        } else {
            if (hasMappingFor(fontSource, 3, 0)) return CmapType.MS_SYMBOL;
            if (hasMappingFor(fontSource, 1, 0)) return CmapType.MAC_ROMAN;
        }
        return CmapType.OTHER;
    }

    private boolean hasAnyGlyphId() {
        // Only the 256 single-byte codes are checked. The result decides whether a strategy found
        // anything.
        for (int i = 0; i < 256; i++) {
            if (glyphIds[i] != 0) {
                return true;
            }
        }
        return false;
    }

    private static int macRomanTableEntry(int code) {
        int[] table = FontEncoding.encodingTable(FontEncoding.EncodingType.MAC_ROMAN);
        // A missing table or an out-of-range code gives 0.
        return (table != null && code >= 0 && code < table.length) ? table[code] : 0;
    }

    private void assignSequentialGlyphIds() {
        int firstChar = fontDict.getInt(FIRST_CHAR_KEY);
        if (firstChar < 0 || firstChar > 255) {
            return;
        }

        // Codes below FirstChar get 0, and codes from FirstChar on get consecutive ids starting at
        // 3. For example, FirstChar 32 gives code 32 id 3 and code 255 id 226. A FirstChar outside
        // 0..255 leaves the table untouched.
        for (int i = 0; i < firstChar; i++) {
            glyphIds[i] = 0;
        }

        int nextGid = 3;
        for (int c = firstChar; c < 256; c++) {
            glyphIds[c] = nextGid++;
        }
    }

    private static int lookupInSymbolPlanes(FontSource fontSource, int code) {
        for (int plane : SYMBOL_PLANE_OFFSETS) {
            // The first nonzero id across the offsets wins, and 0 means no offset matched.
            int idx = fontSource.getGlyphIndex(plane + code);
            if (idx != 0) {
                return idx;
            }
        }
        return 0;
    }

    @Override protected void mapGlyphs() {
        FontSource fontSource = metrics.getFontProgram();
        if (fontSource == null) {
            return;
        }

        // Lookups select charmaps on the source, which changes its state, so the whole table build
        // holds the source object's lock.
        synchronized (fontSource.asObject()) {
            buildEncodingTable(fontSource);
        }
    }

    private void buildEncodingTable(FontSource fontSource) {
        FontEncoding.EncodingType resolvedEncoding = resolveEncoding();

        if ((isLatinEncoding(resolvedEncoding) && glyphNames == null) || isNonsymbolic()) {
            // A program with glyph names but no cmap subtables gets sequential ids and no encoding
            // entries.
            if (fontSource.hasGlyphNames() && fontSource.getCharMapCount() == 0) {
                assignSequentialGlyphIds();
                return;
            }

            CmapType cmapType = selectCmapType();
            boolean hasToUnicode = fontDict.hasKey(TO_UNICODE_KEY);
            for (int i = 0; i < 256; i++) {
                String glyphName = lookupGlyphName(resolvedEncoding, glyphNames, i);

                if (glyphName == null) {
                    // A code with no glyph name is looked up directly in the current cmap, or gets
                    // 0xffff when there is no font program.
                    glyphIds[i] = (fontProgram != null) ? fontSource.getGlyphIndex(i) : 0xffff;
                } else {
                    // The Unicode value derived from the glyph name is recorded first, so that
                    // getUnicode on the next line reads it back.
                    encoding.putCodeMapping(i, FontParser.glyphNameToChar(glyphName));

                    int unicode = encoding.getUnicode(i);
                    if (cmapType == CmapType.MS_SYMBOL) {
                        // The symbol subtable is searched with the raw code, not with the Unicode
                        // value.
                        glyphIds[i] = lookupInSymbolPlanes(fontSource, i);
                    } else if (unicode != 0) {
                        if (cmapType == CmapType.MS_UNICODE) {
                            glyphIds[i] = fontSource.getGlyphIndex(unicode);
                        } else if (cmapType == CmapType.MAC_ROMAN) {
                            int macRoman = macRomanCode(unicode);
                            // When the Unicode value has no Mac Roman code, the glyph is found by
                            // name instead.
                            glyphIds[i] = (macRoman == 0) ? fontSource.getGlyphIndexByName(glyphName) : fontSource.getGlyphIndex(macRoman);
                        }
                    }

                    // Both 0 and 0xFFFF count as missing. .notdef falls back to the space glyph.
                    // Other names are tried by name, then by the first unit of the ToUnicode text,
                    // and that unit also replaces the encoding entry so the two stay consistent.
                    if (glyphIds[i] == 0 || glyphIds[i] == 0xFFFF) {
                        if (".notdef".equals(glyphName)) {
                            glyphIds[i] = fontSource.getGlyphIndex(' ');
                        } else {
                            glyphIds[i] = fontSource.getGlyphIndexByName(glyphName);
                            if (glyphIds[i] == 0 && hasToUnicode) {
                                Chars text = getCharMapping(i);
                                if (text != null && text.length() > 0) {
                                    char c = text.charAtChecked(0);
                                    glyphIds[i] = fontSource.getGlyphIndex(c);
                                    encoding.putCodeMapping(i, c);
                                }
                            }
                        }
                    }
                }
            }
            // The name-based path ends here whether or not any glyph was found.
            return;
        } else if (hasMappingFor(fontSource, 3, 0)) { // 3-0 Symbolic TrueType
            for (int i = 0; i < 256; i++) {
                glyphIds[i] = lookupInSymbolPlanes(fontSource, i);
            }

            if (hasAnyGlyphId()) {
                // Encoding entries come from glyph names unless the encoding is built-in. In that
                // case, with a (1,0) subtable, the Mac Roman table supplies them. When no
                // symbol-plane id was found, control falls through to the (1,0) strategy.
                if (resolvedEncoding != FontEncoding.EncodingType.BUILTIN) {
                    for (int i = 0; i < 256; i++) {
                        String glyphName = lookupGlyphName(resolvedEncoding, glyphNames, i);
                        if (glyphName != null) {
                            encoding.putCodeMapping(i, FontParser.glyphNameToChar(glyphName));
                        }
                    }
                } else if (hasMappingFor(fontSource, 1, 0)) {
                    for (int i = 0; i < 256; i++) {
                        encoding.putCodeMapping(i, macRomanTableEntry(i));
                    }
                }
                return;
            }
        }

        if (hasMappingFor(fontSource, 1, 0)) { // 1-0 TrueType
            for (int i = 0; i < 256; i++) {
                glyphIds[i] = fontSource.getGlyphIndex(i);
                encoding.putCodeMapping(i, macRomanTableEntry(i));
            }
            // With a font program present, this strategy is kept even if every id is 0. Otherwise
            // an empty result moves on to the Unicode cmap.
            if (fontProgram != null || hasAnyGlyphId()) {
                return;
            }
        }

        if (fontSource.selectCharMap(CharEncoding.UNICODE)) { // 3-1 TrueType
            int[] table = FontEncoding.encodingTable(resolvedEncoding);
            for (int i = 0; i < 256; i++) {
                // With a font program, each code maps to itself as Unicode. Without one, a
                // built-in glyph name is used, then the encoding table.
                if (fontProgram != null) {
                    encoding.putCodeMapping(i, i);
                } else {
                    String name = lookupGlyphName(FontEncoding.EncodingType.BUILTIN, glyphNames, i);
                    if (name != null) {
                        encoding.putCodeMapping(i, FontParser.glyphNameToChar(name));
                    } else if (table != null) {
                        encoding.putCodeMapping(i, table[i]);
                    }
                }
                glyphIds[i] = fontSource.getGlyphIndex(encoding.getUnicode(i));
            }
            if (hasAnyGlyphId()) {
                return;
            }
        }

        // As a last resort, codes are used as glyph ids.
        for (int i = 0; i < 256; i++) {
            glyphIds[i] = i;
        }
    }
}
