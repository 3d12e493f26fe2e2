package com.daldevo.it.codec;

/**
 * The quantizer of one plane at the frame's quantizer index ({@link CoefCodec#initBuffers}):
 * rows of eight, the DC value first and the AC value in the others.
 */
final class CoefBuffers {
    /** Dead zone: smaller weighted coefficients quantize to zero. */
    short[] coefAux0;
    /** Rounding added before the division. */
    short[] coefAux1;
    /** Fractional part of the reciprocal of the step. */
    short[] coefAux2;
    /** Shift that completes the reciprocal. */
    short[] coefAux3;
    /** Step size. */
    short[] coefAux4;
}
