package com.daldevo.it.pdf;

import static com.daldevo.it.pdf.ContentItem.Segment.SegmentType.BEZIER;
import static com.daldevo.it.pdf.ContentItem.Segment.SegmentType.LINE;
import static com.daldevo.it.pdf.ContentItem.Segment.SegmentType.MOVE;

import java.util.List;

import com.daldevo.it.pdf.ContentItem.Segment;

import xss.it.freetype.BoxMode;
import xss.it.freetype.CharEncoding;
import xss.it.freetype.CharMap;
import xss.it.freetype.FontFace;
import xss.it.freetype.Glyph;
import xss.it.freetype.GlyphBitmap;
import xss.it.freetype.GlyphBox;
import xss.it.freetype.GlyphLoad;
import xss.it.freetype.GlyphMetrics;
import xss.it.freetype.GlyphTransform;
import xss.it.freetype.HintTarget;
import xss.it.freetype.MultipleMaster;
import xss.it.freetype.OutlineSink;
import xss.it.freetype.PixelMode;
import xss.it.freetype.RenderMode;

/**
 * Font source.
 *
 * <p>Glyph metrics, outlines, bitmaps and character maps backed by an xss.it
 * {@link FontFace} handle.</p>
 */
public final class FontSource {
    /**
     * Holds the last glyph loaded by any method here, including advance measurement and axis
     * setup, so a later getter reads whichever glyph was loaded most recently.
     */
    private final FontFace face;
    private Glyph currentGlyph;

    /** Default load that ignores global advance widths. */
    private static final GlyphLoad hintedLoad =
        GlyphLoad.DEFAULT.ignoreGlobalAdvanceWidth(true);
    /**
     * Same flags as hintedLoad, with scaling switched off.
     */
    private static final GlyphLoad unscaledHintedLoad = hintedLoad.scaled(false);
    private static final GlyphLoad unscaledLoad = GlyphLoad.DEFAULT.scaled(false);

    private FontSource(FontFace face) {
        this.face = face;
    }

    /** @return this source as an opaque object */
    public Object asObject() {
        return this;
    }

    /**
     * Returns null if the font can't be opened or the fixed pixel size can't be set.
     */
    public static FontSource open(EngineHolder enginePtr, byte[] fontData, int faceIndex) {
        FontFace opened = enginePtr.getEngine().tryOpen(fontData, faceIndex);
        if (opened == null) {
            return null;
        }
        // The face works at a fixed 64 pixel size.
        if (!opened.setPixelSize(64, 64)) {
            return null;
        }
        return new FontSource(opened);
    }

    public boolean isSfnt() {
        return face.isSfnt();
    }

    public boolean isTricky() {
        return face.isTricky();
    }

    public boolean hasGlyphNames() {
        return face.hasGlyphNames();
    }

    public boolean isFixedWidth() {
        return face.isFixedWidth();
    }

    public boolean isItalic() {
        return face.isItalic();
    }

    public boolean isBold() {
        return face.isBold();
    }

    public String getFamilyName() {
        return face.familyName().orElse(null);
    }

    public String getStyleName() {
        return face.styleName().orElse(null);
    }

    public String getPostScriptName() {
        return face.postScriptName().orElse(null);
    }

    /**
     * Parses the GSUB table.
     *
     * @return parsed map, or null if there is no GSUB table or it has no usable substitution
     */
    public VerticalGlyphMap getGsubTable() {
        byte[] gsubData = face.sfntTable("GSUB").orElse(null);
        if (gsubData == null) {
            return null;
        }
        VerticalGlyphMap map = new VerticalGlyphMap(gsubData);
        return map.hasVerticalSubstitution() ? map : null;
    }

    public int getUnitsPerEm() {
        return face.unitsPerEm();
    }

    public Rect getBoundingBox() {
        GlyphBox box = face.boundingBox();
        return new Rect(box.xMin(), box.yMin(), box.xMax(), box.yMax());
    }

    public int getAscender() {
        return face.ascender();
    }

    public int getDescender() {
        return face.descender();
    }

    public int getGlyphCount() {
        return face.glyphCount();
    }

