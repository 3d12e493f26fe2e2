package xss.it.pdf.document;

import java.util.List;

/**
 * The result of checking a document's accessibility (PDF/UA).
 */
public final class PdfUaReport {

  /** How severe a {@link Finding} is; only {@link #VIOLATION} fails {@link #compliant()}. */
  public enum Severity {

    /** The document breaks a PDF/UA rule. */
    VIOLATION,

    /** Advice; no rule is broken. */
    ADVISORY,

    /** The checker could not check something. */
    UNCHECKED
  }

  /** One finding of the check. */
  public record Finding(Severity severity, String clause, String message) {
    @Override
    public String toString() {
      return severity + " " + clause + ": " + message;
    }
  }

  private final List<Finding> findings;
  private final boolean complete;

  public PdfUaReport(List<Finding> findings, boolean complete) {
    this.findings = List.copyOf(findings);
    this.complete = complete;
  }

  /** All findings. */
  public List<Finding> findings() {
    return findings;
  }

  /** Whether every part of the document could be examined. */
  public boolean complete() {
    return complete;
  }

  /** The check was complete and found no violation. */
  public boolean compliant() {
    return complete && findings.stream().noneMatch(f -> f.severity() == Severity.VIOLATION);
  }
}
