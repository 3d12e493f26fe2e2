package com.daldevo.it.codec;

/** Transform type costs, in 1/512 bit, by type ({@link BitrateFormulas#copyCoefficients}). */
final class EntropyCounts {
    /** Inter, by transform set and square transform size. */
    final int[][][] mapCounts = new int[4][4][16];
    /** Intra, by transform set, square transform size and luma mode. */
    final int[][][][] levelCounts = new int[3][4][13][16];
}
