package com.daldevo.it.pdf;

import java.util.Set;

/**
 * A PDF stream object (type 7): a dictionary plus raw (still filtered) data.
 *
 * <p>The data is either held in memory ({@link #isLoaded()}) or read on demand from a range of
 * the source file ({@link #setSource}); {@link #loadData()} turns the second form into the
 * first. The data is stored as found, so its filters still apply; {@link StreamDecoder} decodes
 * it.</p>
 */
public final class PdfStream extends PdfObject {
    private static final PdfKey LENGTH_KEY = PdfKey.of("Length");
    private static final PdfKey FILTER_KEY = PdfKey.of("Filter");
    private static final PdfKey DECODE_PARMS_KEY = PdfKey.of("DecodeParms");
    private static final byte[] NO_BYTES = new byte[0];

    private PdfDictionary dict;
    /** In-memory raw data; null while the data is still in the source. */
    private byte[] data;
    private ReadTracker source;
    private long sourceOffset;
    private int sourceLength;

    /** An empty stream with the given dictionary. */
    public PdfStream(PdfDictionary dict) {
        this(NO_BYTES, dict);
    }

    /** A stream holding {@code data} in memory; the dictionary is kept as given. */
    public PdfStream(byte[] data, PdfDictionary dict) {
        this.dict = dict != null ? dict : new PdfDictionary();
        this.data = data != null ? data : NO_BYTES;
    }

    /** A stream holding {@code data} with a new dictionary whose /Length is set. */
    public PdfStream(byte[] data) {
        this(data, new PdfDictionary());
        updateLength();
    }

    @Override public int getType() { return 7; }
    @Override public PdfStream getStream() { return this; }
    @Override protected PdfDictionary getDictionaryImpl() { return dict; }

    /** The stream dictionary. */
    public PdfDictionary getStreamDictionary() { return dict; }

    /** True when the stream has a /Filter entry. */
    public boolean hasFilter() { return dict.hasKey(FILTER_KEY); }

    // ── data source ─────────────────────────────────────────────────

    /**
     * Makes the stream read its data from {@code length} bytes at absolute {@code offset} of
     * {@code source} instead of memory.
     */
    public void setSource(ReadTracker source, long offset, int length) {
        this.source = source;
        this.sourceOffset = offset;
        this.sourceLength = Math.max(0, length);
        this.data = null;
    }

    /** True when the raw data is held in memory. */
    public boolean isLoaded() { return data != null; }

    /** Size of the raw data in bytes. */
    public int getRawLength() { return data != null ? data.length : sourceLength; }

    /**
     * The in-memory raw data itself (not a copy), or an empty array while the data is still in
     * the source.
     */
    public byte[] getRawBytes() { return data != null ? data : NO_BYTES; }

    /**
     * A copy of the raw data, read from the source when it is not in memory. A failed read
     * gives an empty array.
     */
    public byte[] loadBytes() {
        if (data != null) return data.clone();
        if (source == null || sourceLength == 0) return NO_BYTES;
        byte[] buf = new byte[sourceLength];
        return source.accepts(MutableByteSpan.wrap(buf), sourceOffset) ? buf : NO_BYTES;
    }

    /** Reads source-backed data into memory, so the source is no longer needed. */
    public void loadData() {
        if (data != null) return;
        data = loadBytes();
        source = null;
    }

    // ── data changes ────────────────────────────────────────────────

    /**
     * Sets /Length to the size of the raw data, marking it as the authoritative content.
     */
    public void updateLength() {
        dict.put(LENGTH_KEY, new PdfNumber(getRawLength()));
    }

    /** Replaces the raw data; the filters in the dictionary still describe it. */
    public void setRawData(byte[] raw) {
        data = raw != null ? raw : NO_BYTES;
        source = null;
        updateLength();
    }

    /** Replaces the data with unfiltered bytes, dropping /Filter and /DecodeParms. */
    public void setUnfilteredData(byte[] raw) {
        dict.remove(FILTER_KEY);
        dict.remove(DECODE_PARMS_KEY);
        setRawData(raw);
    }

    // ── PdfObject ───────────────────────────────────────────────────

    @Override
    public PdfObject copy() { return copyChildren(false); }

    /** Copies the dictionary as a dictionary would be copied; the data is shared. */
    @Override
    public PdfObject copyRecursive(boolean deep, Set<PdfObject> seen) {
        seen.add(this);
        PdfObject dictCopy = dict.copyRecursive(deep, seen);
        PdfStream out = new PdfStream(data, dictCopy != null ? dictCopy.asDictionary() : new PdfDictionary());
        if (data == null) out.setSource(source, sourceOffset, sourceLength);
        return out;
    }

    /**
     * Writes {@code <<dict>>stream\r\n data \r\nendstream} as {@link PdfWriter#writeStreamBody}
     * does. /Length is written as the size of the raw data, whatever the dictionary holds.
     */
    @Override
    public boolean writeTo(Sized out) {
        byte[] raw = data != null ? data : loadBytes();
        PdfDictionary written = dict;
        PdfObject length = dict.getValue(LENGTH_KEY);
        if (length == null || !length.isNumber() || length.getInt() != raw.length) {
            written = dict.copy().asDictionary();
            written.put(LENGTH_KEY, new PdfNumber(raw.length));
        }
        return PdfWriter.writeStreamBody(out, written, raw);
    }
}
