package com.daldevo.it.pdf;

import java.util.List;

/**
 * One painted object of parsed page content, with the graphics state it was painted in.
 * Subclasses report their type code through getObjectType: 1 text, 2 path, 3 image, 4 shading,
 * 5 form.
 */
public abstract class PageObject {

    /**
     * One clip in effect: a path with its matrix and fill rule. A clip made from text in a
     * clipping render mode also keeps the text runs it came from.
     */
    public static final class Entry {
        private final ContentItem content;
        private final Matrix transform;
        private final GlyphStyle.FillRule fillRule;
        private final List<TextObject> textRuns;

        public Entry(ContentItem content, Matrix transform, GlyphStyle.FillRule fillRule) {
            this(content, transform, fillRule, List.of());
        }

        public Entry(ContentItem content, Matrix transform, GlyphStyle.FillRule fillRule, List<TextObject> textRuns) {
            this.content = content;
            this.transform = transform;
            this.fillRule = fillRule;
            this.textRuns = textRuns;
        }

        public ContentItem getContent() {
            return content;
        }

        public Matrix getTransform() {
            return transform;
        }

        public GlyphStyle.FillRule getFillRule() {
            return fillRule;
        }

        public boolean hasTextRuns() {
            return !textRuns.isEmpty();
        }

        public List<TextObject> getTextRuns() {
            return textRuns;
        }
    }

    /** Bounds in the space of the content the object was parsed in; set by onReset. */
    public FloatRect2 bbox = FloatRect2.EMPTY;
    /** The resource name the object was painted through (font, XObject or shading). */
    public PdfKey resourceName;
    /** The clips in effect, outermost first; shared with the state that painted it. */
    public List<Entry> entries = List.of();
    /** The marked-content tags enclosing the object. */
    public MarkedContentList markedContent;
    /** The soft mask of the graphics state, or null. */
    public SoftMask softMask;
    public BlendMode blendMode = BlendMode.NORMAL;
    /** Fill (non-stroking) alpha. */
    public float fillAlpha = 1.0f;
    /** Stroke alpha. */
    public float strokeAlpha = 1.0f;
    /** True while the fill colour was never set in this content. */
    public boolean fillColorDefault = true;
    /** True while the stroke colour was never set in this content. */
    public boolean strokeColorDefault = true;
    public boolean visible = true;

    public abstract int getObjectType();

    public FloatRect2 getBBox() {
        return bbox;
    }

    /** Recomputes derived values such as the bounds. */
    public void onReset() {
    }

    /** Called once the parser has filled in every field. */
    public void finish() {
        onReset();
    }
}
