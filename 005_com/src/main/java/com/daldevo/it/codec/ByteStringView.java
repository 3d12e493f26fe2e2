package com.daldevo.it.codec;

import java.util.Objects;
import java.util.OptionalInt;

/// Non-owning, immutable byte-string window over a [ByteSpan].
///
/// Adds bounds helpers, slicing that returns [#EMPTY] for ranges that do not fit, and ASCII-value
/// operations: ASCII equality, case-insensitive equality and the leading-`int` view. `equals` and
/// `hashCode` delegate to the span.
///
/// The enclosing data must stay unchanged for as long as any view over it is reachable.
public final class ByteStringView {

    /// The shared empty view.
    public static final ByteStringView EMPTY = new ByteStringView(ByteSpan.EMPTY);

    // ---- Construction (callers must not mutate the source data behind a view) ----

    private final ByteSpan span;

    private ByteStringView(ByteSpan span) {
        this.span = span;
    }

    /// Adopt a ByteSpan.
    public static ByteStringView fromSpan(ByteSpan span) {
        Objects.requireNonNull(span, "span");
        // Every empty span collapses into the shared EMPTY instance.
        return span.isEmpty() ? EMPTY : new ByteStringView(span);
    }

    /// Whole array.
    public static ByteStringView ofBytes(byte[] bytes) {
        return fromSpan(ByteSpan.of(bytes));
    }

    /// Explicit `(bytes, offset, length)` view.
    public static ByteStringView ofRange(byte[] bytes, int offset, int length) {
        return fromSpan(ByteSpan.of(bytes, offset, length));
    }

    /// Single-byte view (low 8 bits of `b`).
    public static ByteStringView ofByte(int b) {
        // A one-byte view is never empty, so this skips fromSpan. The one-byte array is private to
        // the view.
        return new ByteStringView(ByteSpan.of(new byte[] { (byte) b }));
    }

    /// View over an ASCII `String`. **Strict**: throws if any UTF-16 unit is non-ASCII.
    /// Non-ASCII text must reach this codebase as raw bytes (`ByteStringView.ofBytes`), not as a
    /// `String`.
    public static ByteStringView ofAscii(String ascii) {
        Objects.requireNonNull(ascii, "ascii");
        // This writes one byte per UTF-16 unit, so the byte length equals the String length.
        byte[] out = new byte[ascii.length()];
        for (int i = 0; i < ascii.length(); i++) {
            char c = ascii.charAt(i);
            // Characters outside the BMP arrive as two surrogate units, both above 0x7F, so they
            // are rejected too.
            if (c > 0x7F) {
                throw new IllegalArgumentException(
                        "Not ASCII at index " + i + ": U+" + Integer.toHexString(c) + ". Non-ASCII text must go through "
                                + "FxCodepage (the raw-bytes rule).");
            }
            out[i] = (byte) c;
        }
        return fromSpan(ByteSpan.of(out));
    }

    // ---- Accessors ----

    public int length() {
        return span.getLength();
    }

    public boolean isEmpty() {
        return span.isEmpty();
    }

    /// Borrowed span over the logical bytes.
    public ByteSpan asSpan() {
        return span;
    }

    /// Does `index` name an in-range element? Use to validate a possibly-fabricated index
    /// before [#byteAt] / [#asSpan].
    public boolean hasIndex(int index) {
        return index >= 0 && index < length();
    }

    /// May `offset` label a cut point in `[0, length]`? Use to validate a slice boundary before
    /// [#substring].
    public boolean hasOffset(int offset) {
        return offset >= 0 && offset <= length();
    }

    /// First byte (ZERO when empty).
    public int firstByte() {
        return !span.isEmpty() ? span.first() : 0;
    }

    /// Unsigned byte at `i`, strict.
    public int unsignedByteAt(int i) {
        return span.get(i);
    }

    public byte byteAt(int i) {
        return (byte) span.get(i);
    }

    /// Last byte (ZERO when empty).
    public int lastByte() {
        return !span.isEmpty() ? span.last() : 0;
    }

    /// Index of the first occurrence of `b`.
    public OptionalInt indexOfByte(int b) {
        int v = b & 0xFF;
        for (int i = 0; i < length(); i++) {
            if (unsignedByteAt(i) == v) return OptionalInt.of(i);
        }
        return OptionalInt.empty();
    }

    /// True iff `b` occurs.
    public boolean containsByte(int b) {
        return indexOfByte(b).isPresent();
    }

    /// Rest from `start`, or [#EMPTY] if out of range.
    public ByteStringView suffix(int start) {
        // A start equal to length asks for zero bytes and so yields EMPTY. A negative start fails
        // the index check in substring.
        return substring(start, length() - start);
    }

    /// First `len` bytes, or [#EMPTY] if out of range.
    public ByteStringView prefix(int len) {
        return substring(0, len);
    }

    /// Last `count` bytes, or [#EMPTY] if out of range.
    public ByteStringView last(int count) {
        // A count greater than length makes the offset negative, giving EMPTY rather than a
        // shorter tail.
        return substring(length() - count, count);
    }

