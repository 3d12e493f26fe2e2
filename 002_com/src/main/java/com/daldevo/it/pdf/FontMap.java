package com.daldevo.it.pdf;

/**
 * A font map with two fonts: index 0 is the default font given at construction, index 1 a font
 * resolved from the document on first use and registered in the {@code /Font} resources.
 * <p>
 * The per-character lookups are never called on this map and throw.
 */
public final class FontMap implements FontProvider
{
    /** The document the font is resolved from. */
    private final CoreDocument document;

    /** The resource dictionary whose {@code /Font} entry receives the resolved font. */
    private final PdfDictionary fontDict;

    /** Font 0. */
    private final PdfFontBase defaultFont;

    /** The resource key of font 0. */
    private final PdfKey defaultFontName;

    private static final PdfKey fontKey = PdfKey.of("Font");

    /** Font 1, resolved on first use unless set. */
    private PdfFontBase font;

    /** The resource key of font 1; never {@code null}. */
    private PdfKey fontName = PdfKey.of("");

    public FontMap(CoreDocument document, PdfDictionary fontDict,
                              PdfFontBase defaultFont, PdfKey defaultFontName)
    {
        this.document = document;
        this.fontDict = fontDict;
        this.defaultFont = defaultFont;
        this.defaultFontName = defaultFontName;
    }

    /** Sets font 1 directly; a {@code null} name becomes the empty name. */
    public void setFont(PdfFontBase font, PdfKey name)
    {
        this.font = font;
        this.fontName = name != null ? name : PdfKey.of("");
    }

    /**
     * Resolves the document's default font as font 1, and registers it under its key in the
     * {@code /Font} resources when that key is missing.
     */
    private void loadFont()
    {
        // Font 1 stays null here, so every later lookup of index 1 tries to load it again.
        if (document == null || fontDict == null)
        {
            return;
        }

        PdfKey name[] = new PdfKey[1];
        PdfFontBase font = AcroForm.findDefaultFont(document, name);
        // With no default font, both font and fontName are left as they were and the next lookup
        // retries.
        if (font == null)
        {
            return;
        }

        this.fontName = name[0];

        PdfDictionary fonts = fontDict.getDictionary(fontKey);
        // The font is registered only when /Font is usable and lacks the key; an existing entry
        // under that key is left as it is.
        if (ActionUtil.isFontDictionary(fonts) && !fonts.hasKey(name[0]))
        {
            // A reference, not a copy of the font dictionary.
            fonts.putAndReturn(name[0], new PdfReference(document.getObjectStore(), font.getFontDict().getObjectNumber()));
        }

        // Assigned last, so a failure partway through leaves font null and the next lookup tries
        // again.
        this.font = font;
    }

    @Override
    public PdfFontBase getFont(int idFont)
    {
        switch (idFont)
        {
            case 0:
                return this.defaultFont;
            case 1:
                // A font given through setFont stops any loading. setFont(null, ...) makes the
                // next lookup load again and overwrite the name.
                if (this.font == null)
                {
                    loadFont();
                }
                return this.font;
            default:
                // Any index other than 0 or 1 has no font.
                return null;
        }
    }

    @Override
    public PdfKey getFontName(int idFont)
    {
        switch (idFont)
        {
            case 0:
                return this.defaultFontName;
            case 1:
                if (this.font == null)
                {
                    loadFont();
                }
                return this.fontName;
            default:
                return PdfKey.of("");
        }
    }

    @Override
    public int findFontIndex(char word, FontCharset charset, int fontIndex)
    {
        // All three per-character lookups throw unconditionally.
        throw new IllegalStateException("CPvtFontMap.getWordFontIndex is never called: the layout asks its Provider, not the font map");
    }

    @Override
    public int getGlyphCode(int fontIndex, char unicode)
    {
        throw new IllegalStateException("CPvtFontMap.charCodeFromUnicode is never called: the layout asks its Provider, not the font map");
    }

    @Override
    public FontCharset encodingFor(char unicode, FontCharset encoding)
    {
        throw new IllegalStateException("CPvtFontMap.charSetFromUnicode is never called: the layout asks its Provider, not the font map");
    }
}
