/*
 * Paints a tiling pattern by parsing its content once into page objects, recolouring them as the
 * pattern's paint type requires, and drawing that object list once for each tile that can touch
 * the device clip. The tile range comes from mapping the clip into pattern space through the
 * inverse of baseMatrix. Each tile is then rendered by a TreeRenderer with baseMatrix shifted to
 * that tile's origin. The node list is changed in place before any tile is drawn.
 */
package com.daldevo.it.pdf;

import java.util.List;

/**
 * Renders tiling pattern (Type 1) in the clip area using a lightweight content stream processor.
 */
public final class TilingPainter {
    public static void paintTiling(Canvas device, TilingPattern pattern,
                            Matrix baseMatrix, int patternColor, int alpha,
                            OptionalContent oc, ColorMapper colorMapper) {
        ContentStreamProcessor2 processor = new ContentStreamProcessor2(pattern.resources);
        List<PageObject> nodes = processor.process(pattern.content);

        if (nodes.isEmpty()) {
            return;
        }

        // Uncoloured content takes patternColor outright. Coloured content is only adjusted
        // when alpha is below 255.
        if (!pattern.colored) {
            forceColor(nodes, patternColor);
        } else if (alpha < 255) {
            applyAlpha(nodes, alpha);
        }

        // Compute tile range from clip area
        Rect clip = device.clipBounds();
        Matrix inverseMatrix = baseMatrix.invert();

        // Transform clip corners to pattern space
        float[][] corners = {
            {clip.getLeft(), clip.getTop()},     // top-left
            {clip.getRight(), clip.getTop()},    // top-right
            {clip.getLeft(), clip.getBottom()},  // bottom-left
            {clip.getRight(), clip.getBottom()}, // bottom-right
        };

        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (float[] corner : corners) {
            PointF pt = inverseMatrix.transformPoint(new PointF(corner[0], corner[1]));
            minX = Math.min(minX, pt.getX());
            maxX = Math.max(maxX, pt.getX());
            minY = Math.min(minY, pt.getY());
            maxY = Math.max(maxY, pt.getY());
        }

        // Subtract pattern bbox offset
        FloatRect2 patternBBox = pattern.bbox;
        // The range is widened by the tile box, so a tile whose box overlaps the clip edge is
        // still drawn. For example, clip x from 0 to 100, a box from 0 to 10 and xStep 10 give
        // tiles −1 to 10.
        int xMin = (int) Math.floor((minX - patternBBox.getRight()) / pattern.xStep);
        int xMax = (int) Math.ceil((maxX - patternBBox.getLeft()) / pattern.xStep);
        int yMin = (int) Math.floor((minY - patternBBox.getTop()) / pattern.yStep);
        int yMax = (int) Math.ceil((maxY - patternBBox.getBottom()) / pattern.yStep);

        // Ensure order
        if (xMin > xMax) { int t = xMin; xMin = xMax; xMax = t; }
        // Swapping keeps the loops running when a negative step reverses the range.
        if (yMin > yMax) { int t = yMin; yMin = yMax; yMax = t; }

        // A count above 200,000, or one that is not positive, skips painting entirely.
        long tileCount = (long) (xMax - xMin + 1) * (yMax - yMin + 1);
        if (tileCount <= 0 || tileCount > 200_000) {
            return;
        }

        FloatRect2 tileBounds = baseMatrix.transformRect(patternBBox);
        long outerWidth = Math.max(1L, (long) Math.ceil(tileBounds.getWidth()));
        long outerHeight = Math.max(1L, (long) Math.ceil(tileBounds.getHeight()));
        // Tiles count as large when the transformed tile box is wider or taller than the clip, or
        // has a larger area.
        boolean groupTiles = outerWidth > clip.getWidth() || outerHeight > clip.getHeight()
            || (outerWidth * outerHeight) > ((long) clip.getWidth() * clip.getHeight());
        // Tiles larger than the clip area are rendered with the optional content context
        TreeRenderer renderer = groupTiles && oc != null
            ? new TreeRenderer(device, oc) : new TreeRenderer(device);
        renderer.setColorMapper(colorMapper);

        for (int tileX = xMin; tileX <= xMax; tileX++) {
            for (int tileY = yMin; tileY <= yMax; tileY++) {
                PointF patternPositionTransformed = baseMatrix.transformPoint(
                new PointF(
                    tileX * pattern.xStep,
                    tileY * pattern.yStep));
                // Each tile keeps baseMatrix's scale and skew, and takes as its translation the
                // device position of the tile origin (tileX·xStep, tileY·yStep).
                renderer.renderNodes(nodes, new Matrix(
                    baseMatrix.getScaleX(), baseMatrix.getSkewY(),
                    baseMatrix.getSkewX(), baseMatrix.getScaleY(),
                    patternPositionTransformed.getX(), patternPositionTransformed.getY()));
            }
        }
    }

    /**
     * Scales the alpha of the fill and stroke colours of paths and text; other node types are left
     * unchanged.
     */
    private static void applyAlpha(List<PageObject> nodes, int alpha) {
        for (PageObject node : nodes) {
            switch (node) {
                case PathObject path -> {
                    path.fillColor = scaleAlpha(path.fillColor, alpha);
                    path.strokeColor = scaleAlpha(path.strokeColor, alpha);
                }
                case TextObject text -> {
                    text.fillColor = scaleAlpha(text.fillColor, alpha);
                    text.strokeColor = scaleAlpha(text.strokeColor, alpha);
                }
                default -> {
                }
            }
        }
    }

    private static int scaleAlpha(int color, int alpha) {
        // A colour of exactly 0 stays 0.
        if (color == 0) {
            return 0;
        }
        int nodeAlpha = color >>> 24;
        // The rounded product is scaled back to 0..255: node alpha 255 with alpha 128 gives (32640
        // + 127) / 255 = 128. The RGB bits are kept.
        return (((nodeAlpha * alpha) + 0x7F) / 0xFF) << 24 | (color & 0xFFFFFF);
    }

    /**
     * Paths get the colour only for the parts they paint: the fill when fillType is not NO_FILL,
     * and the stroke when stroke is set. Text gets both colours.
     */
    private static void forceColor(List<PageObject> nodes, int color) {
        for (PageObject node : nodes) {
            switch (node) {
                case PathObject path -> {
                    if (path.fillType != GlyphStyle.FillRule.NO_FILL) {
                        path.fillColor = color;
                    }
                    if (path.stroke) {
                        path.strokeColor = color;
                    }
                }
                case TextObject text -> {
                    text.fillColor = color;
                    text.strokeColor = color;
                }
                default -> {
                }
            }
        }
    }
}
