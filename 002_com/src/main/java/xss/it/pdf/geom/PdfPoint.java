package xss.it.pdf.geom;

/**
 * An immutable point in PDF space, in points.
 *
 * @param x horizontal position in points
 * @param y vertical position in points
 */
public record PdfPoint(float x, float y) {
}
