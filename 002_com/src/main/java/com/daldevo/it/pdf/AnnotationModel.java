package com.daldevo.it.pdf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One annotation dictionary of a page, read for drawing and for the public annotation classes:
 * its subtype, rectangle, flags, colours, markup entries and appearance streams.
 */
public class AnnotationModel {

    /** The annotation subtypes, with their /Subtype names. */
    public enum Subtype {
        UNKNOWN(""), TEXT("Text"), LINK("Link"), FREETEXT("FreeText"), LINE("Line"),
        SQUARE("Square"), CIRCLE("Circle"), POLYGON("Polygon"), POLYLINE("PolyLine"),
        HIGHLIGHT("Highlight"), UNDERLINE("Underline"), SQUIGGLY("Squiggly"),
        STRIKEOUT("StrikeOut"), STAMP("Stamp"), CARET("Caret"), INK("Ink"), POPUP("Popup"),
        FILEATTACHMENT("FileAttachment"), SOUND("Sound"), MOVIE("Movie"), WIDGET("Widget"),
        SCREEN("Screen"), PRINTERMARK("PrinterMark"), TRAPNET("TrapNet"),
        WATERMARK("Watermark"), THREED("3D"), RICHMEDIA("RichMedia"), XFAWIDGET("XFAWidget"),
        REDACT("Redact");

        private final String name;

        Subtype(String name) {
            this.name = name;
        }

        /** The /Subtype name. */
        public String getName() {
            return name;
        }

        /** The kind named by a /Subtype value; UNKNOWN for other names. */
        public static Subtype fromName(PdfKey subtype) {
            String text = new String(subtype.toBytes(), StandardCharsets.ISO_8859_1);
            for (Subtype kind : values()) {
                if (kind != UNKNOWN && kind.name.equals(text)) {
                    return kind;
                }
            }
            return UNKNOWN;
        }
    }

    /** Which appearance of /AP is drawn: /N, /R or /D. */
    public enum AppearanceMode {
        NORMAL, ROLLOVER, DOWN
    }

