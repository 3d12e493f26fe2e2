/*
 * Serializes a CoreDocument as a complete PDF: header, numbered objects, a classic xref table and
 * a trailer. Both public entry points build a trailer that references the catalog and info
 * dictionary, then collect the object numbers to keep. writeIncremental also builds a SecurityPlan
 * that encrypts objects with the document's CryptParams, while writeFull writes without encryption
 * and skips the Encrypt object. writeDocument writes objects in ascending number and records each
 * byte offset in a TreeMap, which writeXref turns into subsections; writeTrailer points at the
 * table through startxref. Every step returns false, or -1, once a write to the Sized output
 * fails.
 */
package com.daldevo.it.pdf;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

import xss.it.imgcodecs.filter.Flate;

/** Writes a {@link CoreDocument} as a PDF file with a classic cross-reference table. */
public final class PdfWriter {
    private static final PdfKey ROOT_KEY = PdfKey.of("Root");
    private static final PdfKey INFO_KEY = PdfKey.of("Info");
    private static final PdfKey TYPE_KEY = PdfKey.of("Type");
    private static final PdfKey FILTER_KEY = PdfKey.of("Filter");
    private static final PdfKey LENGTH_KEY = PdfKey.of("Length");
    private static final PdfKey DECODE_PARMS_KEY = PdfKey.of("DecodeParms");
    private static final PdfKey FLATE_DECODE = PdfKey.of("FlateDecode");
    private static final PdfKey METADATA_KEY = PdfKey.of("Metadata");
    private static final PdfKey OBJ_STM = PdfKey.of("ObjStm");
    static final PdfKey ENCRYPT_KEY = PdfKey.of("Encrypt");
    private static final PdfKey ID_KEY = PdfKey.of("ID");
    /**
     * Trailer keys that writeTrailer skips when copying; /Size is written afresh each time. The
     * full set also skips Encrypt, so a full write carries no encryption entry, while the
     * incremental set keeps it.
     */
    private static final Set<PdfKey> FULL_TRAILER_KEYS = Set.of(
            PdfKey.of("Size"), PdfKey.of("Prev"), PdfKey.of("Encrypt"),
            PdfKey.of("Filter"), PdfKey.of("Index"), PdfKey.of("Length"),
            PdfKey.of("W"), PdfKey.of("XRefStm"), PdfKey.of("DecodeParms"),
            PdfKey.of("Type"));
    private static final Set<PdfKey> INCREMENTAL_TRAILER_KEYS = Set.of(
            PdfKey.of("Size"), PdfKey.of("Prev"), PdfKey.of("Filter"),
            PdfKey.of("Index"), PdfKey.of("Length"), PdfKey.of("W"),
            PdfKey.of("XRefStm"), PdfKey.of("DecodeParms"), PdfKey.of("Type"));

    private static final byte[] BINARY_COMMENT = new byte[] { 13, 10, 37, -95, -77, -59, -41, 13, 10 };

    /** Writes the document without encryption. Returns false when there is no catalog or a write fails. */
    public static boolean writeFull(CoreDocument doc, Sized out) {
        // Both the reachable set and the excludedObjNum argument drop the current Encrypt object,
        // so it is skipped even when the reachable set is null and everything else is written.
        PdfDictionary trailer = buildTrailer(doc);
        if (trailer == null) {
            return false;
        }
        ObjectTable store = doc.getObjectStore();
        int maxObject = maxObjectNumber(doc);
        return writeDocument(store, maxObject, doc.getVersion(), trailer, out, null,
                excludeCurrent(doc, collectReachableIds(doc, store, maxObject, trailer)),
                doc.getEncryptDictNum());
    }

    /** Writes the document keeping its encryption; falls back to {@link #writeFull} when there is none. */
    public static boolean writeIncremental(CoreDocument doc, Sized out) {
        PdfDictionary trailer = buildTrailer(doc);
        if (trailer == null) {
            return false;
        }
        ObjectTable store = doc.getObjectStore();
        int maxObject = maxObjectNumber(doc);
        // plan may replace the trailer's Encrypt entry with a reference to a new object number, so
        // it must run on this trailer before writeDocument. A null plan means no decryptor, no
        // Encrypt entry, or an entry that is neither a reference nor a dictionary; writeFull then
        // builds its own trailer.
        SecurityPlan security = SecurityPlan.plan(doc, trailer, store, maxObject);
        if (security == null) {
            return writeFull(doc, out);
        }
        return writeDocument(store, maxObject, doc.getVersion(), trailer, out, security,
                collectReachableIds(doc, store, maxObject, trailer), 0);
    }

