/*
 * Shortens a measured point list by a length taken from its end. Trailing points whose stored
 * segment lengths fit in what is left are removed, and the new last point is then moved back along
 * the last kept segment by the remainder. A length that is zero, negative or NaN, or a list with
 * fewer than two points, leaves the list unchanged.
 */
package com.daldevo.it.pdf;

/**
 * Shortens a point list by a given length, measured back from its end.
 */
public final class PathTrimmer {

    public static void trimTail(PointList pointList, float remaining, int closed) {
        if (!(remaining > 0.0F)) {
            return;
        }

        if (pointList.size() <= 1) {
            return;
        }

        for (int index = pointList.size() - 2; index != 0; index--) {
            float segmentLength = pointList.get(index).length;
            if (segmentLength > remaining) {
                break;
            }
            pointList.removeLast();
            remaining -= segmentLength;
        }

        if (pointList.size() < 2) {
            pointList.clear();
            return;
        }

        int last = pointList.size() - 1;
        Point prev = pointList.get(last - 1);
        Point tail = pointList.get(last);

        // With prev.length 10 and 4 left to trim, ratio is 0.6, so the tail moves to 60% of the
        // way from prev.
        float ratio = (prev.length - remaining) / prev.length;
        float newX = prev.x + (tail.x - prev.x) * ratio;
        float newY = prev.y + (tail.y - prev.y) * ratio;
        tail.x = newX;
        tail.y = newY;

        // Re-measures the shortened segment; if nothing is left of it, the tail is dropped.
        if (!prev.measureTo(tail)) {
            pointList.removeLast();
        }

        pointList.closeLoop(closed != 0);
    }
}
