package com.daldevo.it.codec;

/** A range of a byte array: {@code length} bytes from {@code offset}. */
public final class ByteSlice {

    public byte[] bytes;
    public int offset;
    public int length;
}
