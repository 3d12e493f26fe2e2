/*
 * Generates PDF appearance streams for markup annotations and form-field widgets. It writes
 * content-stream operators into a PdfStringBuilder and attaches them as a Form XObject under the
 * annotation's AP N entry. generateAppearance dispatches on the annotation subtype, optionally
 * trying the AnnotationAppearances routines first. Each annotation routine reads Rect, colours,
 * border and geometry from the annotation dictionary, starts its stream with /GS gs, and ends in
 * addAppearanceStream, which supplies the matching ExtGState resource carrying the annotation
 * opacity. updateFieldAppearance does the same for text, combo and list fields: it resolves fonts
 * through the AcroForm DR and DA, lays text out with LayoutHost, turns the layout into BT/ET
 * operators through layoutTextRuns and glyphOperand, and reuses an existing N stream. Several
 * routines widen or replace Rect in place before the stream is built, because addAppearanceStream
 * reads the BBox from it.
 */
package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.List;

public final class AnnotationAppearances2 {
    /**
     * Dictionary keys and name values read from annotations and written into appearance, resource
     * and font dictionaries; each is built once here, and icon and stamp names read from a file
     * are compared against these by equals.
     */
    private static final PdfKey RECT_KEY = PdfKey.of("Rect");
    private static final PdfKey COLOR_KEY = PdfKey.of("C");
    private static final PdfKey INTERIOR_COLOR_KEY = PdfKey.of("IC");
    private static final PdfKey BORDER_STYLE_KEY = PdfKey.of("BS");
    private static final PdfKey BORDER_WIDTH_KEY = PdfKey.of("W");
    private static final PdfKey STYLE_KEY = PdfKey.of("S");
    private static final PdfKey DASH_KEY = PdfKey.of("D");
    private static final PdfKey BORDER_KEY = PdfKey.of("Border");
    private static final PdfKey QUAD_POINTS_KEY = PdfKey.of("QuadPoints");
    private static final PdfKey INK_LIST_KEY = PdfKey.of("InkList");
    private static final PdfKey LINE_KEY = PdfKey.of("L");
    private static final PdfKey VERTICES_KEY = PdfKey.of("Vertices");
    private static final PdfKey OPACITY_KEY = PdfKey.of("CA");
    private static final PdfKey APPEARANCE_KEY = PdfKey.of("AP");
    private static final PdfKey NORMAL_APPEARANCE_KEY = PdfKey.of("N");
    private static final PdfKey TYPE_KEY = PdfKey.of("Type");
    private static final PdfKey SUBTYPE_KEY = PdfKey.of("Subtype");
    private static final PdfKey MATRIX_KEY = PdfKey.of("Matrix");
    private static final PdfKey BBOX_KEY = PdfKey.of("BBox");
    private static final PdfKey RESOURCES_KEY = PdfKey.of("Resources");
    private static final PdfKey FORM_TYPE_KEY = PdfKey.of("FormType");
    private static final PdfKey EXT_GSTATE_KEY = PdfKey.of("ExtGState");
    private static final PdfKey ALPHA_IS_SHAPE_KEY = PdfKey.of("AIS");
    private static final PdfKey BLEND_MODE_KEY = PdfKey.of("BM");
    private static final PdfKey FILL_OPACITY_KEY = PdfKey.of("ca");
    private static final PdfKey QUADDING_KEY = PdfKey.of("Q");
    private static final PdfKey MAX_LEN_KEY = PdfKey.of("MaxLen");
    private static final PdfKey OPTIONS_KEY = PdfKey.of("Opt");
    private static final PdfKey INDEX_KEY = PdfKey.of("I");
    private static final PdfKey TOP_INDEX_KEY = PdfKey.of("TI");
    private static final PdfKey DEFAULT_RESOURCES_KEY = PdfKey.of("DR");
    private static final PdfKey FONT_KEY = PdfKey.of("Font");
    private static final PdfKey CONTENTS_KEY = PdfKey.of("Contents");
    private static final PdfKey ACRO_FORM_KEY = PdfKey.of("AcroForm");
    private static final PdfKey ENCODING_KEY = PdfKey.of("Encoding");
    private static final PdfKey BASE_FONT_KEY = PdfKey.of("BaseFont");
    private static final PdfKey SYMBOL_FONT = PdfKey.of("Symbol");
    private static final PdfKey ZAPF_DINGBATS_FONT = PdfKey.of("ZapfDingbats");
    private static final PdfKey BLEND_NORMAL = PdfKey.of("Normal");
    private static final PdfKey BLEND_MULTIPLY = PdfKey.of("Multiply");
    private static final PdfKey NAME_KEY = PdfKey.of("Name");
    private static final PdfKey PAPERCLIP_ICON = PdfKey.of("Paperclip");
    private static final PdfKey GRAPH_ICON = PdfKey.of("Graph");
    private static final PdfKey TAG_ICON = PdfKey.of("Tag");
    private static final PdfKey DRAFT_STAMP = PdfKey.of("Draft");
    /**
     * Stamp names drawn in the dark red returned by statusColor; DRAFT_STAMP also serves as the
     * label when an annotation has no Name.
     */
    private static final PdfKey[] RED_STAMP_NAMES = new PdfKey[]{DRAFT_STAMP, PdfKey.of("Confidential"), PdfKey.of("Expired"), PdfKey.of("NotApproved"), PdfKey.of("TopSecret"), PdfKey.of("NotForPublicRelease")};
    /**
     * Stamp names drawn in green; any name in neither list gets the blue fallback colour.
     */
    private static final PdfKey[] GREEN_STAMP_NAMES = new PdfKey[]{PdfKey.of("Approved"), PdfKey.of("Final"), PdfKey.of("Sold"), PdfKey.of("ForPublicRelease")};

    /**
     * Chooses between the nonstroking (lowercase rg, g, k) and the stroking (uppercase RG, G, K)
     * colour operators in colorOperator.
     */
    enum FillOrStroke {
        STROKE,
        FILL
    }

    /**
     * Dash on length, off length and phase for DASH borders, written by buildBorderStream as an
     * array plus phase before the d operator; readBorderStyle starts from (3, 0, 0).
     */
    record DashPattern(int on, int off, int phase) {}

    /**
     * Border styles chosen by readBorderStyle from the first byte of the BS S name;
     * buildBorderStream draws each one differently, and BEVELED and INSET reach it with their
     * width already doubled.
     */
    enum BorderStyle {
        SOLID,
        DASH,
        BEVELED,
        INSET,
        UNDERLINE
    }

    /**
     * Border width, style and dash as read by readBorderStyle; width is the stroke width for
     * SOLID, DASH and UNDERLINE, while for BEVELED and INSET the coloured frame is only half of it
     * thick.
     */
    record BorderSpec(float width, BorderStyle style, DashPattern dash) {}

    /**
     * Builds the built-in appearance only; the same as passing preferCustom as false.
     */
    public static boolean generateAppearance(CoreDocument doc, PdfDictionary annot, AnnotationModel.Subtype kind) {
        return generateAppearance(doc, annot, kind, false);
    }

    /**
     * Returns true when a normal appearance stream was attached to annot; a null document or
     * annotation returns false without touching anything, as does a subtype with no drawing
     * routine.
     */
    public static boolean generateAppearance(CoreDocument doc, PdfDictionary annot, AnnotationModel.Subtype kind, boolean preferCustom) {
        if (doc == null || annot == null) {
            return false;
        }
        
        // If preferCustom is true, generate custom appearances for specific types
        if (preferCustom) {
            // With preferCustom, FREETEXT and TEXT return the AnnotationAppearances result
            // directly, even when it is false, with no fallback; SQUARE and CIRCLE fall through to
            // the built-in drawing when the cloud intensity is not positive or the cloud routine
            // returns false.
            switch (kind) {
                case FREETEXT:
                    return AnnotationAppearances.appearFreeText(doc, annot);
                case TEXT:
                    return AnnotationAppearances.appearNote(doc, annot);
                case SQUARE:
                case CIRCLE:
                    // Only generate custom cloud if intensity is set
                    if (AnnotationAppearances.getCloudIntensity(annot) > 0) {
                        if (AnnotationAppearances.appearSquareOrCircle(doc, annot, kind == AnnotationModel.Subtype.CIRCLE)) return true;
                    }
                    break;
                default:
                    break;
            }
        }

        // Built-in drawing per subtype; POLYGON and POLYLINE share drawPolyShape and differ only
        // in the closed flag.
        return switch (kind) {
            case FREETEXT -> drawFreeText(doc, annot);
            case TEXT -> drawNoteIcon(doc, annot);
            case SQUARE -> drawRectangle(doc, annot);
            case CIRCLE -> drawEllipse(doc, annot);
            case HIGHLIGHT -> drawHighlight(doc, annot);
            case INK -> drawInk(doc, annot);
            case SQUIGGLY -> drawSquiggly(doc, annot);
            case STRIKEOUT -> drawStrikeOut(doc, annot);
            case UNDERLINE -> drawUnderline(doc, annot);
            case POPUP -> drawPopup(doc, annot);
            case LINE -> drawLine(doc, annot);
            case POLYGON -> drawPolyShape(doc, annot, true);
            case POLYLINE -> drawPolyShape(doc, annot, false);
            case CARET -> drawCaret(doc, annot);
            case FILEATTACHMENT -> drawFileAttachment(doc, annot);
            case STAMP -> drawStamp(doc, annot);
            case REDACT -> drawRedact(doc, annot);
            default -> false;
        };
    }

    /**
     * Draws an ellipse inscribed in the normalized Rect as four cubic Bézier arcs, going from the
     * top centre through the right, bottom and left points. IC gives the fill (transparent if
     * absent) and C the stroke (black if absent). For a positive border width the Rect is shrunk
     * by half of it so the stroke stays inside: Rect [0 0 100 50] with width 2 gives the box [1 1
     * 99 49] with centre (50, 25).
     */
    private static boolean drawEllipse(CoreDocument doc, PdfDictionary annot) {
        PdfStringBuilder out = new PdfStringBuilder();
        // Selects the ExtGState named GS, which addAppearanceStream supplies through
        // buildExtGState together with the annotation's CA opacity.
        out.appendAscii("/GS gs ");
        PdfArray ic = annot.getArray(INTERIOR_COLOR_KEY);
        out.appendString(colorOperatorFromArray(ic, DeviceColor.transparent(), FillOrStroke.FILL));
        out.appendString(colorOperatorFromArray(annot.getArray(COLOR_KEY), DeviceColor.rgb(0, 0, 0), FillOrStroke.STROKE));
        float width = borderWidth(annot);
        boolean stroked = width > 0;
        // Width and dash are written only for a positive width; with width 0 the path is filled or
        // discarded by paintOperator, never stroked.
        if (stroked) {
            appendFloat(out, width).appendAscii(" w ");
            out.appendString(dashOperator(annot));
        }
        FloatRect2 rect = annot.getRectangle(RECT_KEY).normalize();
        if (stroked) {
            rect = rect.deflate(width / 2, width / 2);
        }
        float cx = (rect.getLeft() + rect.getRight()) / 2;
        float cy = (rect.getTop() + rect.getBottom()) / 2;
        // 0.5523 is the usual control-point factor for drawing a quarter ellipse as one cubic
        // Bézier; with the 98×48 box above, ox ≈ 27.06 and oy ≈ 13.26.
        float magic = 0.5523f;
        float ox = (float) (magic * rect.getWidth() / 2.0);
        float oy = (float) (magic * rect.getHeight() / 2.0);
        appendFloat(out, cx).appendAscii(" ");
        appendFloat(out, rect.getTop()).appendAscii(" m\n");
        appendCurveTo(out, cx + ox, rect.getTop(), rect.getRight(), cy + oy, rect.getRight(), cy);
        appendCurveTo(out, rect.getRight(), cy - oy, cx + ox, rect.getBottom(), cx, rect.getBottom());
        appendCurveTo(out, cx - ox, rect.getBottom(), rect.getLeft(), cy - oy, rect.getLeft(), cy);
        appendCurveTo(out, rect.getLeft(), cy + oy, cx - ox, rect.getTop(), cx, rect.getTop());
        // Filling happens only for a non-empty IC array, so an absent or empty IC never fills,
        // even though a fill colour operator was written above.
        out.appendAscii(paintOperator(stroked, ic != null && ic.size() != 0)).appendAscii("\n");
        addAppearanceStream(doc, annot, out, BLEND_NORMAL, false);
        return true;
    }

    /**
     * Draws a rectangle on the normalized Rect with the same colour, width, dash and half-width
     * inset rules as drawEllipse, as one re path. For Rect [10 10 110 60] and width 4 the path is
     * x 12, y 12, width 96, height 46. It is then painted with b when IC is non-empty, or with s
     * otherwise.
     */
    private static boolean drawRectangle(CoreDocument doc, PdfDictionary annot) {
        PdfStringBuilder out = new PdfStringBuilder();
        out.appendAscii("/GS gs ");
        PdfArray ic = annot.getArray(INTERIOR_COLOR_KEY);
        out.appendString(colorOperatorFromArray(ic, DeviceColor.transparent(), FillOrStroke.FILL));
        out.appendString(colorOperatorFromArray(annot.getArray(COLOR_KEY), DeviceColor.rgb(0, 0, 0), FillOrStroke.STROKE));
        float width = borderWidth(annot);
        boolean stroked = width > 0;
        if (stroked) {
            appendFloat(out, width).appendAscii(" w ");
            out.appendString(dashOperator(annot));
        }
        FloatRect2 rect = annot.getRectangle(RECT_KEY).normalize();
        if (stroked) {
            rect = rect.deflate(width / 2, width / 2);
        }
        boolean filled = ic != null && ic.size() != 0;
        appendFloat(out, rect.getLeft()).appendAscii(" ");
        appendFloat(out, rect.getBottom()).appendAscii(" ");
        appendFloat(out, rect.getWidth()).appendAscii(" ");
        appendFloat(out, rect.getHeight()).appendAscii(" re ");
        out.appendAscii(paintOperator(stroked, filled)).appendAscii("\n");
        addAppearanceStream(doc, annot, out, BLEND_NORMAL, false);
        return true;
    }

