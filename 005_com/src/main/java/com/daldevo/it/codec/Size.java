package com.daldevo.it.codec;

/** Width and height pair. */
public final class Size {
    /**
     * Both fields are public and mutable, and both start at zero.
     */
    public int width;
    public int height;
}
