package com.daldevo.it.codec;

/** Decoded coefficients and per-block state of one macroblock. */
public final class BlockContext {
    // 16 luma + 8 chroma blocks, 16 coefficients each.
    public final short[] coefficients = new short[(16 + 8) * 16];
    public boolean skip;
    /**
     * Holds 16 entries, fewer than the 24 coefficient blocks above.
     */
    public final byte[] nonzero = new byte[16];
    public int nonzeroCount;
    public int lastCoeff;
    public int mode;
    public int segment;
    public int predictor;
    public int filterLevel;
}
