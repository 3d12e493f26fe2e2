/*
 * Per-face state: a header and hint table created with the object, plus the raw glyph bytes and
 * slots.
 */
package com.daldevo.it.font;

public final class GlyphState extends FaceRecord {
    public final FontHeader head = new FontHeader();
    public final HintTable hints = new HintTable();

    public byte[] glyphData;
    public GlyphSlot[] glyphs;

    public GlyphState() {
    }
}
