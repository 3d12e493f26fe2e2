package com.daldevo.it.pdf;

import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

/**
 * {@code CFX_AggDeviceDriver} — the {@link DeviceDriver} implementation
 * that renders into an {@link ImageSource} bitmap via {@link Rasterizer} and
 * the {@link ScanlineComposer} sink.
 *
 * <p>Operations handled here:
 * <ul>
 *   <li>{@link #fillRect(Rect, int)} — destination-rect fill, either a
 *       colour blended through the clip mask or a constant colour.
 *   <li>{@link #getDIBits(ImageSource, int, int)} — copies a region of the
 *       device bitmap (composited over the backdrop when one is set) into
 *       the given bitmap.
 *   <li>{@link #clipFill}, {@link #clipStroke} — narrow the clip state.
 *   <li>{@link #drawPath} — fills and strokes a path.
 *   <li>Clip state stack delegated to {@link ClipMask}.</li>
 * </ul>
 */
public final class AggDeviceDriver extends DeviceDriver {

	/** Target device bitmap. */
	private final ImageSource bitmap;

	/** RGB byte order requested; reading and rendering paths reject it. */
	private final boolean rgbByteOrder;

	/** Optional backdrop for blend group composition. */
	private final ImageSource backdrop;

	/**
	 * When true, fillRect refuses to fill and scanline compositing blends
	 * against the backdrop.
	 */
	private final boolean knockout;

	/** Current clip mask (null = whole-bitmap clip). */
	private ClipMask clipState;

	/** Stack of clip masks pushed via {@link #pushState()}. */
	private final Deque<ClipMask> stateStack = new LinkedList<>();

	/** Reused rasterizer, see {@link #resetToBounds()}. */
	private final Rasterizer sharedRasterizer = new Rasterizer();
	/**
	 * Last style given to clipFill or drawPath. applyClip and compositeScanlines read its aliased
	 * flag, so clipStroke uses whatever style came before it, or this default.
	 */
	private GlyphStyle lastStyle = new GlyphStyle();

	/**
	 * @param src    destination bitmap
	 * @param rgbOrd request RGB byte order
	 * @param backdrop optional backdrop bitmap for blend groups
	 * @param knockout refuse rect fills and blend scanlines against the backdrop
	 */
	public AggDeviceDriver(final ImageSource src, final boolean rgbOrd,
			final ImageSource backdrop, final boolean knockout) {
		final PixelFormat fmt = src.getFormat();
		// Checked before any field is set, so no driver exists over a 1bpp bitmap.
		if (fmt == PixelFormat.K1BPP_MASK || fmt == PixelFormat.K1BPP_RGB) {
			throw new IllegalArgumentException("CFX_AggDeviceDriver cannot target a 1bpp bitmap");
		}
		this.bitmap = src;
		this.rgbByteOrder = rgbOrd;
		this.backdrop = backdrop;
		this.knockout = knockout;
	}

	@Override
	public DeviceType getDeviceType() {
		return DeviceType.DISPLAY;
	}

	@Override
	public boolean supportsClipPath() {
		return true;
	}
	@Override
	public boolean supportsPathFill() {
		return true;
	}
	@Override
	public boolean supportsShading() {
		return true;
	}
	@Override
	public boolean supportsBitmapCopy() {
		return true;
	}

	@Override
	public boolean hasAlphaChannel() {
		return bitmap.hasAlpha();
	}
	@Override
	public boolean drawsFullCoverage() {
		return bitmap.drawsFullCoverage();
	}

	@Override
	public int getWidth() {
		return bitmap.getWidth();
	}

	@Override
	public int getHeight() {
		return bitmap.getHeight();
	}

	@Override
	public int getBitsPerPixel() {
		return bitmap.getFormat().bitsPerPixel();
	}

	@Override
	public void pushState() {
		// A copy is saved so later narrowing of clipState cannot change the saved entry. Null
		// stands for the whole-bitmap clip; LinkedList accepts it as an element, where ArrayDeque
		// would throw.
		stateStack.push(clipState == null ? null : new ClipMask(clipState));
	}

