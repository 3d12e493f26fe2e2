package com.daldevo.it.pdf;

/**
 * Walks the document outline (bookmarks) tree, starting at
 * {@code /Root /Outlines} and following {@code /First} / {@code /Next}.
 *
 * @see OutlineItem
 */
public final class OutlineNavigator {

  private static final PdfKey OUTLINES_KEY = PdfKey.of("Outlines");
  private static final PdfKey FIRST_KEY = PdfKey.of("First");
  private static final PdfKey NEXT_KEY = PdfKey.of("Next");

  private final CoreDocument document;

  /**
   * @param document the document whose outline is read
   */
  public OutlineNavigator(CoreDocument document) {
    this.document = document;
  }

  /**
   * Return the first child of {@code parent}, or the first top-level item
   * when {@code parent} has no dictionary.
   */
  public OutlineItem firstChild(OutlineItem parent) {
    PdfDictionary dict = parent.getDictionary();
    // A parent with a dictionary reads its own /First. A null item stands for the outline root.
    if (dict != null) {
      return new OutlineItem(dict.getDictionary(FIRST_KEY));
    }
    PdfDictionary root = document.getRootDictionary();
    // A missing catalog or /Outlines gives a null item, which ends the walk.
    if (root == null) {
      return new OutlineItem(null);
    }
    PdfDictionary outlines = root.getDictionary(OUTLINES_KEY);
    return outlines != null
        ? new OutlineItem(outlines.getDictionary(FIRST_KEY))
        : new OutlineItem(null);
  }

  /** Return the next sibling of {@code item}, or a null item at the end. */
  public OutlineItem nextSibling(OutlineItem item) {
    PdfDictionary dict = item.getDictionary();
    if (dict == null) {
      return new OutlineItem(null);
    }
    PdfDictionary next = dict.getDictionary(NEXT_KEY);
    // A /Next that points at the item itself ends the walk instead of returning the same item
    // forever.
    return next == dict ? new OutlineItem(null) : new OutlineItem(next);
  }
}
