/*
 * Decodes a fixed-width symbol by walking a binary tree of adaptive models from node 1, reading
 * one range-coded bit per level.
 */
package com.daldevo.it.codec;

/** A fixed-depth adaptive bit tree ({@code bits} bits per symbol). */
public final class BitTreeDecoder {

    private final BitModel[] probs;
    private final int numBits;

    public BitTreeDecoder(int bits) {
        this.numBits = bits;
        this.probs = NumberDecoder.newProbs(1 << bits);
    }

    public void decode(RangeDecoder rc, int[] out) {
        int value = 1;

        for (int i = 0; i < numBits; ++i) {
            value = value << 1 | rc.decodeBit(probs[value]);
        }

        // The leading 1 marks the depth: with 3 bits, value ends between 8 and 15, and subtracting
        // 8 gives 0 to 7.
        out[0] = value - (1 << numBits);
    }
}
