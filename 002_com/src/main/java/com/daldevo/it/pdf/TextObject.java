package com.daldevo.it.pdf;

/**
 * A text run shown by one Tj, TJ, ' or " operator: the codes with their positions and the text
 * state they were shown in. Positions are in glyph space units (1 = font size), before the
 * matrix.
 */
public final class TextObject extends PageObject {

    public PdfFontBase font;
    public float fontSize;
    /** Character codes as read from the string, one per glyph. */
    public int[] codes = new int[0];
    /** Horizontal position of each glyph. */
    public float[] xPositions = new float[0];
    /** Vertical position of each glyph; nonzero only for vertical writing. */
    public float[] yPositions = new float[0];
    /** TJ adjustment after each glyph, in thousandths of a text space unit. */
    public float[] adjustments = new float[0];
    /** Glyph space to content space: [size·Th 0 0 size 0 rise] × Tm × CTM. */
    public Matrix matrix = Matrix.IDENTITY;
    /** The same without the font size: [Th 0 0 1 0 rise] × Tm × CTM. */
    public Matrix baseMatrix = Matrix.IDENTITY;
    /** The linear part of the CTM for render modes drawn in device scale, else identity. */
    public Matrix textMatrix = Matrix.IDENTITY;
    /** The font size in device scale for those render modes, else the absolute font size. */
    public float unitSize;
    public int renderMode;
    public int fillColor;
    public int strokeColor;
    public StrokeStyle strokeStyle;
    public float charSpacing;
    public float wordSpacing;
    /** Alpha byte that tiling patterns paint the text with. */
    public int alpha = 255;
    public TilingPattern fillTiling;
    public ShadingPattern fillShading;
    public int fillPatternColor;
    public PdfKey fillPatternName;
    public TilingPattern strokeTiling;
    public ShadingPattern strokeShading;
    public int strokePatternColor;
    public PdfKey strokePatternName;
    public PdfObject fillPatternRef;
    public PdfKey fillShadingName;
    public PdfKey strokeShadingName;
    public PdfObject shadingRef;

    @Override
    public int getObjectType() {
        return 1;
    }

    /** Word spacing applies only to the single-byte code 32. */
    public static float wordSpacingFor(PdfFontBase font, int code, float wordSpacing) {
        return code == 32 && !font.isComposite() ? wordSpacing : 0.0f;
    }

    /** The render modes that stroke (1, 2, 5 and 6) are drawn in device scale. */
    public static boolean usesDeviceScale(int renderMode) {
        return renderMode == 1 || renderMode == 2 || renderMode == 5 || renderMode == 6;
    }

    public float yOffset(int index) {
        return yPositions[index];
    }

    /** baseMatrix: text space without the font size into content space. */
    public Matrix pageMatrix() {
        return baseMatrix;
    }

    public int getCharCount() {
        return codes.length;
    }

    /** The Unicode text of the glyph at index, empty when the font maps none. */
    public Chars getText(int index) {
        return font != null && index >= 0 && index < codes.length ? font.getCharMapping(codes[index]) : Chars.EMPTY;
    }

    /**
     * The box around all glyphs: each glyph spans its advance width and the font's descent to
     * ascent (0 to 1 when the font gives none), mapped through the matrix.
     */
    @Override
    public void onReset() {
        if (font == null || codes.length == 0) {
            return;
        }
        float descent = font.getDescent() / 1000f;
        float ascent = font.getAscent() / 1000f;
        if (ascent <= descent) {
            descent = 0;
            ascent = 1;
        }
        float left = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE;
        float bottom = Float.MAX_VALUE;
        float top = -Float.MAX_VALUE;
        for (int i = 0; i < codes.length && i < xPositions.length; i++) {
            float x = xPositions[i];
            float y = i < yPositions.length ? yPositions[i] : 0;
            float width = font.getGlyphWidth(codes[i]) / 1000f;
            left = Math.min(left, Math.min(x, x + width));
            right = Math.max(right, Math.max(x, x + width));
            bottom = Math.min(bottom, y + descent);
            top = Math.max(top, y + ascent);
        }
        if (left <= right) {
            bbox = matrix.transformRect(new FloatRect2(left, bottom, right, top));
        }
    }
}
