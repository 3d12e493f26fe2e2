package com.daldevo.it.pdf;

/**
 * Maps single coordinates through a matrix, returning NaN for a null matrix or
 * a NaN coordinate.
 */
final class TransformMath {

    /**
     * Treated as rotated when the off-diagonal magnitudes outweigh the diagonal ones: [0 1 -1 0]
     * gives 0 < 2.
     */
    static boolean isRotated90(Matrix m) {
        return m != null && Math.abs(m.getScaleX()) + Math.abs(m.getScaleY())
                < Math.abs(m.getSkewY()) + Math.abs(m.getSkewX());
    }

    /** X of a point under the matrix, NaN on a null matrix or NaN coordinate. */
    static float transformX(Matrix m, float x, float y) {
        if (m == null) {
            return Float.NaN;
        }
        if (isRotated90(m)) {
            // When rotated, x is derived from y through skewX alone; the scale term is dropped.
            return Float.isNaN(y) ? Float.NaN : m.getSkewX() * y + m.getTranslateX();
        }
        return Float.isNaN(x) ? Float.NaN : m.getScaleX() * x + m.getTranslateX();
    }

    /** Y of a point under the matrix, NaN on a null matrix or NaN coordinate. */
    static float transformY(Matrix m, float x, float y) {
        if (m == null) {
            return Float.NaN;
        }
        if (isRotated90(m)) {
            // When rotated, y is derived from x through skewY alone.
            return Float.isNaN(x) ? Float.NaN : m.getSkewY() * x + m.getTranslateY();
        }
        return Float.isNaN(y) ? Float.NaN : m.getScaleY() * y + m.getTranslateY();
    }
}
