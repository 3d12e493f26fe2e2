package com.daldevo.it.pdf;

/**
 * Wraps a {@link SpanFilter}, checks requested ranges with a {@link RangeValidator}
 * and records failed reads and ranges that did not pass the check.
 * <p>
 * Callers can detect errors by inspecting the {@link #isDirty()} flag.
 * <p>
 * The flags are changed without any synchronization.
 */
public final class ReadTracker implements SpanFilter {

    /**
     * Creating a checkpoint clears the flags so failures inside the block can be seen. Closing it
     * ORs the earlier flags back in, so flags set before the checkpoint are never lost. Use it
     * with try-with-resources.
     */
    public final class Checkpoint implements AutoCloseable {
        private final boolean savedReadFailed;
        private final boolean savedRangeLoaded;
        public Checkpoint() {
            savedReadFailed = readFailed;
            savedRangeLoaded = rangeLoaded;
            ReadTracker.this.resetFlags();
        }

        @Override
        public void close() {
            ReadTracker.this.readFailed |= savedReadFailed;
            ReadTracker.this.rangeLoaded |= savedRangeLoaded;
        }
    }

    private final SpanFilter source;
    private final RangeValidator validator;
    private RangeListener listener;
    boolean readFailed;
    boolean rangeLoaded;
    /** When set, no validation is performed and any read is allowed. */
    private boolean allowAll;
    private final long length;
    public ReadTracker(SpanFilter source, RangeValidator validator) {
        this.source = source;
        this.validator = validator;
        this.length = source.length();
    }

    /**
     * Reads {@code span} at {@code offset}; returns false if the range lies outside the
     * document, fails validation or the underlying read fails.
     */
    @Override
    public boolean accepts(MutableByteSpan span, long offset) {
        // A negative offset is rejected without marking anything.
        if (offset < 0) {
            return false;
        }
        long end = offset + span.length();
        // end < offset is a wrap-around on a byzantine source.
        if (end < offset || end > length) {
            return false;
        }
        // A range that fails validation is marked so the listener learns which chunk is needed;
        // the read is not attempted.
        if (!checkRange(offset, span.length())) {
            markRangeLoaded(offset, span.length());
            return false;
        }
        if (source.accepts(span, offset)) {
            return true;
        }
        readFailed = true;
        markRangeLoaded(offset, span.length());
        return false;
    }

    @Override
    public long position() {
        return length;
    }

    /**
     * Checks the {@code [requestedOffset, requestedOffset + requestedSize)} range plus a
     * 512-byte margin, clamped to the document size.
     * <p>
     * Offsets beyond the document end are accepted.
     */
    public boolean ensureRange(long requestedOffset, long requestedSize) {
        if (requestedOffset > length) {
            return true;
        }
        // For example, offset 1000 and size 100 in a 1200-byte document give an end of 1612,
        // clamped to 1200, so [1000, 1200) is checked. An offset equal to the length checks an
        // empty range.
        long requestedEnd = requestedOffset + requestedSize + 512;
        if (requestedEnd < requestedOffset) {
            // Reject wrap-around.
            return false;
        }
        long clampedEnd = Math.min(length, requestedEnd);
        long clampedSize = clampedEnd - requestedOffset;
        if (clampedSize < 0) {
            return false;
        }
        if (checkRange(requestedOffset, clampedSize)) {
            return true;
        }
        markRangeLoaded(requestedOffset, clampedSize);
        return false;
    }

    private void markRangeLoaded(long requestedOffset, long requestedSize) {
        rangeLoaded = true;
        if (listener == null || requestedSize == 0) {
            return;
        }
        // Snap to the 512-byte chunk that contains the requested range so
        // the listener reports the chunk's true start offset and length.
        long chunkOffset = alignDown(requestedOffset);
        // Drop a range whose end overflows.
        long requestedEnd = requestedOffset + requestedSize;
        if (requestedEnd < requestedOffset) {
            return;
        }
        // alignUp always adds 512, even on a boundary. For example, offset 1000 and size 100
        // report the chunk 512..1536, clamped to the length.
        long clampedEnd = Math.min(length, alignUp(requestedEnd));
        long chunkSize = clampedEnd - chunkOffset;
        if (chunkSize < 0) {
            return;
        }
        listener.onRange(chunkOffset, chunkSize);
    }

    private boolean checkRange(long offset, long size) {
        if (allowAll) {
            return true;
        }
        // Null validator should disable.
        if (validator == null) {
            return true;
        }
        return validator.isValid(offset, size);
    }

    /**
     * Zero and negative values snap to 0.
     */
    private static long alignDown(long value) {
        return value > 0 ? value - value % 512 : 0;
    }

    private static long alignUp(long value) {
        return alignDown(value) + 512;
    }

    /** Returns true if marked as dirty. */
    public boolean isDirty() {
        return readFailed || rangeLoaded;
    }

    /**
     * Resets the "dirty" flag so a successful load can be confirmed.
     * Call before loading; then trust {@link #isDirty()} after loading.
     */
    public void resetFlags() {
        readFailed = false;
        rangeLoaded = false;
    }
}
