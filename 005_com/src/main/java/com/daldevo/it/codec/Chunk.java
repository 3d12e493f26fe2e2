package com.daldevo.it.codec;

/** A byte array with a length. */
public final class Chunk {

    public byte[] bytes;

    /**
     * This class never checks length against bytes.length.
     */
    public int length;
}
