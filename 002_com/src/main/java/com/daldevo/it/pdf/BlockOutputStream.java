/*
 * Collects written bytes in a fixed 32 KB array and passes them to the wrapped output one full
 * block at a time; the caller must call flushBuffer to push the last partial block. Once the
 * output rejects a block the stream stays failed, and every later non-empty write returns false.
 */
package com.daldevo.it.pdf;

public final class BlockOutputStream implements Sized {
    private static final int BUFFER_SIZE = 32 * 1024; // 32 KB buffer

    private final Matchable output;
    private final byte[] buffer = new byte[BUFFER_SIZE];
    private int bufferUsed;
    private long position;
    private boolean failed;

    public BlockOutputStream(Matchable output) {
        this.output = output;
    }

    @Override
    public long size() {
        return position;
    }

    @Override
    public boolean write(ByteSpan input) {
        if (input == null || input.length() == 0) return true;
        if (failed) return false;

        int remaining = input.length();
        int inputOffset = 0;

        while (remaining > 0) {
            int canCopy = Math.min(BUFFER_SIZE - bufferUsed, remaining);
            for (int i = 0; i < canCopy; i++) {
                buffer[bufferUsed + i] = (byte) input.byteAt(inputOffset + i);
            }
            bufferUsed += canCopy;
            inputOffset += canCopy;
            remaining -= canCopy;

            if (bufferUsed == BUFFER_SIZE) {
                if (!flushBuffer()) return false;
            }
        }
        // The count includes bytes still buffered, e.g. 40,000 bytes into an empty buffer flush
        // one 32,768-byte block, keep 7,232 and add 40,000.
        position += input.length();
        return true;
    }

    public boolean flushBuffer() {
        if (bufferUsed == 0) return !failed;
        ByteSpan chunk = ByteSpan.of(buffer).prefix(bufferUsed);
        bufferUsed = 0;
        if (!output.write(chunk)) { failed = true; return false; }
        return true;
    }
}
