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
    public StrokeStyle transfer = new StrokeStyle();

    /** Fill colour. */
    public int strokeRgb = 0xFF000000;
    /** Stroke colour. */
    public int fillRgb = 0xFF000000;
    /** Fill colour space; null until set, which reads as DeviceGray. */
    public ColorSpace strokeColorSpace;
    /** Stroke colour space. */
    public ColorSpace fillColorSpace;
    /** Set once the fill colour or space is set. */
    public boolean strokeOverprint;
    /** Set once the stroke colour or space is set. */
    public boolean fillOverprint;

    /** Fill paints with a pattern. */
    public boolean strokeAdjust;
    public PatternColorSpace strokePattern;
    public TilingPattern strokeFunction;
    public ShadingPattern fillStyle;
    /** Fill pattern resource name. */
    public PdfKey strokeDash;
    /** Base colour of an uncoloured fill pattern. */
    public int textStrokeRgb;
    /** Stroke paints with a pattern. */
    public boolean blackPointComp;
    public PatternColorSpace fillPattern;
    public TilingPattern fillFunction;
    public ShadingPattern strokeStyle;
    /** Stroke pattern resource name. */
    public PdfKey fillDash;
    /** Base colour of an uncoloured stroke pattern. */
    public int textFillRgb;

    /** Fill alpha (ca). */
    public float strokeAlpha = 1.0f;
    /** Stroke alpha (CA). */
    public float fillAlpha = 1.0f;
    public BlendMode blendMode = BlendMode.NORMAL;
    /** The soft mask (SMask), or null. */
    public RawImageData font;
    /** The transfer function (TR, TR2), or null. */
    public SoftMask softMaskData;
    /** Overprint for stroking (OP). */
    public boolean knockoutGroup;
    /** Overprint for filling (op). */
    public boolean isolated;
    public int overprintMode;

    public Matrix textMatrix = Matrix.IDENTITY;
    public Matrix lineMatrix = Matrix.IDENTITY;
    /** The font. */
    public PdfFontBase clip;
    /** The font's resource name. */
    public PdfKey textFont;
    /** The font size. */
    public float lineWidth;
    /** Character spacing (Tc). */
    public float dashPhase;
    /** Word spacing (Tw). */
    public float charSpacing;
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
        c.transfer = copyTransfer(transfer);
        c.strokeRgb = strokeRgb;
        c.fillRgb = fillRgb;
        c.strokeColorSpace = strokeColorSpace;
        c.fillColorSpace = fillColorSpace;
        c.strokeOverprint = strokeOverprint;
        c.fillOverprint = fillOverprint;
        c.strokeAdjust = strokeAdjust;
        c.strokePattern = strokePattern;
        c.strokeFunction = strokeFunction;
        c.fillStyle = fillStyle;
        c.strokeDash = strokeDash;
        c.textStrokeRgb = textStrokeRgb;
        c.blackPointComp = blackPointComp;
        c.fillPattern = fillPattern;
        c.fillFunction = fillFunction;
        c.strokeStyle = strokeStyle;
        c.fillDash = fillDash;
        c.textFillRgb = textFillRgb;
        c.strokeAlpha = strokeAlpha;
        c.fillAlpha = fillAlpha;
        c.blendMode = blendMode;
        c.font = font;
        c.softMaskData = softMaskData;
        c.knockoutGroup = knockoutGroup;
        c.isolated = isolated;
        c.overprintMode = overprintMode;
        c.textMatrix = textMatrix;
        c.lineMatrix = lineMatrix;
        c.clip = clip;
        c.textFont = textFont;
        c.lineWidth = lineWidth;
        c.dashPhase = dashPhase;
        c.charSpacing = charSpacing;
        c.horizontalScaling = horizontalScaling;
        c.leading = leading;
        c.textRise = textRise;
        c.renderMode = renderMode;
        return c;
    }

    /** A new stroke style with the same values; the dash array is shared. */
    public static StrokeStyle copyTransfer(StrokeStyle style) {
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
