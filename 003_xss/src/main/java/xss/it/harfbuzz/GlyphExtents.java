/*
 * Immutable value holding a glyph's bounding box as four ints, compared and hashed field by field.
 */
package xss.it.harfbuzz;

/**
 * A glyph's extents: the {@code xBearing} and {@code yBearing} of its origin,
 * and its {@code width} and {@code height}.
 */
public final class GlyphExtents {

    private final int xBearing;
    private final int yBearing;
    private final int width;
    private final int height;

    GlyphExtents(int xBearing, int yBearing, int width, int height) {
        this.xBearing = xBearing;
        this.yBearing = yBearing;
        this.width = width;
        this.height = height;
    }

    public int xBearing() {
        return xBearing;
    }

    public int yBearing() {
        return yBearing;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    @Override
    public boolean equals(Object other) {
        // All four fields must match; there is no tolerance, since the values are ints.
        return other instanceof GlyphExtents e
                && xBearing == e.xBearing
                && yBearing == e.yBearing
                && width == e.width
                && height == e.height;
    }

    @Override
    public int hashCode() {
        // Folds the fields in order with 31; e.g. (1, 2, 3, 4) gives ((1*31+2)*31+3)*31+4 = 31810.
        return ((xBearing * 31 + yBearing) * 31 + width) * 31 + height;
    }

    @Override
    public String toString() {
        return "GlyphExtents[xBearing=" + xBearing
                + ", yBearing=" + yBearing
                + ", width=" + width
                + ", height=" + height + "]";
    }
}
