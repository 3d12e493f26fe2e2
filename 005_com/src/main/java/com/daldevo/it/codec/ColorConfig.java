package com.daldevo.it.codec;

/** The colour description of a decoded AV1 frame, from its sequence header. */
public final class ColorConfig {

    /** 1 for full range, 0 for studio range. */
    public int fullRange;
    public int chromaSamplePosition;
    public int colorPrimaries;
    public int transferCharacteristics;
    public int matrixCoefficients;
}