    /**
     * Fills each quadrilateral in QuadPoints, reduced to its normalized bounding rectangle, with C
     * (yellow when absent). The stream uses the Multiply blend mode and passes useMediaRect, so
     * its BBox is the page rectangle rather than Rect. Without QuadPoints a stream holding only
     * the state and colour is still attached, and true is returned.
     */
    private static boolean drawHighlight(CoreDocument doc, PdfDictionary annot) {
        PdfStringBuilder out = new PdfStringBuilder();
        out.appendAscii("/GS gs ");
        out.appendString(colorOperatorFromArray(annot.getArray(COLOR_KEY), DeviceColor.rgb(1, 1, 0), FillOrStroke.FILL));
        PdfArray quad = annot.getArray(QUAD_POINTS_KEY);
        if (quad != null) {
            int count = AnnotationModel.quadCount(quad);
            for(int i = 0; i < count; i++) {
                FloatRect2 rect = AnnotationModel.quadAt(annot, i).normalize();
                appendFloat(out, rect.getLeft()).appendAscii(" ");
                appendFloat(out, rect.getTop()).appendAscii(" m ");
                appendFloat(out, rect.getRight()).appendAscii(" ");
                appendFloat(out, rect.getTop()).appendAscii(" l ");
                appendFloat(out, rect.getRight()).appendAscii(" ");
                appendFloat(out, rect.getBottom()).appendAscii(" l ");
                appendFloat(out, rect.getLeft()).appendAscii(" ");
                appendFloat(out, rect.getBottom()).appendAscii(" l h f\n");
            }
        }
        addAppearanceStream(doc, annot, out, BLEND_MULTIPLY, true);
        return true;
    }

    /**
     * Strokes each InkList path as a polyline. Returns false without touching the annotation when
     * InkList is absent or empty or the border width is not positive.
     */
    private static boolean drawInk(CoreDocument doc, PdfDictionary annot) {
        PdfArray inkList = annot.getArray(INK_LIST_KEY);
        if (inkList == null || inkList.size() == 0) {
            return false;
        }
        float width = borderWidth(annot);
        if (width <= 0) {
            return false;
        }
        PdfStringBuilder out = new PdfStringBuilder();
        out.appendAscii("/GS gs ");
        out.appendString(colorOperatorFromArray(annot.getArray(COLOR_KEY), DeviceColor.rgb(0, 0, 0), FillOrStroke.STROKE));
        appendFloat(out, width).appendAscii(" w ");
        out.appendString(dashOperator(annot));
        // Rect is grown by half the width on every side and stored back before the stream is
        // built, because addAppearanceStream takes the BBox from Rect; width 2 turns [10 10 50 50]
        // into [9 9 51 51].
        FloatRect2 rect = annot.getRectangle(RECT_KEY).inflate(width / 2, width / 2);
        setRectArray(annot, RECT_KEY, rect);
        for(int i = 0; i < inkList.size(); i++) {
            PdfArray path = inkList.getArray(i);
            // A path needs at least one x,y pair; a trailing odd number is ignored by the j + 1
            // bound in the loop below.
            if (path == null || path.size() < 2) {
                continue;
            }
            appendFloat(out, path.getFloat(0)).appendAscii(" ");
            appendFloat(out, path.getFloat(1)).appendAscii(" m ");
            for(int j = 0; j + 1 < path.size(); j += 2) {
                appendFloat(out, path.getFloat(j)).appendAscii(" ");
                appendFloat(out, path.getFloat(j + 1)).appendAscii(" l ");
            }
            out.appendAscii("S\n");
        }
        addAppearanceStream(doc, annot, out, BLEND_NORMAL, false);
        return true;
    }

    /**
     * Draws a Line annotation from the four numbers of L, with an optional leader-line caption and
     * the two line endings, then widens Rect to cover everything drawn. Returns false when L has
     * fewer than four numbers or the border width is not positive.
     */
    private static boolean drawLine(CoreDocument doc, PdfDictionary annot) {
        PdfArray array = annot.getArray(LINE_KEY);
        if (array == null || array.size() < 4) {
            return false;
        }
        float width = borderWidth(annot);
        if (width <= 0) {
            return false;
        }
        float x1 = array.getFloat(0);
        float y1 = array.getFloat(1);
        float x2 = array.getFloat(2);
        float y2 = array.getFloat(3);
        PdfKey[] endings = AnnotationAppearances.getLineEndingStyles(annot);
        PdfArray color = annot.getArray(INTERIOR_COLOR_KEY);
        // IC is written as the fill colour only when present; the same flag later tells the line
        // endings whether to fill.
        boolean filled = color != null && color.size() != 0;
        PdfStringBuilder out = new PdfStringBuilder();
        out.appendAscii("/GS gs ");
        if (filled) {
            out.appendString(colorOperatorFromArray(color, DeviceColor.transparent(), FillOrStroke.FILL));
        }
        out.appendString(colorOperatorFromArray(annot.getArray(COLOR_KEY), DeviceColor.rgb(0, 0, 0), FillOrStroke.STROKE));
        appendFloat(out, width).appendAscii(" w ");
        // Kept so the dash can be cancelled after the main line; an empty key means no dash was
        // set.
        PdfKey dash = dashOperator(annot);
        out.appendString(dash);
        // May be null; when present it supplies a content offset for the caption gap, the caption
        // operators, their resources and their bounds.
        AnnotationAppearances.LeaderLineAppearance leader = AnnotationAppearances.buildLeaderLineAppearance(doc, annot, x1, y1, x2, y2, width);
        float len = (float) Math.hypot(x2 - x1, y2 - y1);
        // A caption gap is cut only when the offset is positive and shorter than the line. For a
        // line from (0,0) to (100,0) with offset 40, off is (100 − 40) / 2 / 100 = 0.3, so the
        // segments run from 0 to 30 and from 70 to 100, leaving a 40-unit gap centred on the line.
        if (leader != null && leader.contentOffset() > 0 && leader.contentOffset() < len) {
            float off = (len - leader.contentOffset()) / 2 / len;
            float px1 = x1 + (x2 - x1) * off;
            float py1 = y1 + (y2 - y1) * off;
            float px2 = x2 - (x2 - x1) * off;
            float py2 = y2 - (y2 - y1) * off;
            AnnotationAppearances.moveTo(out, x1, y1);
            AnnotationAppearances.lineTo(out, px1, py1);
            AnnotationAppearances.moveTo(out, px2, py2);
            AnnotationAppearances.lineTo(out, x2, y2);
            out.appendAscii("S\n");
        } else {
            appendFloat(out, x1).appendAscii(" ");
            appendFloat(out, y1).appendAscii(" m ");
            appendFloat(out, x2).appendAscii(" ");
            appendFloat(out, y2).appendAscii(" l S\n");
        }
        // Resets to a solid line so the endings are not dashed; this is skipped when no dash
        // operator was written.
        if (dash.length() > 0) {
            out.appendAscii("[] 0 d\n");
        }
        // In both calls the second pair is the end that carries the ending and the first pair is
        // the other end of the segment. This matches lineEndingBounds below, which places ending 0
        // at (x1, y1) and ending 1 at (x2, y2).
        AnnotationAppearances.drawLineEndingAt(out, endings[0], x2, y2, x1, y1, width, filled);
        AnnotationAppearances.drawLineEndingAt(out, endings[1], x1, y1, x2, y2, width, filled);
        PdfDictionary ds = null;
        if (leader != null) {
            // The caption text is filled in the stroke colour C, and its resource dictionary
            // becomes the Font entry of the stream resources.
            out.appendString(colorOperatorFromArray(annot.getArray(COLOR_KEY), DeviceColor.rgb(0, 0, 0), FillOrStroke.FILL));
            out.appendString(leader.contents());
            ds = leader.resources();
        }
        // The new Rect is the union of the normalized old Rect, both ending bounds and the caption
        // bounds; addAppearanceStream then reads the stream BBox from this widened Rect.
        FloatRect2 bbox = AnnotationAppearances.lineEndingBounds(endings[0], x1, y1, width).union(AnnotationAppearances.lineEndingBounds(endings[1], x2, y2, width));
        if (leader != null) {
            bbox = bbox.union(leader.bounds());
        }
        setRectArray(annot, RECT_KEY, annot.getRectangle(RECT_KEY).normalize().union(bbox));
        PdfDictionary res = buildResources(buildExtGState(annot, BLEND_NORMAL), ds);
        addAppearanceStream(doc, annot, out.toByteString(), res, false);
        return true;
    }

    /**
     * Draws Polygon (closed true) and PolyLine (closed false) annotations from Vertices, read as
     * x,y pairs. Returns false for fewer than four numbers, that is fewer than two points, or for
     * a non-positive border width. Rect is grown to include the stroke, any cloud padding and, for
     * open lines, the endings.
     */
    private static boolean drawPolyShape(CoreDocument doc, PdfDictionary annot, boolean closed) {
        PdfArray vertices = annot.getArray(VERTICES_KEY);
        if (vertices == null || vertices.size() < 4) {
            return false;
        }
        float width = borderWidth(annot);
        if (width <= 0) {
            return false;
        }
        List<PointF> pts = new ArrayList<>();
        for(int i = 0; i + 1 < vertices.size(); i += 2) {
            pts.add(new PointF(vertices.getFloat(i), vertices.getFloat(i + 1)));
        }
        PdfStringBuilder out = new PdfStringBuilder();
        out.appendAscii("/GS gs ");
        PdfArray interiorColor = annot.getArray(INTERIOR_COLOR_KEY);
        // True for a non-empty IC; it selects filling for polygons and filled endings for
        // polylines.
        boolean flat = interiorColor != null && interiorColor.size() != 0;
        if (flat) {
            out.appendString(colorOperatorFromArray(interiorColor, DeviceColor.transparent(), FillOrStroke.FILL));
        }
        out.appendString(colorOperatorFromArray(annot.getArray(COLOR_KEY), DeviceColor.rgb(0, 0, 0), FillOrStroke.STROKE));
        appendFloat(out, width).appendAscii(" w ");
        PdfKey dash = dashOperator(annot);
        out.appendString(dash);
        // 輪郭部分の範囲計算
        FloatRect2 bbox = FloatRect2.boundingBoxOf(pts.toArray(new PointF[0])).inflate(width / 2, width / 2);
        
        // クラウド（膨らみ処理） - ポリゴンのみ
        float intensity = closed ? AnnotationAppearances.getCloudIntensity(annot) : 0.0f;
        // A cloud border also needs at least three points; round joins are set before
        // drawCloudOutline writes the outline.
        if (intensity > 0 && pts.size() >= 3) {
            out.appendAscii("1 j\n");
            AnnotationAppearances.drawCloudOutline(out, pts, intensity);
            // クラウドの場合は、膨らみを含むより広いバウンド
            float padding = AnnotationAppearances.getCloudPadding(intensity, width);
            bbox = bbox.inflate(padding, padding);
        } else {
            // 直線のみ
            AnnotationAppearances.moveTo(out, pts.get(0).getX(), pts.get(0).getY());
            for(int i = 1; i < pts.size(); i++) {
                AnnotationAppearances.lineTo(out, pts.get(i).getX(), pts.get(i).getY());
            }
            if (closed) {
                out.appendAscii("h ");
            }
        }
        
        // A polygon is always stroked and is also filled when IC is present (b, else s); a
        // polyline is stroked with S and then gets its endings.
        if (closed) {
            out.appendAscii(paintOperator(true, flat)).appendAscii("\n");
        } else {
            out.appendAscii("S\n");
            PdfKey[] endings = AnnotationAppearances.getLineEndingStyles(annot);
            // The dash is cancelled so the endings are drawn solid.
            if (dash.length() > 0) {
                out.appendAscii("[] 0 d\n");
            }
            int n = pts.size();
            if (n >= 2) {
                PointF first = pts.get(0);
                PointF last = pts.get(n - 1);
                // Ending 0 sits on the first vertex, pointing away from the second; ending 1 sits
                // on the last vertex, pointing away from the one before it. With exactly two
                // points both endings use the same segment.
                AnnotationAppearances.drawLineEndingAt(out, endings[0], pts.get(1).getX(), pts.get(1).getY(), first.getX(), first.getY(), width, flat);
                AnnotationAppearances.drawLineEndingAt(out, endings[1], pts.get(n - 2).getX(), pts.get(n - 2).getY(), last.getX(), last.getY(), width, flat);
                bbox = bbox.union(AnnotationAppearances.lineEndingBounds(endings[0], first.getX(), first.getY(), width)).union(AnnotationAppearances.lineEndingBounds(endings[1], last.getX(), last.getY(), width));
            }
        }
        // The normalized old Rect is kept and only enlarged, never shrunk.
        setRectArray(annot, RECT_KEY, annot.getRectangle(RECT_KEY).normalize().union(bbox));
        addAppearanceStream(doc, annot, out, BLEND_NORMAL, false);
        return true;
    }

    /**
     * Fills a caret made of two cubic curves that meet at the top centre, with coordinates given
     * as fractions of the normalized Rect; C gives the colour, black if absent. A Rect with zero
     * width or height returns false. For Rect [10 10 30 20] the shape rises from (10,10) to
     * (20,20) and falls back to (30,10).
     */
    private static boolean drawCaret(CoreDocument doc, PdfDictionary annot) {
        FloatRect2 rect = annot.getRectangle(RECT_KEY).normalize();
        if (rect.getWidth() <= 0 || rect.getHeight() <= 0) {
            return false;
        }
        PdfStringBuilder out = new PdfStringBuilder();
        out.appendAscii("/GS gs ");
        out.appendString(colorOperatorFromArray(annot.getArray(COLOR_KEY), DeviceColor.rgb(0, 0, 0), FillOrStroke.FILL));
        moveTo(out, rect, 0, 0);
        appendCurve(out, rect, 0.34f, 0.32f, 0.45f, 0.68f, 0.5f, 1.0f);
        appendCurve(out, rect, 0.55f, 0.68f, 0.66f, 0.32f, 1.0f, 0.0f);
        out.appendAscii("h f\n");
        addAppearanceStream(doc, annot, out, BLEND_NORMAL, false);
        return true;
    }

