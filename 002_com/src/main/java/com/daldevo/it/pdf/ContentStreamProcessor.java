package com.daldevo.it.pdf;

import java.util.List;

/**
 * Parses one content stream of a page or form XObject into page objects. A form's Matrix starts
 * the CTM and its BBox becomes the first clip.
 */
public final class ContentStreamProcessor {

    private static final PdfKey MATRIX_KEY = PdfKey.of("Matrix");
    private static final PdfKey BBOX_KEY = PdfKey.of("BBox");

    private final PdfStream stream;
    private final PageBase page;
    private final GraphicsState state;
    private final Matrix baseTransform;
    private final FormXObject.ParseState parseState;

    /**
     * @param state         the graphics state the content starts from, copied; null for a fresh
     *                      state
     * @param baseTransform applied after the form matrix; null for none
     * @param parseState    the re-entry guard and caches shared with nested content
     */
    public ContentStreamProcessor(PdfStream stream, PageBase page, GraphicsState state, Matrix baseTransform, FormXObject.ParseState parseState) {
        this.stream = stream;
        this.page = page;
        this.state = state;
        this.baseTransform = baseTransform;
        this.parseState = parseState;
    }

    /** Decodes the stream and returns its objects in painting order. */
    public List<PageObject> process() {
        PdfDictionary dict = stream.getDictionary();
        Matrix formMatrix = dict != null && dict.hasKey(MATRIX_KEY) ? dict.getMatrix(MATRIX_KEY) : Matrix.IDENTITY;
        Matrix ctm = baseTransform != null ? formMatrix.multiply(baseTransform) : formMatrix;
        PageObject.Entry clip = null;
        FloatRect2 bbox = dict != null && dict.hasKey(BBOX_KEY) ? dict.getRectangle(BBOX_KEY).normalize() : null;
        if (bbox != null) {
            ContentItem path = new ContentItem();
            path.addRectangle(bbox.getLeft(), bbox.getBottom(), bbox.getRight(), bbox.getTop());
            clip = new PageObject.Entry(path, ctm, GlyphStyle.FillRule.WINDING);
        }
        StreamDecoder decoder = new StreamDecoder(stream);
        decoder.decode();
        ContentStreamProcessor2 processor = new ContentStreamProcessor2(page, page.getResourcesDict(), ctm, state, clip, parseState);
        // The re-entry key is the stream's dictionary: a form drawn inside itself is refused, while
        // a soft mask group, which its graphics state already entered as the stream, still parses.
        return processor.processWithContext(decoder.decodedArray(), dict != null ? dict : stream);
    }
}
