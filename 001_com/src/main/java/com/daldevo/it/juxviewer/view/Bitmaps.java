/*
 * Copies a PageBitmap's raw BGRA bytes into a new WritableImage in one setPixels call, with a row
 * stride of width × 4 bytes.
 */
package com.daldevo.it.juxviewer.view;

import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;

/**
 * Conversion of a {@link PageBitmap} into a JavaFX {@link WritableImage}.
 */
final class Bitmaps {
    private Bitmaps() {
    }

    /**
     * Converts a packed width-by-height BGRA byte[] into a {@link WritableImage}, or
     * {@code null} for an empty/degenerate input or one whose byte[] cannot cover
     * width-by-height.
     */
    static WritableImage toImage(PageBitmap bmp) {
        if (bmp == null || bmp.width() <= 0 || bmp.height() <= 0 || bmp.bgra() == null) {
            return null;
        }
        // Both products are computed in long so they cannot wrap. The stride must fit in an int
        // because setPixels takes an int scanline length. A 50000x50000 bitmap needs 10^10 bytes,
        // which is caught here instead of overflowing.
        if ((long) bmp.width() * 4 > Integer.MAX_VALUE
                || (long) bmp.width() * bmp.height() * 4 > bmp.bgra().length) {
            return null; // declared geometry the byte[] cannot cover: refuse rather than throw
        }
        WritableImage img = new WritableImage(bmp.width(), bmp.height());
        img.getPixelWriter().setPixels(0, 0, bmp.width(), bmp.height(),
                PixelFormat.getByteBgraInstance(), bmp.bgra(), 0, bmp.width() * 4);
        return img;
    }
}
