package com.daldevo.it.pdf;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import xss.it.imgcodecs.filter.Flate;

/**
 * Writes a document as a PDF 1.5 file whose cross-reference is a
 * flate-compressed xref stream.
 *
 * <p>Non-stream objects are packed into {@code /ObjStm} object streams of up
 * to 200 objects each and located by compressed (type 2) entries. Stream
 * objects, the {@code /Encrypt} dictionary, the object streams and the xref
 * stream itself are located by byte offset.</p>
 */
public final class XrefStreamWriter {

    /** Trailer entries written into the xref stream dictionary. */
    private static final PdfKey ROOT = PdfKey.of("Root");
    private static final PdfKey INFO = PdfKey.of("Info");
    private static final PdfKey ID = PdfKey.of("ID");
    private static final PdfKey ENCRYPT = PdfKey.of("Encrypt");

    /**
     * Writes the document, unencrypted, as a file whose cross-reference is a
     * stream.
     *
     * @return {@code false} when {@code doc} has no trailer or writing fails
     */
    public static boolean writeDocument(final CoreDocument doc,
                                        final Sized out) {
        final PdfDictionary trailer = PdfWriter.buildTrailer(doc);
        if (trailer == null) {
            return false;
        }
        final ObjectTable store = doc.getObjectStore();
        final Set<Integer> reachable = PdfWriter.collectReachableIds(
                doc, store, PdfWriter.maxObjectNumber(doc), trailer);
        // The Encrypt dictionary's object number is passed as the object number to skip.
        return writeXrefStream(store, clampToMinimum(doc.getVersion()), trailer,
                out, null, PdfWriter.excludeCurrent(doc, reachable),
                doc.getEncryptDictNum());
    }

    /**
     * Writes the document as a file whose cross-reference is a stream, using
     * the document's security plan. Without a plan it falls back to
     * {@link #writeDocument}.
     *
     * @return {@code false} when {@code doc} has no trailer or writing fails
     */
    public static boolean writeCompactDocument(final CoreDocument doc,
                                               final Sized out) {
        final PdfDictionary trailer = PdfWriter.buildTrailer(doc);
        if (trailer == null) {
            return false;
        }
        final ObjectTable store = doc.getObjectStore();
        final int maxInput = store.getMaxId();
        final PdfWriter.SecurityPlan security = PdfWriter.SecurityPlan.plan(
                doc, trailer, store, maxInput);
        if (security == null) {
            return writeDocument(doc, out);
        }
        final Set<Integer> reachable = PdfWriter.collectReachableIds(
                doc, store, PdfWriter.maxObjectNumber(doc), trailer);
        return writeXrefStream(store, clampToMinimum(doc.getVersion()), trailer,
                out, security, reachable, 0);
    }

    /**
     * Raises any non-zero version below {@code 15} (1.5), the minimum a
     * cross-reference stream requires, to {@code 15}. Zero is left as-is.
     */
    static int clampToMinimum(final int version) {
        // For example, 14 becomes 15, while 17 and 0 are returned unchanged.
        return (version != 0 && version < 15) ? 15 : version;
    }