    /**
     * Draws a file-attachment icon chosen by Name inside the normalized Rect, stroking with C
     * (black default) and filling with IC (white default); an unknown or missing Name gets the
     * default icon. An empty Rect returns false.
     */
    private static boolean drawFileAttachment(CoreDocument doc, PdfDictionary annot) {
        FloatRect2 rect = annot.getRectangle(RECT_KEY).normalize();
        if (rect.getWidth() <= 0 || rect.getHeight() <= 0) {
            return false;
        }
        PdfStringBuilder out = new PdfStringBuilder();
        out.appendAscii("/GS gs ");
        out.appendString(colorOperatorFromArray(annot.getArray(COLOR_KEY), DeviceColor.rgb(0, 0, 0), FillOrStroke.STROKE));
        out.appendString(colorOperatorFromArray(annot.getArray(INTERIOR_COLOR_KEY), DeviceColor.rgb(1, 1, 1), FillOrStroke.FILL));
        // The line width scales with the icon as max(0.6, min(w, h) / 16): a 20×24 Rect gets 1.25
        // and an 8×8 Rect is held at 0.6. Caps and joins are round.
        appendFloat(out, Math.max(0.6f, Math.min(rect.getWidth(), rect.getHeight()) / 16.0f)).appendAscii(" w 1 J 1 j\n");
        PdfKey icon = annot.getName(NAME_KEY);
        if (PAPERCLIP_ICON.equals(icon)) {
            drawPaperclipIcon(out, rect);
        } else if (GRAPH_ICON.equals(icon)) {
            drawGraphIcon(out, rect);
        } else if (TAG_ICON.equals(icon)) {
            drawTagIcon(out, rect);
        } else {
            drawDefaultIcon(out, rect);
        }
        addAppearanceStream(doc, annot, out, BLEND_NORMAL, false);
        return true;
    }

    /**
     * Closed outline in Rect fractions: a single line from the bottom centre up to 0.45 (retraced
     * by the closing h), a wide band from x 0.22 to 0.78 up to 0.62, and a narrower top from 0.35
     * to 0.65 with a rounded cap reaching 1.0. B fills with the nonzero rule and strokes.
     */
    private static void drawDefaultIcon(PdfStringBuilder out, FloatRect2 rect) {
        moveTo(out, rect, 0.5f, 0.0f);
        lineTo(out, rect, 0.5f, 0.45f);
        lineTo(out, rect, 0.22f, 0.45f);
        lineTo(out, rect, 0.22f, 0.62f);
        lineTo(out, rect, 0.35f, 0.62f);
        lineTo(out, rect, 0.35f, 0.86f);
        appendCurve(out, rect, 0.35f, 0.95f, 0.42f, 1.0f, 0.5f, 1.0f);
        appendCurve(out, rect, 0.58f, 1.0f, 0.65f, 0.95f, 0.65f, 0.86f);
        lineTo(out, rect, 0.65f, 0.62f);
        lineTo(out, rect, 0.78f, 0.62f);
        lineTo(out, rect, 0.78f, 0.45f);
        lineTo(out, rect, 0.5f, 0.45f);
        out.appendAscii("h B\n");
    }

    /**
     * Open path of three vertical runs joined by curved turns, stroked only, so the IC fill colour
     * set by the caller has no effect here.
     */
    private static void drawPaperclipIcon(PdfStringBuilder out, FloatRect2 rect) {
        moveTo(out, rect, 0.3f, 0.15f);
        lineTo(out, rect, 0.3f, 0.82f);
        appendCurve(out, rect, 0.3f, 0.95f, 0.7f, 0.95f, 0.7f, 0.82f);
        lineTo(out, rect, 0.7f, 0.25f);
        appendCurve(out, rect, 0.7f, 0.1f, 0.42f, 0.1f, 0.42f, 0.25f);
        lineTo(out, rect, 0.42f, 0.78f);
        appendCurve(out, rect, 0.42f, 0.85f, 0.58f, 0.85f, 0.58f, 0.78f);
        lineTo(out, rect, 0.58f, 0.3f);
        out.appendAscii("S\n");
    }

    /**
     * Three filled bars of rising height, with tops at 0.3, 0.6 and 0.9, standing on y 0.12, plus
     * a stroked baseline from x 0.1 to 0.9.
     */
    private static void drawGraphIcon(PdfStringBuilder out, FloatRect2 rect) {
        drawTab(out, rect, 0.18f, 0.3f);
        drawTab(out, rect, 0.42f, 0.6f);
        drawTab(out, rect, 0.66f, 0.9f);
        moveTo(out, rect, 0.1f, 0.12f);
        lineTo(out, rect, 0.9f, 0.12f);
        out.appendAscii("S\n");
    }

    /**
     * A bar of fixed width 0.16 of the Rect, running from x to x + 0.16 and from 0.12 up to y,
     * filled and stroked; drawTab(0.42, 0.6) covers 0.42–0.58 horizontally.
     */
    private static void drawTab(PdfStringBuilder out, FloatRect2 rect, float x, float y) {
        float w = 0.16f;
        moveTo(out, rect, x, 0.12f);
        lineTo(out, rect, x + w, 0.12f);
        lineTo(out, rect, x + w, y);
        lineTo(out, rect, x, y);
        out.appendAscii("h B\n");
    }

    /**
     * Tag outline pointing left with its tip at (0.08, 0.5), filled and stroked, followed by a
     * hole that is stroked over it.
     */
    private static void drawTagIcon(PdfStringBuilder out, FloatRect2 rect) {
        moveTo(out, rect, 0.08f, 0.5f);
        lineTo(out, rect, 0.34f, 0.9f);
        lineTo(out, rect, 0.92f, 0.9f);
        lineTo(out, rect, 0.92f, 0.1f);
        lineTo(out, rect, 0.34f, 0.1f);
        out.appendAscii("h B\n");
        // Hole of the tag: a circle around (0.34, 0.5) with radius 0.07
        moveTo(out, rect, 0.34f, 0.57f);
        // The control offsets of 0.038661 from the centre lines equal 0.07 × 0.5523, the same
        // quarter-arc factor drawEllipse uses; because the Rect may not be square, the hole scales
        // into an ellipse.
        appendCurve(out, rect, 0.378661f, 0.57f, 0.41f, 0.538661f, 0.41f, 0.5f);
        appendCurve(out, rect, 0.41f, 0.461339f, 0.378661f, 0.43f, 0.34f, 0.43f);
        appendCurve(out, rect, 0.301339f, 0.43f, 0.27f, 0.461339f, 0.27f, 0.5f);
        appendCurve(out, rect, 0.27f, 0.538661f, 0.301339f, 0.57f, 0.34f, 0.57f);
        out.appendAscii("h S\n");
    }

    /**
     * Draws a rubber-stamp appearance whose single label is the Name converted by toLabel and
     * coloured by statusColor; a missing or empty Name is drawn as Draft.
     */
    private static boolean drawStamp(CoreDocument doc, PdfDictionary annot) {
        PdfKey icon = annot.getName(NAME_KEY);
        if (icon == null || icon.length() == 0) {
            icon = DRAFT_STAMP;
        }
        List<String> lines = new ArrayList<>();
        lines.add(toLabel(icon));
        return drawStampLabel(doc, annot, lines, statusColor(icon), false, 0);
    }

    /**
     * Draws a rounded border and one or more label lines in Helvetica, then attaches the stream.
     * Returns false for an empty Rect, for no lines, or when the resource cache cannot load the
     * Helvetica font. With legacy set, rotation is applied by a cm inside the content; otherwise
     * the stream's BBox and Matrix are rewritten afterwards to carry it.
     */
    static boolean drawStampLabel(CoreDocument doc, PdfDictionary annot, List<String> lines, DeviceColor color, boolean legacy, int offset) {
        FloatRect2 bbox = annot.getRectangle(RECT_KEY).normalize();
        if (bbox.getWidth() <= 0 || bbox.getHeight() <= 0 || lines.isEmpty()) {
            return false;
        }
        PdfDictionary fd = createHelveticaFont(doc);
        PdfResourceCache cache = PdfResourceCache.forDocument(doc);
        PdfFontBase font = cache != null ? cache.loadFont(fd) : null;
        if (font == null) {
            return false;
        }
        // Brings rotation plus offset into 0–359 even when the sum is negative: −90 % 360 is −90,
        // + 360 gives 270, and % 360 keeps 270; 270 + 180 gives 90.
        int rot = ((AnnotationAppearances.getRotation(annot) + offset) % 360 + 360) % 360;
        FloatRect2 rb = AnnotationAppearances.getRotatedAppearanceBounds(annot, bbox, rot);
        PdfStringBuilder out = new PdfStringBuilder();
        out.appendAscii("/GS gs ");
        if (legacy && rot != 0) {
            out.appendAscii("q ");
            FloatFormatter.writeMatrix(out, AnnotationAppearances.rotationMatrix(bbox, rot)).appendAscii(" cm\n");
        }
        out.appendString(colorOperator(color, FillOrStroke.STROKE));
        // The border width is 1/18 of the shorter side of rb, at least 1; a 180×50 box gives about
        // 2.78. The border is inset by half of it so the stroke stays inside rb, and the corner
        // radius is 18% of the inset box's shorter side.
        float width = Math.max(1.0f, Math.min(rb.getWidth(), rb.getHeight()) / 18.0f);
        appendFloat(out, width).appendAscii(" w 1 j\n");
        FloatRect2 border = rb.deflate(width / 2, width / 2);
        drawRoundedRect(out, border, Math.min(border.getWidth(), border.getHeight()) * 0.18f);
        out.appendAscii("S\n");
        // Area for a single line: the border box deflated by 8% of its width and 22% of its
        // height.
        FloatRect2 fr = border.deflate(border.getWidth() * 0.08f, border.getHeight() * 0.22f);
        FontMap fm = new FontMap(doc, null, font, HELVETICA_NAME);
        // A single line is auto-sized into fr. More lines split a slightly larger area at 42% of
        // its height: the first line goes above the split and the rest, joined by newlines, are
        // laid out multi-line below it. For an area starting at y 10 with height 100, the split is
        // at 52.
        if (lines.size() == 1) {
            out.appendString(buildLabelStream(fm, fr, lines.get(0), false, color));
        } else {
            FloatRect2 topArea = border.deflate(border.getWidth() * 0.06f, border.getHeight() * 0.1f);
            float h = topArea.getBottom() + topArea.getHeight() * 0.42f;
            FloatRect2 topMost = new FloatRect2(topArea.getLeft(), h, topArea.getRight(), topArea.getTop());
            FloatRect2 rect2 = new FloatRect2(topArea.getLeft(), topArea.getBottom(), topArea.getRight(), h);
            out.appendString(buildLabelStream(fm, topMost, lines.get(0), false, color));
            out.appendString(buildLabelStream(fm, rect2, String.join("\n", lines.subList(1, lines.size())), true, color));
        }
        // Closes the q opened for the legacy rotation.
        if (legacy && rot != 0) {
            out.appendAscii("Q\n");
        }
        // The font resource name Helv refers to the Helvetica object created at the start of this
        // method.
        PdfDictionary resources = buildResources(buildExtGState(annot, BLEND_NORMAL), createResourceRef(doc, HELVETICA_NAME, fd.getObjectNumber()));
        addAppearanceStream(doc, annot, out.toByteString(), resources, false);
        // Must follow addAppearanceStream, which created the N stream with the unrotated Rect as
        // BBox and the identity Matrix; these two entries replace them with rb and a rotation
        // matrix built for rb.
        if (!legacy) {
            PdfStream str = annot.getDictionary(APPEARANCE_KEY).getIndirect(NORMAL_APPEARANCE_KEY);
            setRectArray(str.getDictionary(), BBOX_KEY, rb);
            setMatrixArray(str.getDictionary(), MATRIX_KEY, AnnotationAppearances.rotationMatrix(rb, rot));
        }
        return true;
    }

    /**
     * Lays out text in area with alignment 1 and auto size; multiline turns on multi-line. Returns an empty
     * string when nothing was laid out, so no empty BT/ET block is emitted.
     */
    private static PdfKey buildLabelStream(FontMap fontMap, FloatRect2 area, String text, boolean multiline, DeviceColor color) {
        LayoutHost host = new LayoutHost(new LayoutHost.FontAdapter(fontMap));
        host.setBounds(area);
        host.setAlignment(1);
        host.setAutoSize(true);
        if (multiline) {
            host.setMultiline(true);
        }
        host.beginLayout();
        host.setText(Chars.ofString(text));
        host.endLayout();
        FloatRect2 rb = host.getBounds();
        // Vertical shift of half the difference between the laid-out height and the area height; a
        // layout 30 high in an area 20 high gives a y offset of 5.
        PointF offset = new PointF(0, (rb.getHeight() - area.getHeight()) / 2);
        // Glyphs are batched per run and written with their own codes, since the transform
        // character is 0.
        PdfKey content = layoutTextRuns(fontMap, host.getRuns(), offset, true, '\0');
        if (content.length() == 0) {
            return content;
        }
        PdfStringBuilder out = new PdfStringBuilder();
        // Wrapped in q/Q so the fill colour set here does not carry over into what the caller
        // appends next.
        out.appendAscii("q\nBT\n").appendString(colorOperator(color, FillOrStroke.FILL)).appendString(content).appendAscii("ET\nQ\n");
        return out.toByteString();
    }

