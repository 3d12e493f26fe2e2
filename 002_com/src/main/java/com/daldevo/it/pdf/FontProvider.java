package com.daldevo.it.pdf;

/**
 * The fonts a piece of variable text (a form field's or an annotation's appearance) is set in,
 * by index: each font with the resource name its content stream selects it by, and which font
 * can show a character.
 */
public interface FontProvider {

    /** The font at an index, or null. */
    PdfFontBase getFont(int fontIndex);

    /** The resource name of the font at an index, empty when there is none. */
    PdfKey getFontName(int fontIndex);

    /** The index of a font that has a glyph for the character, preferring fontIndex; -1 if none. */
    int findFontIndex(char ch, FontCharset charset, int fontIndex);

    /** The code that shows the character in the font at an index, or -1. */
    int getGlyphCode(int fontIndex, char ch);

    /** The charset to look the character up in. */
    FontCharset encodingFor(char ch, FontCharset charset);
}
