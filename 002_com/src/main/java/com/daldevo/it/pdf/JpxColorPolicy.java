package com.daldevo.it.pdf;

import com.daldevo.it.pdf.ColorSpace.ColorSpaceType;

import xss.it.imgcodecs.jpx.JpxInfo;

/**
 * How the samples of a JPEG 2000 image become colours. A ColorSpace in the image dictionary wins
 * over the colour space inside the JPEG 2000 data.
 *
 * @param action         what to do with the samples
 * @param colorSpaceType the colour space the data declares, when the PDF gives none and it is
 *                       known
 * @param prefersRgb     the data declares no known space but has three channels or more
 */
public record JpxColorPolicy(JpxColorAction action, ColorSpaceType colorSpaceType, boolean prefersRgb) {

    public enum JpxColorAction {
        /** The samples are colours of the colour space as they are. */
        DO_NOTHING,
        /** The samples are palette indices of an Indexed space. */
        USE_INDEXED
    }

    /** The policy for an image; null when it has no channels. */
    public static JpxColorPolicy resolve(JpxInfo info, ColorSpace cs) {
        if (info.channels() < 1) {
            return null;
        }
        if (cs != null) {
            return new JpxColorPolicy(cs.getType() == ColorSpaceType.INDEXED
                    ? JpxColorAction.USE_INDEXED : JpxColorAction.DO_NOTHING, null, false);
        }
        ColorSpaceType declared = switch (info.colorSpace()) {
            case SRGB, SYCC, EYCC -> ColorSpaceType.DEVICE_RGB;
            case GRAY -> ColorSpaceType.DEVICE_GRAY;
            case CMYK -> ColorSpaceType.DEVICE_CMYK;
            default -> null;
        };
        return new JpxColorPolicy(JpxColorAction.DO_NOTHING, declared, declared == null && info.channels() >= 3);
    }
}
