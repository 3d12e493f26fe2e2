package com.daldevo.it.pdf;

/** Rows of an 8-bit coverage mask held in a byte array, {@code stride} bytes apart. */
public final class MaskBuffer {

    private final byte[] pixels;
    private final int width;
    private final int height;
    private final int stride;

    public MaskBuffer(byte[] pixels, int width, int height, int stride) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
        this.stride = stride;
    }

    public byte[] getPixels() {
        return pixels;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Offset of the first byte of row {@code y}. */
    public int rowOffset(int y) {
        return y * stride;
    }
}
