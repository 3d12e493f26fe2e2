package com.daldevo.it.pdf;

/**
 * Device colour: carries a colour space and up to 4 components (0..1),
 * with conversions between the supported colour spaces.
 */
public final class DeviceColor {

  // ==================================================================
  // COLOR SPACE ENUM
  // ==================================================================

  /**
   * Colour spaces supported by {@link DeviceColor}.
   */
  public enum ColorSpace {
    /** Transparent / "null" paint. */
    TRANSPARENT,
    /** 1 component (luminance), 0..1. */
    GRAY,
    /** 3 components (red, green, blue), 0..1. */
    RGB,
    /** 4 components (cyan, magenta, yellow, black), 0..1. */
    CMYK
  }

  /**
   * A value tagged with its {@link ColorSpace}.
   *
   * @param colorSpace colour space
   * @param value      value
   */
  public record ColorSpaceValue(ColorSpace colorSpace, int value) {
  }

  // ==================================================================
  // COLOR SPACE AND COMPONENTS
  // ==================================================================

  /** The colour space this {@link DeviceColor} is expressed in. */
  public ColorSpace  colorSpace = ColorSpace.TRANSPARENT;

  /** First component value (0..1). */
  public float       component1;

  /** Second component value (0..1). */
  public float       component2;

  /** Third component value (0..1). */
  public float       component3;

  /** Fourth component value (0..1). */
  public float       component4;

  // ==================================================================
  // FACTORY METHODS
  // ==================================================================

  public static DeviceColor transparent() {
    // All components stay 0, and the colour space keeps its TRANSPARENT default.
    return new DeviceColor();
  }

  public static DeviceColor gray(float g) {
    var result = new DeviceColor();
    result.colorSpace = ColorSpace.GRAY;
    result.component1 = g;
    return result;
  }

  public static DeviceColor rgb(float r, float g, float b) {
    var result = new DeviceColor();
    result.colorSpace = ColorSpace.RGB;
    result.component1 = r;
    result.component2 = g;
    result.component3 = b;
    return result;
  }

  public static DeviceColor cmyk(float c, float m, float y, float k) {
    var result = new DeviceColor();
    result.colorSpace = ColorSpace.CMYK;
    result.component1 = c;
    result.component2 = m;
    result.component3 = y;
    result.component4 = k;
    return result;
  }

  /**
   * Scales 0..255 to 0..1 without clamping: 128 gives about 0.502, and 510 gives 2.0.
   */
  public static DeviceColor rgbFromBytes(int r, int g, int b) {
    return rgb(r / 255.0f, g / 255.0f, b / 255.0f);
  }

  // ==================================================================
  // CONVERSION HELPERS
  // ==================================================================

  private DeviceColor copy() {
    var result = new DeviceColor();
    result.colorSpace = colorSpace;
    result.component1 = component1;
    result.component2 = component2;
    result.component3 = component3;
    result.component4 = component4;
    return result;
  }

  /**
   * Inclusive at both ends; NaN fails both comparisons and counts as out of range.
   */
  private static boolean inRange(float v) {
    return v >= 0 && v <= 1;
  }

  /**
   * Any component outside 0..1 yields gray(0). Otherwise K adds straight to the weighted CMY
   * darkness, and the cap keeps grey at or above 0: C 0.5, K 0.2 gives d 0.35 and grey 0.65.
   */
  private static DeviceColor cmykToGray(float c, float m, float y, float k) {
    if( !inRange(c) || !inRange(m) || !inRange(y) || !inRange(k) )
      return gray(0);
    float d = 0.30f * c + 0.59f * m + 0.11f * y + k;
    return gray(1 - Math.min(1, d));
  }

  /**
   * Used for GRAY to CMYK: grey 0.25 gives K 0.75. An out-of-range input yields all components 0,
   * which cmykToRgb turns into RGB all-ones.
   */
  private static DeviceColor blackWithAlpha(float alpha) {
    if( !inRange(alpha) )
      return cmyk(0, 0, 0, 0);
    return cmyk(0, 0, 0, 1 - alpha);
  }