    private static final PdfKey SUBTYPE_KEY = PdfKey.of("Subtype");
    private static final PdfKey RECT_KEY = PdfKey.of("Rect");
    private static final PdfKey FLAGS_KEY = PdfKey.of("F");
    private static final PdfKey CONTENTS_KEY = PdfKey.of("Contents");
    private static final PdfKey NAME_KEY = PdfKey.of("NM");
    private static final PdfKey MODIFIED_KEY = PdfKey.of("M");
    private static final PdfKey COLOR_KEY = PdfKey.of("C");
    private static final PdfKey INTERIOR_COLOR_KEY = PdfKey.of("IC");
    private static final PdfKey AUTHOR_KEY = PdfKey.of("T");
    private static final PdfKey SUBJECT_KEY = PdfKey.of("Subj");
    private static final PdfKey OPACITY_KEY = PdfKey.of("CA");
    private static final PdfKey CREATION_DATE_KEY = PdfKey.of("CreationDate");
    private static final PdfKey RICH_TEXT_KEY = PdfKey.of("RC");
    private static final PdfKey BLEND_MODE_KEY = PdfKey.of("BM");
    private static final PdfKey BORDER_KEY = PdfKey.of("Border");
    private static final PdfKey BORDER_STYLE_KEY = PdfKey.of("BS");
    private static final PdfKey WIDTH_KEY = PdfKey.of("W");
    private static final PdfKey DASH_KEY = PdfKey.of("D");
    private static final PdfKey BORDER_EFFECT_KEY = PdfKey.of("BE");
    private static final PdfKey INTENSITY_KEY = PdfKey.of("I");
    private static final PdfKey STYLE_KEY = PdfKey.of("S");
    private static final PdfKey QUAD_POINTS_KEY = PdfKey.of("QuadPoints");
    private static final PdfKey INK_LIST_KEY = PdfKey.of("InkList");
    private static final PdfKey VERTICES_KEY = PdfKey.of("Vertices");
    private static final PdfKey LINE_KEY = PdfKey.of("L");
    private static final PdfKey LINE_ENDINGS_KEY = PdfKey.of("LE");
    private static final PdfKey ICON_KEY = PdfKey.of("Name");
    private static final PdfKey SYMBOL_KEY = PdfKey.of("Sy");
    private static final PdfKey OPEN_KEY = PdfKey.of("Open");
    private static final PdfKey DA_KEY = PdfKey.of("DA");
    private static final PdfKey QUADDING_KEY = PdfKey.of("Q");
    private static final PdfKey OVERLAY_TEXT_KEY = PdfKey.of("OverlayText");
    private static final PdfKey POPUP_KEY = PdfKey.of("Popup");
    private static final PdfKey IN_REPLY_TO_KEY = PdfKey.of("IRT");
    private static final PdfKey REPLY_TYPE_KEY = PdfKey.of("RT");
    private static final PdfKey STATE_KEY = PdfKey.of("State");
    private static final PdfKey STATE_MODEL_KEY = PdfKey.of("StateModel");
    private static final PdfKey ROTATE_KEY = PdfKey.of("Rotate");
    private static final PdfKey CALLOUT_KEY = PdfKey.of("CL");
    private static final PdfKey RECT_DIFFERENCES_KEY = PdfKey.of("RD");
    private static final PdfKey INTENT_KEY = PdfKey.of("IT");
    private static final PdfKey CAPTION_KEY = PdfKey.of("Cap");
    private static final PdfKey CAPTION_POSITION_KEY = PdfKey.of("CP");
    private static final PdfKey MEASURE_KEY = PdfKey.of("Measure");
    private static final PdfKey PADDING_KEY = PdfKey.of("JUXPDF_Padding");
    private static final PdfKey AP_KEY = PdfKey.of("AP");
    private static final PdfKey GENERATED_KEY = PdfKey.of("PDFIUM_HasGeneratedAP");
    private static final PdfKey AS_KEY = PdfKey.of("AS");
    private static final PdfKey BBOX_KEY = PdfKey.of("BBox");
    private static final PdfKey MATRIX_KEY = PdfKey.of("Matrix");
    private static final PdfKey MEDIA_BOX_KEY = PdfKey.of("MediaBox");
    private static final PdfKey PAGE_KEY = PdfKey.of("P");
    private static final PdfKey NONE = PdfKey.of("None");
    private static final PdfKey[] MODE_KEYS = {PdfKey.of("N"), PdfKey.of("R"), PdfKey.of("D")};

    private final PdfDictionary dictionary;
    private final CoreDocument document;
    private final Subtype kind;
    private AnnotationModel popup;
    private PdfDictionary appearance;
    private boolean highlighted;

    public AnnotationModel(PdfDictionary dictionary, CoreDocument document) {
        this(dictionary, document, true);
    }

    /**
     * @param generateAppearance whether a missing appearance stream is generated for the kinds that
     *     the library draws itself
     */
    public AnnotationModel(PdfDictionary dictionary, CoreDocument document, boolean generateAppearance) {
        this.dictionary = dictionary;
        this.document = document;
        this.kind = Subtype.fromName(dictionary.getNameObject(SUBTYPE_KEY));
        // A visible annotation without an appearance gets one drawn once; the mark keeps a later
        // read from drawing it again.
        if (generateAppearance && document != null && kind != Subtype.WIDGET
                && dictionary.getDictionary(AP_KEY) == null && (getFlags() & 0x2) == 0
                && !dictionary.hasKey(GENERATED_KEY)
                && AnnotationAppearances2.generateAppearance(document, dictionary, kind)) {
            dictionary.put(GENERATED_KEY, new PdfBoolean(true));
        }
    }

    public PdfDictionary getDictionary() {
        return dictionary;
    }

    /** Same as {@link #getDictionary()}. */
    public PdfDictionary dictionary() {
        return dictionary;
    }

    public CoreDocument getDocument() {
        return document;
    }

    /** Same as {@link #getDocument()}. */
    public CoreDocument document() {
        return document;
    }

