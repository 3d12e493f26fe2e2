/*
 * Builds and caches bitmap images of Type 3 glyphs for a given transform, so repeated draws at one
 * scale reuse a single image. glyphImage keys the cache on the matrix's linear part, keeps one
 * GlyphSlots per key for both the images and the snapped edge rows, and calls buildGlyph on a
 * miss. All cache reads and writes run under the instance lock.
 */
package com.daldevo.it.pdf;

import java.util.HashMap;
import java.util.Map;

public final class GlyphImageFactory {

    /**
     * Each field is a matrix component times 10000, rounded, with translation left out so glyphs
     * at different positions share entries; a scale of 0.12345678 becomes 1235.
     */
    record Key(int scaleX, int skewY, int skewX, int scaleY) {
    }

    private final Type3Font fontSource;
    private final Map<Key, GlyphSlots> cache = new HashMap<>();

    public GlyphImageFactory(Type3Font fontSource) {
        this.fontSource = fontSource;
    }

    public GlyphImage glyphImage(int characterCode, Matrix matrix) {
        synchronized (this) {
            Key key = new Key(
                    Numbers.roundToInt(matrix.getScaleX() * 10000.0F),
                    Numbers.roundToInt(matrix.getSkewY() * 10000.0F),
                    Numbers.roundToInt(matrix.getSkewX() * 10000.0F),
                    Numbers.roundToInt(matrix.getScaleY() * 10000.0F));
            GlyphSlots slots = cache.computeIfAbsent(key, unused -> new GlyphSlots());
            GlyphImage cached = slots.image(characterCode);
            if (cached != null) {
                return cached;
            }
            GlyphImage built = buildGlyph(slots, characterCode, matrix);
            // A null result is not stored, so a glyph that cannot be built is attempted again on
            // each request.
            if (built != null) {
                slots.put(characterCode, built);
            }
            return built;
        }
    }

    private GlyphImage buildGlyph(
            GlyphSlots slots,
            int characterCode,
            Matrix matrix) {
        Type3Glyph entry = fontSource.getGlyph(characterCode);
        if (entry == null) {
            return null;
        }
        ImageSource glyphImage = entry.getImage() == null ? null : entry.getImage().toPixelSurface();
        if (glyphImage == null) {
            return null;
        }
        // Only the linear part of the caller's matrix is applied; translation comes solely from
        // the glyph's own matrix.
        Matrix scale = new Matrix(
                matrix.getScaleX(), matrix.getSkewY(), matrix.getSkewX(), matrix.getScaleY(),
                0, 0);
        Matrix glyphMatrix = entry.getMatrix().multiply(scale);
        // Only nearly axis-aligned transforms with a positive horizontal scale are handled.
        if (!(Math.abs(glyphMatrix.getSkewY()) < Math.abs(glyphMatrix.getScaleX()) / 100.0F
                && Math.abs(glyphMatrix.getSkewX()) < Math.abs(glyphMatrix.getScaleY()) / 100.0F
                && glyphMatrix.getScaleX() > 0.0F)) {
            return null;
        }
        int firstInkRow = GlyphImageFactory.firstInkRow(glyphImage);
        int lastInkRow = GlyphImageFactory.lastInkRow(glyphImage);
        // The bitmap must have ink in both its first and last rows; an image with no ink gives -1
        // for both and is rejected as well.
        if (firstInkRow != 0 || lastInkRow != glyphImage.getHeight() - 1) {
            return null;
        }
        // Example: scaleY 12 with translateY -2 gives top 10 and bottom -2, so they are swapped to
        // -2 and 10 and flip is set; scaleY -12 with translateY 10 already gives -2 and 10 and
        // keeps flip false.
        float top = glyphMatrix.getScaleY() + glyphMatrix.getTranslateY();
        float bottom = glyphMatrix.getTranslateY();
        boolean flip = top > bottom;
        if (flip) {
            float exchange = top;
            top = bottom;
            bottom = exchange;
        }
        // Both edges are snapped against earlier glyphs of this transform, so glyphs on one line
        // get identical row spans.
        int[] slot = slots.indicesFor(top, bottom);
        int firstY = slot[0];
        int lastY = slot[1];
        int rowsHigh = lastY - firstY;
        // The width is truncated, not rounded: 12.9 gives 12 pixels.
        int widthPixels = (int) glyphMatrix.getScaleX();
        if (widthPixels <= 0 || rowsHigh <= 0) {
            return null;
        }
        // A flipped glyph gets a negative height, so render mirrors the bitmap rows.
        ImageSource scaled = glyphImage.render(widthPixels, flip ? -rowsHigh : rowsHigh, new ImageOptions());
        if (scaled == null) {
            return null;
        }
        // The image is placed at the rounded x translation and the negated snapped top row.
        int originX = Numbers.roundToInt(glyphMatrix.getTranslateX());
        return new GlyphImage(originX, -firstY, scaled);
    }

    private static int firstInkRow(ImageSource image) {
        for (int row = 0; row < image.getHeight(); row++) {
            if (hasInk(image, row)) {
                return row;
            }
        }
        return -1;
    }

    private static int lastInkRow(ImageSource image) {
        for (int row = image.getHeight() - 1; row >= 0; row--) {
            if (hasInk(image, row)) {
                return row;
            }
        }
        return -1;
    }

    /**
     * Any byte above 64 in any channel counts as ink. Formats below 8 bits per pixel give 0 bytes
     * per pixel, so width bytes are scanned from the row offset.
     */
    private static boolean hasInk(ImageSource image, int row) {
        byte[] pixels = image.getPixels();
        int start = image.rowOffset(row);
        int bytesPerPixel = image.getBitsPerPixel() / 8;
        int end = start + image.getWidth() * Math.max(1, bytesPerPixel);
        for (int offset = start; offset < end; offset++) {
            if ((pixels[offset] & 0xFF) > 64) {
                return true;
            }
        }
        return false;
    }
}
