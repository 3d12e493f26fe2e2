package com.daldevo.it.pdf;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * One cross-reference section, or the merge of several: an entry per object number plus the
 * trailer dictionary that came with it.
 */
public final class XrefTable {

    /** Where an object lives: at a file offset, inside an object stream, or nowhere (free). */
    public enum EntryType { FREE, NORMAL, COMPRESSED }

    /** One cross-reference entry. */
    public static final class XrefEntry {
        private final EntryType type;
        private final long offset;
        private final int generation;
        private final int streamNumber;
        private final int index;

        XrefEntry(EntryType type, long offset, int generation, int streamNumber, int index) {
            this.type = type;
            this.offset = offset;
            this.generation = generation;
            this.streamNumber = streamNumber;
            this.index = index;
        }

        public EntryType getType() { return type; }
        /** File offset of a NORMAL entry. */
        public long getOffset() { return offset; }
        public int getGeneration() { return generation; }
        /** Object stream number of a COMPRESSED entry. */
        public int getStreamNumber() { return streamNumber; }
        /** Index inside the object stream of a COMPRESSED entry. */
        public int getIndex() { return index; }
    }

    private final TreeMap<Integer, XrefEntry> entries = new TreeMap<>();
    private PdfDictionary trailer;
    private int trailerObjectNumber;

    public PdfDictionary getTrailer() { return trailer; }

    public void setTrailer(PdfDictionary trailer, int objectNumber) {
        this.trailer = trailer;
        this.trailerObjectNumber = objectNumber;
    }

    /**
     * An object at {@code offset}. {@code objectStream} tells that it holds an object stream,
     * whose members are added by {@link #addCompressed}; the entry itself is the same.
     */
    public void addEntry(int objectNumber, int generation, boolean objectStream, long offset) {
        entries.put(objectNumber, new XrefEntry(EntryType.NORMAL, offset, generation, 0, 0));
    }

    /** A free entry; {@code generation} is the generation for the next use of the number. */
    public void addFree(int objectNumber, int generation) {
        entries.put(objectNumber, new XrefEntry(EntryType.FREE, 0, generation, 0, 0));
    }

    /** An object stored at {@code index} in object stream {@code streamNumber}. */
    public void addCompressed(int objectNumber, int streamNumber, int index) {
        entries.put(objectNumber, new XrefEntry(EntryType.COMPRESSED, 0, 0, streamNumber, index));
    }

    /** The entry for {@code objectNumber}, or null. */
    public XrefEntry getEntry(int objectNumber) { return entries.get(objectNumber); }

    /** All entries in ascending object number (read-only). */
    public Map<Integer, XrefEntry> getEntries() { return Collections.unmodifiableMap(entries); }

    /** The highest object number with an entry, or 0; objects run from 1 to this number. */
    public int size() { return entries.isEmpty() ? 0 : entries.lastKey(); }

    /**
     * Combines two sections into a new table: entries of {@code top} replace those of
     * {@code base} with the same number, and the trailer of {@code top} is used unless it has
     * none.
     */
    public static XrefTable merge(XrefTable base, XrefTable top) {
        XrefTable out = new XrefTable();
        out.entries.putAll(base.entries);
        out.entries.putAll(top.entries);
        if (top.trailer != null) {
            out.setTrailer(top.trailer, top.trailerObjectNumber);
        } else {
            out.setTrailer(base.trailer, base.trailerObjectNumber);
        }
        return out;
    }
}
