package com.daldevo.it.codec;

/**
 * The quantizer of one plane at the frame's quantizer index ({@link CoefCodec#initBuffers}):
 * rows of eight, the DC value first and the AC value in the others.
 */
final class CoefBuffers {
    /** Dead zone: smaller weighted coefficients quantize to zero. */
    short[] zbin;
    /** Rounding added before the division. */
    short[] round;
    /** Fractional part of the reciprocal of the step. */
    short[] quant;
    /** Shift that completes the reciprocal. */
    short[] shift;
    /** Step size. */
    short[] dequant;
}