    public Subtype getSubtype() {
        return kind;
    }

    /** Same as {@link #getSubtype()}. */
    public Subtype kind() {
        return kind;
    }

    /** The entry under {@code key}, as stored. */
    public PdfObject get(PdfKey key) {
        return dictionary.getValue(key);
    }

    // ── Rectangle and flags ─────────────────────────────────────────

    /** The normalized /Rect. */
    public FloatRect2 getRect() {
        FloatRect2 rect = dictionary.getRectangle(RECT_KEY);
        return rect != null ? rect.normalize() : FloatRect2.EMPTY;
    }

    /** Same as {@link #getRect()}. */
    public FloatRect2 rect() {
        return getRect();
    }

    /** Same as {@link #getRect()}. */
    public FloatRect2 getRectangle() {
        return getRect();
    }

    /** The rectangle of the generated popup, or null when there is none. */
    public FloatRect2 getOptionalRect() {
        return popup != null ? popup.getRect() : null;
    }

    /** The media box of the page the annotation's /P names, else its /Rect. */
    public static FloatRect2 pageRect(PdfDictionary annotation) {
        PdfDictionary page = annotation.getDictionary(PAGE_KEY);
        FloatRect2 box = page != null ? page.getRectangle(MEDIA_BOX_KEY) : null;
        return box != null ? box : annotation.getRectangle(RECT_KEY);
    }

    public int getFlags() {
        return dictionary.getInt(FLAGS_KEY);
    }

    /** /Rotate in degrees, 0 to 359. */
    public int getRotation() {
        return Math.floorMod(dictionary.getInt(ROTATE_KEY), 360);
    }

    /** Same as {@link #getRotation()}. */
    public int rotation() {
        return getRotation();
    }

    // ── Text entries ────────────────────────────────────────────────

    public String getContents() {
        return dictionary.getString(CONTENTS_KEY).toString();
    }

    /** /NM, the annotation's name. */
    public String getName() {
        return dictionary.getString(NAME_KEY).toString();
    }

    /** /M, as stored (a PDF date string). */
    public String getModificationDate() {
        return dictionary.getString(MODIFIED_KEY).toString();
    }

    /** /T of a markup annotation: its author. */
    public String getAuthor() {
        return dictionary.getString(AUTHOR_KEY).toString();
    }

    public String getSubject() {
        return dictionary.getString(SUBJECT_KEY).toString();
    }

    public String getCreationDate() {
        return dictionary.getString(CREATION_DATE_KEY).toString();
    }

    /** /CA, 1 when absent. */
    public float getOpacity() {
        return dictionary.hasKey(OPACITY_KEY) ? dictionary.getFloat(OPACITY_KEY) : 1f;
    }

    /** /RC as text; a stream is decoded. */
    public String getRichText() {
        return textOf(dictionary.getDirectValue(RICH_TEXT_KEY));
    }

    public PdfKey getBlendMode() {
        return dictionary.getNameObject(BLEND_MODE_KEY);
    }

    /** /Name: the icon of a text, stamp or file attachment annotation. */
    public PdfKey getIconName() {
        return dictionary.getNameObject(ICON_KEY);
    }

    /** /Sy of a caret annotation. */
    public PdfKey getCaretSymbol() {
        return dictionary.getNameObject(SYMBOL_KEY);
    }

    /** /DA, the default appearance string of a free text annotation. */
    public PdfKey getDefaultAppearance() {
        return dictionary.getName(DA_KEY);
    }

    /** /Q, the justification of a free text annotation. */
    public int getQuadding() {
        return dictionary.getInt(QUADDING_KEY);
    }

    /** /OverlayText of a redaction annotation. */
    public String getOverlayText() {
        return dictionary.getString(OVERLAY_TEXT_KEY).toString();
    }

    public boolean isOpen() {
        return dictionary.getBoolean(OPEN_KEY, false);
    }

    /** /IRT: the annotation this one replies to, or null. */
    public PdfDictionary inReplyTo() {
        return dictionary.getDictionary(IN_REPLY_TO_KEY);
    }