    /**
     * Appends a closed rounded-rectangle path without painting it. The path goes counter-clockwise
     * from the bottom edge just right of the bottom-left corner, and each corner is one cubic arc
     * using the 0.5523 factor. The radius must not exceed half the shorter side; the 18% used by
     * drawStampLabel keeps it well below that.
     */
    private static void drawRoundedRect(PdfStringBuilder out, FloatRect2 rect, float radius) {
        float k = 0.5523f;
        float l = rect.getLeft();
        float b = rect.getBottom();
        float r = rect.getRight();
        float t = rect.getTop();
        float o = radius * k;
        appendFloat(out, l + radius).appendAscii(" ");
        appendFloat(out, b).appendAscii(" m\n");
        appendFloat(out, r - radius).appendAscii(" ");
        appendFloat(out, b).appendAscii(" l\n");
        appendCurveTo(out, r - radius + o, b, r, b + radius - o, r, b + radius);
        appendFloat(out, r).appendAscii(" ");
        appendFloat(out, t - radius).appendAscii(" l\n");
        appendCurveTo(out, r, t - radius + o, r - radius + o, t, r - radius, t);
        appendFloat(out, l + radius).appendAscii(" ");
        appendFloat(out, t).appendAscii(" l\n");
        appendCurveTo(out, l + radius - o, t, l, t - radius + o, l, t - radius);
        appendFloat(out, l).appendAscii(" ");
        appendFloat(out, b + radius).appendAscii(" l\n");
        appendCurveTo(out, l, b + radius - o, l + radius - o, b, l + radius, b);
        out.appendAscii("h ");
    }

    /**
     * Turns a name into an upper-case label, inserting a space before each upper-case letter that
     * follows a non-upper-case one; bytes are read as Latin-1 characters. NotForPublicRelease
     * becomes NOT FOR PUBLIC RELEASE and TopSecret becomes TOP SECRET.
     */
    private static String toLabel(PdfKey name) {
        byte[] data = name.toBytes();
        StringBuilder sb = new StringBuilder(data.length + 4);
        for(int index = 0; index < data.length; index++) {
            char c = (char) (data[index] & 255);
            char prev = index > 0 ? (char) (data[index - 1] & 255) : '\0';
            if (index > 0 && Character.isUpperCase(c) && !Character.isUpperCase(prev)) {
                sb.append(' ');
            }
            sb.append(Character.toUpperCase(c));
        }
        return sb.toString();
    }

    /**
     * Red for names in RED_STAMP_NAMES, green for names in GREEN_STAMP_NAMES, and the blue
     * fallback for any other name.
     */
    private static DeviceColor statusColor(PdfKey icon) {
        for(PdfKey s : RED_STAMP_NAMES) {
            if (s.equals(icon)) {
                return DeviceColor.rgb(0.72f, 0.11f, 0.11f);
            }
        }
        for(PdfKey s : GREEN_STAMP_NAMES) {
            if (s.equals(icon)) {
                return DeviceColor.rgb(0.11f, 0.47f, 0.16f);
            }
        }
        return DeviceColor.rgb(0.11f, 0.24f, 0.6f);
    }

    /**
     * Outlines redaction areas in C (red if absent) with a 1-unit line and the annotation dash.
     * Without QuadPoints, or with a quad count of 0, the Rect itself is outlined; otherwise each
     * quad with positive width and height is. Boxes are inset by 0.5, half the line width, so the
     * stroke stays within the area.
     */
    private static boolean drawRedact(CoreDocument doc, PdfDictionary annot) {
        FloatRect2 rect = annot.getRectangle(RECT_KEY).normalize();
        if (rect.getWidth() <= 0 || rect.getHeight() <= 0) {
            return false;
        }
        PdfStringBuilder out = new PdfStringBuilder();
        out.appendAscii("/GS gs ");
        out.appendString(colorOperatorFromArray(annot.getArray(COLOR_KEY), DeviceColor.rgb(1, 0, 0), FillOrStroke.STROKE));
        appendFloat(out, 1.0f).appendAscii(" w ");
        out.appendString(dashOperator(annot));
        PdfArray quad = annot.getArray(QUAD_POINTS_KEY);
        int n = quad != null ? AnnotationModel.quadCount(quad) : 0;
        if (n == 0) {
            drawRedactBox(out, rect.deflate(0.5f, 0.5f));
        } else {
            for(int i = 0; i < n; i++) {
                FloatRect2 qr = AnnotationModel.quadFromArray(quad, i).normalize();
                if (qr.getWidth() > 0 && qr.getHeight() > 0) {
                    drawRedactBox(out, qr.deflate(0.5f, 0.5f));
                }
            }
        }
        addAppearanceStream(doc, annot, out, BLEND_NORMAL, false);
        return true;
    }

    /**
     * Strokes rect as a single re path.
     */
    private static void drawRedactBox(PdfStringBuilder out, FloatRect2 rect) {
        appendFloat(out, rect.getLeft()).appendAscii(" ");
        appendFloat(out, rect.getBottom()).appendAscii(" ");
        appendFloat(out, rect.getWidth()).appendAscii(" ");
        appendFloat(out, rect.getHeight()).appendAscii(" re S\n");
    }

    /**
     * Maps a fraction to a coordinate inside rect: left 10, width 20 and t 0.25 give 15; yAt does
     * the same measured from the bottom.
     */
    private static float xAt(FloatRect2 rect, float t) {
        return rect.getLeft() + t * rect.getWidth();
    }

    private static float yAt(FloatRect2 rect, float t) {
        return rect.getBottom() + t * rect.getHeight();
    }

    /**
     * These move, line and curve helpers take fractions of rect rather than absolute coordinates;
     * every icon drawer here is written in those fractions.
     */
    private static void moveTo(PdfStringBuilder out, FloatRect2 rect, float x, float y) {
        appendFloat(out, xAt(rect, x)).appendAscii(" ");
        appendFloat(out, yAt(rect, y)).appendAscii(" m\n");
    }

    private static void lineTo(PdfStringBuilder out, FloatRect2 rect, float x, float y) {
        appendFloat(out, xAt(rect, x)).appendAscii(" ");
        appendFloat(out, yAt(rect, y)).appendAscii(" l\n");
    }

    private static void appendCurve(PdfStringBuilder out, FloatRect2 rect, float x1, float y1, float x2, float y2, float x3, float y3) {
        appendCurveTo(out, xAt(rect, x1), yAt(rect, y1), xAt(rect, x2), yAt(rect, y2), xAt(rect, x3), yAt(rect, y3));
    }

    /**
     * Forces Rect to a 20×20 square at its current lower-left corner and stores it before drawing,
     * so the BBox that addAppearanceStream reads from Rect matches the icon. The colours are fixed
     * by buildNoteIcon, and C is not read.
     */
    private static boolean drawNoteIcon(CoreDocument doc, PdfDictionary annot) {
        PdfStringBuilder out = new PdfStringBuilder();
        out.appendAscii("/GS gs ");
        FloatRect2 rect = annot.getRectangle(RECT_KEY);
        FloatRect2 small = new FloatRect2(rect.getLeft(), rect.getBottom(), rect.getLeft() + 20.0f, rect.getBottom() + 20.0f);
        setRectArray(annot, RECT_KEY, small);
        out.appendString(buildNoteIcon(small));
        addAppearanceStream(doc, annot, out, BLEND_NORMAL, false);
        return true;
    }

    /**
     * Strokes a 1-unit line one unit above the bottom of each quad's bounding rectangle in C
     * (black default); like the other text markups, it uses the page rectangle as its BBox.
     */
    private static boolean drawUnderline(CoreDocument doc, PdfDictionary annot) {
        PdfStringBuilder out = new PdfStringBuilder();
        out.appendAscii("/GS gs ");
        out.appendString(colorOperatorFromArray(annot.getArray(COLOR_KEY), DeviceColor.rgb(0, 0, 0), FillOrStroke.STROKE));
        PdfArray quad = annot.getArray(QUAD_POINTS_KEY);
        if (quad != null) {
            out.appendAscii("1 w ");
            int count = AnnotationModel.quadCount(quad);
            for(int i = 0; i < count; i++) {
                FloatRect2 rect = AnnotationModel.quadAt(annot, i).normalize();
                appendFloat(out, rect.getLeft()).appendAscii(" ");
                appendFloat(out, rect.getBottom() + 1).appendAscii(" m ");
                appendFloat(out, rect.getRight()).appendAscii(" ");
                appendFloat(out, rect.getBottom() + 1).appendAscii(" l S\n");
            }
        }
        addAppearanceStream(doc, annot, out, BLEND_NORMAL, true);
        return true;
    }

    /**
     * Strokes a zigzag along the bottom of each quad, stepping 2 units to the right and
     * alternating between bottom + 2 and bottom.
     */
    private static boolean drawSquiggly(CoreDocument doc, PdfDictionary annot) {
        PdfStringBuilder out = new PdfStringBuilder();
        out.appendAscii("/GS gs ");
        out.appendString(colorOperatorFromArray(annot.getArray(COLOR_KEY), DeviceColor.rgb(0, 0, 0), FillOrStroke.STROKE));
        PdfArray quad = annot.getArray(QUAD_POINTS_KEY);
        if (quad != null) {
            out.appendAscii("1 w ");
            int count = AnnotationModel.quadCount(quad);
            for(int i = 0; i < count; i++) {
                FloatRect2 rect = AnnotationModel.quadAt(annot, i).normalize();
                float b = rect.getBottom() + 2;
                float h = rect.getBottom();
                appendFloat(out, rect.getLeft()).appendAscii(" ");
                appendFloat(out, b).appendAscii(" m ");
                float x = rect.getLeft() + 2;
                int t = 0;
                while (x < rect.getRight()) {
                    appendFloat(out, x).appendAscii(" ");
                    appendFloat(out, t != 0 ? b : h).appendAscii(" l ");
                    x += 2;
                    t = t != 0 ? 0 : 1;
                }
                // The last point lands exactly on the right edge, continuing the current slope
                // over the leftover distance. With left 0 and right 5 the points are (0,2), (2,0)
                // and (4,2); x stops at 6, the overshoot is 5 − 4 = 1 and t is 0, so the end point
                // is (5, 2 − 1) = (5, 1).
                float overshoot = rect.getRight() - (x - 2);
                appendFloat(out, rect.getRight()).appendAscii(" ");
                appendFloat(out, t != 0 ? h + overshoot : b - overshoot).appendAscii(" l ");
                out.appendAscii("S\n");
            }
        }
        addAppearanceStream(doc, annot, out, BLEND_NORMAL, true);
        return true;
    }

    /**
     * Strokes a 1-unit line through the vertical middle of each quad's bounding rectangle; a quad
     * from y 100 to 112 gives a line at 106.
     */
    private static boolean drawStrikeOut(CoreDocument doc, PdfDictionary annot) {
        PdfStringBuilder out = new PdfStringBuilder();
        out.appendAscii("/GS gs ");
        out.appendString(colorOperatorFromArray(annot.getArray(COLOR_KEY), DeviceColor.rgb(0, 0, 0), FillOrStroke.STROKE));
        PdfArray quad = annot.getArray(QUAD_POINTS_KEY);
        if (quad != null) {
            int count = AnnotationModel.quadCount(quad);
            for(int i = 0; i < count; i++) {
                FloatRect2 rect = AnnotationModel.quadAt(annot, i).normalize();
                float y = (rect.getTop() + rect.getBottom()) / 2;
                out.appendAscii("1 w ");
                appendFloat(out, rect.getLeft()).appendAscii(" ");
                appendFloat(out, y).appendAscii(" m ");
                appendFloat(out, rect.getRight()).appendAscii(" ");
                appendFloat(out, y).appendAscii(" l S\n");
            }
        }
        addAppearanceStream(doc, annot, out, BLEND_NORMAL, true);
        return true;
    }

    /**
     * Draws a FreeText annotation: a background from C, a border from BS in the DA colour, and
     * Contents laid out in the DA font. Returns false when the document has no root, no AcroForm
     * can be obtained, DA has no parsable font, DR lacks a valid Font dictionary, or the font
     * cannot be loaded. A DA font name missing from DR Font is added there as Helvetica by
     * getOrAddFont.
     */
    private static boolean drawFreeText(CoreDocument doc, PdfDictionary annot) {
        PdfDictionary root = doc.getRootDictionary();
        if (root == null) {
            return false;
        }
        PdfDictionary form = root.getDictionary(ACRO_FORM_KEY);
        if (form == null) {
            form = AcroForm.createDefaultAppearance(doc);
            if (form == null) {
                return false;
            }
        }
        TextAppearance da = readDefaultAppearance(annot, form);
        if (da == null) {
            return false;
        }
        PdfDictionary defaultResources = form.getDictionary(DEFAULT_RESOURCES_KEY);
        if (defaultResources == null) {
            return false;
        }
        PdfDictionary fd = defaultResources.getDictionary(FONT_KEY);
        if (!ActionUtil.isFontDictionary(fd)) {
            return false;
        }
        PdfDictionary fontDict = getOrAddFont(doc, fd, da.fontName());
        PdfResourceCache cache = PdfResourceCache.forDocument(doc);
        PdfFontBase font = cache != null ? cache.loadFont(fontDict) : null;
        if (font == null) {
            return false;
        }
        PdfStringBuilder out = new PdfStringBuilder();
        out.appendAscii("/GS gs ");
        BorderSpec bs = readBorderStyle(annot.getDictionary(BORDER_STYLE_KEY));
        FloatRect2 ab = annot.getRectangle(RECT_KEY);
        // Half the border width is taken off Rect for the background and border box, and again for
        // the text box; with BS width 2 the background starts 1 unit inside Rect and the text 2
        // units inside.
        float inset = bs.width() / 2;
        FloatRect2 bounds = ab.deflate(inset, inset);
        FloatRect2 textBox = bounds.deflate(inset, inset);
        PdfArray color = annot.getArray(COLOR_KEY);
        // Here C is the background fill, not the border colour.
        if (color != null) {
            DeviceColor bg = ColorFactory.fromOperands(color);
            out.appendAscii("q\n").appendString(colorOperator(bg, FillOrStroke.FILL));
            FloatFormatter.writeRectangle(out, bounds).appendAscii(" re f\nQ\n");
        }
        PdfKey borderStream = buildBorderStream(ab, bs, da.color());
        if (borderStream.length() > 0) {
            out.appendAscii("q\n").appendString(borderStream).appendAscii("Q\n");
        }
        FontMap fontMap = new FontMap(doc, null, font, da.fontName());
        LayoutHost.FontAdapter adapter = new LayoutHost.FontAdapter(fontMap);
        LayoutHost host = new LayoutHost(adapter);
        host.setBounds(textBox);
        host.setAlignment(annot.getInt(QUADDING_KEY));
        applyFontSize(da.fontSize(), host);
        host.beginLayout();
        host.setText(annot.getString(CONTENTS_KEY));
        host.endLayout();
        FloatRect2 rb = host.getBounds();
        // Centres the laid-out text vertically in textBox by shifting it by half the height
        // difference.
        PointF offset = new PointF(0, (rb.getHeight() - textBox.getHeight()) / 2);
        PdfKey text = layoutTextRuns(host.getAdapter().fontProvider(), host.getRuns(), offset, true, '\0');
        if (text.length() > 0) {
            // The text sits in a /Tx marked-content section; a clip to textBox is added only when
            // the laid-out bounds are wider or taller than the box.
            out.appendAscii("/Tx BMC\n").appendAscii("q\n");
            if (rb.getWidth() > textBox.getWidth() || rb.getHeight() > textBox.getHeight()) {
                FloatFormatter.writeRectangle(out, textBox).appendAscii(" re\nW\nn\n");
            }
            out.appendAscii("BT\n").appendString(colorOperator(da.color(), FillOrStroke.FILL)).appendString(text).appendAscii("ET\n").appendAscii("Q\nEMC\n");
        }
        PdfDictionary gs = buildExtGState(annot, BLEND_NORMAL);
        PdfDictionary res = buildResources(gs, createResourceRef(doc, da.fontName(), fontDict.getObjectNumber()));
        addAppearanceStream(doc, annot, out.toByteString(), res, false);
        return true;
    }

