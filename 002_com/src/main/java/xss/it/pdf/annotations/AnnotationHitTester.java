package xss.it.pdf.annotations;

import java.util.List;

import xss.it.pdf.geom.PdfPoint;
import xss.it.pdf.geom.PdfRect;

/**
 * Geometric hit testing for annotations: point near a segment, inside a rectangle, ellipse or closed polygon,
 * with stroke width tolerance.
 * <p>
 * Cloudy borders are approximated by extra padding (see {@link #cloudPadding}).
 */
final class AnnotationHitTester {
	/** Hit testing at a point in page coordinates; {@code x/y} is the lower-left corner of the annotation rectangle. */
	static boolean hitTest(final PdfAnnotation annotation, final float pointX, final float pointY, final float tolerance) {
		// A negative tolerance is clamped to 0, so it can never shrink the area below half the
		// stroke.
		final float tol = Math.max(0.0f, tolerance);

		if (annotation instanceof final PdfLineAnnotation line) {
			return distanceToSegment(pointX, pointY, line.x1(), line.y1(), line.x2(), line.y2())
				<= hitTolerance(line.borderWidth(), tol);
		}
		if (annotation instanceof final PdfPolylineAnnotation polyline) {
			return hitTestPolyline(polyline.vertices(), false, pointX, pointY, hitTolerance(polyline.borderWidth(), tol));
		}
		if (annotation instanceof final PdfPolygonAnnotation polygon) {
			// A cloudy polygon gets extra padding around its outline.
			final float pad = hitTolerance(polygon.borderWidth(), tol) + cloudPadding(polygon.cloudIntensity());
			// Only a filled polygon counts its interior. An unfilled one is hit only near its
			// outline, including the closing edge.
			return (polygon.interiorColor() != null && containsPoint(polygon.vertices(), pointX, pointY)) ||
				hitTestPolyline(polygon.vertices(), true, pointX, pointY, pad);
		}
		if (annotation instanceof final PdfInkAnnotation ink) {
			final float border = hitTolerance(ink.borderWidth(), tol);
			for (final List<PdfPoint> stroke : ink.strokes()) {
				// A one-point stroke has no segment, so it is tested as a dot of radius border.
				if (stroke.size() == 1 &&
					Math.hypot(pointX - stroke.get(0).x(), pointY - stroke.get(0).y()) <= border) {
					return true;
				}
				if (hitTestPolyline(stroke, false, pointX, pointY, border)) {
					return true;
				}
			}
			return false;
		}
		if (annotation instanceof final PdfSquareAnnotation square) {
			return hitTestShape(annotation, pointX, pointY, square.interiorColor() != null,
				hitTolerance(square.borderWidth(), tol), cloudPadding(square.cloudIntensity()), false);
		}
		if (annotation instanceof final PdfCircleAnnotation circle) {
			return hitTestShape(annotation, pointX, pointY, circle.interiorColor() != null,
				hitTolerance(circle.borderWidth(), tol), cloudPadding(circle.cloudIntensity()), true);
		}
		// Markup with no quadrilaterals skips this branch and uses the rectangle test below.
		if (annotation instanceof final PdfTextMarkupAnnotation markup && !markup.quadPoints().isEmpty()) {
			for (final PdfRect quad : markup.quadPoints()) {
				if (isInsideRect(quad.x(), quad.y(), quad.width(), quad.height(), pointX, pointY, tol)) {
					return true;
				}
			}
			return false;
		}
		// Every other type uses the padded rectangle. Only tol applies here, with no stroke width.
		return isInsideRect(annotation.x(), annotation.y(), annotation.width(), annotation.height(), pointX, pointY, tol);
	}

	/** Tolerance: half the stroke width (at least 1) plus the given tolerance. */
	private static float hitTolerance(final float strokeWidth, final float tolerance) {
		// Example: width 3 with tolerance 2 gives 1.5 + 2 = 3.5. Width 0 counts as 1 and gives 0.5
		// + tolerance.
		return Math.max(strokeWidth, 1.0f) / 2.0f + tolerance;
	}

	/** Extra padding of the perimeter for a cloudy border; 0 when the border is not cloudy. */
	private static float cloudPadding(final float intensity) {
		// Example: intensity 2 adds 10 points. Zero or negative adds nothing.
		return intensity > 0.0f ? 5.0f * intensity : 0.0f;
	}