	/**
	 * Restores the saved clip state; with {@code keepTop} a copy is taken
	 * and the saved state stays on the stack.
	 */
	@Override
	public void popState(final boolean keepTop) {
		// Cleared first, so an empty stack or a null saved entry leaves the whole-bitmap clip.
		clipState = null;
		if (stateStack.isEmpty()) {
			return;
		}
		if (keepTop) {
			final ClipMask top = stateStack.peek();
			if (top != null) {
				// Copied again so the entry still on the stack is untouched by later narrowing.
				clipState = new ClipMask(top);
			}
		} else {
			clipState = stateStack.pop();
		}
	}

	@Override
	public Rect getClipBox() {
		if (clipState != null) {
			return clipState.getClipRect();
		}
		return new Rect(0, 0, getWidth(), getHeight());
	}

	@Override
	public ImageSource getBackdrop() {
		return backdrop;
	}

	/**
	 * Copies the device region at ({@code left}, {@code top}) of the size of
	 * {@code target} into {@code target}.
	 */
	@Override
	public boolean getDIBits(final ImageSource target, final int left, final int top) {
		// An empty device bitmap counts as success with nothing copied. The same rule opens
		// fillRect and drawPath.
		if (bitmap.getPixels() == null || bitmap.getPixels().length == 0) {
			return true;
		}
		// Region in device coordinates, e.g. left -5 and a 20-pixel-wide target give x from -5 to
		// 15.
		final Rect copy = new Rect(left, top, left + target.getWidth(), top + target.getHeight());
		ImageSource cropped;
		if (backdrop != null) {
			cropped = backdrop.crop(copy);
			if (cropped == null) {
				return true;
			}
			// The device bitmap goes over the cropped backdrop, so the caller receives the
			// composited result rather than the raw device pixels.
			cropped.compositeBitmap(0, 0, bitmap);
		} else {
			cropped = bitmap.crop(copy);
			if (cropped == null) {
				return true;
			}
		}
		// Checked only after cropping, so a crop that yields null still returns true with RGB byte
		// order set.
		if (rgbByteOrder) {
			throw new IllegalStateException("RGB-byte-order setDIBits is not supported");
		}
		// Only a negative origin is passed on: left -5 gives -5, left 7 gives 0.
		return target.copyRegion(copy.getWidth(), copy.getHeight(), cropped,
				Math.min(left, 0), Math.min(top, 0));
	}

	@Override
	public boolean fillRect(final Rect rect, final int color) {
		if (bitmap.getPixels() == null || bitmap.getPixels().length == 0) {
			return true;
		}
		// Refused after the empty-bitmap check, so an empty bitmap still reports true.
		if (knockout) {
			return false;
		}
		final Rect drawRect = getClipBox().intersect(rect);
		if (drawRect.isEmpty()) {
			return true;
		}
		// Without a mask the clip is just its rectangle, which is already folded into drawRect.
		if (clipState == null || clipState.getMask() == null) {
			if (rgbByteOrder) {
				throw new IllegalStateException("RGB-byte-order fillRect is not supported");
			}
			bitmap.fillRect(drawRect.getLeft(), drawRect.getTop(),
					drawRect.getWidth(), drawRect.getHeight(), color);
			return true;
		}
		final ImageSource clipMask = clipState.getMask();
		final Rect clipBox = clipState.getClipRect();
		// The mask is anchored at the clip box's top-left, and drawing is limited to drawRect.
		bitmap.drawBitmap(clipMask, color, clipBox.getLeft(), clipBox.getTop(), drawRect);
		return true;
	}

	@Override
	public ImageSource getClipBitmap() {
		return clipState != null ? clipState.getMask() : null;
	}

	@Override
	public int getRasterDepth() {
		return 1;
	}

	@Override
	public boolean clipFill(final ContentItem path, final Matrix matrix, final GlyphStyle style) {
		lastStyle = style;
		// Created lazily at full size so the first clip has a region to narrow.
		if (clipState == null) {
			clipState = new ClipMask(getWidth(), getHeight());
		}
		// A path that is a rectangle after the matrix narrows only the clip rectangle, rounded
		// outward. No mask is rasterized and the fill rule plays no part.
		final Optional<FloatRect2> rectOpt = path.rectangleIfRect(matrix);
		if (rectOpt.isPresent()) {
			final FloatRect2 deviceBounds = new FloatRect2(0, 0, getWidth(), getHeight());
			clipState.intersectClip(rectOpt.get().intersect(deviceBounds).roundOut());
			return true;
		}
		final PathBuilder cpath = convertPath(path, matrix);
		// Closed so an open subpath still bounds an area.
		cpath.close();
		final Rasterizer raster = resetToBounds();
		raster.addPath(cpath, 0);
		// Rule 0 for WINDING, 1 for anything else, NO_FILL included.
		raster.setFillRule(style.fillRule == GlyphStyle.FillRule.WINDING ? 0 : 1);
		applyClip(raster);
		return true;
	}

