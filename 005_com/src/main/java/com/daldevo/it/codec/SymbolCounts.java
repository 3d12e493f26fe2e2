package com.daldevo.it.codec;

/**
 * Coefficient symbol costs of one transform size category and plane type, in 1/512 bit
 * ({@link BitrateFormulas#copyContextTables}).
 */
final class SymbolCounts {
    /** All-zero flag, by context and value. */
    final int[][] yModeCounts = new int[13][2];
    /** Base level of the last coefficient (1..3), by context. */
    final int[][] uvModeCounts = new int[4][3];
    /** Base level (0..3) by context, then the cost differences of lowering a level by one. */
    final int[][] mvCounts = new int[42][8];
    /** The end-of-block bit below the class. */
    final int[][] compoundCounts = new int[9][2];
    /** DC sign. */
    final int[][] refCounts = new int[3][2];
    /** Level range above 2 (0..12) by context, then the differences of lowering it by one. */
    final int[][] coefCounts = new int[21][26];
}
