/*
 * Lists LCD filters, each paired with a package-private int code in ftFilter.
 */
package xss.it.freetype;

/** The LCD filter used for subpixel rendering. */
public enum LcdFilter {
  /** No LCD filtering. */
  NONE(0),
  /** The default filter. */
  DEFAULT(1),
  /** The light filter. */
  LIGHT(2);

  final int ftFilter;

  LcdFilter(int ftFilter) {
    this.ftFilter = ftFilter;
  }
}
