package xss.it.pdf.document;

/**
 * The kind of value a PDF object is.
 */
public enum PdfObjectKind {
  /**
   * REFERENCE is a kind of its own, separate from the kind of the object it points to.
   */
  NULL, BOOLEAN, NUMBER, STRING, NAME, ARRAY, DICTIONARY, STREAM, REFERENCE
}