	/**
	 * Narrows the clip state to the area covered by stroking the path.
	 */
	@Override
	public boolean clipStroke(final ContentItem path, final Matrix matrix, final StrokeStyle stroke) {
		if (clipState == null) {
			clipState = new ClipMask(getWidth(), getHeight());
		}
		// Points stay untransformed here. The matrix reaches rasterizeStroke, which hands it on
		// with the stroke and also uses it for the minimum-width clamp.
		final PathBuilder cpath = convertPath(path, null);
		final Rasterizer rasterizer = resetToBounds();
		rasterizeStroke(rasterizer, cpath, matrix, stroke, 1.0F, false);
		// The comparison is constant, so stroke clips always use rule 0.
		rasterizer.setFillRule(GlyphStyle.FillRule.WINDING == GlyphStyle.FillRule.WINDING ? 0 : 1);
		applyClip(rasterizer);
		return true;
	}

	/**
	 * Rasterizes into an 8-bit mask covering the rasterizer's bounds within
	 * the clip rect and merges it into the clip state.
	 */
	private void applyClip(final Rasterizer rasterizer) {
		// Rasterizer maxima are inclusive, hence the +1: minX 10 and maxX 19 give a width of 10.
		final Rect clipRect = new Rect(rasterizer.getMinX(), rasterizer.getMinY(),
				rasterizer.getMaxX() + 1, rasterizer.getMaxY() + 1)
				.intersect(clipState.getClipRect());
		final ImageSource mask = new ImageSource();
		if (!clipRect.isEmpty()) {
			mask.allocate(clipRect.getWidth(), clipRect.getHeight(), PixelFormat.K8BPP_MASK);
			final MaskBuffer buffer = new MaskBuffer(mask.getPixels(), mask.getWidth(),
					mask.getHeight(), mask.getStride());
			final MaskReader maskTarget = new MaskReader(buffer);
			final MaskWriter maskWriter = new MaskWriter(maskTarget);
			final MaskCompositor compositor = new MaskCompositor(maskWriter,
					clipRect.getLeft(), clipRect.getTop());
			// The compositor subtracts clipRect's corner, so mask pixel (0, 0) is device pixel
			// (left, top).
			ScanlineRenderer.render(rasterizer, new RunBuffer(), compositor, lastStyle.aliased);
		}
		// Runs even for an empty rectangle, with mask never allocated.
		clipState.compositeMask(clipRect.getLeft(), clipRect.getTop(), mask);
	}

