package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Rewrites the internal GoTo destinations of link annotations on placed pages so
 * they address the placed copies of their target pages, and carries the source
 * document's named destinations over. Entries are collected once from the source
 * pages and applied after the pages have been placed.
 */
public final class LinkDestinations {

    /**
     * The keys read from and written to link annotations, GoTo actions and /Dests.
     */
    private static final PdfKey annotsKey = PdfKey.of("Annots");
    private static final PdfKey destKey = PdfKey.of("Dest");
    private static final PdfKey actionKey = PdfKey.of("A");
    private static final PdfKey actionDestKey = PdfKey.of("D");
    private static final PdfKey subtypeKey = PdfKey.of("S");
    private static final PdfKey goToKey = PdfKey.of("GoTo");
    private static final PdfKey destsKey = PdfKey.of("Dests");

    /**
     * The source document; resolveDestinations and collectNamedDests take the target document as a
     * parameter of the same name.
     */
    private final CoreDocument document;
    private final int[] pageRefs;
    private final boolean namedOnly;

    /** An internal GoTo target. slot is the page's position among the collected pages and
     *  entry its index in /Annots; name is set for a named destination; pageIndex is the
     *  source page it addressed (or -1 if it resolved to none) and objectNumber that
     *  page's object number. */
    record LinkEntry(int slot, int entry, boolean viaAction, PdfKey name, PdfArray destArray,
                     int pageIndex, int objectNumber) {
    }

    private final List<LinkEntry> entries = new ArrayList<>();
    /**
     * The size of each page's /Annots when the entries were collected; entry indices are valid
     * only while that size is unchanged.
     */
    private final int[] pageEntryCounts;

    private LinkDestinations(CoreDocument document, int[] pageRefs, boolean namedOnly) {
        this.document = document;
        this.pageRefs = pageRefs;
        this.namedOnly = namedOnly;
        this.pageEntryCounts = new int[pageRefs.length];
    }

    /** Collect every page's internal GoTo destinations. */
    public static LinkDestinations create(CoreDocument document, int[] indexRefs, boolean namedOnly) {
        // The page indices are cloned, so later changes to the caller's array do not affect the
        // slots.
        LinkDestinations ld = new LinkDestinations(document, indexRefs.clone(), namedOnly);
        for (int slot = 0; slot < indexRefs.length; slot++) {
            PdfDictionary page = document.getPage(indexRefs[slot]);
            PdfArray annots = page != null ? page.getArray(annotsKey) : null;
            if (annots == null) {
                continue;
            }
            ld.pageEntryCounts[slot] = annots.size();
            for (int entry = 0; entry < annots.size(); entry++) {
                PdfDictionary link = annots.getDictionary(entry);
                if (link == null) {
                    continue;
                }
                // A /Dest entry takes precedence: a link with both /Dest and /A is recorded only
                // through /Dest.
                PdfObject dest = link.getDirectValue(destKey);
                if (dest != null) {
                    ld.addEntry(slot, entry, false, dest);
                    continue;
                }
                PdfDictionary action = link.getDictionary(actionKey);
                if (action != null && goToKey.equals(action.getNameObject(subtypeKey))) {
                    PdfObject actionDest = action.getDirectValue(actionDestKey);
                    if (actionDest != null) {
                        ld.addEntry(slot, entry, true, actionDest);
                    }
                }
            }
        }
        return ld;
    }

    private void addEntry(int slot, int entry, boolean viaAction, PdfObject obj) {
        PdfKey name = null;
        PdfArray array = obj.asArray();
        if (array == null) {
            // A destination that is neither an array, a name nor a string produces no entry.
            if (!obj.isName() && !obj.isString()) {
                return;
            }
            name = obj.getBytes();
            // A name is looked up in the source's name tree; if the lookup fails, the entry keeps
            // its name, a null array and page index -1.
            array = NameTree.lookup(document, name);
        }
        int index = -1;
        int objectNumber = 0;
        if (array != null) {
            DestinationAction dest = new DestinationAction(array);
            index = dest.getPageNumber(document);
            PdfDictionary target = index >= 0 ? document.getPage(index) : null;
            objectNumber = target != null ? target.getObjectNumber() : 0;
            // A target page without an object number is treated as unresolved.
            if (objectNumber == 0) {
                index = -1;
            }
        }
        entries.add(new LinkEntry(slot, entry, viaAction, name, array, index, objectNumber));
    }

