package com.daldevo.it.pdf;

import static java.lang.Math.max;
import static java.lang.Math.min;

import java.util.Objects;

/**
 * An immutable axis-aligned rectangle backed by floats. Edges are stored per-dimension-min
 * as {@code left/bottom} and per-dimension-max as {@code right/top}.
 *
 * <p>Rectangles may have negative width/height if created directly (an
 * "invalid" rect). Use {@link #normalize()} to fix that.
 */
public final class FloatRect2 {

    private final float left;
    private final float bottom;
    private final float right;
    private final float top;

    /** The empty rectangle. */
    public static final FloatRect2 EMPTY = new FloatRect2(0.0f, 0.0f, 0.0f, 0.0f);

    /** Creates from min/max coordinates. No normalization is performed. */
    public FloatRect2(float left, float bottom, float right, float top) {
        this.left = left;
        this.bottom = bottom;
        this.right = right;
        this.top = top;
    }

    /** Creates a float rect from an integer {@link Rect}. */
    public static FloatRect2 fromIntRect(Rect rect) {
        Objects.requireNonNull(rect, "rect");
        return new FloatRect2(rect.getLeft(), rect.getTop(), rect.getRight(), rect.getBottom());
    }

    /** Creates a rectangle enclosing all {@code points}. An empty array yields {@link #EMPTY}. */
    public static FloatRect2 boundingBoxOf(PointF[] points) {
        Objects.requireNonNull(points, "points");
        if (points.length == 0) {
            return FloatRect2.EMPTY;
        }
        // Seeding from the first point turns a single point into a zero-size rect at that point,
        // e.g. (3, 4) gives (3, 4)-(3, 4). A null element throws NullPointerException.
        float minX = points[0].getX();
        float maxX = points[0].getX();
        float minY = points[0].getY();
        float maxY = points[0].getY();
        for (int i = 1; i < points.length; i++) {
            PointF p = points[i];
            minX = min(minX, p.getX());
            maxX = max(maxX, p.getX());
            minY = min(minY, p.getY());
            maxY = max(maxY, p.getY());
        }
        return new FloatRect2(minX, minY, maxX, maxY);
    }

    /** Minimum x. */
    public float getLeft() {
        return left;
    }

    /** Minimum y. */
    public float getBottom() {
        return bottom;
    }

    /** Maximum x. */
    public float getRight() {
        return right;
    }

    /** Maximum y. */
    public float getTop() {
        return top;
    }

    /** {@code right - left}; may be negative for an unnormalized rect. */
    public float getWidth() {
        return right - left;
    }

    /** {@code top - bottom}; may be negative for an unnormalized rect. */
    public float getHeight() {
        return top - bottom;
    }

    /** True when width or height is zero or negative — an empty, zero-size, or invalid rect. */
    public boolean isEmpty() {
        // Uses >=, so a zero-width or zero-height rect counts as empty. NaN edges compare false,
        // so a NaN rect is not empty.
        return left >= right || bottom >= top;
    }

    /**
     * Returns an equivalent rectangle with non-negative width and height. For instance, if this
     * rect is (10, 10) - (-5, 20), returns (-5, 10) - (10, 20).
     */
    public FloatRect2 normalize() {
        // Each axis is sorted on its own, so a flip in x leaves y untouched.
        float newLeft = min(left, right);
        float newRight = max(left, right);
        float newBottom = min(bottom, top);
        float newTop = max(bottom, top);
        return new FloatRect2(newLeft, newBottom, newRight, newTop);
    }

    /** Whether {@code p} is inside (borders inclusive). */
    public boolean contains(PointF p) {
        Objects.requireNonNull(p, "point");
        // Normalizing first makes the test independent of the stored edge order. A NaN coordinate
        // always fails.
        FloatRect2 n = this.normalize();
        return p.getX() <= n.right
                && p.getX() >= n.left
                && p.getY() <= n.top
                && p.getY() >= n.bottom;
    }

    /** Whether {@code other} is entirely within this rect (borders inclusive). */
    public boolean containsRect(FloatRect2 other) {
        Objects.requireNonNull(other, "other");
        // Both sides are normalized, so edge order in either input does not matter. An equal rect
        // counts as contained.
        FloatRect2 a = this.normalize();
        FloatRect2 b = other.normalize();
        return b.left >= a.left
                && b.right <= a.right
                && b.bottom >= a.bottom
                && b.top <= a.top;
    }

    /** Intersection of this rect with {@code other}. Empties out on no overlap. */
    public FloatRect2 intersect(FloatRect2 other) {
        Objects.requireNonNull(other, "other");
        FloatRect2 a = this.normalize();
        FloatRect2 b = other.normalize();
        float newLeft = max(a.left, b.left);
        float newBottom = max(a.bottom, b.bottom);
        float newRight = min(a.right, b.right);
        float newTop = min(a.top, b.top);
        // Rects that only touch pass this check and give a zero-width or zero-height rect, not
        // EMPTY. For example, x ranges 0-5 and 5-9 give 5-5.
        if (newLeft > newRight || newBottom > newTop) {
            return EMPTY;
        }
        return new FloatRect2(newLeft, newBottom, newRight, newTop);
    }

    /** The smallest rect containing both this rect and {@code other}. */
    public FloatRect2 union(FloatRect2 other) {
        Objects.requireNonNull(other, "other");
        FloatRect2 a = this.normalize();
        FloatRect2 b = other.normalize();
        // EMPTY is compared like any other rect, so a union with it stretches the result to
        // include the origin.
        return new FloatRect2(
                min(a.left, b.left),
                min(a.bottom, b.bottom),
                max(a.right, b.right),
                max(a.top, b.top));
    }