	/**
	 * Fills (when fillColor is non-zero) then strokes (when strokeColor's
	 * alpha is non-zero) via two scanline-render passes.
	 */
	@Override
	public boolean drawPath(final ContentItem path, final Matrix matrix,
			final StrokeStyle stroke, final int fillColor, final int strokeColor, final GlyphStyle style) {
		if (bitmap.getPixels() == null || bitmap.getPixels().length == 0) {
			return true;
		}
		lastStyle = style;
		// The fill test uses the whole packed colour, while the stroke test uses only its alpha. A
		// fill with zero alpha but non-zero RGB still runs.
		if (style.fillRule != GlyphStyle.FillRule.NO_FILL && fillColor != 0) {
			final PathBuilder cpath = convertPath(path, matrix);
			final Rasterizer rasterizer = resetToBounds();
			rasterizer.addPath(cpath, 0);
			rasterizer.setFillRule(style.fillRule == GlyphStyle.FillRule.WINDING ? 0 : 1);
			compositeScanlines(rasterizer, fillColor, style.fullCover, knockout);
		}

		final int strokeAlpha = ColorUtil.alpha(strokeColor);
		if (stroke == null || strokeAlpha == 0) {
			return true;
		}
		// Antialiased strokes transform the points fully and stroke with no matrix, so width is in
		// device units with a floor of 1.
		if (style.antialias) {
			final PathBuilder cpath = convertPath(path, matrix);
			final Rasterizer rasterizer = resetToBounds();
			rasterizeStroke(rasterizer, cpath, null, stroke, 1.0F, style.underline);
			compositeScanlines(rasterizer, strokeColor, style.fullCover, knockout);
		} else {
			Matrix scaleMatrix = null;
			Matrix reverse = null;
			float maxScale = 1.0F;
			if (matrix != null) {
				// maxScale is the larger of |scaleX| and |skewY|. E.g. scaleX 2, scaleY 3, no
				// skew: maxScale 2, scaleMatrix (1, 0, 0, 1.5), width doubled. The points go
				// through reverse, which combines the matrix with scaleMatrix's inverse.
				maxScale = Math.max(Math.abs(matrix.getScaleX()), Math.abs(matrix.getSkewY()));
				scaleMatrix = new Matrix(
						matrix.getScaleX() / maxScale, matrix.getSkewY() / maxScale,
						matrix.getSkewX() / maxScale, matrix.getScaleY() / maxScale,
						0.0F, 0.0F);
				reverse = scaleMatrix.invert();
				reverse = matrix.multiply(reverse);
			}
			final PathBuilder cpath = convertPath(path, reverse);
			final Rasterizer rasterizer = resetToBounds();
			rasterizeStroke(rasterizer, cpath, scaleMatrix, stroke, maxScale, style.underline);
			compositeScanlines(rasterizer, strokeColor, style.fullCover, knockout);
		}
		return true;
	}

	/**
	 * Renders the rasterizer's coverage onto the bitmap in the given colour
	 * through a ScanlineComposer sink; with {@code knockout} the backdrop is
	 * the blend source.
	 */
	private void compositeScanlines(final Rasterizer rasterizer, final int fillColor,
			final boolean fullCover, final boolean knockout) {
		// Shadows the field: the backdrop is handed to the composer only with knockout.
		final ImageSource backdrop = knockout ? this.backdrop : null;
		final ScanlineComposer composer = new ScanlineComposer(
				bitmap, backdrop, clipState, fillColor, fullCover, rgbByteOrder);
		ScanlineRenderer.render(rasterizer, new RunBuffer(), composer, lastStyle.aliased);
	}

	/**
	 * Translates the StrokeStyle (join/cap codes, dash array, min-width clamp)
	 * into stroke primitives and adds the result to the rasterizer.
	 */
	private static void rasterizeStroke(final Rasterizer rasterizer, final PathBuilder cpath,
			final Matrix matrix, final StrokeStyle stroke, final float scale, final boolean boolAdjust) {
		int nCap;
		switch (stroke.cap) {
			case ROUND:
				nCap = 2;
			break;
			case SQUARE:
				nCap = 1;
			break;
			default:
				nCap = 0;
			break;
		}
		int nJoin;
		switch (stroke.join) {
			case ROUND:
				nJoin = 2;
			break;
			case BEVEL:
				nJoin = 3;
			break;
			default:
				nJoin = 1;
			break;
		}
		float fWidth = stroke.width * scale;
		float min_width = 1.0F;
		if (matrix != null) {
			// Keeps the stroke about one device unit wide after the matrix: axis lengths 2 and 4
			// give a mean of 3 and a minimum of 1/3.
			min_width = 1.0F / ((matrix.xAxisLength() + matrix.yAxisLength()) / 2.0F);
		}
		fWidth = Math.max(fWidth, min_width);
		final float[] pDashArray = stroke.dashArray;
		// An empty dash array means a solid stroke.
		boolean bDashed = pDashArray.length != 0;
		if (bDashed) {
			float patternLength = 0.0F;
			for (final float fElement : pDashArray) {
				// One non-finite entry makes the whole stroke solid. Negative entries add nothing
				// to the total.
				if (!Float.isFinite(fElement)) {
					bDashed = false;
					break;
				}
				patternLength += Math.max(0.0F, fElement);
			}
			// Too short a pattern strokes solid: [0.02, 0.03] at scale 1 totals 0.05.
			if (patternLength * scale < 0.1F) {
				bDashed = false;
			}
		}
		StrokeFilter stroker;
		if (bDashed) {
			final DashFilter dasher = new DashFilter(cpath);
			for (final float element : pDashArray) {
				// Entries at or below 1e-6 are sent as 0.1, and all entries are scaled and made
				// non-negative: 0 at scale 2 becomes 0.2.
				dasher.addDash(Math.abs((element <= 1.0E-6F ? 0.1F : element) * scale));
			}
			dasher.setPhase(stroke.dashPhase * scale);
			stroker = new StrokeFilter(dasher);
		} else {
			stroker = new StrokeFilter(cpath);
		}
		// These four setters carry, in order, the join code, cap code, miter limit and clamped
		// width.
		stroker.setJoinStyle(nJoin);
		stroker.setCapStyle(nCap);
		stroker.setMiterLimit(stroke.miterLimit);
		stroker.setWidth(fWidth);
		rasterizer.addStroke(stroker, matrix, 0);
	}