    /** /RT, "R" when absent. */
    public PdfKey replyType() {
        return dictionary.hasKey(REPLY_TYPE_KEY) ? dictionary.getNameObject(REPLY_TYPE_KEY) : PdfKey.of("R");
    }

    public String state() {
        return dictionary.getString(STATE_KEY).toString();
    }

    public String stateModel() {
        return dictionary.getString(STATE_MODEL_KEY).toString();
    }

    /** /IT, the intent. */
    public PdfKey intent() {
        return dictionary.getNameObject(INTENT_KEY);
    }

    /** /Cap of a line annotation. */
    public boolean caption() {
        return dictionary.getBoolean(CAPTION_KEY, false);
    }

    /** /CP of a line annotation, "Inline" when absent. */
    public PdfKey captionPosition() {
        return dictionary.hasKey(CAPTION_POSITION_KEY) ? dictionary.getNameObject(CAPTION_POSITION_KEY)
                : PdfKey.of("Inline");
    }

    /** /Measure, or null. */
    public PdfDictionary measure() {
        return dictionary.getDictionary(MEASURE_KEY);
    }

    /** The text inset of a free text annotation, NaN when unset. */
    public float padding() {
        return dictionary.hasKey(PADDING_KEY) ? dictionary.getFloat(PADDING_KEY) : Float.NaN;
    }

    // ── Colours and border ──────────────────────────────────────────

    /** /C as red, green and blue from 0 to 255, or null when absent or empty. */
    public int[] getColor() {
        return rgbOf(dictionary.getArray(COLOR_KEY));
    }

    /** /IC as red, green and blue from 0 to 255, or null. */
    public int[] getInteriorColor() {
        return rgbOf(dictionary.getArray(INTERIOR_COLOR_KEY));
    }

    private static int[] rgbOf(PdfArray array) {
        if (array == null) {
            return null;
        }
        float r;
        float g;
        float b;
        switch (array.size()) {
            case 1 -> {
                r = g = b = array.getFloat(0);
            }
            case 3 -> {
                r = array.getFloat(0);
                g = array.getFloat(1);
                b = array.getFloat(2);
            }
            case 4 -> {
                float k = 1 - array.getFloat(3);
                r = (1 - array.getFloat(0)) * k;
                g = (1 - array.getFloat(1)) * k;
                b = (1 - array.getFloat(2)) * k;
            }
            default -> {
                return null;
            }
        }
        return new int[] {toByte(r), toByte(g), toByte(b)};
    }

    private static int toByte(float component) {
        return Math.max(0, Math.min(255, Math.round(component * 255f)));
    }

    /** The border width: /BS /W, else the third /Border element, else 1. */
    public float getBorderWidth() {
        PdfDictionary style = dictionary.getDictionary(BORDER_STYLE_KEY);
        if (style != null && style.hasKey(WIDTH_KEY)) {
            return style.getFloat(WIDTH_KEY);
        }
        PdfArray border = dictionary.getArray(BORDER_KEY);
        return border != null && border.size() >= 3 ? border.getFloat(2) : 1f;
    }

    /** Same as {@link #getBorderWidth()}. */
    public float borderWidth() {
        return getBorderWidth();
    }

    /** The dash array of /BS /D, else of the fourth /Border element; null when solid. */
    public float[] getDashPattern() {
        PdfDictionary style = dictionary.getDictionary(BORDER_STYLE_KEY);
        PdfArray dash = style != null ? style.getArray(DASH_KEY) : null;
        if (dash == null) {
            PdfArray border = dictionary.getArray(BORDER_KEY);
            dash = border != null && border.size() >= 4 ? border.getArray(3) : null;
        }
        return dash == null || dash.isEmpty() ? null : PdfFunction.readFloats(dash, dash.size());
    }