    /**
     * Draws a popup as a yellow box with a 1-unit black border inside the normalized Rect,
     * followed by the field name and Contents in Helvetica at size 12, under the resource name
     * FONT. Returns false when Helvetica cannot be loaded.
     */
    private static boolean drawPopup(CoreDocument doc, PdfDictionary annot) {
        PdfStringBuilder out = new PdfStringBuilder();
        out.appendAscii("/GS gs\n");
        out.appendString(colorOperator(DeviceColor.rgb(1, 1, 0), FillOrStroke.FILL));
        out.appendString(colorOperator(DeviceColor.rgb(0, 0, 0), FillOrStroke.STROKE));
        appendFloat(out, 1.0f).appendAscii(" w\n");
        FloatRect2 rect = annot.getRectangle(RECT_KEY).normalize().deflate(0.5f, 0.5f);
        appendFloat(out, rect.getLeft()).appendAscii(" ");
        appendFloat(out, rect.getBottom()).appendAscii(" ");
        appendFloat(out, rect.getWidth()).appendAscii(" ");
        appendFloat(out, rect.getHeight()).appendAscii(" re b\n");
        PdfDictionary fd = createHelveticaFont(doc);
        PdfResourceCache cache = PdfResourceCache.forDocument(doc);
        PdfFontBase font = cache != null ? cache.loadFont(fd) : null;
        if (font == null) {
            return false;
        }
        PdfKey fontName = PdfKey.of("FONT");
        PdfDictionary fr = createResourceRef(doc, fontName, fd.getObjectNumber());
        PdfDictionary res = buildResources(buildExtGState(annot, BLEND_NORMAL), fr);
        out.appendString(buildPopupText(doc, annot, font, fontName));
        addAppearanceStream(doc, annot, out.toByteString(), res, false);
        return true;
    }

    private static PdfKey buildPopupText(CoreDocument doc, PdfDictionary annot, PdfFontBase font, PdfKey fontName) {
        // The text is the FormField.PARTIAL_NAME_KEY string, then a newline, then Contents.
        Chars name = annot.getString(FormField.PARTIAL_NAME_KEY);
        Chars contents = annot.getString(CONTENTS_KEY);
        Chars s = Chars.concat(name.view(), Chars.concat(Chars.ofChar('\n').view(), contents.view()).view());
        FontMap fontMap = new FontMap(doc, null, font, fontName);
        LayoutHost host = new LayoutHost(new LayoutHost.FontAdapter(fontMap));
        host.setBounds(annot.getRectangle(RECT_KEY));
        // Wrapped, multi-line layout at a fixed size of 12 inside the annotation Rect.
        host.setFontSize(12.0f);
        host.setWordWrap(true);
        host.setMultiline(true);
        host.beginLayout();
        host.setText(s);
        host.endLayout();
        // Moves all text 3 units right and 3 units down from the laid-out positions; batching is
        // off, so each glyph gets its own Td and Tj.
        PointF offset = new PointF(3.0f, -3.0f);
        PdfKey content = layoutTextRuns(fontMap, host.getRuns(), offset, false, '\0');
        if (content.length() == 0) {
            return PdfKey.of("");
        }
        PdfStringBuilder out = new PdfStringBuilder();
        out.appendAscii("q\nBT\n").appendString(colorOperator(DeviceColor.rgb(0, 0, 0), FillOrStroke.FILL)).appendString(content).appendAscii("ET\n").appendAscii("Q\n");
        return out.toByteString();
    }

    /**
     * Resource name for the fallback Helvetica font, used by stamp labels and by the field
     * routines when no font is known.
     */
    private static final PdfKey HELVETICA_NAME = PdfKey.of("Helv");

    /**
     * Builds a Type1 Helvetica font dictionary with WinAnsiEncoding and adds it to the document's
     * object store, so every call creates a new object whose number callers then reference.
     */
    static PdfDictionary createHelveticaFont(CoreDocument doc) {
        PdfDictionary font = new PdfDictionary();
        font.putAndReturn(TYPE_KEY, new PdfName(FONT_KEY));
        font.putAndReturn(SUBTYPE_KEY, new PdfName(PdfKey.of("Type1")));
        font.putAndReturn(BASE_FONT_KEY, new PdfName(PdfKey.of("Helvetica")));
        font.putAndReturn(ENCODING_KEY, new PdfName(PdfKey.of("WinAnsiEncoding")));
        doc.getObjectStore().add(font);
        return font;
    }

    /**
     * Returns the existing entry under fontName, or adds a new Helvetica object and a reference to it,
     * so an unknown name resolves to Helvetica. fd is changed in place.
     */
    static PdfDictionary getOrAddFont(CoreDocument doc, PdfDictionary fd, PdfKey fontName) {
        PdfDictionary d = fd.getDictionary(fontName);
        if (d != null) {
            return d;
        }
        PdfDictionary df = createHelveticaFont(doc);
        // A reference, not the dictionary itself, is stored, so the font stays a single indirect
        // object shared by every user of the name.
        fd.putAndReturn(fontName, new PdfReference(doc.getObjectStore(), df.getObjectNumber()));
        return df;
    }

    /**
     * The loaded font, the resource name it is stored under in DR Font, and its font dictionary,
     * as returned by resolveFieldAppearance.
     */
    public record FontRef(PdfFontBase font, PdfKey resourceName, PdfDictionary fontDict) {}

    /**
     * Resolves the font a field should use, creating the AcroForm, DR and DR Font dictionaries
     * when they are missing or invalid. A null or empty name means Helv, and an unknown name is
     * added as Helvetica. Returns null for null input, a missing root, or a font the cache cannot
     * load; dictionaries created along the way stay in the document.
     */
    public static FontRef resolveFieldAppearance(CoreDocument doc, PdfDictionary annot, PdfKey fontName) {
        if (doc == null || annot == null) {
            return null;
        }
        PdfDictionary root = doc.getRootDictionary();
        if (root == null) {
            return null;
        }
        PdfDictionary form = root.getDictionary(ACRO_FORM_KEY);
        if (form == null) {
            form = new PdfDictionary();
            root.put(ACRO_FORM_KEY, form);
        }
        PdfDictionary defaultResources = form.getDictionary(DEFAULT_RESOURCES_KEY);
        if (defaultResources == null) {
            defaultResources = new PdfDictionary();
            form.put(DEFAULT_RESOURCES_KEY, defaultResources);
        }
        PdfDictionary fd = defaultResources.getDictionary(FONT_KEY);
        if (!ActionUtil.isFontDictionary(fd)) {
            fd = new PdfDictionary();
            defaultResources.put(FONT_KEY, fd);
        }
        PdfKey fn = fontName != null && !fontName.isEmpty() ? fontName : HELVETICA_NAME;
        PdfDictionary fontDict = getOrAddFont(doc, fd, fn);
        PdfResourceCache cache = PdfResourceCache.forDocument(doc);
        PdfFontBase font = cache != null ? cache.loadFont(fontDict) : null;
        return font != null ? new FontRef(font, fn, fontDict) : null;
    }

    /**
     * Font resource dictionary with a single entry mapping the name to a reference to object
     * fontObjectNumber.
     */
    static PdfDictionary createResourceRef(CoreDocument doc, PdfKey fontName, int fontObjectNumber) {
        PdfDictionary r = new PdfDictionary();
        r.putAndReturn(fontName, new PdfReference(doc.getObjectStore(), fontObjectNumber));
        return r;
    }

    /**
     * Field kinds updateFieldAppearance can draw; each selects one content builder.
     */
    public enum FieldType {
        TEXT_FIELD,
        COMBO_BOX,
        LIST_BOX
    }

    /**
     * Refreshes a field appearance without creating missing form structures.
     */
    public static void updateFieldAppearance(CoreDocument doc, PdfDictionary annot, FieldType type) {
        updateFieldAppearance(doc, annot, type, false);
    }

    /**
     * allowCreate lets a missing AcroForm, DR, DR Font or DA be filled in with defaults; the
     * field's stored value is drawn.
     */
    public static void updateFieldAppearance(CoreDocument doc, PdfDictionary annot, FieldType type, boolean allowCreate) {
        updateFieldAppearance(doc, annot, type, allowCreate, null);
    }

    /**
     * Rewrites the normal appearance of a widget from its value, or from overrideValue, according
     * to the field kind. It finds the AcroForm DR Font and DA, loads the font, draws the MK
     * background and the BS border in the rotated box, and lays out text in the font FontResolver
     * picks. It then stores the content, Matrix, BBox and resources in AP N, reusing an existing N
     * stream. Without allowCreate, any missing piece ends the call silently.
     */
    public static void updateFieldAppearance(CoreDocument doc, PdfDictionary annot, FieldType type, boolean allowCreate, Chars overrideValue) {
        if (doc == null || annot == null) {
            return;
        }
        PdfDictionary root = doc.getRootDictionary();
        if (root == null) {
            return;
        }
        PdfDictionary form = root.getDictionary(ACRO_FORM_KEY);
        if (form == null) {
            if (!allowCreate) {
                return;
            }
            form = new PdfDictionary();
            root.put(ACRO_FORM_KEY, form);
        }
        PdfDictionary defaultResources = form.getDictionary(DEFAULT_RESOURCES_KEY);
        if (defaultResources == null) {
            if (!allowCreate) {
                return;
            }
            defaultResources = new PdfDictionary();
            form.put(DEFAULT_RESOURCES_KEY, defaultResources);
        }
        PdfDictionary fd = defaultResources.getDictionary(FONT_KEY);
        if (!ActionUtil.isFontDictionary(fd)) {
            if (!allowCreate) {
                return;
            }
            fd = new PdfDictionary();
            defaultResources.put(FONT_KEY, fd);
        }
        TextAppearance da = readDefaultAppearance(annot, form);
        if (da == null) {
            if (!allowCreate) {
                return;
            }
            // Default DA: Helv, size 0 (auto size) and black.
            da = new TextAppearance(HELVETICA_NAME, 0.0f, DeviceColor.rgb(0, 0, 0));
        }
        PdfDictionary fontDict = getOrAddFont(doc, fd, da.fontName());
        PdfResourceCache cache = PdfResourceCache.forDocument(doc);
        PdfFontBase font = cache != null ? cache.loadFont(fontDict) : null;
        if (font == null) {
            return;
        }
        // MK gives the rotation R and the BC border and BG background colours; the returned box
        // starts at the origin and is sized and rotated from Rect.
        RotatedBox rb = readAppearanceCharacteristics(annot);
        PdfStringBuilder out = new PdfStringBuilder();
        // The background is painted only when colorOperator produces operators, which it does not
        // for colour spaces other than RGB, gray and CMYK.
        PdfKey bg = colorOperator(rb.backgroundColor(), FillOrStroke.FILL);
        if (bg.length() > 0) {
            out.appendAscii("q\n").appendString(bg);
            FloatFormatter.writeRectangle(out, rb.bounds()).appendAscii(" re f\nQ\n");
        }
        BorderSpec bs = readBorderStyle(annot.getDictionary(BORDER_STYLE_KEY));
        PdfKey border = buildBorderStream(rb.bounds(), bs, rb.borderColor());
        if (border.length() > 0) {
            out.appendAscii("q\n").appendString(border).appendAscii("Q\n");
        }
        // Text is kept inside the border by the full border width on every side.
        FloatRect2 textBox = rb.bounds().deflate(bs.width(), bs.width());
        // AP is reused only when it is stored directly as a dictionary; otherwise a new dictionary
        // replaces it.
        PdfObject existing = annot.getDirectValue(APPEARANCE_KEY);
        PdfDictionary n = existing != null ? existing.asDictionary() : null;
        if (n == null) {
            n = new PdfDictionary();
            annot.put(APPEARANCE_KEY, n);
        }
        PdfStream normal = n.getIndirect(NORMAL_APPEARANCE_KEY);
        PdfDictionary ad = null;
        // An existing N stream is kept, and only its data is replaced below. Its Resources get a
        // copy of DR when absent; when present, the font must be addable under its DA name, or the
        // call ends before the stream is written.
        if (normal != null) {
            PdfDictionary s = normal.getDictionary();
            if (!ensureResources(s, defaultResources) && !addFontResource(doc, s, fontDict, da.fontName())) {
                return;
            }
            // These stream resources are what FontMap and FontResolver search; for a new stream
            // they stay null.
            ad = s.getDictionary(RESOURCES_KEY);
        } else {
            // A new empty stream is added to the store and referenced from N; its dictionary is
            // filled in after drawing.
            normal = new PdfStream(new byte[0], new PdfDictionary());
            int xo = doc.getObjectStore().addNew(normal);
            n.putAndReturn(NORMAL_APPEARANCE_KEY, new PdfReference(doc.getObjectStore(), xo));
        }
        FontMap fontMap = new FontMap(doc, ad, font, da.fontName());
        
        // ドキュメントのフォントリソースから解決
        FontResolver.ResolvedFont resolved = FontResolver.find(doc, ad, overrideValue != null ? overrideValue : fieldValueText(annot), font);
        // When a font covering the text is found, it replaces the DA font in the map under its own
        // resource name.
        if (resolved != null) {
            fontMap.setFont(resolved.font(), resolved.resourceName());
        }
        
        LayoutHost.FontAdapter adapter = new LayoutHost.FontAdapter(fontMap);
        
        switch(type) {
            case TEXT_FIELD:
                {
                    LayoutHost host = new LayoutHost(adapter);
                    PdfKey text = buildTextFieldStream(annot, textBox, da.fontSize(), host, overrideValue);
                    if (text.length() > 0) {
                        FloatRect2 rb2 = host.getBounds();
                        out.appendAscii("/Tx BMC\n").appendAscii("q\n");
                        // Same clipping rule as FreeText: the clip is added only when the laid-out
                        // text overflows textBox.
                        if (rb2.getWidth() > textBox.getWidth() || rb2.getHeight() > textBox.getHeight()) {
                            FloatFormatter.writeRectangle(out, textBox).appendAscii(" re\nW\nn\n");
                        }
                        out.appendAscii("BT\n").appendString(colorOperator(da.color(), FillOrStroke.FILL)).appendString(text).appendAscii("ET\n").appendAscii("Q\nEMC\n");
                    }
                    break;
                }
            case COMBO_BOX:
                out.appendString(buildComboBoxStream(annot, textBox, da.color(), da.fontSize(), adapter, overrideValue));
                break;
            case LIST_BOX:
                // List box items are always clipped to textBox.
                PdfKey text = buildListBoxStream(annot, textBox, da.color(), da.fontSize(), adapter);
                if (text.length() > 0) {
                    out.appendAscii("/Tx BMC\nq\n");
                    FloatFormatter.writeRectangle(out, textBox).appendAscii(" re\nW\nn\n");
                    out.appendString(text).appendAscii("Q\nEMC\n");
                }
                break;
        }
        // Content, Matrix and BBox are written for both reused and new streams; a new stream gets
        // a copy of DR through ensureResources, and a reused one gets the font reference if it is
        // missing.
        normal.setUnfilteredData(out.toByteString().toBytes());
        PdfDictionary s = normal.getDictionary();
        setMatrixArray(s, MATRIX_KEY, rb.matrix());
        setRectArray(s, BBOX_KEY, rb.bounds());
        if (!ensureResources(s, defaultResources)) {
            addFontResource(doc, s, fontDict, da.fontName());
        }
        
        // 処理後にトラッキングを実行
        FontResolver.addFontToResources(s.getDictionary(RESOURCES_KEY), resolved, doc);
    }

