/*
 * Wraps a form XObject's stream as a page-like container whose objects come from running a
 * ContentStreamProcessor over the stream. The constructor chooses the resource dictionary, parse
 * or parseWith fills the object list, and computeBounds unions the objects' boxes afterwards.
 * ParseState carries the nesting guard and the image and pattern caches. Passing one in through
 * parseWith lets nested forms share it; otherwise each form uses its own.
 */
package com.daldevo.it.pdf;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

public final class FormXObject extends PageBase {

    private final PdfStream stream;
    private final ParseState ownParseState = new ParseState();

    /**
     * Returns the first non-null of the three; e.g. (null, parent, page) gives parent, and all
     * three null gives null.
     */
    public static PdfDictionary firstNonNull(PdfDictionary first, PdfDictionary second, PdfDictionary third) {
        if (first != null) {
            return first;
        }
        return second != null ? second : third;
    }

    /**
     * Resources come from the form's own Resources entry, else parentResources, else pageResources.
     */
    public FormXObject(CoreDocument document, PdfDictionary pageResources, PdfStream stream, PdfDictionary parentResources) {
        super(document, stream.getDictionary(), pageResources,
                FormXObject.firstNonNull(
                        stream.getDictionary().getDictionary(resourcesKey),
                        parentResources,
                        pageResources
                ));
        this.stream = stream;
        this.readGroup();
    }

    public PdfStream getStream() {
        return stream;
    }

    public void parse() {
        // Parses with no inherited graphics state and no base transform.
        parseInternal(null, null, null);
    }

    public void parseWith(GraphicsState state, Matrix baseTransform, ParseState parseState) {
        parseInternal(state, baseTransform, parseState);
    }

    /**
     * Parses once, through {@link #parseOnce}. Without a caller's ParseState the page's own one
     * is used.
     */
    private void parseInternal(GraphicsState state, Matrix baseTransform, ParseState parseState) {
        parseOnce(() -> new ContentStreamProcessor(
                stream,
                this,
                state,
                baseTransform,
                parseState != null ? parseState : ownParseState
        ));
    }

    /**
     * Union of all object boxes; an empty page gives FloatRect2.EMPTY.
     */
    public FloatRect2 computeBounds() {
        if (getObjectCount() == 0) {
            return FloatRect2.EMPTY;
        }
        // Starts from ±1000000 sentinels so that any box lying within that span replaces all four
        // edges.
        float left = 1000000.0f;
        float right = -1000000.0f;
        float bottom = 1000000.0f;
        float top = -1000000.0f;
        for (PageObject pageObj : getObjects()) {
            FloatRect2 bbox = pageObj.getBBox();
            left = Math.min(left, bbox.getLeft());
            right = Math.max(right, bbox.getRight());
            bottom = Math.min(bottom, bbox.getBottom());
            top = Math.max(top, bbox.getTop());
        }
        return new FloatRect2(left, bottom, right, top);
    }

    public static final class ParseState {

        /**
         * Identity set: two distinct key objects are tracked separately even if they compare
         * equal.
         */
        private final Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        private final ObjectCache imageCache = new ObjectCache();
        private final Map<PdfObject, BasePattern> patternCache = new IdentityHashMap<>();

        // Guards against cycles and nesting deeper than 40 levels
        public boolean tryEnter(Object key) {
            // The check runs before adding, so at most 41 keys are held at once. Each successful
            // tryEnter must be paired with exit on the same key, or that key stays blocked for
            // later calls.
            if (visited.size() > 40 || visited.contains(key)) {
                return false;
            }
            visited.add(key);
            return true;
        }

        public void exit(Object key) {
            visited.remove(key);
        }

        public ObjectCache getImageCache() {
            return imageCache;
        }

        public Map<PdfObject, BasePattern> getPatternCache() {
            return patternCache;
        }
    }

    private static final PdfKey resourcesKey = PdfKey.of("Resources");
}
