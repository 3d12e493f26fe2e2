package com.daldevo.it.codec;

import java.util.Arrays;
import java.util.Objects;

/// Caller-owned, growable, mutable byte buffer.
///
/// [ByteString] has no mutating operations. This class keeps the editing vocabulary
/// (append/insert/replace/trim) and then freezes the filled prefix with [#toByteString] or
/// exposes it as a borrowed [#asView].
public final class ByteStringBuilder {

    private static final int DEFAULT_CAPACITY = 16;

    private byte[] buffer;
    private int size;

    public ByteStringBuilder() {
        this.buffer = new byte[DEFAULT_CAPACITY];
        this.size = 0;
    }

    public ByteStringBuilder(int capacity) {
        if (capacity < 0) throw new IllegalArgumentException("Negative capacity: " + capacity);
        this.buffer = new byte[capacity];
        this.size = 0;
    }

    public ByteStringBuilder(ByteString str) {
        Objects.requireNonNull(str, "str");
        // The copy fits exactly, so capacity equals length and the first append already grows the
        // buffer.
        this.buffer = str.toByteArray();
        this.size = this.buffer.length;
    }

    public ByteStringBuilder(ByteStringView view) {
        Objects.requireNonNull(view, "view");
        this.buffer = view.asSpan().toArray();
        this.size = this.buffer.length;
    }

    // ---- Observers ----

    public int length() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    /// True iff `index` in `[0, length)`.
    public boolean hasIndex(int index) {
        return index >= 0 && index < size;
    }

    /// True iff `offset` in `[0, length]` — the half-open bound used by slices.
    public boolean hasOffset(int offset) {
        return offset >= 0 && offset <= size;
    }

    /// Unsigned byte at `index`.
    public int unsignedByteAt(int index) {
        // Bounds come from size, not from the buffer length. Bytes between size and capacity are
        // stale and never exposed.
        Objects.checkIndex(index, size);
        return buffer[index] & 0xFF;
    }

    // ---- Mutation ----

    public void setByte(int index, int b) {
        Objects.checkIndex(index, size);
        buffer[index] = (byte) b;
    }

    /// Grows the capacity to hold at least `newLength` bytes; the current length is unchanged.
    public void setLength(int newLength) {
        if (newLength < 0) throw new IllegalArgumentException("Negative length: " + newLength);
        ensureCapacity(newLength);
    }

    /// Append one byte (low 8 bits of `b`).
    public ByteStringBuilder appendByte(int b) {
        ensureCapacity(size + 1);
        buffer[size++] = (byte) b;
        return this;
    }

    /// Append `view`'s logical bytes (one tight copy).
    public ByteStringBuilder append(ByteStringView view) {
        Objects.requireNonNull(view, "view");
        int n = view.length();
        if (n == 0) return this;
        ensureCapacity(size + n);
        view.asSpan().copyTo(buffer, size);
        size += n;
        return this;
    }

    public ByteStringBuilder append(ByteString str) {
        Objects.requireNonNull(str, "str");
        return append(str.asView());
    }

    /// Append an ASCII `String` (chars mapped 1:1 to bytes).
    public ByteStringBuilder appendAscii(String ascii) {
        return append(ByteStringView.ofAscii(ascii));
    }

    // ---- Structural byte-list operations ----

    /// Insert `b` at `index`, shifting the tail right. Returns the new length, or the unchanged
    /// length if `index` is not a valid offset.
    public int insertByte(int index, int b) {
        // An index equal to size appends. Any other out-of-range index is ignored without an
        // exception, so a caller can only detect it by the length not changing.
        if (!hasOffset(index)) return size;
        int old = size;
        ensureCapacity(old + 1);
        // System.arraycopy handles overlapping ranges, so the tail shifts right in place before
        // the new byte is written.
        System.arraycopy(buffer, index, buffer, index + 1, old - index);
        buffer[index] = (byte) b;
        size = old + 1;
        return size;
    }

    public int prependByte(int b) {
        return insertByte(0, b);
    }

    public int addByte(int b) {
        return insertByte(size, b);
    }

    /// Remove `count` bytes starting at `start`, shifting the tail left. Returns the new length.
    public int removeRange(int start, int count) {
        int old = size;
        // The sum is taken in long so a huge count cannot wrap negative. For example, start 1 with
        // count Integer.MAX_VALUE is rejected. Invalid ranges leave the content unchanged.
        if (count <= 0 || start < 0 || start > old || ((long) start + (long) count) > old) {
            return old;
        }
        System.arraycopy(buffer, start + count, buffer, start, old - (start + count));
        size = old - count;
        return size;
    }

    public int removeAt(int index) {
        return removeRange(index, 1);
    }

    /// Remove every occurrence of `b`. Returns how many were removed.
    public int removeAllBytes(int b) {
        int v = b & 0xFF;
        int removed = 0;
        // This compacts in place. w never passes i, so kept bytes move left without a second
        // array, and capacity stays the same.
        int w = 0;
        for (int i = 0; i < size; i++) {
            if ((buffer[i] & 0xFF) != v) {
                buffer[w++] = buffer[i];
            } else {
                removed++;
            }
        }
        size = w;
        return removed;
    }

