/*
 * Plain mutable record of six integer segment settings, all defaulting to zero.
 */
package com.daldevo.it.codec;

public final class SegmentParams {
    public int quantizer;
    public int filterLevel;
    public int sharpness;
    public int segmentId;
    public int mode;
    public int partition;
}
