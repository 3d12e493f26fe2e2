/*
 * Holds fixed-size byte arrays, mostly 32 entries for a top or left context, plus two-row arrays
 * for the two chroma planes and a 16-entry segment array, and two static helpers that fill a run
 * of one array with a single byte value.
 */
package com.daldevo.it.codec;

import java.util.Arrays;

/** Context byte buffers. */
final class ContextBuffers {

    final byte[]       topNzY  = new byte[32];
    final byte[]       leftNzY = new byte[32];

    final byte[][]     topNzUv = new byte[2][32];

    final byte[]       topDcY  = new byte[32];
    final byte[]       leftDcY = new byte[32];
    final byte[]       topDcU  = new byte[32];
    final byte[]       leftDcU = new byte[32];
    final byte[]       topDcV  = new byte[32];

    final byte[][]     topCoeffUv  = new byte[2][32];
    final byte[][]     leftCoeffUv = new byte[2][32];

    final byte[]       topCoeffY   = new byte[32];
    final byte[]       leftCoeffY  = new byte[32];
    final byte[]       topPredY    = new byte[32];
    final byte[]       leftPredY   = new byte[32];

    final byte[]       segmentIds  = new byte[16];

    final byte[]       topMvs      = new byte[32];
    final byte[]       leftMvs     = new byte[32];

    /**
     * Fills 1 << log2Len entries from off, so log2Len 3 writes 8 bytes. value is cast to its low
     * byte, and the run must fit inside dst.
     */
    static void fillPow2(byte[] dst, int off, int log2Len, int value) {
        Arrays.fill(dst, off, off + (1 << log2Len), (byte) value);
    }

    static void fillRun(byte[] dst, int off, int value, int len) {
        Arrays.fill(dst, off, off + len, (byte) value);
    }
}
