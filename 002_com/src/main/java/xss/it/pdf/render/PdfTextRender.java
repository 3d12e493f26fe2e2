package xss.it.pdf.render;

/**
 * The text rendering mode (PDF 32000-1 9.3.6, Tr): how glyph outlines are painted — filled,
 * stroked, both, invisible, or turned into a clip.
 */
public enum PdfTextRender {

    /**
     * Fill the glyph outline.
     */
    FILL(0),

    /**
     * Stroke the glyph outline.
     */
    STROKE(1),

    /**
     * Fill and then stroke the glyph outline.
     */
    FILL_AND_STROKE(2),

    /**
     * Neither fill nor stroke.
     */
    INVISIBLE(3),

    /**
     * Fill, and add the glyphs to the clip region.
     */
    FILL_AND_CLIP(4),

    /**
     * Stroke, and add the glyphs to the clip region.
     */
    STROKE_AND_CLIP(5),

    /**
     * Fill, then stroke, and add the glyphs to the clip region.
     */
    FILL_STROKE_AND_CLIP(6),

    /**
     * Add the glyphs to the clip region only.
     */
    CLIP(7);

    private final int mode;

    /**
     * Values are written out rather than taken from ordinal(), so reordering the constants does
     * not change the operand.
     */
    PdfTextRender(final int mode) {
        this.mode = mode;
    }

    /**
     * @return the PDF 32000-1 9.3.6 integer this mode maps to ({@code 0..7})
     */
    public int mode() {
        // Modes 4 to 7 are the 0 to 3 counterparts plus 4, adding the glyphs to the clip;
        // INVISIBLE plus 4 is CLIP.
        return this.mode;
    }
}
