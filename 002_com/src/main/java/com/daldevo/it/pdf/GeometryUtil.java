package com.daldevo.it.pdf;

/**
 * Pure 2D geometry helpers.
 */
public final class GeometryUtil {

    /**
     * Returns twice the signed area of the triangle (ax,ay)-(bx,by)-(cx,cy);
     * its sign gives the orientation of the turn at (bx,by).
     */
    public static float orientation(
            float ax,
            float ay,
            float bx,
            float by,
            float cx,
            float cy) {
        // Zero when the three points are collinear. The sign flips when the turn direction
        // reverses.
        return (cx - bx) * (by - ay) - (cy - by) * (bx - ax);
    }

    /**
     * Returns the Euclidean distance between two points.
     */
    public static float distance(float ax, float ay, float bx, float by) {
        float dx = bx - ax;
        float dy = by - ay;
        return Numbers.hypot(dx, dy);
    }

    /**
     * Intersects the lines through p1-p2 and p3-p4.
     *
     * @param out receives the intersection point {x, y}
     * @return true if intersection is found, false if lines are parallel
     */
    public static boolean intersectLines(
            float x1,
            float y1,
            float x2,
            float y2,
            float x3,
            float y3,
            float x4,
            float y4,
            float[] out) {
        // a1 / a2 is the parameter along p1-p2 at which the lines meet.
        float a1 = (y1 - y3) * (x4 - x3) - (x1 - x3) * (y4 - y3);
        float a2 = (x2 - x1) * (y4 - y3) - (y2 - y1) * (x4 - x3);
        // Lines are treated as infinite, so true is returned even when the point lies outside both
        // segments.
        if (Math.abs(a2) < 1E-30f) {
            return false;
        }

        out[0] = x1 + (x2 - x1) * a1 / a2;
        out[1] = y1 + (y2 - y1) * a1 / a2;
        return true;
    }
}
