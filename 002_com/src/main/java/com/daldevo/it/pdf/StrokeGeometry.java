/*
 * Static geometry that builds stroke outlines as lists of FlaggedPoint, every point added with
 * flag 0. addStrokeSegment computes the half-width normals of the two segments meeting at a corner
 * and picks a branch by the turn's orientation. It then delegates to addJoin or addArc. addJoin
 * tries a miter at the intersection of the offset lines before falling back to a join style, which
 * may call addArc. addCap builds the start cap. addCap and addStrokeSegment clear out first, while
 * addArc and addJoin only append. Normals are applied as (x + nx, y - ny) throughout.
 */
package com.daldevo.it.pdf;

public final class StrokeGeometry {

    // Adds an arc of radius r around (ox, oy) from the start offset to the end offset.
    public static void addArc(ElementList<FlaggedPoint> out,
                              float ox, float oy,
                              float startDx, float startDy,
                              float endDx, float endDy,
                              float r, float tolerance) {
        float startAngle = (float) Math.atan2(startDy, startDx);
        float endAngle = (float) Math.atan2(endDy, endDx);
        // The arc is clockwise when the start angle exceeds the end angle by less than pi,
        // modulo a full turn.
        boolean clockwise = Math.sin(startAngle - endAngle) > 0;
        if (r < 0) r = -r;
        // The step angle is 2·acos(r/(r+0.125/tolerance)); r 10 and tolerance 1 give about 0.31
        // rad, some 20 steps per full turn, and a larger tolerance gives a smaller step.
        float angle = (float) (Math.acos(r / (r + 0.125f / tolerance)) * 2);
        // The end points come straight from the offsets, so the arc starts and ends exactly on
        // them even when their length differs from r.
        out.add(new FlaggedPoint(ox + startDx, oy + startDy, 0));
        if (angle > 0) {
            if (!clockwise) {
                // endAngle moves a full turn so the loop runs upward, and stopping a quarter step
                // short keeps a point from landing right beside the end point.
                if (startAngle > endAngle) endAngle += (float) (2 * Math.PI);
                for (float a = startAngle + angle; a < endAngle - angle / 4; a += angle) {
                    out.add(new FlaggedPoint(ox + r * (float) Math.cos(a),
                                            oy + r * (float) Math.sin(a), 0));
                }
            } else {
                if (startAngle < endAngle) endAngle -= (float) (2 * Math.PI);
                for (float a = startAngle - angle; a > endAngle + angle / 4; a -= angle) {
                    out.add(new FlaggedPoint(ox + r * (float) Math.cos(a),
                                            oy + r * (float) Math.sin(a), 0));
                }
            }
        }
        out.add(new FlaggedPoint(ox + endDx, oy + endDy, 0));
    }

    // Adds the outer join at corner; falls back to the join style when the offset lines
    // do not meet close enough.
    public static void addJoin(ElementList<FlaggedPoint> out,
                               Point prev, Point corner, Point next,
                               float n1x, float n1y, float n2x, float n2y,
                               float halfWidth, int joinStyle,
                               float miterLimit, float arcTolerance) {
        boolean needsRoundOrBevel = true;
        float[] intersection = new float[2];
        if (GeometryUtil.intersectLines(
                prev.x + n1x, prev.y - n1y, corner.x + n1x, corner.y - n1y,
                corner.x + n2x, corner.y - n2y, next.x + n2x, next.y - n2y,
                intersection)) {
            float dist = GeometryUtil.distance(corner.x, corner.y,
                    intersection[0], intersection[1]);
            // Example: at a right-angle corner the offset lines meet halfWidth·√2 ≈ 1.41·halfWidth
            // from the corner, so a miterLimit of 1.5 keeps the miter and 1.0 falls back.
            if (dist <= halfWidth * miterLimit) {
                out.add(new FlaggedPoint(intersection[0], intersection[1], 0));
                needsRoundOrBevel = false;
            }
        } else {
            // With no intersection, d1 and d2 are signed products placing prev and next against
            // the offset corner point; opposite signs add that one point and skip the fallback.
            float cx = corner.x + n1x, cy = corner.y - n1y;
            float d1 = (cx - prev.x) * n1y - (prev.y - cy) * n1x;
            float d2 = (cx - next.x) * n1y - (next.y - cy) * n1x;
            if ((d1 < 0f) != (d2 < 0f)) {
                out.add(new FlaggedPoint(corner.x + n1x, corner.y - n1y, 0));
                needsRoundOrBevel = false;
            }
        }
        if (needsRoundOrBevel) {
            // Style 4 adds an arc of radius halfWidth, 1 adds the two offset points, and any other
            // style adds those points, each shifted along its segment's direction by miterLimit
            // times halfWidth.
            switch (joinStyle) {
                case 4 ->
                    addArc(out, corner.x, corner.y, n1x, -n1y, n2x, -n2y,
                            halfWidth, arcTolerance);
                case 1 -> {
                    out.add(new FlaggedPoint(corner.x + n1x, corner.y - n1y, 0));
                    out.add(new FlaggedPoint(corner.x + n2x, corner.y - n2y, 0));
                }
                default -> {
                    out.add(new FlaggedPoint(corner.x + n1x + n1y * miterLimit,
                            corner.y - n1y + n1x * miterLimit, 0));
                    out.add(new FlaggedPoint(corner.x + n2x - n2y * miterLimit,
                            corner.y - n2y - n2x * miterLimit, 0));
                }
            }
        }
    }

