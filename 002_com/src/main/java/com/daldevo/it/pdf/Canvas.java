package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.List;

/**
 * The render device that page content is drawn on: an {@link ImageSource} raster behind an
 * {@link AggDeviceDriver}. Paths, clips and glyph outlines go through the driver; images are
 * stretched or transformed onto the raster here. Clips live in layers: {@link #beginLayer} saves
 * the clip and {@link #endLayer} restores it.
 */
public final class Canvas {

    private static final int[] LCD_FILTER = {8, 77, 86, 77, 8};

    private final ImageSource surface;
    private final DeviceDriver driver;

    private boolean antiAliasText = true;
    private boolean antiAliasPaths = true;
    private boolean antiAliasImages = true;
    private boolean subpixelText;
    private boolean hintText;

    private Canvas(ImageSource surface, DeviceDriver driver) {
        this.surface = surface;
        this.driver = driver;
    }

    /** A canvas drawing on {@code surface}, or {@code null} when it has no pixels or 1-bit pixels. */
    public static Canvas create(ImageSource surface) {
        return create(surface, null, false);
    }

    /** Same as {@link #create(ImageSource)}: the canvas a page is rendered on. */
    public static Canvas forSurface(ImageSource surface) {
        return create(surface);
    }

    /**
     * A canvas for a transparency group layer. {@code backdrop} holds what lies beneath the layer;
     * with {@code groupKnockout} paths blend against the backdrop instead of the layer.
     */
    public static Canvas create(ImageSource surface, ImageSource backdrop, boolean groupKnockout) {
        if (surface == null || surface.getPixels() == null) {
            return null;
        }
        PixelFormat format = surface.getFormat();
        if (format == PixelFormat.INVALID || format.bitsPerPixel() == 1) {
            return null;
        }
        return new Canvas(surface, new AggDeviceDriver(surface, false, backdrop, groupKnockout));
    }

    public void setAntiAlias(boolean text, boolean paths, boolean images) {
        antiAliasText = text;
        antiAliasPaths = paths;
        antiAliasImages = images;
    }

    /** Draws glyphs with a coverage per colour byte (LCD subpixel text). */
    public void setSubpixelText(boolean subpixel) {
        subpixelText = subpixel;
    }

    /** Marks glyph fills as hinted. */
    public void setHintText(boolean hint) {
        hintText = hint;
    }

    /** Saves the clip; the matching {@link #endLayer} restores it. */
    public void beginLayer() {
        driver.pushState();
    }

    /** Restores the clip saved by the last {@link #beginLayer}; with {@code keep} it stays saved. */
    public void endLayer(boolean keep) {
        driver.popState(keep);
    }

    /** The clip rectangle in device pixels. */
    public Rect clipBounds() {
        return driver.getClipBox();
    }

    /**
     * Whether text clips can be applied in place. They cannot: the renderer draws nodes clipped by
     * text through a layer with the glyphs rasterised as a mask.
     */
    public boolean supportsSoftMask() {
        return false;
    }

    /** Whether group layers get a copy of the pixels beneath them. */
    public boolean needsBackdrop() {
        return driver.supportsBitmapCopy();
    }

    /** Copies the pixels at ({@code left}, {@code top}), over the backdrop if any, into {@code dest}. */
    public void copyBackdrop(ImageSource dest, int left, int top) {
        driver.getDIBits(dest, left, top);
    }

    public ImageSource currentSurface() {
        return surface;
    }

    public ImageSource backdropSurface() {
        return driver.getBackdrop();
    }

    /** The coverage mask of the clip, anchored at the top-left of {@link #clipBounds}, or null. */
    public ImageSource maskSurface() {
        return driver.getClipBitmap();
    }

    /** Narrows the clip to the inside of {@code path} under the fill rule of {@code style}. */
    public void addClip(ContentItem path, Matrix matrix, GlyphStyle style) {
        if (path != null) {
            driver.clipFill(path, matrix, pathStyle(style));
        }
    }

