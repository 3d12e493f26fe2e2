package com.daldevo.it.pdf;

import java.util.Objects;

/** An axis-aligned integer rectangle; width() = right - left, height() = bottom - top. */
public final class Rect {

    public static final Rect EMPTY = new Rect(0, 0, 0, 0);

    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    public Rect(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }

    /**
     * This is plain int subtraction and wraps on overflow. Check isValid() first when coordinates
     * may be extreme.
     */
    public int width() {
        return right - left;
    }

    public int height() {
        return bottom - top;
    }

    public int getWidth() {
        return width();
    }

    public int getHeight() {
        return height();
    }

    public int left() {
        return left;
    }

    public int top() {
        return top;
    }

    public int right() {
        return right;
    }

    public int bottom() {
        return bottom;
    }

    /** True when the rectangle encloses nothing (zero/negative width or height). */
    public boolean isEmpty() {
        // This tests the raw coordinates, so a rect with right < left counts as empty even though
        // normalized() would give it area.
        return right <= left || bottom <= top;
    }

    /** Both dimensions are computable without overflowing a signed int. */
    public boolean isValid() {
        // For example, right = Integer.MAX_VALUE with left = -1 is invalid here, while width()
        // would wrap to a negative number.
        return SafeLong.ofSignedInt(right).subtract(left).isValid()
                && SafeLong.ofSignedInt(bottom).subtract(top).isValid();
    }

    /** This rect with min/max swapped per axis; returns {@code this} when already normalized. */
    public Rect normalized() {
        int l = Math.min(left, right);
        int r = Math.max(left, right);
        int t = Math.min(top, bottom);
        int b = Math.max(top, bottom);
        return (l == left && r == right && t == top && b == bottom)
                ? this
                : new Rect(l, t, r, b);
    }

    /** The intersection with another rect, normalized, or {@link #EMPTY} when disjoint. */
    public Rect intersect(Rect other) {
        Objects.requireNonNull(other, "other");
        Rect norm1 = normalized();
        Rect norm2 = other.normalized();

        int new_left = Math.max(norm1.left, norm2.left);
        int new_top = Math.max(norm1.top, norm2.top);
        int new_right = Math.min(norm1.right, norm2.right);
        int new_bottom = Math.min(norm1.bottom, norm2.bottom);
        // The strict > keeps rects that only touch. Sharing an edge, as (0,0,5,5) and (5,0,10,5)
        // do, gives the zero-width (5,0,5,5) rather than EMPTY. Use isEmpty() to test for real
        // overlap.
        if (new_left > new_right || new_top > new_bottom) {
            return EMPTY;
        }
        return new Rect(new_left, new_top, new_right, new_bottom);
    }

    /** Half-open containment: includes the left and top edges, excludes right and bottom. */
    public boolean contains(int x, int y) {
        // Because this uses raw coordinates, a rect that is not normalized contains no point at
        // all.
        return x >= left && x < right && y >= top && y < bottom;
    }

    /** By-value equality. */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        return object instanceof Rect other
                && left == other.left
                && top == other.top
                && right == other.right
                && bottom == other.bottom;
    }

    /** Consistent with {@link #equals}. */
    @Override
    public int hashCode() {
        // Each field is folded in with multiplier 31; int overflow just wraps.
        int result = left;
        result = 31 * result + top;
        result = 31 * result + right;
        result = 31 * result + bottom;
        return result;
    }

    /** Renders the rect, e.g. {@code FxRect(left=1, top=2, right=3, bottom=4)}. */
    @Override
    public String toString() {
        return "FxRect(left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom + ")";
    }
}
