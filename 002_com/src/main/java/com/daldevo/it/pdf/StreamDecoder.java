package com.daldevo.it.pdf;

import java.util.List;

/**
 * Stream decoder — applies a stream's filters to its data and exposes the result.
 *
 * <p>Responsibilities (single decode step):
 * <ul>
 *   <li>Run the {@link FilterChain} over the stream bytes</li>
 *   <li>Keep the filter name and parameters reported by the filter run</li>
 *   <li>Report the decoded length / decoded bytes (after decode, or the stream's
 *       own bytes if not decoded)</li>
 * </ul>
 */
public final class StreamDecoder {

    // ── Decode state ───────────────────────────────────────────────────

    private static final PdfKey EMPTY_KEY = PdfKey.of("");
    /**
     * Shared empty result, returned by decodedBytes when there is no stream and nothing was
     * decoded.
     */
    private static final byte[] EMPTY_BYTES = new byte[0];

    private final PdfStream stream;         // source stream
    private PdfKey currentKey = EMPTY_KEY;  // filter name reported by the last filter run
    private PdfDictionary params;           // parameters reported by the last filter run
    private byte[] data;                    // decoded bytes; null until decode runs
    private boolean decoded;                // true once decode produced output
    private boolean failed;                 // true when the last filter run failed

    // ── Construction ━──────────────────────────────────────────────────

    public StreamDecoder(PdfStream stream) {
        this.stream = stream;
    }

    // ── Decode driving ──────────────────────────────────────────────────

    public void decode() { decodeWith(false, 0, false); }

    /**
     * An explicit size is passed with sizeGiven set, so a requested size of 0 is not confused with
     * the other entry points, which pass 0 with the flag clear.
     */
    public void decode(int size) { decodeWith(false, size, true); }

    public void decodeRaw() { decodeWith(true, 0, false); }

    /** Shared decode driver: turns flags into filter actions. */
    private void decodeWith(boolean all, int size, boolean sizeGiven) {
        // With no stream every decode is a no-op, and decodedBytes then returns the empty result.
        if (stream == null) return;
        failed = false;
        // decodeRaw, or a stream without filters, bypasses the filter chain entirely.
        if (all || !stream.hasFilter()) {
            storeRaw();
        } else {
            applyFilters(size, sizeGiven);
        }
    }

    /** No filtering: the "decoded" bytes are just the stream's bytes. */
    private void storeRaw() {
        // A zero raw length stores nothing, so decoded stays false.
        if (stream.getRawLength() == 0) return;
        if (!stream.isLoaded()) { data = stream.loadBytes(); decoded = true; return; }
    }

    /** Build a filter set and apply it to the raw bytes to get decoded data. */
    private void applyFilters(int size, boolean sizeGiven) {
        if (stream.getRawLength() == 0) return;
        byte[] bytes = stream.loadBytes();
        ByteSpan raw = ByteSpan.of(bytes);

        // keep the raw bytes as the result until a filter produces output
        if (!stream.isLoaded()) { data = bytes; decoded = true; }

        List<FilterChain.FilterStep> keys = FilterChain.steps(stream.getDictionary());
        // Without filter names the raw bytes stored above remain the result.
        if (keys == null || keys.isEmpty()) return;

        // apply the filters in order; nothing changes if the run fails
        FilterChain.Result result = FilterChain.runFilters(raw, size, sizeGiven, keys);
        // A failed run leaves the filter name and parameters from any earlier run in place.
        if (result == null) { failed = true; return; }
        currentKey = result.filterKey;
        params = result.params;

        // Empty filter output keeps the raw bytes as the result, although the filter name and
        // parameters were already updated.
        if (result.data.length == 0) return;
        // update decoded
        data = result.data;
        decoded = true;
    }

    // ── Decoded-state queries ───────────────────────────────────────────

    /** Whether decoded bytes have been stored. */
    public boolean hasDecoded() { return decoded; }

    /** Parameters reported by the last filter run, or {@code null}. */
    public PdfDictionary getParams() { return params; }

    /** Filter name reported by the last filter run; empty if none ran. */
    public PdfKey getFilter() { return currentKey; }

    // ── Final decoded-bytes accessors ───────────────────────────────────

    /** Length of the decoded bytes; call after {@link #decode()}. */
    public int decodedLength() { return decodedBytes().length(); }

    /** Decoded bytes; otherwise the loaded stream bytes, or empty. */
    public ByteSpan decodedBytes() {
        // Stored decode output takes precedence over the stream's own loaded bytes.
        if (decoded) return ByteSpan.of(data);
        if (stream != null && stream.isLoaded()) return ByteSpan.of(stream.getRawBytes());
        return ByteSpan.of(EMPTY_BYTES);
    }

    /** Same as {@link #decodedBytes()}. */
    public ByteSpan output() { return decodedBytes(); }

    /** Same as {@link #decodedBytes()}. */
    public ByteSpan data() { return decodedBytes(); }

    /** Outcome of the last decode: code 0 unless its filter run failed, and the decoded bytes. */
    public record Result(int code, byte[] bytes) { }

    /** The outcome of the last decode; call after {@link #decode()}. */
    public Result result() { return new Result(failed ? -1 : 0, decodedArray()); }

    /** Decoded bytes as an array; call after {@link #decode()}. */
    public byte[] decodedArray() {
        // When decoded, this returns the stored array itself, so writes by the caller change this
        // decoder's result.
        if (decoded) return data;
        return decodedBytes().toArray();
    }
}
