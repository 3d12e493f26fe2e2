package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * A vector path as a list of segments. A cubic curve takes three BEZIER segments in a row: two
 * control points, then the end point.
 */
public class ContentItem {

    /**
     * One point of a path with how it is reached, and whether the subpath closes after it.
     */
    public static final class Segment {
        public enum SegmentType {
            MOVE,
            LINE,
            BEZIER
        }

        public PointF point;
        public SegmentType type;
        public boolean closed;

        public Segment(PointF point, SegmentType type, boolean closed) {
            this.point = point;
            this.type = type;
            this.closed = closed;
        }

        public boolean hasType(SegmentType other) {
            return type == other;
        }
    }

    private final List<Segment> segments = new ArrayList<>();

    /** The segments, held by reference, so changes go straight into this path. */
    public List<Segment> getSegments() {
        return segments;
    }

    public void addSegment(PointF point, Segment.SegmentType type) {
        segments.add(new Segment(point, type, false));
    }

    public void addClosedSegment(PointF point, Segment.SegmentType type) {
        segments.add(new Segment(point, type, true));
    }

    /** Adds a closed rectangle from (left, bottom) to (right, top), in that corner order. */
    public void addRectangle(float left, float bottom, float right, float top) {
        addSegment(new PointF(left, bottom), Segment.SegmentType.MOVE);
        addSegment(new PointF(left, top), Segment.SegmentType.LINE);
        addSegment(new PointF(right, top), Segment.SegmentType.LINE);
        addSegment(new PointF(right, bottom), Segment.SegmentType.LINE);
        addClosedSegment(new PointF(left, bottom), Segment.SegmentType.LINE);
    }

    /** Marks the last segment as closing its subpath; an empty path stays empty. */
    public void closeFigure() {
        if (!segments.isEmpty()) {
            segments.get(segments.size() - 1).closed = true;
        }
    }

    /** Maps every point through the matrix, in place. */
    public void transform(Matrix matrix) {
        for (Segment segment : segments) {
            segment.point = matrix.transformPoint(segment.point);
        }
    }

    /** The box around all points, control points included; an empty path gives FloatRect2.EMPTY. */
    public FloatRect2 getBounds() {
        if (segments.isEmpty()) {
            return FloatRect2.EMPTY;
        }
        float left = Float.MAX_VALUE;
        float bottom = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE;
        float top = -Float.MAX_VALUE;
        for (Segment segment : segments) {
            left = Math.min(left, segment.point.getX());
            right = Math.max(right, segment.point.getX());
            bottom = Math.min(bottom, segment.point.getY());
            top = Math.max(top, segment.point.getY());
        }
        return new FloatRect2(left, bottom, right, top);
    }

    /**
     * The bounds of the stroked path: the points grown by half the line width, and each corner's
     * miter tip where the miter limit keeps the miter (control points count as corners).
     */
    public FloatRect2 getStrokedBounds(float lineWidth, float miterLimit) {
        float half = Math.abs(lineWidth) / 2;
        FloatRect2 bounds = getBounds().inflate(half, half);
        int start = 0;
        for (int i = 1; i <= segments.size(); i++) {
            if (i == segments.size() || segments.get(i).type == Segment.SegmentType.MOVE) {
                bounds = addMiterTips(bounds, start, i, half, miterLimit);
                start = i;
            }
        }
        return bounds;
    }

    /** Adds the miter tips of the corners of the subpath of segments [from, to). */
    private FloatRect2 addMiterTips(FloatRect2 bounds, int from, int to, float half, float miterLimit) {
        boolean closed = segments.get(to - 1).closed;
        for (int i = from; i < to; i++) {
            boolean ends = i == from || i == to - 1;
            if (ends && !closed) {
                continue;
            }
            PointF p = segments.get(i).point;
            PointF prev = segments.get(i == from ? to - 1 : i - 1).point;
            PointF next = segments.get(i == to - 1 ? from : i + 1).point;
            if (i == to - 1 && p.equals(segments.get(from).point)) {
                // A closing point on the start: the corner is the start's, with its own neighbours.
                prev = segments.get(to - 2 >= from ? to - 2 : from).point;
                next = segments.get(from + 1 < to ? from + 1 : from).point;
            }
            double ux = p.getX() - prev.getX();
            double uy = p.getY() - prev.getY();
            double vx = next.getX() - p.getX();
            double vy = next.getY() - p.getY();
            double lu = Math.hypot(ux, uy);
            double lv = Math.hypot(vx, vy);
            if (lu == 0 || lv == 0) {
                continue;
            }
            ux /= lu;
            uy /= lu;
            vx /= lv;
            vy /= lv;
            // sin of half the corner angle; the miter is 1 / that times the half width long.
            double sinHalf = Math.sqrt(Math.max(0, (1 + (ux * vx + uy * vy)) / 2));
            double bx = ux - vx;
            double by = uy - vy;
            double lb = Math.hypot(bx, by);
            if (sinHalf == 0 || lb == 0 || 1 / sinHalf > miterLimit) {
                continue;
            }
            double reach = half / sinHalf;
            bounds = bounds.includePoint(new PointF((float) (p.getX() + bx / lb * reach), (float) (p.getY() + by / lb * reach)));
        }
        return bounds;
    }

    /**
     * The rectangle this path draws after the matrix, when it is one closed axis-aligned rectangle:
     * a move and three or four lines meeting the start. Anything else gives an empty result.
     */
    public Optional<FloatRect2> rectangleIfRect(Matrix matrix) {
        int count = segments.size();
        if (count != 4 && count != 5 || segments.get(0).type != Segment.SegmentType.MOVE) {
            return Optional.empty();
        }
        PointF[] corners = new PointF[count];
        for (int i = 0; i < count; i++) {
            Segment segment = segments.get(i);
            if (i > 0 && segment.type != Segment.SegmentType.LINE) {
                return Optional.empty();
            }
            corners[i] = matrix != null ? matrix.transformPoint(segment.point) : segment.point;
        }
        if (count == 5 && !corners[4].equals(corners[0])) {
            return Optional.empty();
        }
        if (count == 4 && !segments.get(3).closed) {
            return Optional.empty();
        }
        // Each side must run along one axis, alternating between the two.
        boolean startsHorizontal = corners[0].getY() == corners[1].getY();
        for (int i = 0; i < 4; i++) {
            PointF a = corners[i];
            PointF b = corners[(i + 1) % 4];
            boolean horizontal = (i % 2 == 0) == startsHorizontal;
            if (horizontal ? a.getY() != b.getY() : a.getX() != b.getX()) {
                return Optional.empty();
            }
        }
        return Optional.of(FloatRect2.boundingBoxOf(new PointF[] {corners[0], corners[1], corners[2], corners[3]}));
    }
}
