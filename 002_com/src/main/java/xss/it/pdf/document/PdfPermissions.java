package xss.it.pdf.document;

/**
 * What a document's security handler allows: the /P flags of the encryption dictionary. A document
 * that is not encrypted, or that was opened with its owner password, allows everything.
 */
public final class PdfPermissions {
  private final int flags;

  private PdfPermissions(int flags) {
    this.flags = flags;
  }

  /**
   * The permissions of the given /P flags; {@code -1} (every bit set) allows everything.
   *
   * @param flags the /P value
   * @return the permissions
   */
  public static PdfPermissions of(int flags) {
    return new PdfPermissions(flags);
  }

  /** Bit 3: the document may be printed. */
  public boolean print() {
    return (flags & 0x4) != 0;
  }

  /** Bit 5: text and graphics may be copied or extracted. */
  public boolean copyContent() {
    return (flags & 0x10) != 0;
  }

  /** Bit 12 together with bit 3: printing is faithful, not limited to a low-resolution image. */
  public boolean printHighQuality() {
    return print() && (flags & 0x800) != 0;
  }
}
