package com.daldevo.it.pdf;

import java.util.HashSet;
import java.util.Set;

/**
 * Inserts new {@code /Page} dictionaries into the {@code source} document,
 * each built from a page of the {@code target} document, and copies the
 * objects those pages reference into {@code source}'s object store.
 */
public final class PageCopier extends PageTreeBase {

    private static final PdfKey ANNOTS = PdfKey.of("Annots");

    public PageCopier(final CoreDocument source, final CoreDocument target) {
        super(source, target);
    }

    /**
     * For each page number in {@code pages}, takes that page of {@code target}
     * and inserts a new page built from it into {@code source}, the first at
     * index {@code index} and the rest after it, in order.
     *
     * <p>The new page gets the old page's entries except {@code /Type} and
     * {@code /Parent}, plus an inherited {@code /MediaBox} (else the inherited
     * {@code /CropBox}, else letter size), {@code /Resources} (empty if none is
     * found), {@code /CropBox} and {@code /Rotate}.</p>
     *
     * @return {@code false} when {@code source} has no page tree,
     * {@code pages} is {@code null}, a page is missing or an insertion fails
     */
    public boolean copyPages(final int[] pages, final int index) {
        if (source.getPagesDict() == null || pages == null) {
            return false;
        }
        // The first page is inserted at the given index and each later page one position further on.
        int page = index;
        final Set<Integer> taken = new HashSet<>();
        for (int pageNumber : pages) {
            final PdfDictionary oldPage = target.getPage(pageNumber);
            if (oldPage == null) {
                return false;
            }
            // A page taken again has its /Annots mappings dropped, so they are copied anew.
            if (!taken.add(oldPage.getObjectNumber())) {
                unmapAnnotation(oldPage);
            }

            final PdfDictionary newPage = new PdfDictionary();
            newPage.put(TYPE, new PdfName(PAGE));
            // The new page is added to the store and inserted before it is filled, so the page
            // tree already points at it.
            final int newPageNumber = source.getObjectStore().addNew(newPage);
            if (!source.insertPage(page, newPage)) {
                // Pages inserted before a failure remain in source.
                return false;
            }
            for (PdfKey key : oldPage.keys()) {
                if (TYPE.equals(key) || PARENT.equals(key)) {
                    continue;
                }
                final PdfObject value = oldPage.getValue(key);
                if (value != null) {
                    newPage.put(key, value.copy());
                }
            }
            // Direct entries were copied already, so inheritance only fills gaps. After /MediaBox,
            // the order of fallbacks is the inherited /CropBox and then letter size.
            if (!inheritEntry(newPage, oldPage, MEDIA_BOX)) {
                PdfObject cropBox = findInherited(oldPage, CROP_BOX);
                if (cropBox != null) {
                    newPage.put(MEDIA_BOX, cropBox.copy());
                } else {
                    final PdfArray mediaBox = new PdfArray();
                    // 612 by 792 points is 8.5 by 11 inches.
                    for (float w : DEFAULT_MEDIA_BOX) {
                        mediaBox.add(new PdfNumber(w));
                    }
                    newPage.put(MEDIA_BOX, mediaBox);
                }
            }
            if (!inheritEntry(newPage, oldPage, RESOURCES)) {
                newPage.put(RESOURCES, new PdfDictionary());
            }
            inheritEntry(newPage, oldPage, CROP_BOX);
            inheritEntry(newPage, oldPage, ROTATE);
            // References to the old page inside copied content are rebound to the new page instead
            // of being dropped.
            objectRemap.put(oldPage.getObjectNumber(), newPageNumber);
            copyObjectGraph(newPage, new HashSet<PdfObject>());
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
