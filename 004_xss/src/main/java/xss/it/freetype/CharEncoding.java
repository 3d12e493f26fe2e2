/*
 * Lists the encodings a face can select and pairs each with its integer tag from EncodingTags.
 * selectCharMap(CharEncoding) sends tag() to FontApi. CharMap construction in FontFace turns raw
 * charmap tags back into constants through fromTag.
 */
package xss.it.freetype;

import com.daldevo.it.font.EncodingTags;

/**
 * A character encoding that a {@link FontFace} can select as its active charmap
 * (FreeType's {@code FT_ENCODING_*}).
 */
public enum CharEncoding
{
    /** No encoding. */
    NONE(0),
    /** The Microsoft symbol encoding. */
    MS_SYMBOL(EncodingTags.MS_SYMBOL),
    /** The Unicode encoding. */
    UNICODE(EncodingTags.UNICODE),
    /** The SJIS (Shift-JIS) Japanese encoding. */
    SJIS(EncodingTags.SJIS),
    /** The PRC GB Chinese encoding. */
    PRC(EncodingTags.PRC),
    /** The BIG5 Traditional Chinese encoding. */
    BIG5(EncodingTags.BIG5),
    /** The Wansung Korean encoding. */
    WANSUNG(EncodingTags.WANSUNG),
    /** The Korean Johab encoding. */
    JOHAB(EncodingTags.JOHAB),
    /** The Adobe standard encoding. */
    ADOBE_STANDARD(EncodingTags.ADOBE_STANDARD),
    /** The Adobe expert encoding. */
    ADOBE_EXPERT(EncodingTags.ADOBE_EXPERT),
    /** The Adobe custom encoding. */
    ADOBE_CUSTOM(EncodingTags.ADOBE_CUSTOM),
    /** The Adobe Latin 1 encoding. */
    ADOBE_LATIN_1(EncodingTags.ADOBE_LATIN_1),
    /** The old Latin 2 encoding. */
    OLD_LATIN_2(EncodingTags.OLD_LATIN_2),
    /** The Apple Roman encoding. */
    APPLE_ROMAN(EncodingTags.APPLE_ROMAN);

    /** the matching FreeType {@code FT_ENCODING_*} tag */
    private final int tag;

    CharEncoding(int tag)
    {
        this.tag = tag;
    }

    /** @return the FreeType {@code FT_ENCODING_*} tag this encoding maps to */
    public int tag()
    {
        return tag;
    }

    /** @return the constant whose tag is {@code tag}, or {@link #NONE} when there is none */
    public static CharEncoding fromTag(int tag)
    {
        // A linear scan over every constant in declaration order that returns the first equal tag.
        // NONE is declared first with tag 0, so fromTag(0) yields NONE.
        for (CharEncoding encoding : values())
        {
            if (encoding.tag == tag)
            {
                return encoding;
            }
        }
        // An unrecognized tag still yields a usable constant, so a charmap with an unknown
        // encoding is reported as NONE, not dropped.
        return NONE;
    }
}
