package com.daldevo.it.pdf;

/** The kind of output a {@link DeviceDriver} draws to. */
public enum DeviceType {
    /** A raster in memory, shown on screen or encoded as an image. */
    DISPLAY
}
