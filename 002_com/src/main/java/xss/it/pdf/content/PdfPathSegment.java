package xss.it.pdf.content;

import java.util.List;

import xss.it.pdf.exceptions.PdfArgumentException;
import xss.it.pdf.geom.PdfPoint;

/**
 * One drawn segment of a path in page coordinates: a move, a straight line,
 * or a cubic Bezier (two control points plus the end point), and whether it
 * closes.
 *
 * @param kind   the segment kind
 * @param points the points ({@code MOVE_TO}/{@code LINE_TO} have one;
 *               {@code CURVE_TO} has three)
 * @param closes true when the segment closes its subpath
 */
public record PdfPathSegment(Kind kind, List<PdfPoint> points, boolean closes) {

    public PdfPathSegment(Kind kind, List<PdfPoint> points, boolean closes) {
        // Both nulls are rejected before the size check, so points.size() is never called on null.
        if (kind == null || points == null) {
            throw new PdfArgumentException("kind and points must not be null");
        }
        // CURVE_TO needs exactly 3 points and the other kinds exactly 1. Two points for LINE_TO is
        // rejected.
        int expected = kind == Kind.CURVE_TO ? 3 : 1;
        if (points.size() != expected) {
            throw new PdfArgumentException(
                    kind + " takes " + expected + " point(s), got " + points.size());
        }
        this.kind = kind;
        // An unmodifiable copy, so the caller's list can change without affecting the segment.
        // List.copyOf throws on a null point.
        this.points = List.copyOf(points);
        this.closes = closes;
    }

    /**
     * The last point of the segment.
     */
    public PdfPoint end() {
        // The constructor guarantees at least one point, so this never reads index -1.
        return points.get(points.size() - 1);
    }

    /**
     * Segment kind.
     */
    public enum Kind {
        /**
         * Move.
         */
        MOVE_TO,
        /**
         * Line.
         */
        LINE_TO,
        /**
         * Cubic Bezier curve.
         */
        CURVE_TO
    }
}