    /** /BE /I for a cloudy border (/BE /S /C), else 0. */
    public float cloudIntensity() {
        PdfDictionary effect = dictionary.getDictionary(BORDER_EFFECT_KEY);
        if (effect == null || !PdfKey.of("C").equals(effect.getNameObject(STYLE_KEY))) {
            return 0;
        }
        return effect.getFloat(INTENSITY_KEY);
    }

    // ── Geometry ────────────────────────────────────────────────────

    /** The number of quadrilaterals in a /QuadPoints array. */
    public static int quadCount(PdfArray quadPoints) {
        return quadPoints.size() / 8;
    }

    /** The bounding box of quadrilateral {@code index} of the annotation's /QuadPoints. */
    public static FloatRect2 quadAt(PdfDictionary annotation, int index) {
        return quadFromArray(annotation.getArray(QUAD_POINTS_KEY), index);
    }

    /** The bounding box of quadrilateral {@code index} of a /QuadPoints array. */
    public static FloatRect2 quadFromArray(PdfArray quadPoints, int index) {
        PointF[] corners = new PointF[4];
        for (int i = 0; i < 4; i++) {
            corners[i] = new PointF(quadPoints.getFloat(index * 8 + i * 2), quadPoints.getFloat(index * 8 + i * 2 + 1));
        }
        return FloatRect2.boundingBoxOf(corners);
    }

    /** The bounding boxes of all quadrilaterals. */
    public List<FloatRect2> getQuadRects() {
        List<FloatRect2> rects = new ArrayList<>();
        PdfArray quads = dictionary.getArray(QUAD_POINTS_KEY);
        for (int i = 0; quads != null && i < quadCount(quads); i++) {
            rects.add(quadFromArray(quads, i));
        }
        return rects;
    }

    /** /InkList as lists of points. */
    public List<List<PointF>> getInkList() {
        List<List<PointF>> strokes = new ArrayList<>();
        PdfArray ink = dictionary.getArray(INK_LIST_KEY);
        for (int i = 0; ink != null && i < ink.size(); i++) {
            PdfArray stroke = ink.getArray(i);
            if (stroke != null) {
                strokes.add(points(stroke));
            }
        }
        return strokes;
    }

    /** /Vertices of a polygon or polyline. */
    public List<PointF> getVertices() {
        PdfArray vertices = dictionary.getArray(VERTICES_KEY);
        return vertices != null ? points(vertices) : new ArrayList<>();
    }

    /** /L of a line annotation: x1, y1, x2, y2; null when absent or short. */
    public float[] getLineCoordinates() {
        PdfArray line = dictionary.getArray(LINE_KEY);
        return line != null && line.size() >= 4 ? PdfFunction.readFloats(line, line.size()) : null;
    }

    /** /LE: the start and end styles, "None" where absent. */
    public PdfKey[] getLineEndings() {
        PdfKey[] endings = {NONE, NONE};
        PdfObject value = dictionary.getDirectValue(LINE_ENDINGS_KEY);
        if (value != null && value.isArray()) {
            for (int i = 0; i < 2 && i < value.asArray().size(); i++) {
                endings[i] = value.asArray().getName(i);
            }
        } else if (value != null && value.isName()) {
            endings[0] = value.getBytes();
        }
        return endings;
    }

    /** /LE of a free text annotation: the style of the callout's end, "None" when absent. */
    public PdfKey calloutEnding() {
        PdfObject value = dictionary.getDirectValue(LINE_ENDINGS_KEY);
        return value != null && value.isName() ? value.getBytes() : NONE;
    }

    /** /CL of a free text annotation, or null. */
    public float[] calloutLine() {
        PdfArray line = dictionary.getArray(CALLOUT_KEY);
        return line != null ? PdfFunction.readFloats(line, line.size()) : null;
    }

    /** /RD, or null. */
    public float[] rectDifferences() {
        PdfArray differences = dictionary.getArray(RECT_DIFFERENCES_KEY);
        return differences != null ? PdfFunction.readFloats(differences, differences.size()) : null;
    }

    private static List<PointF> points(PdfArray array) {
        List<PointF> points = new ArrayList<>();
        for (int i = 0; i + 1 < array.size(); i += 2) {
            points.add(new PointF(array.getFloat(i), array.getFloat(i + 1)));
        }
        return points;
    }