    /** Returns a rectangle expanded just enough to contain {@code p}. */
    public FloatRect2 includePoint(PointF p) {
        Objects.requireNonNull(p, "point");
        // Unlike union, this does not normalize first, so min and max apply to the edges as
        // stored.
        return new FloatRect2(
                min(left, p.getX()),
                min(bottom, p.getY()),
                max(right, p.getX()),
                max(top, p.getY()));
    }

    /**
     * Expands each edge outward by {@code dx} (left/right) and {@code dy} (bottom/top). To inflate
     * a rect by a size/vector, call {@code inflate(size.getX(), size.getY())}.
     */
    public FloatRect2 inflate(float dx, float dy) {
        return inflate(dx, dy, dx, dy);
    }

    /**
     * Expands each edge of the normalized rect by the indicated amounts; a negative delta shrinks the edge.
     */
    public FloatRect2 inflate(float dxLow, float dyLow, float dxHigh, float dyHigh) {
        // Normalizing first makes positive deltas always grow outward. For example, (0,0)-(10,10)
        // inflated by 2, 1 gives (-2,-1)-(12,11).
        FloatRect2 n = this.normalize();
        return new FloatRect2(
                n.left - dxLow, n.bottom - dyLow, n.right + dxHigh, n.top + dyHigh);
    }

    /** Shrinks each edge inward by {@code dx}/{@code dy}. */
    public FloatRect2 deflate(float dx, float dy) {
        // Deflating by more than half the size inverts the edges: 0-4 deflated by 3 gives left 3,
        // right 1.
        return this.inflate(-dx, -dy, -dx, -dy);
    }

    /** Returns {@link #EMPTY} when this rect is empty; otherwise the deflated rect, normalized. */
    public FloatRect2 shrinkToEmpty(float dx, float dy) {
        // Emptiness is tested before deflating, so an over-deflated rect is normalized rather than
        // replaced, e.g. 0-4 by 3 becomes 1-3.
        if (this.isEmpty()) {
            return EMPTY;
        }
        return this.deflate(dx, dy).normalize();
    }

    /** Moves by {@code dx}/{@code dy}. Call {@code translate(vec.getX(), vec.getY())} to move by a vector. */
    public FloatRect2 translate(float dx, float dy) {
        return new FloatRect2(
                left + dx, bottom + dy, right + dx, top + dy);
    }

    /** Scales every edge by {@code scalar} (relative to the origin, not the center). */
    public FloatRect2 scale(float scalar) {
        // A negative scalar swaps which stored edge is the minimum and leaves an unnormalized
        // rect.
        return new FloatRect2(
                left * scalar, bottom * scalar, right * scalar, top * scalar);
    }

    /** Scales the rect about its center by {@code scalar} (width and height scale equally). */
    public FloatRect2 scaleAboutCenter(float scalar) {
        // (0,0)-(10,4) scaled by 2 about its center (5,2) gives (-5,-2)-(15,6).
        float halfWidth = getWidth() / 2.0f;
        float halfHeight = getHeight() / 2.0f;
        float centerX = (left + right) / 2.0f;
        float centerY = (top + bottom) / 2.0f;
        return new FloatRect2(
                centerX - halfWidth * scalar, centerY - halfHeight * scalar,
                centerX + halfWidth * scalar, centerY + halfHeight * scalar);
    }

    /** The largest centered square that fits in this rect (min(width, height) on a side). */
    public FloatRect2 centeredSquare() {
        float width = getWidth();
        float height = getHeight();
        // Uses the smaller side: 10x4 at the origin gives (3,0)-(7,4).
        float half = width > height ? height / 2.0f : width / 2.0f;
        float centerX = (left + right) / 2.0f;
        float centerY = (top + bottom) / 2.0f;
        return new FloatRect2(centerX - half, centerY - half, centerX + half, centerY + half);
    }

    /** The smallest integer rect containing this rect (edges floored/ceiled), normalized. */
    public Rect roundOut() {
        // (0.5, 1.2)-(3.1, 4.9) rounds out to (0,1)-(4,5).
        int newLeft = truncate(Math.floor(left));
        int newBottom = truncate(Math.ceil(top));
        int newRight = truncate(Math.ceil(right));
        int newTop = truncate(Math.floor(bottom));
        return new Rect(newLeft, newTop, newRight, newBottom).normalized();
    }

    /** Rounds each edge to the nearest integer. */
    public Rect roundToIntRect() {
        // Unlike roundOut, the result is not normalized.
        return new Rect(
                Numbers.roundToInt(left),
                Numbers.roundToInt(top),
                Numbers.roundToInt(right),
                Numbers.roundToInt(bottom));
    }

    /**
     * A plain int cast: values beyond int range saturate to Integer.MIN_VALUE or MAX_VALUE, and
     * NaN becomes 0.
     */
    private static int truncate(double x) {
        return (int) x;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Exact == comparison, so 0.0 equals -0.0, and a NaN edge makes a rect unequal to
        // everything except the same instance.
        return other instanceof FloatRect2 that
                && PointF.floatsEqual(this.left, that.left)
                && PointF.floatsEqual(this.bottom, that.bottom)
                && PointF.floatsEqual(this.right, that.right)
                && PointF.floatsEqual(this.top, that.top);
    }

    @Override
    public int hashCode() {
        // floatHashCode folds -0.0 into 0.0, so rects equal under == hash alike.
        int result = PointF.floatHashCode(left);
        result = 31 * result + PointF.floatHashCode(bottom);
        result = 31 * result + PointF.floatHashCode(right);
        result = 31 * result + PointF.floatHashCode(top);
        return result;
    }

    @Override
    public String toString() {
        return "CfxFloatRect(left=" + left + ", bottom=" + bottom
                + ", right=" + right + ", top=" + top + ")";
    }
}
