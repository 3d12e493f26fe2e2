package com.daldevo.it.codec;

import java.util.Arrays;
import java.util.Objects;
import java.util.OptionalInt;

/// Immutable byte string that owns a private copy of its bytes.
///
/// [#asView()] returns a view over that copy, so the bytes visible in the view are exactly the
/// logical content.
///
/// Mutation lives in [ByteStringBuilder]; every method on this class leaves the instance unchanged.
public final class ByteString {

    /// The shared empty string.
    public static final ByteString EMPTY = new ByteString(new byte[0]);

    /// Logical content; never handed out or modified.
    private final byte[] bytes;

    /**
     * Reads and writes of this field need no lock. An int write is atomic and every thread
     * computes the same value, so a race only repeats the work.
     */
    private int hash; // lazy cache, 0 = unset (zero hash recomputes; harmless)

    /**
     * Stores the array as given, with no copy. Every caller in this class passes an array nobody
     * else holds, and wrap relies on its own caller for the same; this is what keeps instances
     * immutable.
     */
    private ByteString(byte[] bytes) {
        this.bytes = bytes;
    }

    // ---- Construction ----

    /// From raw bytes. Defensively copies.
    public static ByteString ofBytes(byte[] bytes) {
        Objects.requireNonNull(bytes, "bytes");
        return bytes.length == 0 ? EMPTY : new ByteString(bytes.clone());
    }

    /// From an explicit `(bytes, offset, length)` byte range. Defensively copies.
    public static ByteString ofRange(byte[] bytes, int offset, int length) {
        Objects.requireNonNull(bytes, "bytes");
        // Throws IndexOutOfBoundsException for a negative offset or length, or a range past the
        // end, before anything is copied.
        Objects.checkFromIndexSize(offset, length, bytes.length);
        return length == 0 ? EMPTY : new ByteString(Arrays.copyOfRange(bytes, offset, offset + length));
    }

    /// From a view (keeps a copy of `view`'s logical bytes).
    public static ByteString fromView(ByteStringView view) {
        Objects.requireNonNull(view, "view");
        // The view only borrows its bytes, so they are copied here. Later changes to the view's
        // source do not reach this string.
        return view.isEmpty() ? EMPTY : new ByteString(view.asSpan().toArray());
    }

    /// Concatenation `a + b`, copied into one new array.
    public static ByteString concat(ByteStringView a, ByteStringView b) {
        Objects.requireNonNull(a, "first");
        Objects.requireNonNull(b, "second");
        int len = a.length() + b.length();
        if (len == 0) return EMPTY;
        byte[] out = new byte[len];
        a.asSpan().copyTo(out, 0);
        // The second part starts where the first ends. For example, lengths 3 and 2 fill out[0..2]
        // and then out[3..4].
        b.asSpan().copyTo(out, a.length());
        return new ByteString(out);
    }

    /// One byte.
    public static ByteString ofByte(int b) {
        // Only the low 8 bits survive the cast, so 0x141 becomes 0x41. Unlike the other factories,
        // this never returns EMPTY.
        return new ByteString(new byte[] { (byte) b });
    }

    /// From an ASCII `String` (see [ByteStringView#ofAscii]).
    public static ByteString ofAscii(String ascii) {
        return fromView(ByteStringView.ofAscii(ascii));
    }

    /// Decimal of `v` with no separators or padding.
    public static ByteString ofDecimal(int v) {
        // Integer.toString yields only ASCII digits and a leading '-', so ofAscii cannot throw
        // here. For example, -42 gives the three bytes "-42".
        return ofAscii(Integer.toString(v));
    }

    /// Wrap a private `byte[]` without defensive copy — caller must not retain the array
    /// or mutate it. Internal: used by [ByteStringBuilder#toByteString], which only hands
    /// out a freshly-allocated snapshot.
    static ByteString wrap(byte[] bytes) {
        return bytes.length == 0 ? EMPTY : new ByteString(bytes);
    }

    // ---- Query (no mutation, no copy) ----

    public int length() { return bytes.length; }

    public boolean isEmpty() { return bytes.length == 0; }

