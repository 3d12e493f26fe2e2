/*
 * Holds four independent flags, all false when constructed, with no logic.
 */
package com.daldevo.it.pdf;

public final class ImageOptions {
    public boolean isTiled;
    public boolean isFlipped;
    public boolean hasPalette;
    public boolean hasAlpha;

    public ImageOptions() {
    }
}
