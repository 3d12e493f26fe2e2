/*
 * Appends one PDF incremental-update section to an output sink. The source bytes are streamed
 * through a filter and the chosen objects are appended after them. A classic xref table and a
 * trailer that index those objects close the section. writeIncrementalUpdate runs these steps in
 * order and gathers each object's offset and generation into sorted maps; writeXrefTable then
 * groups those maps into subsections, and writeTrailer points startxref at the table. Each step
 * stops and returns false at the first failed write or rejected chunk, and the caller receives
 * that false.
 */
package com.daldevo.it.pdf;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.IntUnaryOperator;

/**
 * Classic xref table + trailer emission for the incremental-update path.
 */
public final class PdfXrefWriter {
    /** Source trailer keys that are not copied into an unencrypted update's trailer. */
    private static final Set<PdfKey> TRAILER_KEYS = Set.of(
            PdfKey.of("Size"), PdfKey.of("Prev"), PdfKey.of("Encrypt"), PdfKey.of("Filter"),
            PdfKey.of("Index"), PdfKey.of("Length"), PdfKey.of("W"), PdfKey.of("XRefStm"),
            PdfKey.of("DecodeParms"), PdfKey.of("Type"), PdfKey.of("Root"));

    /**
     * Source trailer keys that are not copied into an encrypted update's trailer; unlike
     * {@link #TRAILER_KEYS} this lets {@code /Encrypt} through.
     */
    private static final Set<PdfKey> XREF_STREAM_KEYS = Set.of(
            PdfKey.of("Size"), PdfKey.of("Prev"), PdfKey.of("Filter"), PdfKey.of("Index"),
            PdfKey.of("Length"), PdfKey.of("W"), PdfKey.of("XRefStm"), PdfKey.of("DecodeParms"),
            PdfKey.of("Type"), PdfKey.of("Root"));

    /**
     * Writes one incremental-update section: the source bytes are copied verbatim, then each
     * object is appended after an EOL, followed by a classic {@code xref} table for exactly those
     * objects and a trailer dict carrying {@code /Root} and {@code /Prev}.
     *
     * <p>When {@code crypt} is non-null, every appended object other than {@code encryptDictNum} and
     * {@code excludedObjNum} is written through the encrypting path under its own number and
     * generation.
     */
    public static boolean writeIncrementalUpdate(SpanFilter filter,
                                                 long length,
                                                 ObjectTable objects,
                                                 List<Integer> objNums,
                                                 PdfDictionary trailer,
                                                 PdfObject root,
                                                 long prevOffset,
                                                 Sized out,
                                                 CryptParams crypt,
                                                 int encryptDictNum,
                                                 int excludedObjNum,
                                                 IntUnaryOperator generationFor) {
        if (!copyStream(filter, length, out)) {
            return false;
        }
        // The EOL parts the copied bytes from the first appended object, so a source without a
        // trailing newline still puts that object's header at the start of a line.
        if (!out.write(PdfName.ofAscii("\r\n"))) {
            return false;
        }

        // TreeMaps keep object numbers sorted, which writeXrefTable needs to find runs of
        // consecutive numbers. A number listed twice in objNums keeps only its last offset and
        // generation.
        TreeMap<Integer, Long> offsets = new TreeMap<>();
        TreeMap<Integer, Integer> generations = new TreeMap<>();
        for (int objNum : objNums) {
            PdfObject obj = objects.getOrLoad(objNum);
            // An object that cannot be loaded is skipped and gets no xref entry.
            if (obj == null) {
                continue;
            }
            int gen = generationFor.applyAsInt(objNum);
            // The offset is taken before anything for this object is written, so its xref entry
            // points at the object's first byte on either path.
            offsets.put(objNum, out.size());
            generations.put(objNum, gen);
            // The encryption dictionary itself is never encrypted. excludedObjNum only applies
            // when it is positive, so 0 or a negative value excludes nothing.
            boolean enc = crypt != null && objNum != encryptDictNum && (excludedObjNum <= 0 || objNum != excludedObjNum);
            if (enc) {
                if (!PdfWriter.writeObjectWithGeneration(out, objNum, gen, obj, crypt)) {
                    return false;
                }
                continue;
            }
            if (!out.write(objNum)
                    || !out.write(PdfName.ofAscii(" "))
                    || !out.write(gen)
                    || !out.write(PdfName.ofAscii(" obj\r\n"))
                    || !obj.writeTo(out)
                    || !out.write(PdfName.ofAscii("\r\nendobj\r\n"))) {
                return false;
            }
        }

        long xrefStart = out.size();
        if (!writeXrefTable(out, offsets, generations)) {
            return false;
        }
        // /Size comes from the table's highest object id plus one, not from the count of appended
        // objects.
        return writeTrailer(out, trailer, root, objects.getMaxId(), xrefStart, prevOffset, crypt != null);
    }

