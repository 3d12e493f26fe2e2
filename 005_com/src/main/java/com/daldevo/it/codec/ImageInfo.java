package com.daldevo.it.codec;

/** A decoded JPEG 2000 image: its components and colour space. */
public final class ImageInfo {

    public int componentCount;
    public ImageComponent[] components;
    public ColorSpace colorSpace = ColorSpace.UNKNOWN;
}
