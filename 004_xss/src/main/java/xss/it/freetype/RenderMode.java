/*
 * Lists rendering modes, each holding a package-private int code in ftMode.
 */
package xss.it.freetype;

import static org.lwjgl.util.freetype.FreeType.FT_RENDER_MODE_LCD;
import static org.lwjgl.util.freetype.FreeType.FT_RENDER_MODE_LCD_V;
import static org.lwjgl.util.freetype.FreeType.FT_RENDER_MODE_LIGHT;
import static org.lwjgl.util.freetype.FreeType.FT_RENDER_MODE_MONO;
import static org.lwjgl.util.freetype.FreeType.FT_RENDER_MODE_NORMAL;

/** The rendering mode of a rasterized glyph. */
public enum RenderMode {
  /** Normal rendering. */
  NORMAL(FT_RENDER_MODE_NORMAL),
  /** Light rendering. */
  LIGHT(FT_RENDER_MODE_LIGHT),
  /** Monochrome rendering. */
  MONO(FT_RENDER_MODE_MONO),
  /** Subpixel rendering, horizontal. */
  LCD(FT_RENDER_MODE_LCD),
  /** Subpixel rendering, vertical. */
  LCD_V(FT_RENDER_MODE_LCD_V);

  /**
   * Set once per constant in the constructor.
   */
  final int ftMode;

  RenderMode(int ftMode) {
    this.ftMode = ftMode;
  }
}