    /// Trim trailing bytes equal to low-8-bit `b` only (no ASCII-whitespace fold). Returns
    /// [#EMPTY] when the result is empty or input is empty.
    public ByteStringView trimTrailingByte(int b) {
        if (isEmpty()) return EMPTY;
        int v = b & 0xFF;
        int end = length();
        while (end > 0 && unsignedByteAt(end - 1) == v) end--;
        if (end == 0) return EMPTY;
        return fromSpan(span.head(end));
    }

    /// Per-byte ASCII lowercase: A-Z → a-z; other bytes unchanged.
    static int toLowerAscii(int b) {
        // For example, 'Q' (0x51) becomes 'q' (0x71).
        return b >= 0x41 && b <= 0x5A ? b + 0x20 : b;
    }

    /// Per-byte ASCII uppercase: a-z → A-Z; other bytes unchanged.
    static int toUpperAscii(int b) {
        return b >= 0x61 && b <= 0x7A ? b - 0x20 : b;
    }

    /// `length` bytes at `offset`, or [#EMPTY] if `length` is zero or the range does not fit.
    public ByteStringView substring(int offset, int length) {
        // offset must name an element, so any call with offset equal to length returns EMPTY.
        if (!hasIndex(offset)) return EMPTY;
        // Negative lengths, or lengths beyond the view's length, fail here.
        if (length == 0 || !hasOffset(length)) return EMPTY;
        // The end check is done in long so offset + length cannot wrap. Ranges that overrun are
        // not clamped: on 5 bytes, substring(3, 3) is EMPTY, not the last two bytes.
        if (((long) offset + length - 1) >= length()) return EMPTY;
        return fromSpan(span.slice(offset, length));
    }

    // ---- ASCII-value operations ----

    /// Every byte is 7-bit ASCII.
    public boolean isAscii() {
        for (int i = 0; i < length(); i++) {
            if (unsignedByteAt(i) > 0x7F) return false;
        }
        return true;
    }

    /// Exact byte equality that also requires every byte of this view to be ASCII.
    public boolean equalsAscii(ByteStringView that) {
        Objects.requireNonNull(that, "that");
        int n = length();
        if (n != that.length()) return false;
        for (int i = 0; i < n; i++) {
            int a = unsignedByteAt(i);
            // Because a must be ASCII and equal to the other byte, a true result means both views
            // are all ASCII.
            if (a > 0x7F || a != that.unsignedByteAt(i)) return false;
        }
        return true;
    }

    /// ASCII case-insensitive byte equality. A-Z and a-z fold; any non-ASCII byte (≥ 0x80) in
    /// this view makes the result `false`.
    ///
    /// Only meaningful where the bytes are ASCII, which is why it is an explicit named method
    /// rather than an `equals`/`hashCode` overload.
    public boolean equalsIgnoreCase(ByteStringView other) {
        Objects.requireNonNull(other, "that");
        int n = length();
        if (n != other.length()) return false;
        for (int i = 0; i < n; i++) {
            int a = unsignedByteAt(i);
            if (a > 0x7F) return false; // non-ASCII byte: never equal
            // An ASCII byte on this side never folds to a value above 0x7F, so a non-ASCII byte in
            // other also yields false.
            if (toLowerAscii(a) != toLowerAscii(other.unsignedByteAt(i))) return false;
        }
        return true;
    }

    /// Leading numeric value: the **first 4 bytes** read as a big-endian (first byte most
    /// significant) two's-complement `int`, **zero-padded on the right** if shorter, **ZERO when
    /// empty — never throws**; bytes past the first 4 ignored.
    public int leadingInt() {
        if (isEmpty()) return 0;
        int v = 0;
        int n = Math.min(4, length());
        for (int i = 0; i < n; i++) {
            // Bytes are read unsigned, most significant first. For example, {0x01, 0x02} gives v =
            // 0x0102, which is then shifted 16 bits to 0x01020000. A first byte of 0x80 or more
            // always makes the result negative.
            v = (v * 256) + unsignedByteAt(i);
        }
        // Right-zero-pad: shift the n present bytes to the top of the 32-bit lane.
        return v << ((4 - n) * 8);
    }

    /// Comparison — see [ByteSpan#compareTo].
    public int compareTo(ByteStringView that) {
        Objects.requireNonNull(that, "that");
        return span.compareTo(that.span);
    }

    // ---- Comparison / identity ----

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        return obj instanceof ByteStringView o && span.equals(o.span);
    }

    @Override
    public int hashCode() {
        // Not cached: the data behind a view may be changed by its owner.
        return span.hashCode();
    }

    /// Debug print: a quoted ASCII string such as `"GET"`, or a `[N bytes, non-ASCII]` summary.
    @Override
    public String toString() {
        // Any byte above 0x7F switches to the summary, so the output never mixes text and raw
        // bytes.
        if (!isAscii()) return "ByteStringView[" + length() + " bytes, non-ASCII]";
        StringBuilder sb = new StringBuilder(length() + 2).append('"');
        for (int i = 0; i < length(); i++) sb.append((char) unsignedByteAt(i));
        return sb.append('"').toString();
    }
}
