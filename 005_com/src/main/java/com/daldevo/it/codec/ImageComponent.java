package com.daldevo.it.codec;

/** One decoded JPEG 2000 component: its grid, precision, sub-sampling and samples. */
public final class ImageComponent {

    public int width;
    public int height;
    public int precision;
    /** Non-zero when the samples are signed. */
    public int signedFlag;
    public int dx;
    public int dy;
    /** Row by row, {@code width * height} of them. */
    public int[] samples;
}
