/*
 * Implements the t1cid backend. It reports fixed limits and flags and creates the GlyphState and
 * LoadState objects. In loadHeader it copies a validated FontHeader into the face fields, deriving
 * the style name, integer bounding box, line metrics and style bits. Glyph loading goes to
 * GlyphLoader and hinting goes to Hinter. The context from newLoadState must wrap data from
 * newGlyphData, because both loadHeader and GlyphLoader cast it to GlyphState.
 */
package com.daldevo.it.font;

import java.nio.charset.StandardCharsets;

/**
 * The `t1cid` driver.
 */
public final class FontDriver implements FontBackend {

    /**
     * The single shared instance; the private constructor below keeps it the only one.
     */
    public static final FontDriver INSTANCE = new FontDriver();

    private FontDriver() {
    }

    @Override
    public int maxSize() {
        return 65536;
    }

    @Override
    public int maxBuffer() {
        return 131072;
    }

    @Override
    public FaceRecord newGlyphData() {
        return new GlyphState();
    }

    @Override
    public GlyphLoadContext newLoadState(FaceRecord data) {
        LoadState state = new LoadState();
        state.face = data;
        return state;
    }

    @Override
    public int flagsValue() {
        return 1281;
    }

    @Override
    public String driverName() {
        return "t1cid";
    }

    @Override
    public int loadHeader(FontFile stream, FaceRecord gl, int faceIndex, Object[] args) {
        GlyphState data = (GlyphState) gl;
        int rc;
        data.version = 1;
        // Any nonzero code from ValueReader.validate is returned unchanged, with only version set.
        rc = ValueReader.validate(data, faceIndex);
        if (rc != 0) return rc;
        // A negative index ends here with success after validation alone, leaving the face fields
        // untouched.
        if (faceIndex < 0) return 0;
        // only the first face is supported
        if ((faceIndex & 0xFFFF) != 0) return 6;
        FontHeader header = data.head;
        FontNames names = header.info;
        data.glyphCount = (int) header.glyphCount;
        data.cursor = 0;
        data.glyphIndex = faceIndex & 0xFFFF;
        data.loadFlags |= 0x811;
        if (names.fixed) data.loadFlags |= 4;
        data.loadFlags |= 1 << 12;
        // family is null only when names.family is null; header.name is then used instead, and the
        // style stays Regular.
        data.family = toCString(names.family);
        data.style  = "Regular";
        if (data.family != null) {
            byte[] fullName = names.fullName;
            byte[] family = names.family;
            if (fullName != null) {
                // walk the full name past the family name, ignoring spaces and dashes;
                // what follows the family name is taken as the style
                int fullPos = 0;
                int familyPos = 0;
                // For example, with family "Times" and full name "Times Bold", the five letters
                // match and the space on the full-name side is skipped. B then meets the family
                // terminator, so style becomes "Bold". Any other mismatch leaves "Regular".
                while (byteAt(fullName, fullPos) != 0) {
                    if (byteAt(fullName, fullPos) == byteAt(family, familyPos)) {
                        familyPos++;
                        fullPos++;
                        continue;
                    }
                    if (byteAt(fullName, fullPos) != ' ' && byteAt(fullName, fullPos) != '-') {
                        if (byteAt(family, familyPos) != ' ' && byteAt(family, familyPos) != '-') {
                            if (byteAt(family, familyPos) == 0) {
                                data.style = readString(fullName, fullPos);
                            }
                            break;
                        }
                        familyPos++;
                    } else {
                        fullPos++;
                    }
                }
            }
        } else if (header.name != null) {
            data.family = header.name;
        }
        // truncation
        data.bbox.xMin = header.bbox.xMin >> 16;
        data.bbox.yMin = header.bbox.yMin >> 16;
        // if there is a fractional part in `xMax`, we round up its value
        data.bbox.xMax = header.bbox.xMax + 0xFFFF >> 16;
        data.bbox.yMax = header.bbox.yMax + 0xFFFF >> 16;
        // The default of 1000 applies only while the value is still zero; this method never reads
        // it from the header.
        if (data.unitsPerEm == 0) data.unitsPerEm = 1000;
        data.ascender   = (short)data.bbox.yMax;
        data.descender  = (short)data.bbox.yMin;

        // This is 120% of the em, raised to the ascender-descender span if that is larger. With
        // 1000 units and a box of -250..1100 the result is 1350, not 1200.
        data.lineHeight = (short)((data.unitsPerEm * 12) / 10);
        if ( data.lineHeight < data.ascender - data.descender )
            data.lineHeight = (short)(data.ascender - data.descender);

        data.underlinePosition  = (short) names.underlinePosition;
        data.underlineThickness = (short) names.underlineThickness;

        // Compute style flags.
        data.styleFlags = 0;
        if ( names.italic != 0 )
            data.styleFlags |= 1;

        boolean ft_bold = false;
        if( names.style != null) {
            String s = toCString(names.style);
            ft_bold = s.equals("Bold") || 
                    s.equals("Black");
        }
        if ( ft_bold )
            data.styleFlags |= 2;
        data.penX = 0;
        data.extra = null;
        return 0;
    }

    @Override
    public int computeGlyph(GlyphLoadContext ls, FaceSize r, int glyphIndex, int loadFlags) {
        return GlyphLoader.computeMetrics(ls, r, glyphIndex, loadFlags);
    }

    @Override
    public int applyHint(FaceSize r, Object data)
    {
        return Hinter.apply(r.target, (HintData)data);
    }

    private static int byteAt(byte[] b, int i) {
        // Returns 0 for null or past-the-end, so the name walk stops at the array end as at a
        // terminator.
        return (b == null || i >= b.length) ? 0 : (b[i] & 0xFF);
    }
    private static String toCString(byte[] b) {
        return b == null ? null : readString(b, 0);
    }
    /**
     * Decodes from offset up to the first zero byte or the array end, as ISO-8859-1.
     */
    private static String readString(byte [] b, int offset) {
        int end = offset;
        while (end < b.length && b[end] != '\0') {
            end++;
        }
        return new String(b, offset, end - offset, StandardCharsets.ISO_8859_1);
    }
}
