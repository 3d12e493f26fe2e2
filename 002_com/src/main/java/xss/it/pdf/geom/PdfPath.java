package xss.it.pdf.geom;

import java.util.Arrays;

import xss.it.pdf.exceptions.PdfArgumentException;

/**
 * A reusable vector path built from move, line, curve, close and rectangle segments.
 *
 * <pre>{@code
 * PdfPath motif = new PdfPath()
 *     .moveTo(0, -6).lineTo(6, 0).lineTo(0, 6).lineTo(-6, 0).close();
 * }</pre>
 */
public final class PdfPath {
    static { LibraryInit.init(); }

    /** Verb codes of the recorded segments. */
    private static final byte V_MOVE = 0;
    private static final byte V_LINE = 1;
    private static final byte V_CUBIC = 2;
    private static final byte V_CLOSE = 3;
    private static final byte V_RECT = 4; // x, y, w, h

    private byte[] verbs = new byte[16];
    private float[] coords = new float[64];
    private int verbCount;
    private int coordCount;

    // Current point / subpath start, for operations that are relative (close, quad).
    private float currentX;
    private float currentY;
    private float startX;
    private float startY;

    /** Starts a new, empty path. */
    public PdfPath() {}

    /**
     * Begins a new subpath at {@code (x, y)}.
     *
     * @param x the target x coordinate in page space
     * @param y the target y coordinate in page space
     * @return this path, for chaining
     */
    public PdfPath moveTo(float x, float y) {
        return appendSegment(V_MOVE, x, y);
    }

    /**
     * Adds a straight line from the current point to {@code (x, y)}.
     *
     * @param x the target x coordinate in page space
     * @param y the target y coordinate in page space
     * @return this path, for chaining
     * @throws xss.it.pdf.exceptions.PdfArgumentException if no segment has been
     *                                                    recorded yet
     */
    public PdfPath lineTo(float x, float y) {
        // Checks only that some segment exists. A path begun with rect() accepts lineTo without
        // moveTo, because rect() sets the current point.
        requireCurrentPoint("lineTo");
        return appendSegment(V_LINE, x, y);
    }

    /**
     * Adds a cubic Bézier segment to {@code (x, y)} using two control points.
     *
     * @param c1x the x coordinate of the first control point
     * @param c1y the y coordinate of the first control point
     * @param c2x the x coordinate of the second control point
     * @param c2y the y coordinate of the second control point
     * @param x the target x coordinate in page space
     * @param y the target y coordinate in page space
     * @return this path, for chaining
     * @throws xss.it.pdf.exceptions.PdfArgumentException if no segment has been
     *                                                    recorded yet
     */
    public PdfPath curveTo(float c1x, float c1y, float c2x, float c2y, float x, float y) {
        requireCurrentPoint("curveTo");
        return appendSegment(V_CUBIC, c1x, c1y, c2x, c2y, x, y);
    }

    /**
     * Adds a quadratic Bézier segment, internally converted to the equivalent
     * cubic form.
     *
     * @param cx the x coordinate of the quadratic control point
     * @param cy the y coordinate of the quadratic control point
     * @param x the target x coordinate in page space
     * @param y the target y coordinate in page space
     * @return this path, for chaining
     * @throws xss.it.pdf.exceptions.PdfArgumentException if no segment has been
     *                                                    recorded yet
     */
    public PdfPath quadTo(float cx, float cy, float x, float y) {
        requireCurrentPoint("quadTo");
        // Preserve quadratic shape by using the equivalent cubic control points.
        float sx = currentX, sy = currentY;
        // Each cubic control point lies two-thirds of the way from an endpoint toward the
        // quadratic control. From (0,0) via (3,3) to (6,0) this gives (2,2) and (4,2).
        float c1x = sx + (2f / 3f) * (cx - sx);
        float c1y = sy + (2f / 3f) * (cy - sy);
        float c2x = x + (2f / 3f) * (cx - x);
        float c2y = y + (2f / 3f) * (cy - y);
        return appendSegment(V_CUBIC, c1x, c1y, c2x, c2y, x, y);
    }

    /**
     * Closes the current subpath with a straight line to its starting point.
     *
     * @return this path, for chaining
     * @throws xss.it.pdf.exceptions.PdfArgumentException if no segment has been
     *                                                    recorded yet
     */
    public PdfPath close() {
        requireCurrentPoint("close");
        return appendSegment(V_CLOSE);
    }

    /**
     * Adds a closed axis-aligned rectangle subpath.
     *
     * @param x the x coordinate of the rectangle's origin
     * @param y the y coordinate of the rectangle's origin
     * @param width the rectangle width
     * @param height the rectangle height
     * @return this path, for chaining
     * @throws xss.it.pdf.exceptions.PdfArgumentException if any value is non-finite
     */
    public PdfPath rect(float x, float y, float width, float height) {
        // Only rect() checks for finite values. The other segment methods store whatever they are
        // given.
        if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(width) || !Float.isFinite(height)) {
            throw new PdfArgumentException("a rectangle's position and size must be finite");
        }
        // appendSegment leaves the current point alone for V_RECT, so it is set just below.
        appendSegment(V_RECT, x, y, width, height);
        // Track the closing point of the appended subpath for relative operations.
        currentX = x;
        currentY = y;
        startX = currentX;
        startY = currentY;
        return this;
    }

    /**
     * @return {@code true} when no path segments have been recorded
     */
    public boolean isEmpty() {
        return verbCount == 0;
    }

    private void requireCurrentPoint(String op) {
        if (verbCount == 0) {
            throw new PdfArgumentException(op + " needs a current point; call moveTo first");
        }
    }

    /** Appends a verb with {@code values} coordinates and updates the current/start points. */
    private PdfPath appendSegment(byte verb, float... values) {
        // Verbs grow by doubling. Coords grow to at least what this append needs, because one call
        // can add up to six values.
        if (verbCount == verbs.length) {
            verbs = Arrays.copyOf(verbs, verbs.length * 2);
        }
        if (coordCount + values.length > coords.length) {
            coords = Arrays.copyOf(coords, Math.max(coords.length * 2, coordCount + values.length));
        }
        verbs[verbCount++] = verb;
        for (float v : values) {
            coords[coordCount++] = v;
        }
        // Track geometry so close() and quadTo() can operate on the current point. A rect's
        // tracking is set in rect() itself.
        if (verb == V_MOVE || verb == V_LINE || verb == V_CUBIC) {
            // For move, line and cubic, the last two values are the segment's end point.
            currentX = values[values.length - 2];
            currentY = values[values.length - 1];
        }
        // Only moveTo, and rect() itself, start a new subpath. Lines and curves keep the earlier
        // start.
        if (verb == V_MOVE) {
            startX = currentX;
            startY = currentY;
        } else if (verb == V_CLOSE) {
            // After close, the next lineTo or quadTo starts from the subpath's first point.
            currentX = startX;
            currentY = startY;
        }
        return this;
    }

}