    private static String textOf(PdfObject value) {
        if (value != null && value.isStream()) {
            StreamDecoder decoder = new StreamDecoder(value.getStream());
            decoder.decode();
            return FilterChain.decodeText(decoder.decodedBytes()).toString();
        }
        return value != null ? value.getRange().toString() : "";
    }

    // ── Popup and state ─────────────────────────────────────────────

    /** /Popup: the popup annotation dictionary, or null. */
    public PdfDictionary popup() {
        return dictionary.getDictionary(POPUP_KEY);
    }

    /** The popup generated for this annotation's text, or null. */
    public AnnotationModel getPopup() {
        return popup;
    }

    public void setPopup(AnnotationModel popup) {
        this.popup = popup;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    /** Drops the drawing state: highlight and attached appearance. */
    public void clearState() {
        highlighted = false;
        appearance = null;
    }

    /**
     * Attaches an annotation dictionary whose /AP is drawn in place of this one's, for a widget
     * without an appearance.
     */
    public void setAppearance(PdfDictionary appearance) {
        this.appearance = appearance;
    }

    // ── Appearance ──────────────────────────────────────────────────

    /** The normal appearance stream. */
    public PdfStream appearanceStream() {
        return appearanceStream(AppearanceMode.NORMAL);
    }

    /**
     * The appearance stream for {@code mode} (the normal one when that mode has none), chosen by
     * /AS when the entry holds one stream per state; null when there is none.
     */
    public PdfStream appearanceStream(AppearanceMode mode) {
        PdfDictionary source = dictionary.getDictionary(AP_KEY) != null || appearance == null
                ? dictionary : appearance;
        PdfDictionary ap = source.getDictionary(AP_KEY);
        if (ap == null) {
            return null;
        }
        PdfObject entry = ap.getDirectValue(MODE_KEYS[mode.ordinal()]);
        if (entry == null) {
            entry = ap.getDirectValue(MODE_KEYS[0]);
        }
        if (entry == null) {
            return null;
        }
        if (entry.isStream()) {
            return entry.getStream();
        }
        PdfDictionary states = entry.asDictionary();
        if (states == null) {
            return null;
        }
        PdfKey state = source.getNameObject(AS_KEY);
        if (state.isEmpty()) {
            // Without /AS a dictionary of one state names that state.
            List<PdfKey> keys = states.keys();
            if (keys.size() != 1) {
                return null;
            }
            state = keys.get(0);
        }
        return states.getIndirect(state);
    }

    /**
     * The matrix that maps the appearance stream's form space onto /Rect: the form's /BBox
     * transformed by its /Matrix is fitted into the rectangle.
     */
    public Matrix appearanceMatrix(PdfStream form) {
        PdfDictionary formDict = form.getDictionary();
        Matrix formMatrix = formDict.getMatrix(MATRIX_KEY);
        if (formMatrix == null) {
            formMatrix = Matrix.IDENTITY;
        }
        FloatRect2 bbox = formDict.getRectangle(BBOX_KEY);
        FloatRect2 box = formMatrix.transformRect(bbox != null ? bbox.normalize() : FloatRect2.EMPTY);
        return formMatrix.multiply(Matrix.rectToRect(getRect(), box));
    }

    /**
     * Queues the appearance for {@code mode} on a page's render: the form is parsed and added to
     * {@code context} mapped onto /Rect and then by {@code pageMatrix}. False when there is none.
     */
    public boolean draw(CorePage page, PageSequence context, Matrix pageMatrix, AppearanceMode mode) {
        PdfStream form = appearanceStream(highlighted && mode == AppearanceMode.NORMAL
                ? AppearanceMode.ROLLOVER : mode);
        if (form == null) {
            return false;
        }
        FormXObject content = new FormXObject(document, page.getResourcesDict(), form, null);
        content.parse();
        context.addPage(content, appearanceMatrix(form).multiply(pageMatrix));
        return true;
    }
}
