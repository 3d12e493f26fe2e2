/*
 * The record of a PostScript Type 1 face; type1.blend holds the Multiple Master data of a
 * Multiple Master font and is null for any other.
 */
package com.daldevo.it.font;

public final class Type1Face extends FaceRecord {
    public final Font type1 = new Font();

    /** The analog of FreeType's T1_FontRec, here only its blend. */
    public static final class Font {
        public MmData blend;
    }
}
