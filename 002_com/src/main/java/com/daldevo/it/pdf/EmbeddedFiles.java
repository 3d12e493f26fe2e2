package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.List;

/**
 * Public read API for document-level embedded files.
 *
 * <p>Enumerates the document-level {@code /EmbeddedFiles} name tree and
 * decodes each embedded file's stream through {@link FilterChain}.
 */
public final class EmbeddedFiles {

  /**
   * One enumerated embedded-file entry.
   *
   * @param fileName the resolved file-spec name when non-empty, otherwise
   *     the name-tree key
   * @param description the {@code /Desc} string (empty when absent)
   * @param size the decoded payload length, falling back to the
   *     {@code /Params /Size} value; {@code -1} when neither is known
   * @param data the fully decoded payload; {@code null} when the stream's
   *     filter pipeline could not be decoded
   */
  public record EmbeddedFile(String fileName, String description, int size, byte[] data) {}

  private static final PdfKey EMBEDDED_FILES_KEY = PdfKey.of("EmbeddedFiles");
  private static final PdfKey TYPE_KEY = PdfKey.of("Type");
  private static final PdfKey FILESPEC_KEY = PdfKey.of("Filespec");
  private static final PdfKey EMBEDDED_FILE_KEY = PdfKey.of("EmbeddedFile");
  private static final PdfKey F_KEY = PdfKey.of("F");
  private static final PdfKey UF_KEY = PdfKey.of("UF");
  private static final PdfKey EF_KEY = PdfKey.of("EF");
  private static final PdfKey DESC_KEY = PdfKey.of("Desc");
  private static final PdfKey PARAMS_KEY = PdfKey.of("Params");
  private static final PdfKey SIZE_KEY = PdfKey.of("Size");
  private static final PdfKey LENGTH_KEY = PdfKey.of("Length");
  private static final PdfKey SUBTYPE_KEY = PdfKey.of("Subtype");
  private static final PdfKey MOD_DATE_KEY = PdfKey.of("ModDate");
  private static final PdfKey AF_RELATIONSHIP_KEY = PdfKey.of("AFRelationship");
  private static final PdfKey AF_KEY = PdfKey.of("AF");

  /**
   * Enumerate the document-level embedded files.
   *
   * @param document the document
   * @return the embedded-file entries; never {@code null}
   */
  public static List<EmbeddedFile> listEmbeddedFiles(CoreDocument document) {
    List<EmbeddedFile> result = new ArrayList<>();
    NameTree tree = NameTree.find(document, EMBEDDED_FILES_KEY);
    if (tree == null) {
      return result;
    }
    // Entries whose value is missing or is not a dictionary are skipped, so the result can be
    // shorter than the name tree.
    for (NameTree.Entry entry : tree.getEntries()) {
      PdfObject fsObj = entry.value();
      if (fsObj == null) {
        continue;
      }
      PdfDictionary fs = fsObj.getDictionary();
      if (fs == null) {
        continue;
      }

      // The name-tree key is the fallback name. A non-empty resolved file-spec name replaces it,
      // and a null key gives an empty name.
      String name = entry.key() != null ? entry.key().toString() : "";
      Chars resolved = new FileSpec(fsObj).resolveFileName();
      if (resolved != null && resolved.length() > 0) {
        name = resolved.toString();
      }

      PdfStream efStream = new FileSpec(fsObj).getEmbeddedFile();
      byte[] data = efStream != null ? extractContent(efStream) : null;

      // The decoded length wins. /Params /Size is read only when decoding failed, because params
      // is null when there is no stream.
      int size = data != null ? data.length : -1;
      PdfDictionary params =
          efStream != null && efStream.getDictionary() != null
              ? efStream.getDictionary().getDictionary(PARAMS_KEY)
              : null;
      if (size < 0 && params != null) {
        size = params.getInt(SIZE_KEY);
      }

      // An entry without /Desc gets an empty string, never null.
      String desc = fs.hasKey(DESC_KEY) ? fs.getString(DESC_KEY).toString() : "";
      result.add(new EmbeddedFile(name, desc, size, data));
    }
    return result;
  }

