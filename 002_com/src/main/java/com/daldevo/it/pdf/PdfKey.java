package com.daldevo.it.pdf;

import java.util.Arrays;
import java.util.Objects;
import java.util.OptionalInt;

/**
 * An immutable byte string: a dictionary key, name, or raw byte run.
 *
 * <p>Immutability is enforced by holding its own defensive copy and never
 * exposing the array mutably — {@link #byteAt} reads one byte, {@link #toBytes}
 * returns a fresh copy.
 *
 * <p>The mechanics (search, slicing) are delegated to the view
 * ({@link #view}).
 */
public final class PdfKey {

    /**
     * Every factory returns this instance for zero-length input, so all empty keys share one
     * object.
     */
    public static final PdfKey EMPTY = new PdfKey(new byte[0]);

    /** The bytes {@link #trim} and its halves strip: tab, LF, VT, FF, CR and space. */
    private static final byte[] WHITESPACE = {0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x20};

    private final byte[] bytes;
    /**
     * A key whose computed hash really is 0 is recomputed on every call, because 0 also marks "not
     * computed".
     */
    private int hash; // 0 = not yet computed

    private PdfKey(byte[] bytes) {
        this.bytes = bytes;
    }

    /** Takes a defensive copy. */
    public static PdfKey of(byte[] bytes) {
        Objects.requireNonNull(bytes, "bytes");
        return bytes.length == 0 ? EMPTY : new PdfKey(bytes.clone());
    }

    /** Takes a defensive copy of {@code bytes[offset .. offset + length)}. */
    public static PdfKey ofRange(byte[] bytes, int offset, int length) {
        Objects.requireNonNull(bytes, "bytes");
        Objects.checkFromIndexSize(offset, length, bytes.length);
        return length == 0 ? EMPTY : new PdfKey(java.util.Arrays.copyOfRange(bytes, offset, offset + length));
    }

    /** Materialises a view's bytes. */
    public static PdfKey of(PdfName name) {
        Objects.requireNonNull(name, "view");
        // Copies the view's bytes, so later writes to the view's source array do not change the
        // key.
        return name.isEmpty() ? EMPTY : new PdfKey(name.asSpan().toArray());
    }

    /** ASCII text; non-ASCII characters are rejected by {@link PdfName#ofAscii}. */
    public static PdfKey of(String s) {
        return of(PdfName.ofAscii(s));
    }

    /** The decimal representation of {@code value}. */
    public static PdfKey of(int value) {
        return of(Integer.toString(value));
    }

    /** Package-internal adoption: no defensive copy — the caller has already copied. */
    static PdfKey wrap(byte[] bytes) {
        // The array must not be written after this call, or the key's content changes under its
        // cached hash.
        return bytes.length == 0 ? EMPTY : new PdfKey(bytes);
    }

    public int length() {
        return bytes.length;
    }

    public boolean isEmpty() {
        return bytes.length == 0;
    }

    /** The byte at {@code index} as an unsigned 0..255 value. */
    public int unsignedByteAt(int index) {
        Objects.checkIndex(index, bytes.length);
        return bytes[index] & 0xFF;
    }

    /** The byte at {@code index}, signed. */
    public byte byteAt(int index) {
        Objects.checkIndex(index, bytes.length);
        return bytes[index];
    }

    /** Non-negative and in bounds. */
    public boolean hasIndex(int index) {
        return index >= 0 && index < bytes.length;
    }

    public int firstUnsignedByte() {
        // Returns 0 for an empty key, the same as for a key starting with a NUL byte.
        return isEmpty() ? 0 : unsignedByteAt(0);
    }

    /** The non-owning view over the bytes. */
    public PdfName view() {
        return isEmpty() ? PdfName.EMPTY : PdfName.of(bytes);
    }

    public ByteSpan asSpan() {
        return view().asSpan();
    }

    /** A fresh copy of the bytes. */
    public byte[] toBytes() {
        return bytes.clone();
    }

    public int compareTo(PdfName other) {
        Objects.requireNonNull(other, "other");
        return view().compareTo(other);
    }

    /**
     * These follow PdfName.substring: an out-of-range request yields EMPTY rather than throwing.
     */
    public PdfKey dropFirst(int count) {
        return of(view().dropFirst(count));
    }