    public int getGlyphIndex(int charCode) {
        // Widens the code as unsigned 32 bits, so -1 is looked up as 4294967295 rather than a
        // negative value.
        return face.glyphIndex(charCode & 0xFFFFFFFFL);
    }

    public String getGlyphName(int glyphIndex) {
        return face.glyphName(glyphIndex).orElse(null);
    }

    public int getGlyphIndexByName(String name) {
        return face.glyphIndexOf(name);
    }

    /**
     * Loads a glyph as the current glyph.
     *
     * @return true if the glyph was loaded
     */
    public boolean loadGlyph(int glyphIndex, boolean scaled) {
        currentGlyph = face.tryLoadGlyph(glyphIndex, scaled ? hintedLoad : unscaledHintedLoad);
        return currentGlyph != null;
    }

    /** @return bounds of the currently loaded glyph */
    public Rect getGlyphBounds() {
        // With no glyph loaded, bounds are the zero rectangle, not Rect.EMPTY.
        if (currentGlyph == null) {
            return new Rect(0, 0, 0, 0);
        }
        GlyphMetrics metrics = currentGlyph.metrics();
        int unitsPerEm = getUnitsPerEm();
        long bx = metrics.horiBearingX();
        long by = metrics.horiBearingY();
        return new Rect(
            FontParser.scaleThousandths(bx, unitsPerEm),
            FontParser.scaleThousandths(by, unitsPerEm),
            FontParser.scaleThousandths(bx + metrics.width(), unitsPerEm),
            FontParser.scaleThousandths(by - metrics.height(), unitsPerEm));
    }

    /** @return glyph bounding box in thousandths of em */
    public Rect loadGlyphBounds(int charCode, int glyphIndex) {
        // Tricky fonts take their bounds from the hinted outline's pixel control box instead.
        if (isTricky()) {
            return loadOutlineBounds(glyphIndex);
        }

        currentGlyph = face.tryLoadGlyph(glyphIndex, unscaledLoad);
        if (currentGlyph == null) {
            return Rect.EMPTY;
        }

        Rect bounds = getGlyphBounds();
        /* raise the top by 1/64, saturating at Integer.MAX_VALUE */
        int top = bounds.getTop() <= 2114445437
            ? bounds.getTop() + bounds.getTop() / 64 : Integer.MAX_VALUE;
        return new Rect(bounds.getLeft(), top, bounds.getRight(), bounds.getBottom());
    }

    private Rect loadOutlineBounds(int glyphIndex) {
        currentGlyph = face.tryLoadGlyph(glyphIndex, hintedLoad);
        if (currentGlyph == null) {
            return Rect.EMPTY;
        }
        if (!currentGlyph.hasOutline()) {
            return Rect.EMPTY;
        }

        // The control box is in whole pixels at the face's current pixel size.
        GlyphBox box = currentGlyph.controlBox(BoxMode.PIXELS);
        int xPpem = face.xPixelsPerEm();
        int yPpem = face.yPixelsPerEm();

        Rect scaledBbox;
        // Pixels are converted to thousandths of an em; for example 5 px at 64 ppem gives 78. With
        // a zero ppem the raw pixel values are kept.
        if (xPpem != 0 && yPpem != 0) {
            scaledBbox = new Rect(
                box.xMin() * 1000 / xPpem, box.yMax() * 1000 / yPpem,
                box.xMax() * 1000 / xPpem, box.yMin() * 1000 / yPpem);
        } else {
            scaledBbox = new Rect(box.xMin(), box.yMax(), box.xMax(), box.yMin());
        }

        // The top is capped at the ascender and the bottom floored at the descender.
        return new Rect(
            scaledBbox.getLeft(), Math.min(scaledBbox.getTop(), getAscender()),
            scaledBbox.getRight(), Math.max(scaledBbox.getBottom(), getDescender()));
    }