    /** Narrows the clip to {@code path} stroked with {@code stroke}. */
    public void addClip(ContentItem path, Matrix matrix, StrokeStyle stroke) {
        if (path != null && stroke != null) {
            driver.clipStroke(path, matrix, stroke);
        }
    }

    /** Fills {@code path} with {@code fillColor}, then strokes it with {@code strokeColor}. */
    public void drawItem(ContentItem path, Matrix matrix, StrokeStyle stroke, int fillColor,
            int strokeColor, GlyphStyle style) {
        if (path != null) {
            driver.drawPath(path, matrix, stroke, fillColor, strokeColor, pathStyle(style));
        }
    }

    /** Draws an image mask: the unit square mapped by {@code matrix} painted in {@code color}. */
    public void drawBitmap(Bitmap mask, int color, Matrix matrix, boolean interpolate) {
        drawImage(mask, matrix, color, 255, interpolate);
    }

    /** Draws an image onto the unit square mapped by {@code matrix}, at 0..255 {@code alpha}. */
    public void drawBitmap(Bitmap image, Matrix matrix, int alpha, boolean interpolate) {
        drawImage(image, matrix, 0, alpha, interpolate);
    }

    /** Paints {@code color} through an image mask placed by {@code matrix}. */
    public void fill(Bitmap mask, int color, Matrix matrix) {
        drawImage(mask, matrix, color, 255, false);
    }

    /**
     * Fills the outlines of laid-out glyphs of one font in {@code color}. With subpixel text on
     * (and anti-aliased text on an RGB surface) each glyph is rasterised at three times the
     * horizontal resolution and the red, green and blue bytes take the coverage of their own
     * third of the pixel.
     */
    public void drawGlyphs(List<PlacedGlyph> glyphs, FontFacade font, Matrix matrix, int color) {
        GlyphStyle style = new GlyphStyle(GlyphStyle.FillRule.WINDING);
        style.aliased = !antiAliasText;
        style.hinted = hintText;
        boolean lcd = subpixelText && antiAliasText && surface.getFormat().bitsPerPixel() >= 24;
        List<ContentItem> outlines = new ArrayList<>();
        List<Matrix> places = new ArrayList<>();
        FloatRect2 bounds = null;
        for (PlacedGlyph glyph : glyphs) {
            ContentItem outline = font.getGlyphOutlineAt(glyph.glyphId, glyph.glyphWidth);
            if (outline == null) {
                continue;
            }
            // The outline sits at the glyph origin, shaped by the glyph's own matrix when it has one.
            Matrix place = glyph.applyTransform(
                    new Matrix(1f, 0f, 0f, 1f, glyph.origin.getX(), glyph.origin.getY())).multiply(matrix);
            if (!lcd) {
                driver.drawPath(outline, place, null, color, 0, style);
                continue;
            }
            outlines.add(outline);
            places.add(place);
            FloatRect2 box = place.transformRect(outline.getBounds());
            bounds = bounds == null ? box : bounds.union(box);
        }
        if (bounds == null) {
            return;
        }
        Rect clip = driver.getClipBox();
        // One pixel more on each side holds the colour fringes the filter spreads.
        Rect box = bounds.roundOut();
        Rect area = new Rect(box.getLeft() - 1, box.getTop(), box.getRight() + 1, box.getBottom()).intersect(clip);
        ImageSource coverage = new ImageSource();
        if (area.isEmpty() || !coverage.allocate(area.width() * 3, area.height(), PixelFormat.K8BPP_MASK)) {
            return;
        }
        DeviceDriver thirds = new AggDeviceDriver(coverage, false, null, false);
        Matrix toThirds = new Matrix(3f, 0f, 0f, 1f, -3f * area.getLeft(), -area.getTop());
        for (int i = 0; i < outlines.size(); i++) {
            thirds.drawPath(outlines.get(i), places.get(i).multiply(toThirds), null, -1, 0, style);
        }
        composeThirds(coverage, area, clip, color);
    }

