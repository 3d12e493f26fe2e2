package com.daldevo.it.juxviewer.view;

/**
 * A rendered page: packed BGRA pixels, row-major, {@code width * 4} bytes per row.
 *
 * @param width  the pixel width
 * @param height the pixel height
 * @param bgra   the packed BGRA pixels, row-major, {@code width * 4} bytes per row
 */
public record PageBitmap(int width, int height, byte[] bgra) {
}
