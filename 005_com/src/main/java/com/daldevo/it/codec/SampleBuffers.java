package com.daldevo.it.codec;

/** Small luma and chroma sample buffers. */
public final class SampleBuffers {
    /**
     * Luma holds 16 samples and each chroma buffer 8; the sizes are fixed.
     */
    public final byte[] luma = new byte[16];
    public final byte[] chromaU = new byte[8];
    public final byte[] chromaV = new byte[8];
}