    /**
     * Text of the value attribute as FormField.findAttribute resolves it, or empty when none is
     * found.
     */
    private static Chars fieldValueText(PdfDictionary annot) {
        var o = FormField.findAttribute(annot, FormField.VALUE_KEY);
        return o != null ? o.getRange() : Chars.EMPTY;
    }

    /**
     * Lays out a text field value and returns its text operators; alignment, flags and MaxLen are
     * looked up through FormField.findAttribute and default to 0.
     */
    private static PdfKey buildTextFieldStream(PdfDictionary annot, FloatRect2 textBox, float fontSize, LayoutHost host, Chars overrideValue) {
        Chars value = overrideValue != null ? overrideValue : fieldValueText(annot);
        var obj = FormField.findAttribute(annot, QUADDING_KEY);
        int align = obj != null ? obj.getInt() : 0;
        var flag = FormField.findAttribute(annot, FormField.FLAGS_KEY);
        int flags = flag != null ? flag.getInt() : 0;
        var maxLen = FormField.findAttribute(annot, MAX_LEN_KEY);
        int max = maxLen != null ? maxLen.getInt() : 0;
        host.setBounds(textBox);
        host.setAlignment(align);
        applyFontSize(fontSize, host);
        // Multiline field flag
        boolean multiline = (flags & 0x1000) != 0;
        if (multiline) {
            host.setMultiline(true);
            host.setWordWrap(true);
        }
        // 0 keeps glyphOperand on the font's own codes unless the password flag sets a mask
        // character.
        char c = 0;
        // Password field flag: mask with '*'
        if ((flags & 0x2000) != 0) {
            c = (char) 42;
            host.setPasswordChar(c);
        }
        // Comb field flag
        boolean b = (flags & 0x1000000) != 0;
        // A comb field passes MaxLen as the comb length, otherwise as the maximum length. The comb
        // flag also turns off batching in layoutTextRuns, so every glyph is written at its own
        // position.
        if (b) {
            host.setCombLength(max);
        } else {
            host.setMaxLength(max);
        }
        host.beginLayout();
        host.setText(value);
        host.endLayout();
        PointF offset = PointF.ORIGIN;
        // Single-line text is centred vertically; multi-line text keeps the host's positions.
        if (!multiline) {
            offset = new PointF(0, (host.getBounds().getHeight() - textBox.getHeight()) / 2);
        }
        // With the password flag set, c is passed as the transform, so glyphOperand writes the
        // mask byte for every glyph instead of its code.
        return layoutTextRuns(host.getAdapter().fontProvider(), host.getRuns(), offset, !b, c);
    }

    /**
     * Draws a combo box: the value clipped to the area left of a 13-unit button, then the button
     * as a light gray fill with a beveled 2-unit black-framed border and, when it is larger than 6
     * in both directions, a filled arrow. For a textBox right edge of 100 the button spans x
     * 87–100, with the arrow centred at x 93.5.
     */
    private static PdfKey buildComboBoxStream(PdfDictionary annot, FloatRect2 textBox, DeviceColor textColor, float fontSize, LayoutHost.FontAdapter adapter, Chars overrideValue) {
        PdfStringBuilder out = new PdfStringBuilder();
        Chars value = overrideValue != null ? overrideValue : fieldValueText(annot);
        LayoutHost host = new LayoutHost(adapter);
        FloatRect2 buttonRect = new FloatRect2(textBox.getRight() - 13.0f, textBox.getBottom(), textBox.getRight(), textBox.getTop()).normalize();
        FloatRect2 valueRect = new FloatRect2(textBox.getLeft(), textBox.getBottom(), buttonRect.getLeft(), textBox.getTop()).normalize();
        host.setBounds(valueRect);
        applyFontSize(fontSize, host);
        host.beginLayout();
        host.setText(value);
        host.endLayout();
        FloatRect2 rb = host.getBounds();
        PointF offset = new PointF(0, (rb.getHeight() - valueRect.getHeight()) / 2);
        PdfKey text = layoutTextRuns(adapter.fontProvider(), host.getRuns(), offset, true, '\0');
        if (text.length() > 0) {
            out.appendAscii("/Tx BMC\nq\n");
            FloatFormatter.writeRectangle(out, valueRect).appendAscii(" re\nW\nn\n");
            out.appendAscii("BT\n").appendString(colorOperator(textColor, FillOrStroke.FILL)).appendString(text).appendAscii("ET\n").appendAscii("Q\nEMC\n");
        }
        PdfKey markColor = colorOperator(DeviceColor.rgbFromBytes(220, 220, 220), FillOrStroke.FILL);
        if (markColor.length() > 0 && !buttonRect.isEmpty()) {
            out.appendAscii("q\n").appendString(markColor);
            FloatFormatter.writeRectangle(out, buttonRect).appendAscii(" re f\n");
            out.appendAscii("Q\n");
            // BEVELED with width 2 gives 1-unit light and dark bevel bands plus a 1-unit black
            // frame; that style does not use the dash pattern.
            PdfKey shading = buildBorderStream(buttonRect, new BorderSpec(2.0f, BorderStyle.BEVELED, new DashPattern(3, 0, 0)), DeviceColor.gray(0));
            if (shading.length() > 0) {
                out.appendAscii("q\n").appendString(shading).appendAscii("Q\n");
            }
            float cx = (buttonRect.getLeft() + buttonRect.getRight()) / 2.0f;
            float cy = (buttonRect.getTop() + buttonRect.getBottom()) / 2.0f;
            if (Numbers.isGreater(buttonRect.getWidth(), 6.0f) && Numbers.isGreater(buttonRect.getHeight(), 6.0f)) {
                // Drop-down arrow
                out.appendAscii("q\n0 g\n");
                // Triangle 6 wide and 3 tall pointing down, centred on the button: from (cx − 3,
                // cy + 1.5) to (cx + 3, cy + 1.5) to (cx, cy − 1.5).
                appendPoint(out, cx - 3.0f, cy + 1.5f).appendAscii(" m\n");
                appendPoint(out, cx + 3.0f, cy + 1.5f).appendAscii(" l\n");
                appendPoint(out, cx, cy - 1.5f).appendAscii(" l\n");
                appendPoint(out, cx - 3.0f, cy + 1.5f).appendAscii(" l f\n");
                out.appendString(markColor).appendAscii("Q\n");
            }
        }
        return out.toByteString();
    }

    /**
     * Draws list box options from TI downward, one line each, starting at the top of textBox and
     * stopping once y falls below the bottom. Returns an empty key when there is no Opt array. A
     * null item is skipped without moving y.
     */
    private static PdfKey buildListBoxStream(PdfDictionary annot, FloatRect2 textBox, DeviceColor textColor, float fontSize, LayoutHost.FontAdapter adapter) {
        var obj = FormField.findAttribute(annot, OPTIONS_KEY);
        var options = obj != null ? obj.asArray() : null;
        if (options == null) {
            return PdfKey.of("");
        }
        var idx = FormField.findAttribute(annot, INDEX_KEY);
        var indices = idx != null ? idx.asArray() : null;
        var top = FormField.findAttribute(annot, TOP_INDEX_KEY);
        int baseIndex = top != null ? top.getInt() : 0;
        PdfStringBuilder out = new PdfStringBuilder();
        float y = textBox.getTop();
        int count = options.size();
        for(int n = baseIndex; n < count && !Numbers.isLess(y, textBox.getBottom()); ++n) {
            var item = options.getObject(n);
            if (item == null) {
                continue;
            }
            Chars text = Chars.EMPTY;
            // Items for which isHexString() holds are shown as they are; array items show their
            // element 1; any other item is laid out as empty text.
            if (item.isHexString()) {
                text = item.getRange();
            } else if (item.asArray() != null) {
                var label = item.asArray().getObject(1);
                if (label != null) {
                    text = label.getRange();
                }
            }
            boolean selected = false;
            if (indices != null) {
                int indCount = indices.size();
                for(int i = 0; i < indCount; i++) {
                    int ind = indices.getInt(i);
                    if (ind >= 0 && n == ind) {
                        selected = true;
                        break;
                    }
                }
            }
            // Each item is laid out alone in a zero-height box to measure its line height, at size
            // 12 when the DA size is 0; y then drops by that height.
            LayoutHost host = new LayoutHost(adapter);
            host.setBounds(new FloatRect2(textBox.getLeft(), 0, textBox.getRight(), 0));
            host.setFontSize(Numbers.isZero(fontSize) ? 12 : fontSize);
            host.beginLayout();
            host.setText(text);
            host.endLayout();
            float lineHeight = host.getBounds().getHeight();
            // Selected rows get a dark blue band one line high below y, with white text; other
            // rows use the DA colour. Text is positioned by adding (0, y) to the layout positions.
            if (selected) {
                FloatRect2 highlight = new FloatRect2(textBox.getLeft(), y - lineHeight, textBox.getRight(), y);
                out.appendAscii("q\n").appendString(colorOperator(DeviceColor.rgbFromBytes(0, 51, 113), FillOrStroke.FILL));
                FloatFormatter.writeRectangle(out, highlight).appendAscii(" re f\n").appendAscii("Q\n");
                out.appendAscii("BT\n").appendString(colorOperator(DeviceColor.gray(1.0f), FillOrStroke.FILL)).appendString(layoutTextRuns(adapter.fontProvider(), host.getRuns(), new PointF(0, y), true, '\0')).appendAscii("ET\n");
            } else {
                out.appendAscii("BT\n").appendString(colorOperator(textColor, FillOrStroke.FILL)).appendString(layoutTextRuns(adapter.fontProvider(), host.getRuns(), new PointF(0, y), true, '\0')).appendAscii("ET\n");
            }
            y -= lineHeight;
        }
        return out.toByteString();
    }

    /**
     * Origin-based drawing box, the matrix that maps it onto the Rect size, and the MK border and
     * background colours.
     */
    record RotatedBox(FloatRect2 bounds, Matrix matrix, DeviceColor borderColor, DeviceColor backgroundColor) {}

    /**
     * Reads MK and builds the box a widget is drawn in. The box starts at the origin with Rect's
     * size, swapped for 90 and 270. For a 100×20 Rect with R 90 the box is 20×100, and the matrix
     * [0 1 −1 0 100 0] sends (0,100) to (0,0) and (20,0) to (100,20). Remainders other than 0, 90,
     * 180 and 270, such as −90 from a negative R, give EMPTY bounds and the identity matrix.
     */
    private static RotatedBox readAppearanceCharacteristics(PdfDictionary annot) {
        var mk = annot.getDictionary(PdfKey.of("MK"));
        int rotation = 0;
        DeviceColor border = DeviceColor.transparent();
        DeviceColor background = DeviceColor.transparent();
        if (mk != null) {
            rotation = mk.getInt(PdfKey.of("R"));
            var array = mk.getArray(PdfKey.of("BC"));
            if (array != null) {
                border = ColorFactory.fromOperands(array);
            }
            array = mk.getArray(PdfKey.of("BG"));
            if (array != null) {
                background = ColorFactory.fromOperands(array);
            }
        }
        FloatRect2 rect = annot.getRectangle(RECT_KEY);
        float width = rect.getRight() - rect.getLeft();
        float height = rect.getTop() - rect.getBottom();
        FloatRect2 bounds = FloatRect2.EMPTY;
        Matrix matrix = Matrix.IDENTITY;
        switch(rotation % 360) {
            case 0:
                bounds = new FloatRect2(0, 0, width, height);
                break;
            case 90:
                matrix = new Matrix(0, 1, -1, 0, width, 0);
                bounds = new FloatRect2(0, 0, height, width);
                break;
            case 180:
                matrix = new Matrix(-1, 0, 0, -1, width, height);
                bounds = new FloatRect2(0, 0, width, height);
                break;
            case 270:
                matrix = new Matrix(0, -1, 1, 0, 0, height);
                bounds = new FloatRect2(0, 0, height, width);
                break;
            default:
                break;
        }
        return new RotatedBox(bounds, matrix, border, background);
    }