    /// Index of the first `0x00`, or [#length] if none.
    public int indexOfNul() {
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == 0) return i;
        }
        return bytes.length;
    }

    /// Unsigned byte at `index` in `[0, 255]`. Throws (via [Objects#checkIndex]) on out-of-range.
    public int unsignedByteAt(int index) {
        Objects.checkIndex(index, bytes.length);
        // Masking turns the signed Java byte into [0, 255]. For example, (byte) 0xE9, which is
        // -23, reads as 233.
        return bytes[index] & 0xFF;
    }

    public byte byteAt(int index) {
        Objects.checkIndex(index, bytes.length);
        return bytes[index];
    }

    /// True iff `index` names an element (in `[0, length)`).
    public boolean hasIndex(int index) {
        return index >= 0 && index < bytes.length;
    }

    /// True iff `offset` is a position in the string (in `[0, length]`).
    public boolean hasOffset(int offset) {
        return offset >= 0 && offset <= bytes.length;
    }

    /// First byte (ZERO when empty).
    public int firstByte() { return isEmpty() ? 0 : unsignedByteAt(0); }

    /// Last byte (ZERO when empty).
    public int lastByte() { return isEmpty() ? 0 : unsignedByteAt(bytes.length - 1); }

    /// Borrowed view over this string. Valid as long as this is reachable.
    public ByteStringView asView() {
        // The view borrows the internal array with no copy. It stays correct because nothing
        // writes to bytes after construction.
        return isEmpty() ? ByteStringView.EMPTY : ByteStringView.ofBytes(bytes);
    }

    public ByteSpan asSpan() {
        return isEmpty() ? ByteSpan.EMPTY : ByteSpan.of(bytes);
    }

    /// Exact-fit copy of the logical bytes.
    public byte[] toByteArray() {
        return bytes.clone();
    }

    /// New builder seeded with a copy of this content.
    public ByteStringBuilder toBuilder() {
        return new ByteStringBuilder(this);
    }

    // ---- find / search family ----

    /// Compares with `other` via [ByteStringView#compareTo].
    public int compareTo(ByteStringView other) {
        Objects.requireNonNull(other, "other");
        return asView().compareTo(other);
    }

    /// ASCII case-insensitive equality: bytes that differ must differ only in ASCII letter case.
    public boolean equalsIgnoreCase(ByteStringView other) {
        Objects.requireNonNull(other, "other");
        if (bytes.length != other.length()) return false;
        for (int i = 0; i < bytes.length; i++) {
            int a = unsignedByteAt(i);
            int b = other.unsignedByteAt(i);
            // Only A-Z fold, so non-ASCII bytes match only when identical.
            // ByteStringView#equalsIgnoreCase instead returns false whenever its own side holds a
            // non-ASCII byte.
            if (a != b && ByteStringView.toLowerAscii(a) != ByteStringView.toLowerAscii(b)) return false;
        }
        return true;
    }

    /// True iff `needle` occurs at or after `from`.
    public boolean containsStringFrom(ByteStringView needle, int from) {
        return indexOfStringFrom(needle, from).isPresent();
    }

    /// Index of byte value `b` (low 8 bits) within this string starting at or after `from`, or
    /// empty if not present in that suffix.
    public OptionalInt indexOfByteFrom(int b, int from) {
        // A from outside [0, length), negative included, yields empty rather than throwing. A from
        // equal to length is therefore empty too.
        if (!hasIndex(from)) return OptionalInt.empty();
        int v = b & 0xFF;
        for (int i = from; i < bytes.length; i++) {
            if (unsignedByteAt(i) == v) return OptionalInt.of(i);
        }
        return OptionalInt.empty();
    }

    /// `indexOfByteFrom(b, 0)`.
    public OptionalInt indexOfByte(int b) {
        return indexOfByteFrom(b, 0);
    }

    /// Index of the first occurrence of `needle` at or after `from`, or empty. An empty `needle`
    /// never matches.
    public OptionalInt indexOfStringFrom(ByteStringView needle, int from) {
        Objects.requireNonNull(needle, "str");
        if (!hasIndex(from)) return OptionalInt.empty();
        int m = needle.length();
        // from < length is known here, so bytes.length - from cannot overflow. A needle longer
        // than the remaining suffix cannot match.
        if (m == 0 || m > bytes.length - from) return OptionalInt.empty();
        // This is the last start where the needle still fits. For example, length 10 and m 3 give
        // last 7.
        int last = bytes.length - m;
        outer:
        for (int i = from; i <= last; i++) {
            for (int j = 0; j < m; j++) {
                if (unsignedByteAt(i + j) != needle.unsignedByteAt(j)) continue outer;
            }
            return OptionalInt.of(i);
        }
        return OptionalInt.empty();
    }

    /// `indexOfStringFrom(needle, 0)`.
    public OptionalInt indexOfString(ByteStringView needle) {
        return indexOfStringFrom(needle, 0);
    }

    /// Index of the last occurrence of byte `b`, or empty.
    public OptionalInt lastIndexOfByte(int b) {
        int v = b & 0xFF;
        for (int i = bytes.length - 1; i >= 0; i--) {
            if (unsignedByteAt(i) == v) return OptionalInt.of(i);
        }
        return OptionalInt.empty();
    }

    /// True iff byte `b` occurs at or after `from`.
    public boolean containsByteFrom(int b, int from) {
        return indexOfByteFrom(b, from).isPresent();
    }

    /// True iff byte `b` occurs anywhere in this string.
    public boolean containsByte(int b) {
        return indexOfByteFrom(b, 0).isPresent();
    }

    /// True iff `needle` occurs anywhere as a substring.
    public boolean containsString(ByteStringView needle) {
        return indexOfStringFrom(needle, 0).isPresent();
    }

    // ---- Derived slices (compose asView().<op>) ----

    /// Rest from `start`.
    public ByteString suffix(int start) {
        // The view slices return EMPTY for out-of-range arguments, so these methods do too instead
        // of throwing. For example, prefix(length + 1) is empty, not the whole string.
        return fromView(asView().suffix(start));
    }

    /// `count` bytes at `offset`.
    public ByteString substring(int offset, int count) {
        return fromView(asView().substring(offset, count));
    }

    /// First `len` bytes.
    public ByteString prefix(int len) {
        return fromView(asView().prefix(len));
    }

    /// Last `count` bytes.
    public ByteString last(int count) {
        return fromView(asView().last(count));
    }

    // ---- Transforms ----

    /// ASCII-lowercased copy; non-ASCII bytes and everything from the first NUL on unchanged.
    public ByteString toLowerCase() {
        return applyCase(true);
    }

    /// ASCII-uppercased copy; non-ASCII bytes and everything from the first NUL on unchanged.
    public ByteString toUpperCase() {
        return applyCase(false);
    }

    private ByteString applyCase(boolean lower) {
        // Copy-on-write: nothing is allocated until the first byte that actually changes, and an
        // unchanged string returns itself.
        if (isEmpty()) return this;
        byte[] out = null;
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            // Case mapping stops at the first NUL. Bytes after it keep their values because out
            // starts as a full clone.
            if (v == 0) break;
            int c = lower ? ByteStringView.toLowerAscii(v) : ByteStringView.toUpperAscii(v);
            if (c != v) {
                if (out == null) out = bytes.clone();
                out[i] = (byte) c;
            }
        }
        return out == null ? this : new ByteString(out);
    }

    /// Trimmed of ASCII whitespace `[ \t\n\v\f\r]`.
    public ByteString trim() {
        // Both orders give the same bytes. An all-whitespace string becomes EMPTY in trimEnd, and
        // trimStart then returns it as is.
        return trimEnd().trimStart();
    }

    /// Leading whitespace removed.
    public ByteString trimStart() {
        int s = 0;
        while (s < bytes.length && isWhitespace(bytes[s])) s++;
        return s == 0 ? this : substring(s, bytes.length - s);
    }

    /// Trailing whitespace removed.
    public ByteString trimEnd() {
        int e = bytes.length;
        while (e > 0 && isWhitespace(bytes[e - 1])) e--;
        if (e == bytes.length) return this;
        return e == 0 ? EMPTY : substring(0, e);
    }

    private static final byte[] WHITESPACE = { 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x20 };

    private static boolean isWhitespace(byte b) {
        for (byte w : WHITESPACE) if (b == w) return true;
        return false;
    }

    /// First up to four bytes as a big-endian `int` (see [ByteStringView#leadingInt]).
    public int leadingInt() {
        return asView().leadingInt();
    }

    // ---- Comparison / hashing ----

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Equality is by content and only between ByteString instances. A ByteStringView with the
        // same bytes is never equal.
        return obj instanceof ByteString o && Arrays.equals(bytes, o.bytes);
    }

    @Override
    public int hashCode() {
        int h = hash;
        // The empty string's hash is 0 and needs no computation, so only non-empty strings use the
        // cache.
        if (h == 0 && bytes.length > 0) {
            // Equal arrays give equal hashes, which keeps this consistent with equals. Bytes count
            // as unsigned, so {0x41, 0x42} gives 31 * 65 + 66 = 2081.
            h = Hashes.hashCode(asView());
            hash = h;
        }
        return h;
    }

    @Override
    public String toString() {
        return asView().toString(); // ASCII → readable; non-ASCII summarized
    }
}
