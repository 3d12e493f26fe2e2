/*
 * Builds the list of annotation models for one page and draws them. Popup entries in the page's
 * Annots array are skipped, and popups are made afresh for markup annotations that have text. A
 * widget with no appearance gets one of two treatments: with flattening, an appearance is
 * generated into its own dictionary; otherwise it is rendered on a copy and attached only to the
 * model. In the second case the objects created during rendering are copied into a per-document
 * shared table, the AcroForm font state is rolled back and the temporary objects are discarded.
 * Drawing runs in two passes, non-widgets first and then widgets.
 */
package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class AcroFormAnnotations {

    private static final PdfKey annotsKey = PdfKey.of("Annots");
    private static final PdfKey subtypeKey = PdfKey.of("Subtype");
    private static final PdfKey popupValue = PdfKey.of("Popup");
    private static final PdfKey widgetValue = PdfKey.of("Widget");
    private static final PdfKey apKey = PdfKey.of("AP");
    private static final PdfKey asKey = PdfKey.of("AS");
    private static final PdfKey contentsKey = PdfKey.of("Contents");
    private static final PdfKey typeKey = PdfKey.of("Type");
    private static final PdfKey rectKey = PdfKey.of("Rect");
    private static final PdfKey titleKey = PdfKey.of("T");
    private static final PdfKey flagsKey = PdfKey.of("F");
    private static final PdfKey annotValue = PdfKey.of("Annot");

    private static final PdfKey parentKey = PdfKey.of("Parent");
    static final PdfKey acroFormKey = PdfKey.of("AcroForm");
    private static final PdfKey needAppearancesKey = PdfKey.of("NeedAppearances");
    private static final PdfKey offValue = PdfKey.of("Off");

    /**
     * These two objects are never synchronized on here; cacheLock is only a key for doc.getCache,
     * and resourcesLock is both a getCache key and the entry key of the shared ObjectTable.
     */
    private static final Object cacheLock = new Object();
    private static final Object resourcesLock = new Object();

    /**
     * Field attributes read from each ancestor in computeCacheKey, so a change to an inherited
     * value such as V or DA on a parent yields a different cache key.
     */
    private static final PdfKey[] fieldKeys = {
        PdfKey.of("FT"), PdfKey.of("Ff"), PdfKey.of("V"), PdfKey.of("DV"),
        PdfKey.of("DA"), PdfKey.of("Q"), PdfKey.of("Opt"), PdfKey.of("MaxLen"),
        PdfKey.of("TI"), PdfKey.of("I")
    };

    private static final PdfKey pKey = PdfKey.of("P");
    private static final PdfKey daKey = PdfKey.of("DA");
    static final PdfKey drKey = PdfKey.of("DR");
    static final PdfKey fontKey = PdfKey.of("Font");

    /**
     * Holds the page's own annotations first (indices below initialCount), then any synthesized
     * popups appended after them.
     */
    private final List<AnnotationModel> annotations = new ArrayList<>();
    /**
     * Number of models taken from the Annots array, fixed before popups are appended; createPopup
     * is run only over this prefix.
     */
    private int initialCount;

    public AcroFormAnnotations(CorePage page, CoreDocument doc) {
        this(page, doc, false);
    }

    /**
     * Leaves the list empty when the page has no dictionary or no Annots array. With a document,
     * the whole build runs under the document lock, because it can make array entries indirect and
     * write appearances into field dictionaries.
     */
    public AcroFormAnnotations(CorePage page, CoreDocument doc, boolean flattenForm) {
        PdfDictionary pageDict = page.getDict();
        if (pageDict == null) return;
        PdfArray annots = pageDict.getArray(annotsKey);
        if (annots == null) return;

        if (doc == null) {
            addAnnotations(page, null, annots, flattenForm);
        } else {
            synchronized (doc.getLock()) {
                addAnnotations(page, doc, annots, flattenForm);
            }
        }
    }

    private void addAnnotations(CorePage page, CoreDocument doc, PdfArray annots, boolean flattenForm) {
        PdfDictionary catalog = doc != null ? doc.getCatalog() : null;
        PdfDictionary acroFormDict = catalog != null ? catalog.getDict(acroFormKey) : null;
        // A missing AcroForm or a missing NeedAppearances entry counts as false.
        boolean needAppearances = acroFormDict != null && acroFormDict.getBoolean(needAppearancesKey, false);

        for (int i = 0; i < annots.size(); i++) {
            PdfDictionary annotDict = annots.getDict(i);
            // Existing popup annotations are dropped here because createPopup builds its own popup
            // for each markup annotation that has contents.
            if (annotDict == null || popupValue.equals(annotDict.getByteString(subtypeKey))) continue;

            if (doc != null) annots.makeIndirectAt(i, doc.getObjectStore());
            AnnotationModel model = new AnnotationModel(annotDict, doc);
            annotations.add(model);

            // A widget that lacks AP may get one from refreshAppearance first. If it still lacks
            // AP, flattening writes an appearance into the field itself, while the default path
            // attaches a cached, off-document appearance to the model only.
            if (widgetValue.equals(annotDict.getByteString(subtypeKey)) && annotDict.getDict(apKey) == null) {
                if (needAppearances) refreshAppearance(doc, annotDict);
                if (annotDict.getDict(apKey) == null) {
                    if (flattenForm) generateAppearance(doc, annotDict);
                    else model.setAppearance(getCachedAppearance(doc, annotDict));
                }
            }
        }

        initialCount = annotations.size();

        // The bound is initialCount, not annotations.size(), so popups appended inside the loop
        // are never themselves given popups.
        for (int i = 0; i < initialCount; i++) {
            AnnotationModel popup = createPopup(doc, page, annotations.get(i));
            if (popup != null) {
                annotations.add(popup);
            }
        }
    }

    /**
     * Subtypes that can receive a synthesized popup; widgets, links and popups fall to the default
     * and get none.
     */
    private static boolean isMarkupType(AnnotationModel.Subtype subtype) {
        return  switch (subtype) {
            case TEXT, LINE, SQUARE, CIRCLE, POLYGON, POLYLINE, HIGHLIGHT,
                 UNDERLINE, SQUIGGLY, STRIKEOUT, STAMP, CARET, INK,
                 FILEATTACHMENT, REDACT -> true;
            default -> false;
        };
    }

    private static AnnotationModel createPopup(CoreDocument doc, CorePage page, AnnotationModel annotation) {
        // Returns null without a document or page, for non-markup subtypes, without a dictionary,
        // and when Contents decodes to blank text.
        if (doc == null || page == null || !isMarkupType(annotation.getSubtype())) {
            return null;
        }

        PdfDictionary annotDict = annotation.getDictionary();
        if (annotDict == null) {
            return null;
        }
        PdfKey contents = annotDict.getByteString(contentsKey);
        if (FilterChain.decodeText(contents.asSpan()).trim().isEmpty()) {
            return null;
        }

        PdfDictionary popupDict = new PdfDictionary();
        popupDict.put(typeKey, new PdfName(annotValue));
        popupDict.put(subtypeKey, new PdfName(popupValue));
        // Title and contents are written as hex strings built from the raw bytes of the
        // annotation's T and Contents.
        popupDict.put(titleKey, new PdfHexString(annotDict.getByteString(titleKey)));
        popupDict.put(contentsKey, new PdfHexString(contents));

        FloatRect2 annotFr = annotDict.getRectangle(rectKey);
        FloatRect2 popupFr = new FloatRect2(0f, 0f, 200f, 200f);
        FloatRect2 rect;
        // The 200x200 box is shifted next to the annotation. Example on a 612-wide page: a rect
        // with left 500, bottom 100 overflows on the right (700 > 612) and below (-100 < 0), so
        // the box is anchored at (right - 200, top). With left 50, bottom 400, neither overflows,
        // so it is shifted by (min(50, 412), max(200, 0)) = (50, 200).
        if (annotFr.getLeft() + popupFr.getWidth() > page.getWidth()
                && annotFr.getBottom() - popupFr.getHeight() < 0) {
            rect = popupFr.translate(
                    annotFr.getRight() - popupFr.getWidth(),
                    annotFr.getTop());
        } else {
            rect = popupFr.translate(
                    Math.min(annotFr.getLeft(), page.getWidth() - popupFr.getWidth()),
                    Math.max(annotFr.getBottom() - popupFr.getHeight(), 0));
        }
        popupDict.setRectangle(rectKey, rect);
        // Flags of 0 mean none of the visibility bits tested in drawByPhase are set, so the popup
        // is drawn on screen but skipped when printing.
        popupDict.put(flagsKey, new PdfNumber(0));

        AnnotationModel popup = new AnnotationModel(popupDict, doc);
        // The link lets drawExcluding hide the popup together with its parent.
        annotation.setPopup(popup);
        return popup;
    }

    // ------------------------------------------------------------------------
    // Cache + copy-back for auto-generated widget appearances.
    // ------------------------------------------------------------------------

    private static void generateAppearance(CoreDocument doc, PdfDictionary fieldDict) {
        // Writes an appearance straight into fieldDict by field type; FT and Ff are looked up
        // through findAttribute, so values inherited from parent fields count, and an unknown or
        // missing type does nothing.
        if (doc == null) return;
        PdfObject ftObj = FormField.findAttribute(fieldDict, FormField.FIELD_TYPE_KEY);
        if (ftObj == null) {
            return;
        }
        PdfKey ft = ftObj.getBytes();
        PdfObject flagsObj = FormField.findAttribute(fieldDict, FormField.FLAGS_KEY);
        int flags = flagsObj != null ? flagsObj.getInt() : 0;

        if (FormField.textTypeName.equals(ft)) {
            AnnotationAppearances2.updateFieldAppearance(doc, fieldDict, AnnotationAppearances2.FieldType.TEXT_FIELD, true);
        } else if (FormField.choiceTypeName.equals(ft)) {
            // Bit 0x20000 of the flags selects a combo-box appearance; without it a list box is
            // drawn.
            AnnotationAppearances2.updateFieldAppearance(doc, fieldDict,
                    (flags & 0x20000) != 0 ? AnnotationAppearances2.FieldType.COMBO_BOX : AnnotationAppearances2.FieldType.LIST_BOX, true);
        } else if (FormField.buttonTypeName.equals(ft)) {
            // Bit 0x10000 routes to the push-button drawer; other buttons are drawn as radio (bit
            // 0x8000) or check boxes with the chosen on-state.
            if ((flags & 0x10000) != 0) {
                FormAppearances.drawPushButton(doc, fieldDict);
            } else {
                PdfKey currentAS = fieldDict.getByteString(asKey);
                // The on-state falls back from AS to V to "Yes". Example: AS Off and V Choice1
                // gives Choice1; AS Off and no V gives Yes.
                if (currentAS.isEmpty() || offValue.equals(currentAS)) {
                    PdfObject vObj = FormField.findAttribute(fieldDict, FormField.VALUE_KEY);
                    currentAS = (vObj != null) ? vObj.getBytes() : PdfKey.EMPTY;
                }
                if (currentAS.isEmpty() || offValue.equals(currentAS)) {
                    currentAS = PdfKey.of("Yes");
                }
                if ((flags & 0x8000) != 0) {
                    FormAppearances.drawRadioField(doc, fieldDict, currentAS);
                } else {
                    FormAppearances.drawCheckField(doc, fieldDict, currentAS);
                }
            }
        }
    }

    /**
     * Ensures the annotation has a baked appearance stream, generating one if
     * necessary.
     *
     * <p>Fields that already carry an appearance are left untouched. The
     * generation runs while holding the document's lock.
     */
    public static void ensureAppearance(CoreDocument doc, PdfDictionary fieldDict) {
        // The unlocked test skips locking in the common case; it is repeated inside the lock
        // because another thread may have generated the appearance in between.
        if (doc == null || fieldDict == null || fieldDict.getDict(apKey) != null) return;
        synchronized (doc.getLock()) {
            if (fieldDict.getDict(apKey) != null) return;
            generateAppearance(doc, fieldDict);
        }
    }

    /**
     * Returns the appearance dictionary for fieldDict without altering the document. The cache
     * maps each field dictionary to the key bytes it was built from; equal bytes return the stored
     * snapshot, otherwise the appearance is rebuilt.
     */
    static PdfDictionary getCachedAppearance(CoreDocument doc, PdfDictionary fieldDict) {
        if (doc == null) return null;

        Map<Object, Object> cache = doc.getCache(cacheLock);
        byte[] currentState = computeCacheKey(doc, fieldDict);

        CacheEntry cached = (CacheEntry) cache.get(fieldDict);
        if (cached != null && Arrays.equals(cached.bytes(), currentState)) {
            return cached.snapshot();
        }

        // Shared-table objects from the stale entry are discarded before rebuilding so the shared
        // table does not keep an outdated copy alive.
        ObjectTable sharedTable = getResourceCache(doc);
        if (cached != null) {
            for (Integer oldNum : cached.indices()) {
                sharedTable.discard(oldNum);
            }
        }

        List<Integer> pendingNums = new ArrayList<>();
        PdfDictionary appearance = buildAppearance(doc, fieldDict, sharedTable, pendingNums);

        if (appearance != null) {
            cache.put(fieldDict, new CacheEntry(currentState, appearance, pendingNums));
        } else {
            // On failure the entry is dropped and any shared objects created during the attempt
            // are discarded, so nothing is left orphaned.
            cache.remove(fieldDict);
            for (Integer num : pendingNums) {
                sharedTable.discard(num);
            }
        }
        return appearance;
    }

    /**
     * One ObjectTable per document, created on first use, holds every stream copied out of
     * generated appearances.
     */
    private static ObjectTable getResourceCache(CoreDocument doc) {
        Map<Object, Object> cache = doc.getCache(resourcesLock);
        return (ObjectTable) cache.computeIfAbsent(resourcesLock, k -> new ObjectTable());
    }

    /**
     * bytes is the computeCacheKey output, snapshot the copied AP dictionary, and indices the
     * shared-table numbers the snapshot owns.
     */
    record CacheEntry(byte[] bytes, PdfDictionary snapshot, List<Integer> indices) {}

    private static PdfDictionary buildAppearance(CoreDocument doc, PdfDictionary fieldDict,
                                                 ObjectTable sharedTable, List<Integer> generatedNums) {
        ObjectTable docTable = doc.getObjectStore();
        // Any object numbered above this mark is treated as created by this generation.
        int tempStart = docTable.getMaxId();

        FormStateSnapshot state = FormStateSnapshot.capture(doc.getCatalog());
        // Generation runs on a copy so the real field dictionary never receives an AP entry; the
        // AcroForm snapshot covers the fonts generation adds to DR.
        PdfDictionary workDict = (PdfDictionary) fieldDict.copy();
        TreeSet<Integer> tempObjects = new TreeSet<>();
        try {

            generateAppearance(doc, workDict);

            collectNewObjects(docTable, tempStart, tempObjects);

            PdfObject apObj = workDict.get(apKey);
            if (apObj == null) {
                return null;
            }

            // Only objects collected in tempObjects are copied into the shared table; references
            // to older document objects are kept as they are.
            ObjectCopier copier = new ObjectCopier(tempObjects, sharedTable, generatedNums);
            PdfObject copiedObj = copier.copy(apObj);

            return copiedObj != null ? copiedObj.asDictionary() : null;
        } finally {

            // Collecting again here covers the case where generation throws before the first
            // collection ran.
            collectNewObjects(docTable, tempStart, tempObjects);

            state.restore();

            // Fonts cached for temporary dictionaries are evicted before those objects are
            // discarded.
            PdfResourceCache resourceCache = PdfResourceCache.forDocument(doc);
            for (Integer key : tempObjects) {
                if (docTable.getObject(key) instanceof PdfDictionary fontDict) {
                    resourceCache.removeFont(fontDict);
                }
            }
            for (Integer key : tempObjects) {
                docTable.discard(key);
            }
            // The id counter is rewound only if nothing above the temporary range exists. Example:
            // mark 120, temporaries 121 and 122, max 122: reset to 120. If the max were 123, it
            // would be left alone.
            if (tempObjects.isEmpty() || docTable.getMaxId() == tempObjects.last()) {
                docTable.setMaxId(tempStart);
            }
        }
    }

    /**
     * Adds every key strictly greater than base; out is a set, so repeat calls add nothing twice.
     */
    private static void collectNewObjects(ObjectTable docTable, int base, Set<Integer> out) {
        for (int key : docTable.getAllObjects().keySet()) {
            if (key > base) {
                out.add(key);
            }
        }
    }

    /**
     * Copies an object graph; objects created during appearance generation are
     * moved into the shared table, all other references are kept as they are.
     */
    static final class ObjectCopier {
        /**
         * Source-table numbers of objects that must be copied rather than referenced.
         */
        private final Set<Integer> newIds;
        private final ObjectTable shared;
        private final List<Integer> indices;
        /**
         * Maps a source object number to its copy, so shared or cyclic references resolve to one
         * copy.
         */
        private final Map<Integer, PdfObject> cache = new HashMap<>();

        ObjectCopier(Set<Integer> newIds, ObjectTable shared, List<Integer> indices) {
            this.newIds = newIds;
            this.shared = shared;
            this.indices = indices;
        }

        /**
         * A direct object is copied with origin id 0, which keeps it out of the cache. A reference
         * to an older object becomes a new reference to the same target, and a reference to a new
         * object is resolved and copied once.
         */
        PdfObject copy(PdfObject obj) {
            PdfReference ref = obj.asReference();
            if (ref == null) return copyObject(obj, 0);

            int originalNum = ref.getTargetNumber();

            if (!newIds.contains(originalNum)) {
                return ref.copy();
            }

            PdfObject cached = cache.get(originalNum);
            // A cached stream copy is a reference and is copied again for each use; cached
            // dictionaries and arrays are returned as the same instance.
            if (cached != null) return cached.asReference() != null ? cached.copy() : cached;

            PdfObject resolved = ref.unwrap();
            return resolved != null ? copyObject(resolved, originalNum) : null;
        }

        private PdfObject copyObject(PdfObject obj, int originId) {
            PdfStream stream = obj.asStream();
            if (stream != null) {
                PdfDictionary newDict = new PdfDictionary();
                PdfStream newStream = new PdfStream(stream.loadBytes(), newDict);

                // Each copied stream becomes a new shared-table object whose number is recorded
                // for later discarding.
                int newNum = shared.addNew(newStream);
                indices.add(newNum);

                PdfReference newRef = new PdfReference(shared, newNum);
                // The copy is cached before its entries are copied, so a cycle back to this object
                // finds the cache instead of recursing forever.
                cacheCopy(originId, newRef);
                copyEntries(stream.getDictionary(), newDict);

                return newRef.copy();
            }

            PdfDictionary dict = obj.asDictionary();
            if (dict != null) {
                PdfDictionary newDict = new PdfDictionary();
                cacheCopy(originId, newDict);
                copyEntries(dict, newDict);
                return newDict;
            }

            PdfArray arr = obj.asArray();
            if (arr != null) {
                PdfArray newArr = new PdfArray();
                cacheCopy(originId, newArr);
                for (int i = 0; i < arr.size(); i++) {
                    PdfObject copiedElem = copy(arr.get(i));
                    // Elements whose copy is null, such as unresolvable references to new objects,
                    // are dropped.
                    if (copiedElem != null) newArr.add(copiedElem);
                }
                return newArr;
            }

            PdfObject newObj = obj.copy();
            cacheCopy(originId, newObj);
            return newObj;
        }

        private void cacheCopy(int originId, PdfObject copy) {
            if (originId > 0) {
                cache.put(originId, copy);
            }
        }

        private void copyEntries(PdfDictionary source, PdfDictionary target) {
            if (source == null) return;

            for (PdfKey key : source.keys()) {
                PdfObject copiedValue = copy(source.get(key));
                if (copiedValue != null) {
                    target.put(key, copiedValue);
                }
            }
        }
    }

    /**
     * Serializes everything that affects the generated appearance: the field's own entries except
     * P, Parent and AP; inherited field attributes from up to 32 ancestors; and the AcroForm DA
     * plus each DR font entry.
     */
    private static byte[] computeCacheKey(CoreDocument doc, PdfDictionary fieldDict) {
        ByteStreamWriter writer = new ByteStreamWriter();

        for (PdfKey key : fieldDict.keys()) {
            if (pKey.equals(key) || parentKey.equals(key) || apKey.equals(key)) continue;
            writeEntry(writer, key, fieldDict.get(key));
        }

        PdfDictionary parent = fieldDict.getDict(parentKey);
        int depth = 0;
        // The 32-level cap stops the walk on a Parent chain that loops.
        while (parent != null && depth < 32) {
            for (PdfKey key : fieldKeys) {
                writeEntry(writer, key, parent.get(key));
            }
            parent = parent.getDict(parentKey);
            depth++;
        }

        PdfDictionary catalog = doc.getCatalog();
        if (catalog != null) {
            PdfDictionary acroForm = catalog.getDict(acroFormKey);
            if (acroForm != null) {
                writeEntry(writer, daKey, acroForm.get(daKey));
                PdfDictionary dr = acroForm.getDict(drKey);
                if (dr != null) {
                    PdfDictionary fonts = dr.getDict(fontKey);
                    if (fonts != null) {
                        for (PdfKey key : fonts.keys()) {
                            writeEntry(writer, key, fonts.get(key));
                        }
                    }
                }
            }
        }
        return writer.toByteArray();
    }

    /**
     * The name is always written and the value only when present, so an absent value still adds
     * its name.
     */
    private static void writeEntry(ByteStreamWriter writer, PdfKey key, PdfObject value) {
        new PdfName(key).writeTo(writer);
        if (value != null) value.writeTo(writer);
    }

    record FormStateSnapshot(
            PdfDictionary root,
            PdfObject acroFormRef,
            PdfDictionary acroForm,
            PdfObject drRef,
            PdfDictionary dr,
            PdfObject fontsRef,
            PdfDictionary fonts,
            Set<PdfKey> fontNames) {

        /**
         * Records the raw AcroForm, DR and Font entries as stored (possibly references), plus the
         * resolved dictionaries and the font names present before generation.
         */
        static FormStateSnapshot capture(PdfDictionary root) {
            if (root == null) {
                return new FormStateSnapshot(null, null, null, null, null, null, null, null);
            }
            PdfDictionary acroForm = root.getDict(acroFormKey);
            PdfDictionary dr = acroForm != null ? acroForm.getDict(drKey) : null;
            PdfDictionary fonts = dr != null ? dr.getDict(fontKey) : null;
            return new FormStateSnapshot(
                    root,
                    root.get(acroFormKey),
                    acroForm,
                    acroForm != null ? acroForm.get(drKey) : null,
                    dr,
                    dr != null ? dr.get(fontKey) : null,
                    fonts,
                    fonts != null ? new HashSet<>(fonts.keys()) : null);
        }

        /**
         * Undoes additions only at the first level that was missing: an AcroForm, DR or Font entry
         * added by generation is removed or replaced. If Font was already there, only font names
         * not captured are removed.
         */
        void restore() {
            if (root == null) return;

            if (acroFormRef == null) {
                root.remove(acroFormKey);
                return;
            }
            if (acroForm == null) return;

            if (drRef == null) {
                acroForm.remove(drKey);
                return;
            }
            if (dr == null) return;

            // Identity comparison detects a Font entry that generation replaced, not one that
            // merely changed contents.
            if (dr.get(fontKey) != fontsRef) {
                if (fontsRef == null) {
                    dr.remove(fontKey);
                } else {
                    dr.put(fontKey, fontsRef);
                }
                return;
            }

            if (fonts == null) return;
            // Iterates over a copy of the keys because entries are removed during the loop.
            for (PdfKey key : new ArrayList<>(fonts.keys())) {
                if (!fontNames.contains(key)) {
                    fonts.remove(key);
                }
            }
        }
    }

    /**
     * Updates the appearance of text and choice fields in place. For non-push buttons it only
     * copies a missing AS from the parent; other types are left as they are.
     */
    static void refreshAppearance(CoreDocument doc, PdfDictionary fieldDict) {
        PdfObject ftObj = FormField.findAttribute(fieldDict, FormField.FIELD_TYPE_KEY);
        if (ftObj == null) return;
        PdfKey ft = ftObj.getBytes();

        if (FormField.textTypeName.equals(ft)) {
            AnnotationAppearances2.updateFieldAppearance(doc, fieldDict, AnnotationAppearances2.FieldType.TEXT_FIELD);
            return;
        }
        PdfObject flagsObj = FormField.findAttribute(fieldDict, FormField.FLAGS_KEY);
        int flags = flagsObj != null ? flagsObj.getInt() : 0;

        if (FormField.choiceTypeName.equals(ft)) {
            AnnotationAppearances2.updateFieldAppearance(doc, fieldDict,
                    (flags & 0x20000) != 0 ? AnnotationAppearances2.FieldType.COMBO_BOX : AnnotationAppearances2.FieldType.LIST_BOX);
        }
        if (FormField.buttonTypeName.equals(ft)) {
            if ((flags & 0x10000) != 0) return;
            inheritAppearanceState(fieldDict);
        }
    }

    private static void inheritAppearanceState(PdfDictionary node) {
        if (node.containsKey(asKey)) return;
        PdfDictionary parent = node.getDict(parentKey);
        if (parent != null && parent.containsKey(asKey)) {
            // The parent's state is stored as a hex string made from its AS bytes, and only when
            // the node has none of its own.
            node.put(asKey, new PdfHexString(parent.getByteString(asKey)));
        }
    }

    /**
     * The count includes synthesized popups; getInitialCount gives the number taken from the page.
     */
    public int getAnnotationCount() { return annotations.size(); }
    public int getInitialCount() { return initialCount; }
    public AnnotationModel getAnnotation(int index) { return annotations.get(index); }

    /**
     * Non-widgets are drawn first and widgets second, so widgets always paint on top.
     */
    public void drawAnnotations(CorePage page, PageSequence canvas, boolean flags, Matrix mat, boolean drawWidgets) {
        drawByPhase(page, canvas, flags, mat, false);
        if (drawWidgets) {
            drawByPhase(page, canvas, flags, mat, true);
        }
    }

    /**
     * Like {@link #drawAnnotations} but completely hides the specified annotation
     * dictionaries, including any popup linked to them.
     */
    public void drawExcluding(CorePage page, PageSequence canvas, boolean printing,
                              Matrix matrix, boolean drawWidgets, Set<PdfDictionary> excludeDicts) {
        if (excludeDicts == null || excludeDicts.isEmpty()) {
            drawAnnotations(page, canvas, printing, matrix, drawWidgets);
            return;
        }
        // Keep a copy of the full list and restore it once the draw call is done.
        List<AnnotationModel> saved = new ArrayList<>(annotations);
        // Always remove both the model whose dict is excluded AND its popup (if any),
        // so neither the annotation body nor its popup window is rendered.
        Set<AnnotationModel> toRemove = Collections.newSetFromMap(new IdentityHashMap<>());
        // Exclusion matches by dictionary through excludeDicts.contains, while removal uses
        // identity so only these model instances are dropped.
        for (AnnotationModel m : saved) {
            if (excludeDicts.contains(m.getDictionary())) {
                toRemove.add(m);
                if (m.getPopup() != null) {
                    toRemove.add(m.getPopup());
                }
            }
        }
        annotations.removeIf(toRemove::contains);
        try {
            drawAnnotations(page, canvas, printing, matrix, drawWidgets);
        } finally {
            annotations.clear();
            annotations.addAll(saved);
        }
    }

    /**
     * Draws only widgets or only non-widgets, in list order, in the normal appearance mode.
     */
    public void drawByPhase(CorePage page, PageSequence canvas, boolean printing, Matrix matrix, boolean widgetPass) {
        for (AnnotationModel ann : annotations) {
            boolean isWidget = ann.getSubtype() == AnnotationModel.Subtype.WIDGET;
            if (widgetPass != isWidget) continue;

            int flags = ann.getFlags();
            // Value 2 skips the annotation always. When printing, value 4 must be set; on screen,
            // value 32 skips it.
            if ((flags & 0b000010) != 0) continue;
            if (printing && (flags & 0b000100) == 0) continue;
            if (!printing && (flags & 0b100000) != 0) continue;
            // A popup is drawn only while it is open.
            if (ann.getSubtype() == AnnotationModel.Subtype.POPUP && !ann.isOpen()) continue;

            ann.draw(page, canvas, matrix, AnnotationModel.AppearanceMode.NORMAL);
        }
    }
}
