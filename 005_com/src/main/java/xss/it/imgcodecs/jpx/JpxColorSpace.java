package xss.it.imgcodecs.jpx;

import com.daldevo.it.codec.ColorSpace;

/**
 * The decoded image's color space.
 */
public enum JpxColorSpace {

  /** Undetermined space. */
  UNKNOWN(ColorSpace.UNKNOWN),
  /** sRGB. */
  SRGB(ColorSpace.SRGB),
  /** Grayscale. */
  GRAY(ColorSpace.GRAY),
  /** sYCC. */
  SYCC(ColorSpace.SYCC),
  /** Extended YCC. */
  EYCC(ColorSpace.EYCC),
  /** CMYK. */
  CMYK(ColorSpace.CMYK);

  private final ColorSpace codec;

  JpxColorSpace(ColorSpace codec) {
    this.codec = codec;
  }

  /**
   * This is a linear scan over the constants. An engine value with no matching constant, including
   * null, maps to UNKNOWN.
   */
  static JpxColorSpace fromCodec(ColorSpace codec) {
    for (JpxColorSpace space : values()) {
      if (space.codec == codec) {
        return space;
      }
    }
    return UNKNOWN;
  }
}
