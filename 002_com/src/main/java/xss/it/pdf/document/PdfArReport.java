package xss.it.pdf.document;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The result of verifying that a document is a PDF/A file.
 */
public final class PdfArReport {

  /** Which PDF/A part a document is verified against. */
  public enum Part {
    /**
     * The declaration order matters because PdfArOptions.toString derives the part number from
     * ordinal().
     */
    A1, A2, A3;
  }

  /**
   * How severe a {@link Finding} is.
   *
   * <p>Only {@link #VIOLATION} fails {@link #conforms()}.
   */
  public enum Severity {

    /** The document violates PDF/A. */
    VIOLATION,

    /** This verifier could not check something; no conformance defect is claimed. */
    UNCHECKED;
  }

  /** One finding of the verification. */
  public record Finding(Severity severity, String clause, String detail) {
    @Override
    public String toString() {
      return severity + " " + clause + ": " + detail;
    }
  }

  private final Part part;
  private final List<Finding> findings;
  private final boolean complete;

  public PdfArReport(Part part, List<Finding> findings, boolean complete) {
    this.part = part;
    // The list is copied, and List.copyOf throws on a null list or a null finding.
    this.findings = List.copyOf(findings);
    this.complete = complete;
  }

  /**
   * The PDF/A part which was verified.
   *
   * @return the PDF/A part.
   */
  public Part part() {
    return part;
  }

  /**
   * All findings.
   *
   * @return all findings.
   */
  public List<Finding> findings() {
    return findings;
  }

  /**
   * Findings with {@link Severity#VIOLATION}.
   *
   * @return violations (never {@code null}).
   */
  public List<Finding> violations() {
    // This is recomputed on every call. UNCHECKED findings are left out.
    return findings.stream().filter(finding -> finding.severity() == Severity.VIOLATION)
        .collect(Collectors.toUnmodifiableList());
  }

  /**
   * Returns whether this verifier could check the whole document.
   *
   * @return a value indicating whether everything was checked.
   */
  public boolean complete() {
    return complete;
  }

  /**
   * The document passes this verifier.
   *
   * @return {@code true} when the check was complete and no violation was found.
   */
  public boolean conforms() {
    // An incomplete check never conforms, even with no violations. UNCHECKED findings alone do not
    // fail it.
    return complete && violations().isEmpty();
  }

  @Override
  public String toString() {
    // Example output: "PDF/A2: 3 violation(s), incomplete".
    return "PDF/" + part + ": " + violations().size() + " violation(s)"
        + (complete ? "" : ", incomplete");
  }
}
