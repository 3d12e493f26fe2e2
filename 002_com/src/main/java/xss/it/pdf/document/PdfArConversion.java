package xss.it.pdf.document;

import java.util.List;

/**
 * What a conversion did, and what it could not do.
 */
public final class PdfArConversion {
  private final PdfArOptions options;
  private final List<String> changes;
  private final List<PdfArReport.Finding> unresolved;
  private final boolean marked;

  public PdfArConversion(PdfArOptions options, List<String> changes,
      List<PdfArReport.Finding> unresolved, boolean marked) {
    this.options = options;
    // The lists are copied, so later edits to the caller's lists do not show here. List.copyOf
    // throws on a null list or a null element.
    this.changes = List.copyOf(changes);
    this.unresolved = List.copyOf(unresolved);
    this.marked = marked;
  }

  public PdfArOptions options() {
    return options;
  }

  /** One entry per kind of change made. */
  public List<String> changes() {
    return changes;
  }

  public List<PdfArReport.Finding> unresolved() {
    return unresolved;
  }

  /** Whether the document was marked. */
  public boolean marked() {
    return marked;
  }

  @Override
  public String toString() {
    // Example output: "PDF/A-2b marked, 3 kinds of change, 0 unresolved".
    return options + (marked ? " marked" : " not marked")
        + ", " + changes.size() + " kinds of change, " + unresolved.size() + " unresolved";
  }
}