    private static boolean writeXrefTable(Sized out,
                                          TreeMap<Integer, Long> offsets,
                                          TreeMap<Integer, Integer> generations) {
        if (!out.write(PdfName.ofAscii("xref\r\n"))) {
            return false;
        }
        // Sorted numbers are split into runs of consecutive ids, one subsection each. For example,
        // objects 3, 4, 5 and 9 give a "3 3" header with three entries, then a "9 1" header with
        // one entry.
        Integer[] objNums = offsets.keySet().toArray(new Integer[0]);
        int i = 0;
        while (i < objNums.length) {
            int start = objNums[i];
            int j = i;
            while (j + 1 < objNums.length && objNums[j + 1] == objNums[j] + 1) {
                j++;
            }
            if (!out.write(PdfName.ofAscii(start + " " + (j - i + 1) + "\r\n"))) {
                return false;
            }
            for (int k = i; k <= j; k++) {
                // Each entry is a fixed 20 bytes: a ten-digit offset, a five-digit generation, the
                // in-use flag and CRLF. For example, offset 1234 with generation 0 gives
                // "0000001234 00000 n". Locale.ROOT keeps the digits ASCII.
                if (!out.write(PdfName.ofAscii(String.format(Locale.ROOT, "%010d %05d n\r\n",
                        offsets.get(objNums[k]), generations.get(objNums[k]))))) {
                    return false;
                }
            }
            i = j + 1;
        }
        return true;
    }

    private static boolean writeTrailer(Sized out,
                                        PdfDictionary trailer,
                                        PdfObject root,
                                        int maxObjectNum,
                                        long xrefStart,
                                        long prevOffset,
                                        boolean encrypted) {
        // /Root, /Size and /Prev are always skipped from the source because they are written
        // explicitly below. The source /Encrypt is kept only when this update encrypts its
        // objects.
        Set<PdfKey> skip = encrypted ? XREF_STREAM_KEYS : TRAILER_KEYS;
        if (!out.write(PdfName.ofAscii("trailer\r\n<<"))) {
            return false;
        }
        if (trailer != null) {
            for (PdfKey key : trailer.keys()) {
                if (skip.contains(key)) {
                    continue;
                }
                PdfObject value = trailer.getValue(key);
                // Each copied key is written as "/" plus its encoded name, followed directly by
                // the value's own serialization.
                if (!out.write(PdfName.ofAscii("/"))
                        || !out.write(ActionUtil.encodeName(key).view())
                        || !value.writeTo(out)) {
                    return false;
                }
            }
        }
        if (!out.write(PdfName.ofAscii("/Root ")) || !root.writeTo(out)
                || !out.write(PdfName.ofAscii("/Size ")) || !out.write(maxObjectNum + 1)
                || !out.write(PdfName.ofAscii("/Prev ")) || !out.write(prevOffset)
                || !out.write(PdfName.ofAscii(">>"))) {
            return false;
        }
        return out.write(PdfName.ofAscii("\r\nstartxref\r\n"))
                && out.write(xrefStart)
                && out.write(PdfName.ofAscii("\r\n%%EOF\r\n"));
    }

    private static boolean copyStream(SpanFilter filter, long length, Sized out) {
        // The buffer matches the length but is capped at 1 MiB. It is at least one byte, so a zero
        // or negative length still allocates, and the loop then never runs.
        byte[] buf = new byte[(int) Math.min(1_048_576, Math.max(1, length))];
        long offset = 0;
        while (offset < length) {
            int n = (int) Math.min(buf.length, length - offset);
            // The buffer is filled only by the filter, so accepts must supply the n bytes that sit
            // at this source offset. Returning false aborts the whole update.
            if (!filter.accepts(MutableByteSpan.wrap(buf).prefix(n), offset)) {
                return false;
            }
            if (!out.write(ByteSpan.of(buf).prefix(n))) {
                return false;
            }
            offset += n;
        }
        return true;
    }
}
