/*
 * Immutable value describing one charmap of a face: its list position, its platform and encoding
 * ids, and its decoded encoding. FontFace builds these from its face record and caches the list in
 * charMaps(). selectCharMap(CharMap) takes one back and uses only its index to pick the charmap
 * again.
 */
package xss.it.freetype;

import java.util.Objects;

/**
 * One of a {@link FontFace}'s character maps: the
 * encoding a face can translate a character code through to reach its glyphs.
 *
 * Besides its {@linkplain #encoding() encoding constant} a charmap carries the
 * {@linkplain #platformId() platform}/{@linkplain #encodingId() encoding id} pair
 * of the font. {@link #index()} is its position among the face's charmaps, and is
 * what {@link FontFace#selectCharMap(int)} accepts.
 */
public final class CharMap
{
    private final int index;
    private final int platformId;
    private final int encodingId;
    private final CharEncoding encoding;

    /** @param index the charmap's position, or {@code -1} for a selected charmap that is not among the face's charmaps */
    CharMap(int index, int platformId, int encodingId, CharEncoding encoding)
    {
        this.index = index;
        this.platformId = platformId;
        this.encodingId = encodingId;
        this.encoding = encoding;
    }

    /** @return the position of this charmap on its face: the argument for {@link FontFace#selectCharMap(int)}, or {@code -1} for a charmap not among the face's charmaps */
    public int index()
    {
        return index;
    }

    /** @return the platform id */
    public int platformId()
    {
        return platformId;
    }

    /** @return the encoding id, meaningful only together with {@link #platformId()} */
    public int encodingId()
    {
        return encodingId;
    }

    /**
     * @return the named encoding this charmap maps to, or {@link CharEncoding#NONE}
     */
    public CharEncoding encoding()
    {
        return encoding;
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality compares all four fields. So the index -1 object that charMap() builds for a
        // map outside the list never equals a listed entry, even when its ids and encoding match.
        return o instanceof CharMap map && index == map.index && platformId == map.platformId
                && encodingId == map.encodingId && encoding == map.encoding;
    }

    @Override
    public int hashCode()
    {
        // Hashes exactly the four fields that equals compares, so equal charmaps always share a
        // hash.
        return Objects.hash(index, platformId, encodingId, encoding);
    }

    @Override
    public String toString()
    {
        return "CharMap[" + index + ": " + encoding + " (" + platformId + "," + encodingId + ")]";
    }
}
