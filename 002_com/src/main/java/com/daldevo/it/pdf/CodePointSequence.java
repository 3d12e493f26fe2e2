package com.daldevo.it.pdf;

import java.util.NoSuchElementException;
import java.util.Objects;

/** A view over a {@link StringView} that decodes UTF-16 surrogate pairs into full Unicode code points. */
public final class CodePointSequence {
    private final StringView source;

    public CodePointSequence(StringView backing) {
        this.source = Objects.requireNonNull(backing, "backing");
    }

    /** A new iterator starting at the first code point. */
    public CodePointIterator iterator() {
        // Each call gives an independent iterator starting at index 0.
        return new CodePointIterator(source);
    }

    /** Sequential Unicode code-point iterator decoding surrogate pairs from a UTF-16 source. */
    public static final class CodePointIterator {
        private final StringView source;
        private int index;

        CodePointIterator(StringView source) {
            this.source = source;
            this.index = 0;
        }

        /** True when there is another code point to decode. */
        public boolean hasNext() {
            return index < source.length();
        }

        /** The next code point, combining a high/low surrogate pair into one supplementary code point. */
        public int next() {
            if (!hasNext()) {
                throw new NoSuchElementException("No code points remain.");
            }
            // Lone or unpaired surrogates come back unchanged, one char at a time.
            int value = source.charAt(index++);
            // The index check covers a high surrogate at the very end, which is returned alone.
            // For example, D83D DE00 gives 0x1F600.
            if (Surrogates.isHighSurrogate(value)
                    && index < source.length()
                    && Surrogates.isLowSurrogate(source.charAt(index))) {
                value = Surrogates.toCodePoint((char) value, source.charAt(index));
                // Steps past the low surrogate so it is not returned a second time.
                index++;
            }
            return value;
        }
    }
}
