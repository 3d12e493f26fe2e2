package com.daldevo.it.pdf;

/** The font size that fits one glyph of a font into each cell of a comb field. */
public final class FontAutoSize {

    private FontAutoSize() {
    }

    /**
     * The largest size at which the font's box fits a cell of rect split into maxLen cells, or 0
     * without a font, cells or a font box.
     */
    public static float fit(PdfFontBase font, FloatRect2 rect, int maxLen) {
        if (font == null || maxLen <= 0) {
            return 0;
        }
        Rect box = font.getFontBBox();
        float boxWidth = Math.abs(box.getRight() - box.getLeft()) / 1000f;
        float boxHeight = Math.abs(box.getTop() - box.getBottom()) / 1000f;
        if (boxWidth <= 0) {
            return 0;
        }
        float byWidth = rect.getWidth() / maxLen / boxWidth;
        return boxHeight > 0 ? Math.min(byWidth, rect.getHeight() / boxHeight) : byWidth;
    }
}