    public PdfKey substring(int offset, int count) {
        return of(view().substring(offset, count));
    }

    public PdfKey takeFirst(int length) {
        return of(view().takeFirst(length));
    }

    public PdfKey takeLast(int length) {
        return of(view().takeLast(length));
    }

    /** The first occurrence of {@code str} at or after {@code start}, or empty. */
    public OptionalInt indexOf(PdfName str, int start) {
        Objects.requireNonNull(str, "str");
        int needleLength = str.length();
        // A start outside the key never matches, and neither does an empty needle, so indexOf of
        // an empty name is empty, not 0.
        if (!hasIndex(start)) {
            return OptionalInt.empty();
        }
        if (needleLength == 0 || needleLength > bytes.length - start) {
            return OptionalInt.empty();
        }
        // end is the last start that leaves room for the whole needle: a 5-byte key and a 2-byte
        // needle give starts 0 through 3.
        for (int i = start, end = bytes.length - needleLength; i <= end; i++) {
            int j = 0;
            for (; j < needleLength; j++) {
                if (unsignedByteAt(i + j) != str.byteAt(j)) {
                    break;
                }
            }
            if (j == needleLength) {
                return OptionalInt.of(i);
            }
        }
        return OptionalInt.empty();
    }

    /** The first occurrence of {@code str}, or empty. */
    public OptionalInt indexOf(PdfName str) {
        return indexOf(str, 0);
    }

    public boolean contains(PdfName str) {
        return indexOf(str, 0).isPresent();
    }

    public PdfKey toLowerCase() {
        return convertCase(true);
    }

    /** ASCII case mapping; stops at the first NUL byte. */
    private PdfKey convertCase(boolean lower) {
        if (isEmpty()) {
            return this;
        }
        // The copy is made on the first change only, so a key that needs no mapping comes back as
        // this.
        byte[] copy = null;
        for (int i = 0; i < bytes.length; i++) {
            int ch = bytes[i] & 0xFF;
            // Bytes from the first NUL onward keep their case: "AB\0CD" lowers to "ab\0CD".
            if (ch == 0) {
                break;
            }
            int mapped = lower ? PdfName.toLowerAscii(ch) : PdfName.toUpperAscii(ch);
            if (mapped != ch) {
                if (copy == null) {
                    copy = bytes.clone();
                }
                copy[i] = (byte) mapped;
            }
        }
        return copy == null ? this : new PdfKey(copy);
    }

    /** Strips leading and trailing ASCII whitespace. */
    public PdfKey trim() {
        // Trailing whitespace is stripped first. An all-whitespace key becomes EMPTY there, and
        // trimLeading then returns it unchanged.
        return trimTrailing().trimLeading();
    }

    public PdfKey trimLeading() {
        int i = 0;
        while (i < bytes.length && isWhitespace(bytes[i])) {
            i++;
        }
        // When every byte is whitespace, substring(length, 0) falls to EMPTY through PdfName's
        // range rules.
        return i == 0 ? this : substring(i, bytes.length - i);
    }

    public PdfKey trimTrailing() {
        int end = bytes.length;
        while (end > 0 && isWhitespace(bytes[end - 1])) {
            end--;
        }
        if (end == bytes.length) {
            return this;
        }
        return end == 0 ? EMPTY : substring(0, end);
    }

    private static boolean isWhitespace(byte b) {
        for (byte ws : WHITESPACE) {
            if (b == ws) {
                return true;
            }
        }
        return false;
    }

    /** The first four bytes as a big-endian int, zero-padded on the right. */
    public int prefixAsInt() {
        return view().prefixAsInt();
    }

    /** Content equality — raw bytes, never decoded or case-folded. */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Byte-for-byte, so "A" and "a" differ unless both are first passed through toLowerCase.
        return other instanceof PdfKey that && java.util.Arrays.equals(bytes, that.bytes);
    }

    /**
     * Delegates to {@link StringHash#hash(PdfName)} and caches the result.
     * Empty hashes to 0.
     */
    @Override
    public int hashCode() {
        int h = hash;
        if (h == 0 && bytes.length > 0) {
            h = StringHash.hash(view());
            hash = h;
        }
        return h;
    }

    @Override
    public String toString() {
        return view().toString();
    }
}
