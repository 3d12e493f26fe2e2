package com.daldevo.it.pdf;

/**
 * One item in the document outline ("bookmarks") sidebar.
 *
 * <p>Carries its title ({@code /Title}), the navigation {@code /Dest}, and
 * the optional outline {@code /A} action. Hierarchy is reachable through
 * {@link OutlineNavigator#firstChild(OutlineItem)} /
 * {@link OutlineNavigator#nextSibling(OutlineItem)}.
 *
 * @see Action
 * @see DestinationAction
 */
public final class OutlineItem {

  private static final PdfKey TITLE_KEY = PdfKey.of("Title");
  private static final PdfKey DEST_KEY = PdfKey.of("Dest");
  private static final PdfKey ACTION_KEY = PdfKey.of("A");
  private static final PdfKey COLOR_KEY = PdfKey.of("C");
  private static final PdfKey COUNT_KEY = PdfKey.of("Count");

  private final PdfDictionary dict;

  /**
   * @param dict the outline item dictionary, or {@code null}
   */
  public OutlineItem(PdfDictionary dict) {
    this.dict = dict;
  }

  /** Returns the backing outline item dictionary, possibly {@code null}. */
  public PdfDictionary getDictionary() {
    return dict;
  }

  /** Return whether the backing dictionary is {@code null}. */
  public boolean isNull() {
    return dict == null;
  }

  /**
   * Returns the {@code /Title} text with every character below a space
   * replaced by a space; empty when there is no title string.
   */
  public Chars getTitle() {
    if (dict == null) {
      return Chars.EMPTY;
    }
    if (dict.getDirectValue(TITLE_KEY) instanceof PdfHexString hex) {
      Chars raw = hex.getRange();
      WideStringBuilder title = new WideStringBuilder(raw.length());
      for (int i = 0; i < raw.length(); i++) {
        char ch = raw.charAt(i);
        // Control characters become spaces, so "A\tB" reads "A B".
        title.append(ch < ' ' ? ' ' : ch);
      }
      return title.toText();
    }
    return Chars.EMPTY;
  }

  /**
   * Return the item's direct {@code /Dest}, resolved to a
   * {@link DestinationAction}.
   *
   * @param document document used to resolve named destinations
   */
  public DestinationAction getDestination(CoreDocument document) {
    // A null dictionary gives a destination with a null array, not a null result.
    return dict == null ? new DestinationAction(null)
        : DestinationAction.fromObject(document, dict.getDirectValue(DEST_KEY));
  }

  /** Returns the item's {@code /A} outline action, or a null action. */
  public Action getAction() {
    return new Action(dict == null ? null : dict.getDictionary(ACTION_KEY));
  }

  /**
   * Resolve the item's navigation target. Returns the direct destination
   * when present; otherwise the destination of the item's action when the
   * action is a GoTo.
   */
  public DestinationAction resolveDestination(CoreDocument document) {
    DestinationAction destination = getDestination(document);
    // A direct /Dest that resolves to an array wins over the /A action.
    if (destination.getArray() != null) {
      return destination;
    }
    Action action = getAction();
    // With no GoTo action, the empty direct destination is returned, never null.
    return action.type() == Action.Type.GO_TO ? action.destination(document) : destination;
  }
}