    /**
     * Adjust every collected link to the placed pages. {@code firstPage} is the index
     * of the first collected page in {@code document}; a link whose target page was
     * not placed loses its destination.
     *
     * @return object numbers of destination containers in {@code document} that were changed
     */
    public Set<Integer> resolveDestinations(CoreDocument document, int firstPage) {
        HashSet<Integer> collisions = new HashSet<>();
        ObjectTable maker = document.getObjectStore();
        // Maps a source page index to the object number of its placed copy.
        Map<Integer, Integer> pageByObject = new HashMap<>();
        PdfDictionary[] resolutionTargets = new PdfDictionary[pageRefs.length];
        for (int pageNum = 0; pageNum < pageRefs.length; pageNum++) {
            // The placed pages are expected to be consecutive from firstPage and in the same order
            // as the collected pages.
            resolutionTargets[pageNum] = document.getPage(firstPage + pageNum);
            if (resolutionTargets[pageNum] != null) {
                // If a source page was placed more than once, links resolve to its first copy.
                pageByObject.putIfAbsent(pageRefs[pageNum], resolutionTargets[pageNum].getObjectNumber());
            }
        }

        if (!namedOnly) {
            collectNamedDests(document, pageByObject, collisions);
        }

        for (LinkEntry linkEntry : entries) {
            PdfDictionary sourcePage = resolutionTargets[linkEntry.slot()];
            PdfArray annots = sourcePage != null ? sourcePage.getArray(annotsKey) : null;
            // If the placed page's /Annots has a different size, stored entry indices may point at
            // other annotations, so the page is skipped.
            if (annots == null || annots.size() != pageEntryCounts[linkEntry.slot()]) {
                continue;
            }
            PdfDictionary link = annots.getDictionary(linkEntry.entry());
            if (link == null) {
                continue;
            }
            // In namedOnly mode the source object number is used directly; otherwise the placed
            // copy's number is used. 0 means no target.
            int targetPage = namedOnly ? linkEntry.objectNumber()
                    : linkEntry.pageIndex() >= 0
                    ? pageByObject.getOrDefault(linkEntry.pageIndex(), 0) : 0;
            if (linkEntry.name() != null) {
                // In namedOnly mode, and when the name never resolved, a named link keeps its name
                // untouched.
                if (namedOnly || linkEntry.destArray() == null) {
                    continue;
                }
                PdfArray current = NameTree.lookup(document, linkEntry.name());
                // If the target's name tree already maps the name to the same page, the named link
                // stays as it is; otherwise it is replaced by an explicit array.
                if (targetPage != 0 && current != null && pageIndexOfDest(current) == targetPage) {
                    continue;
                }
            }
            if (targetPage != 0) {
                setDestination(link, linkEntry.viaAction(),
                        rewriteDestArray(linkEntry.destArray(), maker, targetPage));
            } else if (linkEntry.pageIndex() >= 0 || linkEntry.name() != null) {
                clearDestination(link, linkEntry.viaAction());
            }
        }
        return collisions;
    }

