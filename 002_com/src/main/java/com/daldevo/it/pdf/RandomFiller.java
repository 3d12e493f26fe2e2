package com.daldevo.it.pdf;

import java.security.SecureRandom;
import java.util.Objects;

/** Fills byte buffers from a CSPRNG (SecureRandom). */
public final class RandomFiller {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Fills all of {@code span} with random bytes. */
    public static void fillRandom(MutableByteSpan span) {
        Objects.requireNonNull(span, "span");
        // A temporary array the size of the span is filled and then copied in. A zero-length span
        // gets no bytes.
        byte[] bytes = new byte[span.length()];
        RANDOM.nextBytes(bytes);
        span.copyFrom(ByteSpan.of(bytes));
    }
}