    static PdfDictionary buildTrailer(CoreDocument doc) {
        PdfDictionary root = doc.getRootDictionary();
        if (root == null) {
            return null;
        }
        ObjectTable store = doc.getObjectStore();
        PdfDictionary source = doc.getTrailerDict();
        PdfDictionary trailer = source != null ? source.copy().asDictionary() : new PdfDictionary();
        // Existing Root and Info entries win; each is added only when absent, as a reference to
        // the catalog's or info dictionary's object number.
        if (trailer.getValue(ROOT_KEY) == null) {
            trailer.put(ROOT_KEY, new PdfReference(store, root.getObjectNumber()));
        }
        PdfDictionary info = doc.getInfoDict();
        if (info != null && trailer.getValue(INFO_KEY) == null) {
            trailer.put(INFO_KEY, new PdfReference(store, info.getObjectNumber()));
        }
        return trailer;
    }

    static int maxObjectNumber(CoreDocument doc) {
        // Taking the larger of the object count and the store's highest id means the write loop
        // and /Size cover objects known to only one of them.
        return Math.max(doc.getObjectCount(), doc.getObjectStore().getMaxId());
    }

    static Set<Integer> excludeCurrent(CoreDocument doc, Set<Integer> reachable) {
        // Changes the given set in place; a null set, or an encrypt number of zero or less, is
        // left alone.
        if (reachable != null && doc.getEncryptDictNum() > 0) {
            reachable.remove(doc.getEncryptDictNum());
        }
        return reachable;
    }

    /**
     * encryptedObjNum is the Encrypt object's number, and excludedObjNum is the metadata object's
     * number, with zero or less meaning none. dictionary is non-null only when the Encrypt entry
     * was a direct dictionary that still has to be written as its own object.
     */
    record SecurityPlan(CryptParams encryptor, int encryptedObjNum, int excludedObjNum,
            PdfDictionary dictionary) {
        CryptParams encryptorFor(int number) {
            // These two objects are written without encryption; every other object uses the plan's
            // encryptor.
            return number == encryptedObjNum || (excludedObjNum > 0 && number == excludedObjNum)
                    ? null : encryptor;
        }

        static SecurityPlan plan(CoreDocument doc, PdfDictionary trailer, ObjectTable store,
                int maxObject) {
            CryptParams encryptor = doc.getDecryptor();
            PdfObject value = trailer.getValue(ENCRYPT_KEY);
            if (encryptor == null || value == null) {
                return null;
            }
            if (value instanceof PdfReference reference) {
                return new SecurityPlan(encryptor, reference.getTargetNumber(), doc.getMetadataNum(), null);
            }
            if (value instanceof PdfDictionary dictionary) {
                // A direct Encrypt dictionary gets the first unused number, e.g. 41 when maxObject
                // is 40; writeDocument writes it after all other objects.
                int fresh = maxObject + 1;
                trailer.put(ENCRYPT_KEY, new PdfReference(store, fresh));
                return new SecurityPlan(encryptor, fresh, doc.getMetadataNum(), dictionary);
            }
            return null;
        }
    }

    /**
     * Returns the document's object numbers plus those referenced from the trailer, or null when
     * there are none or the catalog or a page is missing from them.
     */
    static Set<Integer> collectReachableIds(CoreDocument doc, ObjectTable store, int maxObject,
            PdfDictionary trailer) {
        Set<Integer> reachable = new HashSet<>(ObjectIdSource.referencedIds(doc));
        if (reachable.isEmpty()) {
            return null;
        }
        // Walking the whole trailer tree adds every object it references, such as the Root and
        // Info targets.
        PdfTreeIterator walker = new PdfTreeIterator(trailer);
        for (PdfObject object = walker.next(); object != null; object = walker.next()) {
            if (object instanceof PdfReference reference) {
                reachable.add(reference.getTargetNumber());
            }
        }
        PdfDictionary root = doc.getRootDictionary();
        // A null result does not abort the write: writeDocument treats it as keep everything. A
        // catalog or page outside the set therefore falls back to writing all objects.
        if (root != null && root.getObjectNumber() != 0 && !reachable.contains(root.getObjectNumber())) {
            return null;
        }
        int pages = doc.getPageCount();
        for (int index = 0; index < pages; index++) {
            PdfDictionary page = doc.getPage(index);
            if (page != null && page.getObjectNumber() != 0
                    && !reachable.contains(page.getObjectNumber())) {
                return null;
            }
        }
        return reachable;
    }

