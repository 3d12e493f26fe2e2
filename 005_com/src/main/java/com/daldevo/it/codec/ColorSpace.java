package com.daldevo.it.codec;

/** Colour space of a decoded JPEG 2000 image. */
public enum ColorSpace {
    UNKNOWN,
    SRGB,
    GRAY,
    SYCC,
    EYCC,
    CMYK
}
