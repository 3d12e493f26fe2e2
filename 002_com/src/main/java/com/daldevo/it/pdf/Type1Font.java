package com.daldevo.it.pdf;

import java.util.Arrays;
import xss.it.freetype.CharEncoding;

/**
 * Simple Type 1 font ({@code /Subtype/Type1}) implementation.
 *
 * <p>Standard 14 fonts are recognized by their base font name; their flags,
 * fixed-pitch widths and encoding are then taken from built-in data. Glyphs
 * are looked up by name, falling back to the cmap subtables of the font
 * program.
 */
public final class Type1Font extends SimpleFont {
    @Override
    public boolean isType1() {
        return true;
    }

    /**
     * Constructs a Type 1 font wrapper.
     *
     * @param document the parent document
     * @param fontDict the font dictionary
     */
    public Type1Font(CoreDocument document, PdfDictionary fontDict) {
        super(document, fontDict);
    }

    /**
     * -1 means the base font is not one of the standard fonts.
     */
    private int standardFontId = -1;

    public boolean isStandardFont() {
        return standardFontId != -1;
    }

    @Override
    protected boolean isValid() {
        // A standard font gets its canonical name and built-in data. Other fonts go straight to
        // loading.
        standardFontId = NameIndex.indexOf(baseFontName);
        if (!isStandardFont()) {
            return loadFont();
        }

        baseFontName = NameIndex.nameOf(standardFontId);
        PdfDictionary descriptor = fontDict.getDictionary(fontDescriptorKey);
        // Descriptor flags take precedence. The defaults set the Symbolic bit (4) or the
        // Nonsymbolic bit (32).
        if (descriptor != null && descriptor.hasKey(FLAGS_KEY)) {
            flags = descriptor.getInt(FLAGS_KEY);
        } else if (NameIndex.isSymbolic(standardFontId)) {
            flags = FLAG_SYMBOLIC;
        } else {
            flags = FLAG_NONSYMBOLIC;
        }

        // Fixed-pitch standard fonts use a width of 600 for every code.
        if (NameIndex.isFixedWidth(standardFontId)) {
            Arrays.fill(widths, 600);
        }

        if (standardFontId == 12) {
            // Adobe Symbol
            encodingType = FontEncoding.EncodingType.ADOBE_SYMBOL;
        } else if (standardFontId == 13) {
            // Zapf Dingbats
            encodingType = FontEncoding.EncodingType.ZAPF_DINGBATS;
        } else if (isNonsymbolic()) {
            // Force StandardEncoding for nonsymbolic PDF fonts.
            encodingType = FontEncoding.EncodingType.STANDARD;
        }

        return loadFont();
    }

    @Override protected void mapGlyphs() {
        FontSource fontSource = getMetrics().getFontProgram();
        if (fontSource == null) {
            return;
        }

        synchronized (fontSource.asObject()) {
            // Evaluation stops at the first true condition, so mapStandardGlyphs runs only for
            // fonts that are not embedded, not symbolic and whose face is sfnt. Every other case
            // takes the cmap path.
            if (hasEmbeddedProgram() || isSymbolic() || !getMetrics().isSfnt() || !mapStandardGlyphs(fontSource)) {
                normalizeCmap(fontSource);
                if (isSymbolic()) {
                    mapUsingCmap(fontSource);
                    return;
                }

                boolean supportsUnicode = fontSource.selectCharMap(CharEncoding.UNICODE);
                mapUnicodeGlyphs(fontSource, supportsUnicode);
            }
        }
    }