    private static boolean writeDocument(ObjectTable store, int maxObject, int version,
            PdfDictionary trailer, Sized out, SecurityPlan security, Set<Integer> reachable,
            int excludedObjNum) {
        if (!writeHeader(out, version)) {
            return false;
        }
        TreeMap<Integer, Long> offsets = new TreeMap<>();
        // Numbers that are unreachable, excluded or not loadable get no offset and so no xref
        // entry.
        for (int number = 1; number <= maxObject; number++) {
            if (reachable != null && !reachable.contains(number)) {
                continue;
            }
            if (number == excludedObjNum) {
                continue;
            }
            PdfObject object = store.getOrLoad(number);
            if (object == null) {
                continue;
            }
            CryptParams encryptor = security != null ? security.encryptorFor(number) : null;
            // The offset is recorded before the N 0 obj header, which is where the xref entry must
            // point.
            offsets.put(number, out.size());
            if (!writeObject(out, number, object, encryptor)) {
                return false;
            }
        }
        // A direct Encrypt dictionary is written as a new, unencrypted object.
        int xrefNumber = offsets.isEmpty() ? 0 : offsets.lastKey();
        if (security != null && security.dictionary() != null) {
            xrefNumber = security.encryptedObjNum();
            offsets.put(xrefNumber, out.size());
            if (!writeObject(out, xrefNumber, security.dictionary(), null)) {
                return false;
            }
        }
        long xrefOffset = writeXref(out, offsets, xrefNumber);
        if (xrefOffset < 0) {
            return false;
        }
        return writeTrailer(out, trailer, xrefNumber, xrefOffset, security != null);
    }

    static boolean writeHeader(Sized out, int version) {
        // Version 0 becomes 7, and only the last decimal digit is written, so version 4 gives
        // %PDF-1.4 and 12 gives %PDF-1.2. The fixed BINARY_COMMENT bytes follow.
        int minor = version == 0 ? 7 : version;
        return out.write(PdfName.ofAscii("%PDF-1."))
                && out.write(minor % 10)
                && out.write(ByteSpan.of(BINARY_COMMENT));
    }

    static boolean writeObject(Sized out, int number, PdfObject object, CryptParams encryptor) {
        return writeObjectWithGeneration(out, number, 0, object, encryptor);
    }

    /** Writes {@code N G obj ... endobj}. */
    static boolean writeObjectWithGeneration(Sized out, int number, int generation, PdfObject object,
            CryptParams encryptor) {
        // The && chain stops at the first failed write and returns false, leaving a partial object
        // in the output.
        return out.write(number) && out.write(PdfName.ofAscii(" "))
                && out.write(generation) && out.write(PdfName.ofAscii(" obj\r\n"))
                && writeObjectBody(out, number, generation, object, encryptor)
                && out.write(PdfName.ofAscii("\r\nendobj\r\n"));
    }

    private static boolean writeObjectBody(Sized out, int number, int generation, PdfObject object,
            CryptParams encryptor) {
        if (object instanceof PdfStream stream) {
            return writeStream(out, stream, number, generation, encryptor);
        }
        if (encryptor == null) {
            return object.writeTo(out);
        }
        // Encryption is applied to the result of copy(), keyed by this object's number and
        // generation, so the object from the store is never passed to the encryptor.
        PdfObject copy = object.copy();
        encryptor.encryptObject(copy, number, generation);
        return copy.writeTo(out);
    }

    private static boolean writeStream(Sized out, PdfStream stream, int number, int generation,
            CryptParams encryptor) {
        PdfKey type = stream.getStreamDictionary().getNameObject(TYPE_KEY);
        // Metadata and ObjStm streams, and streams that already have a filter, are written without
        // recompression.
        boolean metadata = type != null && (type.equals(METADATA_KEY) || type.equals(OBJ_STM));
        if (!metadata && !stream.hasFilter()) {
            // Unfiltered stream: compress it with FlateDecode.
            StreamDecoder decoder = new StreamDecoder(stream);
            decoder.decode();
            // A decode that fails or yields no bytes falls through to the unchanged-stream path
            // below.
            if (decoder.result().code() == 0) {
                byte[] bytes = decoder.output().toArray();
                if (bytes.length > 0) {
                    byte[] deflated = Flate.encode(bytes, 0, bytes.length);
                    PdfDictionary dictionary = stream.getStreamDictionary().copy().asDictionary();
                    // The new Filter is written without parameters, so any old DecodeParms is
                    // removed. Length is set only after encryption, so it counts the final bytes.
                    dictionary.remove(DECODE_PARMS_KEY);
                    dictionary.put(FILTER_KEY, new PdfName(FLATE_DECODE));
                    if (encryptor != null) {
                        encryptor.encryptObject(dictionary, number, generation);
                        deflated = encryptor.encryptBytes(number, generation, deflated);
                    }
                    dictionary.put(LENGTH_KEY, new PdfNumber(deflated.length));
                    return writeStreamBody(out, dictionary, deflated);
                }
            }
        }
        if (encryptor == null) {
            return stream.writeTo(out);
        }
        // For encrypted output, an unchanged stream takes its bytes from decodeRaw and encrypts
        // them with this object's number and generation. The new length goes into a dictionary
        // from copy(), which is also encrypted.
        StreamDecoder decoder = new StreamDecoder(stream);
        decoder.decodeRaw();
        byte[] cipherText = encryptor.encryptBytes(number, generation, decoder.output().toArray());
        PdfDictionary dictionary = stream.getStreamDictionary().copy().asDictionary();
        encryptor.encryptObject(dictionary, number, generation);
        dictionary.put(LENGTH_KEY, new PdfNumber(cipherText.length));
        return writeStreamBody(out, dictionary, cipherText);
    }

