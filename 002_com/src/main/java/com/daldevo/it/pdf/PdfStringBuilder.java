package com.daldevo.it.pdf;

import java.util.Arrays;
import java.util.Objects;

/**
 * A mutable byte-string builder: one buffer and its used length, grown by
 * doubling with {@link Arrays#copyOf}. {@link #toByteString} returns a copy of
 * the bytes written so far.
 */
public final class PdfStringBuilder {

    private byte[] buffer;
    private int size;

    public PdfStringBuilder() {
        buffer = new byte[16];
        size = 0;
    }

    /** An empty builder with the given initial capacity. */
    public PdfStringBuilder(int initialCapacity) {
        // Zero is allowed; the first append then grows the buffer to exactly the size needed.
        if (initialCapacity < 0) {
            throw new IllegalArgumentException("Negative capacity: " + initialCapacity);
        }
        buffer = new byte[initialCapacity];
        size = 0;
    }

    /** A builder holding a copy of the bytes of {@code source}. */
    public PdfStringBuilder(PdfKey source) {
        Objects.requireNonNull(source, "str");
        // toBytes returns a fresh copy, so the builder can write into it without touching source.
        buffer = source.toBytes();
        size = buffer.length;
    }

    public int length() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    /** Appends the low byte of {@code b}. */
    public PdfStringBuilder appendByte(int b) {
        ensureCapacity(size + 1);
        // Only the low 8 bits survive the cast: 0x141 appends 0x41.
        buffer[size++] = (byte) b;
        return this;
    }

    /** Appends the view's bytes verbatim. */
    public PdfStringBuilder appendView(PdfName view) {
        Objects.requireNonNull(view, "view");
        int n = view.length();
        if (n == 0) {
            return this;
        }
        ensureCapacity(size + n);
        view.asSpan().copyTo(buffer, size);
        size += n;
        return this;
    }

    public PdfStringBuilder appendString(PdfKey str) {
        Objects.requireNonNull(str, "str");
        return appendView(str.view());
    }

    /** Appends ASCII text, one byte per char; non-ASCII text is rejected. */
    public PdfStringBuilder appendAscii(String text) {
        return appendView(PdfName.ofAscii(text));
    }

    /** Removes every occurrence of {@code b} and returns how many were removed. */
    public int removeByte(int b) {
        int target = b & 0xFF;
        int kept = 0;
        // Compacts in place and keeps the order of the remaining bytes. Bytes past the new size
        // keep their old values and are never read.
        for (int i = 0; i < size; i++) {
            if ((buffer[i] & 0xFF) != target) {
                buffer[kept++] = buffer[i];
            }
        }
        int removed = size - kept;
        size = kept;
        return removed;
    }

    public void clear() {
        // Keeps the buffer, so its capacity is reused by later appends.
        size = 0;
    }

    /** A copy of the bytes written so far. */
    public PdfKey toByteString() {
        // wrap adopts the copy, so it is made only once, and later appends cannot reach the
        // returned key.
        return size == 0 ? PdfKey.EMPTY : PdfKey.wrap(Arrays.copyOf(buffer, size));
    }

    private void ensureCapacity(int needed) {
        if (needed <= buffer.length) {
            return;
        }
        // From 16 bytes, appending a 17th grows the buffer to 32.
        int grown = Math.max(needed, buffer.length * 2);
        // Doubling overflowed: grow only to what is needed.
        if (grown < 0) {
            grown = needed;
        }
        buffer = Arrays.copyOf(buffer, grown);
    }

    @Override
    public String toString() {
        return "ByteStringBuilder[" + size + " of " + buffer.length + " bytes]";
    }
}
