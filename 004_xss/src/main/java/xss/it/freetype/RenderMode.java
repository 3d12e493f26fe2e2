/*
 * Lists rendering modes, each holding a package-private int code in ftMode.
 */
package xss.it.freetype;

/** The rendering mode of a rasterized glyph. */
public enum RenderMode {
  /** Normal rendering. */
  NORMAL(0),
  /** Light rendering. */
  LIGHT(1),
  /** Monochrome rendering. */
  MONO(2),
  /** Subpixel rendering, horizontal. */
  LCD(3),
  /** Subpixel rendering, vertical. */
  LCD_V(4);

  /**
   * Set once per constant in the constructor.
   */
  final int ftMode;

  RenderMode(int ftMode) {
    this.ftMode = ftMode;
  }
}