    /**
     * Composes third-pixel coverage in {@code color}: each colour byte is blended by its third,
     * smoothed with the 5-tap filter (8, 77, 86, 77, 8)/256 that keeps colour fringes faint. A
     * pixel that is not opaque takes the mean of its thirds as one alpha.
     */
    private void composeThirds(ImageSource coverage, Rect area, Rect clip, int color) {
        byte[] thirds = coverage.getPixels();
        byte[] pixels = surface.getPixels();
        ImageSource clipMask = driver.getClipBitmap();
        int bytesPerPixel = surface.getFormat().bytesPerPixel();
        int[] source = {ColorUtil.blue(color), ColorUtil.green(color), ColorUtil.red(color)};
        int alpha = ColorUtil.alpha(color);
        int[] weight = new int[3];
        for (int y = area.getTop(); y < area.getBottom(); y++) {
            int row = coverage.rowOffset(y - area.getTop());
            for (int x = area.getLeft(); x < area.getRight(); x++) {
                int clipCoverage = clipMask == null ? 255 : clipMask.getPixels()[clipMask.rowOffset(y - clip.getTop())
                        + x - clip.getLeft()] & 0xFF;
                int sum = 0;
                for (int c = 0; c < 3; c++) {
                    // Byte c of a pixel (blue, green, red) sits on third 2 - c.
                    int third = (x - area.getLeft()) * 3 + 2 - c;
                    int filtered = 0;
                    for (int k = -2; k <= 2; k++) {
                        int at = third + k;
                        if (at >= 0 && at < coverage.getWidth()) {
                            filtered += LCD_FILTER[k + 2] * (thirds[row + at] & 0xFF);
                        }
                    }
                    weight[c] = (filtered >> 8) * alpha / 255 * clipCoverage / 255;
                    sum += weight[c];
                }
                if (sum == 0) {
                    continue;
                }
                int index = surface.rowOffset(y) + x * bytesPerPixel;
                if (surface.hasAlpha() && (pixels[index + 3] & 0xFF) != 255) {
                    int a = sum / 3;
                    int backdrop = pixels[index + 3] & 0xFF;
                    int result = backdrop + a - backdrop * a / 255;
                    if (result == 0) {
                        continue;
                    }
                    weight[0] = weight[1] = weight[2] = a * 255 / result;
                    pixels[index + 3] = (byte) result;
                }
                for (int c = 0; c < 3; c++) {
                    pixels[index + c] = (byte) ColorUtil.blend(pixels[index + c] & 0xFF, source[c], weight[c]);
                }
            }
        }
    }

    /** With path anti-aliasing off, paths are rasterised aliased. */
    private GlyphStyle pathStyle(GlyphStyle style) {
        if (antiAliasPaths || style.aliased) {
            return style;
        }
        GlyphStyle aliasedStyle = style.copy();
        aliasedStyle.aliased = true;
        return aliasedStyle;
    }

