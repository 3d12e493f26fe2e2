package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.List;

import xss.it.pdf.content.PdfContentObject;
import xss.it.pdf.content.PdfFormObject;
import xss.it.pdf.content.PdfPathObject;
import xss.it.pdf.content.PdfPathSegment;
import xss.it.pdf.geom.PdfPoint;
import xss.it.pdf.geom.PdfRect;
import xss.it.pdf.text.PdfStyledChar;

/**
 * What table extraction reads of a page: its characters and its path objects, in page units with
 * the origin at the top-left and y growing downwards, and the rulings drawn by the paths.
 */
public final class PageContent {

    /** Sides this close to an axis count as running along it. */
    private static final float AXIS_TOLERANCE = 1.0f;
    /** Filled rectangles up to this thick are drawn lines. */
    private static final float MAX_RULE_THICKNESS = 2.0f;

    /**
     * A horizontal or vertical line: position is its y (horizontal) or x (vertical), and start and
     * end the other coordinate, start first.
     */
    public record Ruling(boolean vertical, float position, float start, float end, float thickness) {
        public boolean isVertical() {
            return vertical;
        }

        public boolean isHorizontal() {
            return !vertical;
        }

        public float length() {
            return end - start;
        }
    }

    private final List<PdfStyledChar> chars;
    private final List<PdfPathObject> paths;

    private PageContent(List<PdfStyledChar> chars, List<PdfPathObject> paths) {
        this.chars = chars;
        this.paths = paths;
    }

    /**
     * Reads a page's characters and objects: paths whose box is shorter than minLength both ways
     * are left out (0 keeps all), and characters drawn invisibly are left out unless
     * includeInvisible.
     */
    public static PageContent create(List<PdfStyledChar> styledChars, List<PdfContentObject> objects, float minLength, boolean includeInvisible) {
        List<PdfStyledChar> chars = new ArrayList<>();
        for (PdfStyledChar ch : styledChars) {
            if (includeInvisible || ch.style() == null || !ch.style().invisible()) {
                chars.add(ch);
            }
        }
        List<PdfPathObject> paths = new ArrayList<>();
        collectPaths(objects, minLength, paths);
        return new PageContent(chars, paths);
    }

    /** Forms are searched too, so their paths come in painting order. */
    private static void collectPaths(List<PdfContentObject> objects, float minLength, List<PdfPathObject> paths) {
        for (PdfContentObject object : objects) {
            if (object instanceof PdfPathObject path) {
                PdfRect box = path.bounds();
                if (box.width() >= minLength || box.height() >= minLength) {
                    paths.add(path);
                }
            } else if (object instanceof PdfFormObject form) {
                collectPaths(form.objects(), minLength, paths);
            }
        }
    }

    public List<PdfStyledChar> getChars() {
        return chars;
    }

    public List<PdfPathObject> getPaths() {
        return paths;
    }

    /**
     * The rulings the paths draw: each straight stroked side that runs along an axis, and each
     * filled path whose box is at most 2 units thick.
     */
    public static List<Ruling> toRulings(List<PdfPathObject> paths) {
        List<Ruling> rulings = new ArrayList<>();
        for (PdfPathObject path : paths) {
            if (path.stroked()) {
                addStrokedSides(path, rulings);
            }
            if (path.filled()) {
                PdfRect box = path.bounds();
                if (box.height() <= MAX_RULE_THICKNESS && box.width() > box.height()) {
                    rulings.add(new Ruling(false, box.y() + box.height() / 2, box.x(), box.right(), box.height()));
                } else if (box.width() <= MAX_RULE_THICKNESS && box.height() > box.width()) {
                    rulings.add(new Ruling(true, box.x() + box.width() / 2, box.y(), box.bottom(), box.width()));
                }
            }
        }
        return rulings;
    }

    private static void addStrokedSides(PdfPathObject path, List<Ruling> rulings) {
        PdfPoint current = null;
        PdfPoint subpathStart = null;
        for (PdfPathSegment segment : path.segments()) {
            PdfPoint end = segment.end();
            if (segment.kind() == PdfPathSegment.Kind.LINE_TO && current != null) {
                addSide(current, end, path.lineWidth(), rulings);
            }
            if (segment.kind() == PdfPathSegment.Kind.MOVE_TO) {
                subpathStart = end;
            }
            current = end;
            if (segment.closes() && subpathStart != null) {
                addSide(current, subpathStart, path.lineWidth(), rulings);
                current = subpathStart;
            }
        }
    }

    private static void addSide(PdfPoint a, PdfPoint b, float thickness, List<Ruling> rulings) {
        if (Math.abs(a.y() - b.y()) <= AXIS_TOLERANCE && a.x() != b.x()) {
            rulings.add(new Ruling(false, (a.y() + b.y()) / 2, Math.min(a.x(), b.x()), Math.max(a.x(), b.x()), thickness));
        } else if (Math.abs(a.x() - b.x()) <= AXIS_TOLERANCE && a.y() != b.y()) {
            rulings.add(new Ruling(true, (a.x() + b.x()) / 2, Math.min(a.y(), b.y()), Math.max(a.y(), b.y()), thickness));
        }
    }
}
