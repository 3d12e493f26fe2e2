package com.daldevo.it.codec;

/** Probability tables: three counts, a 4x8 grid of bands and a 4x17 table of band references. */
public final class BlockProbabilities {
    public final int[] counts = new int[3];
    public final ProbabilityBand[][] coeffProbs = new ProbabilityBand[4][8];
    /**
     * The constructor fills only coeffProbs, so these 68 slots stay null.
     */
    public final ProbabilityBand[][] modeProbs = new ProbabilityBand[4][17];

    public BlockProbabilities() {
        for (ProbabilityBand[] band : coeffProbs) {
            for (int i = 0; i < 8; i++) {
                band[i] = new ProbabilityBand();
            }
        }
    }
}