    /**
     * Writes the header, the objects, the object streams and the xref stream,
     * followed by {@code startxref} and {@code %%EOF}.
     */
    private static boolean writeXrefStream(final ObjectTable store,
                                           final int version,
                                           final PdfDictionary trailer,
                                           final Sized out,
                                           final PdfWriter.SecurityPlan security,
                                           final Set<Integer> reachableSet,
                                           final int excludedId) {
        // Without a security plan there is no encryptor, and the number 0 never matches because
        // object numbers here start at 1.
        final CryptParams cp = security != null ? security.encryptor() : null;
        final int encDictObjNum = security != null ? security.encryptedObjNum() : 0;

        // The trailer must have a /Root.
        final PdfObject rootRef = trailer != null ? trailer.getValue(ROOT) : null;
        if (rootRef == null) {
            return false;
        }
        if (!PdfWriter.writeHeader(out, version)) {
            return false;
        }
        final int maxId = store.getMaxId();

        // Partition live objects: stream objects and the encryption dictionary's
        // number are written directly, all other objects go into object streams.
        // Objects outside reachableSet and excludedId are skipped.
        final List<Integer> streamObjs = new ArrayList<>();
        final List<Integer> nonStream = new ArrayList<>();
        // Object 0 is left out because it is always the head of the free list.
        for (int id = 1; id <= maxId; id++) {
            // The encryption dictionary's number is kept even when it is not reachable from the
            // trailer.
            if (reachableSet != null
                    && !reachableSet.contains(id) && id != encDictObjNum) {
                continue;
            }
            if (id == excludedId) {
                continue;
            }
            final PdfObject o = store.getOrLoad(id);
            if (o == null) {
                continue;
            }
            // The encryption dictionary is checked before isStream so that it is never placed in
            // an object stream. Its entry must be located by byte offset.
            if (id == encDictObjNum) {
                streamObjs.add(id);
            } else if (o.isStream()) {
                streamObjs.add(id);
            } else {
                nonStream.add(id);
            }
        }
        // An encryption dictionary is written only when the plan supplies one, even if an object
        // number was reserved for it.
        final boolean hasEncryptDict = security != null && security.dictionary() != null;

        // Object-stream container numbers sit just past the base objects (and the
        // encryption dictionary), then the xref stream comes last.
        final int firstContainer = hasEncryptDict ? maxId + 2 : maxId + 1;
        // This is ceiling division. For example, 450 objects need 3 containers, 200 need 1, and 0
        // need none.
        final int containerCount = (nonStream.size() + 200 - 1) / 200;
        // For example, with maxId 10, no encryption dictionary and 450 compressed objects, the
        // containers are 11 to 13, the xref stream is 14 and /Size is 15.
        final int xrefStreamNum = firstContainer + containerCount;
        final int totalEntries = xrefStreamNum + 1;

        // objnum -> object-stream container / index for compressed entries.
        final Map<Integer, Integer> inStream = new TreeMap<>();
        final Map<Integer, Integer> streamIndex = new TreeMap<>();
        for (int i = 0; i < nonStream.size(); i++) {
            // The i-th object goes to container firstContainer + i / 200 at index i % 200. For
            // example, i = 205 goes to the second container at index 5.
            inStream.put(nonStream.get(i), firstContainer + i / 200);
            streamIndex.put(nonStream.get(i), i % 200);
        }

        // objnum -> byte offset for the uncompressed entries (filled as written).
        final TreeMap<Integer, Long> offsets = new TreeMap<>();

        // Stream objects first, written directly (never inside an object stream).
        for (final int objNum : streamObjs) {
            // The offset is recorded before the bytes are written, so it points at the "N 0 obj"
            // line.
            offsets.put(objNum, out.size());
            if (!PdfWriter.writeObject(out, objNum, store.getOrLoad(objNum),
                    security != null ? security.encryptorFor(objNum) : null)) {
                return false;
            }
        }
        if (hasEncryptDict) {
            offsets.put(encDictObjNum, out.size());
            // The encryption dictionary is written with no encryptor, so its strings stay
            // readable.
            if (!PdfWriter.writeObject(out, encDictObjNum, security.dictionary(), null)) {
                return false;
            }
        }

        // Object streams, each carrying up to 200 non-stream objects.
        for (int s = 0; s < containerCount; s++) {
            final int containerNum = firstContainer + s;
            final List<Integer> slice = nonStream.subList(
                    s * 200,
                    Math.min(nonStream.size(), (s + 1) * 200));
            offsets.put(containerNum, out.size());
            if (!writeObjectStream(out, store, containerNum, slice, cp)) {
                return false;
            }
        }

        // The xref stream is the last object, its dictionary pointing at itself.
        final long xrefOffset = out.size();
        offsets.put(xrefStreamNum, xrefOffset);

        // Encode the xref data: fixed-width rows
        // [type:1][field2:fieldLen][field3:2].
        final int fieldLen = CMapEncoding.byteCount(Math.max(xrefOffset, xrefStreamNum), 4);
        // For example, a fieldLen of 4 gives 7-byte rows, and 15 entries take 105 bytes before
        // compression.
        final int recordLen = 1 + fieldLen + 2;
        final byte[] xrefData = new byte[totalEntries * recordLen];
        for (int n = 0; n < totalEntries; n++) {
            final int p = n * recordLen;
            // Offsets are checked before compressed entries. Numbers that were skipped get free
            // rows with generation 0.
            if (n == 0) {
                // Entry 0 is the free-list head, with generation 65535.
                CMapEncoding.writeHeader(xrefData, p, 0, 0L, 65535L, 1, fieldLen, 2); // head of free list
            } else if (offsets.containsKey(n)) {
                CMapEncoding.writeHeader(xrefData, p, 1, offsets.get(n), 0L, 1, fieldLen, 2); // in use, by offset
            } else if (streamIndex.containsKey(n)) {
                // In a type 2 row, field2 is the container number and field3 is the index inside
                // it. The index is always below 200, so 2 bytes are enough.
                CMapEncoding.writeHeader(xrefData, p, 2,
                        inStream.get(n), streamIndex.get(n), 1, fieldLen, 2); // compressed
            } else {
                CMapEncoding.writeHeader(xrefData, p, 0, 0L, 0L, 1, fieldLen, 2); // free
            }
        }
        final byte[] xrefCompressed = Flate.encode(xrefData, 0, xrefData.length);

        // The xref stream dictionary: trailer entries plus the stream fields.
        final PdfDictionary d = new PdfDictionary();
        d.put(PdfKey.of("Type"), new PdfName(PdfKey.of("XRef")));
        d.put(PdfKey.of("Size"), new PdfNumber(totalEntries));
        final PdfArray w = new PdfArray();
        w.add(new PdfNumber(1));
        w.add(new PdfNumber(fieldLen));
        w.add(new PdfNumber(2));
        d.put(PdfKey.of("W"), w);
        final PdfArray index = new PdfArray();
        // A single subsection starting at 0 and covering every number up to the xref stream
        // itself.
        index.add(new PdfNumber(0));
        index.add(new PdfNumber(totalEntries));
        d.put(PdfKey.of("Index"), index);
        // Trailer values are copied rather than shared with the trailer dictionary.
        d.put(ROOT, rootRef.copy());
        copyEntry(trailer, INFO, d);
        copyEntry(trailer, ID, d);
        // /Encrypt is copied only when an encryptor exists. The xref stream itself is written
        // without encryption.
        if (cp != null) {
            copyEntry(trailer, ENCRYPT, d); // xref streams may carry /Encrypt
        }
        d.put(PdfKey.of("Filter"), new PdfName(PdfKey.of("FlateDecode")));
        d.put(PdfKey.of("Length"), new PdfNumber(xrefCompressed.length));
        if (!writeStreamObject(out, xrefStreamNum, d, xrefCompressed)) {
            return false;
        }

        // startxref + EOF.
        return out.write(PdfName.ofAscii("startxref\r\n"))
                && out.write(xrefOffset)
                && out.write(PdfName.ofAscii("\r\n%%EOF\r\n"));
    }

