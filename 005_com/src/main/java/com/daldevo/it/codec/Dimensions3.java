package com.daldevo.it.codec;

/** Width and height pair. */
public final class Dimensions3 {
    /**
     * Both fields are public and mutable, and both start at zero.
     */
    public int width;
    public int height;
}
