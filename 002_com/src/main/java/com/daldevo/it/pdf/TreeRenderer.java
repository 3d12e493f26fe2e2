package com.daldevo.it.pdf;

import com.daldevo.it.pdf.ColorMapper.ColorRole;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Render tree walker: walks the page-object tree and dispatches each node to the appropriate canvas call.
 */
public final class TreeRenderer {

    private static final PdfKey OC_KEY = PdfKey.of("OC");

    /** Color mapping strategy applied at this renderer's fill and stroke sites. */
    private ColorMapper colorMapper = ColorMapper.DEFAULT;

    public void setColorMapper(ColorMapper mapper) {
        // A null mapper falls back to identity, so colorMapper is never null.
        this.colorMapper = mapper != null ? mapper : ColorMapper.DEFAULT;
    }

    private int mapFillColor(int color, ColorRole role) {
        return colorMapper.fillColor(color, role);
    }

    private int mapStrokeColor(int color, ColorRole role) {
        return colorMapper.strokeColor(color, role);
    }

    /** Whether device colors are forced to grayscale. */
    private boolean isGrayscale() {
        // Grayscale support on the mapper turns on grayscale conversion of images and shadings.
        return colorMapper.isMode(ColorMapper.Mode.GRAY);
    }

    private final Canvas target;
    private final OptionalContent filter;

    /**
     * The default paint is the one used for nodes that are not page elements.
     */
    private Paint paint = new Paint();

    /** Opacity multiplier, set from the weight of the page-object group being rendered. */
    private float opacity = 1.0f;

    /** Whether this renderer draws the contents of an isolated transparency group. */
    private boolean isolated;

    /** Symbols whose content is being rendered, to break reference cycles. */
    private final Set<Type3Font> activeSymbols = new HashSet<>();

    /** Color substituted for a symbol's item colors (0 = leave as-is). */
    private int overrideColor;

    /** Alpha multiplied into every item, used for semi-transparent symbol use. */
    private int alpha = 0xFF;

    /**
     * Substitute the override color, then scale the color's alpha by the current symbol alpha.
     *
     * @param color the source ARGB color
     * @return the color with its alpha scaled
     */
    private int applyAlpha(int color) {
        // The override is substituted before scaling, so it also gets the symbol alpha.
        int out = resolveColor(color);
        if (alpha == 0xFF) {
            return out;
        }
        // Integer division truncates. An item alpha of 0x80 with a symbol alpha of 0x80 gives 128
        // * 128 / 255 = 64.
        int a = (out >>> 24 & 0xFF) * alpha / 0xFF;
        return (out & 0x00FFFFFF) | (a << 24);
    }

    /**
     * The override color when one is set, else the given color.
     *
     * @param color the item color
     * @return the color to draw with
     */
    private int resolveColor(int color) {
        // Zero always means no override, so a fully transparent black override can't be expressed.
        return overrideColor != 0 ? overrideColor : color;
    }

    /**
     * Create a renderer drawing onto {@code target} with no optional-content filter.
     *
     * @param target the canvas to draw onto
     */
    public TreeRenderer(Canvas target) {
        this(target, null);
    }

    /**
     * Create a renderer drawing onto {@code target}, honouring an optional-content filter.
     *
     * @param target the canvas to draw onto
     * @param filter drops groups the filter hides, or {@code null} to keep everything visible
     */
    public TreeRenderer(Canvas target, OptionalContent filter) {
        this.target = target;
        this.filter = filter;
    }

    /**
     * Set the paint state applied to fills and strokes for the current traversal.
     *
     * @param paint the paint state
     */
    public void setPaint(Paint paint) {
        this.paint = paint;
    }

    /**
     * Render all nodes in the list.
     *
     * @param nodes the page objects to render
     * @param matrix the parent transform for the nodes
     */
    public void renderNodes(List<PageObject> nodes, Matrix matrix) {
        for (PageObject node : nodes) {
            // Hidden nodes are dropped before needsLayer, so they are never rasterised.
            if (filter != null && !filter.isVisibleFor(node)) {
                continue;
            }
            // When renderToBitmap returns false, nothing was drawn and the node falls through to a
            // direct render.
            if (needsLayer(node) && renderToBitmap(node, matrix)) {
                continue;
            }
            renderNode(node, matrix);
        }
    }

    /**
     * Whether a node must be composited through an isolated bitmap rather than drawn in place.
     *
     * <p>A node does when:
     *
     * <ul>
     *   <li>it carries a mask;</li>
     *   <li>it uses a non-normal blend mode;</li>
     *   <li>it clips, when the target cannot use soft masks;</li>
     *   <li>it is a page element with a weight or an inherited opacity other than 1, a knockout group,
     *       or an isolated group with a soft mask.</li>
     * </ul>
     *
     * @param node the page object
     * @return whether it is rendered via a bitmap
     */
    private boolean needsLayer(PageObject node) {
        // Nodes are checked from the cheapest test up. Any single reason is enough to render
        // through a layer.
        if (node.softMask != null) {
            return true;
        }
        if (blendModeOf(node) != BlendMode.NORMAL) {
            return true;
        }
        // A target with soft-mask support applies clips in place through addClip, so only targets
        // without it need the layer.
        if (hasClipEntries(node) && !target.supportsSoftMask()) {
            return true;
        }
        if (node instanceof FormObject group) {
            Paint groupPaint = group.getForm().getPaint();
            // A page element needs a layer for its own opacity, for the enclosing group's opacity,
            // or for its paint flags.
            return group.getOpacity() != 1.0f
                    || opacity != 1.0f
                    || groupPaint.isKnockout()
                    || (groupPaint.isIsolated() && groupPaint.isSoftMask());
        }
        return false;
    }