	/** Clamps a coordinate into the range -32000..32000. */
	private static float clampCoord(final float value) {
		return Math.max(-32000.0F, Math.min(32000.0F, value));
	}

	/**
	 * Converts a ContentItem segment list (each point optionally transformed
	 * by the matrix) into a PathBuilder. A Bezier segment takes its control
	 * points from the previous segment and the two following ones.
	 */
	private static PathBuilder convertPath(final ContentItem input, final Matrix matrix) {
		final PathBuilder cpath = new PathBuilder();
		final List<ContentItem.Segment> path = input.getSegments();
		for (int i = 0; i < path.size(); i++) {
			// Used as is only without a matrix; otherwise the transformed point is clamped
			// instead.
			float x = clampCoord(path.get(i).point.getX());
			float y = clampCoord(path.get(i).point.getY());
			if (matrix != null) {
				final PointF pos = matrix.transformPoint(path.get(i).point);
				x = clampCoord(pos.getX());
				y = clampCoord(pos.getY());
			}
			if (path.get(i).type == ContentItem.Segment.SegmentType.MOVE) {
				cpath.moveTo(x, y);
			} else if (path.get(i).type == ContentItem.Segment.SegmentType.LINE) {
				// A lone zero-length line is a LINE right after a MOVE, with a MOVE or the end
				// next. It is compared untransformed and widened by one unit after transforming.
				if (i > 0 && path.get(i - 1).hasType(ContentItem.Segment.SegmentType.MOVE)
						&& (i + 1 == path.size() || path.get(i + 1).hasType(ContentItem.Segment.SegmentType.MOVE))
						&& samePoint(path.get(i).point, path.get(i - 1).point)) {
					x++; // Kludge for infinitely thin line.
				}
				cpath.lineTo(x, y);
			} else if (path.get(i).type == ContentItem.Segment.SegmentType.BEZIER && i > 0
					&& i + 2 < path.size()) {
				// The curve is built from the previous segment's point, this one and the next two;
				// i += 2 consumes those two. A BEZIER with no predecessor or fewer than two
				// followers adds nothing.
				PointF c1 = path.get(i - 1).point;
				PointF c2 = path.get(i + 1).point;
				PointF end = path.get(i + 2).point;
				if (matrix != null) {
					c1 = matrix.transformPoint(c1);
					c2 = matrix.transformPoint(c2);
					end = matrix.transformPoint(end);
				}
				final CubicCurve curve = new CubicCurve(clampCoord(c1.getX()),
						clampCoord(c1.getY()), x, y, clampCoord(c2.getX()),
						clampCoord(c2.getY()), clampCoord(end.getX()), clampCoord(end.getY()));
				i += 2;
				cpath.addCurve(curve, 0, true);
			}
			// After a curve, this reads the closing flag of its last point.
			if (path.get(i).closed) {
				cpath.close();
			}
		}
		return cpath;
	}

	/** Re-position the internal Rasterizer to the device bitmap bounds and return it. */
	private Rasterizer resetToBounds() {
		// One shared instance. Each call discards what was added before, so a caller must finish
		// with it before calling again.
		sharedRasterizer.reset();
		sharedRasterizer.setClipBox(0, 0, getWidth(), getHeight());
		return sharedRasterizer;
	}

	private static boolean samePoint(final PointF p1, final PointF p2) {
		// Exact float equality, with no tolerance.
		return p1.getX() == p2.getX() && p1.getY() == p2.getY();
	}
}
