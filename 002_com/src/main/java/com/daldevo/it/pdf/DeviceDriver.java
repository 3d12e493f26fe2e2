package com.daldevo.it.pdf;

/**
 * The drawing primitives of one output device. {@link Canvas} draws through a driver; the raster
 * implementation is {@link AggDeviceDriver}.
 */
public abstract class DeviceDriver {

    public abstract DeviceType getDeviceType();

    /** Whether clips can be set from paths. */
    public abstract boolean supportsClipPath();

    /** Whether paths can be filled and stroked. */
    public abstract boolean supportsPathFill();

    /** Whether shadings can be painted onto the device pixels. */
    public abstract boolean supportsShading();

    /** Whether device pixels can be copied out with {@link #getDIBits}. */
    public abstract boolean supportsBitmapCopy();

    public abstract boolean hasAlphaChannel();

    public abstract boolean drawsFullCoverage();

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract int getBitsPerPixel();

    /** Saves the clip state. */
    public abstract void pushState();

    /** Restores the last saved clip state; with {@code keepTop} it stays saved. */
    public abstract void popState(boolean keepTop);

    /** The current clip rectangle in device pixels. */
    public abstract Rect getClipBox();

    /** The backdrop the device composes over, or {@code null}. */
    public abstract ImageSource getBackdrop();

    /** Copies the device pixels at ({@code left}, {@code top}) into {@code target}. */
    public abstract boolean getDIBits(ImageSource target, int left, int top);

    /** Fills a device rectangle with a colour inside the clip. */
    public abstract boolean fillRect(Rect rect, int color);

    /** The coverage mask of the current clip, or {@code null} for a plain rectangle. */
    public abstract ImageSource getClipBitmap();

    public abstract int getRasterDepth();

    /** Narrows the clip to the area of a filled path. */
    public abstract boolean clipFill(ContentItem path, Matrix matrix, GlyphStyle style);

    /** Narrows the clip to the area of a stroked path. */
    public abstract boolean clipStroke(ContentItem path, Matrix matrix, StrokeStyle stroke);

    /** Fills and then strokes a path. */
    public abstract boolean drawPath(ContentItem path, Matrix matrix, StrokeStyle stroke,
            int fillColor, int strokeColor, GlyphStyle style);
}