  private static DeviceColor grayToRgb(float gray) {
    if( !inRange(gray) )
      return rgb(0, 0, 0);
    return rgb(gray, gray, gray);
  }

  /**
   * The weights sum to 1, so in-range inputs give an in-range grey; pure red gives 0.30.
   */
  private static DeviceColor rgbToGray(float r, float g, float b) {
    if( !inRange(r) || !inRange(g) || !inRange(b) )
      return gray(0);
    return gray(0.30f * r + 0.59f * g + 0.11f * b);
  }

  /**
   * Each channel subtracts K as well as its own ink, capped so it never drops below 0: C 0.2, K
   * 0.5 gives red 0.3.
   */
  private static DeviceColor cmykToRgb(float c, float m, float y, float k) {
    if( !inRange(c) || !inRange(m) || !inRange(y) || !inRange(k) )
      return rgb(0, 0, 0);
    return rgb(1 - Math.min(1, c + k), 1 - Math.min(1, m + k), 1 - Math.min(1, y + k));
  }

  /**
   * C/M/Y are reduced by K: RGB (0.2, 0.4, 0.6) gives C 0.4, M 0.2, Y 0, K 0.4.
   */
  private static DeviceColor rgbToCmyk(float r, float g, float b) {
    if( !inRange(r) || !inRange(g) || !inRange(b) )
      return cmyk(0, 0, 0, 0);
    var c = 1 - r;
    var m = 1 - g;
    var y = 1 - b;
    var k = Math.min(c, Math.min(m, y));
    return cmyk(c - k, m - k, y - k, k);
  }

  /**
   * Convert to a different colour space:
   * <ul>
   * <li>Transparent → anything: a transparent copy.
   * <li>Anything → Transparent: a transparent colour.
   * <li>Gray → RGB: the grey value in each component.
   * <li>Gray → CMYK: black with K = 1 − grey.
   * <li>RGB  → Gray: weighted sum 0.30/0.59/0.11.
   * <li>RGB  → CMYK: K = min(1 − R, 1 − G, 1 − B), C/M/Y = 1 − R/G/B − K.
   * <li>CMYK → RGB: 1 − (min(1, C + K)).
   * <li>CMYK → Gray: see {@link #cmykToGray}.
   * </ul>
   */
  public DeviceColor convertTo(ColorSpace target) {
    // Fields are public and mutable, so even the same-space case returns a copy the caller can
    // change freely.
    if( colorSpace == target )
      return copy();

    // Stays the default transparent colour when the target is TRANSPARENT.
    var result = new DeviceColor();

    switch( colorSpace ) {
      case RGB -> {
        switch( target ) {
          case GRAY -> result = rgbToGray(component1, component2, component3);
          case CMYK -> result = rgbToCmyk(component1, component2, component3);
          case TRANSPARENT -> {
          }
          // A target equal to the source space already returned at the top.
          default -> throw Check.notReachedError();
        }
      }
      case CMYK -> {
        switch( target ) {
          case GRAY -> result = cmykToGray(component1, component2, component3, component4);
          case RGB -> result = cmykToRgb(component1, component2, component3, component4);
          case TRANSPARENT -> {
          }
          default -> throw Check.notReachedError();
        }
      }
      case GRAY -> {
        switch( target ) {
          case RGB -> result = grayToRgb(component1);
          case CMYK -> result = blackWithAlpha(component1);
          case TRANSPARENT -> {
          }
          default -> throw Check.notReachedError();
        }
      }
      case TRANSPARENT -> {
        // Transparent → anything: stays transparent.
        result = copy();
        result.colorSpace = ColorSpace.TRANSPARENT;
      }
      default -> throw Check.notReachedError();
    }
    return result;
  }

