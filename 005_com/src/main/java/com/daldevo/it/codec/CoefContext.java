/*
 * Holds per-block coefficient state as public mutable fields with no logic; the innermost arrays
 * of both four-level tables start null, so callers must assign them before indexing.
 */
package com.daldevo.it.codec;

/**
 * 系数上下文：两张 [16][3][19] 的表与若干块级状态。
 */
public final class CoefContext {

    /**
     * 形状 [16][3][19] 的表，末级数组由外部赋值。
     */
    public final byte[][][][] coefProbs = new byte[16][3][19][];

    /** 形状 [16][3][19] 的表。 */
    public final byte[][][][] coefCounts = new byte[16][3][19][];

    public boolean isInter;

    public int rowCtx;

    public int colCtx;

    public int nonZeroCount;

    public int txType;

    public int txSize;

    public int eobBits;

    public int eobSum;

    public int lastPos;

    public int lastScanIdx;
}