  /**
   * Decode an embedded-file stream's filter pipeline.
   *
   * <p>{@code Crypt} steps are skipped. When a step stops at a
   * {@code DCTDecode} or {@code JPXDecode} filter, the data decoded so far
   * (or the raw bytes when that is empty) is returned; every other filter is
   * applied through {@link FilterChain}.
   *
   * @return the decoded bytes, {@code null} when the filter list could not be
   *     read, a filter in the pipeline was unsupported, or a step decoded to
   *     nothing from non-empty input that its filter cannot decode
   */
  public static byte[] extractContent(PdfStream stream) {
    PdfDictionary dict = stream.getDictionary();
    // A stream without a dictionary has no filters, so its raw bytes come back unchanged.
    List<FilterChain.FilterStep> filters =
        dict == null ? new ArrayList<>() : FilterChain.steps(dict);
    if (filters == null) {
      return null;
    }
    byte[] raw = stream.loadBytes();
    byte[] current = raw;
    // Filters are applied one step at a time so decoding can stop at an image filter and keep what
    // the earlier steps produced.
    for (FilterChain.FilterStep step : filters) {
      if (step.name().equals(CRYPT_KEY)) {
        // Crypt filters are not applied here.
        continue;
      }
      FilterChain.Output out =
          FilterChain.apply(ByteSpan.of(current), 0, false, java.util.List.of(step));
      if (out == null) {
        return null;
      }
      // An image filter ends the pipeline, and its still-encoded bytes become the payload. For
      // example, [FlateDecode DCTDecode] returns the inflated JPEG data.
      if (out.unsupported != null && !out.unsupported.isEmpty()) {
        if (!IMAGE_FILTERS.contains(out.unsupported)) {
          return null;
        }
        return current.length == 0 ? raw : current;
      }
      // A step that produced nothing from non-empty input is only accepted
      // when the filter really decodes that input.
      if (current.length > 0 && out.output.length == 0 && !canDecode(step.name(), current)) {
        return null;
      }
      current = out.output;
    }
    return current;
  }

  /**
   * Whether {@code filter} actually decodes {@code data}. Used only to
   * decide whether an empty step result is a genuine (empty) decode or a
   * failed one.
   */
  private static boolean canDecode(PdfKey filter, byte[] data) {
    // For both Flate spellings, an empty result counts as a real decode only when the input
    // inflates to its end.
    if (STREAM_FILTERS.contains(filter)) {
      return isValidFlate(data);
    }
    if (filter.equals(BROTLI_DECODE_KEY)) {
      // An empty Brotli result is accepted only when the decoder consumed at least one input byte.
      return xss.it.imgcodecs.filter.Brotli.decode(data, 0, data.length, 0).bytesConsumed() > 0;
    }
    // For any other filter, an empty result is never rejected here.
    return true;
  }

  /** Whether {@code data} inflates cleanly through its Flate wrapper. */
  private static boolean isValidFlate(byte[] data) {
    // An Inflater built with no arguments expects the zlib header and checksum, so raw deflate
    // data fails this check.
    java.util.zip.Inflater inflater = new java.util.zip.Inflater();
    try {
      inflater.setInput(data);
      // The output is thrown away; the small buffer only drives inflation to its end.
      byte[] sink = new byte[64];
      while (!inflater.finished()) {
        int produced = inflater.inflate(sink);
        // No output while unfinished means more input or a preset dictionary is needed. Truncated
        // or dictionary-dependent data therefore counts as not decodable.
        if (produced == 0 && !inflater.finished()) {
          return false;
        }
      }
      return true;
    } catch (java.util.zip.DataFormatException e) {
      return false;
    } finally {
      // end() frees the native zlib memory on every path, including the early returns.
      inflater.end();
    }
  }

  private static final PdfKey CRYPT_KEY = PdfKey.of("Crypt");
  private static final PdfKey BROTLI_DECODE_KEY = PdfKey.of("BrotliDecode");

  private static final java.util.Set<PdfKey> STREAM_FILTERS =
      java.util.Set.of(PdfKey.of("FlateDecode"), PdfKey.of("Fl"));
  private static final java.util.Set<PdfKey> IMAGE_FILTERS =
      java.util.Set.of(PdfKey.of("DCTDecode"), PdfKey.of("JPXDecode"));
}
