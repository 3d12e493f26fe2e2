package xss.it.pdf.geom;

import xss.it.pdf.exceptions.PdfArgumentException;

/**
 * A shading: a gradient whose colors are given by a {@link PdfFunction}.
 *
 * <p>{@link #axial axial} gives a linear gradient; {@link Radial} a gradient
 * between two circles; {@link FunctionBased} fills a domain with the colors of
 * a two-input function.</p>
 */
public sealed interface PdfShading
        permits PdfShading.Axial, PdfShading.Radial, PdfShading.FunctionBased {

    /**
     * An axial (linear) shading: a gradient along the line from {@code (x0, y0)}
     * to {@code (x1, y1)}.
     *
     * @param x0          start point x, page points
     * @param y0          start point y, page points
     * @param x1          end point x, page points
     * @param y1          end point y, page points
     * @param function    color for parameter {@code t}, 0 at the start, 1 at the end
     * @param extendStart {@code true} to paint the start color before the line
     * @param extendEnd   {@code true} to paint the end color after the line
     */
    record Axial(float x0, float y0, float x1, float y1, PdfFunction function,
                 boolean extendStart, boolean extendEnd) implements PdfShading {

        /**
         * This compact constructor runs for direct construction and for axial(), so both paths get
         * the same checks. Finiteness is checked before the function.
         */
        public Axial {
            GeometryChecks.requireFinite(x0, y0, x1, y1);
            if (function == null) {
                throw new PdfArgumentException("function must not be null");
            }
        }
    }

    /**
     * A radial shading: a gradient from the circle at {@code (x0, y0, r0)} to
     * the circle at {@code (x1, y1, r1)}.
     *
     * @param x0          start-circle center x, page points
     * @param y0          start-circle center y, page points
     * @param r0          start-circle radius, page points
     * @param x1          end-circle center x, page points
     * @param y1          end-circle center y, page points
     * @param r1          end-circle radius, page points
     * @param function    color for parameter {@code t}
     * @param extendStart {@code true} to paint the start color inside the start circle
     * @param extendEnd   {@code true} to paint the end color outside the end circle
     */
    record Radial(float x0, float y0, float r0, float x1, float y1, float r1,
                  PdfFunction function, boolean extendStart, boolean extendEnd) implements PdfShading {

        public Radial {
            // Finiteness must come before the sign check: NaN < 0f is false, so a NaN radius would
            // otherwise get through.
            GeometryChecks.requireFinite(x0, y0, r0, x1, y1, r1);
            // A radius of exactly zero is accepted, giving a circle reduced to a point.
            if (r0 < 0f || r1 < 0f) {
                throw new PdfArgumentException("radii must not be negative: " + r0 + ", " + r1);
            }
            if (function == null) {
                throw new PdfArgumentException("function must not be null");
            }
        }
    }

    /**
     * A function-based shading: paints every point of its domain by calling
     * the function with the point's coordinates.
     *
     * @param xMin     domain x minimum
     * @param xMax     domain x maximum
     * @param yMin     domain y minimum
     * @param yMax     domain y maximum
     * @param function color for the point {@code (x, y)}
     */
    record FunctionBased(float xMin, float xMax, float yMin, float yMax,
                         PdfFunction function) implements PdfShading {

        public FunctionBased {
            GeometryChecks.requireFinite(xMin, xMax, yMin, yMax);
            // The comparison is strict, so equal bounds (a zero-width or zero-height domain) are
            // rejected along with reversed bounds.
            if (xMin >= xMax || yMin >= yMax) {
                throw new PdfArgumentException("the domain must not be empty");
            }
            if (function == null) {
                throw new PdfArgumentException("function must not be null");
            }
        }
    }

    /**
     * A linear (axial) shading between two points.
     *
     * @param x0          start point x, page points
     * @param y0          start point y, page points
     * @param x1          end point x, page points
     * @param y1          end point y, page points
     * @param function    color for parameter {@code t}, 0 at the start, 1 at the end
     * @param extendStart {@code true} to paint the start color before the line
     * @param extendEnd   {@code true} to paint the end color after the line
     * @return the shading
     */
    static PdfShading axial(float x0, float y0, float x1, float y1,
                            PdfFunction function, boolean extendStart, boolean extendEnd) {
        // The return type is PdfShading, not Axial. Radial and FunctionBased have no factory here
        // and are built through their record constructors.
        return new Axial(x0, y0, x1, y1, function, extendStart, extendEnd);
    }
}