    /**
     * Copies acroDict, the DR, as the stream's Resources only when it has none and returns true in
     * just that case; false means the existing Resources were left as they were.
     */
    private static boolean ensureResources(PdfDictionary dict, PdfDictionary acroDict) {
        if (dict.getDictionary(RESOURCES_KEY) != null) {
            return false;
        }
        dict.put(RESOURCES_KEY, acroDict.copy());
        return true;
    }

    /**
     * Adds a reference to fontDict under fontName in the stream's Resources Font, creating Font if
     * it is absent. Returns false when there are no Resources or the Font entry fails
     * isFontDictionary. An existing entry with the same name is kept, and true is still returned.
     */
    private static boolean addFontResource(CoreDocument doc, PdfDictionary dict, PdfDictionary fontDict, PdfKey fontName) {
        var resources = dict.getDictionary(RESOURCES_KEY);
        if (resources == null) {
            return false;
        }
        var fonts = resources.getDictionary(FONT_KEY);
        if (fonts == null) {
            fonts = new PdfDictionary();
            resources.put(FONT_KEY, fonts);
        }
        if (!ActionUtil.isFontDictionary(fonts)) {
            return false;
        }
        if (!fonts.hasKey(fontName)) {
            fonts.putAndReturn(fontName, new PdfReference(doc.getObjectStore(), fontDict.getObjectNumber()));
        }
        return true;
    }

    /**
     * Font name, size and colour parsed from DA; a size of 0 means auto size.
     */
    record TextAppearance(PdfKey fontName, float fontSize, DeviceColor color) {}

    /**
     * Returns null when DefaultAppearance, built from annot and acroDict, yields no font; a
     * missing colour becomes DeviceColor.transparent().
     */
    static TextAppearance readDefaultAppearance(PdfDictionary annot, PdfDictionary acroDict) {
        DefaultAppearance da = new DefaultAppearance(annot, acroDict);
        DefaultAppearance.FontAndSize fontAndSize = da.parseFont();
        if (fontAndSize == null) {
            return null;
        }
        DeviceColor color = da.parseColor();
        return new TextAppearance(fontAndSize.getFontName(), fontAndSize.getSize(), color != null ? color : DeviceColor.transparent());
    }

    // Writes the laid-out glyph runs as text operators; when batching is on, glyphs of one run share a single Tj
    static PdfKey layoutTextRuns(FontProvider provider, LayoutHost.RunCursor cursor, PointF offset, boolean disableKerning, char transform) {
        // Walks the glyphs from the start of the cursor. Positions are written as Td offsets
        // relative to the last written point, since Td moves relative to the current line start: a
        // glyph at (10, 50) followed by a run at (10, 36) gives offsets 10 50 and then 0 −14. out
        // holds the finished output, textBuffer the Td and Tf for the pending run, and text its
        // glyph bytes.
        PdfStringBuilder out = new PdfStringBuilder();
        PdfStringBuilder textBuffer = new PdfStringBuilder();
        PointF previous = PointF.ORIGIN;
        PointF current = PointF.ORIGIN;
        // −1 matches no font index, so the first positioned glyph always writes Tf.
        int font = -1;
        Position pos = new Position();
        PdfStringBuilder text = new PdfStringBuilder();
        cursor.seek(0);
        while (cursor.hasNext()) {
            Position p = cursor.current();
            GlyphInfo glyph = new GlyphInfo();
            boolean positioned = cursor.nextGlyph(glyph);
            boolean wordBoundary = positioned && glyph.wordSpace;
            // Batched mode gathers glyphs into one Tj until the cursor position changes, the font
            // changes, or a word-space glyph arrives.
            if (disableKerning && !wordBoundary) {
                // At a new cursor position the pending run is flushed, and the start point moves
                // to the glyph or, when there is no glyph, to the alignment point from the layout
                // state.
                if (p.compareTo(pos) != 0) {
                    if (!text.isEmpty()) {
                        textBuffer.appendString(textShowOperator(text.toByteString()));
                        out.appendString(textBuffer.toByteString());
                        textBuffer = new PdfStringBuilder();
                        text = new PdfStringBuilder();
                    }
                    if (positioned) {
                        current = addPoints(glyph.position, offset);
                    } else {
                        LayoutState state = new LayoutState();
                        if (cursor.nextState(state)) {
                            current = addPoints(state.alignment, offset);
                        }
                    }
                    if (!pointsEqual(current, previous)) {
                        appendPoint(textBuffer, current.getX() - previous.getX(), current.getY() - previous.getY()).appendAscii(" Td\n");
                        previous = current;
                    }
                } else if (text.isEmpty() && positioned) {
                    current = addPoints(glyph.position, offset);
                    if (!pointsEqual(current, previous)) {
                        appendPoint(textBuffer, current.getX() - previous.getX(), current.getY() - previous.getY()).appendAscii(" Td\n");
                        previous = current;
                    }
                }
                if (positioned) {
                    int newFont = glyph.fontIndex;
                    // A font switch flushes the pending glyphs first, so they are shown in the old
                    // font.
                    if (newFont != font) {
                        if (!text.isEmpty()) {
                            textBuffer.appendString(textShowOperator(text.toByteString()));
                            text = new PdfStringBuilder();
                        }
                        textBuffer.appendString(fontSetOperator(provider, newFont, glyph.fontSize));
                        font = newFont;
                    }
                    text.appendString(glyphOperand(provider, font, glyph.code, transform));
                }
            } else {
                if (!text.isEmpty()) {
                    textBuffer.appendString(textShowOperator(text.toByteString()));
                    out.appendString(textBuffer.toByteString());
                    textBuffer = new PdfStringBuilder();
                    text = new PdfStringBuilder();
                }
                if (positioned) {
                    current = addPoints(glyph.position, offset);
                    if (!pointsEqual(current, previous)) {
                        appendPoint(out, current.getX() - previous.getX(), current.getY() - previous.getY()).appendAscii(" Td\n");
                        previous = current;
                    }
                    int nextFont = glyph.fontIndex;
                    if (nextFont != font) {
                        out.appendString(fontSetOperator(provider, nextFont, glyph.fontSize));
                        font = nextFont;
                    }
                    out.appendString(textShowOperator(glyphOperand(provider, font, glyph.code, transform)));
                }
            }
            pos = p;
        }
        // Flushes the last batched run.
        if (!text.isEmpty()) {
            textBuffer.appendString(textShowOperator(text.toByteString()));
            out.appendString(textBuffer.toByteString());
        }
        return out.toByteString();
    }

    /**
     * Returns the bytes for one glyph. A nonzero transform replaces every glyph with its low byte,
     * the password mask. Symbol and ZapfDingbats base fonts get the character's low byte directly.
     * Other fonts map it through getCharCode and writeCode, and a character that maps to −1 yields
     * no bytes, so the glyph is dropped.
     */
    static PdfKey glyphOperand(FontProvider provider, int fontIndex, char ch, char transform) {
        if (transform > 0) {
            PdfStringBuilder out = new PdfStringBuilder();
            out.appendByte(transform & 255);
            return out.toByteString();
        }
        if (provider == null) {
            return PdfKey.of("");
        }
        PdfFontBase font = provider.getFont(fontIndex);
        if (font == null) {
            return PdfKey.of("");
        }
        PdfKey ff = font.getBaseFontName();
        if (!SYMBOL_FONT.equals(ff) && !ZAPF_DINGBATS_FONT.equals(ff)) {
            PdfStringBuilder out = new PdfStringBuilder();
            int uc = font.getCharCode(ch);
            if (uc != -1) {
                font.writeCode(out, uc);
            }
            return out.toByteString();
        }
        PdfStringBuilder out = new PdfStringBuilder();
        out.appendByte(ch & 255);
        return out.toByteString();
    }

    /**
     * Escapes the bytes into a literal string followed by Tj; empty input gives an empty key, so
     * no empty string is shown.
     */
    private static PdfKey textShowOperator(PdfKey text) {
        if (text.length() == 0) {
            return PdfKey.of("");
        }
        PdfStringBuilder out = new PdfStringBuilder();
        out.appendAscii(FilterChain.escapeString(text.view()));
        out.appendAscii(" Tj\n");
        return out.toByteString();
    }

    /**
     * Writes name, size and Tf only for a non-empty resource name and a positive size; otherwise
     * it returns an empty key and the font already in effect stays.
     */
    private static PdfKey fontSetOperator(FontProvider provider, int font, float size) {
        if (provider == null) {
            return PdfKey.of("");
        }
        PdfKey resource = provider.getFontName(font);
        PdfStringBuilder out = new PdfStringBuilder();
        if (resource != null && resource.length() > 0 && size > 0) {
            out.appendAscii("/");
            out.appendString(resource);
            out.appendAscii(" ");
            FloatFormatter.writeCompactFloat(out, size).appendAscii(" Tf\n");
        }
        return out.toByteString();
    }

    /**
     * A DA size of 0 means auto size; any other value is used as a fixed size.
     */
    static void applyFontSize(float fontSize, LayoutHost host) {
        if (Numbers.isZero(fontSize)) {
            host.setAutoSize(true);
        } else {
            host.setFontSize(fontSize);
        }
    }

    private static PointF addPoints(PointF p1, PointF p2) {
        return new PointF(p1.getX() + p2.getX(), p1.getY() + p2.getY());
    }

    /**
     * Exact float comparison: any difference, however small, writes a Td.
     */
    private static boolean pointsEqual(PointF p1, PointF p2) {
        return p1.getX() == p2.getX() && p1.getY() == p2.getY();
    }

    /**
     * Draws a note icon in rect: a body with a small downward notch at the lower left and three
     * text lines, all painted at once by B* (even-odd fill and stroke) in yellow and black. For a
     * 20×20 rect, r is [0.5 0.5 19.5 19.5] and the body runs from y 4.5 to 19.5. The notch spans x
     * 4.5–8.5 with its tip at (6.5, 0.5), and a step of 3.75 puts the lines at y 15.75, 12 and
     * 8.25, running from x 2.5 to 17.5.
     */
    static PdfKey buildNoteIcon(FloatRect2 rect) {
        PdfStringBuilder out = new PdfStringBuilder();
        out.appendString(colorOperator(DeviceColor.rgb(1, 1, 0), FillOrStroke.FILL));
        out.appendString(colorOperator(DeviceColor.rgb(0, 0, 0), FillOrStroke.STROKE));
        out.appendAscii("1 w\n");
        FloatRect2 r = rect.deflate(0.5f, 0.5f);
        FloatRect2 body = new FloatRect2(r.getLeft(), r.getBottom() + 4.0f, r.getRight(), r.getTop());
        float notchLeft = body.getLeft() + 4.0f;
        float notchRight = notchLeft + 4.0f;
        float notchBottom = body.getBottom();
        float notchTip = notchBottom - 4.0f;
        float notchMid = (notchLeft + notchRight) / 2.0f;
        appendPoint(out, body.getLeft(), body.getBottom()).appendAscii(" m\n");
        appendPoint(out, body.getLeft(), body.getTop()).appendAscii(" l\n");
        appendPoint(out, body.getRight(), body.getTop()).appendAscii(" l\n");
        appendPoint(out, body.getRight(), body.getBottom()).appendAscii(" l\n");
        appendPoint(out, notchRight, notchBottom).appendAscii(" l\n");
        appendPoint(out, notchMid, notchTip).appendAscii(" l\n");
        appendPoint(out, notchLeft, notchBottom).appendAscii(" l\n");
        appendPoint(out, body.getLeft(), body.getBottom()).appendAscii(" l\n");
        float step = (body.getTop() - body.getBottom()) / 4.0f;
        float left = body.getLeft() + 2.0f;
        float right = body.getRight() - 2.0f;
        float y = body.getTop();
        for(int row = 0; row < 3; row++) {
            y -= step;
            appendPoint(out, left, y).appendAscii(" m\n");
            appendPoint(out, right, y).appendAscii(" l\n");
        }
        out.appendAscii("B*\n");
        return out.toByteString();
    }

    /**
     * Writes the components and the operator for the colour space: three for RGB (rg/RG), one for
     * gray (g/G), four for CMYK (k/K). Any other space yields an empty key, and callers test its
     * length to skip painting.
     */
    static PdfKey colorOperator(DeviceColor color, FillOrStroke target) {
        PdfStringBuilder out = new PdfStringBuilder();
        boolean stroke = target == FillOrStroke.STROKE;
        switch(color.colorSpace) {
            case RGB:
                appendFloat(out, color.component1).appendAscii(" ");
                appendFloat(out, color.component2).appendAscii(" ");
                appendFloat(out, color.component3).appendAscii(" ");
                out.appendAscii(stroke ? "RG\n" : "rg\n");
                break;
            case GRAY:
                appendFloat(out, color.component1).appendAscii(" ");
                out.appendAscii(stroke ? "G\n" : "g\n");
                break;
            case CMYK:
                appendFloat(out, color.component1).appendAscii(" ");
                appendFloat(out, color.component2).appendAscii(" ");
                appendFloat(out, color.component3).appendAscii(" ");
                appendFloat(out, color.component4).appendAscii(" ");
                out.appendAscii(stroke ? "K\n" : "k\n");
                break;
            default:
                break;
        }
        return out.toByteString();
    }

