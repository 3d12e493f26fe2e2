package com.daldevo.it.pdf;

/** Clipping area with an optional byte coverage mask. */
public final class ClipMask {
	private Rect clipRect;
	private ImageSource mask;

	/**
	 * Creates a mask covering the render buffer.
	 *
	 * @param width buffer width in pixels
	 * @param height buffer height in pixels
	 */
	public ClipMask(int width, int height) {
		clipRect = new Rect(0, 0, width, height);
		mask = null;
	}

	/**
	 * Creates a copy of another mask.
	 *
	 * @param other mask to copy
	 */
	public ClipMask(ClipMask other) {
		// The copy shares the same Rect and ImageSource objects; no pixels are duplicated.
		clipRect = other.clipRect;
		mask = other.mask;
	}

	/** Clipping area. */
	public Rect getClipRect() {
		return clipRect;
	}

	/** Byte coverage mask for non-rectangular clips, or {@code null}. */
	public ImageSource getMask() {
		return mask;
	}

	/**
	 * Intersects this mask with a rectangle.
	 *
	 * @param clipRect clipping rectangle
	 */
	public void intersectClip(Rect clipRect) {
		// Without a mask only the rectangle shrinks. With one, the mask is cropped so its pixels
		// stay aligned with clipRect.
		if (mask == null) {
			this.clipRect = this.clipRect.intersect(clipRect);
			return;
		}
		copyMaskRegion(clipRect, this.clipRect, mask);
	}

	/**
	 * Composites a byte coverage mask at an offset.
	 *
	 * @param left mask left coordinate
	 * @param top mask top coordinate
	 * @param mask source byte coverage mask
	 */
	public void compositeMask(int left, int top, ImageSource mask) {
		Rect maskRect = new Rect(left, top, left + mask.getWidth(), top + mask.getHeight());
		if (this.mask == null) {
			// With no current mask, the incoming mask is adopted, cropped to the current clip. Its
			// pixels are laid out relative to maskRect.
			copyMaskRegion(clipRect, maskRect, mask);
			return;
		}

		Rect newClip = clipRect.intersect(maskRect);
		// An empty rectangle with no mask clips everything.
		if (newClip.isEmpty()) {
			this.mask = null;
			this.clipRect = newClip;
			return;
		}

		ImageSource newMask = new ImageSource();
		newMask.allocate(newClip.width(), newClip.height(), PixelFormat.K8BPP_MASK);
		byte[] dest = newMask.getPixels();
		int destPitch = newMask.getPitch();

		byte[] clipPixels = this.mask.getPixels();
		int clipPitch = this.mask.getPitch();
		byte[] sourcePixels = mask.getPixels();
		int sourcePitch = mask.getPitch();

		for (int y = newClip.getTop(); y < newClip.getBottom(); y++) {
			// Each buffer is indexed relative to its own top-left corner: clipRect, maskRect and
			// newClip respectively.
			int clipOffset = (y - clipRect.getTop()) * clipPitch;
			int sourceOffset = (y - maskRect.getTop()) * sourcePitch;
			int destOffset = (y - newClip.getTop()) * destPitch;
			for (int x = newClip.getLeft(); x < newClip.getRight(); x++) {
				int clipCoverage = clipPixels[clipOffset + x - clipRect.getLeft()] & 0xFF;
				int sourceCoverage = sourcePixels[sourceOffset + x - maskRect.getLeft()] & 0xFF;
				// Coverages multiply. For example, 255 and 255 give 255, and 128 and 128 give
				// 16384 / 255, which is 64.
				dest[destOffset + x - newClip.getLeft()] = (byte) (clipCoverage * sourceCoverage / 255);
			}
		}

		this.clipRect = newClip;
		this.mask = newMask;
	}

	private void copyMaskRegion(Rect newClip, Rect oldClip, ImageSource mask) {
		this.clipRect = newClip.intersect(oldClip);
		if (this.clipRect.isEmpty()) {
			this.mask = null;
			return;
		}

		// When the crop changes nothing, the existing mask is reused without copying.
		if (this.clipRect.equals(oldClip)) {
			this.mask = mask;
			return;
		}

		ImageSource newMask = new ImageSource();
		newMask.allocate(this.clipRect.width(), this.clipRect.height(), PixelFormat.K8BPP_MASK);

		byte[] dest = newMask.getPixels();
		int destPitch = newMask.getPitch();
		byte[] sourcePixels = mask.getPixels();
		int sourcePitch = mask.getPitch();
		// colOffset is where the new clip starts within each row of the old mask. Because the new
		// clip is an intersection with oldClip, every copied row lies inside the source.
		int colOffset = this.clipRect.getLeft() - oldClip.getLeft();
		for (int y = this.clipRect.getTop(); y < this.clipRect.getBottom(); y++) {
			int destOffset = (y - this.clipRect.getTop()) * destPitch;
			int sourceOffset = (y - oldClip.getTop()) * sourcePitch + colOffset;
			System.arraycopy(sourcePixels, sourceOffset, dest, destOffset, this.clipRect.width());
		}
		this.mask = newMask;
	}
}
