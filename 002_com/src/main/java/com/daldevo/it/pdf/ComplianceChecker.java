package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * Checks a document against the PDF/A rules and reports each violated clause, followed by notes on
 * what was not checked.
 */
public final class ComplianceChecker {

  /** A violated clause, or a scope note when {@code error} is false. */
  public record Finding(boolean error, String clause, String message) {}

  /** The findings, errors first and notes after them. */
  public record Report(List<Finding> findings, boolean conforming) {}

  /** Receives violations as clause and message. */
  interface ViolationSink {
    void violation(String clause, String description);
  }

  private final int part;
  private final List<Finding> findings = new ArrayList<>();
  private final List<Finding> notes = new ArrayList<>();
  private final Set<String> seen = new LinkedHashSet<>();

  private ComplianceChecker(int part) {
    this.part = part;
  }

  /**
   * Checks a document, reading the file syntax from {@code fileBytes} when given and the
   * object-level rules from the copy that {@code editedCopy} supplies.
   */
  public static Report check(
      CoreDocument document,
      byte[] fileBytes,
      Supplier<CoreDocument> editedCopy,
      int part,
      char level,
      boolean ignoreXmpId) {
    ComplianceChecker checker = new ComplianceChecker(part);
    PdfDictionary catalog = document.getRootDictionary();

    // Without a catalog nothing else can be examined, so the report holds this single error.
    if (catalog == null) {
      checker.addError("6.1 File structure", "the document has no catalog");
      return checker.build();
    }

    // 6.1.3: no encryption, and the trailer carries an ID.
    PdfDictionary trailer = document.getTrailerDict();

    if (trailer != null && trailer.hasKey(PdfKey.of("Encrypt"))) {
      checker.addError(
          "6.1.3 File trailer", "the document is encrypted; PDF/A forbids any security handler");
    }

    // A missing trailer counts as a missing /ID. ignoreXmpId skips this check entirely.
    if (!ignoreXmpId && (trailer == null || !trailer.hasKey(PdfKey.of("ID")))) {
      checker.addError("6.1.3 File trailer", "the trailer has no /ID");
    }

    // 6.6.1 / 6.5.1: document-level JavaScript is not allowed.
    PdfDictionary names = catalog.getDictionary(PdfKey.of("Names"));

    if (names != null && names.hasKey(PdfKey.of("JavaScript"))) {
      checker.addError(
          part == 1 ? "6.6.1 General" : "6.5.1 General", "the document carries JavaScript");
    }

    // A null fileBytes turns the syntax check into a scope note instead of an error.
    if (fileBytes != null) {
      // 6.1: the file's syntax, judged against the bytes as read.
      PdfStructureChecker.validate(fileBytes, part, checker::addError);
    } else {
      checker.addNote(
          "6.1 File structure",
          "the document has been edited since it was read, so the syntax of its file (header,"
              + " cross-reference table, object and stream keywords) was not checked");
    }

    XmpValidator.check(document, part, level, checker::addError);

    // Level A also needs a tagged document, valid /Lang values and the structure-type rules.
    if (level == 'A') {
      if (!isMarkedTagged(catalog)) {
        checker.addError(
            part == 1
                ? "6.8.2.2 Mark information dictionary"
                : "6.7.2.2 Mark information dictionary",
            "level A needs a tagged document: the catalog has no structure tree marked as such");
      }

      checker.reportLanguageIssues(document);

      for (String[] issue : StructureTypeChecker.checkStructureTypes(document, part)) {
        checker.addError(issue[0], issue[1]);
      }
    }

    // The object-level rules run on a private copy; a copy that cannot be made is a scope limit.
    CoreDocument copy;

    // A supplier that throws is treated like one that returns null, and both lead to the scope
    // note below.
    try {
      copy = editedCopy.get();
    } catch (RuntimeException e) {
      copy = null;
    }

    if (copy == null || copy.getRootDictionary() == null) {
      checker.addNote(
          "Scope",
          "a private copy could not be made, so fonts, colour, annotations, actions, images and"
              + " content were not checked");
    } else {
      try {
        ObjectRuleChecker.Result rules = ObjectRuleChecker.check(copy, part, level != 'B');

        for (String[] issue : rules.fixable()) {
          // Fixable issues still count as errors and carry a prefix so they can be told apart.
          checker.addError(issue[0], "fixable by convertToPdfA: " + issue[1]);
        }

        for (String[] issue : rules.violations()) {
          checker.addError(issue[0], issue[1]);
        }

        if (level == 'A') {
          for (String[] issue : rules.levelAViolations()) {
            checker.addError(issue[0], issue[1]);
          }
        }
      } catch (RuntimeException e) {
        checker.addNote(
            "Scope", "the object-level rules could not be evaluated: " + e);
      }
    }

    checker.addNote(
        "Scope",
        "not checked: structure-tree rules for level A beyond the mark information and structure"
            + " types, and clauses veraPDF implements that this checker does not yet know");

    return checker.build();
  }

