package com.daldevo.it.pdf;

import java.util.Objects;

/** Hash functions over {@link PdfName}. */
public final class StringHash {

    /** Case-sensitive polynomial hash with multiplier 31, returned as a signed int. */
    public static int hash(PdfName str) {
        Objects.requireNonNull(str, "str");
        int hash = 0;
        for (int i = 0; i < str.length(); i++) {
            // Overflow wraps silently. For example, "ab" gives 97 * 31 + 98 = 3105.
            hash = hash * 31 + str.byteAt(i);
        }
        return hash;
    }
}
