package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Content with its own resources that parses into a list of page objects: a page, or a form
 * XObject drawn on one.
 */
public abstract class PageBase {

    public enum ParseStatus {
        NOT_PARSED,
        PARSING,
        PARSED
    }

    private static final PdfKey GROUP_KEY = PdfKey.of("Group");
    private static final PdfKey S_KEY = PdfKey.of("S");
    private static final PdfKey TRANSPARENCY = PdfKey.of("Transparency");
    private static final PdfKey ISOLATED_KEY = PdfKey.of("I");
    private static final PdfKey KNOCKOUT_KEY = PdfKey.of("K");

    private final CoreDocument document;
    private final PdfDictionary dict;
    private final PdfDictionary resources;
    private final List<PageObject> objects = new ArrayList<>();
    private final Object lock = new Object();
    private ParseStatus parseStatus = ParseStatus.NOT_PARSED;
    private ContentStreamProcessor processor;
    private boolean transparency;
    private Paint paint = new Paint();

    /**
     * @param dict            the page or form dictionary
     * @param pageResources   FormXObject's pageResources, the resources of the content the form is
     *                        drawn in; null for a page; not searched, since the caller already
     *                        chose resources
     * @param resources       the resources the content names are looked up in
     */
    protected PageBase(CoreDocument document, PdfDictionary dict, PdfDictionary pageResources, PdfDictionary resources) {
        this.document = document;
        this.dict = dict;
        this.resources = resources;
    }

    public CoreDocument getDocument() {
        return document;
    }

    public PdfDictionary getDict() {
        return dict;
    }

    public PdfDictionary getResourcesDict() {
        return resources;
    }

    /** The parsed objects in painting order; empty before parsing. */
    public List<PageObject> getObjects() {
        return objects;
    }

    public int getObjectCount() {
        return objects.size();
    }

    /** The object at index, or null outside the list. */
    public PageObject getObject(int index) {
        return index >= 0 && index < objects.size() ? objects.get(index) : null;
    }

    /**
     * Parses the content once. The unlocked check is a fast path; under the lock only NOT_PARSED
     * starts the processor, and a parse already started, or finished meanwhile by another
     * thread, is just finished.
     */
    protected void parseOnce(Supplier<ContentStreamProcessor> processor) {
        if (parseStatus == ParseStatus.PARSED) {
            return;
        }
        synchronized (lock) {
            if (parseStatus == ParseStatus.NOT_PARSED) {
                startParse(processor.get());
            }
            finishParse(null);
        }
    }

    private void startParse(ContentStreamProcessor processor) {
        this.processor = processor;
        this.parseStatus = ParseStatus.PARSING;
    }

    /**
     * Runs the started parse to its end and marks the content parsed. A pause requested before
     * the run leaves it started, to be finished by a later call.
     */
    private void finishParse(ContentHandler pause) {
        if (parseStatus != ParseStatus.PARSING || pause != null && pause.needToPauseNow()) {
            return;
        }
        objects.addAll(processor.process());
        processor = null;
        parseStatus = ParseStatus.PARSED;
    }

    /** True when the content uses transparency: a transparency group, blending or a soft mask. */
    public boolean hasTransparency() {
        return transparency;
    }

    public void setHasTransparency(boolean transparency) {
        this.transparency = transparency;
    }

    /** The transparency group flags; all false without a transparency group. */
    public Paint getPaint() {
        return paint;
    }

    /** Reads the Group dictionary; a transparency group also marks the content transparent. */
    protected void readGroup() {
        PdfDictionary group = dict != null ? dict.getDictionary(GROUP_KEY) : null;
        if (group != null && TRANSPARENCY.equals(group.getName(S_KEY))) {
            paint = new Paint(true, group.getBoolean(ISOLATED_KEY, false), group.getBoolean(KNOCKOUT_KEY, false), false);
            transparency = true;
        }
    }
}
