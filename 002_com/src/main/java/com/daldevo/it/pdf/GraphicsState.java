package com.daldevo.it.pdf;

import java.util.List;

/**
 * The graphics and text state while content is parsed. Colours are packed ARGB.
 */
public final class GraphicsState {

    public Matrix ctm = Matrix.IDENTITY;
    /** The clip path entries, outermost first; replaced, never changed in place. */
    public List<PageObject.Entry> clipSegments = List.of();
    /** Line width, cap, join, miter limit and dash. */
    public StrokeStyle strokeStyle = new StrokeStyle();

    /** Fill colour. */
    public int fillRgb = 0xFF000000;
    /** Stroke colour. */
    public int strokeRgb = 0xFF000000;
    /** Fill colour space; null until set, which reads as DeviceGray. */
    public ColorSpace fillColorSpace;
    /** Stroke colour space. */
    public ColorSpace strokeColorSpace;
    /** Set once the fill colour or space is set. */
    public boolean fillColorSet;
    /** Set once the stroke colour or space is set. */
    public boolean strokeColorSet;

    /** Fill paints with a pattern. */
    public boolean fillIsPattern;
    public PatternColorSpace fillPattern;
    public TilingPattern fillTiling;
    public ShadingPattern fillShading;
    /** Fill pattern resource name. */
    public PdfKey fillPatternName;
    /** Base colour of an uncoloured fill pattern. */
    public int fillPatternColor;
    /** Stroke paints with a pattern. */
    public boolean strokeIsPattern;
    public PatternColorSpace strokePattern;
    public TilingPattern strokeTiling;
    public ShadingPattern strokeShading;
    /** Stroke pattern resource name. */
    public PdfKey strokePatternName;
    /** Base colour of an uncoloured stroke pattern. */
    public int strokePatternColor;

    /** Fill alpha (ca). */
    public float fillAlpha = 1.0f;
    /** Stroke alpha (CA). */
    public float strokeAlpha = 1.0f;
    public BlendMode blendMode = BlendMode.NORMAL;
    /** The soft mask (SMask), or null. */
    public SoftMask softMask;
    /** The transfer function (TR, TR2), or null. */
    public TransferFunction transfer;
    /** Overprint for stroking (OP). */
    public boolean strokeOverprint;
    /** Overprint for filling (op). */
    public boolean fillOverprint;
    public int overprintMode;

    public Matrix textMatrix = Matrix.IDENTITY;
    public Matrix lineMatrix = Matrix.IDENTITY;
    /** The font. */
    public PdfFontBase font;
    /** The font's resource name. */
    public PdfKey fontName;
    /** The font size. */
    public float fontSize;
    /** Character spacing (Tc). */
    public float charSpacing;
    /** Word spacing (Tw). */
    public float wordSpacing;
    /** Horizontal scaling in percent (Tz). */
    public float horizontalScaling = 100.0f;
    public float leading;
    public float textRise;
    public int renderMode;

    /** A copy that shares every value but the mutable stroke style. */
    public GraphicsState copy() {
        GraphicsState c = new GraphicsState();
        c.ctm = ctm;
        c.clipSegments = clipSegments;
        c.strokeStyle = copyStrokeStyle(strokeStyle);
        c.fillRgb = fillRgb;
        c.strokeRgb = strokeRgb;
        c.fillColorSpace = fillColorSpace;
        c.strokeColorSpace = strokeColorSpace;
        c.fillColorSet = fillColorSet;
        c.strokeColorSet = strokeColorSet;
        c.fillIsPattern = fillIsPattern;
        c.fillPattern = fillPattern;
        c.fillTiling = fillTiling;
        c.fillShading = fillShading;
        c.fillPatternName = fillPatternName;
        c.fillPatternColor = fillPatternColor;
        c.strokeIsPattern = strokeIsPattern;
        c.strokePattern = strokePattern;
        c.strokeTiling = strokeTiling;
        c.strokeShading = strokeShading;
        c.strokePatternName = strokePatternName;
        c.strokePatternColor = strokePatternColor;
        c.fillAlpha = fillAlpha;
        c.strokeAlpha = strokeAlpha;
        c.blendMode = blendMode;
        c.softMask = softMask;
        c.transfer = transfer;
        c.strokeOverprint = strokeOverprint;
        c.fillOverprint = fillOverprint;
        c.overprintMode = overprintMode;
        c.textMatrix = textMatrix;
        c.lineMatrix = lineMatrix;
        c.font = font;
        c.fontName = fontName;
        c.fontSize = fontSize;
        c.charSpacing = charSpacing;
        c.wordSpacing = wordSpacing;
        c.horizontalScaling = horizontalScaling;
        c.leading = leading;
        c.textRise = textRise;
        c.renderMode = renderMode;
        return c;
    }

    /** A new stroke style with the same values; the dash array is shared. */
    public static StrokeStyle copyStrokeStyle(StrokeStyle style) {
        StrokeStyle c = new StrokeStyle();
        c.cap = style.cap;
        c.join = style.join;
        c.miterLimit = style.miterLimit;
        c.width = style.width;
        c.dashPhase = style.dashPhase;
        c.dashArray = style.dashArray;
        return c;
    }
}
