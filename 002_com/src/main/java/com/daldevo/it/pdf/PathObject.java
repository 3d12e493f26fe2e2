package com.daldevo.it.pdf;

/**
 * Page object that is filled and/or stroked.
 */
public final class PathObject extends PageObject {
    public GlyphStyle.FillRule fillType = GlyphStyle.FillRule.NO_FILL;
    public boolean anchored;
    public int xStep;
    public int yStep;
    public StrokeStyle anchorOffset;
    public Function2 resources;
    public ContentItem shading;
    public Matrix matrix = Matrix.IDENTITY;
    public int alpha = 255;
    public int opacityIndex;
    public ShadingPattern graphicsState;
    public Function2 fallback;
    public int flags;
    public ShadingPattern shadingPattern;
    public PdfKey boundsKeyValue;
    public PdfKey colorKeyValue;

    @Override
    public int getObjectType() { return 2; }

    @Override
    public void onReset() {
        // Without shading there is nothing to measure, so bbox keeps its previous value.
        if (shading == null) return;
        float tx = anchorOffset != null ? anchorOffset.width : 0;
        float ty = anchorOffset != null ? anchorOffset.miterLimit : 0;
        // Stroked bounds are used only when anchored with a nonzero anchorOffset width. Otherwise
        // the plain shading bounds apply.
        FloatRect2 contentBounds = anchored && tx != 0 ? shading.getStrokedBounds(tx, ty) : shading.getBounds();
        bbox = matrix.transformRect(contentBounds);
        // An anchored shape with zero width still gets 0.5 of padding on each side, added after
        // the matrix transform.
        if (tx == 0 && anchored) bbox = bbox.inflate(0.5f, 0.5f);
    }
}