    static boolean writeStreamBody(Sized out, PdfDictionary dictionary, byte[] body) {
        // The dictionary comes before the stream keyword, and its Length must already match
        // body.length.
        return dictionary.writeTo(out)
                && out.write(PdfName.ofAscii("stream\r\n"))
                && out.write(ByteSpan.of(body))
                && out.write(PdfName.ofAscii("\r\nendstream"));
    }

    private static long writeXref(Sized out, TreeMap<Integer, Long> offsets, int maxObject) {
        long xref = out.size();
        // Without object 1, no run starts at 1, so free entry 0 needs its own one-entry subsection
        // here; otherwise it is merged into the first run.
        if (!out.write(PdfName.ofAscii(offsets.containsKey(1)
                ? "xref\r\n" : "xref\r\n0 1\r\n0000000000 65535 f\r\n"))) {
            return -1;
        }
        int index = 1;
        while (index <= maxObject) {
            while (index <= maxObject && !offsets.containsKey(index)) {
                index++;
            }
            if (index > maxObject) {
                break;
            }
            int start = index;
            while (index <= maxObject && offsets.containsKey(index)) {
                index++;
            }
            // Runs are consecutive numbers that have offsets, and a run starting at 1 is widened
            // to start at 0. For offsets 1, 2, 3 and 7, this writes 0 4 with the free entry and
            // three entries, then 7 1.
            String section = start == 1
                    ? "0 " + index + "\r\n0000000000 65535 f\r\n"
                    : start + " " + (index - start) + "\r\n";
            if (!out.write(PdfName.ofAscii(section))) {
                return -1;
            }
            for (int number = start; number < index; number++) {
                // Each entry is a ten-digit zero-padded offset with generation 00000 and type n,
                // e.g. offset 15 gives 0000000015 00000 n.
                if (!out.write(PdfName.ofAscii(
                        String.format(Locale.ROOT, "%010d 00000 n\r\n", offsets.get(number))))) {
                    return -1;
                }
            }
        }
        // Returns where the xref keyword starts, which startxref needs; -1 signals a failed write.
        return xref;
    }

    private static boolean writeTrailer(Sized out, PdfDictionary trailer, int maxObject, long xref,
            boolean incremental) {
        // incremental is true whenever a SecurityPlan exists, which keeps /Encrypt in the trailer.
        // Neither set contains Root, Info or ID, so those entries are always carried over.
        Set<PdfKey> keys = incremental ? INCREMENTAL_TRAILER_KEYS : FULL_TRAILER_KEYS;
        if (!out.write(PdfName.ofAscii("trailer\r\n<<"))) {
            return false;
        }
        for (PdfKey key : trailer.keys()) {
            if (keys.contains(key)) {
                continue;
            }
            PdfObject value = trailer.getValue(key);
            if (!out.write(PdfName.ofAscii("/"))
                    || !out.write(ActionUtil.encodeName(key).view())
                    || !value.writeTo(out)) {
                return false;
            }
        }
        // /Size is maxObject + 1 because numbering includes the free object 0.
        if (!out.write(PdfName.ofAscii("/Size "))
                || !out.write(maxObject + 1)
                || !out.write(PdfName.ofAscii(">>"))) {
            return false;
        }
        return out.write(PdfName.ofAscii("\r\nstartxref\r\n"))
                && out.write(xref)
                && out.write(PdfName.ofAscii("\r\n%%EOF\r\n"));
    }

}