    /** Writes {@code N 0 obj <dict> stream ... endstream endobj}. */
    private static boolean writeStreamObject(final Sized out, final int objNum,
                                             final PdfDictionary dict,
                                             final byte[] data) {
        // The generation is always 0. The data is written as given, so the caller's /Length must
        // match its byte count.
        return out.write(objNum) && out.write(PdfName.ofAscii(" 0 obj\r\n"))
                && dict.writeTo(out)
                && out.write(PdfName.ofAscii("stream\r\n"))
                && out.write(PdfName.of(data))
                && out.write(PdfName.ofAscii("\r\nendstream\r\nendobj\r\n"));
    }

    /**
     * Lays out an object stream: the {@code objNum offset} header followed by
     * the concatenated object bodies, flate-encoded. The entry offsets are
     * relative to {@code /First}, where the bodies start.
     */
    private static boolean writeObjectStream(final Sized out,
                                             final ObjectTable store,
                                             final int containerNum,
                                             final List<Integer> members,
                                             final CryptParams cp) {
        final StringBuilder header = new StringBuilder();
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (final int m : members) {
            final PdfObject o = store.getOrLoad(m);
            // Each header pair is "objnum offset ", with the offset measured from the first body
            // byte. For example, "5 0 8 37 " places object 8 at byte 37 after /First.
            header.append(m).append(' ').append(body.size()).append(' ');
            final ByteStreamWriter w = new ByteStreamWriter();
            if (!o.writeTo(w)) {
                return false;
            }
            body.writeBytes(w.toByteArray());
            // The newline separates one body from the next, and later offsets include it.
            body.write('\n');
        }
        final byte[] headerBytes = header.toString().getBytes(StandardCharsets.US_ASCII);
        final byte[] combined = concat(headerBytes, body.toByteArray());
        // The data is compressed first and then encrypted. A reader decrypts the whole stream and
        // then inflates it.
        byte[] compressed = Flate.encode(combined, 0, combined.length);
        if (cp != null) {
            // The object stream is encrypted as a whole under its own object
            // number and generation 0.
            compressed = cp.encrypt(containerNum, 0, compressed);
        }

        final PdfDictionary d = new PdfDictionary();
        d.put(PdfKey.of("Type"), new PdfName(PdfKey.of("ObjStm")));
        d.put(PdfKey.of("N"), new PdfNumber(members.size()));
        // The header is ASCII, so its byte count equals its character count, and the bodies start
        // exactly there.
        d.put(PdfKey.of("First"), new PdfNumber(headerBytes.length));
        d.put(PdfKey.of("Filter"), new PdfName(PdfKey.of("FlateDecode")));
        d.put(PdfKey.of("Length"), new PdfNumber(compressed.length));
        return writeStreamObject(out, containerNum, d, compressed);
    }

    private static byte[] concat(final byte[] a, final byte[] b) {
        final byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /**
     * When the key is absent, dst is left unchanged.
     */
    private static void copyEntry(final PdfDictionary src, final PdfKey key,
                                  final PdfDictionary dst) {
        final PdfObject v = src.getValue(key);
        if (v != null) {
            dst.put(key, v.copy());
        }
    }
}
