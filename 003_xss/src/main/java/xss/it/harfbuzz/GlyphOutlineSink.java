/*
 * Callback contract for walking a glyph outline, one call per segment: move, line, quadratic or
 * cubic curve, then close.
 */
package xss.it.harfbuzz;

/**
 * Receives a glyph's outline as a sequence of path segments.
 */
public interface GlyphOutlineSink {

    void moveTo(float toX, float toY);

    void lineTo(float toX, float toY);

    void quadTo(float controlX, float controlY, float toX, float toY);

    void cubicTo(float control1X, float control1Y, float control2X, float control2Y, float toX, float toY);

    void closePath();
}