	private static boolean isInsideRect(final float x, final float y, final float width, final float height,
								final float pointX, final float pointY, final float padding) {
		return pointX >= x - padding && pointX <= x + width + padding &&
			pointY >= y - padding && pointY <= y + height + padding;
	}

	private static boolean hitTestShape(final PdfAnnotation annotation, final float pointX, final float pointY,
										final boolean interior, final float border, final float padding,
										final boolean ellipse) {
		final float x = annotation.x();
		final float y = annotation.y();
		final float width = annotation.width();
		final float height = annotation.height();
		if (!ellipse) {
			if (!isInsideRect(x, y, width, height, pointX, pointY, border)) {
				return false;
			}
			if (interior) { // a filled shape is hit anywhere inside
				return true;
			}
			// Stroke only: the point must lie within the band along one of the edges
			final float band = 2.0f * border + padding;
			// Example: border 3.5 with no cloud gives a 7-point band inside each edge. A point
			// deeper inside misses.
			return pointX <= x + band || pointX >= x + width - band ||
				pointY <= y + band || pointY >= y + height - band;
		}
		final float cx = x + width / 2.0f;
		final float cy = y + height / 2.0f;
		final float rx = width / 2.0f;
		final float ry = height / 2.0f;
		// A zero-width or zero-height ellipse is never hit, whatever the tolerance.
		if (rx <= 0.0f || ry <= 0.0f) {
			return false;
		}
		// Each radius grows by border. The sum is at most 1 inside the enlarged ellipse.
		final double outer = square((pointX - cx) / (rx + border)) + square((pointY - cy) / (ry + border));
		if (outer > 1.0) {
			return false;
		}
		if (interior) {
			return true;
		}
		// Stroke only: the point must lie outside the inner ellipse
		final double innerRx = rx - 2.0f * border - padding;
		final double innerRy = ry - 2.0f * border - padding;
		// If the inner ellipse collapses, every point inside the outer one counts as stroke.
		return innerRx <= 0.0 || innerRy <= 0.0 ||
			square((pointX - cx) / innerRx) + square((pointY - cy) / innerRy) >= 1.0;
	}

	private static double square(final double value) {
		return value * value;
	}

	/** Hit testing along the segments; a closed polygon also tests the closing segment from the last vertex to the first one. */
	private static boolean hitTestPolyline(final List<PdfPoint> vertices, final boolean closed,
										   final float pointX, final float pointY, final float tolerance) {
		final int last = vertices.size();
		// Fewer than two vertices give no segment and so no hit.
		for (int i = 0; i + 1 < last; i++) {
			if (distanceToSegment(pointX, pointY,
				vertices.get(i).x(), vertices.get(i).y(), vertices.get(i + 1).x(), vertices.get(i + 1).y()) <= tolerance) {
				return true;
			}
		}
		// The closing edge is skipped for two vertices, where it would repeat the only segment.
		return closed && last > 2 &&
			distanceToSegment(pointX, pointY,
				vertices.get(last - 1).x(), vertices.get(last - 1).y(), vertices.get(0).x(), vertices.get(0).y()) <= tolerance;
	}

	/** Ray casting (even-odd rule). */
	private static boolean containsPoint(final List<PdfPoint> vertices, final float pointX, final float pointY) {
		boolean inside = false;
		for (int i = 0, j = vertices.size() - 1; i < vertices.size(); j = i++) {
			final PdfPoint a = vertices.get(i);
			final PdfPoint b = vertices.get(j);
			// The straddle test guarantees a.y differs from b.y, so the division is never by zero.
			if ((a.y() > pointY) != (b.y() > pointY) &&
				pointX < (b.x() - a.x()) * (pointY - a.y()) / (b.y() - a.y()) + a.x()) {
				inside = !inside;
			}
		}
		return inside;
	}

	/** Distance from the point to the segment (degenerates to the point distance). */
	static double distanceToSegment(final float pointX, final float pointY,
									final float startX, final float startY, final float endX, final float endY) {
		final double dx = endX - startX;
		final double dy = endY - startY;
		final double lengthSquared = dx * dx + dy * dy;
		// The projection is clamped to 0..1 so the nearest point stays on the segment. A
		// zero-length segment uses its start point.
		final double t = lengthSquared == 0.0 ? 0.0 :
			Math.max(0.0, Math.min(1.0, ((pointX - startX) * dx + (pointY - startY) * dy) / lengthSquared));
		return Math.hypot(pointX - (startX + t * dx), pointY - (startY + t * dy));
	}
}