    /**
     * The blend mode a node paints with: an overprinting image paints with {@link BlendMode#DARKEN}, anything
     * else with its own blend mode.
     *
     * @param node the page object
     * @return its blend mode
     */
    private static BlendMode blendModeOf(PageObject node) {
        // An overprinting image always reports DARKEN, so needsLayer always sends it through a bitmap
        // layer.
        if (node instanceof ImageObject image && image.overprint) {
            return BlendMode.DARKEN;
        }
        return node.blendMode;
    }

    /**
     * Whether the renderer is inside a symbol's content.
     *
     * @return true if recursing
     */
    private boolean isRecursing() {
        return !activeSymbols.isEmpty();
    }

    /**
     * Whether any of the node's entries has text runs.
     *
     * @param node the page object
     * @return whether it has a clip
     */
    private static boolean hasClipEntries(PageObject node) {
        for (PageObject.Entry entry : node.entries) {
            if (entry.hasTextRuns()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draw one node directly, skipping clip entries when the target cannot use soft masks.
     *
     * @param node the page object
     * @param matrix the transform from the node's space to the page
     */
    private void renderNode(PageObject node, Matrix matrix) {
        renderNodeWithEffects(node, matrix, !target.supportsSoftMask());
    }

    /**
     * Draw one node, optionally skipping its clip entries. This dispatches to the appropriate method for
     * the node type.
     *
     * @param node the page object
     * @param matrix the transform from the node's space to the page
     * @param skipClipEntries whether the clips should be skipped
     */
    private void renderNodeWithEffects(PageObject node, Matrix matrix, boolean skipClipEntries) {
        // One layer wraps all clip entries. It is opened even when every entry is skipped, so the
        // endLayer below always has a matching beginLayer.
        boolean masked = !node.entries.isEmpty();
        if (masked) {
            target.beginLayer();
            for (PageObject.Entry entry : node.entries) {
                if (skipClipEntries && entry.hasTextRuns()) {
                    continue;
                }
                target.addClip(entry.getContent(), entry.getTransform().multiply(matrix),
                        new GlyphStyle(entry.getFillRule()));
            }
        }
        // A node of any other type draws nothing, but its layer is still opened and closed.
        if (node instanceof PathObject shape) {
            renderShape(shape, matrix);
        } else if (node instanceof TextObject text) {
            renderTextNode(text, matrix);
        } else if (node instanceof ImageObject image) {
            renderBitmapNode(image, matrix);
        } else if (node instanceof ShadingObject shading) {
            renderShading(shading, matrix);
        } else if (node instanceof FormObject group) {
            renderGroup(group, matrix);
        }

        // Closes the layer opened above once the node's content is inside the clips.
        if (masked) {
            target.endLayer(false);
        }
    }

    /**
     * Composite a page object onto the target: it is rendered into a transparent offscreen bitmap of its
     * device bounds, its masks and opacity are multiplied in, and the result is composited onto the target
     * with the node's blend mode. Returns false (without drawing) when the node has no extent or the
     * surfaces cannot be set up, letting {@link #renderNodes} fall back to a direct render.
     *
     * @param node the page object to draw
     * @param matrix the transform from the node's space to the page
     * @return whether the node was handled
     */
    private boolean renderToBitmap(PageObject node, Matrix matrix) {
        // Find bounding box of the page object
        FloatRect2 bounds = node.getBBox();
        if (bounds == null) {
            return false;
        }

        // Project this into device units, limited to the clip box
        Rect pageRect = matrix.transformRect(bounds).roundOut()
                .intersect(target.clipBounds());
        if (pageRect.isEmpty()) {
            return false;
        }

        int width = pageRect.getWidth();
        int height = pageRect.getHeight();
        ImageSource layer = new ImageSource();
        if (!layer.allocate(width, height, PixelFormat.BGRA)) {
            return false;
        }
        layer.clear(0);
        // A page element uses its page's paint; any other node uses the paint set on this
        // renderer.
        Paint nodePaint = (node instanceof FormObject group) ? group.getForm().getPaint() : paint;

        boolean knockout = nodePaint.isKnockout();
        boolean groupMask = nodePaint.isSoftMask();
        ImageSource backdrop = null;
        // Only a non-knockout group gets a copy of what lies beneath. Otherwise a soft-mask group
        // still gets a blank backdrop, because the canvas it builds on needs one.
        if (!knockout && target.needsBackdrop()) {
            // A non-knockout group paints over a copy of what is beneath it.
            backdrop = new ImageSource();
            if (!backdrop.allocate(width, height, PixelFormat.BGRA)) {
                return false;
            }
            backdrop.clear(0);
            target.copyBackdrop(backdrop, pageRect.getLeft(), pageRect.getTop());
        } else if (groupMask) {
            backdrop = new ImageSource();
            if (!backdrop.allocate(width, height, PixelFormat.BGRA)) {
                return false;
            }
            backdrop.clear(0);
        }
        // The backdrop-aware canvas is used only when a backdrop surface exists.
        Canvas layerCanvas = backdrop != null
                ? Canvas.create(layer, backdrop, groupMask)
                : Canvas.create(layer);
        if (layerCanvas == null) {
            return false;
        }

        // Shift the node's transform so the layer's origin is the top-left of its bounds
        Matrix layerMatrix = matrix.multiply(
                new Matrix(1f, 0f, 0f, 1f, -pageRect.getLeft(), -pageRect.getTop()));
        boolean clipNodes = hasClipEntries(node)
                && !target.supportsSoftMask();
        ImageSource clip;
        if (clipNodes) {
            // The clip is rasterised into its own mask surface
            clip = new ImageSource();
            if (!clip.allocate(width, height, PixelFormat.K8BPP_MASK)) {
                return false;
            }
            Canvas maskCanvas = Canvas.create(clip);
            if (maskCanvas == null) {
                return false;
            }
            applyClipping(maskCanvas, node, layerMatrix);
        } else {
            clip = null;
        }

        // The sub renderer keeps the filter and color mapper but starts at opacity 1, so the
        // inherited opacity is applied once to the whole layer below rather than to each child.
        TreeRenderer sub = new TreeRenderer(layerCanvas, filter);
        sub.colorMapper = colorMapper;
        sub.isolated = nodePaint.isIsolated();
        // Calling renderNodeWithEffects directly, not renderNodes, keeps needsLayer from being
        // asked again for this node, which would route it back here without end. Clip entries are
        // skipped exactly when the mask surface built above holds them.
        sub.renderNodeWithEffects(node, layerMatrix, clipNodes);

        if (node.softMask != null) {
            ImageSource groupClip = renderMask(node.softMask, pageRect, matrix);
            if (groupClip != null) {
                layer.multiplyAlphaMask(groupClip);
            }
        }
        if (clip != null) {
            layer.multiplyAlphaMask(clip);
        }
        if (node instanceof FormObject group && group.getForm().getPaint().isIsolated()) {
            layer.multiplyAlpha(group.getAlpha());
        }
        // The inherited opacity is applied to the layer unless this renderer draws an isolated group.
        if (node instanceof FormObject && opacity != 1.0f && !isolated) {
            layer.multiplyAlpha((int) (opacity * 255));
        }
        compositeBitmap(layer, pageRect, blendModeOf(node), knockout, nodePaint.isIsolated());
        return true;
    }

    /**
     * Rasterise the text clips of a node's first clipping entry onto a mask canvas.
     *
     * @param canvas the mask surface
     * @param node the render node
     * @param matrix the transform from the node's space to the mask surface
     */
    private static void applyClipping(Canvas canvas, PageObject node, Matrix matrix) {
        PageObject.Entry entry = null;
        for (PageObject.Entry option : node.entries) {
            if (option.hasTextRuns()) {
                entry = option;
                break;
            }
        }
        if (entry == null) {
            return;
        }
        Matrix clipMatrix = entry.getTransform().multiply(matrix);
        for (TextObject text : entry.getTextRuns()) {
            // Clips from fonts without metrics have no outline to rasterise and are skipped.
            if (text.font == null || text.font.getMetrics() == null) {
                continue;
            }
            StrokeStyle stroke = text.strokeStyle != null ? text.strokeStyle : new StrokeStyle();
            for (PlacedGlyph glyph : collectGlyphs(text)) {
                ContentItem item = resolveGlyphPath(text.font, glyph);
                if (item == null) {
                    continue;
                }
                item.transform(text.matrix);
                // The glyphs are filled with color -1 (opaque) so only their coverage counts.
                GlyphStyle fill = new GlyphStyle(GlyphStyle.FillRule.WINDING);
                fill.hinted = true;
                canvas.drawItem(item, clipMatrix, stroke, -1, 0, fill);
            }
        }
    }

    /**
     * Composite a group's layer onto the target's drawing surface.
     *
     * @param layer the isolated surface
     * @param pageRect where it sits on the page
     * @param mode the blend mode
     * @param knockout whether the group is a knockout group
     * @param isolated whether the group is isolated
     */
    private void compositeBitmap(ImageSource layer, Rect pageRect,
            BlendMode mode, boolean knockout, boolean isolated) {
        ImageSource device = target.currentSurface();
        if (device == null) {
            return;
        }
        ImageSource backdrop = target.backdropSurface();
        // A separable blend of an isolated, non-knockout group needs the real backdrop. The crop
        // of the backdrop gets the device content composited over it, the layer is blended onto
        // that, and the result is copied back over the device.
        if (mode != BlendMode.NORMAL && !knockout && isolated && backdrop != null) {
            // The blend is computed on a crop of the backdrop with the device content composited over it,
            // and the result is copied back onto the device.
            Rect bounds = pageRect.intersect(target.clipBounds());
            ImageSource backdropAtNode = backdrop.crop(bounds);
            // When no crop can be made, the layer is blended straight onto the device.
            if (backdropAtNode == null) {
                device.compositeBitmapWithMode(pageRect.getLeft(), pageRect.getTop(), layer, mode);
                return;
            }
            ImageSource deviceAtNode = device.crop(bounds);
            if (deviceAtNode != null) {
                backdropAtNode.compositeBitmap(0, 0, deviceAtNode);
            }
            // The crop starts at the top-left of bounds, so a layer whose rect starts inside the
            // device is placed at the crop's origin. For example, a left edge of 100 becomes 0.
            backdropAtNode.compositeBitmapWithMode(
                    Math.min(pageRect.getLeft(), 0), Math.min(pageRect.getTop(), 0), layer, mode);
            device.compositeBitmap(bounds.getLeft(), bounds.getTop(), backdropAtNode);
        } else {
            device.compositeBitmapWithMode(pageRect.getLeft(), pageRect.getTop(), layer, mode);
        }
    }

    /**
     * Render a group's mask, rasterized as an alpha mask.
     *
     * @param mask the mask
     * @param pageRect where the mask lands
     * @param matrix the transform from the group's space to the page
     * @return the mask, or {@code null} when it could not be produced
     */
    private ImageSource renderMask(SoftMask mask, Rect pageRect, Matrix matrix) {
        int width = pageRect.getWidth();
        int height = pageRect.getHeight();
        ImageSource layer = new ImageSource();
        if (!layer.allocate(width, height, PixelFormat.BGRA)) {
            return null;
        }
        layer.clear(mask.backdrop());
        Canvas maskCanvas = Canvas.create(layer);
        if (maskCanvas == null) {
            return null;
        }
        Matrix renderMatrix = mask.matrix().multiply(matrix)
                .multiply(new Matrix(1f, 0f, 0f, 1f, -pageRect.getLeft(), -pageRect.getTop()));
        new TreeRenderer(maskCanvas).renderNodes(mask.source().getObjects(), renderMatrix);
        ImageSource alpha = new ImageSource();
        if (!alpha.allocate(width, height, PixelFormat.K8BPP_MASK)) {
            return null;
        }
        boolean lum = mask.luminosity();
        byte[] decode = mask.transferMap();
        // Each mask value is the pixel's luminance or its alpha, optionally remapped through the sample map.
        byte[] src = layer.getPixels();
        byte[] dst = alpha.getPixels();
        int srcStride = layer.getStride();
        int dstStride = alpha.getStride();
        // The layer is BGRA, so bytes 0 to 2 of a pixel are blue, green and red, and byte 3 is
        // alpha. Rows are walked by stride, since a row can be padded past width times 4.
        for (int y = 0; y < height; y++) {
            int s = y * srcStride;
            int d = y * dstStride;
            for (int x = 0; x < width; x++) {
                int px = s + x * 4;
                int value;
                if (lum) {
                    value = ColorUtil.luminance(
                            src[px + 2] & 0xFF, src[px + 1] & 0xFF, src[px] & 0xFF);
                } else {
                    value = src[px + 3] & 0xFF;
                }
                // The value is 0 to 255 and indexes the sample map directly, so a sample map must
                // have at least 256 entries.
                dst[d + x] = decode != null ? decode[value] : (byte) value;
            }
        }
        return alpha;
    }

    /**
     * Render a path object, filled and stroked in plain colors or through a tiling or shading pattern.
     *
     * @param shape the path object
     * @param matrix the parent transform for the path object
     */
    private void renderShape(PathObject shape, Matrix matrix) {
        Matrix shapeMatrix = shape.matrix.multiply(matrix);
        // Filled with a tiling or a shading, the path is clipped and painted, and it is stroked
        // afterwards when stroked.
        if (shape.fillType != GlyphStyle.FillRule.NO_FILL
                && (shape.fillTiling != null
                        || shape.fillShading != null)) {
            // Filled with a tiling or a shading, clipped to the path.
            if (shape.fillTiling != null) {
                fillShapeWithTiling(shape, shapeMatrix, matrix);
            } else {
                fillShapeWithShading(shape, shapeMatrix, matrix);
            }
            if (shape.stroke) {
                strokeShape(shape, shapeMatrix, matrix);
            }
        } else if (shape.stroke
                && (shape.strokeTiling != null || shape.strokeShading != null)) {
            // A plain fill under a stroke painted with a tiling or a shading.
            if (shape.fillType != GlyphStyle.FillRule.NO_FILL) {
                GlyphStyle fillPath = new GlyphStyle(shape.fillType);
                fillPath.shadow = isRecursing();
                target.drawItem(shape.path, shapeMatrix, shape.strokeStyle,
                        applyAlpha(mapFillColor(shape.fillColor, ColorRole.PATH)), 0,
                        fillPath);
            }
            strokeShape(shape, shapeMatrix, matrix);
        } else {
            ContentItem path = shape.path;
            GlyphStyle action = new GlyphStyle(shape.fillType);
            // One drawItem call both fills and, when stroked, strokes with the plain colors.
            action.stroke = shape.stroke;
            // Fills drawn inside symbol content are marked as shadow.
            action.shadow = shape.fillType != GlyphStyle.FillRule.NO_FILL && isRecursing();
            target.drawItem(path, shapeMatrix, shape.strokeStyle,
                    applyAlpha(mapFillColor(shape.fillColor, ColorRole.PATH)),
                    mapStrokeColor(shape.strokeColor, ColorRole.PATH),
                    action);
        }
    }

    /**
     * Render an image mask filled with a tiling: the tiling is painted over the image's bounds and
     * multiplied by the mask's coverage before it is composited onto the target.
     *
     * @param image the image
     * @param shapeMatrix the transform from the image's space to the page
     * @param matrix the parent transform
     * @return whether the image was rendered
     */
    private boolean renderTiledMask(ImageObject image, Matrix shapeMatrix, Matrix matrix) {
        FloatRect2 bounds = image.getBBox();
        if (bounds == null) {
            return false;
        }
        Rect rect = matrix.transformRect(bounds).roundOut().intersect(target.clipBounds());
        if (rect.isEmpty()) {
            return false;
        }
        int width = rect.getWidth();
        int height = rect.getHeight();
        ImageSource painted = new ImageSource();
        ImageSource alpha = new ImageSource();
        if (!painted.allocate(width, height, PixelFormat.BGRA)
                || !alpha.allocate(width, height, PixelFormat.BGRA)) {
            return false;
        }
        painted.clear(0);
        alpha.clear(0);
        Canvas paintSurface = Canvas.create(painted);
        Canvas maskSurface = Canvas.create(alpha);
        if (paintSurface == null || maskSurface == null) {
            return false;
        }
        Matrix offset = new Matrix(1f, 0f, 0f, 1f, -rect.getLeft(), -rect.getTop());
        // The tiling and the mask share the same offset, so both line up with the pixels of rect.
        Matrix paintMatrix = image.fillTiling.matrix.multiply(matrix).multiply(offset);
        TilingPainter.paintTiling(paintSurface, image.fillTiling, paintMatrix,
                mapFillColor(image.fillPatternColor, ColorRole.OTHER), image.alpha,
                filter, colorMapper);
        Matrix maskMatrix = shapeMatrix.multiply(offset);
        // The mask is filled in opaque black so that only its coverage reaches the alpha extracted
        // below.
        maskSurface.fill(image.bitmap, 0xFF000000, maskMatrix);
        painted.multiplyAlphaMask(extractAlpha(alpha));
        ImageSource device = target.currentSurface();
        if (device == null) {
            return false;
        }
        device.compositeBitmap(rect.getLeft(), rect.getTop(), painted);
        return true;
    }

    /**
     * The alpha of a 32-bit surface as a grayscale mask.
     *
     * @param source the source surface
     * @return the alpha channel, in a new mask surface
     */
    private static ImageSource extractAlpha(ImageSource source) {
        int width = source.getWidth();
        int height = source.getHeight();
        ImageSource mask = new ImageSource();
        if (!mask.allocate(width, height, PixelFormat.K8BPP_MASK)) {
            return null;
        }
        byte[] src = source.getPixels();
        byte[] dst = mask.getPixels();
        for (int y = 0; y < height; y++) {
            int s = source.rowOffset(y);
            int d = mask.rowOffset(y);
            for (int x = 0; x < width; x++) {
                // Byte 3 of each BGRA pixel is its alpha. rowOffset takes care of row padding.
                dst[d + x] = src[s + x * 4 + 3];
            }
        }
        return mask;
    }

    /**
     * Fill a shape with a tiling pattern.
     *
     * @param shape the path object
     * @param shapeMatrix the transform from the shape's space to the page
     * @param matrix the parent transform for the tiling's cell
     */
    private void fillShapeWithTiling(PathObject shape, Matrix shapeMatrix, Matrix matrix) {
        // The tiling is painted in full inside a layer clipped to the path.
        target.beginLayer();
        target.addClip(shape.path, shapeMatrix, new GlyphStyle(shape.fillType));
        Matrix tilingMatrix = shape.fillTiling.matrix.multiply(matrix);
        TilingPainter.paintTiling(target, shape.fillTiling, tilingMatrix,
                mapFillColor(shape.fillPatternColor, ColorRole.PATH), shape.alpha,
                filter, colorMapper);
        target.endLayer(false);
    }

    /**
     * Fill a shape with a shading pattern.
     *
     * @param shape the path object
     * @param shapeMatrix the transform from the shading's space to the page
     * @param matrix the parent transform for the shading
     */
    private void fillShapeWithShading(PathObject shape, Matrix shapeMatrix, Matrix matrix) {
        target.beginLayer();
        target.addClip(shape.path, shapeMatrix, new GlyphStyle(shape.fillType));
        Matrix shadingMatrix = shape.fillShading.shadingMatrix.multiply(matrix);
        ShadingPainter.paintShading(target, shadingMatrix, shape.fillShading.shadingDict,
                Numbers.roundToInt(255 * shape.fillAlpha), true, isGrayscale());
        target.endLayer(false);
    }

    /**
     * Stroke a shape's path with its stroke tiling or shading, or with the plain stroke color.
     *
     * @param shape the path object
     * @param shapeMatrix the transform from the path's space to the page
     * @param matrix the parent transform for the tiling's cell
     */
    private void strokeShape(PathObject shape, Matrix shapeMatrix, Matrix matrix) {
        if (shape.strokeTiling != null || shape.strokeShading != null) {
            // Clip to the stroked band and paint the tiling or the shading over it.
            target.beginLayer();
            target.addClip(shape.path, shapeMatrix, shape.strokeStyle);
            if (shape.strokeTiling != null) {
                Matrix tilingMatrix = shape.strokeTiling.matrix.multiply(matrix);
                TilingPainter.paintTiling(target, shape.strokeTiling, tilingMatrix,
                        mapStrokeColor(shape.strokePatternColor, ColorRole.PATH), shape.alpha,
                        filter, colorMapper);
            } else {
                Matrix shadingMatrix = shape.strokeShading.shadingMatrix.multiply(matrix);
                ShadingPainter.paintShading(target, shadingMatrix, shape.strokeShading.shadingDict,
                        Numbers.roundToInt(255 * shape.strokeAlpha), true, isGrayscale());
            }
            target.endLayer(false);
        } else {
            // A plain stroke draws with no fill and a zero fill color.
            GlyphStyle action = new GlyphStyle(GlyphStyle.FillRule.NO_FILL);
            action.stroke = true;
            ContentItem path = shape.path;
            target.drawItem(path, shapeMatrix, shape.strokeStyle, 0,
                    mapStrokeColor(shape.strokeColor, ColorRole.PATH), action);
        }
    }

    /**
     * Render a bitmap: an image mask in its color or through its tiling, otherwise the scaled image.
     *
     * @param image the image
     * @param matrix the parent transform for the image
     */
    private void renderBitmapNode(ImageObject image, Matrix matrix) {
        Matrix imageMatrix = image.matrix.multiply(matrix);
        // The image is requested at the device size of its unit square.
        FloatRect2 bounds = imageMatrix.transformRect(new FloatRect2(0, 0, 1, 1));
        Bitmap raw = image.getScaledBitmap(
                (int) Math.ceil(Math.abs(bounds.getWidth())),
                (int) Math.ceil(Math.abs(bounds.getHeight())));
        if (raw == null) {
            return;
        }
        if (raw.isMask()) {
            // A mask with a tiling falls back to a flat colored mask when the tiling cannot be
            // rendered.
            if (image.fillTiling != null && renderTiledMask(image, imageMatrix, matrix)) {
                return;
            }
            target.drawBitmap(raw, applyAlpha(mapFillColor(image.fillColor, ColorRole.OTHER)), imageMatrix,
                    image.isInterpolated());
        } else {
            Bitmap bitmap = ImageTransfer.apply(raw, image.transfer);
            // A shared surface can't be converted in place, so a copy is made.
            if (isGrayscale()) {
                ImageSource copy = bitmap.getSurface();
                if (copy == null) {
                    return;
                }
                // When the surface is the bitmap itself, it is cropped to its full size to get a
                // separate copy before converting.
                if (copy == bitmap) {
                    copy = copy.crop(new Rect(0, 0, copy.getWidth(), copy.getHeight()));
                    if (copy == null) {
                        return;
                    }
                }
                copy.toGrayscale(true);
                bitmap = copy;
            }
            // The image alpha byte is scaled by the symbol alpha. 0xFF with a symbol alpha of 0x80
            // gives 128.
            int alpha = (image.fillColor >>> 24 & 0xFF) * this.alpha / 0xFF;
            target.drawBitmap(bitmap, imageMatrix, alpha, image.isInterpolated());
        }
    }

    /**
     * Render a shading object.
     *
     * @param shading the shading object
     * @param matrix the parent transform for the shading
     */
    private void renderShading(ShadingObject shading, Matrix matrix) {
        int alpha = Numbers.roundToInt(255 * shading.fillAlpha);
        Matrix shadingMatrix = shading.matrix.multiply(matrix);
        ShadingPainter.paintShading(target, shadingMatrix, shading.shading, alpha, false, isGrayscale());
    }

    /**
     * Render a page-object group with its weight as opacity, skipping it when its optional content is
     * hidden.
     *
     * @param group the page element
     * @param matrix the parent transform for the group
     */
    private void renderGroup(FormObject group, Matrix matrix) {
        if (filter != null) {
            // A group whose optional-content dictionary the filter hides is skipped with all its
            // children.
            PdfDictionary oc = group.getForm().getDict().getDictionary(OC_KEY);
            if (oc != null && !filter.isVisible(oc)) {
                return;
            }
        }
        // The weight replaces the current opacity for the children, and the finally block restores
        // it even if rendering throws.
        float saved = opacity;
        opacity = group.getOpacity();
        try {
            renderNodes(group.getForm().getObjects(), group.getTransform().multiply(matrix));
        } finally {
            opacity = saved;
        }
    }

    /**
     * Render a text node, filled and/or stroked according to {@code node.renderMode}.
     *
     * @param node the text node
     * @param matrix the parent transform for the text
     */
    private void renderTextNode(TextObject node, Matrix matrix) {
        if (node.font == null) {
            return;
        }
        if (node.font.isType3()) {
            // The cast assumes that every font reaching here is a Type3Font.
            renderSymbolUse(node, matrix);
            return;
        }

        int mode = node.renderMode;
        // Modes 0 to 7 are the text rendering modes. 0, 2, 4 and 6 fill; 1, 2, 5 and 6 stroke; 3
        // and 7 draw neither.
        boolean fillText = mode == 0 || mode == 2 || mode == 4 || mode == 6;
        boolean strokeText = mode == 1 || mode == 2 || mode == 5 || mode == 6;
        if (strokeText && !node.font.hasMetricsTable()) {
            // Without it, stroking falls back to filling.
            strokeText = false;
            fillText = true;
        }
        // Stroked text always gets full alpha. Otherwise, for example, 0.4 gives 102.
        int alpha = strokeText ? 255 : Numbers.roundToInt(255 * node.fillAlpha);
        // Clearing the flag after a tiling or shading fill stops the plain path below from drawing
        // the same text again.
        if (fillText && (node.fillTiling != null || node.fillShading != null)) {
            renderTextFill(node, matrix, false, alpha);
            fillText = false;
        }
        if (strokeText && (node.strokeTiling != null || node.strokeShading != null)) {
            renderTextFill(node, matrix, true, alpha);
            strokeText = false;
        }
        if (strokeText) {
            // Transparent zero means no fill under the stroke.
            int fill = fillText ? node.fillColor : 0x00000000;
            renderTextStroke(node, matrix, fill, node.strokeColor);
        } else if (fillText) {
            renderTextLines(node, matrix);
        }
    }

    /**
     * Render a node whose font is a symbol, by drawing each glyph's own content.
     *
     * @param node the text node whose font is a symbol
     * @param matrix transform to the page
     */
    private void renderSymbolUse(TextObject node, Matrix matrix) {
        Type3Font symbol = (Type3Font) node.font;
        // Checked before the add, so a symbol reached again while its own content is being drawn
        // is skipped, not entered.
        if (activeSymbols.contains(symbol)) {
            return; // a symbol that uses itself would recurse forever
        }
        Matrix symbolMatrix = symbol.getMatrix();
        // The finally block below removes the symbol and restores the override color even if a
        // glyph throws.
        activeSymbols.add(symbol);
        int saved = overrideColor;
        try {
            for (int i = 0; i < node.codes.length; i++) {
                Type3Glyph glyph = symbol.getGlyph(node.codes[i]);
                if (glyph == null || glyph.getContents() == null) {
                    continue;
                }
                Matrix glyphMatrix = symbolMatrix.translate(node.xPositions[i], node.yOffset(i))
                        .multiply(node.matrix).multiply(matrix);
                // A translucent symbol is rendered whole into a layer and given one alpha at composite.
                int symbolAlpha = (node.fillColor >>> 24) & 0xFF;
                if (symbolAlpha < 0xFF) {
                    renderSymbolLayer(glyph, glyphMatrix, symbolAlpha, node.fillColor);
                    continue;
                }
                // A glyph with a cached image is drawn as that bitmap.
                if (glyph.isSingleImage() && glyph.getImage() != null) {
                    GlyphImage image = symbol.getGlyphImages().glyphImage(node.codes[i], glyphMatrix);
                    if (image != null) {
                        drawGlyphBitmap(image, glyphMatrix, node.fillColor);
                        continue;
                    }
                }
                // A colored glyph keeps its own item colors; any other glyph is painted in the text
                // color.
                overrideColor = glyph.isColored() ? 0 : node.fillColor;
                // The glyph content is drawn without the enclosing group's opacity.
                float saveOpacity = opacity;
                boolean saveIsolated = isolated;
                // Each glyph's content starts at full opacity and not isolated, and the outer
                // values come back after each glyph.
                opacity = 1f;
                isolated = false;
                try {
                    renderNodes(glyph.getContents(), glyphMatrix);
                } finally {
                    opacity = saveOpacity;
                    isolated = saveIsolated;
                }
            }
        } finally {
            overrideColor = saved;
            activeSymbols.remove(symbol);
        }
    }

    /**
     * Draw a glyph as its cached coverage bitmap.
     *
     * @param glyph the rasterized glyph
     * @param matrix the glyph's transform to the page
     * @param color the text color it is filled with
     */
    private void drawGlyphBitmap(GlyphImage glyph, Matrix matrix, int color) {
        ImageSource source = glyph.getSource();
        ImageSource device = target.currentSurface();
        if (source == null || device == null) {
            return;
        }
        // The bitmap is positioned at the rounded translation of the glyph matrix plus the glyph's
        // own offsets.
        int x = Math.round(matrix.getTranslateX()) + glyph.getLeft();
        int y = Math.round(matrix.getTranslateY()) - glyph.getTop();
        // Drawn against the current clip bounds and mask.
        Rect clip = target.clipBounds();
        // The current mask surface and the clip's top-left are passed so the bitmap honours the
        // target's clip.
        device.drawMaskedBitmap(source, mapFillColor(color, ColorRole.TEXT), x, y, clip,
                target.maskSurface(), clip.getLeft(), clip.getTop());
    }

    /**
     * Render a symbol use translucently: the glyph is drawn into a transparent layer with the symbol
     * alpha, then composited once.
     *
     * @param glyph the glyph to render
     * @param matrix the glyph's transform to the page
     * @param alpha the symbol alpha
     * @param callerColor the caller text color, for an unfilled glyph
     */
    private void renderSymbolLayer(Type3Glyph glyph, Matrix matrix, int alpha, int callerColor) {
        // The layer covers the union of the glyph's child bounds. Children without bounds are
        // ignored, and with no bounds at all nothing is drawn.
        FloatRect2 bounds = null;
        for (PageObject node : glyph.getContents()) {
            FloatRect2 nodeBounds = node.getBBox();
            if (nodeBounds == null) {
                continue;
            }
            bounds = bounds == null ? nodeBounds : bounds.union(nodeBounds);
        }
        if (bounds == null) {
            return;
        }
        Rect rect = matrix.transformRect(bounds).roundOut().intersect(target.clipBounds());
        if (rect.isEmpty()) {
            return;
        }
        ImageSource layer = new ImageSource();
        if (!layer.allocate(rect.getWidth(), rect.getHeight(), PixelFormat.BGRA)) {
            return;
        }
        layer.clear(0);
        Canvas layerCanvas = Canvas.create(layer);
        if (layerCanvas == null) {
            return;
        }
        Matrix layerMatrix = matrix.multiply(
                new Matrix(1f, 0f, 0f, 1f, -rect.getLeft(), -rect.getTop()));
        TreeRenderer sub = new TreeRenderer(layerCanvas, filter);
        sub.colorMapper = colorMapper;
        // The active set is copied so cycle detection carries on inside the layer.
        sub.activeSymbols.addAll(activeSymbols);
        // The sub renderer gets the override color, made opaque since applyAlpha scales it by the
        // symbol alpha, and the symbol alpha.
        sub.overrideColor = glyph.isColored() ? 0 : callerColor | 0xFF000000;
        sub.alpha = alpha;
        sub.renderNodes(glyph.getContents(), layerMatrix);
        ImageSource device = target.currentSurface();
        if (device != null) {
            // The symbol alpha was applied while drawing, so composite the layer normally.
            device.compositeBitmapWithMode(rect.getLeft(), rect.getTop(), layer, BlendMode.NORMAL);
        }
    }

    /**
     * Render a text node filled in the text color.
     *
     * @param node the text node
     * @param matrix the parent transform for the text
     */
    private void renderTextLines(TextObject node, Matrix matrix) {
        Matrix textMatrix = node.matrix.multiply(matrix);
        List<PlacedGlyph> glyphs = collectGlyphs(node);
        // Glyphs are drawn in runs that share one effective font.
        int start = 0;
        for (int i = 1; i <= glyphs.size(); i++) {
            if (i == glyphs.size() || glyphs.get(i).fontIndex != glyphs.get(start).fontIndex) {
                drawGlyphRun(glyphs.subList(start, i), resolveFont(node.font, glyphs.get(start)),
                        textMatrix, node.fillColor);
                start = i;
            }
        }
    }

    /**
     * Draw one effective font's run of glyphs.
     *
     * @param glyphs the run's glyphs
     * @param metrics the effective font, or {@code null} to skip the run
     * @param matrix the transform from the node's space to the page
     * @param color the text color
     */
    private void drawGlyphRun(List<PlacedGlyph> glyphs, FontFacade metrics,
            Matrix matrix, int color) {
        if (metrics == null) {
            return;
        }
        List<PlacedGlyph> draw = new ArrayList<>(glyphs.size());
        for (PlacedGlyph glyph : glyphs) {
            // A glyphId of -1 marks a glyph with no outline to draw.
            if (glyph.glyphId != -1) {
                draw.add(glyph);
            }
        }
        if (!draw.isEmpty()) {
            target.drawGlyphs(draw, metrics, matrix, mapFillColor(color, ColorRole.TEXT));
        }
    }

    /**
     * Lay out the glyphs of a text node.
     *
     * @param node the text node
     * @return the glyphs, in index order
     */
    private static List<PlacedGlyph> collectGlyphs(TextObject node) {
        // With 5 glyph ids and 4 x positions, only the first 4 glyphs are laid out. The array is
        // copied only when it must be shortened.
        int count = Math.min(node.codes.length, node.xPositions.length);
        // Only glyphs that have an x position are laid out.
        int[] glyphIds = count == node.codes.length ? node.codes : Arrays.copyOf(node.codes, count);
        return node.font.layoutGlyphs(glyphIds, node.xPositions, node.yPositions);
    }

    /**
     * Pick the effective font a glyph draws under.
     *
     * @param font the text element's font
     * @param glyph the glyph
     * @return the effective font, or {@code null} when there is none
     */
    private static FontFacade resolveFont(PdfFontBase font, PlacedGlyph glyph) {
        // A fontIndex of -1 selects the font's base metrics; any other value selects the metrics at
        // that index.
        return glyph.fontIndex == -1 ? font.getMetrics() : font.getMetricsAt(glyph.fontIndex);
    }

    /**
     * Look up one glyph's outline, placed at the glyph origin and transformed by the glyph's own matrix
     * when it has one.
     *
     * @param font the font that draws the glyph
     * @param glyph the laid-out glyph
     * @return the outline, or {@code null} when there is none
     */
    private static ContentItem resolveGlyphPath(PdfFontBase font, PlacedGlyph glyph) {
        FontFacade metrics = resolveFont(font, glyph);
        if (metrics == null || glyph.glyphId == -1) {
            return null;
        }
        ContentItem path = metrics.getGlyphOutlineAt(glyph.glyphId, glyph.glyphWidth);
        if (path == null) {
            return null;
        }
        // Move the outline to the glyph origin
        Matrix matrix = new Matrix(1f, 0f, 0f, 1f, glyph.origin.getX(), glyph.origin.getY());
        if (glyph.useMatrix) {
            // The glyph's linear part has zero translation, so it scales or skews the outline
            // around its own origin before the outline is moved there.
            matrix = new Matrix(glyph.matrix[0], glyph.matrix[1], glyph.matrix[2], glyph.matrix[3],
                    0f, 0f).multiply(matrix);
        }
        path.transform(matrix);
        return path;
    }

    /**
     * Paint a text node with a tiling or shading. A fill clips the paint to the glyphs' combined path; a
     * stroke clips it to the glyphs stroked with the node's stroke style.
     *
     * @param node the text node
     * @param matrix the parent transform for the text
     * @param stroke whether to stroke rather than fill
     * @param shadingAlpha the alpha of a shading fill
     */
    private void renderTextFill(TextObject node, Matrix matrix, boolean stroke, int shadingAlpha) {
        ContentItem path = mergeGlyphPaths(node);
        if (path == null) {
            return;
        }
        TilingPattern tiling = stroke ? node.strokeTiling : node.fillTiling;
        ShadingPattern shading = stroke ? node.strokeShading : node.fillShading;
        int patternColor = stroke ? node.strokePatternColor : node.fillPatternColor;
        // The paint is confined to the glyph path by a layer clip and released by the matching
        // endLayer.
        target.beginLayer();
        if (stroke) {
            StrokeStyle stroker = node.strokeStyle != null ? node.strokeStyle : new StrokeStyle();
            target.addClip(path, matrix, stroker);
        } else {
            target.addClip(path, matrix, new GlyphStyle(GlyphStyle.FillRule.WINDING));
        }
        if (tiling != null) {
            // The stroke color goes through the stroke mapping and the fill color through the fill
            // mapping, the same way renderShape maps its stroke and fill colors.
            int tilingColor = stroke ? mapStrokeColor(patternColor, ColorRole.TEXT) : mapFillColor(patternColor, ColorRole.TEXT);
            TilingPainter.paintTiling(target, tiling, tiling.matrix.multiply(matrix),
                    tilingColor, node.alpha, filter, colorMapper);
        } else {
            ShadingPainter.paintShading(target, shading.shadingMatrix.multiply(matrix),
                    shading.shadingDict, shadingAlpha, true, isGrayscale());
        }
        target.endLayer(false);
    }

    /**
     * Merge all glyph paths of a text node into one path.
     *
     * @param node the text node
     * @return the merged path or {@code null} when none
     */
    private static ContentItem mergeGlyphPaths(TextObject node) {
        ContentItem merged = null;
        for (PlacedGlyph glyph : collectGlyphs(node)) {
            ContentItem path = resolveGlyphPath(node.font, glyph);
            if (path == null) {
                continue;
            }
            // Each outline is brought into text space first, so the merged path shares the one
            // matrix passed to addClip.
            path.transform(node.matrix);
            if (merged == null) {
                merged = path;
            } else {
                // Append the segments, keeping each one's closed flag
                for (ContentItem.Segment point : path.getSegments()) {
                    merged.addSegment(point.point, point.type);
                    // The closed flag goes onto the segment just appended, keeping each subpath's
                    // closures.
                    ContentItem.Segment closePoint = merged.getSegments().get(merged.getSegments().size() - 1);
                    closePoint.closed = point.closed;
                }
            }
        }
        return merged;
    }

    /**
     * Render a text node stroked along its glyph outlines, optionally filled underneath.
     *
     * @param node the text node
     * @param matrix the parent transform for the text
     * @param fill the fill color to draw under the stroke, or {@code 0} for none
     * @param stroke the stroke color
     */
    private void renderTextStroke(TextObject node, Matrix matrix, int fill, int stroke) {
        StrokeStyle strokeStyle = node.strokeStyle != null ? node.strokeStyle : new StrokeStyle();
        GlyphStyle action = new GlyphStyle(GlyphStyle.FillRule.WINDING);
        action.stroke = true;
        // With a scaled text matrix, the glyphs are drawn without its scale and the stroke is drawn
        // under it instead.
        Matrix glyphMatrix = node.matrix;
        Matrix fillMatrix = matrix;
        // The combined transform is unchanged: transform times the inverted text matrix, times the
        // text matrix times matrix, equals transform times matrix. Only the space in which the
        // stroke width applies moves. Only scale is checked, not skew.
        if (node.textMatrix.getScaleX() != 1f || node.textMatrix.getScaleY() != 1f) {
            glyphMatrix = node.matrix.multiply(node.textMatrix.invert());
            fillMatrix = node.textMatrix.multiply(matrix);
        }
        for (PlacedGlyph glyph : collectGlyphs(node)) {
            ContentItem outline = resolveGlyphPath(node.font, glyph);
            if (outline == null) {
                continue;
            }
            outline.transform(glyphMatrix);
            target.drawItem(outline, fillMatrix, strokeStyle,
                    mapFillColor(fill, ColorRole.TEXT),
                    mapStrokeColor(stroke, ColorRole.TEXT), action);
        }
    }

}
