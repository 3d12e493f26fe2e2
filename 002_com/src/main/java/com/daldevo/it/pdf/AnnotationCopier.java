package com.daldevo.it.pdf;

import java.util.HashSet;
import java.util.Set;

/**
 * Inserts new {@code /Page} dictionaries into the {@code source} document,
 * each built from a page of the {@code target} document, and copies the
 * objects those pages reference into {@code source}'s object store.
 */
public final class AnnotationCopier extends PageTreeBase {

    private static final PdfKey ANNOTS = PdfKey.of("Annots");

    public AnnotationCopier(final CoreDocument source, final CoreDocument target) {
        super(source, target);
    }

    /**
     * For each page number in {@code pages}, takes that page of {@code target}
     * and inserts a new page built from it into {@code source}, the first at
     * index {@code field} and the rest after it, in order.
     *
     * <p>The new page gets the old page's entries except {@code /Type} and
     * {@code /Parent}, plus an inherited {@code /MediaBox} (else the inherited
     * {@code /CropBox}, else letter size), {@code /Resources} (empty if none is
     * found), {@code /CropBox} and {@code /Rotate}.</p>
     *
     * @return {@code false} when {@code source} has no page tree,
     * {@code pages} is {@code null}, a page is missing or an insertion fails
     */
    public boolean copyAnnotations(final int[] pages, final int field) {
        if (source.getPagesDict() == null || pages == null) {
            return false;
        }
        // The first page is inserted at index field and each later page one position further on.
        int page = field;
        final Set<Integer> refresh = new HashSet<>();
        for (int pageNumber : pages) {
            final PdfDictionary built = target.getPage(pageNumber);
            if (built == null) {
                return false;
            }
            // A page taken again has its /Annots mappings dropped, so they are copied anew.
            if (!refresh.add(built.getObjectNumber())) {
                unmapAnnotation(built);
            }

            final PdfDictionary pn = new PdfDictionary();
            pn.put(TYPE, new PdfName(PAGE));
            // The new page is added to the store and inserted before it is filled, so the page
            // tree already points at it.
            final int event = source.getObjectStore().addNew(pn);
            if (!source.insertPage(page, pn)) {
                // Pages inserted before a failure remain in source.
                return false;
            }
            for (PdfKey key : built.keys()) {
                if (TYPE.equals(key) || PARENT.equals(key)) {
                    continue;
                }
                final PdfObject value = built.getValue(key);
                if (value != null) {
                    pn.put(key, value.copy());
                }
            }
            // Direct entries were copied already, so inheritance only fills gaps. After /MediaBox,
            // the order of fallbacks is the inherited /CropBox and then letter size.
            if (!inheritEntry(pn, built, MEDIA_BOX)) {
                PdfObject cropBox = findInherited(built, CROP_BOX);
                if (cropBox != null) {
                    pn.put(MEDIA_BOX, cropBox.copy());
                } else {
                    final PdfArray mediaBox = new PdfArray();
                    // 612 by 792 points is 8.5 by 11 inches.
                    for (float w : DEFAULT_MEDIA_BOX) {
                        mediaBox.add(new PdfNumber(w));
                    }
                    pn.put(MEDIA_BOX, mediaBox);
                }
            }
            if (!inheritEntry(pn, built, RESOURCES)) {
                pn.put(RESOURCES, new PdfDictionary());
            }
            inheritEntry(pn, built, CROP_BOX);
            inheritEntry(pn, built, ROTATE);
            // References to the old page inside copied content are rebound to the new page instead
            // of being dropped.
            objectRemap.put(built.getObjectNumber(), event);
            copyObjectGraph(pn, new HashSet<PdfObject>());
            page++;
        }
        return true;
    }

    /** Drops the mappings of the page's {@code /Annots} reference and of the references it holds. */
    private void unmapAnnotation(final PdfDictionary dictionary) {
        // /Annots may be a single reference or an array holding references. Both forms are
        // unmapped.
        if (dictionary.getValue(ANNOTS) instanceof final PdfReference reference) {
            objectRemap.remove(reference.getTargetNumber());
        }
        final PdfArray array = dictionary.getArray(ANNOTS);
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.size(); i++) {
            if (array.get(i) instanceof final PdfReference reference) {
                objectRemap.remove(reference.getTargetNumber());
            }
        }
    }
}
