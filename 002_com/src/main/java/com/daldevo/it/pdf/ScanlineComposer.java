package com.daldevo.it.pdf;

/**
 * Fill sink for {@link ScanlineRenderer}. For each scanline row,
 * composes the run-encoded coverage into the destination bitmap using the
 * supplied solid fill colour, clipped against the clip box and the optional
 * clip mask.
 *
 * <p>The pixel handling is chosen once in the constructor from the
 * destination format ({@code pixelMode}) and {@link #compose} dispatches
 * on it.
 */
public final class ScanlineComposer implements ScanlineSink {

	private static final int MODE_GRAY = 0; // 8bpp

	private static final int MODE_BGRA = 1; // BGRA, blended with destination alpha

	private static final int MODE_OPAQUE = 2; // other formats, colour channels only

	/** Destination bitmap. */
	private final ImageSource dest;
	/** Optional bitmap read as blend source instead of the destination. */
	private final ImageSource backdrop;

	// Fill color and its alpha.
	private final int color;
	/**
	 * Colour alpha, 0..255, the base of every per-pixel alpha.
	 */
	private final int colorAlpha;
	// When true, coverage from the scanline is ignored in the 24/32bpp paths.
	private final boolean fullCover;
	// Clip rectangle; pixels outside it are not written.
	private final Rect clipBox;

	// Optional 8-bit clip mask, positioned at the clip box's top-left.
	private final ImageSource clipBitmap;

	// Snapshot pixel-format flags so the per-pixel branches are constants.
	private final int pixelMode; // MODE_GRAY | MODE_BGRA | MODE_OPAQUE

	// Gray value for 8bpp destinations, per-channel values in stored
	// byte order otherwise, taken once from the colour.
	private final int gray;
	private final int red;
	private final int green;
	private final int blue;

	/**
	 *
	 * @param destImage
	 *            destination bitmap
	 * @param backdropImage
	 *            optional separate blend source
	 * @param clip
	 *            optional clip mask
	 * @param color
	 *            packed fill colour
	 * @param fullCover
	 *            when true, 24/32bpp paths take their alpha from the colour
	 *            and clip mask only, ignoring scanline coverage
	 * @param rgbByteOrder
	 *            RGB byte order requested; rejected
	 */
	public ScanlineComposer(final ImageSource destImage, final ImageSource backdropImage, final ClipMask clip,
			final int color, final boolean fullCover, final boolean rgbByteOrder) {
		if (rgbByteOrder) {
			throw new IllegalStateException("RGB-byte-order rendering is not supported");
		}
		dest = destImage;
		backdrop = backdropImage;
		this.color = color;
		colorAlpha = ColorUtil.alpha(color);
		this.fullCover = fullCover;
		clipBox = clip != null ? clip.getClipRect()
				: new Rect(0, 0, destImage.getWidth(), destImage.getHeight());
		clipBitmap = clip != null ? clip.getMask() : null;

		// Snapshot the destination format (and the colour components, so
		// we don't re-extract them per pixel).
		if (destImage.getFormat().bitsPerPixel() == 8) {
			pixelMode = MODE_GRAY;
			// An 8bpp mask destination always gets gray 255, whatever the colour; otherwise it
			// gets the colour's luminance.
			if (destImage.drawsFullCoverage()) {
				gray = 255;
				red = 0;
				green = 0;
				blue = 0;
			} else {
				final int r = ColorUtil.red(color);
				final int g = ColorUtil.green(color);
				final int b = ColorUtil.blue(color);
				gray = ColorUtil.luminance(r, g, b);
				red = 0;
				green = 0;
				blue = 0;
			}
		} else {
			gray = 0;
			// Named by stored position: red holds byte 0, which is the colour's blue, and blue
			// holds byte 2, which is the colour's red.
			red = ColorUtil.blue(color);
			green = ColorUtil.green(color);
			blue = ColorUtil.red(color);
			// Only BGRA blends alpha. Every other non-8bpp format, 24bpp included, takes
			// MODE_OPAQUE.
			pixelMode = destImage.getFormat() == PixelFormat.BGRA ? MODE_BGRA : MODE_OPAQUE;
		}
	}

	// ----------------------------------------------------------------
	// ScanlineSink — main compose pass
	// ----------------------------------------------------------------

	@Override
	public void onRowStart(final int row) {
		// No-op: ScanlineComposer reads everything it needs from the
		// snapshot fields set in the constructor.
	}

