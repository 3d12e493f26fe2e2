package xss.it.pdf.document;

/**
 * An associated file of a document.
 *
 * {@link #readable()} says whether {@link #data()} is the embedded file or
 * {@code null} because it could not be read.
 */
public record PdfAssociatedFile(String name, Relationship relationship,
    String rawRelationship, String description, byte[] data) {

  /**
   * Null text becomes "" and a null relationship becomes UNSPECIFIED. Data stays null, because
   * null is what readable() reports on.
   */
  public PdfAssociatedFile {
    name = name == null ? "" : name;
    // rawRelationship keeps the declared text. Every unknown value maps to the same OTHER, so the
    // enum alone cannot tell them apart.
    rawRelationship = rawRelationship == null ? "" : rawRelationship;
    description = description == null ? "" : description;
    relationship = relationship == null ? Relationship.UNSPECIFIED : relationship;
  }

  /**
   * A copy, or {@code null} when the file could not be read.
   */
  public byte[] data() {
    return data == null ? null : data.clone();
  }

  public boolean readable() {
    return data != null;
  }

  /**
   * The relationship a file declares against a document part.
   */
  public enum Relationship {
    SOURCE, DATA, ALTERNATIVE, SUPPLEMENT, ENCRYPTED_PAYLOAD,
    FORM_DATA, SCHEMA, UNSPECIFIED, OTHER;

    public static Relationship from(String value) {
      if (value == null) {
        return UNSPECIFIED;
      }
      // The match is exact and case-sensitive. "data" and the empty string both give OTHER, and
      // only null gives UNSPECIFIED.
      return switch (value) {
        case "Source" -> SOURCE;
        case "Data" -> DATA;
        case "Alternative" -> ALTERNATIVE;
        case "Supplement" -> SUPPLEMENT;
        case "EncryptedPayload" -> ENCRYPTED_PAYLOAD;
        case "FormData" -> FORM_DATA;
        case "Schema" -> SCHEMA;
        case "Unspecified" -> UNSPECIFIED;
        default -> OTHER;
      };
    }
  }
}
