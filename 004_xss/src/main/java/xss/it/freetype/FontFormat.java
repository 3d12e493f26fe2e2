/*
 * Maps the driver name of a face's driver module to one of four public formats; FontFace.format
 * calls fromName on every request.
 */
package xss.it.freetype;

/**
 * The binary format of a font, the analog of FreeType's {@code FT_Get_Font_Format}.
 * It is reported for an opened {@link FontFace}, from the driver that reads it.
 */
public enum FontFormat
{
    /** a TrueType or OpenType font */
    TRUETYPE,
    /** a Compact Font Format font */
    CFF,
    /** a PostScript Type 1 font */
    TYPE1,
    /** a CID-keyed PostScript Type 1 font */
    CID_TYPE1;

    static FontFormat fromName(String driverName)
    {
        switch (driverName)
        {
            case "truetype":
                return TRUETYPE;
            case "cff":
                return CFF;
            case "type1":
                return TYPE1;
            case "t1cid":
                return CID_TYPE1;
            default:
                // An unlisted driver name throws instead of falling back, so format() and
                // toString() fail for any face read by such a driver.
                throw new FontStateException("no public format for FreeType driver '" + driverName + "'");
        }
    }
}