    /**
     * Draws an image or an image mask on the unit square mapped by {@code matrix}, inside the
     * clip. A matrix without rotation or skew stretches the image with {@link Bitmap#renderRegion};
     * any other samples it through the inverse matrix.
     */
    private void drawImage(Bitmap image, Matrix matrix, int color, int alpha, boolean interpolate) {
        if (image == null || image.getWidth() <= 0 || image.getHeight() <= 0 || alpha <= 0) {
            return;
        }
        Rect clip = driver.getClipBox();
        boolean mask = image.isMask();
        ImageSource placed;
        Rect area;
        if (matrix.getSkewX() == 0f && matrix.getSkewY() == 0f) {
            float x0 = matrix.getTranslateX();
            float x1 = x0 + matrix.getScaleX();
            float y0 = matrix.getTranslateY();
            float y1 = y0 + matrix.getScaleY();
            int left = Math.round(Math.min(x0, x1));
            int top = Math.round(Math.min(y0, y1));
            Rect dest = new Rect(left, top, Math.max(Math.round(Math.max(x0, x1)), left + 1),
                    Math.max(Math.round(Math.max(y0, y1)), top + 1));
            area = dest.intersect(clip);
            if (area.isEmpty()) {
                return;
            }
            ImageOptions options = new ImageOptions();
            options.hasAlpha = interpolate;
            options.isFlipped = !antiAliasImages;
            // A negative width mirrors the columns; the image's first row is its top, so a
            // positive device height (y growing down the page image) flips the rows.
            int width = matrix.getScaleX() < 0 ? -dest.width() : dest.width();
            int height = matrix.getScaleY() > 0 ? -dest.height() : dest.height();
            placed = image.renderRegion(width, height, options, area.getLeft() - dest.getLeft(),
                    area.getTop() - dest.getTop(), area.getRight() - dest.getLeft(),
                    area.getBottom() - dest.getTop());
        } else {
            area = matrix.transformRect(new FloatRect2(0, 0, 1, 1)).roundOut().intersect(clip);
            if (area.isEmpty()) {
                return;
            }
            placed = sample(image.getSurface(), matrix.invert(), area,
                    interpolate && antiAliasImages);
        }
        if (placed == null) {
            return;
        }
        ImageSource clipMask = driver.getClipBitmap();
        if (mask) {
            surface.drawMaskedBitmap(toCoverage(placed), color, area.getLeft(), area.getTop(), clip,
                    clipMask, clip.getLeft(), clip.getTop());
            return;
        }
        ImageSource layer = toBgra(placed);
        if (layer == null) {
            return;
        }
        // The layer's alpha takes the image alpha and the clip coverage before it is composed.
        byte[] pixels = layer.getPixels();
        for (int y = 0; y < layer.getHeight(); y++) {
            int offset = layer.rowOffset(y) + 3;
            for (int x = 0; x < layer.getWidth(); x++, offset += 4) {
                int a = (pixels[offset] & 0xFF) * alpha / 255;
                if (clipMask != null && a != 0) {
                    a = a * (clipMask.getPixels()[clipMask.rowOffset(area.getTop() + y - clip.getTop())
                            + area.getLeft() + x - clip.getLeft()] & 0xFF) / 255;
                }
                pixels[offset] = (byte) a;
            }
        }
        surface.compositeBitmap(area.getLeft(), area.getTop(), layer);
    }

