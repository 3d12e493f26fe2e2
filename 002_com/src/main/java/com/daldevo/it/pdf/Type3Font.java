package com.daldevo.it.pdf;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Type 3 font: each glyph is a content stream (CharProcs) drawn in the glyph space that
 * FontMatrix maps to text space. Glyphs are parsed on first use and kept.
 */
public final class Type3Font extends SimpleFont2 {

    private static final PdfKey FONT_MATRIX_KEY = PdfKey.of("FontMatrix");
    private static final PdfKey FONT_BBOX_KEY = PdfKey.of("FontBBox");
    private static final PdfKey CHAR_PROCS_KEY = PdfKey.of("CharProcs");
    private static final PdfKey RESOURCES_KEY = PdfKey.of("Resources");
    private static final PdfKey WIDTHS_KEY = PdfKey.of("Widths");
    private static final PdfKey FIRST_CHAR_KEY = PdfKey.of("FirstChar");

    /** FontMatrix; the default maps 1000 glyph units to one text space unit. */
    private Matrix matrix = new Matrix(0.001f, 0, 0, 0.001f, 0, 0);
    private PdfDictionary charProcs;
    private PdfDictionary fontResources;
    private PdfDictionary pageResources;
    private final int[] widths = new int[256];
    private final Map<Integer, Type3Glyph> glyphs = new HashMap<>();
    private final GlyphImageFactory images = new GlyphImageFactory(this);

    public Type3Font(CoreDocument document, PdfDictionary fontDict) {
        super(document, fontDict);
    }

    /**
     * Reads FontMatrix, CharProcs, the widths and the encoding. Without CharProcs the font is
     * invalid.
     */
    @Override
    protected boolean isValid() {
        PdfArray fontMatrix = fontDict.getArray(FONT_MATRIX_KEY);
        if (fontMatrix != null && fontMatrix.size() >= 6) {
            matrix = new Matrix(fontMatrix.getFloat(0), fontMatrix.getFloat(1), fontMatrix.getFloat(2),
                    fontMatrix.getFloat(3), fontMatrix.getFloat(4), fontMatrix.getFloat(5));
        }
        charProcs = fontDict.getDictionary(CHAR_PROCS_KEY);
        if (charProcs == null) {
            return false;
        }
        fontResources = fontDict.getDictionary(RESOURCES_KEY);
        PdfArray bbox = fontDict.getArray(FONT_BBOX_KEY);
        if (bbox != null && bbox.size() >= 4) {
            // The box goes into text space thousandths, in the left, top, right, bottom order of
            // the other fonts.
            FloatRect2 box = matrix.transformRect(new FloatRect2(bbox.getFloat(0), bbox.getFloat(1),
                    bbox.getFloat(2), bbox.getFloat(3)));
            fontBBox = new Rect(Math.round(box.getLeft() * 1000), Math.round(box.getTop() * 1000),
                    Math.round(box.getRight() * 1000), Math.round(box.getBottom() * 1000));
            ascent = fontBBox.getTop();
            descent = fontBBox.getBottom();
        }
        // Widths are in glyph space; the x scale of FontMatrix turns them into thousandths of
        // text space, so 1000 with the default matrix stays 1000.
        PdfArray widthArray = fontDict.getArray(WIDTHS_KEY);
        int firstChar = fontDict.getIntOr(FIRST_CHAR_KEY, 0);
        if (widthArray != null) {
            for (int i = 0; i < widthArray.size(); i++) {
                int code = firstChar + i;
                if (code >= 0 && code < 256) {
                    widths[code] = Math.round(widthArray.getFloat(i) * matrix.getScaleX() * 1000);
                }
            }
        }
        readEncoding(false, false);
        return true;
    }

    /** The resources of the content that shows this font, used when the font has none. */
    public void setResources(PdfDictionary resources) {
        this.pageResources = resources;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    /** The glyph bitmaps made from glyphs that are one image. */
    public GlyphImageFactory getGlyphImages() {
        return images;
    }

    /** True for this font alone: its glyphs are drawn from their content streams. */
    @Override
    public boolean isType3() {
        return true;
    }

    /** The glyph's box in thousandths of text space, from d1 or from its content. */
    @Override
    public Rect getGlyphBBox(int code) {
        Type3Glyph glyph = getGlyph(code);
        return glyph != null ? glyph.getBoundingBox() : DEFAULT_BBOX;
    }

    /** A Type 3 glyph is addressed by its code. */
    @Override
    public int getGlyphId(int code) {
        return code;
    }

    @Override
    public int getGlyphWidth(int code) {
        return code >= 0 && code < 256 ? widths[code] : 0;
    }

    /**
     * The parsed glyph of a code, or null when the encoding names no glyph for it or CharProcs
     * has none of that name.
     */
    public synchronized Type3Glyph getGlyph(int code) {
        if (glyphs.containsKey(code)) {
            return glyphs.get(code);
        }
        Type3Glyph glyph = loadGlyph(code);
        glyphs.put(code, glyph);
        return glyph;
    }

    private Type3Glyph loadGlyph(int code) {
        String name = lookupGlyphName(encodingType, glyphNames, code);
        if (name == null) {
            return null;
        }
        PdfStream stream = charProcs.getIndirect(PdfKey.of(name));
        if (stream == null) {
            return null;
        }
        StreamDecoder decoder = new StreamDecoder(stream);
        decoder.decode();
        PdfDictionary resources = fontResources != null ? fontResources : pageResources;
        ContentStreamProcessor2 processor = new ContentStreamProcessor2(pageResources, resources);
        Type3Glyph glyph = new Type3Glyph();
        processor.setType3Glyph(glyph);
        List<PageObject> contents = processor.process(decoder.decodedArray());
        glyph.setContents(contents);
        glyph.computeBounds(contents, matrix);
        return glyph;
    }
}
