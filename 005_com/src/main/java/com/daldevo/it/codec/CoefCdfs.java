package com.daldevo.it.codec;

/**
 * 三组 256×8 的累积分布表。
 */
public final class CoefCdfs {

    /**
     * Each table is 256 rows of 8 shorts, zero until filled.
     */
    public final short[][] cdfA = new short[256][8];

    public final short[][] cdfB = new short[256][8];

    public final short[][] cdfC = new short[256][8];
}
