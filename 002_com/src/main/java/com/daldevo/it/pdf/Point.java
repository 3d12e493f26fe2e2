/*
 * A path point whose length field is filled by measureTo and holds the measure from it to the
 * following point.
 */
package com.daldevo.it.pdf;

/** A point on the flattened path, with the length to the next point. */
public class Point {

    public float x;
    public float y;
    public float length;

    public Point() {
    }

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
        this.length = 0.0F;
    }

    public boolean measureTo(Point other) {
        length = GeometryUtil.distance(x, y, other.x, other.y);
        // False for a measure at or below 1.0E-14, which PointList treats as coincident points.
        return length > 1.0E-14F;
    }
}
