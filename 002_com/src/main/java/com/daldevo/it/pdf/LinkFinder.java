/*
 * Hit-tests a point against a page's link annotations, caching for each page object number a list
 * built from the page's Annots array. findLinkAt scans that list from the end and returns the
 * first link whose Rect contains the point, reporting its index in the Annots array.
 */
package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds link annotations on pages.
 */
public final class LinkFinder {
    private static final PdfKey subtypeKey = PdfKey.of("Subtype");
    private static final PdfKey linkValue = PdfKey.of("Link");

  /**
   * Filled once per page object number and reused on later calls; each list keeps null
   * placeholders for annotations that are not links.
   */
  private final Map<Integer, List<PdfDictionary>> linkCache = new HashMap<>();

  /**
   * Finds link at a point. Returns an empty LinkAnnotation if none.
   */
  public LinkAnnotation findLinkAt(CorePage page, PointF pt, int[] annotIndex) {
    List<PdfDictionary> linkAnnots = getLinkAnnotations(page);
    if (linkAnnots == null) {
      return new LinkAnnotation();
    }
    // Scanning backwards means that, where rectangles overlap, the link later in the Annots array
    // wins.
    for (int i = linkAnnots.size(); i > 0; --i) {
      int index = i - 1;
      PdfDictionary annot = linkAnnots.get(index);
      if (annot == null) {
        continue;
      }
      LinkAnnotation link = new LinkAnnotation(annot);
      FloatRect2 rect = link.getRect();
      if (rect.contains(pt)) {
        // The index refers to the page's full annotation array, not only its links.
        if (annotIndex != null) {
          annotIndex[0] = index;
        }
        return link;
      }
    }
    return new LinkAnnotation();
  }

  private List<PdfDictionary> getLinkAnnotations(CorePage page) {
    int pageObjNum = page.getDict().getObjectNumber();
    // Pages with object number 0 are neither cached nor searched.
    if (pageObjNum == 0) {
      return null;
    }
    List<PdfDictionary> annots = linkCache.get(pageObjNum);
    if (annots != null) {
      return annots;
    }
    annots = new ArrayList<>();
    // Cached before it is filled, so a page with no Annots caches an empty list.
    linkCache.put(pageObjNum, annots);

    PdfArray annotArray = page.getAnnotations();
    if (annotArray == null) {
      return annots;
    }

    for (int i = 0; i < annotArray.size(); i++) {
      PdfDictionary annot = annotArray.getDictionary(i);
      PdfDictionary stored = null;
      // Non-link entries are kept as null so indices match the page's annotation array.
      if (annot != null && linkValue.equals(annot.getName(subtypeKey))) {
        stored = annot;
      }
      annots.add(stored);
    }
    return annots;
  }
}