    /// Replace every occurrence of `oldStr` with `newStr`. Returns count.
    /// Counts the matches first, then builds the result in one newly allocated array rather
    /// than shifting the tail per match.
    public int replaceAll(ByteStringView oldStr, ByteStringView newStr) {
        Objects.requireNonNull(oldStr, "oldStr");
        Objects.requireNonNull(newStr, "newStr");
        if (size == 0 || oldStr.isEmpty()) return 0;
        int old = oldStr.length();
        int count = 0;
        // Matches do not overlap because scanning resumes past each match. For example, "aa"
        // occurs once in "aaa".
        for (int pos = 0; (pos = indexOfFrom(oldStr, pos)) >= 0; pos += old) {
            count++;
        }
        if (count == 0) return 0;
        // Each match changes the length by the size difference. For example, size 10 with two
        // 3-byte matches replaced by 1 byte gives 10 + 2 * (1 - 3) = 6.
        int newSize = size + count * (newStr.length() - old);
        if (newSize == 0) {
            size = 0;
            return count;
        }
        byte[] out = new byte[newSize];
        int src = 0;
        int dst = 0;
        for (int n = 0; n < count; n++) {
            // The second pass repeats the same non-overlapping search from src, so it finds
            // exactly the count matches of the first pass.
            int next = indexOfFrom(oldStr, src);
            int copy = next - src;
            System.arraycopy(buffer, src, out, dst, copy);
            dst += copy;
            newStr.asSpan().copyTo(out, dst);
            dst += newStr.length();
            src = next + old;
        }
        System.arraycopy(buffer, src, out, dst, size - src);
        // The buffer is now exact-fit, so the next append reallocates.
        buffer = out;
        size = newSize;
        return count;
    }

    // ---- Trimming ----

    /// Trim low-8-bit `b` bytes from both ends.
    public void trimByte(int b) {
        trimStartByte(b);
        trimEndByte(b);
    }

    public void trimStartByte(int b) {
        trimStart(ByteStringView.ofByte(b));
    }

    public void trimEndByte(int b) {
        trimEnd(ByteStringView.ofByte(b));
    }

    /// Trim bytes contained in `targets` from both ends.
    public void trim(ByteStringView targets) {
        trimStart(targets);
        trimEnd(targets);
    }

    /// Trim leading bytes contained in `targets`.
    public void trimStart(ByteStringView targets) {
        Objects.requireNonNull(targets, "targets");
        if (targets.isEmpty() || size == 0) return;
        int start = 0;
        while (start < size && targets.containsByte(buffer[start] & 0xFF)) start++;
        if (start == 0) return;
        System.arraycopy(buffer, start, buffer, 0, size - start);
        size -= start;
    }

    /// Trim trailing bytes contained in `targets`.
    public void trimEnd(ByteStringView targets) {
        Objects.requireNonNull(targets, "targets");
        if (targets.isEmpty() || size == 0) return;
        int end = size;
        while (end > 0 && targets.containsByte(buffer[end - 1] & 0xFF)) end--;
        // A trailing trim only shrinks size; no bytes move.
        size = end;
    }

    /// `clear()` — content erased, length 0, capacity retained.
    public void clear() {
        size = 0;
    }

    // ---- Inspection / output ----

    /// Borrowed view over the current content. Valid until the next mutation.
    public ByteStringView asView() {
        // The view reads the live buffer. setByte or an in-place shift shows through it, while
        // growth leaves it on the old array.
        return size == 0 ? ByteStringView.EMPTY : ByteStringView.ofRange(buffer, 0, size);
    }

    /// Fill a tight [ByteString]. Does not clear the builder.
    public ByteString toByteString() {
        // The copy lets the builder keep changing. wrap skips the second copy that ofBytes would
        // make.
        return size == 0 ? ByteString.EMPTY : ByteString.wrap(java.util.Arrays.copyOf(buffer, size));
    }

    // ---- internal ----

    private int indexOfFrom(ByteStringView needle, int from) {
        int m = needle.length();
        // needle must be non-empty, since an empty one matches at from. When the needle is longer
        // than the content, last is negative and the method returns -1 at once.
        int last = size - m;
        outer:
        for (int i = from; i <= last; i++) {
            for (int j = 0; j < m; j++) {
                if ((buffer[i + j] & 0xFF) != needle.unsignedByteAt(j)) continue outer;
            }
            return i;
        }
        return -1;
    }

    private void ensureCapacity(int minCapacity) {
        if (minCapacity <= buffer.length) return;
        // Doubling keeps appends amortized constant. For example, capacity 16 grows to 32 for a
        // 17th byte, and a zero capacity grows straight to minCapacity.
        int newCap = Math.max(minCapacity, buffer.length * 2);
        if (newCap < 0) newCap = minCapacity;
        buffer = java.util.Arrays.copyOf(buffer, newCap);
    }

    @Override
    public String toString() {
        return "ByteStringBuilder[" + size + " of " + buffer.length + " bytes]";
    }
}
