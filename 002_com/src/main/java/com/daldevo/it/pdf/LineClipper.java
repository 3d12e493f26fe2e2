/*
 * Static helpers for clipping integer segments to a ClipRect. outCode sets one bit per side the
 * point lies beyond, so 0 means inside or on the border. clipSegment works with parameters t along
 * the segment, 0 at the first point and 1 at the second, for each axis's near and far edges. It
 * writes up to three points into outX and outY, so each array must hold three.
 */
package com.daldevo.it.pdf;

public final class LineClipper {

    // Outcode bits: 1 right, 2 above, 4 left, 8 below.
    public static int outCode(int x, int y, ClipRect r) {
        int code = 0;
        if (x > r.maxX) code |= 1;
        if (y > r.maxY) code |= 2;
        if (x < r.minX) code |= 4;
        if (y < r.minY) code |= 8;
        return code;
    }

    // Clips the segment against r by its entry and exit parameters; writes the kept points to
    // outX/outY and returns how many were written.
    public static int clipSegment(int x1, int y1, int x2, int y2,
                                  ClipRect r, int[] outX, int[] outY) {
        float x1f = (float) x1, y1f = (float) y1;
        float x2f = (float) x2, y2f = (float) y2;

        float dx = x2f - x1f;
        if (!Float.isFinite(dx)) return 0;
        float dy = y2f - y1f;
        if (!Float.isFinite(dy)) return 0;
        // A zero dx becomes a tiny signed value, so the divisions give huge t values instead of
        // 0/0.
        if (dx == 0f) dx = x1 > r.minX ? -1e-30f : 1e-30f;

        float t0x, t1x;
        float nearMx, farMx;
        if (dx > 0) { nearMx = r.minX; farMx = r.maxX; }
        else        { nearMx = r.maxX; farMx = r.minX; }
        t0x = (nearMx - x1f) / dx;
        t1x = (farMx - x1f) / dx;

        if (dy == 0f) dy = y1 > r.minY ? -1e-30f : 1e-30f;
        float t0y, t1y, nearY, farY;
        if (dy > 0) { nearY = r.minY; farY = r.maxY; }
        else        { nearY = r.maxY; farY = r.minY; }
        t0y = (nearY - y1f) / dy;
        t1y = (farY - y1f) / dy;

        float tEntry, tExit;
        // tEntry takes the smaller near-edge parameter and tExit the larger.
        if (t0x < t0y) { tEntry = t0x; tExit = t0y; }
        else           { tEntry = t0y; tExit = t0x; }

        if (tEntry > 1f) return 0;

        int n = 0;
        if (0f < tEntry) {
            outX[n] = (int) nearMx;
            outY[n] = (int) nearY;
            n++;
        }
        if (tExit > 1f) return n;

        float tNear;
        if (t1x < t1y) { tNear = t1x; }
        else           { tNear = t1y; }

        if (tExit <= 0f && tNear <= 0f) return n;
        if (tExit > tNear) {
            // The segment misses the rectangle: keep the corner it passes.
            if (t0x > t0y) {
                outX[n] = (int) nearMx;
                outY[n] = (int) farY;
            } else {
                outX[n] = (int) farMx;
                outY[n] = (int) nearY;
            }
            n++;
            return n;
        }

        // Example: with the rectangle 0..10 on both axes and segment (-5,5) to (5,5), t0x is 0.5
        // and tNear is 1.5, so this writes (0,5) and the branch below writes the end point (5,5).
        if (tExit > 0f) {
            if (t0x > t0y) {
                outX[n] = (int) nearMx;
                outY[n] = (int) (y1f + dy * t0x);
            } else {
                outX[n] = (int) (x1f + dx * t0y);
                outY[n] = (int) nearY;
            }
            n++;
        }
        if (tNear < 1f) {
            if (t1x < t1y) {
                outX[n] = (int) farMx;
                outY[n] = (int) (y1f + dy * t1x);
            } else {
                outX[n] = (int) (x1f + dx * t1y);
                outY[n] = (int) farY;
            }
        } else {
            outX[n] = x2;
            outY[n] = y2;
        }
        n++;
        return n;
    }
}
