/*
 * Serves random-access reads from a fixed byte span. position() reports the span's length, and
 * accepts fills the whole output from pos onward, or copies nothing and returns false when the
 * output is empty, pos is negative, or the range overflows or runs past the end.
 */
package com.daldevo.it.pdf;

import java.util.Objects;

/** {@link SpanFilter} over a fixed {@link ByteSpan}. */
public class ReadOnlySpanStream implements SpanFilter {
    private final ByteSpan span;

    protected ReadOnlySpanStream(ByteSpan span) {
        this.span = Objects.requireNonNull(span, "span");
    }

    public static ReadOnlySpanStream of(ByteSpan span) {
        return new ReadOnlySpanStream(span);
    }

    public static ReadOnlySpanStream of(byte[] bytes) {
        return new ReadOnlySpanStream(ByteSpan.of(bytes));
    }

    @Override
    public long position() {
        return span.length();
    }

    @Override
    public boolean accepts(MutableByteSpan output, long pos) {
        Objects.requireNonNull(output, "buffer");
        // Note: Zero-byte reads are not part of the contract for this method.
        if (output.isEmpty() || (pos < 0)) {
            return false;
        }
        // The end offset is summed in SafeLong so overflow shows up as invalid instead of
        // wrapping; with a 10-byte span, pos 8 and a 4-byte output, the limit is 12 > 10, so the
        // read fails.
        SafeLong limit = SafeLong.ofPositiveInt(output.length()).add(pos);
        if (!limit.isValid() || (limit.valueOrDie() > span.length())) {
            return false;
        }
        // Casting pos to int is in range because the check above bounds pos plus the output length
        // by the span's length.
        output.copyFrom(span.slice((int) pos, output.length()));
        return true;
    }

    @Override
    public String toString() {
        return "CfxReadOnlySpanStream[" + span.length() + " bytes]";
    }
}