    /**
     * Reads BS into a BorderSpec. The defaults are width 1, SOLID and dash (3, 0, 0), returned as
     * they are when dict is null. The first byte of the S name picks the style, and a missing or
     * unmatched name keeps SOLID. BEVELED and INSET double the width, so W 1 becomes 2 and
     * buildBorderStream draws a 1-unit frame plus 1-unit bevels. A D array replaces the dash with
     * its first three integers.
     */
    static BorderSpec readBorderStyle(PdfDictionary dict) {
        float width = 1.0f;
        BorderStyle style = BorderStyle.SOLID;
        DashPattern dash = new DashPattern(3, 0, 0);
        if (dict == null) {
            return new BorderSpec(width, style, dash);
        }
        if (dict.hasKey(BORDER_WIDTH_KEY)) {
            width = dict.getFloat(BORDER_WIDTH_KEY);
        }
        PdfKey styleName = dict.getName(STYLE_KEY);
        switch(styleName != null ? styleName.firstUnsignedByte() : 0) {
            case 83:
                style = BorderStyle.SOLID;
                break;
            case 68:
                style = BorderStyle.DASH;
                break;
            case 66:
                style = BorderStyle.BEVELED;
                width *= 2.0F;
                break;
            case 73:
                style = BorderStyle.INSET;
                width *= 2.0F;
                break;
            case 85:
                style = BorderStyle.UNDERLINE;
                break;
            default:
                break;
        }
        PdfArray array = dict.getArray(DASH_KEY);
        if (array != null) {
            dash = new DashPattern(array.getInt(0), array.getInt(1), array.getInt(2));
        }
        return new BorderSpec(width, style, dash);
    }

    /**
     * Returns border operators for rect, or an empty key for a non-positive width. SOLID fills the
     * ring between rect and rect inset by the width. DASH strokes a dashed path inset by half the
     * width, and UNDERLINE strokes one line half a width above the bottom. BEVELED and INSET fill
     * top-left and bottom-right bands, running from half to full width, in gray 1 and 0.5 or in
     * 0.5 and 0.75, then a colour ring half a width thick. The bands are drawn even when color
     * yields no operator.
     */
    static PdfKey buildBorderStream(FloatRect2 rect, BorderSpec border, DeviceColor color) {
        float width = border.width();
        if (width <= 0) {
            return PdfKey.of("");
        }
        PdfStringBuilder out = new PdfStringBuilder();
        float l = rect.getLeft();
        float b = rect.getBottom();
        float r = rect.getRight();
        float t = rect.getTop();
        float inset = width / 2;
        switch(border.style()) {
            case SOLID:
                {
                    PdfKey fill = colorOperator(color, FillOrStroke.FILL);
                    if (fill.length() > 0) {
                        out.appendString(fill);
                        FloatFormatter.writeRectangle(out, rect).appendAscii(" re\n");
                        // Even-odd fill of the two rectangles leaves only the ring; rect [0 0 100
                        // 20] with width 1 fills between it and [1 1 99 19].
                        FloatFormatter.writeRectangle(out, rect.deflate(width, width)).appendAscii(" re f*\n");
                    }
                    break;
                }
            case DASH:
                {
                    PdfKey stroke = colorOperator(color, FillOrStroke.STROKE);
                    if (stroke.length() > 0) {
                        DashPattern dash = border.dash();
                        out.appendString(stroke);
                        FloatFormatter.writeCompactFloat(out, width).appendAscii(" w [" + dash.on() + " " + dash.off() + "] " + dash.phase() + " d\n");
                        appendPoint(out, l + inset, b + inset).appendAscii(" m\n");
                        appendPoint(out, l + inset, t - inset).appendAscii(" l\n");
                        appendPoint(out, r - inset, t - inset).appendAscii(" l\n");
                        appendPoint(out, r - inset, b + inset).appendAscii(" l\n");
                        appendPoint(out, l + inset, b + inset).appendAscii(" l S\n");
                    }
                    break;
                }
            case BEVELED:
            case INSET:
                {
                    out.appendString(colorOperator(DeviceColor.gray(border.style() == BorderStyle.BEVELED ? 1.0F : 0.5F), FillOrStroke.FILL));
                    appendPoint(out, l + inset, b + inset).appendAscii(" m\n");
                    appendPoint(out, l + inset, t - inset).appendAscii(" l\n");
                    appendPoint(out, r - inset, t - inset).appendAscii(" l\n");
                    appendPoint(out, r - width, t - width).appendAscii(" l\n");
                    appendPoint(out, l + width, t - width).appendAscii(" l\n");
                    appendPoint(out, l + width, b + width).appendAscii(" l f\n");
                    out.appendString(colorOperator(DeviceColor.gray(border.style() == BorderStyle.BEVELED ? 0.5F : 0.75F), FillOrStroke.FILL));
                    appendPoint(out, r - inset, t - inset).appendAscii(" m\n");
                    appendPoint(out, r - inset, b + inset).appendAscii(" l\n");
                    appendPoint(out, l + inset, b + inset).appendAscii(" l\n");
                    appendPoint(out, l + width, b + width).appendAscii(" l\n");
                    appendPoint(out, r - width, b + width).appendAscii(" l\n");
                    appendPoint(out, r - width, t - width).appendAscii(" l f\n");
                    PdfKey fill = colorOperator(color, FillOrStroke.FILL);
                    if (fill.length() > 0) {
                        out.appendString(fill);
                        FloatFormatter.writeRectangle(out, rect).appendAscii(" re\n");
                        FloatFormatter.writeRectangle(out, rect.deflate(inset, inset)).appendAscii(" re f*\n");
                    }
                    break;
                }
            case UNDERLINE:
                {
                    PdfKey stroke = colorOperator(color, FillOrStroke.STROKE);
                    if (stroke.length() > 0) {
                        out.appendString(stroke);
                        FloatFormatter.writeCompactFloat(out, width).appendAscii(" w\n");
                        appendPoint(out, l, b + inset).appendAscii(" m\n");
                        appendPoint(out, r, b + inset).appendAscii(" l S\n");
                    }
                    break;
                }
            default:
                break;
        }
        return out.toByteString();
    }

    /**
     * Uses the annotation's colour array when present, otherwise the given default; an empty array
     * is still passed to ColorFactory.
     */
    static PdfKey colorOperatorFromArray(PdfArray array, DeviceColor color, FillOrStroke target) {
        return colorOperator(array != null ? ColorFactory.fromOperands(array) : color, target);
    }

    /**
     * Closing paint operators: stroke and fill gives b (close, fill nonzero, stroke), stroke only
     * s (close and stroke), fill only f, and neither n (end the path unpainted).
     */
    static String paintOperator(boolean stroke, boolean fill) {
        if (stroke) {
            return fill ? "b" : "s";
        } else {
            return fill ? "f" : "n";
        }
    }

    /**
     * BS W takes precedence; without it the third element of the Border array is used, else 1.
     * Border [0 0 2] gives 2, and a BS without W still falls back to Border.
     */
    static float borderWidth(PdfDictionary annot) {
        PdfDictionary bs = annot.getDictionary(BORDER_STYLE_KEY);
        if (bs != null && bs.hasKey(BORDER_WIDTH_KEY)) {
            return bs.getFloat(BORDER_WIDTH_KEY);
        } else {
            PdfArray border = annot.getArray(BORDER_KEY);
            return border != null && border.size() > 2 ? border.getFloat(2) : 1.0F;
        }
    }

    /**
     * Dash array from BS D when the BS style is D; otherwise the fourth element of a Border array
     * with exactly four elements; otherwise null.
     */
    private static PdfArray borderDashArray(PdfDictionary annot) {
        PdfDictionary bs = annot.getDictionary(BORDER_STYLE_KEY);
        if (bs != null && DASH_KEY.equals(bs.getName(STYLE_KEY))) {
            return bs.getArray(DASH_KEY);
        } else {
            PdfArray border = annot.getArray(BORDER_KEY);
            return border != null && border.size() == 4 ? border.getArray(3) : null;
        }
    }

    /**
     * Writes at most ten dash values in compact form, each followed by a space, with phase 0.
     * Returns an empty key when there is no dash, which callers test before resetting with [] 0 d.
     */
    static PdfKey dashOperator(PdfDictionary annot) {
        PdfArray array = borderDashArray(annot);
        if (array != null && array.size() != 0) {
            int size = Math.min(array.size(), 10);
            PdfStringBuilder out = new PdfStringBuilder();
            out.appendAscii("[");
            for(int i = 0; i < size; ++i) {
                FloatFormatter.writeCompactFloat(out, array.getFloat(i)).appendAscii(" ");
            }
            out.appendAscii("] 0 d\n");
            return out.toByteString();
        } else {
            return PdfKey.of("");
        }
    }

    /**
     * Returns an ExtGState resource dictionary with one entry, GS, matching the /GS gs at the
     * start of each annotation stream. The annotation's CA (default 1) is used for both stroke and
     * fill opacity, AIS is false, and BM is the given blend mode.
     */
    static PdfDictionary buildExtGState(PdfDictionary annot, PdfKey blendMode) {
        PdfDictionary extGState = new PdfDictionary();
        extGState.putAndReturn(TYPE_KEY, new PdfName(PdfKey.of("ExtGState")));
        float opacity = annot.hasKey(OPACITY_KEY) ? annot.getFloat(OPACITY_KEY) : 1.0F;
        extGState.putAndReturn(OPACITY_KEY, new PdfNumber(opacity));
        extGState.putAndReturn(FILL_OPACITY_KEY, new PdfNumber(opacity));
        extGState.putAndReturn(ALPHA_IS_SHAPE_KEY, new PdfBoolean(false));
        extGState.putAndReturn(BLEND_MODE_KEY, new PdfName(blendMode));
        PdfDictionary resources = new PdfDictionary();
        resources.put(PdfKey.of("GS"), extGState);
        return resources;
    }

    /**
     * Resources with ExtGState and Font entries; a null argument leaves its entry out.
     */
    static PdfDictionary buildResources(PdfDictionary extGState, PdfDictionary fontResources) {
        PdfDictionary resources = new PdfDictionary();
        if (extGState != null) {
            resources.put(EXT_GSTATE_KEY, extGState);
        }
        if (fontResources != null) {
            resources.put(PdfKey.of("Font"), fontResources);
        }
        return resources;
    }

    /**
     * Wraps content in a Form XObject with FormType 1, the identity Matrix, the given resources,
     * and a BBox taken from Rect, or from the page rectangle for text markups. The stream becomes
     * a new object and AP N is pointed at it, keeping any other AP entries. An AP that is missing
     * or not a direct dictionary is replaced by a new one.
     */
    static void addAppearanceStream(CoreDocument doc, PdfDictionary annot, PdfKey content, PdfDictionary resources, boolean useMediaRect) {
        PdfDictionary form = new PdfDictionary();
        form.putAndReturn(FORM_TYPE_KEY, new PdfNumber(1));
        form.putAndReturn(TYPE_KEY, new PdfName(PdfKey.of("XObject")));
        form.putAndReturn(SUBTYPE_KEY, new PdfName(PdfKey.of("Form")));
        setMatrixArray(form, MATRIX_KEY, Matrix.IDENTITY);
        var bbox = useMediaRect ? AnnotationModel.pageRect(annot) : annot.getRectangle(RECT_KEY);
        setRectArray(form, BBOX_KEY, bbox);
        form.put(RESOURCES_KEY, resources);
        PdfStream stream = new PdfStream(content.toBytes(), form);
        int objectNumber = doc.getObjectStore().addNew(stream);
        PdfObject existing = annot.getDirectValue(APPEARANCE_KEY);
        PdfDictionary appearance = existing != null ? existing.asDictionary() : null;
        if (appearance == null) {
            appearance = new PdfDictionary();
            annot.put(APPEARANCE_KEY, appearance);
        }
        appearance.putAndReturn(NORMAL_APPEARANCE_KEY, new PdfReference(doc.getObjectStore(), objectNumber));
    }

    /**
     * Shortcut for routines that need only the GS state: the resources hold just the ExtGState
     * with the given blend mode.
     */
    static void addAppearanceStream(CoreDocument doc, PdfDictionary annot, PdfStringBuilder content, PdfKey blend, boolean useMediaRect) {
        PdfDictionary resources = buildResources(buildExtGState(annot, blend), null);
        addAppearanceStream(doc, annot, content.toByteString(), resources, useMediaRect);
    }

    static PdfStringBuilder appendFloat(PdfStringBuilder out, float value) {
        return FloatFormatter.writeFloat(out, value);
    }

    static PdfStringBuilder appendPoint(PdfStringBuilder out, float x, float y) {
        return FloatFormatter.writeSize(out, new PointF(x, y));
    }

    /**
     * Writes a cubic Bézier c operator: two control points followed by the end point.
     */
    static void appendCurveTo(PdfStringBuilder out, float x1, float y1, float x2, float y2, float x3, float y3) {
        appendFloat(out, x1).appendAscii(" ");
        appendFloat(out, y1).appendAscii(" ");
        appendFloat(out, x2).appendAscii(" ");
        appendFloat(out, y2).appendAscii(" ");
        appendFloat(out, x3).appendAscii(" ");
        appendFloat(out, y3).appendAscii(" c\n");
    }

    /**
     * Stores rect as [left bottom right top], the PDF rectangle order, replacing any existing
     * value under key.
     */
    static void setRectArray(PdfDictionary dict, PdfKey key, FloatRect2 rect) {
        PdfArray array = new PdfArray();
        array.add(new PdfNumber(rect.getLeft()));
        array.add(new PdfNumber(rect.getBottom()));
        array.add(new PdfNumber(rect.getRight()));
        array.add(new PdfNumber(rect.getTop()));
        dict.put(key, array);
    }

    /**
     * Stores the matrix in PDF order [a b c d e f]: scale x, skew y, skew x, scale y, then the x
     * and y translation.
     */
    static void setMatrixArray(PdfDictionary dict, PdfKey key, Matrix matrix) {
        PdfArray array = new PdfArray();
        array.add(new PdfNumber(matrix.getScaleX()));
        array.add(new PdfNumber(matrix.getSkewY()));
        array.add(new PdfNumber(matrix.getSkewX()));
        array.add(new PdfNumber(matrix.getScaleY()));
        array.add(new PdfNumber(matrix.getTranslateX()));
        array.add(new PdfNumber(matrix.getTranslateY()));
        dict.put(key, array);
    }
}
