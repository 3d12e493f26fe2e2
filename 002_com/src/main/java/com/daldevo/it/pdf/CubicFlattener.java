/*
 * Flattens one cubic curve into a stored point list by repeated midpoint subdivision, then hands
 * the points out one per next call. setCurve clears the list and adds the start point, the
 * subdivision points in curve order, and the end point. rewind only resets the cursor, so the same
 * list replays. next returns 1 for the first point, 2 for each later one, and 0 once the list is
 * used up.
 */
package com.daldevo.it.pdf;

public final class CubicFlattener implements PathCursor {

    /**
     * Calls deeper than 16 return at once, so depth 16 is the last level that can add a point.
     */
    private static final int MAX_DEPTH = 16;

    private float angleTolerance;
    private float distanceTolerance;
    private final ElementList<FlaggedPoint> points = new ElementList<>();
    private int cursor;

    public void setCurve(float c0, float c1, float c2, float c3,
                         float c4, float c5, float c6, float c7) {
        points.clear();
        angleTolerance = 0.25f;
        distanceTolerance = 4.0f;
        addCurve(c0, c1, c2, c3, c4, c5, c6, c7);
        cursor = 0;
    }

    @Override
    public void rewind(int pathId) {
        // Rewinds so the same points are replayed; pathId is not used.
        cursor = 0;
    }

    @Override
    public int next(float[] out) {
        if (cursor >= points.size()) return 0;
        FlaggedPoint pt = points.get(cursor++);
        out[0] = pt.x;
        out[1] = pt.y;
        // cursor was already advanced, so 1 here means the point just returned was the first.
        return (cursor == 1) ? 1 : 2;
    }

    private void addCurve(float c0, float c1, float c2, float c3,
                          float c4, float c5, float c6, float c7) {
        points.add(new FlaggedPoint(c0, c1, 0));
        subdivide(c0, c1, c2, c3, c4, c5, c6, c7, 0);
        points.add(new FlaggedPoint(c6, c7, 0));
    }

    // Splits the curve at its midpoint until each piece is flat enough to emit as one point.
    private void subdivide(float x1, float y1, float x2, float y2,
                           float x3, float y3, float x4, float y4, int depth) {
        if (depth > MAX_DEPTH) return;

        float x12 = (x1 + x2) / 2f, y12 = (y1 + y2) / 2f;
        float x23 = (x2 + x3) / 2f, y23 = (y2 + y3) / 2f;
        float x34 = (x3 + x4) / 2f, y34 = (y3 + y4) / 2f;
        float x123 = (x12 + x23) / 2f, y123 = (y12 + y23) / 2f;
        float x234 = (x23 + x34) / 2f, y234 = (y23 + y34) / 2f;
        float x1234 = (x123 + x234) / 2f, y1234 = (y123 + y234) / 2f;

        float dx = x4 - x1;
        float dy = y4 - y1;
        // Each d is the cross product of the chord with an inner control point's offset from the
        // end, that is, the point's distance from the chord line times the chord length.
        float d2 = Math.abs((x2 - x4) * dy - (y2 - y4) * dx);
        float d3 = Math.abs((x3 - x4) * dy - (y3 - y4) * dx);

        int bits = (d2 > 1e-30f ? 2 : 0) + (d3 > 1e-30f ? 1 : 0);
        switch (bits) {
            case 0 -> {
                // Both inner points lie on the chord line, so flatness is judged by summed second
                // differences; evenly spaced (0,0),(1,0),(2,0),(3,0) give 0 and emit the midpoint
                // (1.5,0).
                float k = Math.abs(x1 + x3 - x2 - x2) + Math.abs(y1 + y3 - y2 - y2)
                        + Math.abs(x2 + x4 - x3 - x3) + Math.abs(y2 + y4 - y3 - y3);
                if (k <= distanceTolerance) {
                    points.add(new FlaggedPoint(x1234, y1234, 128));
                    return;
                }
            }
            case 1 -> {
                if (d3 * d3 <= angleTolerance * (dx * dx + dy * dy)) {
                    points.add(new FlaggedPoint(x23, y23, 128));
                    return;
                }
            }
            case 2 -> {
                if (d2 * d2 <= angleTolerance * (dx * dx + dy * dy)) {
                    points.add(new FlaggedPoint(x23, y23, 128));
                    return;
                }
            }
            case 3 -> {
                // With angleTolerance 0.25 the point is kept when the inner points' summed
                // distances from the chord are at most 0.5; chord (0,0)-(10,0) with inner points
                // (3,0.2) and (7,0.2) gives 16 ≤ 25 and emits (5,0.2), the midpoint of the inner
                // control points.
                if ((d2 + d3) * (d2 + d3) <= angleTolerance * (dx * dx + dy * dy)) {
                    points.add(new FlaggedPoint(x23, y23, 128));
                    return;
                }
            }
        }

        subdivide(x1, y1, x12, y12, x123, y123, x1234, y1234, depth + 1);
        subdivide(x1234, y1234, x234, y234, x34, y34, x4, y4, depth + 1);
    }
}
