package com.daldevo.it.pdf;

import static java.lang.Math.abs;
import static java.lang.Math.cos;
import static java.lang.Math.hypot;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.sin;

import java.util.Objects;

/**
 * A 2D affine transformation, stored as the six values {@code a, b, c, d, e, f} of a row-vector
 * matrix
 *
 * <pre>
 *     [ a b 0 ]
 *     [ c d 0 ]
 *     [ e f 1 ]
 * </pre>
 *
 * Points are represented as row vectors ({@code [x y 1]}) and multiplied on the left of the
 * matrix, so to apply matrix {@code A} first then {@code B}, use {@code A.multiply(B)}.
 *
 * <p>Instances are immutable; every transformation returns a new matrix.
 */
public final class Matrix {

    /** The identity transform. */
    public static final Matrix IDENTITY = new Matrix(1, 0, 0, 1, 0, 0);

    /**
     * Fields follow constructor order a, b, c, d, e, f; skewY is b and skewX is c.
     */
    private final float scaleX;
    private final float skewY;
    private final float skewX;
    private final float scaleY;
    private final float translateX;
    private final float translateY;

    /**
     * Creates a matrix from its six components:
     *
     * <pre>
     *     [ scaleX skewY    0 ]
     *     [ skewX scaleY    0 ]
     *     [    tx     ty    1 ]
     * </pre>
     */
    public Matrix(float scaleX, float skewY, float skewX, float scaleY, float translateX, float translateY) {
        this.scaleX = scaleX;
        this.skewY = skewY;
        this.skewX = skewX;
        this.scaleY = scaleY;
        this.translateX = translateX;
        this.translateY = translateY;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getSkewY() {
        return skewY;
    }

    public float getSkewX() {
        return skewX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public float getTranslateX() {
        return translateX;
    }

    public float getTranslateY() {
        return translateY;
    }

    /** True when this equals {@link #IDENTITY}. */
    public boolean isIdentity() {
        // Exact float comparison, so a product that only rounds to identity is not identity.
        return this.equals(IDENTITY);
    }

    /** Returns {@code this × right} — i.e. {@code this} applied first, then {@code right}. */
    public Matrix multiply(Matrix right) {
        Objects.requireNonNull(right, "right");
        // Row-vector order: this matrix's translation passes through right's linear part before
        // right's translation is added. For example, translate(1,0) multiplied by scale 2 gives e
        // = 2.
        float t0 = scaleX * right.scaleX + skewY * right.skewX;
        float t1 = scaleX * right.skewY + skewY * right.scaleY;
        float t2 = skewX * right.scaleX + scaleY * right.skewX;
        float t3 = skewX * right.skewY + scaleY * right.scaleY;
        float t4 = translateX * right.scaleX + translateY * right.skewX + right.translateX;
        float t5 = translateX * right.skewY + translateY * right.scaleY + right.translateY;
        return new Matrix(t0, t1, t2, t3, t4, t5);
    }

    /** Inverse of this matrix, or {@link #IDENTITY} when the transform is degenerate. */
    public Matrix invert() {
        float det = scaleX * scaleY - skewY * skewX;
        // Only an exact zero determinant counts as singular and yields IDENTITY instead of an
        // exception. Near-singular matrices give very large entries.
        if (abs(det) == 0.0f) {
            return IDENTITY;
        }
        float newScaleX = scaleY / det;
        float newSkewY = skewY / -det;
        float newSkewX = skewX / -det;
        float newScaleY = scaleX / det;
        // For (2,0,0,2,4,0), det is 4, so a becomes 0.5 and e becomes -2, undoing x' = 2x + 4.
        float newTranslateX = (skewX * translateY - scaleY * translateX) / det;
        float newTranslateY = (scaleX * translateY - skewY * translateX) / -det;
        return new Matrix(newScaleX, newSkewY, newSkewX,
                newScaleY, newTranslateX, newTranslateY);
    }

    /** {@code this} with {@code dx}/{@code dy} added to the translation. */
    public Matrix translate(float dx, float dy) {
        // The shift is added after the linear part, so it applies in output space after the
        // existing transform.
        return new Matrix(scaleX, skewY, skewX, scaleY, translateX + dx, translateY + dy);
    }

    /** {@code this} followed by scaling by {@code sx}/{@code sy} about the origin. */
    public Matrix scale(float sx, float sy) {
        // Translation is scaled too: (1,0,0,1,3,0).scale(2,2) moves e to 6.
        return new Matrix(scaleX * sx, skewY * sy, skewX * sx, scaleY * sy, translateX * sx, translateY * sy);
    }

    /** {@code this} followed by a counter-clockwise rotation of {@code angleRadians} about the origin. */
    public Matrix rotate(float angleRadians) {
        float cos = (float) cos(angleRadians);
        float sin = (float) sin(angleRadians);
        // With row vectors, (cos, sin, -sin, cos) maps (1,0) to (cos, sin).
        Matrix delta = new Matrix(cos, sin, -sin, cos, 0, 0);
        return this.multiply(delta);
    }

    /** The transform that maps {@code src} onto {@code dest} (which may imply a flip or non-uniform scale). */
    public static Matrix rectToRect(FloatRect2 dest, FloatRect2 src) {
        Objects.requireNonNull(dest, "dest");
        Objects.requireNonNull(src, "src");
        // A source side narrower than 0.001 gets factor 1 rather than a division by near zero.
        final float reciprocalEpsilon = 0.001f;
        float horizontalFactor =
                abs(src.getLeft() - src.getRight()) < reciprocalEpsilon
                        ? 1.0f
                        : (dest.getLeft() - dest.getRight()) / (src.getLeft() - src.getRight());
        float verticalFactor =
                abs(src.getBottom() - src.getTop()) < reciprocalEpsilon
                        ? 1.0f
                        : (dest.getBottom() - dest.getTop()) / (src.getBottom() - src.getTop());
        // Aligns src left and bottom with dest: src x 0-10 onto dest 5-25 gives factor 2 and
        // offset 5.
        float horizontalOffset = dest.getLeft() - src.getLeft() * horizontalFactor;
        float verticalOffset = dest.getBottom() - src.getBottom() * verticalFactor;
        return new Matrix(horizontalFactor, 0, 0, verticalFactor,
                horizontalOffset, verticalOffset);
    }

    /** Length of the transformed unit X vector. */
    public float xAxisLength() {
        // Axis-aligned cases skip hypot and return the absolute value.
        if (skewY == 0.0f) {
            return scaleX > 0.0f ? scaleX : -scaleX;
        }
        if (scaleX == 0.0f) {
            return skewY > 0.0f ? skewY : -skewY;
        }
        return (float) hypot(scaleX, skewY);
    }

    /** Length of the transformed unit Y vector. */
    public float yAxisLength() {
        if (skewX == 0.0f) {
            return scaleY > 0.0f ? scaleY : -scaleY;
        }
        if (scaleY == 0.0f) {
            return skewX > 0.0f ? skewX : -skewX;
        }
        return (float) hypot(skewX, scaleY);
    }

    /**
     * scaleX 3, skewY 4 and length 2 give hypot(6, 8) = 10.
     */
    public float scaledXLength(float length) {
        return (float) hypot(scaleX * length, skewY * length);
    }

    /**
     * Averages both axis lengths: axis lengths 2 and 4 map length 3 to 9.
     */
    public float averageScaledLength(float length) {
        float sum = xAxisLength() + yAxisLength();
        return length * sum / 2.0f;
    }

    /** Transforms {@code p} by this matrix ({@code p × M}). */
    public PointF transformPoint(PointF p) {
        Objects.requireNonNull(p, "point");
        // x' = a*x + c*y + e and y' = b*x + d*y + f.
        return new PointF(scaleX * p.getX() + skewX * p.getY() + translateX,
                skewY * p.getX() + scaleY * p.getY() + translateY);
    }

    /** The axis-aligned bounding box of {@code rect} after transformation by this matrix ({@code r × M}). */
    public FloatRect2 transformRect(FloatRect2 rect) {
        Objects.requireNonNull(rect, "rect");
        // All four corners are needed because rotation or skew can move any corner to an extreme.
        // The min/max result is always normalized.
        PointF p1 = transformPoint(new PointF(rect.getLeft(), rect.getTop()));
        PointF p2 = transformPoint(new PointF(rect.getLeft(), rect.getBottom()));
        PointF p3 = transformPoint(new PointF(rect.getRight(), rect.getTop()));
        PointF p4 = transformPoint(new PointF(rect.getRight(), rect.getBottom()));
        float minX = min(min(p1.getX(), p2.getX()), min(p3.getX(), p4.getX()));
        float maxX = max(max(p1.getX(), p2.getX()), max(p3.getX(), p4.getX()));
        float minY = min(min(p1.getY(), p2.getY()), min(p3.getY(), p4.getY()));
        float maxY = max(max(p1.getY(), p2.getY()), max(p3.getY(), p4.getY()));
        return new FloatRect2(minX, minY, maxX, maxY);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return other instanceof Matrix that
                && PointF.floatsEqual(this.scaleX, that.scaleX)
                && PointF.floatsEqual(this.skewY, that.skewY)
                && PointF.floatsEqual(this.skewX, that.skewX)
                && PointF.floatsEqual(this.scaleY, that.scaleY)
                && PointF.floatsEqual(this.translateX, that.translateX)
                && PointF.floatsEqual(this.translateY, that.translateY);
    }

    @Override
    public int hashCode() {
        int result = PointF.floatHashCode(scaleX);
        result = 31 * result + PointF.floatHashCode(skewY);
        result = 31 * result + PointF.floatHashCode(skewX);
        result = 31 * result + PointF.floatHashCode(scaleY);
        result = 31 * result + PointF.floatHashCode(translateX);
        result = 31 * result + PointF.floatHashCode(translateY);
        return result;
    }

    @Override
    public String toString() {
        return "CfxMatrix[" + scaleX + ", " + skewY + ", " + skewX
                + ", " + scaleY + ", " + translateX + ", " + translateY + "]";
    }
}
