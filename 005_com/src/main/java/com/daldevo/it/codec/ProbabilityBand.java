package com.daldevo.it.codec;

/**
 * One coefficient band of {@link BlockProbabilities}. The VP8 decoding that would fill it is handed
 * to libwebp (see {@link LossyDecoder}), so it holds nothing.
 */
public final class ProbabilityBand {
}