  /**
   * Pack this colour, converted to RGB, as an {@code int} with the given
   * alpha.
   */
  public int toArgb(int alpha) {
    // component4 of the RGB result carries the alpha until packing, so alpha must be an integer a
    // float holds exactly. TRANSPARENT ignores the argument and packs alpha 0 with zero channels.
    DeviceColor rgb = switch( colorSpace ) {
      case RGB -> {
        var c = rgb(component1, component2, component3);
        c.component4 = alpha;
        yield c;
      }
      case CMYK -> {
        var c = cmykToRgb(component1, component2, component3, component4);
        c.component4 = alpha;
        yield c;
      }
      case GRAY -> {
        var c = grayToRgb(component1);
        c.component4 = alpha;
        yield c;
      }
      case TRANSPARENT -> transparent();
      default -> throw Check.notReachedError();
    };
    // Channels are truncated, not rounded: 0.999 gives 254. RGB-space components outside 0..1
    // reach this line unclamped.
    return ColorUtil.pack((int) rgb.component4, (int) (255 * rgb.component1), (int) (255 * rgb.component2),
        (int) (255 * rgb.component3));
  }

  // ==================================================================
  // ARITHMETIC
  // ==================================================================

  public DeviceColor subtract(float d) {
    // Each component is clamped at 0 but not at 1, so a negative d can push components above 1.
    var result = new DeviceColor();
    result.colorSpace = colorSpace;
    switch( colorSpace ) {
      case GRAY -> result.component1 = Math.max(component1 - d, 0);
      case RGB -> {
        result.component1 = Math.max(component1 - d, 0);
        result.component2 = Math.max(component2 - d, 0);
        result.component3 = Math.max(component3 - d, 0);
      }
      case CMYK -> {
        result.component1 = Math.max(component1 - d, 0);
        result.component2 = Math.max(component2 - d, 0);
        result.component3 = Math.max(component3 - d, 0);
        result.component4 = Math.max(component4 - d, 0);
      }
      case TRANSPARENT -> {
        // Subtracting from transparent is treated as subtracting from RGB
        // all-ones.
        result.colorSpace = ColorSpace.RGB;
        // d 0.25 gives 0.75 in each channel.
        result.component1 = Math.max(1 - d, 0);
        result.component2 = Math.max(1 - d, 0);
        result.component3 = Math.max(1 - d, 0);
      }
      default -> throw Check.notReachedError();
    }
    return result;
  }

  /**
   * d is not checked and nothing is clamped: d 0 gives Infinity for positive components and NaN
   * for zero ones.
   */
  public DeviceColor divide(float d) {
    var result = new DeviceColor();
    result.colorSpace = colorSpace;
    switch( colorSpace ) {
      case GRAY -> result.component1 = component1 / d;
      case RGB -> {
        result.component1 = component1 / d;
        result.component2 = component2 / d;
        result.component3 = component3 / d;
      }
      case CMYK -> {
        result.component1 = component1 / d;
        result.component2 = component2 / d;
        result.component3 = component3 / d;
        result.component4 = component4 / d;
      }
      case TRANSPARENT -> {
        // Dividing transparent is defined as RGB all-(1/d).
        result.colorSpace = ColorSpace.RGB;
        result.component1 = 1 / d;
        result.component2 = 1 / d;
        result.component3 = 1 / d;
      }
      default -> throw Check.notReachedError();
    }
    return result;
  }

  // ==================================================================
  // EQUALS / HASH
  // ==================================================================

  private static boolean approxEqual(float a, float b) {
    // Strict tolerance of 0.0001; NaN never compares equal, so a colour holding NaN does not equal
    // itself.
    return (a - b < 0.0001F && a - b > -0.0001F);
  }

  @Override
  public boolean equals(Object obj) {
    if( !(obj instanceof DeviceColor that) )
      return false;
    if( colorSpace != that.colorSpace )
      return false;
    // component4 is ignored for RGB, and every TRANSPARENT colour equals every other.
    return switch( colorSpace ) {
      case RGB -> (approxEqual(component1, that.component1) && approxEqual(component2, that.component2)
          && approxEqual(component3, that.component3));
      case CMYK -> (approxEqual(component1, that.component1) && approxEqual(component2, that.component2)
          && approxEqual(component3, that.component3) && approxEqual(component4, that.component4));
      case GRAY -> approxEqual(component1, that.component1);
      case TRANSPARENT -> true;
    };
  }

  /**
   * Hashes the colour space only, because tolerance-based equality cannot be matched by hashing
   * components: 0.50000 and 0.50005 compare equal and must share a hash.
   */
  @Override
  public int hashCode() {
    return colorSpace.hashCode();
  }
}