    /**
     * Sets the multiple master weight and width axes.
     *
     * @param gid    glyph index to measure
     * @param width  desired advance width (0 for the default width)
     * @param weight design coordinate of the weight axis (0 for the default weight)
     */
    public void setMasterAxis(int gid, int width, int weight) {
        // A negative width leaves the axes unchanged, and so does a font with fewer than two axes.
        if (width < 0) {
            return;
        }
        MultipleMaster mm = face.multipleMaster().orElse(null);
        if (mm == null || mm.axisCount() < 2) {
            return;
        }

        int[] coords = new int[2];
        // Axis 0 is weight and axis 1 is width; a zero argument picks the axis default.
        coords[0] = weight == 0 ? mm.axisUnmap(0, defaultAxisValue(mm, 0)) : weight;

        if (width == 0) {
            coords[1] = mm.axisUnmap(1, defaultAxisValue(mm, 1));
        } else {
            // The first and last design points of the width axis are taken as its default and
            // maximum.
            int[] pts = mm.designPoints(1);
            if (pts.length == 0) {
                return;
            }
            int defUnMap = pts[0];
            int maxUnMap = pts[pts.length - 1];
            coords[1] = defUnMap;
            // The order matters: the advance is measured at the default and then at the maximum
            // coordinate. Each measurement replaces currentGlyph.
            mm.setDesignCoordinates(coords);

            int defaultWidth = loadAdvance(gid);
            coords[1] = maxUnMap;
            mm.setDesignCoordinates(coords);

            int maxWidth = loadAdvance(gid);
            // Equal widths would divide by zero; the width axis is then left at the maximum
            // coordinate set above.
            if (maxWidth == defaultWidth) {
                return;
            }

            // Linear interpolation in design space. With points 100..900 and widths 500..700, a
            // width of 600 gives 100 + 800 * 100 / 200 = 500. Widths outside the measured range
            // extrapolate past the endpoints.
            coords[1] = defUnMap + (maxUnMap - defUnMap) * (width - defaultWidth)
                / (maxWidth - defaultWidth);
        }

        mm.setDesignCoordinates(coords);
    }

    /**
     * Extracts the default value for the given axis from the weight vector.
     *
     * @param mm        the multiple master source
     * @param axisIndex which axis (0=weight, 1=width)
     * @return the default axis value
     */
    private static int defaultAxisValue(MultipleMaster mm, int axisIndex) {
        int[] defaults = mm.defaultWeightVector()
            .orElseGet(() -> mm.weightVector().orElse(null));
        // Falls back to 0x8000 when the font has no weight vector, or when the axis index is past
        // the unmapped coordinates.
        if (defaults == null) {
            return 0x8000;
        }
        int[] coords = mm.weightsUnmap(defaults);
        if (axisIndex < coords.length) {
            return coords[axisIndex];
        }
        return 0x8000;
    }

    /**
     * Gets the horizontal advance width, applying the design axes first if requested.
     *
     * @param gid         glyph index
     * @param width       desired advance width for the width axis
     * @param weight      design coordinate of the weight axis
     * @param fontOptions current font settings
     * @return advance in thousandths of an em
     */
    public int getAdvanceWidth(int gid, int width, int weight,
                               FontOptions fontOptions) {
        if (fontOptions != null && fontOptions.hasDesignAxes()) {
            setMasterAxis(gid, width, weight);
        }
        return loadAdvance(gid);
    }

    /**
     * Loads a glyph and returns horizontal advance in thousandths of an em.
     * Returns 0 if the advance is out of range.
     *
     * @param gid glyph index
     * @return advance in 1/1000 em units, or 0 if unreasonable
     */
    private int loadAdvance(int gid) {
        currentGlyph = face.tryLoadGlyph(gid, unscaledHintedLoad);
        if (currentGlyph == null) {
            return 0;
        }

        long advance16 = currentGlyph.metrics().horiAdvance();
        // The bound keeps advance * 1000 within int range (2147483 * 1000 = 2147483000). For any
        // nonzero unitsPerEm the cast below can't wrap.
        if (advance16 < -2147483L || advance16 > 2147483L) {
            return 0;
        }

        int unitsPerEm = getUnitsPerEm();
        if (unitsPerEm == 0) {
            return (int) advance16;
        }
        // The division truncates: an advance of 1229 at 2048 units per em gives 600.
        return (int) (advance16 * 1000L / unitsPerEm);
    }

    /** @return the loaded glyph's advance in thousandths of an em */
    public int getGlyphAdvance() {
        if (currentGlyph == null) {
            return 0;
        }
        return FontParser.scaleThousandths(
            currentGlyph.metrics().horiAdvance(), getUnitsPerEm());
    }

