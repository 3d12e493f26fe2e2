package com.daldevo.it.codec;

/**
 * The CDFs that the encoder's rate estimates are built from ({@link BitrateFormulas}), each as
 * its cumulative values (32768 minus the probability so far) ending with a 0, copied from the
 * encoder's CDF table ({@link CoefficientContexts}).
 */
final class BlockBuffers {

    /** The transform type of each symbol, by transform set. */
    static final int[][] scanTable = {
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {9, 0, 3, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {9, 0, 10, 11, 3, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {9, 10, 11, 0, 1, 2, 4, 5, 3, 6, 7, 8, 0, 0, 0, 0},
            {9, 10, 11, 12, 13, 14, 15, 0, 1, 2, 4, 5, 3, 6, 7, 8},
    };

    /** Inter transform types by set and square transform size. */
    final int[][][] segmentContext = new int[4][4][];
    /** Intra transform types by set, square transform size and luma mode. */
    final int[][][][] paletteContext = new int[3][4][13][];

    /** End-of-block class by plane type and one-dimensional flag, for 16 .. 1024 coefficients. */
    final int[][][] txContextD = new int[2][2][];
    final int[][][] txContextE = new int[2][2][];
    final int[][][] txContextF = new int[2][2][];
    final int[][][] txContextG = new int[2][2][];
    final int[][][] txContextH = new int[2][2][];
    final int[][][] txContextI = new int[2][2][];
    final int[][][] txContextJ = new int[2][2][];

    /** All-zero flag by transform size category and context. */
    final int[][][] coefBase = new int[5][13][];
    /** Base level of the last coefficient, by category, plane type and context. */
    final int[][][][] eobContext = new int[5][2][4][];
    /** Base level of the other coefficients. */
    final int[][][][] levelContext = new int[5][2][42][];
    /** The end-of-block bit below the class, by category, plane type and class less 3. */
    final int[][][][] dcContext = new int[5][2][9][];
    /** DC sign by plane type and context. */
    final int[][][] refContext = new int[2][3][];
    /** Level range above 2, by category (at most 3), plane type and context. */
    final int[][][][] levelContextHalf = new int[4][2][21][];
}
