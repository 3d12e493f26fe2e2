package xss.it.pdf.document;

import java.util.List;

/**
 * The result of checking a document against PDF/X-1a.
 */
public final class PdfXReport {

  /**
   * One finding.
   *
   * @param item what the finding is about, such as "Colour" or "Output intent"
   * @param detail what is wrong
   * @param fixable whether {@code convertToPdfX} would mend it
   */
  public record Finding(String item, String detail, boolean fixable) {
    @Override
    public String toString() {
      return item + ": " + detail + (fixable ? " (fixable)" : "");
    }
  }

  private final List<Finding> findings;

  public PdfXReport(List<Finding> findings) {
    this.findings = List.copyOf(findings);
  }

  /** All findings. */
  public List<Finding> findings() {
    return findings;
  }

  /** The document conforms: nothing was found. */
  public boolean conforms() {
    return findings.isEmpty();
  }

  @Override
  public String toString() {
    return "PDF/X-1a: " + findings.size() + " finding(s)";
  }
}