  // A language tag: one to eight letters, then hyphen-separated alphanumeric subtags; the empty
  // string also matches.
  private static final Pattern languagePattern = Pattern.compile("([A-Za-z]{1,8}(-[A-Za-z0-9]{1,8})*)?");

  private static final PdfKey lang = PdfKey.of("Lang");

  /** @see #findLanguageIssues */
  private void reportLanguageIssues(CoreDocument document) {
    for (String[] issue : findLanguageIssues(document, part)) {
      addError(issue[0], issue[1]);
    }
  }

  /**
   * Returns the natural language findings (clause, message) for every non-stream dictionary whose
   * /Lang value does not match a language tag.
   */
  public static List<String[]> findLanguageIssues(CoreDocument document, int part) {
    List<String[]> issues = new ArrayList<>();
    String veraPdfClause =
        part == 1 ? "6.8.4 Natural language specification" : "6.7.4 Natural language specification";
    // Every object number up to the larger of the object count and the table's highest id.
    ObjectTable store = document.getObjectStore();
    // Numbering starts at 1. Taking the larger of the two bounds also reaches ids beyond the
    // object count.
    int limit = Math.max(document.getObjectCount(), store.getMaxId());

    for (int number = 1; number <= limit; number++) {
      PdfObject body;

      try {
        // An object that fails to load is skipped rather than ending the scan.
        body = store.getOrLoad(number);
      } catch (RuntimeException ignored) {
        continue;
      }

      // A stream is also a dictionary here, so it is excluded explicitly.
      if (!(body instanceof PdfDictionary dict) || body instanceof PdfStream) {
        continue;
      }

      // Only /Lang values stored directly as hex strings are tested.
      if (dict.getDirectValue(lang) instanceof PdfHexString) {
        String documentLang = dict.getString(lang).toString();

        // matches() needs the whole value to fit: "en-US" passes, "en_US" fails, and an empty
        // value passes.
        if (!languagePattern.matcher(documentLang).matches()) {
          issues.add(
              new String[] {
                veraPdfClause, "the /Lang value \"" + documentLang + "\" is not a language identifier"
              });
        }
      }
    }

    return issues;
  }

  /** /MarkInfo /Marked true with a structure tree present (6.8.2.2 / 6.7.2.2). */
  private static boolean isMarkedTagged(PdfDictionary catalog) {
    PdfDictionary markInfo = catalog.getDictionary(PdfKey.of("MarkInfo"));
    return catalog.getDictionary(PdfKey.of("StructTreeRoot")) != null
        && markInfo != null
        && markInfo.getBoolean(PdfKey.of("Marked"), false);
  }

  /** Adds an error once per clause and message. */
  private void addError(String clause, String description) {
    // The NUL separator keeps clause "a" with message "bc" distinct from clause "ab" with "c".
    // Notes are not deduplicated.
    if (seen.add(clause + "\0" + description)) {
      findings.add(new Finding(true, clause, description));
    }
  }

  /** Scope-limit note, reported after the findings. */
  private void addNote(String clause, String description) {
    notes.add(new Finding(false, clause, description));
  }

  private Report build() {
    List<Finding> all = new ArrayList<>(findings);
    // Notes always follow errors, whatever order they were added in.
    all.addAll(notes);
    // Every note but the standing scope note tells of a part left unchecked, which is no pass.
    return new Report(List.copyOf(all), findings.isEmpty() && notes.size() <= 1);
  }
}
