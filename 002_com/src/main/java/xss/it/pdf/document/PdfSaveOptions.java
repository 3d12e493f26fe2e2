package xss.it.pdf.document;

/**
 * How {@code PdfDocument.save(PdfSaveOptions)} writes a document.
 *
 * @param version the version the file declares, such as {@code "1.7"}, or {@code null} for the
 *     document's own
 * @param objectStreams whether objects are packed into object streams with a cross-reference
 *     stream
 * @param compressionLevel the Flate level 0 to 9, or {@code -1} for the default
 */
public record PdfSaveOptions(String version, boolean objectStreams, int compressionLevel) {
}
