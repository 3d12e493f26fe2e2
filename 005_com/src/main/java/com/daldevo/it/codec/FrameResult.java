package com.daldevo.it.codec;

/** A decoded AV1 frame. */
public final class FrameResult {

    public int width;
    public int height;
    public int bitDepth;
    /** 0 monochrome, 1 4:2:0, 2 4:2:2, 3 4:4:4. */
    public int layout;
    /** Y, U and V samples; U and V are null for monochrome. */
    public short[][] planes;
    /** Samples a row: the luma plane's, then the chroma planes'. */
    public int[] strides;
    public ColorConfig header;
}
