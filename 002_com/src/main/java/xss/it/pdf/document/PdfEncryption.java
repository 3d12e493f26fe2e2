package xss.it.pdf.document;

/**
 * The encryption algorithms a document may be written with.
 */
public enum PdfEncryption {

  /** AES with a 256-bit key. */
  AES_256,

  /** AES with a 128-bit key. */
  AES_128,

  /** RC4 with a 128-bit key. */
  RC4_128
}
