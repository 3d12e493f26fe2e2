package com.daldevo.it.codec;

/** Rate-distortion optimization of quantized coefficients (in progress). */
final class CoefficientContexts {

    CoefficientContexts(int qIndex, int bitDepth) {
    }

    void prepare(int[] cdfs) {
    }

    void commit(int[] cdfs) {
    }

    int scoreCandidate(int plane, int txSize, int txType, int skipCtx, int dcSignCtx, int yMode,
            boolean filterIntra, int filterMode, int[] coeffs, int[] qcoeffs, int[] dqcoeffs, short[] dequant,
            int eob, boolean inter) {
        return eob;
    }
}
