package com.daldevo.it.pdf;

/**
 * Raster image page object carrying the image stream, its bitmap and its
 * placement matrix.
 */
public final class ImageObject extends PageObject {

    private static final PdfKey widthKey = PdfKey.of("Width");
    private static final PdfKey heightKey = PdfKey.of("Height");
    private static final PdfKey interpolateKey = PdfKey.of("Interpolate");

    /** PDF stream of the image, used for deferred decoding. */
    public PdfStream stream;

    /** Transformation applied to the image. */
    public Matrix matrix = Matrix.IDENTITY;

    public int fillPatternColor;

    /** The currently loaded bitmap. */
    public Bitmap bitmap;

    public int alpha = 255;

    public StrokeStyle strokeStyle;

    public boolean overprint;

    public TransferFunction transfer;

    public TilingPattern fillTiling;

    public int fillColor;

    public int strokeColor;

    /** Bitmap cache, for loading the scaled bitmap. */
    private ObjectCache bitmapLoader;

    /** Flag indicating that the bitmap can be loaded from the stream. */
    private boolean ready;

    /** The subsample factor of the cached bitmap. */
    private int cachedScale = 1;

    /**
     * Returns the value of the Interpolate key.
     *
     * @return true if is interpolated
     */
    public boolean isInterpolated() {
        // A missing stream or dictionary reads as not interpolated.
        if (stream != null && stream.getDictionary() != null) {
            return stream.getDictionary().getInt(interpolateKey) != 0;
        }
        return false;
    }

    @Override
    public int getObjectType() {
        return 3;
    }

    /**
     * Prepares the image for on-demand bitmap loading.
     *
     * @param stream the image XObject stream
     * @param bitmapLoader the cache for decoded bitmaps
     */
    void setSource(PdfStream stream, ObjectCache bitmapLoader) {
        this.stream = stream;
        this.bitmapLoader = bitmapLoader;
        // Enables loading from the stream. loadBitmap clears this flag when a decode fails, and
        // from then on getScaledBitmap returns the current bitmap without retrying.
        this.ready = true;
    }

    /**
     * Returns the bitmap decoded at full resolution.
     *
     * @return the bitmap
     */
    public Bitmap getThumbnail() {
        return loadBitmap(1);
    }

    /**
     * Returns a bitmap scaled to approximately the given maximum size.
     * <p>
     * Only actual downscaling is used; images smaller than the given max size
     * are returned in their original size.
     * <p>
     * When the image has not been prepared for loading, the in-memory
     * {@link #bitmap} is returned as-is.
     *
     * @param maxWidth the approximate maximum width
     * @param maxHeight the approximate maximum height
     *
     * @return the scaled bitmap, or the current bitmap if the load fails
     */
    public Bitmap getScaledBitmap(int maxWidth, int maxHeight) {
        // Before setSource, or after a failed decode, the in-memory bitmap is returned unchanged,
        // even if it is null.
        if (!ready) {
            return bitmap;
        }
        int subsample = computeSubsample(maxWidth, maxHeight);
        return loadBitmap(subsample);
    }

    /**
     * Compute the subsample factor needed to decode to at least the given
     * dimensions without upscaling.
     *
     * @param reqWidth the required width
     * @param reqHeight the required height
     *
     * @return power-of-two subsample factor (1, 2, 4 or 8)
     */
    int computeSubsample(int reqWidth, int reqHeight) {
        int srcWidth = getSourceWidth();
        int srcHeight = getSourceHeight();
        // An unknown source size or a non-positive request falls back to full resolution.
        if (reqWidth <= 0 || reqHeight <= 0 || srcWidth <= 0 || srcHeight <= 0) {
            return 1;
        }

        int subsample = 1;
        while (subsample < 8) {
            // The factor doubles while the next halving still meets both requested sizes, and
            // stops at 8. For example, a 1000x800 source with a 200x150 request gives 4 (250x200),
            // because 8 would give 125 in width, below 200.
            if (srcWidth / (2 * subsample) >= reqWidth && srcHeight / (2 * subsample) >= reqHeight) {
                subsample *= 2;
            } else {
                break;
            }
        }
        return subsample;
    }

    /**
     * Read the actual source image width from the stream dictionary.
     *
     * @return the source width, or 0 if unknown
     */
    private int getSourceWidth() {
        return (stream != null && stream.getDictionary() != null)
                ? stream.getDictionary().getInt(widthKey)
                : 0;
    }

    /**
     * Read the actual source image height from the stream dictionary.
     *
     * @return the source height, or 0 if unknown
     */
    private int getSourceHeight() {
        return (stream != null && stream.getDictionary() != null)
                ? stream.getDictionary().getInt(heightKey)
                : 0;
    }

    /**
     * Loads the bitmap at the requested scale.
     * <p>
     * Checks the cache first, then decodes via ImageLoader, and stores the
     * result in the cache. The member bitmap is reused if its scale is at
     * least as fine as the requested one.
     * <p>
     * When the source stream is null (direct bitmap), the in-memory bitmap is
     * returned unchanged.
     *
     * @param subsample the subsample factor
     *
     * @return the bitmap at the best available scale, or the current bitmap
     *         if decoding fails
     */
    private Bitmap loadBitmap(int subsample) {
        // A held bitmap at the same or a finer scale (a smaller factor) satisfies the request,
        // while a coarser one is reloaded. cachedScale starts at 1, so a bitmap assigned directly
        // counts as full resolution.
        if (bitmap != null && cachedScale <= subsample) {
            return bitmap;
        }

        // A direct bitmap with no stream cannot be decoded again.
        if (stream == null) {
            return bitmap;
        }

        int objNum = stream.getObjectNumber();

        // Check cache
        if (bitmapLoader != null) {
            Bitmap cached = bitmapLoader.findNearestEntry(objNum, subsample);
            if (cached != null) {
                bitmap = cached;
                // The scale is recomputed from the returned bitmap's width instead of being taken
                // from the request.
                cachedScale = computeScale(cached);
                return cached;
            }
        }

        // Decode via lazy decoder
        Bitmap decoded = new ImageLoader(stream).decodeScaled(subsample);
        if (decoded == null) {
            // A failed decode disables further loading, and the previous bitmap, possibly null, is
            // returned.
            ready = false;
            return bitmap;
        }
        // Cache and record the scale actually delivered, which may differ from the requested
        // factor.
        int scale = computeScale(decoded);

        // Store in cache
        if (bitmapLoader != null) {
            bitmapLoader.putEntryAt(objNum, scale, decoded);
        }

        bitmap = decoded;
        cachedScale = scale;
        return decoded;
    }

    /**
     * Compute the actual subsample scale from a returned bitmap.
     * The decoder may return a different scale than requested, so infer the
     * real scale from the bitmap width vs the source width.
     *
     * @param bm the decoded bitmap
     *
     * @return the actual subsample scale (1 = full resolution)
     */
    private int computeScale(Bitmap bm) {
        int srcWidth = getSourceWidth();
        int bmWidth = bm.getWidth();
        // Integer division of source width by bitmap width. For example, 1000/250 gives 4 and
        // 1000/300 gives 3. An unknown width, or a bitmap wider than the source, counts as full
        // resolution.
        if (srcWidth > 0 && bmWidth > 0 && bmWidth <= srcWidth) {
            return Math.max(1, srcWidth / bmWidth);
        }
        return 1;
    }

    @Override
    public void onReset() {
        // The image fills the unit square in its own space, so its bounds are that square mapped
        // through the matrix.
        bbox = matrix.transformRect(new FloatRect2(0, 0, 1, 1));
    }

}