	/**
	 * Picks the current row's pixel offsets up front, clips each run against
	 * the clip box, and dispatches on the pixel mode to write the colour.
	 */
	@Override
	public void compose(final RunBuffer buffer) {
		final int row = buffer.getRow();
		// Rows come from the buffer row in device coordinates; rows outside the clip box are
		// dropped whole.
		if (row < clipBox.getTop() || row >= clipBox.getBottom()) {
			return;
		}
		final byte[] destBuffer = dest.getPixels();
		final int destOffset = dest.getStride() * row;
		final int bytesPerPixel = dest.getFormat().bitsPerPixel() / 8;
		// With a backdrop, blend sources are read from it at the destination's x offsets, so it
		// must share the destination's bytes per pixel.
		final byte[] blendBuffer = backdrop != null ? backdrop.getPixels() : destBuffer;
		final int blendOffset = backdrop != null ? backdrop.getStride() * row : destOffset;
		final byte[] scanline = buffer.getBytes();
		final byte[] clipAlphaBuffer = clipBitmap != null ? clipBitmap.getPixels() : null;
		final int clipStride = clipBitmap != null ? clipBitmap.getStride() : 0;
		final int runCount = buffer.getRunIndex();
		// Runs are numbered 1..getRunIndex inclusive. A count of zero or less ends the row;
		// MaskCompositor treats such runs as repeats, but this sink never draws them.
		for (int runIndex = 1; runIndex <= runCount; runIndex++) {
			final RunBuffer.Run currentRun = buffer.getRun(runIndex);
			if (currentRun.count <= 0) {
				break;
			}
			final int xPos = currentRun.start;
			final int dest_pos = destOffset + xPos * bytesPerPixel;
			final int blend_pos = blendOffset + xPos * bytesPerPixel;
			final int scanline_pos = currentRun.offset;
			// Mask index, anchored at the clip box corner: top 10, left 5, stride 100, row 12 and
			// xPos 7 give 202. x is added per pixel.
			final int clip_pos = clipAlphaBuffer != null
					? (row - clipBox.getTop()) * clipStride + xPos - clipBox.getLeft()
					: -1;
			// x1 and x2 are offsets into the run, shared by destination, scanline and mask. Clip
			// 10..50 with a run at 5 of length 60 gives x1 5 and x2 45, i.e. pixels 10..49.
			int x1 = xPos < clipBox.getLeft() ? clipBox.getLeft() - xPos : 0;
			final int x2 = xPos + currentRun.count < clipBox.getRight() ? currentRun.count
					: clipBox.getRight() - xPos;
			switch (pixelMode) {
				case MODE_GRAY :
					compositeGray(destBuffer, dest_pos, blendBuffer, blend_pos, x1, x2, scanline,
							scanline_pos, clipAlphaBuffer, clip_pos);
				break;
				case MODE_BGRA :
					compositeRgba(destBuffer, dest_pos, blendBuffer, blend_pos, bytesPerPixel,
							x1, x2, scanline, scanline_pos, clipAlphaBuffer, clip_pos);
				break;
				default :
					compositeOpaque(destBuffer, dest_pos, blendBuffer, blend_pos, bytesPerPixel,
							x1, x2, scanline, scanline_pos, clipAlphaBuffer, clip_pos);
				break;
			}
		}
	}

	/**
	 * Used when fullCover is set: coverage is ignored and only colour and clip alpha count.
	 */
	private int scaleAlpha(final int clipAlphaBase) {
		// The colour's alpha, scaled by the clip alpha when there is one.
		return clipAlphaBase >= 0 ? colorAlpha * clipAlphaBase / 255 : colorAlpha;
	}

	/**
	 * Colour alpha times scanline coverage, times clip alpha when present.
	 * With a clip the product is divided twice in turn; the intermediate
	 * truncation differs by ±1 from a single fused divide.
	 */
	private int multiplyAlpha(final int scanlineAlphaBase, final int clipAlphaBase) {
		// The largest product, 255 * 255 * 255 = 16,581,375, fits an int. E.g. colour 255,
		// coverage 128 and clip 128 give 64.
		return clipAlphaBase >= 0 ? colorAlpha * scanlineAlphaBase * clipAlphaBase / 255 / 255
				: colorAlpha * scanlineAlphaBase / 255;
	}

	// ----------------------------------------------------------------
	// Mode-specific compositor loops.
	// ----------------------------------------------------------------

	private void compositeGray(final byte[] dest_scan, final int dest_pos, final byte[] blendScan,
			final int blendPos, final int x1, final int x2, final byte[] scanline,
			final int scan_pos, final byte[] clipAlphaScan, final int clip_pos) {
		// 8bpp always multiplies in scanline coverage; fullCover has no effect here.
		for (int x = x1; x < x2; x++) {
			final int alpha = multiplyAlpha(scanline[scan_pos + x] & 0xFF,
					clipAlphaScan != null ? clipAlphaScan[clip_pos + x] & 0xFF : -1);
			if (alpha == 0) {
				continue;
			}
			// Full alpha writes without reading the blend source.
			if (alpha == 255) {
				dest_scan[dest_pos + x] = (byte) gray;
				continue;
			}
			dest_scan[dest_pos + x] = (byte) ColorUtil.blend(blendScan[blendPos + x] & 0xFF, gray,
					alpha);
		}
	}

