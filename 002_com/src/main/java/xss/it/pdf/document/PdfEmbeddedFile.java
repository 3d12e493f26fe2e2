/*
 * An immutable description of a file to embed, built with of and then refined through setters that
 * each return a new instance. of refuses a null or empty name and null data, and clones the bytes.
 * The copy starts with no MIME type, an UNSPECIFIED relationship, no description and no
 * modification time. Instances made by the setters share that one private array, and data() hands
 * out a fresh clone on each call, so no caller can alter bytes that another instance holds.
 */
package xss.it.pdf.document;

import java.time.Instant;

import xss.it.pdf.exceptions.PdfArgumentException;

/**
 * A file to embed in a document.
 *
 * <p>The bytes are copied on the way in and on the way out.
 */
public final class PdfEmbeddedFile {

  private final String name;
  private final byte[] data;
  private final String mimeType;
  private final PdfAssociatedFile.Relationship relationship;
  private final String description;
  private final java.time.Instant modified;

  private PdfEmbeddedFile(String name, byte[] data, String mimeType,
      PdfAssociatedFile.Relationship relationship, String description,
      java.time.Instant modified) {

    this.name = name;
    // The array is stored as given; the clone in of and the clone in data() keep it private.
    this.data = data;
    this.mimeType = mimeType;
    this.relationship = relationship;
    this.description = description;
    this.modified = modified;
  }

  public static PdfEmbeddedFile of(String name, byte[] data) {

    if (name == null || name.isEmpty()) {
      throw new PdfArgumentException("name must not be null or empty");
    }

    if (data == null) {
      throw new PdfArgumentException("data must not be null");
    }

    // Cloning here means later edits to the caller's array do not reach this file.
    return new PdfEmbeddedFile(name, data.clone(), null,
        PdfAssociatedFile.Relationship.UNSPECIFIED, null, null);
  }

  /**
   * The file's MIME type, or {@code null} for none.
   */
  public PdfEmbeddedFile mimeType(String mimeType) {

    // A null type clears the MIME type and skips the format checks.
    if (mimeType != null) {
      // exactly one slash, with text on both sides of it
      int slash = mimeType.indexOf('/');
      // A slash index of 0 refuses "/pdf", and -1 refuses a type with no slash. A slash in the
      // last position refuses "application/", and a second slash refuses "a/b/c". For
      // "application/pdf" the slash is at index 11 of 15 characters with no other slash, so it
      // passes.
      if (slash <= 0 || slash == mimeType.length() - 1
          || mimeType.indexOf('/', slash + 1) >= 0) {
        throw new PdfArgumentException("a MIME type is type/subtype: " + mimeType);
      }
      for (int i = 0; i < mimeType.length(); i++) {
        char ch = mimeType.charAt(i);
        // This range refuses control characters, the space, DEL and all non-ASCII characters. So
        // "text/plain; charset=utf-8" is refused because of its space.
        if (ch <= 0x20 || ch > 0x7E) {
          throw new PdfArgumentException(
              "a MIME type is printable ASCII without spaces: " + mimeType);
        }
      }
    }

    return new PdfEmbeddedFile(name, data, mimeType, relationship, description, modified);
  }

  /**
   * The relationship the file declares; {@code OTHER} is refused.
   */
  public PdfEmbeddedFile relationship(PdfAssociatedFile.Relationship relationship) {
    if (relationship == null) {
      throw new PdfArgumentException("relationship must not be null");
    }
    // OTHER is what Relationship.from returns for an unrecognized value, so it has no name that
    // could be written out.
    if (relationship == PdfAssociatedFile.Relationship.OTHER) {
      throw new PdfArgumentException("OTHER names no relationship a document can state");
    }
    return new PdfEmbeddedFile(name, data, mimeType, relationship, description, modified);
  }

  public PdfEmbeddedFile description(String description) {
    return new PdfEmbeddedFile(name, data, mimeType, relationship, description, modified);
  }

  /**
   * The modification date.
   */
  public PdfEmbeddedFile modified(java.time.Instant modified) {
    return new PdfEmbeddedFile(name, data, mimeType, relationship, description, modified);
  }

  public String name() {
    return name;
  }
  public byte[] data() {
    return data.clone();
  }
  public String mimeType() {
    return mimeType;
  }
  public PdfAssociatedFile.Relationship relationship() {
    return relationship;
  }
  public String description() {
    return description;
  }
  public java.time.Instant modified() {
    return modified;
  }
}
