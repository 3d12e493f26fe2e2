/*
 * Turns a simple font's Encoding entry into encodingType and, from a Differences array, into
 * per-code glyphNames. These are layered under the ToUnicode map. getCharMapping tries ToUnicode
 * first, then the encoding table, then the Differences glyph name. getCharCode tries the ToUnicode
 * reverse lookup before the encoding. readEncoding is told whether the font program is embedded
 * and whether a Microsoft symbol cmap exists.
 */
package com.daldevo.it.pdf;

import java.nio.charset.StandardCharsets;

public abstract class SimpleFont2 extends PdfFontBase {

    private static final PdfKey ENCODING_KEY = PdfKey.of("Encoding");
    private static final PdfKey BASE_ENCODING_KEY = PdfKey.of("BaseEncoding");
    private static final PdfKey DIFFERENCES_KEY = PdfKey.of("Differences");
    private static final PdfKey SYMBOL_NAME = PdfKey.of("Symbol");
    private static final PdfKey WIN_ANSI_NAME = PdfKey.of("WinAnsiEncoding");
    private static final PdfKey MAC_ROMAN_NAME = PdfKey.of("MacRomanEncoding");
    private static final PdfKey MAC_EXPERT_NAME = PdfKey.of("MacExpertEncoding");
    private static final PdfKey PDF_DOC_NAME = PdfKey.of("PDFDocEncoding");
    protected FontEncoding encoding = new FontEncoding(FontEncoding.EncodingType.BUILTIN);

    public FontEncoding getEncoding() {
        return encoding;
    }

    @Override
    public boolean usesEncoding() {
        // Only the built-in and the two symbol types count as not using an encoding. Every named
        // or standard type returns true.
        return encodingType != FontEncoding.EncodingType.BUILTIN && encodingType != FontEncoding.EncodingType.ADOBE_SYMBOL && encodingType != FontEncoding.EncodingType.ZAPF_DINGBATS;
    }

    @Override
    public int getCharCode(int unicode) {
        // A result of 0 means no ToUnicode entry, so a ToUnicode entry that maps to code 0 is also
        // treated as missing.
        int u = super.getCharCode(unicode);
        if (u != 0) { return u;}
        return encoding.getCharCode(unicode);
    }
    protected FontEncoding.EncodingType encodingType = FontEncoding.EncodingType.BUILTIN;
    protected String[] glyphNames;

    protected SimpleFont2( CoreDocument document, PdfDictionary fontDict) {
        super(document, fontDict);
    }

    @Override
    public Chars getCharMapping(int code) {
        // When ToUnicode gives nothing and the encoding returns 0 for a code, a name set by
        // Differences at that code is converted through glyphNameToChar. If that also gives 0, the
        // result is empty.
        Chars unicodeChars = super.getCharMapping(code);
        if (!unicodeChars.isEmpty()) { return unicodeChars;}
        int unicode = encoding != null ? encoding.getUnicode(code) : 0;
        if (unicode != 0) { return Chars.ofChar((char) unicode);}
        if (glyphNames != null && code >= 0 && code < glyphNames.length && glyphNames[code] != null) {
            char fromGlyph = FontParser.glyphNameToChar(glyphNames[code]);
            if (fromGlyph != 0) { return Chars.ofChar(fromGlyph);}
        }
        return Chars.EMPTY;
    }

    /**
     * A null or unrecognized name returns the fallback, so the caller's current type is kept.
     */
    private static FontEncoding.EncodingType mapEncodingName(PdfKey name, FontEncoding.EncodingType fallback) {
        if (WIN_ANSI_NAME.equals(name)) {return FontEncoding.EncodingType.WIN_ANSI;}
        if (MAC_ROMAN_NAME.equals(name)) {return FontEncoding.EncodingType.MAC_ROMAN;}
        if (MAC_EXPERT_NAME.equals(name)) {return FontEncoding.EncodingType.MAC_EXPERT;}
        if (PDF_DOC_NAME.equals(name)) {return FontEncoding.EncodingType.PDF_DOC;}
        return fallback;
    }

    /**
     * encodingType may already hold a value when this runs, and an earlier ADOBE_SYMBOL or
     * ZAPF_DINGBATS survives both the name form and the dictionary form.
     */
    protected void readEncoding(boolean hasEmbeddedFont, boolean hasMsSymbol) {
        PdfObject encoding = fontDict.getDirectValue(ENCODING_KEY);
        if (encoding == null) {
            if (SYMBOL_NAME.equals(baseFontName)) {
                encodingType = hasMsSymbol ? FontEncoding.EncodingType.MS_SYMBOL : FontEncoding.EncodingType.ADOBE_SYMBOL;
            }
            else  if (!hasEmbeddedFont && encodingType == FontEncoding.EncodingType.BUILTIN) {
                encodingType = FontEncoding.EncodingType.WIN_ANSI;
            }
            return;
        }
        if (encoding.isName()) {
            if (encodingType == FontEncoding.EncodingType.ADOBE_SYMBOL || encodingType == FontEncoding.EncodingType.ZAPF_DINGBATS) {
                return;
            }
            if (isSymbolic() && SYMBOL_NAME.equals(baseFontName)) {
                if (!hasMsSymbol) {
                    encodingType = FontEncoding.EncodingType.ADOBE_SYMBOL;
                }
                return;
            }
            PdfKey name = encoding.getBytes();
            // In the name form, MacExpertEncoding is always read as WinAnsi. In the dictionary
            // form, this happens only when hasMsSymbol is set.
            if (MAC_EXPERT_NAME.equals(name)) {
                name = WIN_ANSI_NAME;
            }
            encodingType = mapEncodingName(name, encodingType);
            return;
        }
        PdfDictionary dict = encoding.getDictionary();
        if (dict == null) {
            return;
        }
        if (encodingType != FontEncoding.EncodingType.ADOBE_SYMBOL && encodingType != FontEncoding.EncodingType.ZAPF_DINGBATS) {
            PdfKey baseEnc = dict.getName(BASE_ENCODING_KEY);
            if (hasMsSymbol && MAC_EXPERT_NAME.equals(baseEnc)) {
                baseEnc = WIN_ANSI_NAME;
            }
            encodingType = mapEncodingName(baseEnc, encodingType);
        }
        // A type still BUILTIN after BaseEncoding becomes STANDARD for a font that is not embedded
        // or has a Microsoft symbol cmap.
        if ((!hasEmbeddedFont || hasMsSymbol) && encodingType == FontEncoding.EncodingType.BUILTIN) {
            encodingType = FontEncoding.EncodingType.STANDARD;
        }
        readDifferences(dict);
    }

    /**
     * Example: [32 /space /a 65 /A] sets code 32 to space, 33 to a and 65 to A. Names at codes
     * outside 0-255 are dropped, but the counter still advances. Null entries are skipped without
     * advancing. Each call replaces any earlier glyphNames.
     */
    private void readDifferences(PdfDictionary dict) {
        PdfArray differences = dict.getArray(DIFFERENCES_KEY);
        if (differences == null) { return;}
        glyphNames = new String[256];
        int code = 0;
        for (int i = 0; i < differences.size(); i++) {
            PdfObject obj = differences.get(i);
            if (obj == null) {
                continue;
            }
            if (obj.isName()) {
                if (code >= 0 && code < glyphNames.length) {glyphNames[code] = new String(obj.getBytes().toBytes(),StandardCharsets.US_ASCII);}
                code++;
            } else {
                code = obj.getInt();
            }
        }
    }

}
