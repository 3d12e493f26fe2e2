/*
 * Holds shared integer constants with no state, plus one helper that averages two log2 size tables
 * from TxTables; every member is static and the private constructor blocks instances.
 */
package com.daldevo.it.codec;

/**
 * 编解码用到的整型常量。
 */
public final class CodecConstants {

    public static final int BLOCK_DIM_A = 0x04;     // 4

    public static final int BLOCK_DIM_B = 0x0D;     // 13

    public static final int BLOCK_DIM_C = 0x09;     // 9

    public static final int BLOCK_DIM_D = 0x1A;     // 26

    public static final int BLOCK_DIM_E = 0x10;     // 16

    public static final int BLOCK_DIM_F = 0x04;     // 4

    public static final int BLOCK_DIM_G = 0x2A;     // 42

    public static final int BLOCK_DIM_H = 0x2A;     // 42

    public static final int BLOCK_DIM_I = 0x03;     // 3

    public static final int BLOCK_DIM_J = 0x0C;     // 12

    public static final int BLOCK_DIM_K = 0x04;     // 4

    public static final int BLOCK_DIM_L = 0x15;     // 21

    public static final int BLOCK_DIM_M = 0x02;     // 2

    public static final int BLOCK_DIM_N = 0x04;     // 4

    public static final int BLOCK_DIM_O = 0x0C;     // 12

    public static final int BLOCK_DIM_P = 0x03;     // 3

    public static final int BLOCK_DIM_Q = 0x07;     // 7

    public static final int BLOCK_DIM_R = 0x0F;     // 15

    public static final int BLOCK_DIM_S = 0x0C;     // 12

    public static final int MODE_T = 0;

    public static final int MODE_U = 1;

    public static final int MODE_V = 2;

    public static final int MODE_W = 3;

    /**
     * MODE_X has the same value as MODE_V, so a comparison against one also matches the other.
     */
    public static final int MODE_X = 2;

    private CodecConstants() {
    }

    /**
     * (WIDTH_LOG2[txSize] + HEIGHT_LOG2[txSize] + 1) / 2。
     */
    public static int roundedMeanOf(int txSize) {
        // Adding 1 before the shift rounds the mean up: for log2 width 3 and log2 height 4 the
        // result is (3 + 4 + 1) >> 1 = 4; txSize must be a valid index into both tables.
        return (TxTables.WIDTH_LOG2[txSize] + TxTables.HEIGHT_LOG2[txSize] + 1) >> 1;
    }
}
