/*
 * An immutable description of what a PDF/A identification declares: the part, the conformance
 * level, an optional title and author, and the XMP extension schemas. Creation starts at of, which
 * checks its arguments; each setter then returns a new mark that keeps every other field of the
 * one it was called on. The static appendSchema holds the duplicate rule for extension schemas,
 * and PdfArOptions.xmpExtension calls it too, so both builders refuse the same clashes.
 */
package xss.it.pdf.document;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import xss.it.pdf.exceptions.PdfArgumentException;

/**
 * What the PDF/A identification declares about a file: the part, the level,
 * the title and author, and the XMP extension schemas.
 */
public final class PdfArMark {

  private final PdfArReport.Part part;
  private final PdfArOptions.Level level;
  private final String title;
  private final String author;
  private final List<PdfXmpSchema> xmpExtensions;

  private PdfArMark(PdfArReport.Part part, PdfArOptions.Level level, String title,
      String author, List<PdfXmpSchema> xmpExtensions) {
    this.part = part;
    this.level = level;
    this.title = title;
    this.author = author;
    this.xmpExtensions = xmpExtensions;
  }

  public static PdfArMark of(PdfArReport.Part part, PdfArOptions.Level level) {
    if (part == null) {
      throw new PdfArgumentException("part must not be null");
    }
    if (level == null) {
      throw new PdfArgumentException("level must not be null");
    }
    // This is the same check PdfArOptions.level makes, so a mark cannot hold a part and level pair
    // that the options would refuse.
    if (level == PdfArOptions.Level.U && part == PdfArReport.Part.A1) {
      throw new PdfArgumentException("level U exists in PDF/A-2 and PDF/A-3 only");
    }
    // Title and author start as null, and the extensions start as an empty immutable list.
    return new PdfArMark(part, level, null, null, List.of());
  }

  public PdfArMark title(String title) {
    return new PdfArMark(part, level, title, author, xmpExtensions);
  }

  public PdfArMark author(String author) {
    return new PdfArMark(part, level, title, author, xmpExtensions);
  }

  /**
   * Declare a metadata property extension schema.
   */
  public PdfArMark xmpExtension(PdfXmpSchema schema) {
    // appendSchema returns a new list, so a mark made earlier keeps its own schemas.
    return new PdfArMark(part, level, title, author, appendSchema(xmpExtensions, schema));
  }

  public PdfArReport.Part part() {
    return part;
  }

  public PdfArOptions.Level level() {
    return level;
  }

  public String title() {
    return title;
  }

  public String author() {
    return author;
  }

  public List<PdfXmpSchema> xmpExtensions() {
    return xmpExtensions;
  }

  /**
   * Append a schema to the extension schemas, refusing one whose namespace or
   * prefix was already added.
   */
  static List<PdfXmpSchema> appendSchema(List<PdfXmpSchema> existing, PdfXmpSchema schema) {
    if (schema == null) {
      throw new PdfArgumentException("schema must not be null");
    }
    // A schema is refused when either its namespace or its prefix matches a declared one. For
    // example, a second schema with prefix "fx" but a different namespace is still refused.
    for (PdfXmpSchema declared : existing) {
      if (declared.namespaceUri().equals(schema.namespaceUri())
          || declared.prefix().equals(schema.prefix())) {
        throw new PdfArgumentException("a schema with namespace " + declared.namespaceUri()
            + " or prefix " + declared.prefix() + " was already added");
      }
    }
    // The existing list is copied before the add, so the list passed in is never changed.
    List<PdfXmpSchema> result = new ArrayList<>(existing);
    result.add(schema);
    return Collections.unmodifiableList(result);
  }
}
