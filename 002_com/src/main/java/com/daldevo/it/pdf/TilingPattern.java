package com.daldevo.it.pdf;

/**
 * A tiling pattern (PatternType 1): one tile of content repeated every xStep and yStep.
 */
public final class TilingPattern extends BasePattern {

    private static final PdfKey PAINT_TYPE_KEY = PdfKey.of("PaintType");
    private static final PdfKey BBOX_KEY = PdfKey.of("BBox");
    private static final PdfKey X_STEP_KEY = PdfKey.of("XStep");
    private static final PdfKey Y_STEP_KEY = PdfKey.of("YStep");
    private static final PdfKey RESOURCES_KEY = PdfKey.of("Resources");
    private static final PdfKey MATRIX_KEY = PdfKey.of("Matrix");

    /** The tile's content stream, decoded. */
    public byte[] content;
    public PdfDictionary resources;
    /** The tile box in pattern space. */
    public FloatRect2 bbox;
    public float xStep;
    public float yStep;
    /** Pattern space to the space of the content the pattern is used in. */
    public Matrix matrix;
    /** PaintType 1: the tile paints its own colours; 2: it is painted in one given colour. */
    public boolean colored;

    private TilingPattern() {
    }

    /**
     * Reads a tiling pattern stream; the pattern's Matrix is followed by parentMatrix. Null when
     * the stream is missing, or a step is zero or the box empty.
     */
    public static TilingPattern create(PdfStream stream, Matrix parentMatrix) {
        PdfDictionary dict = stream != null ? stream.getDictionary() : null;
        if (dict == null) {
            return null;
        }
        TilingPattern pattern = new TilingPattern();
        pattern.xStep = dict.getFloat(X_STEP_KEY);
        pattern.yStep = dict.getFloat(Y_STEP_KEY);
        pattern.bbox = dict.getRectangle(BBOX_KEY).normalize();
        if (pattern.xStep == 0 || pattern.yStep == 0 || pattern.bbox.isEmpty()) {
            return null;
        }
        pattern.colored = dict.getInt(PAINT_TYPE_KEY) != 2;
        pattern.resources = dict.getDictionary(RESOURCES_KEY);
        pattern.matrix = dict.getMatrix(MATRIX_KEY).multiply(parentMatrix);
        StreamDecoder decoder = new StreamDecoder(stream);
        decoder.decode();
        pattern.content = decoder.decodedArray();
        return pattern;
    }
}
