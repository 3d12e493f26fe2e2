package com.daldevo.it.pdf;

/** {@link Sized} that collects everything written to it into one byte array. */
public final class ByteStreamWriter implements Sized {
    /**
     * Grows with every accepted span; size() reports how many bytes it holds now.
     */
    private final BinaryBuffer buffer = new BinaryBuffer();

    @Override
    public boolean write(ByteSpan span) {
        // Null or empty spans add nothing but still report success.
        if (span == null || span.length() == 0) {
            return true;
        }
        buffer.append(span);
        return true;
    }

    @Override
    public long size() {
        return buffer.getLength();
    }

    public byte[] toByteArray() {
        return buffer.asSpan().toArray();
    }
}