    /** @return the loaded glyph's raw advance */
    public long getGlyphAdvanceRaw() {
        if (currentGlyph == null) {
            return 0;
        }
        return currentGlyph.metrics().horiAdvance();
    }

    /** Selects the character map matching {@code type}; false if the font lacks it. */
    public boolean selectCharMap(CharEncoding type) {
        return face.selectCharMap(type);
    }

    public int getCharMapCount() {
        return face.charMaps().size();
    }

    /** @return the currently selected character map type, or NONE */
    public CharEncoding getCurrentCharMap() {
        return face.charMap()
            .map(CharMap::encoding)
            .orElse(CharEncoding.NONE);
    }

    /**
     * Queries the encoding of a character map.
     *
     * @return encoding of the character map, or NONE if index is out of range
     */
    public CharEncoding getCharMapEncoding(int index) {
        // The size is read fresh from the face on each call.
        if (index < 0 || index >= getCharMapCount()) {
            return CharEncoding.NONE;
        }
        return face.charMaps().get(index).encoding();
    }

    public int getCharMapPlatformId(int index) {
        if (index < 0 || index >= getCharMapCount()) {
            return -1;
        }
        return face.charMaps().get(index).platformId();
    }

    public int getCharMapEncodingId(int index) {
        if (index < 0 || index >= getCharMapCount()) {
            return -1;
        }
        return face.charMaps().get(index).encodingId();
    }

    /**
     * Selects a character map by index.
     *
     * @param index zero-based index into the charmaps array
     * @return true on success
     */
    public boolean selectCharMapIndex(int index) {
        return face.selectCharMap(index);
    }

