/*
 * Parsed face header shared by FontDriver.loadHeader and GlyphLoader. It holds the names, the
 * 16.16 bounding box, the glyph index table layout, the glyph count and per-glyph records.
 */
package com.daldevo.it.font;

public final class FontHeader {
    
    public String name;
    public int unitsPerEm;
    public int ascent;
    public String family;
    public String style;
    public int weight;

    public final FontNames info = new FontNames();
    public final Bounds bbox = new Bounds();

    public long checksum;
    public int reserved;
    public final long[] table = new long[16];

    public long tableOffset;
    public int indexSize, offsetSize;
    public long glyphCount;
    
    public int indexLimit;

    public GlyphInfo[] records = new GlyphInfo[0];
    public long baseOffset;
    
    public FontHeader() {}
}
