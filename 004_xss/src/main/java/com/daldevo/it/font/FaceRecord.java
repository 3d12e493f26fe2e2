/*
 * The face record, the analog of FreeType's FT_FaceRec: FontApi.openFace fills it from the face
 * FreeType opened, and FontFace reads it. handle is the FT_Face that FontApi works on.
 */
package com.daldevo.it.font;

public class FaceRecord {
    public Driver driver;
    public int faceIndex;
    public int numFaces;
    public String familyName;
    public String styleName;
    public String postScriptName;
    public int unitsPerEm;
    public int ascender;
    public int descender;
    public int height;
    public int maxAdvanceWidth;
    public int underlinePosition;
    public int underlineThickness;
    public int numGlyphs;
    public final BBox bbox = new BBox();
    public int faceFlags;
    public int styleFlags;
    public CharMapRecord[] charmaps;
    public int numCharmaps;
    public CharMapRecord charmap;
    public FaceSize size;
    public GlyphLoadContext glyph;
    /** the FT_Face */
    long handle;
    /** the library that opened the face; kept reachable while the face lives */
    Library library;
}