    /**
     * Renders a glyph from this font.
     *
     * @param gid                  glyph index
     * @param useCMap              whether the caller looked gid up through the charmap
     * @param vertical             shear the vertical instead of the horizontal direction
     * @param matrix               glyph transform, 64 units per pixel
     * @param metricSide           desired advance width for the width axis
     * @param kind                 requested raster output kind
     * @param fontOptions          current font settings
     * @param allowStrikeBitmaps   allow rendering at the pixel size of the transform
     * @return rendered image, or null on failure
     */
    public GlyphImage renderGlyph(int gid, boolean useCMap, boolean vertical,
                                  Matrix matrix, int metricSide, RenderMode kind,
                                  FontOptions fontOptions, boolean allowStrikeBitmaps) {
        // The matrix is in 64 units per pixel. Each entry is divided by 64 and stored as 16.16
        // fixed point, so a scale of 768 becomes 12.0, or 786432.
        float scale = 1.0F / 64.0F;
        // 16.16 fixed-point transform
        int xx = (int) (matrix.getScaleX() * scale * 65536.0F);
        int xy = (int) (matrix.getSkewX() * scale * 65536.0F);
        int yx = (int) (matrix.getSkewY() * scale * 65536.0F);
        int yy = (int) (matrix.getScaleY() * scale * 65536.0F);

        if (fontOptions != null) {
            // The degree is a percentage of the opposite diagonal. For example, 20 with xx = 65536
            // subtracts 13107 from xy.
            int degree = fontOptions.obliqueAmount(useCMap);
            if (degree != 0) {
                if (vertical) {
                    yx += yy * degree / 100;
                } else {
                    xy -= xx * degree / 100;
                }
            }
            if (fontOptions.hasDesignAxes()) {
                setMasterAxis(gid, metricSide, fontOptions.getWeightAxis());
            }
        }

        boolean targetMono = kind == RenderMode.MONO;
        boolean strikeSelected = false;
        // Strike bitmaps are tried only for mono sfnt output with an axis-aligned, positive scale.
        if (allowStrikeBitmaps && targetMono && isSfnt()
            && xy == 0 && yx == 0 && xx > 0 && yy > 0) {
            int pixelWidth = Numbers.roundToInt(matrix.getScaleX());
            int pixelHeight = Numbers.roundToInt(matrix.getScaleY());
            if (pixelWidth >= 1 && pixelHeight >= 1
                && pixelWidth <= 2048 && pixelHeight <= 2048
                && face.setPixelSize(pixelWidth, pixelHeight)) {
                strikeSelected = true;
            } else {
                // If the strike size is rejected, the fixed 64 pixel size is restored and the
                // transform path is used instead.
                face.setPixelSize(64, 64);
            }
        }

        try {
            GlyphLoad load = GlyphLoad.DEFAULT.bitmaps(false).pedantic(true);
            if (strikeSelected) {
                // A selected strike already encodes the scale, so no transform is applied.
                load = load.target(HintTarget.MONO);
            } else {
                load = load.transform(GlyphTransform.ofFixed(xx, xy, yx, yy));
            }
            if (!isSfnt()) {
                // hint only sfnt fonts
                load = load.hinted(false);
            }

            currentGlyph = face.tryLoadGlyph(gid, load);
            if (currentGlyph == null) {
                if (!load.isPedantic()) {
                    return null;
                }
                // retry without hinting and pedantic checks
                load = load.hinted(false).pedantic(false);
                currentGlyph = face.tryLoadGlyph(gid, load);
                if (currentGlyph == null) {
                    return null;
                }
            }

            if (fontOptions != null) {
                int strength = fontOptions.emboldenAmount(useCMap, xx, xy);
                // A negative strength aborts the render.
                if (strength < 0) {
                    return null;
                }
                if (strength > 0) {
                    currentGlyph.embolden(strength);
                }
            }

            GlyphBitmap bitmap = currentGlyph.tryRender(toRenderMode(kind));
            if (bitmap == null) {
                return null;
            }
            // Bitmaps larger than 2048 in either dimension are rejected.
            if (bitmap.width() > 2048 || bitmap.rows() > 2048) {
                return null;
            }

            PixelFormat format = kind == RenderMode.MONO
                ? PixelFormat.K1BPP_MASK : PixelFormat.K8BPP_MASK;
            ImageSource image = new ImageSource();
            if (!image.allocate(bitmap.width(), bitmap.rows(), format)) {
                return null;
            }

            // Pitch may be negative; only its magnitude is used as the row stride.
            int srcPitch = Math.abs(bitmap.pitch());
            if (targetMono || bitmap.pixelMode() != PixelMode.MONO) {
                image.copyPixelsFrom(bitmap.buffer(), srcPitch);
            } else {
                // A 1-bit bitmap returned for a non-mono request is expanded into the 8-bit mask.
                image.populateMaskFrom1bpp(bitmap.buffer(), srcPitch);
            }

            return new GlyphImage(bitmap.left(), bitmap.top(), image);
        } finally {
            // Restores the fixed size so later metric and outline calls see the 64 pixel face.
            if (strikeSelected) {
                face.setPixelSize(64, 64);
            }
        }
    }

    /**
     * Loads a glyph outline as a content item path.
     *
     * @return the outline path, or null if the glyph can't be loaded or has no segments
     */
    public ContentItem loadOutline(int gid, int metricSide, boolean vertical,
                                   FontOptions fontOptions) {
        int xx = 65536;
        int xy = 0;
        int yx = 0;
        int yy = 65536;

        if (fontOptions != null) {
            int degree = fontOptions.obliqueAmount();
            if (degree != 0) {
                // Vertical text shears y by x; horizontal text shears x by y.
                if (vertical) {
                    yx += yy * degree / 100;
                } else {
                    xy -= xx * degree / 100;
                }
            }
            if (fontOptions.hasDesignAxes()) {
                setMasterAxis(gid, metricSide, fontOptions.getWeightAxis());
            }
        }

        GlyphLoad load = GlyphLoad.DEFAULT.bitmaps(false)
            .transform(GlyphTransform.ofFixed(xx, xy, yx, yy));
        // Hinting stays on only for sfnt fonts that are also tricky.
        if (!isSfnt() || !isTricky()) {
            load = load.hinted(false);
        }

        currentGlyph = face.tryLoadGlyph(gid, load);
        if (currentGlyph == null) {
            return null;
        }

        if (fontOptions != null) {
            int strength = fontOptions.emboldenStrength();
            if (strength != 0) {
                currentGlyph.embolden(strength);
            }
        }

        OutlineBuilder sink = new OutlineBuilder();
        currentGlyph.decompose(sink);
        // Trimming runs before the empty check so that a glyph made only of degenerate segments
        // yields null.
        trimTrailingSegments(sink.path);

        if (sink.path.getSegments().isEmpty()) {
            return null;
        }

        // The figure is closed only after trimming.
        sink.path.closeFigure();
        return sink.path;
    }

