package com.daldevo.it.pdf;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A page of a document: its geometry, with the inheritable attributes read through the page
 * tree, and its content parsed on demand.
 */
public class CorePage extends PageBase {

    private static final PdfKey RESOURCES_KEY = PdfKey.of("Resources");
    private static final PdfKey MEDIA_BOX_KEY = PdfKey.of("MediaBox");
    private static final PdfKey CROP_BOX_KEY = PdfKey.of("CropBox");
    private static final PdfKey ROTATE_KEY = PdfKey.of("Rotate");
    private static final PdfKey CONTENTS_KEY = PdfKey.of("Contents");
    private static final PdfKey ANNOTS_KEY = PdfKey.of("Annots");
    /** US Letter, the media box of a page that names none. */
    private static final FloatRect2 DEFAULT_MEDIA_BOX = new FloatRect2(0, 0, 612, 792);

    private final FormXObject.ParseState parseState = new FormXObject.ParseState();

    public CorePage(CoreDocument document, PdfDictionary dict) {
        super(document, dict, null, resources(dict));
        readGroup();
    }

    private static PdfDictionary resources(PdfDictionary dict) {
        PdfObject value = inherited(dict, RESOURCES_KEY);
        return value != null ? value.getDictionary() : null;
    }

    /** The page's own value for key, else the nearest one up the page tree. */
    private static PdfObject inherited(PdfDictionary dict, PdfKey key) {
        if (dict == null) {
            return null;
        }
        PdfObject value = PageTreeBase.findInherited(dict, key);
        return value != null ? value : dict.getValue(key);
    }

    /** The page box named by key as it is stored, normalized; FloatRect2.EMPTY when absent. */
    public FloatRect2 getBox(PdfKey key) {
        PdfObject value = inherited(getDict(), key);
        PdfObject box = value != null ? value.unwrap() : null;
        PdfArray array = box != null ? box.asArray() : null;
        return array != null ? array.toRect().normalize() : FloatRect2.EMPTY;
    }

    /** The visible area: the crop box clipped to the media box, which defaults to US Letter. */
    public FloatRect2 getBBox() {
        FloatRect2 media = getBox(MEDIA_BOX_KEY);
        if (media.isEmpty()) {
            media = DEFAULT_MEDIA_BOX;
        }
        FloatRect2 crop = getBox(CROP_BOX_KEY);
        FloatRect2 visible = crop.isEmpty() ? media : crop.intersect(media);
        return visible.isEmpty() ? media : visible;
    }

    /** The Rotate entry in degrees, normalized to 0, 90, 180 or 270. */
    public int getRotation() {
        PdfObject value = inherited(getDict(), ROTATE_KEY);
        int degrees = value != null ? value.getInt() : 0;
        return ((degrees / 90) % 4 + 4) % 4 * 90;
    }

    /** The displayed width in points: the visible area after rotation. */
    public float getWidth() {
        FloatRect2 box = getBBox();
        return getRotation() % 180 == 0 ? box.getWidth() : box.getHeight();
    }

    public float getHeight() {
        FloatRect2 box = getBBox();
        return getRotation() % 180 == 0 ? box.getHeight() : box.getWidth();
    }

    /**
     * Maps page space onto rect, with the top-left corner of the turned page at the rect's
     * smallest x and y (y grows downwards), after the page's rotation plus turns clockwise
     * quarter turns.
     */
    public Matrix getTransform(FloatRect2 rect, int turns) {
        FloatRect2 box = getBBox();
        float w = box.getWidth();
        float h = box.getHeight();
        int quarter = ((getRotation() / 90 + turns) % 4 + 4) % 4;
        // Lower-left corner to the origin, then y flipped, so the page's top-left is at 0,0.
        Matrix m = new Matrix(1, 0, 0, -1, -box.getLeft(), box.getTop());
        m = switch (quarter) {
            case 1 -> m.multiply(new Matrix(0, 1, -1, 0, h, 0));
            case 2 -> m.multiply(new Matrix(-1, 0, 0, -1, w, h));
            case 3 -> m.multiply(new Matrix(0, -1, 1, 0, 0, w));
            default -> m;
        };
        float turnedWidth = quarter % 2 == 0 ? w : h;
        float turnedHeight = quarter % 2 == 0 ? h : w;
        float sx = turnedWidth != 0 ? rect.getWidth() / turnedWidth : 1;
        float sy = turnedHeight != 0 ? rect.getHeight() / turnedHeight : 1;
        return m.multiply(new Matrix(sx, 0, 0, sy, rect.getLeft(), rect.getBottom()));
    }

    /** The page into a width × height pixel area. */
    public Matrix getTransformFor(int width, int height) {
        return getTransform(new FloatRect2(0, 0, width, height), 0);
    }

    /** Page space into points with the origin at the top-left of the displayed page. */
    public Matrix getDefaultTransform() {
        return getTransform(new FloatRect2(0, 0, getWidth(), getHeight()), 0);
    }

    /**
     * The default transform turned back by the clockwise quarter turns at which most glyphs run on
     * the displayed page, so that the text lies in rows, as text extraction reads it.
     */
    public Matrix getReadingTransform() {
        ensureParsed();
        TextLayout layout = new TextLayout(getObjects(), this);
        int[] counts = new int[4];
        for (int i = 0; i < layout.glyphCount(); i++) {
            if (layout.glyph(i).kind() != TextLayout.GlyphType.GENERATED) {
                Matrix m = layout.glyph(i).matrix().multiply(getDefaultTransform());
                counts[(int) Math.round(Math.atan2(m.getSkewY(), m.getScaleX()) / (Math.PI / 2)) & 3]++;
            }
        }
        int turns = 0;
        for (int i = 1; i < 4; i++) {
            turns = counts[i] > counts[turns] ? i : turns;
        }
        return getTransform(turns % 2 == 0 ? new FloatRect2(0, 0, getWidth(), getHeight()) : new FloatRect2(0, 0, getHeight(), getWidth()), -turns);
    }

    /** The Annots array, or null. */
    public PdfArray getAnnotations() {
        return getDict() != null ? getDict().getArray(ANNOTS_KEY) : null;
    }

    /** Total size of the stored (still filtered) content streams in bytes. */
    public long getContentSize() {
        long size = 0;
        for (PdfStream stream : contentStreams()) {
            size += stream.getRawLength();
        }
        return size;
    }

    /** Parses the content once; later calls return at once. */
    public void ensureParsed() {
        parseOnce(() -> new ContentStreamProcessor(new PdfStream(joinedContent(), null), this, null, null, parseState));
    }

    private List<PdfStream> contentStreams() {
        List<PdfStream> streams = new ArrayList<>();
        PdfObject contents = getDict() != null ? getDict().getDirectValue(CONTENTS_KEY) : null;
        if (contents == null) {
            return streams;
        }
        PdfArray array = contents.asArray();
        if (array == null) {
            if (contents.asStream() != null) {
                streams.add(contents.asStream());
            }
            return streams;
        }
        for (int i = 0; i < array.size(); i++) {
            PdfStream stream = array.getStreamAt(i);
            if (stream != null) {
                streams.add(stream);
            }
        }
        return streams;
    }

    /** The decoded content streams joined by a newline, as the one stream they stand for. */
    private byte[] joinedContent() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (PdfStream stream : contentStreams()) {
            StreamDecoder decoder = new StreamDecoder(stream);
            decoder.decode();
            out.writeBytes(decoder.decodedArray());
            out.write('\n');
        }
        return out.toByteArray();
    }
}
