package com.daldevo.it.pdf;

/**
 * Page object that is filled and/or stroked.
 */
public final class PathObject extends PageObject {
    public GlyphStyle.FillRule fillType = GlyphStyle.FillRule.NO_FILL;
    public boolean stroke;
    public int fillColor;
    public int strokeColor;
    public StrokeStyle strokeStyle;
    public TilingPattern fillTiling;
    public ContentItem path;
    public Matrix matrix = Matrix.IDENTITY;
    public int alpha = 255;
    public int fillPatternColor;
    public ShadingPattern fillShading;
    public TilingPattern strokeTiling;
    public int strokePatternColor;
    public ShadingPattern strokeShading;
    public PdfKey fillPatternName;
    public PdfKey strokePatternName;

    @Override
    public int getObjectType() { return 2; }

    @Override
    public void onReset() {
        // Without a path there is nothing to measure, so bbox keeps its previous value.
        if (path == null) return;
        float lineWidth = strokeStyle != null ? strokeStyle.width : 0;
        float miterLimit = strokeStyle != null ? strokeStyle.miterLimit : 0;
        // Stroked bounds are used only when stroked with a nonzero strokeStyle width. Otherwise
        // the plain path bounds apply.
        FloatRect2 contentBounds = stroke && lineWidth != 0 ? path.getStrokedBounds(lineWidth, miterLimit) : path.getBounds();
        bbox = matrix.transformRect(contentBounds);
        // A stroked shape with zero width still gets 0.5 of padding on each side, added after
        // the matrix transform.
        if (lineWidth == 0 && stroke) bbox = bbox.inflate(0.5f, 0.5f);
    }
}
