package xss.it.pdf.document;

/**
 * An embedded document-level attachment.
 *
 * <p>The bytes are returned by {@link #data()}.
 */
public record PdfAttachment(String name, String description, int size, byte[] data) {
  public PdfAttachment {
    // Data is left null so that readable() can report an attachment that could not be read.
    name = name == null ? "" : name;
    description = description == null ? "" : description;
  }

  /** A copy, or {@code null} when the attachment could not be read. */
  public byte[] data() {
    return data == null ? null : data.clone();
  }

  public boolean readable() {
    return data != null;
  }
}
