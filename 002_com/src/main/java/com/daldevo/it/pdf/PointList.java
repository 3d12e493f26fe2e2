/*
 * Stores path points and keeps the length of each point to the next one measured. It drops a point
 * that coincides with the one before it. Measuring happens lazily: a pair is checked only when a
 * later point arrives or when closeLoop runs.
 */
package com.daldevo.it.pdf;

/** A growable point sequence that removes consecutive coincident points. */
public final class PointList {

    private final ElementList<Point> points;

    public PointList() {
        this.points = new ElementList<>();
    }

    /**
     * Measures the current last pair first; if those two coincide, the last point is replaced by
     * the new one.
     */
    public void append(Point point) {
        if (points.size() > 1
            && !points.get(points.size() - 2).measureTo(points.get(points.size() - 1))) {
            points.removeLast();
        }
        points.add(point);
    }

    /** Drops the last point, then appends the given one. */
    public void restartWith(Point point) {
        points.removeLast();
        append(point);
    }

    /**
     * Call before replaying; it ensures every stored length is measured and no trailing pair
     * coincides.
     */
    public void closeLoop(boolean closed) {
        while (points.size() > 1
            && !points.get(points.size() - 2).measureTo(points.get(points.size() - 1))) {
            // Removes the last point and then restartWith removes the one before it, so of two
            // coincident points the later one is kept.
            Point last = points.get(points.size() - 1);
            points.removeLast();
            restartWith(last);
        }

        // For a closed path, trailing points that coincide with point 0 are removed, and the last
        // point's length becomes the closing segment's length.
        if (closed) {
            while (points.size() > 1 && !points.get(points.size() - 1).measureTo(points.get(0))) {
                points.removeLast();
            }
        }
    }

    public void clear() {
        points.clear();
    }

    public void removeLast() {
        points.removeLast();
    }

    public int size() {
        return points.size();
    }

    public Point get(int i) {
        return points.get(i);
    }

    public Point peekBack(int i) {
        return points.peekBack(i);
    }

    public Point peekForward(int i) {
        return points.peekForward(i);
    }

    public Point peekOpposite(int i) {
        return points.peekOpposite(i);
    }
}