    /** Copies the source's named destinations that address placed pages into the
     *  target's /Dests name tree and catalog /Dests dictionary; names the target
     *  already has are kept. */
    private void collectNamedDests(CoreDocument document, Map<Integer, Integer> pageByObject,
                                   Set<Integer> collisions) {
        ObjectTable maker = document.getObjectStore();
        // The names are read from the source's tree and written into the target's tree.
        NameTree tree = NameTree.find(this.document, destsKey);
        if (tree != null) {
            /* The target's tree is obtained only once a destination needs adding. */
            NameTree writable = null;
            for (NameTree.Entry entry : tree.entries()) {
                Chars name = entry.getName();
                PdfObject targetObject = entry.getValue();
                int targetPage = pageIndexOf(targetObject, pageByObject);
                if (targetPage == 0 || name == null) {
                    continue;
                }
                if (writable == null) {
                    writable = NameTree.obtain(document, destsKey);
                    if (writable == null) {
                        // If the target's tree cannot be obtained, the remaining names are not
                        // copied either.
                        break;   // the target's tree could not be obtained
                    }
                }
                if (writable.get(name) == null) {
                    writable.set(rewriteDestArray(actionDestArray(targetObject), maker, targetPage), name);
                }
            }
            if (writable != null) {
                // Once the tree has been written, all of its node object numbers are reported as
                // changed.
                NameTreeScanner.collectNames(document, destsKey, collisions);
            }
        }
        PdfDictionary catalog = this.document.getCatalog();
        PdfDictionary rootDests = catalog != null ? catalog.getDictionary(destsKey) : null;
        PdfDictionary build = document.getCatalog();
        if (rootDests != null && build != null) {
            PdfDictionary buildDests = build.getDictionary(destsKey);
            for (PdfKey name : rootDests.keys()) {
                PdfObject targetObject = rootDests.getDirectValue(name);
                int targetPage = pageIndexOf(targetObject, pageByObject);
                if (targetPage == 0) {
                    continue;
                }
                if (buildDests == null) {
                    buildDests = new PdfDictionary();
                    build.put(destsKey, buildDests);
                    // A new /Dests dictionary is direct inside the catalog, so the catalog itself
                    // is the changed object.
                    collisions.add(build.getObjectNumber());
                }
                // an existing name in the target keeps its destination
                if (!buildDests.containsKey(name)) {
                    buildDests.put(name, rewriteDestArray(actionDestArray(targetObject), maker, targetPage));
                    // A direct buildDests is recorded through the catalog that holds it.
                    addObjectNumber(buildDests.getObjectNumber() != 0 ? buildDests : build, collisions);
                }
            }
        }
    }

    /** The placed page object a named destination addresses, or 0 when it resolved to none. */
    private int pageIndexOf(PdfObject targetObject, Map<Integer, Integer> pageByObject) {
        PdfArray array = actionDestArray(targetObject);
        if (array == null) {
            return 0;
        }
        int pnum = new DestinationAction(array).getPageNumber(document);
        // The source page index is mapped to the placed copy's object number, or 0.
        return pnum >= 0 ? pageByObject.getOrDefault(pnum, 0) : 0;
    }

    /** The destination array of a named-destination value; a dictionary value is read through its /D entry. */
    private PdfArray actionDestArray(PdfObject targetObject) {
        PdfObject value = targetObject != null ? targetObject.unwrap() : null;
        if (value == null) {
            return null;
        }
        PdfDictionary actionDict = value.asDictionary();
        return DestinationAction.fromObject(document,
                actionDict != null ? actionDict.getDirectValue(actionDestKey) : value).getArray();
    }

    /** Object number of the page a destination array references, or 0. */
    private static int pageIndexOfDest(PdfArray dest) {
        PdfObject obj = dest.get(0);
        // The comparison uses object numbers: a first element that is not a reference gives 0 and
        // never matches.
        return obj != null && obj.isReference() ? obj.getObjectNumber() : 0;
    }

    /** Swap the page reference, keep the view operands. */
    private static PdfArray rewriteDestArray(PdfArray original, ObjectTable maker, int newPage) {
        PdfArray dest = new PdfArray();
        // The page slot now holds a reference to the placed page, and the remaining operands are
        // copied.
        dest.add(new PdfReference(maker, newPage));
        for (int operand = 1; operand < original.size(); operand++) {
            PdfObject copy = original.get(operand);
            // A missing operand becomes an explicit null, so each later operand keeps its
            // position.
            dest.add(copy != null ? copy.copy() : new PdfNull());
        }

        return dest;
    }

    private static void setDestination(PdfDictionary link, boolean viaAction, PdfArray destArray) {
        if (!viaAction) {
            link.put(destKey, destArray);
            return;
        }
        PdfDictionary action = link.getDictionary(actionKey);
        if (action != null) {
            action.put(actionDestKey, destArray);
        }
    }

    private static void clearDestination(PdfDictionary link, boolean viaAction) {
        // For an action, the whole /A entry is removed, not just its /D entry.
        link.remove(viaAction ? actionKey : destKey);
    }

    /** Records a changed dictionary that has an object number. */
    private static void addObjectNumber(PdfDictionary dict, Set<Integer> collisions) {
        if (dict.getObjectNumber() != 0) {
            collisions.add(dict.getObjectNumber());
        }
    }
}