    /**
     * Trims a redundant trailing move or a degenerate trailing contour.
     */
    static void trimTrailingSegments(ContentItem contentPath) {
        List<Segment> segments = contentPath.getSegments();
        int size = segments.size();

        // Drops a trailing move followed by one segment at the same point.
        if (size >= 2 && isMoveSegment(segments.get(size - 2))
            && isSamePoint(segments.get(size - 2), segments.get(size - 1))) {
            size -= 2;
        }

        // Then drops a move followed by a curve whose three points all equal the move point. The
        // check uses the size already shortened above, so both trims can apply.
        if (size >= 4 && isMoveSegment(segments.get(size - 4))
            && isBezierSegment(segments.get(size - 3))
            && isSamePoint(segments.get(size - 4), segments.get(size - 3))
            && isSamePoint(segments.get(size - 4), segments.get(size - 2))
            && isSamePoint(segments.get(size - 4), segments.get(size - 1))) {
            size -= 4;
        }

        // Removal runs from the end so the earlier segments keep their positions.
        while (segments.size() > size) {
            segments.remove(segments.size() - 1);
        }
    }

    private static boolean isMoveSegment(Segment segment) {
        return segment.type == MOVE && !segment.closed;
    }

    private static boolean isBezierSegment(Segment segment) {
        return segment.type == BEZIER && !segment.closed;
    }

    private static boolean isSamePoint(Segment a, Segment b) {
        return a.point.getX() == b.point.getX() && a.point.getY() == b.point.getY();
    }

    /**
     * Converts xss.it outline callbacks into a content path,
     * turning conics into cubics.
     */
    static final class OutlineBuilder implements OutlineSink {
        final ContentItem path = new ContentItem();
        /**
         * The pen is kept in raw integer units because the conic conversion needs the previous end
         * point.
         */
        private int penX;
        private int penY;

        @Override
        public void moveTo(int x, int y) {
            // The previous contour is trimmed and closed before a new figure starts.
            trimTrailingSegments(path);
            path.closeFigure();
            path.addSegment(new PointF(x / 4096.0F, y / 4096.0F), MOVE);
            penX = x;
            penY = y;
        }

        @Override
        public void lineTo(int x, int y) {
            path.addSegment(new PointF(x / 4096.0F, y / 4096.0F), LINE);
            penX = x;
            penY = y;
        }

        @Override
        public void conicTo(int cx, int cy, int x, int y) {
            // quadratic -> cubic control points
            path.addSegment(new PointF(
                (penX + 2 * (cx - penX) / 3) / 4096.0F,
                (penY + 2 * (cy - penY) / 3) / 4096.0F), BEZIER);
            path.addSegment(new PointF(
                (cx + (x - cx) / 3) / 4096.0F,
                (cy + (y - cy) / 3) / 4096.0F), BEZIER);
            path.addSegment(new PointF(x / 4096.0F, y / 4096.0F), BEZIER);
            penX = x;
            penY = y;
        }

        @Override
        public void cubicTo(int c1x, int c1y, int c2x, int c2y, int x, int y) {
            path.addSegment(new PointF(c1x / 4096.0F, c1y / 4096.0F), BEZIER);
            path.addSegment(new PointF(c2x / 4096.0F, c2y / 4096.0F), BEZIER);
            path.addSegment(new PointF(x / 4096.0F, y / 4096.0F), BEZIER);
            penX = x;
            penY = y;
        }
    }

    private static RenderMode toRenderMode(RenderMode kind) {
        switch (kind) {
            case NORMAL: return RenderMode.NORMAL;
            case MONO: return RenderMode.MONO;
            case LCD: return RenderMode.LCD;
            // Thrown only if the enum gains a constant that has no mapping.
            default: throw new IncompatibleClassChangeError();
        }
    }

}
