package com.daldevo.it.pdf;

/**
 * A PDF destination ({@code /Dest} or a {@code GoTo} action's {@code /D}),
 * wrapping the destination array
 * {@code [page /XYZ|/Fit|/FitH|/FitV|/FitR|/FitB|/FitBH|/FitBV …]}.
 *
 * @see Action
 */
public final class DestinationAction {

  /** View-type names indexed by {@link #getTypeIndex()}. */
  private static final String[] TYPE_NAMES =
      new String[] {"Unknown", "XYZ", "Fit", "FitH", "FitV", "FitR", "FitB", "FitBH", "FitBV"};

  /** Name keys for each view type; index 0 is empty. */
  private static final PdfKey[] TYPE_NAME_KEYS =
      new PdfKey[] {PdfKey.of(""), PdfKey.of("XYZ"), PdfKey.of("Fit"),
          PdfKey.of("FitH"), PdfKey.of("FitV"), PdfKey.of("FitR"),
          PdfKey.of("FitB"), PdfKey.of("FitBH"), PdfKey.of("FitBV")};

  /** Coordinate counts indexed by {@link #getTypeIndex()}. */
  private static final int[] COORDINATE_COUNTS =
      new int[] {0, 3, 0, 1, 1, 4, 0, 1, 1};

  private final PdfArray array;

  /**
   * Wraps a raw destination array ({@code null} for a {@code null} destination).
   */
  public DestinationAction(PdfArray array) {
    this.array = array;
  }

  /**
   * Build a destination from a {@code /Dest} value: an array (direct), or a
   * name / string resolved via the document's named destinations.
   */
  public static DestinationAction fromObject(CoreDocument document, PdfObject dest) {
    if (dest == null) {
      return new DestinationAction(null);
    }
    // Names and hex strings are keys into the document's named destinations.
    if (dest.isHexString() || dest.isName()) {
      return new DestinationAction(NameTree.findDestination(document, dest.getBytes()));
    }
    return new DestinationAction(dest.isArray() ? dest.asArray() : null);
  }

  /** Returns the wrapped destination array, possibly {@code null}. */
  public PdfArray getArray() {
    return array;
  }

  /**
   * 0-based page index: a numeric first entry is returned as is, a page
   * reference is looked up in the document; {@code -1} otherwise.
   */
  public int getPageNumber(CoreDocument document) {
    if (array == null) {
      return -1;
    }
    PdfObject target = array.getObject(0);
    if (target == null) {
      return -1;
    }
    // A numeric first entry is returned unchanged, with no range check.
    if (target.isNumber()) {
      return target.getInt();
    }
    if (!target.isDictionary()) {
      return -1;
    }
    // A page dictionary is mapped to its index through its object number.
    return document.findPage(target.getObjectNumber());
  }

  /** Numeric entries after the view type ({@code array[2..]}). */
  public float[] getCoordinates() {
    if (array == null) {
      return new float[0];
    }
    // Every entry after the type is returned, whatever the type; [page /XYZ 10 20 0] gives {10,
    // 20, 0}. Arrays shorter than 3 give an empty array.
    int count = Math.max(0, array.size() - 2);
    float[] values = new float[count];
    for (int i = 0; i < count; i++) {
      values[i] = array.getFloat(2 + i);
    }
    return values;
  }

  /** Index of the view type ({@code array[1]}), or {@code 0} when unknown. */
  public int getTypeIndex() {
    if (array == null) {
      return 0;
    }
    PdfObject nameObj = array.get(1);
    if (nameObj == null) {
      return 0;
    }
    PdfKey name = nameObj.getBytes();
    // The search starts at 1 so the empty key at index 0 never matches; /FitH returns 3.
    for (int i = 1; i < TYPE_NAME_KEYS.length; i++) {
      if (TYPE_NAME_KEYS[i].equals(name)) {
        return i;
      }
    }
    return 0;
  }
}
