/*
 * Holds two boolean tests on values already parsed from segments.
 */
package com.daldevo.it.codec;

/**
 * Pure decision rules for JPEG-container color transform selection.
 */
public final class ColorTransformRules {
    private ColorTransformRules() {}

    /**
     * An Adobe segment always means not RGB. Without one, an explicit transform decides, with 0
     * meaning RGB. Only when neither is present do the component ids decide: they must be 0x52,
     * 0x47, 0x42, the ASCII letters R, G and B.
     */
    public static boolean isRgbMarker(boolean hasAdobeSegment,
                                      boolean hasColorTransform,
                                      int colorTransform,
                                      int componentId0,
                                      int componentId1,
                                      int componentId2) {
        if (hasAdobeSegment) {
            return false;
        }
        if (hasColorTransform) {
            return colorTransform == 0;
        }

        return componentId0 == 0x52 && componentId1 == 0x47 && componentId2 == 0x42;
    }

    /**
     * True only when the segment is present and its flag is nonzero.
     */
    public static boolean isFlagSet(boolean hasFlagSegment, int flag) {
        return hasFlagSegment && flag != 0;
    }
}
