/*
 * Holds a 2×2 matrix in 16.16 fixed point; ofFixed stores raw values, while of scales doubles by
 * 65536.
 */
package xss.it.freetype;

/** A 2×2 glyph transform with 16.16 fixed-point coefficients. */
public record GlyphTransform(int xx, int xy, int yx, int yy) {

  /** The identity transform. */
  public static final GlyphTransform IDENTITY = new GlyphTransform(0x10000, 0, 0, 0x10000);

  /** Constructs a transform from 16.16 fixed-point coefficients. */
  public static GlyphTransform ofFixed(int xx, int xy, int yx, int yy) {
    return new GlyphTransform(xx, xy, yx, yy);
  }

  /** Constructs a transform from floating-point coefficients. */
  public static GlyphTransform of(double xx, double xy, double yx, double yy) {
    // Each coefficient is scaled and truncated toward zero, so of(1.5, 0, 0, -0.25) yields xx
    // 0x18000 and yy -0x4000.
    return new GlyphTransform(
        (int) (xx * 0x10000), (int) (xy * 0x10000), (int) (yx * 0x10000), (int) (yy * 0x10000));
  }

}