	private void compositeRgba(final byte[] dest_scan, final int dest_pos, final byte[] blendScan,
			final int blendPos, final int bytesPerPixel, final int x1, final int x2, final byte[] scanline,
			final int scan_pos, final byte[] clipAlphaScan, final int clip_pos) {
		for (int x = x1; x < x2; x++) {
			final int clipAlpha = clipAlphaScan != null ? clipAlphaScan[clip_pos + x] & 0xFF : -1;
			final int alpha = fullCover ? scaleAlpha(clipAlpha)
					: multiplyAlpha(scanline[scan_pos + x] & 0xFF, clipAlpha);
			if (alpha == 0) {
				continue;
			}
			if (alpha == 255) {
				ColorUtil.writeColor(dest_scan, dest_pos + x * bytesPerPixel, color);
				continue;
			}
			// Read from the backdrop when one is set; the result goes to the destination.
			final int dest_alpha = blendScan[blendPos + x * bytesPerPixel + 3] & 0xFF;
			if (dest_alpha == 0) {
				// Fast path — no backdrop alpha to fight.
				dest_scan[dest_pos + x * bytesPerPixel] = (byte) red;
				dest_scan[dest_pos + x * bytesPerPixel + 1] = (byte) green;
				dest_scan[dest_pos + x * bytesPerPixel + 2] = (byte) blue;
				dest_scan[dest_pos + x * bytesPerPixel + 3] = (byte) alpha;
				continue;
			}
			// Union of the two alphas; dest_alpha > 0 keeps final_alpha positive for the divide.
			// E.g. dest 128 and alpha 128 give final 192 and ratio 170.
			final int final_alpha = dest_alpha + alpha - dest_alpha * alpha / 255;
			final int alpha_ratio = alpha * 255 / final_alpha;
			dest_scan[dest_pos + x * bytesPerPixel] = (byte) ColorUtil.blend(
					blendScan[blendPos + x * bytesPerPixel] & 0xFF, red, alpha_ratio);
			dest_scan[dest_pos + x * bytesPerPixel + 1] = (byte) ColorUtil.blend(
					blendScan[blendPos + x * bytesPerPixel + 1] & 0xFF, green, alpha_ratio);
			dest_scan[dest_pos + x * bytesPerPixel + 2] = (byte) ColorUtil.blend(
					blendScan[blendPos + x * bytesPerPixel + 2] & 0xFF, blue, alpha_ratio);
			dest_scan[dest_pos + x * bytesPerPixel + 3] = (byte) final_alpha;
		}
	}

	private void compositeOpaque(final byte[] dest_scan, final int dest_pos, final byte[] blendScan,
			final int blendPos, final int bytesPerPixel, final int x1, final int x2, final byte[] scanline,
			final int scan_pos, final byte[] clipAlphaScan, final int clip_pos) {
		for (int x = x1; x < x2; x++) {
			final int clipAlpha = clipAlphaScan != null ? clipAlphaScan[clip_pos + x] & 0xFF : -1;
			final int alpha = fullCover ? scaleAlpha(clipAlpha)
					: multiplyAlpha(scanline[scan_pos + x] & 0xFF, clipAlpha);
			if (alpha == 0) {
				continue;
			}
			if (alpha == 255) {
				// Four-byte pixels take the packed colour; three-byte pixels get only the colour
				// bytes.
				if (bytesPerPixel == 4) {
					ColorUtil.writeColor(dest_scan, dest_pos + x * bytesPerPixel, color);
				} else {
					dest_scan[dest_pos + x * bytesPerPixel] = (byte) red;
					dest_scan[dest_pos + x * bytesPerPixel + 1] = (byte) green;
					dest_scan[dest_pos + x * bytesPerPixel + 2] = (byte) blue;
				}
				continue;
			}
			// Partial alpha blends the colour bytes only, so a fourth byte keeps its value.
			dest_scan[dest_pos + x * bytesPerPixel] = (byte) ColorUtil
					.blend(blendScan[blendPos + x * bytesPerPixel] & 0xFF, red, alpha);
			dest_scan[dest_pos + x * bytesPerPixel + 1] = (byte) ColorUtil
					.blend(blendScan[blendPos + x * bytesPerPixel + 1] & 0xFF, green, alpha);
			dest_scan[dest_pos + x * bytesPerPixel + 2] = (byte) ColorUtil
					.blend(blendScan[blendPos + x * bytesPerPixel + 2] & 0xFF, blue, alpha);
		}
	}
}
