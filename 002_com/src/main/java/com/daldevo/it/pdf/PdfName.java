package com.daldevo.it.pdf;

import java.util.Objects;
import java.util.OptionalInt;

/**
 * A PDF name object, and the non-owning window over a {@link ByteSpan} region of bytes
 * that byte strings are read through; {@link PdfKey#of(PdfName)} materialises to owned
 * bytes for storage.
 *
 * <p>Bytes are read as unsigned 0..255 values throughout, the convention of
 * {@link ByteSpan}.
 */
public final class PdfName extends PdfObject {

    public static final PdfName EMPTY = new PdfName(ByteSpan.EMPTY);

    private ByteSpan span;
    private PdfKey bytes;

    private PdfName(ByteSpan span) {
        this.span = span;
    }

    public PdfName(PdfKey bytes) {
        this.bytes = bytes;
        this.span = bytes.asSpan();
    }

    @Override
    public int getType() { return 4; }

    @Override
    public PdfObject copy() {
        // The copy shares the same PdfKey.
        return bytes != null ? new PdfName(bytes) : new PdfName(span);
    }

    @Override
    public PdfKey getBytes() { return bytes != null ? bytes : PdfKey.of(this); }

    @Override
    public Chars getRange() { return FilterChain.fromSpan(span); }

    @Override
    public void setBytes(PdfKey bytes) {
        this.bytes = bytes;
        this.span = bytes.asSpan();
    }

    @Override
    public PdfName asName() { return this; }

    @Override
    public boolean writeTo(Sized out) {
        // The slash is written first. When the converted name is empty, only the slash is
        // written.
        if (!out.write(PdfName.ofAscii("/")))
            return false;
        PdfKey name = ActionUtil.encodeName(getBytes());
        return name.isEmpty() || out.write(name.view());
    }

    /** Wraps a span — non-owning, borrowing the span's source. */
    public static PdfName of(ByteSpan span) {
        Objects.requireNonNull(span, "span");
        // Empty spans collapse to EMPTY and drop their reference to the source array.
        return span.isEmpty() ? EMPTY : new PdfName(span);
    }

    public static PdfName of(byte[] array) {
        return of(ByteSpan.of(array));
    }

    public static PdfName of(byte[] array, int offset, int length) {
        return of(ByteSpan.of(array, offset, length));
    }

    /**
     * Wraps ASCII text without a decode step. Non-ASCII text is a caller bug
     * and fails fast.
     */
    public static PdfName ofAscii(String ascii) {
        Objects.requireNonNull(ascii, "ascii");
        byte[] bytes = new byte[ascii.length()];
        for (int i = 0; i < ascii.length(); i++) {
            char c = ascii.charAt(i);
            // Chars up to 0x7F map one-to-one onto bytes, so the cast below loses nothing.
            if (c > 0x7F) {
                throw new IllegalArgumentException("Not ASCII at index " + i + ": U+"
                        + Integer.toHexString(c) + ". Non-ASCII text must go through FxCodepage "
                        + "(the raw-bytes rule).");
            }
            bytes[i] = (byte) c;
        }
        return of(ByteSpan.of(bytes));
    }

    public static PdfName of(String ascii) {
        return ofAscii(ascii);
    }

    public int length() {
        return span.length();
    }

    public boolean isEmpty() {
        return span.isEmpty();
    }

    /** The underlying window. */
    public ByteSpan asSpan() {
        return span;
    }

    public ByteSpan toSpan() {
        return span;
    }

    public boolean hasIndex(int index) {
        return index >= 0 && index < length();
    }

    /** A valid position, including one past the end. */
    public boolean hasPosition(int offset) {
        return offset >= 0 && offset <= length();
    }

    /** Unsigned byte at {@code index}. */
    public int byteAt(int index) {
        return span.byteAt(index);
    }

    public OptionalInt indexOfByte(int b) {
        // Only the low byte counts: -1 searches for 0xFF.
        int target = b & 0xFF;
        for (int i = 0; i < length(); i++) {
            if (byteAt(i) == target) {
                return OptionalInt.of(i);
            }
        }
        return OptionalInt.empty();
    }

    public boolean containsByte(int b) {
        return indexOfByte(b).isPresent();
    }

    public PdfName dropFirst(int count) {
        // dropFirst(0) keeps the whole view. A count of length() or more yields EMPTY because the
        // start is no longer an index.
        return substring(count, length() - count);
    }

    /**
     * An out-of-range start, a zero or out-of-range count, or a range running
     * past the end all yield {@link #EMPTY} rather than throwing.
     */
    public PdfName substring(int offset, int count) {
        if (!hasIndex(offset)) {
            return EMPTY;
        }
        // count must be 1..length(); zero and negative counts end here.
        if (count == 0 || !hasPosition(count)) {
            return EMPTY;
        }
        // Long arithmetic keeps offset + count from overflowing. A range running past the end is
        // refused, not clipped: with length 5, substring(3, 3) is EMPTY.
        if ((long) offset + count - 1L >= length()) {
            return EMPTY;
        }
        return of(span.slice(offset, count));
    }

    public PdfName takeFirst(int count) {
        return substring(0, count);
    }

    public PdfName takeLast(int count) {
        // A count above length() gives a negative start and so EMPTY.
        return substring(length() - count, count);
    }

    /** Whether every byte is 0..127. */
    public boolean isAscii() {
        for (int i = 0; i < length(); i++) {
            if (byteAt(i) > 0x7F) {
                return false;
            }
        }
        return true;
    }

    /** The first four bytes as a big-endian int, zero-padded on the right for shorter views. */
    public int prefixAsInt() {
        if (isEmpty()) {
            return 0;
        }
        int v = 0;
        // Shorter views are zero-padded on the right: "AB" gives 0x41420000. A first byte of 0x80
        // or more makes the result negative.
        int n = Math.min(4, length());
        for (int i = 0; i < n; i++) {
            v = (v << 8) + byteAt(i);
        }
        return v << ((4 - n) * 8);
    }

    /** Unsigned byte-wise comparison. */
    public int compareTo(PdfName that) {
        Objects.requireNonNull(that, "that");
        return span.compareTo(that.span);
    }

    /** Content equality — raw bytes, never decoded. */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return other instanceof PdfName that && span.equals(that.span);
    }

    @Override
    public int hashCode() {
        return span.hashCode();
    }

    /** Quoted form for ASCII content, a summary otherwise; the bytes are not decoded. */
    @Override
    public String toString() {
        // Non-ASCII content is summarised and never decoded, so binary names print only as a
        // length.
        if (!isAscii()) {
            return "ByteStringView[" + length() + " bytes, non-ASCII]";
        }
        StringBuilder out = new StringBuilder(length() + 2).append('"');
        for (int i = 0; i < length(); i++) {
            out.append((char) byteAt(i));
        }
        return out.append('"').toString();
    }

    static int toLowerAscii(int ch) {
        return ch >= 'A' && ch <= 'Z' ? ch + 0x20 : ch;
    }

    static int toUpperAscii(int ch) {
        return ch >= 'a' && ch <= 'z' ? ch - 0x20 : ch;
    }
}
