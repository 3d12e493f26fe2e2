package com.daldevo.it.pdf;

import java.util.Arrays;
import java.util.Objects;

/**
 * An immutable, non-owning view of a range of {@code char}s. Comparison is lexicographic by
 * {@code char} value.
 */
public final class CharSpan {
    /** The empty char span. */
    public static final CharSpan EMPTY = new CharSpan(new char[0], 0, 0);

    private final char[] chars;
    private final int offset;
    private final int length;

    /**
     * Performs no range checks; the factories and subSpan validate before calling it.
     */
    private CharSpan(char[] chars, int offset, int length) {
        this.chars = chars;
        this.offset = offset;
        this.length = length;
    }

    /** Creates a view over all of {@code array} (the array is not copied). */
    public static CharSpan of(char[] array) {
        Objects.requireNonNull(array, "array");
        // The span shares the array, so later writes to it show through.
        return new CharSpan(array, 0, array.length);
    }

    /** Creates a view over {@code array} from {@code offset} for {@code length} {@code char}s (not copied). */
    public static CharSpan of(char[] array, int offset, int length) {
        Objects.requireNonNull(array, "array");
        Objects.checkFromIndexSize(offset, length, array.length);
        return new CharSpan(array, offset, length);
    }

    /** Length in {@code char}s. */
    public int length() {
        return length;
    }

    /** True when {@link #length()} is zero. */
    public boolean isEmpty() {
        return length == 0;
    }

    /** The {@code char} at {@code index} within this span. */
    public char charAt(int index) {
        Objects.checkIndex(index, length);
        return chars[offset + index];
    }

    /** The {@code subLength}-char sub-span starting at {@code subOffset} — zero-copy view. */
    public CharSpan subSpan(int subOffset, int subLength) {
        Objects.checkFromIndexSize(subOffset, subLength, length);
        // Offsets add up, so a nested sub-span still indexes the original array directly.
        return new CharSpan(chars, offset + subOffset, subLength);
    }

    /** A copy of this span as a freshly allocated array. */
    public char[] toArray() {
        return Arrays.copyOfRange(chars, offset, offset + length);
    }

    /** Copies this span into {@code dest} starting at {@code destOffset}. */
    public void copyTo(char[] dest, int destOffset) {
        Objects.requireNonNull(dest, "dest");
        Objects.checkFromIndexSize(destOffset, length, dest.length);
        System.arraycopy(chars, offset, dest, destOffset, length);
    }

    /** Lexicographic comparison by {@code char value}; a prefix sorts before the longer span. */
    public int compareTo(CharSpan other) {
        Objects.requireNonNull(other, "other");
        int common = Math.min(length, other.length);
        for (int i = 0; i < common; i++) {
            // A difference of two chars always fits an int, so it serves directly as the result.
            int diff = charAt(i) - other.charAt(i);
            if (diff != 0) {
                return diff;
            }
        }
        // Reached only when one span is a prefix of the other, e.g. "ab" against "abc" gives -1.
        return length - other.length;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CharSpan that)) {
            return false;
        }
        // Compares content only, so equal views over different arrays or offsets are equal.
        return Arrays.equals(chars, offset, offset + length, that.chars, that.offset, that.offset + that.length);
    }

    @Override
    public int hashCode() {
        // Same formula as Arrays.hashCode(char[]) over the viewed range, which keeps it consistent
        // with equals.
        int result = 1;
        for (int i = 0; i < length; i++) {
            result = 31 * result + charAt(i);
        }
        return result;
    }

    @Override
    public String toString() {
        return "CharSpan[" + length + " code units]";
    }
}
