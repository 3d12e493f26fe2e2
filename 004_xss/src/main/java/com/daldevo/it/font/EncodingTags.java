/*
 * FreeType's FT_ENCODING_* values: four characters packed big-endian into an int.
 */
package com.daldevo.it.font;

public final class EncodingTags {
    public static final int MS_SYMBOL = Tags.make('s', 'y', 'm', 'b');
    public static final int UNICODE = Tags.make('u', 'n', 'i', 'c');
    public static final int SJIS = Tags.make('s', 'j', 'i', 's');
    /**
     * PRC is "gb" plus two spaces, so that four characters fill the int.
     */
    public static final int PRC = Tags.make('g', 'b', ' ', ' ');
    public static final int BIG5 = Tags.make('b', 'i', 'g', '5');
    public static final int WANSUNG = Tags.make('w', 'a', 'n', 's');
    public static final int JOHAB = Tags.make('j', 'o', 'h', 'a');
    /**
     * The three Adobe encodings differ only in their final characters: OB, BE and BC.
     */
    public static final int ADOBE_STANDARD = Tags.make('A', 'D', 'O', 'B');
    public static final int ADOBE_EXPERT = Tags.make('A', 'D', 'B', 'E');
    public static final int ADOBE_CUSTOM = Tags.make('A', 'D', 'B', 'C');
    public static final int ADOBE_LATIN_1 = Tags.make('l', 'a', 't', '1');
    public static final int OLD_LATIN_2 = Tags.make('l', 'a', 't', '2');
    public static final int APPLE_ROMAN = Tags.make('a', 'r', 'm', 'n');

    /**
     * A private constructor, because the class holds only constants and is never instantiated.
     */
    private EncodingTags() {
    }
}
