/*
 * Lists hinting targets, each carrying an int flags value readable within the package.
 */
package xss.it.freetype;

/** The hinting target. */
public enum HintTarget {
  /** Normal hinting. */
  NORMAL(0),
  /** Light hinting. */
  LIGHT(1 << 16),
  /** Monochrome hinting. */
  MONO(1 << 17),
  /** Subpixel hinting (horizontal). */
  LCD(3 << 16),
  /** Subpixel hinting (vertical). */
  LCD_V(4 << 16);

  /**
   * Package-private and set once per constant.
   */
  final int flags;

  HintTarget(int flags) {
    this.flags = flags;
  }
}