    private boolean mapStandardGlyphs(FontSource fontSource) {
        if (hasMappingFor(fontSource, 3, 0)) { // symbolic TrueType
            // select symbolic cmap
            int[] highBytes = new int[] { 0, 0xF0, 0xF1, 0xF2 };

            boolean gidFound = false;
            for (int i = 0; i < 256; ++i) {
                for (int highByte : highBytes) {
                    // Each code tries high bytes 0x00, 0xF0, 0xF1 and 0xF2 in turn; 0xF0 * 256 +
                    // 0x41 gives 0xF041. The first nonzero glyph wins.
                    int unicodeIndex = highByte * 256 + i;
                    glyphIds[i] = fontSource.getGlyphIndex(unicodeIndex);
                    if (glyphIds[i] != 0) {
                        gidFound = true;
                        break;
                    }
                }
            }

            // If no code resolved through (3,0), the name-based pass below overwrites the glyph
            // ids.
            if (gidFound) {
                return true;
            }
        }

        // Map the encoding's glyph names to Unicode and look them up in the Unicode cmap.
        fontSource.selectCharMap(CharEncoding.UNICODE);
        // BUILTIN is replaced by Standard so that glyph names can come from an encoding table.
        if (encodingType == FontEncoding.EncodingType.BUILTIN) {
            encodingType = FontEncoding.EncodingType.STANDARD;
        }
        for (int i = 0; i < 256; ++i) {
            String name = lookupGlyphName(encodingType, glyphNames, i);
            if (name != null) {
                encoding.putCodeMapping(i, FontParser.glyphNameToChar(name));
                glyphIds[i] = fontSource.getGlyphIndex(encoding.getUnicode(i));
                if (glyphIds[i] == 0 && ".notdef".equals(name)) {
                    encoding.putCodeMapping(i, ' ');
                    glyphIds[i] = fontSource.getGlyphIndex(' ');
                }
            }
        }
        return true;
    }

    /**
     * A lone Unicode subtable stays selected. Otherwise index 1 is selected when the first
     * subtable is Unicode, and index 0 when it is not.
     */
    private static void normalizeCmap(FontSource fontSource) {
        int charMapCount = fontSource.getCharMapCount();
        if (charMapCount == 0) {
            return;
        }

        boolean firstIsUnicode = fontSource.getCharMapEncoding(0) == CharEncoding.UNICODE;

        if (charMapCount == 1 && firstIsUnicode) {
            return;
        }

        // Select the first subtable, skipping a leading Unicode one.
        fontSource.selectCharMapIndex(firstIsUnicode ? 1 : 0);
    }

    private void mapUsingCmap(FontSource fontSource) {
        for (int i = 0; i < 256; ++i) {
            String name = lookupGlyphName(encodingType, glyphNames, i);
            if (name != null) {
                encoding.putCodeMapping(i, FontParser.glyphNameToChar(name));
                glyphIds[i] = getMetrics().getGlyphIndexByName(name);
            } else {
                glyphIds[i] = fontSource.getGlyphIndex(i);
                if (glyphIds[i] != 0) {
                    name = fontSource.getGlyphName(glyphIds[i]);
                    if (name != null && !name.isEmpty()) {
                        encoding.putCodeMapping(i, FontParser.glyphNameToChar(name));
                    }
                }
            }
        }
    }

    private void mapUnicodeGlyphs(FontSource fontSource, boolean unicodeSelected) {
        for (int i = 0; i < 256; ++i) {
            String name = lookupGlyphName(encodingType, glyphNames, i);
            if (name != null) {
                encoding.putCodeMapping(i, FontParser.glyphNameToChar(name));
                glyphIds[i] = getMetrics().getGlyphIndexByName(name);
                if (glyphIds[i] == 0) {
                    // An unresolved .notdef or space maps to a space character with glyph id
                    // 0xFFFF.
                    if (".notdef".equals(name) || "space".equals(name)) {
                        encoding.putCodeMapping(i, ' ');
                        glyphIds[i] = 0xFFFF;
                    } else {
                        // With the Unicode cmap selected, the mapped character is looked up;
                        // otherwise the raw code is used.
                        glyphIds[i] = fontSource.getGlyphIndex(unicodeSelected ? encoding.getUnicode(i) : i);
                    }
                }
            }
        }
    }
}
