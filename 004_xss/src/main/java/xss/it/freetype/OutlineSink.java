package xss.it.freetype;

/** A listener for glyph outline segments. */
public interface OutlineSink {

  /** Starts a new contour at the given point. */
  void moveTo(int x, int y);

  /** Draws a line to the given point. */
  void lineTo(int x, int y);

  /** Draws a conic segment through a control point to the given end point. */
  void conicTo(int cx, int cy, int x, int y);

  /** Draws a cubic segment through two control points to the given end point. */
  void cubicTo(int cx1, int cy1, int cx2, int cy2, int x, int y);
}
