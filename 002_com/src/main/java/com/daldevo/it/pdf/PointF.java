package com.daldevo.it.pdf;

import java.util.Objects;

/**
 * An immutable 2D point (or vector) with float coordinates.
 *
 * <p>{@link #equals(Object)} compares coordinates with {@code ==}; {@link #hashCode()} treats
 * {@code -0.0} as {@code 0.0}.
 */
public class PointF {
    /** The origin (0, 0). */
    public static final PointF ORIGIN = new PointF(0.0f, 0.0f);

    /**
     * The x and y coordinates.
     */
    private final float x;
    private final float y;

    /** Creates a point at ({@code x}, {@code y}). */
    public PointF(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /** The x coordinate. */
    public final float getX() {
        return x;
    }

    /** The y coordinate. */
    public final float getY() {
        return y;
    }

    /** Componentwise sum: the point translated by {@code other}. */
    public PointF add(PointF other) {
        Objects.requireNonNull(other, "other");
        return new PointF(this.x + other.x, this.y + other.y);
    }

    /**
     * Final and based on instanceof PointF, so a VectorF equals a PointF with the same
     * coordinates.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return other instanceof PointF that
                && floatsEqual(this.x, that.x)
                && floatsEqual(this.y, that.y);
    }

    /**
     * Exact ==: 0.0 equals -0.0 and NaN never equals itself. FloatRect2 and Matrix use this too.
     */
    static boolean floatsEqual(float a, float b) {
        return a == b;
    }

    static int floatHashCode(float value) {
        // Folds -0.0 into 0.0 so values equal under == share a hash.
        return Float.hashCode((value == 0.0f) ? 0.0f : value);
    }

    @Override
    public final int hashCode() {
        int result = floatHashCode(x);
        result = 31 * result + floatHashCode(y);
        return result;
    }

    @Override
    public String toString() {
        return "CfxPointF(" + x + ", " + y + ")";
    }
}
