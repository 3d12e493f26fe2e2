/*
 * Builds PDF appearance content streams for annotations: line endings, cloud-edged squares and
 * circles, fixed-size note icons, FreeText boxes with wrapped text and a callout line, and outside
 * captions for leader lines, plus the rectangle and rotation geometry they depend on. Each appear
 * method reads entries from the annotation dictionary and works out the geometry. It then appends
 * path and color operators to a PdfStringBuilder through moveTo, lineTo, curveTo and drawEllipse,
 * and hands the stream to AnnotationAppearances2.addAppearanceStream. Some paths change the
 * document as they go: the square/circle path writes /RD, the note path rewrites /Rect, and the
 * FreeText path may add /DR, /Font and font objects to the form. A false result means the
 * rectangle, form or font could not be set up.
 */
package com.daldevo.it.pdf;

import static com.daldevo.it.pdf.AnnotationAppearances2.FillOrStroke.FILL;
import static com.daldevo.it.pdf.AnnotationAppearances2.FillOrStroke.STROKE;
import static com.daldevo.it.pdf.AnnotationAppearances2.appendFloat;
import static com.daldevo.it.pdf.PdfKey.of;
import static java.lang.Math.PI;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.hypot;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.sin;
import static java.lang.Math.toRadians;

import com.daldevo.it.pdf.AnnotationAppearances2.BorderSpec;
import com.daldevo.it.pdf.AnnotationAppearances2.TextAppearance;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class AnnotationAppearances {

    /**
     * Names read from or written to annotation, form, font and appearance dictionaries. COLOR_KEY
     * and CLOUD_STYLE hold the same name, but one is used as a key and the other as the /S value
     * inside /BE.
     */
    private static final PdfKey RECT_KEY = of("Rect");
    private static final PdfKey COLOR_KEY = of("C");
    private static final PdfKey INTERIOR_COLOR_KEY = of("IC");
    private static final PdfKey BORDER_STYLE_KEY = of("BS");
    private static final PdfKey BORDER_EFFECT_KEY = of("BE");
    private static final PdfKey STYLE_KEY = of("S");
    private static final PdfKey INTENSITY_KEY = of("I");
    private static final PdfKey RECT_DIFFERENCE_KEY = of("RD");
    private static final PdfKey CALLOUT_LINE_KEY = of("CL");
    private static final PdfKey LINE_ENDINGS_KEY = of("LE");
    private static final PdfKey IT_KEY = of("IT");
    private static final PdfKey QUADDING_KEY = of("Q");
    private static final PdfKey ICON_NAME_KEY = of("Name");
    private static final PdfKey ROTATE_KEY = of("Rotate");
    private static final PdfKey CONTENTS_KEY = of("Contents");
    private static final PdfKey ACRO_FORM_KEY = of("AcroForm");
    private static final PdfKey RESOURCES_KEY = of("DR");
    private static final PdfKey FONT_KEY = of("Font");
    private static final PdfKey TYPE_KEY = of("Type");
    private static final PdfKey SUBTYPE_KEY = of("Subtype");
    private static final PdfKey BASE_FONT_KEY = of("BaseFont");
    private static final PdfKey ENCODING_KEY = of("Encoding");
    private static final PdfKey CAPTION_KEY = of("Cap");
    private static final PdfKey CAPTION_POSITION_KEY = of("CP");
    private static final PdfKey CALLOUT_OFFSET_KEY = of("CO");
    private static final PdfKey NORMAL_STATE = of("Normal");
    private static final PdfKey CLOUD_STYLE = of("C");
    private static final PdfKey TOP_CAPTION = of("Top");
    private static final PdfKey TYPEWRITER_INTENT = of("FreeTextTypeWriter");
    private static final PdfKey HELVETICA_RESOURCE = of("Helv");
    /**
     * Public so other code can set the FreeText text inset. When it is absent, appearFreeText uses
     * 2 points inside the border.
     */
    public static final PdfKey PADDING_KEY = of("JUXPDF_Padding");

    /** Line-ending size: three times the border width plus three points. */
    public static float lineEndingSize(float borderWidth)
    {
        // Negative widths are clamped to 0 first. Width 1 gives 6 and width -4 gives 3, so every
        // drawn ending is at least 3 points across.
        return 3 * max(borderWidth, 0) + 3;
    }

    /** Whether {@code style} draws an ending at one end. */
    static boolean isLineEndingStyle(PdfKey style)
    {
        // nameToString turns null into "", so a null style falls to the default and counts as no
        // ending.
        return switch (nameToString(style))
        {
            case "OpenArrow", "ClosedArrow", "ROpenArrow", "RClosedArrow", "Circle", "Square", "Diamond", "Butt", "Slash" ->
                    true;
            default -> false;
        };
    }

    /**
     * Append the drawing ops for one line ending with the tip at
     * ({@code x, y}) and the outward unit direction ({@code dx, dy}).
     */
    static void drawLineEnding(PdfStringBuilder stream, PdfKey style,
            float x, float y, float dx, float dy, float borderWidth, boolean fill)
    {
        if (!isLineEndingStyle(style))
        {
            return;
        }
        // (px, py) is the unit direction turned a quarter turn counterclockwise. Every shape is
        // laid out along the direction and this perpendicular, so endings follow the line at any
        // angle.
        float size = lineEndingSize(borderWidth);
        float half = size / 2;
        float px = -dy;
        float py = dx;
        // barbHalf is how far each arrow barb reaches to either side, measured at the point one
        // full size back from the tip.
        float barbHalf = size * 0.57735F;
        // "b" closes, fills and strokes, and "s" closes and strokes only. The closed shapes follow
        // the caller's fill flag.
        String finish = fill ? "b\n" : "s\n";
        switch (nameToString(style))
        {
            case "Square" ->
            {
                // The square is centred on the tip, with sides of length size along and across the
                // line. Direction (1,0), size 6 and tip (10,10) give corners (13,13), (7,13),
                // (7,7) and (13,7).
                moveTo(stream, x + (dx + px) * half, y + (dy + py) * half);
                lineTo(stream, x + (-dx + px) * half, y + (-dy + py) * half);
                lineTo(stream, x + (-dx - px) * half, y + (-dy - py) * half);
                lineTo(stream, x + (dx - px) * half, y + (dy - py) * half);
                stream.appendAscii(finish);
            }
            case "Circle" ->
            {
                // A circle does not depend on direction, so an axis-aligned box of side size
                // around the tip is enough.
                drawEllipse(stream, new FloatRect2(x - half, y - half, x + half, y + half));
                stream.appendAscii(finish);
            }
            case "Diamond" ->
            {
                // The diamond's four vertices sit half a size from the tip, along and across the
                // line.
                moveTo(stream, x + dx * half, y + dy * half);
                lineTo(stream, x + px * half, y + py * half);
                lineTo(stream, x - dx * half, y - dy * half);
                lineTo(stream, x - px * half, y - py * half);
                stream.appendAscii(finish);
            }
            case "OpenArrow", "ClosedArrow" ->
            {
                // The barb base sits one size back from the tip, against the direction. The open
                // arrow ends with "S", leaving the two barbs as an unclosed, unfilled stroke
                // whatever the fill flag is.
                float ox = x - dx * size;
                float oy = y - dy * size;
                moveTo(stream, ox + px * barbHalf, oy + py * barbHalf);
                lineTo(stream, x, y);
                lineTo(stream, ox - px * barbHalf, oy - py * barbHalf);
                stream.appendAscii("OpenArrow".equals(nameToString(style)) ? "S\n" : finish);
            }
            case "ROpenArrow", "RClosedArrow" ->
            {
                // For the reversed arrows the base lies one size beyond the tip along the
                // direction, so the point aims back into the line.
                float ox = x + dx * size;
                float oy = y + dy * size;
                moveTo(stream, ox + px * barbHalf, oy + py * barbHalf);
                lineTo(stream, x, y);
                lineTo(stream, ox - px * barbHalf, oy - py * barbHalf);
                stream.appendAscii("ROpenArrow".equals(nameToString(style)) ? "S\n" : finish);
            }
            case "Butt" ->
            {
                // The butt is a single bar, one size long, across the line through the tip.
                moveTo(stream, x + px * half, y + py * half);
                lineTo(stream, x - px * half, y - py * half);
                stream.appendAscii("S\n");
            }
            case "Slash" ->
            {
                // The slash is the perpendicular turned by -30 degrees, so the bar leans instead
                // of sitting square to the line.
                double angle = toRadians(-30);
                float sx = (float) (px * cos(angle) - py * sin(angle));
                float sy = (float) (px * sin(angle) + py * cos(angle));
                moveTo(stream, x + sx * half, y + sy * half);
                lineTo(stream, x - sx * half, y - sy * half);
                stream.appendAscii("S\n");
            }
            default ->
            {
                return;
            }
            }
    }

    /** Bounds of one line ending plus the stroke's own half-width. */
    static FloatRect2 lineEndingBounds(PdfKey style, float x, float y, float borderWidth)
    {
        // The box covers the ending plus one border width. OpenArrow at width 2 gives extent 9 + 2
        // = 11, a 22 by 22 box around the tip. With no ending style, only half the stroke width
        // sticks out past the point.
        float extent = isLineEndingStyle(style) ? lineEndingSize(borderWidth) + borderWidth : borderWidth / 2;
        return new FloatRect2(x - extent, y - extent, x + extent, y + extent);
    }

    /** The {@code /LE} style pair, defaulting to "None". */
    static PdfKey[] getLineEndingStyles(PdfDictionary annot)
    {
        // Both slots start as None. Only the first two /LE entries are read, and an entry that is
        // missing or not a name keeps None.
        PdfKey none = of("None");
        PdfKey[] styles =
        { none, none };
        PdfArray array = annot.getArray(LINE_ENDINGS_KEY);
        if (array != null)
        {
            for (int i = 0; i < 2 && i < array.size(); i++)
            {
                PdfObject object = array.get(i);
                if (object != null && object.isName())
                {
                    styles[i] = object.getBytes();
                }
            }
        }
        return styles;
    }

    /** Draw a line ending pointing along the ({@code x1,y1}) -> ({@code x2,y2}) direction. */
    static void drawLineEndingAt(PdfStringBuilder stream, PdfKey style,
            float x1, float y1, float x2, float y2, float borderWidth, boolean fill)
    {
        // The direction runs from the first point to the second, and the ending is drawn at the
        // second point. Coincident points give no direction, so nothing is drawn.
        float dx = x2 - x1;
        float dy = y2 - y1;
        float length = (float) hypot(dx, dy);
        if (length <= 0)
        {
            return;
        }
        drawLineEnding(stream, style, x2, y2, dx / length, dy / length, borderWidth, fill);
    }


    /** The cloud effect intensity, or 0 when {@code /BE} isn't a cloud. */
    public static float getCloudIntensity(PdfDictionary annot)
    {
        // Anything other than a /BE dictionary with /S /C means there is no cloud. A result of 0
        // is what callers test to choose plain outlines.
        PdfDictionary effect = annot.getDictionary(BORDER_EFFECT_KEY);
        if (effect == null || !CLOUD_STYLE.equals(effect.getName(STYLE_KEY)))
        {
            return 0;
        }
        // A missing or non-positive /I becomes 1, and values above 2 are capped. /I 0.5 stays 0.5,
        // /I 3 becomes 2, and /I 0 becomes 1.
        float intensity = effect.hasKey(INTENSITY_KEY) ? effect.getFloat(INTENSITY_KEY) : 0;
        if (intensity <= 0)
        {
            intensity = 1;
        }
        return min(intensity, 2);
    }

    /** Maximum bulge radius of a cloud edge. */
    static float cloudRadius(float intensity)
    {
        // The floor of 2 keeps bulges visible at low intensity. Intensity 1 gives 5, and intensity
        // 0.2 gives 2 rather than 1.
        return max(2, 5 * intensity);
    }

    /** How far the cloud can bulge beyond the plain outline. */
    static float getCloudPadding(float intensity, float borderWidth)
    {
        // Example: intensity 1 with border width 2 gives 5 + 1 = 6 points of padding on each side.
        return cloudRadius(intensity) + max(borderWidth, 0) / 2;
    }

    /** Draw {@code points} (in order) as a cloud to the current path. */
    static void drawCloudOutline(PdfStringBuilder stream, List<PointF> points, float intensity)
    {
        // Fewer than three points enclose no area, so nothing is drawn and no path is started.
        int corners = points.size();
        if (corners < 3)
        {
            return;
        }
        double perimeter = 0;
        double shoelace = 0;
        // One pass sums the perimeter and the shoelace term, which is twice the signed area. A
        // non-negative sum means counterclockwise order, and that decides which side of each chord
        // counts as outward.
        for (int i = 0; i < corners; i++)
        {
            PointF a = points.get(i);
            PointF b = points.get((i + 1) % corners);
            perimeter += hypot(b.getX() - a.getX(), b.getY() - a.getY());
            shoelace += (double) a.getX() * b.getY() - (double) b.getX() * a.getY();
        }
        if (perimeter <= 0)
        {
            return;
        }
        boolean outward = shoelace >= 0;
        // Chords are about one bulge diameter long, with at least 4 of them. A 100 by 50 rectangle
        // (perimeter 300) at intensity 1 gives round(300 / 10) = 30 segments, each 10 long.
        int segments = max(4, (int) Math.round(perimeter / (2 * cloudRadius(intensity))));
        double step = perimeter / segments;
        List<PointF> arcPoints = new ArrayList<>(segments);
        int edge = 0;
        double walked = 0;
        // Each target distance is larger than the last, so edge and walked carry over between
        // iterations and each edge is stepped past once. The edge >= corners - 1 test stops on the
        // closing edge so rounding cannot run past the end, and the fraction clamp keeps each
        // point on its edge.
        for (int i = 0; i < segments; i++)
        {
            double targetDistance = i * step;
            PointF a;
            PointF b;
            double edgeLength;
            while (true)
            {
                a = points.get(edge % corners);
                b = points.get((edge + 1) % corners);
                edgeLength = hypot(b.getX() - a.getX(), b.getY() - a.getY());
                if (targetDistance <= walked + edgeLength || edge >= corners - 1)
                {
                    break;
                }
                walked += edgeLength;
                edge++;
            }
            double fraction = edgeLength > 0 ? (targetDistance - walked) / edgeLength : 0;
            fraction = max(0, min(1, fraction));
            arcPoints.add(new PointF((float) (a.getX() + (b.getX() - a.getX()) * fraction),
                    (float) (a.getY() + (b.getY() - a.getY()) * fraction)));
        }

        // Each arc joins one sample point to the next, and the last one wraps back to the first,
        // which closes the loop.
        moveTo(stream, arcPoints.get(0).getX(), arcPoints.get(0).getY());
        for (int i = 0; i < segments; i++)
        {
            PointF a = arcPoints.get(i);
            PointF b = arcPoints.get((i + 1) % segments);
            float ex = b.getX() - a.getX();
            float ey = b.getY() - a.getY();
            float length = (float) hypot(ex, ey);
            if (length <= 0)
            {
                continue;
            }
            float ux = ex / length;
            float uy = ey / length;
            // (uy, -ux) is the right-hand normal of the chord. On a counterclockwise polygon that
            // side faces outside, so the sign flips only for clockwise input. Example: a bottom
            // edge running +x has its normal pointing (0, -1), downwards.
            float vx = outward ? uy : -uy;
            float vy = outward ? -ux : ux;
            // The apex sits half a chord out from the midpoint, giving a roughly semicircular
            // bump. Two cubic curves, each with handles 0.5523 of that distance, carry the path
            // from a to the apex and on to b.
            float bulge = length / 2;
            float midX = (a.getX() + b.getX()) / 2;
            float midY = (a.getY() + b.getY()) / 2;
            float mx = midX + vx * bulge;
            float my = midY + vy * bulge;
            float handle = bulge * 0.5523F;
            curveTo(stream, a.getX() + vx * handle, a.getY() + vy * handle,
                    mx - ux * handle, my - uy * handle, mx, my);
            curveTo(stream, mx + ux * handle, my + uy * handle,
                    b.getX() + vx * handle, b.getY() + vy * handle,
                    b.getX(), b.getY());
        }
        // Only "h" is written to close the path. The caller chooses fill, stroke or both.
        stream.appendAscii("h\n");
    }

    /** The four corners of {@code rect} in polygon order. */
    static List<PointF> rectToPoints(FloatRect2 rect)
    {
        // The order is bottom-left, bottom-right, top-right, top-left. For a rectangle with
        // positive size this runs counterclockwise, so drawCloudOutline bulges outward.
        List<PointF> corners = new ArrayList<>(4);
        corners.add(new PointF(rect.getLeft(), rect.getBottom()));
        corners.add(new PointF(rect.getRight(), rect.getBottom()));
        corners.add(new PointF(rect.getRight(), rect.getTop()));
        corners.add(new PointF(rect.getLeft(), rect.getTop()));
        return corners;
    }

    /** Flattened 72-point ellipse inscribed in {@code rect}. */
    static List<PointF> ellipseToPoints(FloatRect2 rect)
    {
        // 72 samples step 5 degrees counterclockwise from the rightmost point, which gives the
        // cloud walker a polygon that closely follows the ellipse.
        final int n = 72;
        float cx = (rect.getLeft() + rect.getRight()) / 2;
        float cy = (rect.getBottom() + rect.getTop()) / 2;
        float rx = rect.getWidth() / 2;
        float ry = rect.getHeight() / 2;
        List<PointF> points = new ArrayList<>(n);
        for (int i = 0; i < n; i++)
        {
            double angle = 2 * PI * i / n;
            points.add(new PointF((float) (cx + rx * cos(angle)), (float) (cy + ry * sin(angle))));
        }
        return points;
    }

    /** Square or circle, cloudy when {@code /BE} says so; false when the rect is too small for the cloud. */
    static boolean appearSquareOrCircle(CoreDocument document, PdfDictionary annot, boolean circle)
    {
        // With intensity 0 the shape still goes through drawCloudOutline, at the floor radius of
        // 2. Width 1 then gives padding 2.5, so even a plain square gets small scallops.
        float intensity = getCloudIntensity(annot);
        float borderWidth = AnnotationAppearances2.borderWidth(annot);

        FloatRect2 rect = annot.getRectangle(RECT_KEY).normalize();
        float pad = getCloudPadding(intensity, borderWidth);
        // The rectangle must be larger than twice the padding in both directions. Intensity 1 with
        // width 1 needs more than 11 by 11. Returning false here leaves /RD and the appearance
        // untouched.
        if (rect.getWidth() <= 2 * pad || rect.getHeight() <= 2 * pad)
        {
            return false;
        }
        // The outline is inset by the padding so the bulges stay inside /Rect. /RD records that
        // same inset on all four sides.
        FloatRect2 outline = rect.deflate(pad, pad);
        PdfArray rectDifferences = new PdfArray();
        for (int i = 0; i < 4; i++)
        {
            rectDifferences.add(new PdfNumber(pad));
        }
        annot.put(RECT_DIFFERENCE_KEY, rectDifferences);

        PdfStringBuilder stream = new PdfStringBuilder();
        stream.appendAscii("/GS gs ");
        PdfArray interiorColor = annot.getArray(INTERIOR_COLOR_KEY);
        // A missing /IC gives a transparent fill, and a missing /C gives black for the stroke.
        stream.appendString(AnnotationAppearances2.colorOperatorFromArray(interiorColor,
                DeviceColor.transparent(), FILL));

        stream.appendString(AnnotationAppearances2.colorOperatorFromArray(annot.getArray(COLOR_KEY),
                DeviceColor.rgb(0, 0, 0), STROKE));

        // A zero or negative width writes no width or dash operators, and the shape is not
        // stroked.
        boolean visible = borderWidth > 0;
        if (visible)
        {
            appendFloat(stream, borderWidth).appendAscii(" w 1 j ");
            stream.appendString(AnnotationAppearances2.dashOperator(annot));
        }
        // The BBox pads by the cloud radius, with the path inset to match.
        drawCloudOutline(stream, circle ? ellipseToPoints(outline)
                : rectToPoints(outline), intensity);
        // The paint operator depends on whether a stroke is visible and whether /IC holds any
        // components.
        stream.appendAscii(AnnotationAppearances2.paintOperator(visible, interiorColor != null && interiorColor.size() != 0))
                .appendAscii("\n");
        AnnotationAppearances2.addAppearanceStream(document, annot, stream, NORMAL_STATE, false);
        return true;
    }

    static boolean appearNote(CoreDocument document, PdfDictionary annot)
    {
        // /Rect is replaced by a 20 by 20 box anchored at the old top-left corner, whatever size
        // the annotation had before.
        FloatRect2 rect = annot.getRectangle(RECT_KEY).normalize();

        // always the fixed sticky-note size at the top-left anchor.
        final float size = 20;
        FloatRect2 icon = new FloatRect2(rect.getLeft(), rect.getTop() - size,
                rect.getLeft() + size, rect.getTop());
        AnnotationAppearances2.setRectArray(annot, RECT_KEY, icon);

        // The icon body is filled with /C, or yellow when /C is missing or empty. Outlines are set
        // to black a few steps later.
        DeviceColor color = colorOrDefault(annot.getArray(COLOR_KEY),
                DeviceColor.rgb(1, 1, 0));
        PdfKey iconName = annot.getName(ICON_NAME_KEY);
        String name = iconName == null ? "Note" : nameToString(iconName);

        PdfStringBuilder stream = new PdfStringBuilder();
        stream.appendAscii("/GS gs\n");
        // Icon paths are in local coordinates, translated to the icon's corner.
        stream.appendAscii("q 1 0 0 1 ");
        appendFloat(stream, icon.getLeft()).appendAscii(" ");
        appendFloat(stream, icon.getBottom()).appendAscii(" cm\n");
        stream.appendString(AnnotationAppearances2.colorOperator(color, FILL));
        // Black stroke, width 1, round joins and round caps are shared by every icon. Icons that
        // widen the line set it back to 1 afterwards.
        stream.appendAscii("0 G 1 w 1 j 1 J\n");

        switch (name)
        {
        case "Comment" -> drawCommentIcon(stream);
        case "Key" -> drawKeyIcon(stream);
        case "Help" -> drawHelpIcon(stream);
        case "Insert" -> drawInsertIcon(stream);
        case "Paragraph" -> drawParagraphIcon(stream);
        case "NewParagraph" -> drawNewParagraphIcon(stream);
        // Any other or absent /Name, including "Note", gets the buildNoteIcon drawing in the same
        // 20×20 space.
        default -> stream.appendString(AnnotationAppearances2.buildNoteIcon(new FloatRect2(0, 0, size, size)));
        }
        stream.appendAscii("Q\n");

        AnnotationAppearances2.addAppearanceStream(document, annot, stream, NORMAL_STATE, false);
        return true;
    }

    /** 18x18 speech bubble with three text lines. */
    private static void drawCommentIcon(PdfStringBuilder stream)
    {
        // The body is a rounded rectangle from (1.5, 5.5) to (18.5, 18.5) with corner radius 2.5.
        // A tail dips to (3.5, 1.5) between x 5 and 9.5 on the bottom edge, and k is the curve
        // handle offset for the corners.
        float l = 1.5F, b = 5.5F, r = 18.5F, t = 18.5F, radius = 2.5F, k = radius * 0.5523F;
        moveTo(stream, l + radius, b);
        lineTo(stream, 5, b);
        lineTo(stream, 3.5F, 1.5F);
        lineTo(stream, 9.5F, b);
        lineTo(stream, r - radius, b);
        curveTo(stream, r - radius + k, b, r, b + radius - k, r, b + radius);
        lineTo(stream, r, t - radius);
        curveTo(stream, r, t - radius + k, r - radius + k, t, r - radius, t);
        lineTo(stream, l + radius, t);
        curveTo(stream, l + radius - k, t, l, t - radius + k, l, t - radius);
        lineTo(stream, l, b + radius);
        curveTo(stream, l, b + radius - k, l + radius - k, b, l + radius, b);
        stream.appendAscii("b\n");
        // Three stroked text lines run across the bubble. The bottom one, at y 9, stops at 11.5
        // instead of 15.5.
        for (float y : new float[]
        { 15, 12, 9 })
        {
            moveTo(stream, 4.5F, y);
            lineTo(stream, y == 9 ? 11.5F : 15.5F, y);
        }
        stream.appendAscii("S\n");
    }

    /** Key: ring plus diagonal shaft with two teeth. */
    private static void drawKeyIcon(PdfStringBuilder stream)
    {
        // The outer ring is filled and stroked, and the inner circle is only stroked. Width 2.5 is
        // then set for the shaft and teeth and set back to 1.
        drawEllipse(stream, new FloatRect2(1.5F, 10.5F, 9.5F, 18.5F));
        stream.appendAscii("b\n");
        drawEllipse(stream, new FloatRect2(4.2F, 13.2F, 6.8F, 15.8F));
        stream.appendAscii("S\n");
        stream.appendAscii("2.5 w\n");
        moveTo(stream, 8.2F, 11.8F);
        lineTo(stream, 17.5F, 2.5F);
        moveTo(stream, 14.2F, 5.8F);
        lineTo(stream, 16.6F, 8.2F);
        moveTo(stream, 11.8F, 8.2F);
        lineTo(stream, 13.6F, 10);
        stream.appendAscii("S\n1 w\n");
    }

    /** Help question mark: circle, question mark, dot. */
    private static void drawHelpIcon(PdfStringBuilder stream)
    {
        // The question mark is stroked at width 2. The fill then switches to black ("0 g") so the
        // dot below it is solid.
        drawEllipse(stream, new FloatRect2(1.5F, 1.5F, 18.5F, 18.5F));
        stream.appendAscii("b\n");
        stream.appendAscii("2 w\n");
        moveTo(stream, 6.8F, 12.6F);
        curveTo(stream, 6.8F, 16.4F, 13.2F, 16.4F, 13.2F, 12.6F);
        curveTo(stream, 13.2F, 10.2F, 10, 10.2F, 10, 7.6F);
        stream.appendAscii("S\n1 w\n0 g\n");
        drawEllipse(stream, new FloatRect2(8.9F, 3.6F, 11.1F, 5.8F));
        stream.appendAscii("f\n");
    }

    /** Insert caret. */
    private static void drawInsertIcon(PdfStringBuilder stream)
    {
        // A four-point arrowhead with a notch at (10, 7.5), closed, filled and stroked.
        moveTo(stream, 1.5F, 2);
        lineTo(stream, 10, 18.5F);
        lineTo(stream, 18.5F, 2);
        lineTo(stream, 10, 7.5F);
        stream.appendAscii("b\n");
    }

    /** Paragraph mark: two stems and the top hook. */
    private static void drawParagraphIcon(PdfStringBuilder stream)
    {
        // The filled bowl joins the stem at x 11. Both stems and the top bar are then stroked at
        // width 2.
        moveTo(stream, 11, 18.5F);
        lineTo(stream, 8.5F, 18.5F);
        curveTo(stream, 3.5F, 18.5F, 3.5F, 10, 8.5F, 10);
        lineTo(stream, 11, 10);
        stream.appendAscii("b\n2 w\n");
        moveTo(stream, 11, 18.5F);
        lineTo(stream, 11, 1.5F);
        moveTo(stream, 15, 18.5F);
        lineTo(stream, 15, 1.5F);
        moveTo(stream, 11, 18.5F);
        lineTo(stream, 16.5F, 18.5F);
        stream.appendAscii("S\n1 w\n");
    }

    private static void drawNewParagraphIcon(PdfStringBuilder stream)
    {
        // Triangle above the letters "NP".
        moveTo(stream, 10, 19);
        lineTo(stream, 3.5F, 11);
        lineTo(stream, 16.5F, 11);
        stream.appendAscii("b\n1.5 w\n");
        // N and P are stroked at width 1.5 under the filled triangle, and the width goes back to 1
        // at the end.
        moveTo(stream, 3, 1.5F);
        lineTo(stream, 3, 8.5F);
        lineTo(stream, 8, 1.5F);
        lineTo(stream, 8, 8.5F);
        moveTo(stream, 11, 1.5F);
        lineTo(stream, 11, 8.5F);
        lineTo(stream, 14, 8.5F);
        curveTo(stream, 17.5F, 8.5F, 17.5F, 5, 14, 5);
        lineTo(stream, 11, 5);
        stream.appendAscii("S\n1 w\n");
    }

    /**
     * FreeText appearance: background, border, text, callout line.
     */
    static boolean appearFreeText(CoreDocument document, PdfDictionary annot)
    {
        // Setup order matters. Form defaults, /DR and /Font must exist before a font resource can
        // be found or created, and the font must load before layout. Each early false leaves the
        // annotation without a new appearance.
        PdfDictionary root = document.getRootDictionary();
        if (root == null)
        {
            return false;
        }
        PdfDictionary acroForm = root.getDictionary(ACRO_FORM_KEY);
        if (acroForm == null)
        {
            // When the catalog has no /AcroForm, a default one is created so the /DA defaults and
            // font resources have somewhere to live.
            acroForm = AcroForm.createDefaultAppearance(document);
            if (acroForm == null)
            {
                return false;
            }
        }
        PdfDictionary formFonts = acroForm.getDictionary(RESOURCES_KEY);
        if (formFonts == null)
        {
            // No /DR yet: add an empty one.
            formFonts = new PdfDictionary();
            acroForm.put(RESOURCES_KEY, formFonts);
        }
        PdfDictionary fontResources = formFonts.getDictionary(FONT_KEY);
        if (fontResources == null)
        {
            fontResources = new PdfDictionary();
            formFonts.put(FONT_KEY, fontResources);
        }
        // The annotation's /DA is used, falling back to the form's. If neither can be read,
        // Helvetica under the Helv resource at 12 points in black is used.
        TextAppearance daParts = AnnotationAppearances2.readDefaultAppearance(annot, acroForm);
        if (daParts == null)
        {
            daParts = new TextAppearance(HELVETICA_RESOURCE, 12, DeviceColor.rgb(0, 0, 0));
        }

        PdfKey daFont = daParts.fontName();
        // This may add a Type1 font object to the form's /DR /Font and reuse it. The text is laid
        // out with the loaded font.
        PdfDictionary daFontDict = ensureFontResource(document, fontResources, daFont);
        PdfResourceCache fonts = PdfResourceCache.forDocument(document);
        PdfFontBase font = fonts != null ? fonts.loadFont(daFontDict) : null;
        if (font == null)
        {
            return false;
        }
        // The border and callout colors come from the stroke-color operators in /DA. If /DA has
        // none, the text color from daParts is used instead.
        DefaultAppearance da = new DefaultAppearance(annot, acroForm);
        DeviceColor annotFontColor = parseColorOperators(da.getValue());
        if (annotFontColor == null)
        {
            annotFontColor = daParts.color();
        }

        PdfDictionary bsDict = annot.getDictionary(BORDER_STYLE_KEY);
        BorderSpec border = AnnotationAppearances2.readBorderStyle(bsDict);
        // A typewriter FreeText without /BS gets a border width of 0, keeping the style and dash
        // it was read with.
        if (bsDict == null && TYPEWRITER_INTENT.equals(annot.getName(IT_KEY)))
        {
            border = new BorderSpec(0, border.style(), border.dash());
        }
        float borderPad = max(0, border.width());
        float intensity = getCloudIntensity(annot);
        // The content box is /Rect minus the /RD insets. The device box is the unrotated box that
        // the rotation matrix will turn to fill it.
        FloatRect2 actual = insetRect(annot.getRectangle(RECT_KEY).normalize(),
                annot.getArray(RECT_DIFFERENCE_KEY));
        int fontRotation = getRotation(annot);
        FloatRect2 device = rotatedBounds(actual, fontRotation);

        PdfStringBuilder stream = new PdfStringBuilder();
        stream.appendAscii("/GS gs\n");
        // Example: /Rotate 90 on a 100 by 40 rect gives a 40 by 100 device box with the same
        // centre. It is drawn under a rotation, so the result fills the rect.
        boolean rotated = fontRotation % 360 != 0;

        if (rotated)
        {
            // Draw the unrotated box under a rotation about the rect's center.
            stream.appendAscii("q ");
            FloatFormatter.writeMatrix(stream, rotationMatrix(actual, fontRotation)).appendAscii(" cm\n");
        }
        // The cloud path is inset by the cloud padding. If that leaves no width or height, the
        // plain rectangle is used instead.
        FloatRect2 cloudInner = intensity > 0 ? device.deflate(
                getCloudPadding(intensity, borderPad),
                getCloudPadding(intensity, borderPad)) : null;
        if (cloudInner != null && (cloudInner.getWidth() <= 0 || cloudInner.getHeight() <= 0))
        {
            cloudInner = null;
        }
        // For FreeText, /C is the background fill. The plain background is inset by half the
        // border width so it ends under the middle of the stroke.
        PdfArray bg = annot.getArray(COLOR_KEY);
        if (bg != null && bg.size() > 0)
        {
            stream.appendAscii("q\n").appendString(AnnotationAppearances2.colorOperator(ColorFactory.fromOperands(bg),
                    FILL));
            if (cloudInner != null)
            {
                drawCloudOutline(stream, rectToPoints(cloudInner), intensity);
                stream.appendAscii("f\nQ\n");
            } else
            {
                FloatFormatter.writeRectangle(stream, device.deflate(borderPad / 2, borderPad / 2))
                        .appendAscii(" re f\nQ\n");
            }
        }
        // Border width zero draws no border. A cloud is stroked in the /DA stroke color, and other
        // styles come from buildBorderStream, which may return nothing.
        if (borderPad > 0)
        {
            if (cloudInner != null)
            {
                stream.appendAscii("q\n").appendString(AnnotationAppearances2.colorOperator(annotFontColor,
                        STROKE));
                appendFloat(stream, borderPad).appendAscii(" w 1 j\n");
                drawCloudOutline(stream, rectToPoints(cloudInner), intensity);
                stream.appendAscii("S\nQ\n");
            } else
            {
                PdfKey borderStream = AnnotationAppearances2.buildBorderStream(device, border, annotFontColor);
                if (borderStream.length() > 0)
                {
                    stream.appendAscii("q\n").appendString(borderStream).appendAscii("Q\n");
                }
            }
        }
        // The text inset is the border width plus the padding, or 2 when /JUXPDF_Padding is
        // absent. Border 1 gives 3, plus 5 more with a cloud at intensity 1. If the inset leaves
        // no room, the whole device box is used.
        float margin = borderPad + (annot.hasKey(PADDING_KEY)
                ? max(0, annot.getFloat(PADDING_KEY)) : 2);
        if (cloudInner != null)
        {
            margin += cloudRadius(intensity);
        }
        FloatRect2 textBox = device.deflate(margin, margin);
        if (textBox.getWidth() <= 0 || textBox.getHeight() <= 0)
        {
            textBox = device;
        }

        // The appearance gets its own resources, with the /DA font name pointing at the same font
        // object the form uses.
        PdfDictionary fontResources2 = new PdfDictionary();
        fontResources2.put(daFont,
                new PdfReference(document.getObjectStore(), daFontDict.getObjectNumber()));
        PdfDictionary resources = AnnotationAppearances2.buildResources(
                AnnotationAppearances2.buildExtGState(annot, NORMAL_STATE), fontResources2);
        Chars text = annot.getString(CONTENTS_KEY);
        FontMap fontMap = new FontMap(document, resources, font, daFont);
        // When FontResolver.find returns a font for this text, the map uses it under its resource
        // name. The same result is added to the resources before the stream is stored.
        FontResolver.ResolvedFont fallback = FontResolver.find(document, resources, text, font);
        if (fallback != null)
        {
            fontMap.setFont(fallback.font(), fallback.resourceName());
        }
        LayoutHost field = new LayoutHost(new LayoutHost.FontAdapter(fontMap));
        field.setBounds(textBox);
        field.setAlignment(annot.getInt(QUADDING_KEY));
        field.setMultiline(true);
        field.setWordWrap(true);
        AnnotationAppearances2.applyFontSize(daParts.fontSize(), field);
        // Layout settings must be in place before beginLayout, and the runs are read only after
        // endLayout.
        field.beginLayout();
        field.setText(text);
        field.endLayout();
        PdfKey contents = AnnotationAppearances2.layoutTextRuns(field.getAdapter().fontProvider(),
                field.getRuns(), PointF.ORIGIN, true, '\0');
        // If layout produces no text operators, the Tx marked-content block, the clip and the
        // BT/ET pair are all left out.
        if (contents.length() > 0)
        {
            FloatRect2 laid = field.getBounds();
            stream.appendAscii("/Tx BMC\nq\n");
            // Clip only when the laid-out text overflows its box.
            if (laid.getWidth() > textBox.getWidth() || laid.getHeight() > textBox.getHeight())
            {
                // The clip rectangle is added only when the laid-out size exceeds the text box in
                // width or height.
                FloatFormatter.writeRectangle(stream, textBox).appendAscii(" re\nW\nn\n");
            }
            stream.appendAscii("BT\n").appendString(AnnotationAppearances2.colorOperator(daParts.color(), FILL))
                    .appendString(contents).appendAscii("ET\nQ\nEMC\n");
        }

        // The rotation is undone before the callout, so the /CL points are drawn in unrotated
        // annotation space.
        if (rotated)
        {
            stream.appendAscii("Q\n");
        }

        // /CL with 4 or 5 numbers gives a two-point line, and 6 or more gives three points with a
        // knee. The ending is drawn at the first point, aimed away from the second.
        PdfArray callout = annot.getArray(CALLOUT_LINE_KEY);
        if (callout != null && callout.size() >= 4)
        {
            // The callout uses the border width, or 1 when the border is zero.
            float width = borderPad > 0 ? borderPad : 1;
            stream.appendAscii("q\n").appendString(AnnotationAppearances2.colorOperator(annotFontColor,
                    STROKE));

            // Closed line endings are filled with /IC, or with the callout stroke color when /IC
            // is empty or missing.
            PdfArray fill = annot.getArray(INTERIOR_COLOR_KEY);
            boolean filled = true;
            stream.appendString(AnnotationAppearances2.colorOperator(fill != null && fill.size() > 0
                    ? ColorFactory.fromOperands(fill) : annotFontColor, FILL));
            appendFloat(stream, width).appendAscii(" w 1 j\n");
            int points = callout.size() >= 6 ? 3 : 2;
            moveTo(stream, callout.getFloat(0), callout.getFloat(1));
            for (int i = 1; i < points; i++)
            {
                lineTo(stream, callout.getFloat(2 * i), callout.getFloat(2 * i + 1));
            }
            stream.appendAscii("S\n");
            drawLineEndingAt(stream, annot.getName(LINE_ENDINGS_KEY),
                    callout.getFloat(2), callout.getFloat(3),
                    callout.getFloat(0), callout.getFloat(1), width, filled);
            stream.appendAscii("Q\n");
        }
        FontResolver.addFontToResources(resources, fallback, document);
        AnnotationAppearances2.addAppearanceStream(document, annot, stream.toByteString(), resources, false);
        return true;
    }

    /**
     * The font resource named {@code font} in {@code fonts}; standard
     * abbreviations get a Type1 font of the matching base font.
     */
    static PdfDictionary ensureFontResource(CoreDocument document,
            PdfDictionary fonts, PdfKey font)
    {
        // An existing entry is kept unless a non-Helvetica abbreviation points at a Helvetica base
        // font. Example: an existing /CoBo with /BaseFont /Helvetica is replaced by a new
        // Courier-Bold object. Names that are not abbreviations go to getOrAddFont.
        String standard = getStandardFontName(font);
        PdfDictionary existing = fonts.getDictionary(font);
        if (existing != null)
        {
            PdfKey baseFont = existing.getName(BASE_FONT_KEY);
            boolean usable = standard == null || standard.equals("Helvetica")
                    || !of("Helvetica").equals(baseFont);
            if (usable)
            {
                return existing;
            }
        }
        if (standard == null)
        {
            return AnnotationAppearances2.getOrAddFont(document, fonts, font);
        }
        PdfDictionary dict = new PdfDictionary();
        dict.putAndReturn(TYPE_KEY, new PdfName(FONT_KEY));
        dict.putAndReturn(SUBTYPE_KEY, new PdfName(of("Type1")));
        dict.putAndReturn(BASE_FONT_KEY, new PdfName(of(standard)));
        // Symbol and ZapfDingbats get no /Encoding entry. Every other standard font gets
        // WinAnsiEncoding.
        if (!standard.equals("Symbol") && !standard.equals("ZapfDingbats"))
        {
            dict.putAndReturn(ENCODING_KEY,
                    new PdfName(of("WinAnsiEncoding")));
        }
        // The font is registered as an indirect object before the reference is made, so the object
        // number is valid. The new reference replaces any existing entry under the same name.
        document.getObjectStore().addIndirect(dict);
        fonts.put(font, new PdfReference(document.getObjectStore(), dict.getObjectNumber()));
        return dict;
    }


    private static final Object LOCK = new Object();

    /**
     * Matching is exact and case-sensitive. Unknown names and null give null, which callers read
     * as not a standard font.
     */
    public static String getStandardFontName(PdfKey name)
    {
        if (name == null)
        {
            return null;
        }
        return switch (nameToString(name))
        {
        case "Helv" -> "Helvetica";
        case "HeBo" -> "Helvetica-Bold";
        case "HeOb" -> "Helvetica-Oblique";
        case "HeBO" -> "Helvetica-BoldOblique";
        case "Cour" -> "Courier";
        case "CoBo" -> "Courier-Bold";
        case "CoOb" -> "Courier-Oblique";
        case "CoBO" -> "Courier-BoldOblique";
        case "TiRo" -> "Times-Roman";
        case "TiBo" -> "Times-Bold";
        case "TiIt" -> "Times-Italic";
        case "TiBI" -> "Times-BoldItalic";
        case "Symb" -> "Symbol";
        case "ZaDb" -> "ZapfDingbats";
        default -> null;
        };
    }

    /**
     * Resolve a stroke color from {@code /DA}-style operators: an
     * {@code RG} (RGB), {@code G} (gray), or {@code K} (CMYK) operator
     * with enough operands. Later operators override earlier ones.
     *
     * @return The resolved color, or {@code null} when no recognized
     * operator appears
     */
    public static DeviceColor parseColorOperators(PdfKey da)
    {
        if (da == null || da.isEmpty())
        {
            return null;
        }
        DeviceColor color = null;
        List<Float> operands = new ArrayList<>();
        // Each operator token clears the pending operands, so numbers never carry over to the next
        // operator. In "0 0 1 rg /Helv 12 Tf 1 0 0 RG" the lowercase rg, /Helv and Tf are ignored
        // and the result is red.
        for (String token : nameToString(da).trim().split("\\s+"))
        {
            if (token.isEmpty())
            {
                continue;
            }
            Float number = parseNumber(token);
            if (number != null)
            {
                operands.add(number);
                continue;
            }
            int count = operands.size();
            switch (token)
            {
            case "RG" -> color = count >= 3
                    ? DeviceColor.rgb(
                            operands.get(count - 3),
                            operands.get(count - 2),
                            operands.get(count - 1))
                    : color;
            case "G" -> color = count >= 1
                    ? DeviceColor.gray(operands.get(count - 1)) : color;
            case "K" -> color = count >= 4
                    ? DeviceColor.cmyk(
                            operands.get(count - 4), operands.get(count - 3),
                            operands.get(count - 2), operands.get(count - 1))
                    : color;
            default ->
            {
            }
            }
            operands.clear();
        }
        return color;
    }

    private static Float parseNumber(String token)
    {
        // Only a token starting with a digit, sign or point is parsed, so names and operators skip
        // the exception path. Callers pass non-empty tokens only.
        char first = token.charAt(0);
        boolean numeric = Character.isDigit(first) || first == '-'
                || first == '+' || first == '.';
        if (!numeric)
        {
            return null;
        }
        try
        {
            return Float.parseFloat(token);
        } catch (NumberFormatException ignored)
        {
            return null;
        }
    }

    /** Shrink {@code rect} by the {@code /RD} insets {@code left, top, right, bottom}. */
    static FloatRect2 insetRect(FloatRect2 rect, PdfArray diff)
    {
        // Negative insets count as 0. Example: a 100 by 50 rect at the origin with /RD [5 5 5 5]
        // becomes (5, 5) to (95, 45). Insets that would use up the whole width or height return
        // the rect unchanged.
        if (diff == null || diff.size() < 4)
        {
            return rect;
        }
        float left = max(0, diff.getFloat(0));
        float top = max(0, diff.getFloat(1));
        float right = max(0, diff.getFloat(2));
        float bottom = max(0, diff.getFloat(3));
        if (left + right >= rect.getWidth() || top + bottom >= rect.getHeight())
        {
            return rect; // a degenerate inset draws from the unshrunk rect
        }
        return new FloatRect2(rect.getLeft() + left, rect.getBottom() + bottom,
                rect.getRight() - right, rect.getTop() - top);
    }

    /** The annotation's {@code /Rotate} in [0,360), or 0 when absent. */
    public static int getRotation(PdfDictionary annot)
    {
        if (!annot.hasKey(ROTATE_KEY))
        {
            return 0;
        }
        // Java's % keeps the sign, so -90 gives -90 and is shifted to 270. 450 gives 90.
        int rotation = annot.getInt(ROTATE_KEY) % 360;
        return rotation < 0 ? rotation + 360 : rotation;
    }

    /**
     * The device box a rotated annotation occupies: same center, swapped sides on odd quarter
     * rotations, and for other angles the unrotated size whose rotated extent fills the rect,
     * or a shrunk copy of the rect that fits when that can't be solved.
     */
    public static FloatRect2 rotatedBounds(FloatRect2 rect, int rotation)
    {
        float cx = (rect.getLeft() + rect.getRight()) / 2;
        float cy = (rect.getBottom() + rect.getTop()) / 2;
        float w = rect.getWidth();
        float h = rect.getHeight();
        // Off-quarter angles solve w = W cos + H sin and h = W sin + H cos for W and H. Example:
        // 30 degrees with w 100 and h 80 gives W ≈ 93.2 and H ≈ 38.6.
        int quarter = ((rotation % 360) + 360) % 360;
        float newW, newH;
        if (quarter == 0 || quarter == 180)
        {
            newW = w;
            newH = h;
        }
        else if (quarter == 90 || quarter == 270)
        {
            newW = h;
            newH = w;
        }
        else
        {
            double angle = toRadians(quarter);
            double cos = Math.abs(Math.cos(angle));
            double sin = Math.abs(Math.sin(angle));
            double denom = cos * cos - sin * sin;
            // Near 45 degrees cos² - sin² approaches 0 and the solution is unstable. Then, and
            // whenever a side comes out at 1 or less, -1 sends the code to the fit branch.
            double rawW = Math.abs(denom) > 0.05 ? (w * cos - h * sin) / denom : -1;
            double rawH = Math.abs(denom) > 0.05 ? (h * cos - w * sin) / denom : -1;
            if (rawW > 1 && rawH > 1)
            {
                newW = (float) rawW;
                newH = (float) rawH;
            }
            else
            {
                // Shapes where the real content dimensions can't be decoded
                // shrink to fit the rotated framing box.
                double fit = min(w / (w * cos + h * sin), h / (w * sin + h * cos));
                newW = (float) (w * fit);
                newH = (float) (h * fit);
            }
        }
        return new FloatRect2(cx - newW / 2, cy - newH / 2, cx + newW / 2, cy + newH / 2);
    }

    /**
     * The device rect a rotated annotation's appearance implies. Off-quarter rotations use the
     * appearance's extents when their rotated size matches the rect; otherwise, and for quarter
     * rotations, the size is derived from the rect as in {@link #rotatedBounds}.
     */
    public static FloatRect2 getRotatedAppearanceBounds(PdfDictionary annot, FloatRect2 rect, int rotation)
    {
        int quarter = ((rotation % 360) + 360) % 360;
        // Quarter turns, and annotations with no usable face hint or /BBox, use the same sizing as
        // rotatedBounds.
        FloatRect2 bbox = getAppearanceRect(annot);
        if (quarter % 90 == 0 || bbox == null)
        {
            return rotatedBounds(rect, quarter);
        }
        double angle = toRadians(quarter);
        double cos = Math.abs(Math.cos(angle));
        double sin = Math.abs(Math.sin(angle));
        // The appearance's own extents: the stored face hint or the normal appearance's BBox.

        double apW = bbox.getWidth();
        double apH = bbox.getHeight();
        double rotW = apW * cos + apH * sin;
        double rotH = apW * sin + apH * cos;
        float cx = (rect.getLeft() + rect.getRight()) / 2;
        float cy = (rect.getBottom() + rect.getTop()) / 2;

        float newW;
        float newH;

        // If the appearance box, once rotated, matches the rect within half a point each way, its
        // own size is used unchanged.
        if (Math.abs(rotW - rect.getWidth()) < 0.5 && Math.abs(rotH - rect.getHeight()) < 0.5)
        {
            newW = (float) apW;
            newH = (float) apH;
        }
        else
        {
            double denom = cos * cos - sin * sin;
            double rawW = Math.abs(denom) > 0.05 ? (rect.getWidth() * cos - rect.getHeight() * sin) / denom : -1;
            double rawH = Math.abs(denom) > 0.05 ? (rect.getHeight() * cos - rect.getWidth() * sin) / denom : -1;

            if (rawW > 1 && rawH > 1)
            {
                newW = (float) rawW;
                newH = (float) rawH;
            }
            else
            {
                // Unlike rotatedBounds, this fallback scales the appearance size, not the rect, so
                // the appearance keeps its proportions.
                double fit = min(rect.getWidth() / rotW, rect.getHeight() / rotH);
                newW = (float) (apW * fit);
                newH = (float) (apH * fit);
            }
        }

        return new FloatRect2(cx - newW / 2, cy - newH / 2, cx + newW / 2, cy + newH / 2);
    }

    public static final PdfKey FACE_HINT_KEY = of("JuxPDF_FaceHint");

    private static FloatRect2 getAppearanceRect(PdfDictionary annot)
    {
        // The face hint counts only when it has positive width and height after normalizing.
        // Otherwise the normal appearance /BBox is tried.
        FloatRect2 rect = annot.getRectangle(FACE_HINT_KEY);
        if (rect != null && rect.normalize().getWidth() > 0 && rect.normalize().getHeight() > 0)
        {
            return rect.normalize();
        }
        return getNormalAppearanceBounds(annot);
    }

    /** The annotation's normal-appearance /BBox, or null when absent or degenerate. */
    public static FloatRect2 getNormalAppearanceBounds(PdfDictionary annot)
    {
        PdfDictionary ap = annot.getDictionary(of("AP"));
        // /N is fetched through getIndirect. A missing /AP, /N or stream dictionary gives null.
        PdfStream normal = ap == null ? null : ap.getIndirect(of("N"));
        FloatRect2 bbox = normal != null && normal.getDictionary() != null
                ? normal.getDictionary().getRectangle(of("BBox")) : null;
        if (bbox == null)
        {
            return null;
        }
        FloatRect2 normalized = bbox.normalize();
        return normalized.getWidth() > 0 && normalized.getHeight() > 0 ? normalized : null;
    }

    /** Forward rotation about the rect center by the snapped integer degrees. */
    public static Matrix rotationMatrix(FloatRect2 rect, int rotation)
    {
        float cx = (rect.getLeft() + rect.getRight()) / 2;
        float cy = (rect.getBottom() + rect.getTop()) / 2;
        double angle = toRadians(rotation);
        float a = (float) Math.cos(angle);
        float b = (float) Math.sin(angle);
        if (rotation % 90 == 0)
        {
            // Rounding makes quarter-turn entries exactly 0 or ±1, so a 90 degree turn does not
            // carry values like 6e-17 into the matrix.
            a = Math.round(a);
            b = Math.round(b);
        }
        // user = R * dev + (C - R*C) where R = [a b; -b a].
        return new Matrix(a, b, -b, a,
                cx - a * cx + b * cy, cy - b * cx - a * cy);
    }

    /**
     * The outside leader-line caption: a text content stream in the line's
     * space (X axis along the line) plus the annotation-local bounding box
     * of the glyphs.
     */
    record LeaderLineAppearance(PdfKey contents, PdfDictionary resources,
            float contentOffset, FloatRect2 bounds)
    {
    }

    /**
     * Build the outside leader-line caption when {@code /Cap} is set and
     * {@code /Contents} is non-empty, or {@code null} otherwise.
     */
    static LeaderLineAppearance buildLeaderLineAppearance(
            CoreDocument document, PdfDictionary annot,
            float x1, float y1, float x2, float y2, float borderWidth)
    {
        // /Cap defaults to false, and empty /Contents also gives no caption.
        if (!annot.getBoolean(CAPTION_KEY, false))
        {
            return null;
        }
        Chars text = annot.getString(CONTENTS_KEY);
        if (text.length() == 0)
        {
            return null;
        }
        float dx = x2 - x1;
        float dy = y2 - y1;
        float length = (float) hypot(dx, dy);
        // A zero-length line has no direction for the text, so no caption is built.
        if (length <= 0)
        {
            return null;
        }

        PdfDictionary font = AnnotationAppearances2.createHelveticaFont(document);
        PdfResourceCache fonts = PdfResourceCache.forDocument(document);
        PdfFontBase resolved = fonts != null ? fonts.loadFont(font) : null;
        if (resolved == null)
        {
            return null;
        }

        // /CP /Top puts the caption above the line. Any other value centres it on the line. /CO,
        // when it has two numbers, shifts it along and across the line.
        boolean above = TOP_CAPTION.equals(annot.getName(CAPTION_POSITION_KEY));
        float offsetX = 0;
        float offsetY = 0;
        PdfArray offset = annot.getArray(CALLOUT_OFFSET_KEY);
        if (offset != null && offset.size() >= 2)
        {
            offsetX = offset.getFloat(0);
            offsetY = offset.getFloat(1);
        }
        double angle = atan2(dy, dx);
        if (cos(angle) < 0)
        {
            // A leftward line would put the text upside down. Example: dx -10, dy 0 gives angle π
            // with cosine -1, and adding π makes it 2π, so the text reads left to right.
            angle += PI; //text right-side up
        }
        float cosAngle = (float) cos(angle);
        float sinAngle = (float) sin(angle);

        float midX = (x1 + x2) / 2;
        float midY = (y1 + y2) / 2;

        final float fontSize = 9;
        float halfHeight = fontSize * 0.75F;
        // The 9-point caption box is 13.5 tall. Above the line its centre sits clear of the
        // stroke: width 1 gives 0.5 + 1.5 + 6.75 = 8.75, plus the /CO vertical offset.
        float centerY = above
                ? borderWidth / 2 + 1.5F + halfHeight + offsetY
                : offsetY;
        FloatRect2 textBox = new FloatRect2(-length / 2 + offsetX, centerY - halfHeight,
                length / 2 + offsetX, centerY + halfHeight);

        FontMap fontMap = new FontMap(document, null, resolved, HELVETICA_RESOURCE);
        LayoutHost field = new LayoutHost(new LayoutHost.FontAdapter(fontMap));
        field.setBounds(textBox);
        field.setAlignment(1); // Centre
        field.setFontSize(fontSize);
        field.beginLayout();
        field.setText(text);
        field.endLayout();
        FloatRect2 laid = field.getBounds();
        // Half the difference between the laid-out height and the box height moves the text so it
        // is centred in the box vertically.
        PointF shift = new PointF(0, (laid.getHeight() - textBox.getHeight()) / 2);
        PdfKey ops = AnnotationAppearances2.layoutTextRuns(fontMap, field.getRuns(), shift, true, '\0');
        if (ops.length() == 0)
        {
            return null;
        }

        // The matrix places line space, with x along the line, in annotation space with its origin
        // at the line's midpoint.
        Matrix matrix = new Matrix(cosAngle, sinAngle, -sinAngle, cosAngle, midX, midY);
        PdfStringBuilder stream = new PdfStringBuilder();
        stream.appendAscii("q ");
        FloatFormatter.writeMatrix(stream, matrix).appendAscii(" cm\nBT\n");
        stream.appendString(ops).appendAscii("ET\nQ\n");

        // The bounds use the text width, capped at the line length, plus 2 on each side. The box's
        // four corners are transformed and the result is their bounding box.
        float textWidth = min(laid.getWidth(), length);
        float half = textWidth / 2 + 2;
        PointF[] corners =
        { matrix.transformPoint(new PointF(-half + offsetX, textBox.getBottom())),
          matrix.transformPoint(new PointF(half + offsetX, textBox.getBottom())),
          matrix.transformPoint(new PointF(-half + offsetX, textBox.getTop())),
          matrix.transformPoint(new PointF(half + offsetX, textBox.getTop())) };
        PdfDictionary resources = new PdfDictionary();
        resources.put(HELVETICA_RESOURCE,
                new PdfReference(document.getObjectStore(), font.getObjectNumber()));
        // An inline caption with no vertical offset reports the text width plus 4, so 30 points of
        // text gives 34. Any other placement reports 0.
        float offset45 = !above && offsetY == 0 ? textWidth + 4 : 0;
        return new LeaderLineAppearance(stream.toByteString(), resources, offset45,
                FloatRect2.boundingBoxOf(corners));
    }

    static String nameToString(PdfKey name)
    {
        // ISO-8859-1 maps each byte to one char, so name bytes come through one for one. Null
        // gives "", which matches no switch case.
        return name == null ? "" : new String(name.toBytes(), StandardCharsets.ISO_8859_1);
    }

    private static DeviceColor colorOrDefault(PdfArray array, DeviceColor fallback)
    {
        // A null or empty array gives the fallback. Otherwise ColorFactory reads the components.
        return array != null && array.size() > 0 ? ColorFactory.fromOperands(array) : fallback;
    }

    static void moveTo(PdfStringBuilder stream, float x, float y)
    {
        // Writes "x y m". lineTo writes "x y l" the same way.
        appendFloat(stream, x).appendAscii(" ");
        appendFloat(stream, y).appendAscii(" m\n");
    }

    static void lineTo(PdfStringBuilder stream, float x, float y)
    {
        appendFloat(stream, x).appendAscii(" ");
        appendFloat(stream, y).appendAscii(" l\n");
    }

    static void curveTo(PdfStringBuilder stream, float x1, float y1, float x2, float y2, float x3, float y3)
    {
        AnnotationAppearances2.appendCurveTo(stream, x1, y1, x2, y2, x3, y3);
    }

    static void drawEllipse(PdfStringBuilder stream, FloatRect2 rect)
    {
        // rx and ry are curve handle offsets (0.5523 of each radius), not the radii. Four quarter
        // curves go clockwise from the top middle through right, bottom and left. The path is left
        // unclosed, and the caller paints it.
        float cx = (rect.getLeft() + rect.getRight()) / 2;
        float cy = (rect.getBottom() + rect.getTop()) / 2;
        float rx = 0.5523F * rect.getWidth() / 2;
        float ry = 0.5523F * rect.getHeight() / 2;
        moveTo(stream, cx, rect.getTop());
        curveTo(stream, cx + rx, rect.getTop(), rect.getRight(), cy + ry, rect.getRight(), cy);
        curveTo(stream, rect.getRight(), cy - ry, cx + rx, rect.getBottom(), cx, rect.getBottom());
        curveTo(stream, cx - rx, rect.getBottom(), rect.getLeft(), cy - ry, rect.getLeft(), cy);
        curveTo(stream, rect.getLeft(), cy + ry, cx - rx, rect.getTop(), cx, rect.getTop());
    }

}