    // Replaces out with the cap at start: round for style 2, extended for style 1, else flat.
    public static void addCap(ElementList<FlaggedPoint> out,
                              Point start, Point end, float length,
                              int capStyle, float halfWidth, float tolerance) {
        out.clear();
        float len = length;
        // length should be the distance from start to end, since it turns the difference into a
        // unit vector.
        float nx = (end.y - start.y) / len;
        float ny = (end.x - start.x) / len;
        float ex = 0f, ey = 0f;
        float dx = nx * halfWidth, dy = ny * halfWidth;
        if (capStyle != 2) {
            // Example: start (0,0), end (10,0) and halfWidth 2 give dx 0 and dy 2; style 0 adds
            // (0,2) and (0,-2), and style 1 moves both back to (-2,2) and (-2,-2).
            if (capStyle == 1) {
                ex = dy;
                ey = dx;
            }
            out.add(new FlaggedPoint(start.x - dx - ex, start.y + dy - ey, 0));
            out.add(new FlaggedPoint(start.x + dx - ex, start.y - dy - ey, 0));
        } else {
            // For the same example the arc runs from π/2 to 3π/2 through (-2,0) behind the start;
            // clamping the step to at least 0.001 keeps the loop to about 3,142 points at most.
            float startAngle = (float) Math.atan2(dy, -dx);
            float endAngle = startAngle + (float) Math.PI;
            float a = (float) (Math.acos(halfWidth / (halfWidth + 0.125f / tolerance)) * 2);
            if (a < 0.001f) a = 0.001f;
            out.add(new FlaggedPoint(start.x - dx, start.y + dy, 0));
            for (float ang = startAngle + a; ang < endAngle - a / 4; ang += a) {
                out.add(new FlaggedPoint(start.x + halfWidth * (float) Math.cos(ang),
                                        start.y + halfWidth * (float) Math.sin(ang), 0));
            }
            out.add(new FlaggedPoint(start.x + dx, start.y - dy, 0));
        }
    }

    // Replaces out with the offset points at corner, by which side of the turn it lies on.
    public static void addStrokeSegment(ElementList<FlaggedPoint> out,
                                        Point prev, Point corner, Point next,
                                        float len1, float len2,
                                        float halfWidth,
                                        int middleCapStyle, int innerJoinStyle,
                                        float miterLimit, float miterTolerance,
                                        float arcTolerance) {
        // Normals scaled to halfWidth: prev (0,0), corner (10,0) and halfWidth 2 give n1 = (0,2),
        // applied as the offset point (10,-2).
        float n1x = halfWidth * (corner.y - prev.y) / len1;
        float n1y = halfWidth * (corner.x - prev.x) / len1;
        float n2x = halfWidth * (next.y - corner.y) / len2;
        float n2y = halfWidth * (next.x - corner.x) / len2;
        out.clear();
        if (GeometryUtil.orientation(prev.x, prev.y, corner.x, corner.y,
                next.x, next.y) > 0) {
            switch (innerJoinStyle) {
                case 1 ->
                    addJoin(out, prev, corner, next, n1x, n1y, n2x, n2y,
                            halfWidth, 1, miterTolerance, 1.0f);
                case 2, 3 -> {
                    float diffX = n1x - n2x, diffY = n1y - n2y;
                    float distSq = diffX * diffX + diffY * diffY;
                    // When the normals are at least as far apart as either segment is long, style
                    // 2 routes the outline through the corner, and style 3 also adds an arc from
                    // the second offset back to the first.
                    if (distSq >= len1 * len1 || distSq >= len2 * len2) {
                        if (innerJoinStyle == 2) {
                            out.add(new FlaggedPoint(corner.x + n1x, corner.y - n1y, 0));
                            out.add(new FlaggedPoint(corner.x, corner.y, 0));
                            out.add(new FlaggedPoint(corner.x + n2x, corner.y - n2y, 0));
                        } else {
                            out.add(new FlaggedPoint(corner.x + n1x, corner.y - n1y, 0));
                            out.add(new FlaggedPoint(corner.x, corner.y, 0));
                            addArc(out, corner.x, corner.y, n2x, -n2y, n1x, -n1y,
                                    halfWidth, arcTolerance);
                            out.add(new FlaggedPoint(corner.x, corner.y, 0));
                            out.add(new FlaggedPoint(corner.x + n2x, corner.y - n2y, 0));
                        }
                    } else {
                        addJoin(out, prev, corner, next, n1x, n1y, n2x, n2y,
                                halfWidth, 1, miterTolerance, 1.0f);
                    }
                }
                default -> {
                    out.add(new FlaggedPoint(corner.x + n1x, corner.y - n1y, 0));
                    out.add(new FlaggedPoint(corner.x + n2x, corner.y - n2y, 0));
                }
            }
        } else {
            switch (middleCapStyle) {
                // These styles go to addJoin as its join style, so 0 lands in its default branch;
                // style 2 skips the miter attempt and draws the arc directly.
                case 0, 1, 4 ->
                    addJoin(out, prev, corner, next, n1x, n1y, n2x, n2y,
                            halfWidth, middleCapStyle, miterLimit, arcTolerance);
                case 2 ->
                    addArc(out, corner.x, corner.y, n1x, -n1y, n2x, -n2y,
                            halfWidth, arcTolerance);
                default -> {
                    out.add(new FlaggedPoint(corner.x + n1x, corner.y - n1y, 0));
                    out.add(new FlaggedPoint(corner.x + n2x, corner.y - n2y, 0));
                }
            }
        }
    }
}
