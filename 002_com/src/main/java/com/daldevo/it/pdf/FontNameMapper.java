/*
 * Wraps another FontLookup so that font names passed to openFont and loadFont are rewritten
 * through a case-insensitive substring table that keeps the requested bold or italic style. All
 * other calls go unchanged to the delegate. The table is built once in the constructor and
 * afterwards only read by mapName.
 */
package com.daldevo.it.pdf;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class FontNameMapper implements FontLookup {

    private final FontLookup delegate;
    private final Map<String, String> replacements;

    /**
     * Keys are lowercased so that matching ignores case. Two keys that are equal after lowercasing
     * keep the first key's position and the last value. The LinkedHashMap keeps the caller's
     * order, which decides the winner when several keys match.
     */
    public FontNameMapper(FontLookup delegate, Map<String, String> map) {
        this.delegate = delegate;
        replacements = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : map.entrySet()) {
            replacements.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
        }
    }

    /**
     * These are checked in order and only the first hit is used, so the combined forms come before
     * plain bold, which they also contain.
     */
    private static final String[][] STYLE_SUFFIXES = {
            {"bolditalic", " Bold Italic"},
            {"boldoblique", " Bold Italic"},
            {"bold", " Bold"},
            {"italic", " Italic"},
            {"oblique", " Italic"},
    };

    /**
     * Returns the name unchanged when it is null, the table is empty or no key occurs in it.
     * Example: with myfont mapped to Serif, MyFont-BoldOblique lowercases to myfont-boldoblique,
     * which matches the key and then boldoblique, giving Serif Bold Italic.
     */
    PdfKey mapName(PdfKey name) {
        if (name == null || replacements.isEmpty()) {
            return name;
        }
        String lower = name.toString().toLowerCase(Locale.ROOT);
        for (Map.Entry<String, String> e : replacements.entrySet()) {
            if (lower.contains(e.getKey())) {
                StringBuilder sb = new StringBuilder(e.getValue());
                for (String[] style : STYLE_SUFFIXES) {
                    if (lower.contains(style[0])) {
                        sb.append(style[1]);
                        break;
                    }
                }
                return PdfKey.of(sb.toString());
            }
        }
        return name;
    }

    @Override
    public void scan() {
        delegate.scan();
    }

    @Override
    public List<PdfKey> listNames() {
        return delegate.listNames();
    }

    @Override
    public List<FontEntry> listEntries() {
        return delegate.listEntries();
    }

    @Override
    public Object openFont(int weight, boolean italic, FontCharset charset, int styleFlags, PdfKey loadingKey) {
        return delegate.openFont(weight, italic, charset, styleFlags, mapName(loadingKey));
    }

    @Override
    public Object loadFont(PdfKey loadingKey) {
        return delegate.loadFont(mapName(loadingKey));
    }

    @Override
    public byte[] getTable(Object font, int tag) {
        return delegate.getTable(font, tag);
    }

    @Override
    public int getTableSize(Object font, int tag) {
        return delegate.getTableSize(font, tag);
    }

    @Override
    public PdfKey getFontName(Object font) {
        return delegate.getFontName(font);
    }

    @Override
    public FontCharset getEncoding(Object font) {
        return delegate.getEncoding(font);
    }

    @Override
    public void releaseFont(Object font) {
        delegate.releaseFont(font);
    }
}
