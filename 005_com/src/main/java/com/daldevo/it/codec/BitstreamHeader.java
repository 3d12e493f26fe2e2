package com.daldevo.it.codec;

/** Where a still WebP file keeps its bitstream and alpha plane, and what they hold. */
public final class BitstreamHeader {

    public int width;
    public int height;
    /** The offset of the VP8 or VP8L bitstream. */
    public int bitstreamOffset;
    /** Whether the bitstream is VP8L. */
    public boolean lossless;
    /** Whether a VP8L bitstream, or the VP8X header, says the image has alpha. */
    public boolean hasAlpha;
    /** The offset and length of the ALPH chunk's payload; 0 length when there is none. */
    public int alphaOffset;
    public int alphaLength;
}
