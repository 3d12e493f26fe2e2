/*
 * Lists LCD filters, each paired with a package-private int code in ftFilter.
 */
package xss.it.freetype;

import static org.lwjgl.util.freetype.FreeType.FT_LCD_FILTER_DEFAULT;
import static org.lwjgl.util.freetype.FreeType.FT_LCD_FILTER_LIGHT;
import static org.lwjgl.util.freetype.FreeType.FT_LCD_FILTER_NONE;

/** The LCD filter used for subpixel rendering. */
public enum LcdFilter {
  /** No LCD filtering. */
  NONE(FT_LCD_FILTER_NONE),
  /** The default filter. */
  DEFAULT(FT_LCD_FILTER_DEFAULT),
  /** The light filter. */
  LIGHT(FT_LCD_FILTER_LIGHT);

  final int ftFilter;

  LcdFilter(int ftFilter) {
    this.ftFilter = ftFilter;
  }
}
