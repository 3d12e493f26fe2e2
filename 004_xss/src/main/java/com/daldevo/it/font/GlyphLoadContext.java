/*
 * The glyph slot of a face, the analog of FreeType's FT_GlyphSlotRec. FontApi.loadGlyph copies
 * the metrics and advances out of FreeType's slot, renderGlyph the bitmap and its placement.
 */
package com.daldevo.it.font;

public class GlyphLoadContext {
    /** the face this slot belongs to */
    public FaceRecord face;
    public final SlotMetrics metrics = new SlotMetrics();
    public final FtVector advance = new FtVector();
    /** the unhinted horizontal advance, 16.16 */
    public int linearHoriAdvance;
    /** the loaded outline, or null when the slot holds none */
    public Outline outline;
    public final Bitmap bitmap = new Bitmap();
    public int bitmapLeft;
    public int bitmapTop;
    /** the FT_GlyphSlot */
    long handle;
}
