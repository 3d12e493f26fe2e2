package com.daldevo.it.pdf;

/**
 * A colour space built on another one, its base space.
 */
public abstract class WrapperColorSpace extends ColorSpace {

    /** The base space, or null. */
    protected ColorSpace baseColorSpace;

    protected WrapperColorSpace(ColorSpaceType type, int componentCount) {
        super(type, componentCount);
    }

    public ColorSpace getBaseSpace() {
        return baseColorSpace;
    }
}