    /**
     * Samples {@code source} for every pixel of {@code area}: each pixel centre goes through
     * {@code inverse} into the unit square, whose top row is the image's first row. Pixels outside
     * the square stay transparent. Masks give 8-bit coverage, colour images BGRA.
     */
    private static ImageSource sample(ImageSource source, Matrix inverse, Rect area, boolean bilinear) {
        if (source == null || source.getPixels() == null) {
            return null;
        }
        boolean mask = source.isMask();
        ImageSource out = new ImageSource();
        if (!out.allocate(area.width(), area.height(), mask ? PixelFormat.K8BPP_MASK : PixelFormat.BGRA)) {
            return null;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        byte[] pixels = out.getPixels();
        int[] color = new int[4];
        int[] corner = new int[4];
        for (int y = 0; y < area.height(); y++) {
            int offset = out.rowOffset(y);
            for (int x = 0; x < area.width(); x++) {
                PointF unit = inverse.transformPoint(
                        new PointF(area.getLeft() + x + 0.5f, area.getTop() + y + 0.5f));
                float u = unit.getX();
                float v = unit.getY();
                if (!(u >= 0 && u < 1 && v >= 0 && v < 1)) {
                    continue;
                }
                float sx = u * width;
                float sy = (1 - v) * height;
                if (bilinear) {
                    bilinear(source, sx - 0.5f, sy - 0.5f, color, corner);
                } else {
                    readPixel(source, Math.min((int) sx, width - 1), Math.min((int) sy, height - 1), color);
                }
                if (mask) {
                    pixels[offset + x] = (byte) color[3];
                } else {
                    int index = offset + x * 4;
                    pixels[index] = (byte) color[0];
                    pixels[index + 1] = (byte) color[1];
                    pixels[index + 2] = (byte) color[2];
                    pixels[index + 3] = (byte) color[3];
                }
            }
        }
        return out;
    }

    /** Weighs the four pixels around (x, y) into {@code out}, edges clamped. */
    private static void bilinear(ImageSource source, float x, float y, int[] out, int[] corner) {
        int x0 = (int) Math.floor(x);
        int y0 = (int) Math.floor(y);
        float fx = x - x0;
        float fy = y - y0;
        int maxX = source.getWidth() - 1;
        int maxY = source.getHeight() - 1;
        float[] sum = new float[4];
        for (int i = 0; i < 4; i++) {
            int px = Math.max(0, Math.min(maxX, x0 + (i & 1)));
            int py = Math.max(0, Math.min(maxY, y0 + (i >> 1)));
            float weight = ((i & 1) == 0 ? 1 - fx : fx) * ((i >> 1) == 0 ? 1 - fy : fy);
            readPixel(source, px, py, corner);
            for (int c = 0; c < 4; c++) {
                sum[c] += corner[c] * weight;
            }
        }
        for (int c = 0; c < 4; c++) {
            out[c] = Math.round(sum[c]);
        }
    }

    /** Reads pixel (x, y) as blue, green, red and alpha; a mask's coverage is its alpha. */
    private static void readPixel(ImageSource source, int x, int y, int[] out) {
        byte[] pixels = source.getPixels();
        int row = source.rowOffset(y);
        switch (source.getFormat()) {
            case K1BPP_MASK, K1BPP_RGB -> {
                int bit = (pixels[row + (x >> 3)] >> (7 - (x & 7))) & 1;
                out[0] = out[1] = out[2] = bit * 255;
                out[3] = source.isMask() ? bit * 255 : 255;
            }
            case K8BPP_MASK -> {
                out[0] = out[1] = out[2] = 0;
                out[3] = pixels[row + x] & 0xFF;
            }
            case K8BPP_RGB -> {
                out[0] = out[1] = out[2] = pixels[row + x] & 0xFF;
                out[3] = 255;
            }
            default -> {
                int bytes = source.getFormat().bytesPerPixel();
                int index = row + x * bytes;
                out[0] = pixels[index] & 0xFF;
                out[1] = pixels[index + 1] & 0xFF;
                out[2] = pixels[index + 2] & 0xFF;
                out[3] = source.getFormat() == PixelFormat.BGRA ? pixels[index + 3] & 0xFF : 255;
            }
        }
    }

    /** The coverage of a placed mask as an 8-bit mask. */
    private static ImageSource toCoverage(ImageSource placed) {
        if (placed.getFormat() == PixelFormat.K8BPP_MASK || placed.getFormat() == PixelFormat.K1BPP_MASK) {
            return placed;
        }
        ImageSource out = new ImageSource();
        if (!out.allocate(placed.getWidth(), placed.getHeight(), PixelFormat.K8BPP_MASK)) {
            return placed;
        }
        int[] color = new int[4];
        for (int y = 0; y < placed.getHeight(); y++) {
            for (int x = 0; x < placed.getWidth(); x++) {
                readPixel(placed, x, y, color);
                out.getPixels()[out.rowOffset(y) + x] = (byte) color[3];
            }
        }
        return out;
    }

    /** A placed image as straight-alpha BGRA, converted from its own format when needed. */
    private static ImageSource toBgra(ImageSource placed) {
        if (placed.getFormat() == PixelFormat.BGRA) {
            return placed;
        }
        ImageSource out = new ImageSource();
        if (!out.allocate(placed.getWidth(), placed.getHeight(), PixelFormat.BGRA)) {
            return null;
        }
        int[] color = new int[4];
        for (int y = 0; y < placed.getHeight(); y++) {
            int offset = out.rowOffset(y);
            for (int x = 0; x < placed.getWidth(); x++) {
                readPixel(placed, x, y, color);
                for (int c = 0; c < 4; c++) {
                    out.getPixels()[offset + x * 4 + c] = (byte) color[c];
                }
            }
        }
        return out;
    }
}
