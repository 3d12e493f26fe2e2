/*
 * One charmap of a face, the analog of FreeType's FT_CharMapRec: its platform and encoding ids
 * and its FT_ENCODING tag, with the address of FreeType's own record for FontApi.setCharmap.
 */
package com.daldevo.it.font;

public final class CharMapRecord {
    public int platformId;
    public int encodingId;
    public int encoding;
    /** the FT_CharMap this record describes */
    long handle;
}
