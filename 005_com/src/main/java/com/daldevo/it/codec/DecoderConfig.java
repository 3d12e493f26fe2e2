package com.daldevo.it.codec;

/** Settings of one {@link Av1Decoder} run. */
public final class DecoderConfig {

    /** The memory a frame may take, in bytes; frames over a quarter of it in pixels are refused. */
    public int maxMemory;
    /** The operating point to decode (0..31). */
    public int flags;
    /** 1 to output every spatial layer, 0 for the highest only. */
    public int opaque;
}
