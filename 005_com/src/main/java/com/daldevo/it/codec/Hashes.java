package com.daldevo.it.codec;

import java.util.Objects;

/// Deterministic polynomial hashes over the unsigned bytes of a [ByteStringView].
///
/// [ByteString] derives its `hashCode` from [#hashCode(ByteStringView)].
public final class Hashes {

    private Hashes() {
        throw new AssertionError("No instances.");
    }

    /// `h = 31 * h + b` over the bytes.
    public static int hashCode(ByteStringView str) {
        Objects.requireNonNull(str, "str");
        int h = 0;
        for (int i = 0; i < str.length(); i++) {
            // Bytes are read unsigned, so 0xFF adds 255, not -1. Overflow wraps silently and stays
            // deterministic.
            h = 31 * h + str.unsignedByteAt(i);
        }
        return h;
    }

    /// As [#hashCode(ByteStringView)] with ASCII letters lowercased first.
    public static int hashCodeIgnoreCase(ByteStringView str) {
        Objects.requireNonNull(str, "str");
        int h = 0;
        for (int i = 0; i < str.length(); i++) {
            // This folds only A-Z, matching ByteString#equalsIgnoreCase, so strings equal there
            // hash the same here.
            h = 31 * h + ByteStringView.toLowerAscii(str.unsignedByteAt(i));
        }
        return h;
    }

    /// `h = 1313 * h + b` over the bytes.
    public static int hash1313(ByteStringView str) {
        Objects.requireNonNull(str, "str");
        int h = 0;
        for (int i = 0; i < str.length(); i++) {
            // For example, {0x01, 0x02} gives 1313 * 1 + 2 = 1315.
            h = 1313 * h + str.unsignedByteAt(i);
        }
        return h;
    }

    /// As [#hash1313] with each byte passed through [Character#toLowerCase(int)] first.
    public static int hash1313IgnoreCase(ByteStringView str) {
        Objects.requireNonNull(str, "str");
        int h = 0;
        for (int i = 0; i < str.length(); i++) {
            // Character.toLowerCase(int) reads the byte as a Latin-1 code point, so 0xC0 also maps
            // to 0xE0. This folds more bytes than hashCodeIgnoreCase.
            h = 1313 * h + Character.toLowerCase(str.unsignedByteAt(i));
        }
        return h;
    }
}
