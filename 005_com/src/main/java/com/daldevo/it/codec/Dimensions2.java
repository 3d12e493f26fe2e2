package com.daldevo.it.codec;

/** One coding chunk of a JPEG 2000 code-block: its byte length and the passes it holds. */
public final class Dimensions2 {

    public int length;
    public int passCount;
}
