/*
 * Paints a PDF shading by first resolving its color space and functions, then narrowing the clip
 * to the transformed BBox and cropping the mask to match, then optionally filling the Background,
 * and finally dispatching on ShadingType. Function, axial and radial shadings visit each pixel in
 * the clip and blend a computed color. Axial and radial shadings look their colors up in a
 * 256-entry table built once from the Domain. Triangle meshes (types 4 and 5) read vertices
 * through MeshShadingReader and scanline-fill each triangle, while patch meshes (types 6 and 7)
 * build 4x4 control grids that PatchFiller subdivides until each piece can be drawn in one color.
 * The per-pixel paths share blendPixel and sampleMask, and sampleMask reads the mask relative to
 * the clip's top-left, so the clip and the mask must be changed together.
 */
package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.List;

/**
 * Rasterizes PDF shading dictionaries of types 1 to 7 into the 4-byte-per-pixel surface of a
 * Canvas, limited by its clip bounds and optional mask. Types 1 to 5 write pixels directly,
 * while types 6 and 7 are subdivided and filled as paths through the target.
 */
public final class ShadingPainter {

    /**
     * Keys read from the shading dictionary itself; VerticesPerRow is read from the stream's
     * dictionary in paintMeshType5 instead.
     */
    private static final PdfKey SHADING_TYPE = PdfKey.of("ShadingType");
    private static final PdfKey COLOR_SPACE = PdfKey.of("ColorSpace");
    private static final PdfKey FUNCTION = PdfKey.of("Function");
    private static final PdfKey COORDS = PdfKey.of("Coords");
    private static final PdfKey DOMAIN = PdfKey.of("Domain");
    private static final PdfKey MATRIX = PdfKey.of("Matrix");
    private static final PdfKey EXTEND = PdfKey.of("Extend");
    private static final PdfKey BACKGROUND = PdfKey.of("Background");
    private static final PdfKey BBOX = PdfKey.of("BBox");
    private static final PdfKey VERTICES_PER_ROW = PdfKey.of("VerticesPerRow");

    /**
     * Open interval of plus or minus 0.0001, used by paintRadial to choose the degenerate branches
     * of its quadratic.
     */
    private static boolean isNearZero(float value) {
        return value < 0.0001f && value > -0.0001f;
    }

    /**
     * Returns without drawing when the target, surface, dictionary or color space is missing, and
     * a type outside 1 to 7 draws nothing. Every generated color passes baseColor as the first
     * argument of ColorUtil.pack, and grayscale replaces each color with its luminance.
     */
    public static void paintShading(Canvas target, Matrix matrix, PdfObject shadingObj, int baseColor, boolean drawBackground, boolean grayscale) {
        if (target == null || shadingObj == null) {
            return;
        }
        ImageSource surface = target.currentSurface();
        if (surface == null) {
            return;
        }
        PdfDictionary dict = shadingObj.getDictionary();
        if (dict == null) {
            return;
        }

        // A color space that cannot be parsed stops everything, including the background fill.
        ColorSpace colorSpace = ColorSpace.parse(dict.get(COLOR_SPACE));
        if (colorSpace == null) {
            return;
        }
        // An absent Function gives an empty list; type 1 then draws nothing, while the axial and
        // radial tables are still built from all-zero inputs.
        List<PdfFunction> functions = loadFunctions(dict.get(FUNCTION));
        Rect clipBounds = target.clipBounds();
        ImageSource alpha = target.maskSurface();

        // BBox is in shading space, so it is taken to device space and rounded outward before it
        // narrows the clip.
        if (dict.containsKey(BBOX)) {
            FloatRect2 bbox = dict.getRectangle(BBOX);
            if (bbox != null) {
                Rect shrunk = clipBounds.intersect(matrix.transformRect(bbox).roundOut());
                // The mask is cut to the same rect, so it stays indexed from the clip's top-left.
                if (alpha != null) {
                    // The crop offsets are computed from the old clip, which is why clipBounds is
                    // replaced only after the crop.
                    alpha = alpha.crop(new Rect(shrunk.getLeft() - clipBounds.getLeft(), shrunk.getTop() - clipBounds.getTop(),
                            shrunk.getRight() - clipBounds.getLeft(), shrunk.getBottom() - clipBounds.getTop()));
                }
                // From here on every painter and sampleMask use the narrowed rect as the mask
                // origin.
                clipBounds = shrunk;
            }
        }

        // The background is blended first so the shading is blended over it; getBackgroundColor
        // returns 0 when Background is missing or too short, and that skips the fill.
        if (drawBackground) {
            int backgroundColor = getBackgroundColor(dict, colorSpace);
            if (backgroundColor != 0) {
                fillRegion(surface, clipBounds, alpha, toGrayscale(backgroundColor, grayscale));
            }
        }

        // Default parameter range of 0 to 1 for the axial and radial tables; type 1 reads its own
        // four-value Domain.
        float c0 = 0.0f;
        float c1 = 1.0f;
        PdfArray domain = dict.getArray(DOMAIN);
        if (domain != null) {
            c0 = domain.getFloat(0);
            c1 = domain.getFloat(1);
        }

        int shadingType = dict.getInt(SHADING_TYPE);
        switch (shadingType) {
            case 1:
                paintFunctionSampled(surface, clipBounds, alpha, matrix, dict, functions, colorSpace, baseColor, grayscale);
                break;
            case 2:
                // Grayscale is applied to the whole table once, so the per-pixel loop needs no
                // conversion.
                int[] axialTable = applyGrayscale(buildColorTable(c0, c1, functions, colorSpace, baseColor), grayscale);
                paintAxial(surface, clipBounds, alpha, matrix, dict, axialTable);
                break;
            case 3:
                int[] radialTable = applyGrayscale(buildColorTable(c0, c1, functions, colorSpace, baseColor), grayscale);
                paintRadial(surface, clipBounds, alpha, matrix, dict, radialTable);
                break;
            case 4:
                paintMeshType4(surface, clipBounds, alpha, matrix, shadingObj, functions, colorSpace, baseColor, grayscale);
                break;
            case 5:
                paintMeshType5(surface, clipBounds, alpha, matrix, shadingObj, functions, colorSpace, baseColor, grayscale);
                break;
            case 6:
            case 7:
                // Patch types receive the target rather than the surface because they draw through
                // target.drawItem.
                paintMeshType6(shadingType, target, matrix, shadingObj, functions, colorSpace, baseColor, grayscale);
                break;
        }
    }

    /**
     * Visits each pixel of the clip, maps it into shading space, skips points outside the Domain
     * rectangle, and evaluates every function with the two coordinates as input. The outputs are
     * laid end to end as color components.
     */
    private static void paintFunctionSampled(
            ImageSource surface,
            Rect clipBounds,
            ImageSource alpha,
            Matrix matrix,
            PdfDictionary dict,
            List<PdfFunction> functions,
            ColorSpace colorSpace,
            int baseColor,
            boolean grayscale
    ) {
        // With no function outputs there is nothing to color, so no pixel is touched.
        int totalOutputs = 0;
        for (PdfFunction function : functions) {
            totalOutputs += function.getOutputCount();
        }
        if (totalOutputs == 0) {
            return;
        }

        // Sized to at least the color space's component count, so toRgb gets zeros for components
        // no function supplies; surplus outputs are cut off by the bound check in the copy loop.
        int componentCount = Math.max(totalOutputs, colorSpace.getComponentCount());
        float xMin = 0.0f;
        float xMax = 1.0f;
        float yMin = 0.0f;
        float yMax = 1.0f;
        PdfArray domain = dict.getArray(DOMAIN);
        if (domain != null) {
            // Domain entries are x-min, x-max, y-min, y-max in that order.
            xMin = domain.getFloat(0);
            xMax = domain.getFloat(1);
            yMin = domain.getFloat(2);
            yMax = domain.getFloat(3);
        }

        // Maps device pixels back into the function's domain
        Matrix patternMatrix = matrix.invert().multiply(dict.getMatrix(MATRIX).invert());
        byte[] pixels = surface.getPixels();
        int stride = surface.getStride();
        int[] bounds = clipBounds(surface, clipBounds);

        for (int y = bounds[1]; y < bounds[3]; y++) {
            for (int x = bounds[0]; x < bounds[2]; x++) {
                // Samples at the pixel's top-left corner (x, y), unlike the axial and radial
                // painters, which use the pixel center.
                PointF point = patternMatrix.transformPoint(new PointF(x, y));
                if (point.getX() < xMin || point.getX() > xMax || point.getY() < yMin || point.getY() > yMax) {
                    continue;
                }

                float[] inputs = new float[componentCount];
                int offset = 0;
                for (PdfFunction function : functions) {
                    float[] outputs = new float[function.getOutputCount()];
                    // A function whose evaluate returns a negative value leaves the offset
                    // unchanged, so the next function's outputs move into its slots.
                    if (function.evaluate(new float[]{point.getX(), point.getY()}, outputs) >= 0) {
                        for (int i = 0; i < outputs.length && offset + i < inputs.length; i++) {
                            inputs[offset + i] = outputs[i];
                        }
                        offset += outputs.length;
                    }
                }

                // A null conversion result is treated as black.
                float[] rgb = colorSpace.toRgb(inputs);
                if (rgb == null) {
                    rgb = new float[3];
                }
                // Rounded to the nearest level, so for example 0.5 gives 127.5 and then 128.
                int color = ColorUtil.pack(
                        baseColor,
                        Math.round(rgb[0] * 255.0f),
                        Math.round(rgb[1] * 255.0f),
                        Math.round(rgb[2] * 255.0f)
                );
                blendPixel(pixels, y * stride + x * 4, toGrayscale(color, grayscale), sampleMask(alpha, clipBounds, x, y));
            }
        }
    }

    /**
     * Accepts a single function or an array of them. Entries that PdfFunction.create returns null
     * for are dropped, so list positions need not match array positions.
     */
    private static List<PdfFunction> loadFunctions(PdfObject functionObj) {
        List<PdfFunction> functions = new ArrayList<>();
        if (functionObj == null) {
            return functions;
        }
        if (functionObj.isArray()) {
            PdfArray functionArray = functionObj.asArray();
            for (int i = 0; i < functionArray.size(); i++) {
                PdfFunction function = PdfFunction.create(functionArray.getObject(i));
                if (function != null) {
                    functions.add(function);
                }
            }
        } else {
            PdfFunction function = PdfFunction.create(functionObj);
            if (function != null) {
                functions.add(function);
            }
        }
        return functions;
    }

    /**
     * Samples the functions at 256 evenly spaced parameters and packs each result. Entry i uses t
     * = c0 + (c1 - c0) * i / 256, so with a 0 to 1 domain entry 128 samples 0.5 and entry 255
     * samples 0.99609375, not c1.
     */
    private static int[] buildColorTable(
            float c0,
            float c1,
            List<PdfFunction> functions,
            ColorSpace colorSpace,
            int baseColor
    ) {
        int totalOutputs = 0;
        for (PdfFunction function : functions) {
            totalOutputs += function.getOutputCount();
        }

        int componentCount = Math.max(totalOutputs, colorSpace.getComponentCount());
        // At least 16 inputs, so toRgb receives zero-filled components even when the functions
        // return fewer than the color space needs.
        componentCount = Math.max(componentCount, 16);

        int[] colorTable = new int[256];
        float domainRange = c1 - c0;
        for (int i = 0; i < colorTable.length; i++) {
            float t = c0 + domainRange * i / colorTable.length;
            float[] inputs = new float[componentCount];
            int offset = 0;
            for (PdfFunction function : functions) {
                float[] outputs = new float[function.getOutputCount()];
                if (function.evaluate(new float[]{t}, outputs) >= 0) {
                    for (int j = 0; j < outputs.length && offset + j < inputs.length; j++) {
                        inputs[offset + j] = outputs[j];
                    }
                    offset += outputs.length;
                }
            }

            float[] rgb = colorSpace.toRgb(inputs);
            if (rgb == null) {
                rgb = new float[3];
            }
            colorTable[i] = ColorUtil.pack(
                    baseColor,
                    Math.round(rgb[0] * 255.0f),
                    Math.round(rgb[1] * 255.0f),
                    Math.round(rgb[2] * 255.0f)
            );
        }
        return colorTable;
    }

    /**
     * Projects each pixel center onto the axis from (x0, y0) to (x1, y1), giving 0 at the start
     * point and 1 at the end, and uses that as an index into the 256-entry table.
     */
    private static void paintAxial(
            ImageSource surface,
            Rect clipBounds,
            ImageSource alpha,
            Matrix matrix,
            PdfDictionary dict,
            int[] colorTable
    ) {
        PdfArray coords = dict.getArray(COORDS);
        if (coords == null) {
            return;
        }

        float x0 = coords.getFloat(0);
        float y0 = coords.getFloat(1);
        float x1 = coords.getFloat(2);
        float y1 = coords.getFloat(3);
        // Flags for extending past the start and past the end; both are false when Extend is
        // missing.
        boolean[] extend = getExtendFlags(dict);

        float dx = x1 - x0;
        float dy = y1 - y0;
        float lengthSquared = dx * dx + dy * dy;
        Matrix inverseMatrix = matrix.invert();
        byte[] pixels = surface.getPixels();
        int stride = surface.getStride();
        int[] bounds = clipBounds(surface, clipBounds);

        for (int y = bounds[1]; y < bounds[3]; y++) {
            for (int x = bounds[0]; x < bounds[2]; x++) {
                // The half-pixel offset samples the pixel center in shading space.
                PointF point = inverseMatrix.transformPoint(new PointF(x + 0.5f, y + 0.5f));
                float projection = ((point.getX() - x0) * dx + (point.getY() - y0) * dy) / lengthSquared;
                // The cast truncates toward zero, so 0.5 gives 127.5 and then 127, and a
                // projection of -0.002 still gives index 0 rather than counting as before the
                // start. A projection of 1.004 gives 256 and so counts as past the end.
                int colorIndex = (int) (projection * 255.0f);
                if (colorIndex < 0) {
                    if (!extend[0]) {
                        continue;
                    }
                    colorIndex = 0;
                } else if (colorIndex >= 256) {
                    if (!extend[1]) {
                        continue;
                    }
                    colorIndex = 255;
                }
                blendPixel(pixels, y * stride + x * 4, colorTable[colorIndex], sampleMask(alpha, clipBounds, x, y));
            }
        }
    }

    /**
     * Finds, for each pixel center, the parameter s of the circle of the blend that passes through
     * it, with center and radius interpolated from (x0, y0, r0) to (x1, y1, r1). s is then scaled
     * to a table index as in the axial painter.
     */
    private static void paintRadial(
            ImageSource surface,
            Rect clipBounds,
            ImageSource alpha,
            Matrix matrix,
            PdfDictionary dict,
            int[] colorTable
    ) {
        PdfArray coords = dict.getArray(COORDS);
        if (coords == null) {
            return;
        }

        float x0 = coords.getFloat(0);
        float y0 = coords.getFloat(1);
        float r0 = coords.getFloat(2);
        float x1 = coords.getFloat(3);
        float y1 = coords.getFloat(4);
        float r1 = coords.getFloat(5);
        boolean[] extend = getExtendFlags(dict);

        float dx = x1 - x0;
        float dy = y1 - y0;
        float dr = r1 - r0;
        // Quadratic coefficient shared by every pixel; only b and c depend on the pixel.
        float a = dx * dx + dy * dy - dr * dr;
        boolean aIsZero = isNearZero(a);
        // True when the end circle is smaller and lies inside the start circle. For example dx =
        // 3, dy = 4 and dr = -6 give a distance of 5, which is below 6. The distance is truncated
        // to an int before the comparison.
        boolean innerCircleInsideOuter = dr < 0.0f && (int) Math.hypot(dx, dy) < -dr;
        Matrix inverseMatrix = matrix.invert();
        byte[] pixels = surface.getPixels();
        int stride = surface.getStride();
        int[] bounds = clipBounds(surface, clipBounds);

        for (int y = bounds[1]; y < bounds[3]; y++) {
            for (int x = bounds[0]; x < bounds[2]; x++) {
                PointF point = inverseMatrix.transformPoint(new PointF(x + 0.5f, y + 0.5f));
                float localX = point.getX() - x0;
                float localY = point.getY() - y0;
                // Solve a*s^2 + b*s + c = 0 for the circle parameter s
                float b = -2.0f * (localX * dx + localY * dy + r0 * dr);
                float c = localX * localX + localY * localY - r0 * r0;

                float s;
                // With b near zero the equation reduces to a * s^2 + c = 0.
                if (isNearZero(b)) {
                    s = (float) Math.sqrt(-c / a);
                } else if (aIsZero) {
                    s = -c / b;
                } else {
                    float discriminant = b * b - 4.0f * a * c;
                    if (discriminant < 0.0f) {
                        continue;
                    }

                    float root = (float) Math.sqrt(discriminant);
                    float s0 = (-b - root) / (2.0f * a);
                    float s1 = (-b + root) / (2.0f * a);
                    // Dividing by a negative 2a reverses the order of the roots, so the swap makes
                    // s0 the smaller root and s1 the larger in both cases.
                    if (a <= 0.0f) {
                        float temp = s0;
                        s0 = s1;
                        s1 = temp;
                    }

                    // For a nested end circle the smaller root is preferred while it is
                    // non-negative or the start is extended. Otherwise the larger root is taken
                    // while it is at most 1 or the end is extended, and the smaller root is the
                    // fallback.
                    if (innerCircleInsideOuter) {
                        if (s0 >= 0.0f || extend[0]) {
                            s = s0;
                        } else {
                            s = s1;
                        }
                    } else if (s1 <= 1.0f || extend[1]) {
                        s = s1;
                    } else {
                        s = s0;
                    }

                    // A root whose interpolated radius r0 + s * dr is negative names no real
                    // circle, so the pixel is left untouched.
                    if (r0 + s * dr < 0.0f) {
                        continue;
                    }
                }

                int colorIndex = (int) (s * 255.0f);
                if (colorIndex < 0) {
                    if (!extend[0]) {
                        continue;
                    }
                    colorIndex = 0;
                } else if (colorIndex >= 256) {
                    if (!extend[1]) {
                        continue;
                    }
                    colorIndex = 255;
                }

                blendPixel(pixels, y * stride + x * 4, colorTable[colorIndex], sampleMask(alpha, clipBounds, x, y));
            }
        }
    }

    /**
     * Entries missing from the Extend array default to false.
     */
    private static boolean[] getExtendFlags(PdfDictionary dict) {
        PdfArray extend = dict.getArray(EXTEND);
        if (extend == null) {
            return new boolean[]{false, false};
        }
        return new boolean[]{
                extend.getBoolean(0, false),
                extend.getBoolean(1, false)
        };
    }

    /**
     * Converts the Background components through the color space. It returns 0 when the array is
     * missing or has fewer entries than the color space has components.
     */
    private static int getBackgroundColor(PdfDictionary dict, ColorSpace colorSpace) {
        PdfArray background = dict.getArray(BACKGROUND);
        int componentCount = colorSpace.getComponentCount();
        if (background == null || background.size() < componentCount) {
            return 0;
        }

        float[] values = new float[componentCount];
        for (int i = 0; i < componentCount; i++) {
            values[i] = background.getFloat(i);
        }

        float[] rgb = colorSpace.toRgb(values);
        if (rgb == null) {
            rgb = new float[3];
        }

        // The first argument of pack is the alpha, as toGrayscale shows, so the background is
        // opaque regardless of baseColor. Channels are truncated rather than rounded, so 0.999
        // gives 254.
        return ColorUtil.pack(
                255,
                (int) (rgb[0] * 255.0f),
                (int) (rgb[1] * 255.0f),
                (int) (rgb[2] * 255.0f)
        );
    }

    /**
     * Blends a single color over the clip, weighted by the mask.
     */
    private static void fillRegion(ImageSource surface, Rect clipBounds, ImageSource alpha, int color) {
        byte[] pixels = surface.getPixels();
        int stride = surface.getStride();
        int[] bounds = clipBounds(surface, clipBounds);
        for (int y = bounds[1]; y < bounds[3]; y++) {
            for (int x = bounds[0]; x < bounds[2]; x++) {
                blendPixel(pixels, y * stride + x * 4, color, sampleMask(alpha, clipBounds, x, y));
            }
        }
    }

    /**
     * Intersects the clip with the surface as half-open ranges [start, end) in the order left,
     * top, right, bottom. A clip lying wholly off the surface gives end at or below start, and the
     * callers' loops then do not run.
     */
    private static int[] clipBounds(ImageSource surface, Rect clipBounds) {
        int startX = Math.max(0, clipBounds.getLeft());
        int startY = Math.max(0, clipBounds.getTop());
        int endX = Math.min(surface.getWidth(), clipBounds.getRight());
        int endY = Math.min(surface.getHeight(), clipBounds.getBottom());
        return new int[]{startX, startY, endX, endY};
    }

    /**
     * Returns the coverage of one device pixel, 255 when there is no mask. The mask has one byte
     * per pixel and is indexed from the clip's top-left; with a clip left of 10, device column 15
     * reads mask column 5. Pixels outside the mask get 0, which blendPixel ignores.
     */
    private static int sampleMask(ImageSource alpha, Rect clipBounds, int deviceX, int deviceY) {
        if (alpha == null) {
            return 255;
        }

        int maskX = deviceX - clipBounds.getLeft();
        int maskY = deviceY - clipBounds.getTop();
        if (maskX < 0 || maskY < 0 || maskX >= alpha.getWidth() || maskY >= alpha.getHeight()) {
            return 0;
        }
        return alpha.getPixels()[maskY * alpha.getStride() + maskX] & 0xFF;
    }

    /**
     * Keeps the alpha and replaces the three channels with their luminance.
     */
    static int toGrayscale(int color, boolean grayscale) {
        if (!grayscale) {
            return color;
        }
        int gray = ColorUtil.luminance(ColorUtil.red(color), ColorUtil.green(color), ColorUtil.blue(color));
        return ColorUtil.pack(ColorUtil.alpha(color), gray, gray, gray);
    }

    /**
     * Builds a new array, so the caller's table is left unchanged; a null table is passed through.
     */
    private static int[] applyGrayscale(int[] colorTable, boolean grayscale) {
        if (!grayscale || colorTable == null) {
            return colorTable;
        }
        int[] result = new int[colorTable.length];
        for (int i = 0; i < colorTable.length; i++) {
            result[i] = toGrayscale(colorTable[i], true);
        }
        return result;
    }

    // Pixels are stored as BGRA bytes
    private static void blendPixel(byte[] pixels, int index, int color, int maskAlpha) {
        // Coverage is color alpha times mask / 255. For example, alpha 255 with mask 128 gives
        // 128, and blending blue 200 over opaque 0 then gives 0 + 200 * 128 / 255 = 100. The
        // destination alpha becomes the union of the two alphas.
        int alpha = ColorUtil.alpha(color);
        if (maskAlpha != 255) {
            alpha = alpha * maskAlpha / 255;
        }
        if (alpha == 0) {
            return;
        }

        int red = ColorUtil.red(color);
        int green = ColorUtil.green(color);
        int blue = ColorUtil.blue(color);
        // Full coverage overwrites the pixel without reading it.
        if (alpha == 255) {
            pixels[index] = (byte) blue;
            pixels[index + 1] = (byte) green;
            pixels[index + 2] = (byte) red;
            pixels[index + 3] = (byte) 255;
            return;
        }

        int existingBlue = pixels[index] & 0xFF;
        int existingGreen = pixels[index + 1] & 0xFF;
        int existingRed = pixels[index + 2] & 0xFF;
        int existingAlpha = pixels[index + 3] & 0xFF;
        // finalAlpha is at least alpha, which is positive here, so the next division cannot be by
        // zero.
        int finalAlpha = existingAlpha + alpha - existingAlpha * alpha / 255;
        // Rescales the weight to the resulting alpha. Over a transparent pixel (existing alpha 0)
        // with alpha 128, finalAlpha is 128 and the weight becomes 255, so the new color replaces
        // the old one entirely.
        alpha = alpha * 255 / finalAlpha;
        pixels[index] = (byte) (existingBlue + (blue - existingBlue) * alpha / 255);
        pixels[index + 1] = (byte) (existingGreen + (green - existingGreen) * alpha / 255);
        pixels[index + 2] = (byte) (existingRed + (red - existingRed) * alpha / 255);
        pixels[index + 3] = (byte) finalAlpha;
    }

    /**
     * Maps a value from the range min to max onto the 0 to 255 index scale. With a range of 0 to
     * 1, 0.25 gives 63.75. The result is not clamped, so callers clamp when they index. An empty
     * range gives 0.
     */
    private static float normalizedPosition(float value, float min, float max) {
        if (min == max) {
            return 0.0f;
        }
        return (value - min) / (max - min) * 255.0f;
    }

    /**
     * Returns whether row y meets the edge, writing the crossing x into intersectionX[0].
     * Horizontal edges never match. Both endpoints are inclusive, so a row through a shared vertex
     * meets both edges that end there. For example, from (0, 0) to (10, 10) at y = 4 the crossing
     * is x = 4.
     */
    private static boolean intersectScanline(int y, PointF start, PointF end, float[] intersectionX) {
        if (start.getY() == end.getY()) {
            return false;
        }
        if (start.getY() < end.getY()) {
            if (y < start.getY() || y > end.getY()) {
                return false;
            }
        } else if (y < end.getY() || y > start.getY()) {
            return false;
        }
        intersectionX[0] = start.getX() + (end.getX() - start.getX()) * (y - start.getY()) / (end.getY() - start.getY());
        return true;
    }

    /**
     * Reads free-form triangle mesh vertices and fills one triangle per step. With functions, each
     * vertex's red holds the parametric value, which is mapped to the index scale for the color
     * table. Without functions the vertex channels are interpolated directly.
     */
    private static void paintMeshType4(
            ImageSource surface,
            Rect clipBounds,
            ImageSource alpha,
            Matrix matrix,
            PdfObject shadingObj,
            List<PdfFunction> functions,
            ColorSpace colorSpace,
            int baseColor,
            boolean grayscale
    ) {
        PdfStream stream = shadingObj.asStream();
        if (stream == null) {
            return;
        }

        MeshShadingReader reader = new MeshShadingReader(4, functions, stream, colorSpace);
        if (!reader.readHeader()) {
            return;
        }

        // The table and the normalization below both use the reader's first color range, so the
        // normalized values line up with table indexes.
        int[] colorTable = functions.isEmpty()
                ? null
                : buildColorTable(reader.getStartColor(0), reader.getEndColor(0), functions, colorSpace, baseColor);
        float c0 = reader.getStartColor(0);
        float c1 = reader.getEndColor(0);
        // Starting triangle of placeholder vertices, which a leading non-zero flag would reuse.
        MeshShadingReader.Vertex[] triangle = new MeshShadingReader.Vertex[]{
                new MeshShadingReader.Vertex(),
                new MeshShadingReader.Vertex(),
                new MeshShadingReader.Vertex()
        };

        while (!reader.atEnd()) {
            MeshShadingReader.Vertex vertex = new MeshShadingReader.Vertex();
            int[] edgeFlag = new int[1];
            // A vertex that cannot be read ends the mesh.
            if (!reader.readVertex(matrix, vertex, edgeFlag)) {
                break;
            }
            if (!functions.isEmpty()) {
                vertex.red = normalizedPosition(vertex.red, c0, c1);
            }

            // Flag 0 starts a new triangle, reading two more vertices whose own flags are not
            // used. If either read fails, the partial triangle is dropped.
            if (edgeFlag[0] == 0) {
                triangle[0] = vertex;
                boolean hasCompleteTriangle = true;
                for (int i = 1; i < triangle.length; i++) {
                    MeshShadingReader.Vertex nextVertex = new MeshShadingReader.Vertex();
                    if (!reader.readVertex(matrix, nextVertex, new int[1])) {
                        hasCompleteTriangle = false;
                        break;
                    }
                    if (!functions.isEmpty()) {
                        nextVertex.red = normalizedPosition(nextVertex.red, c0, c1);
                    }
                    triangle[i] = nextVertex;
                }
                if (!hasCompleteTriangle) {
                    break;
                }
            } else if (edgeFlag[0] == 1) {
                triangle[0] = triangle[1];
                triangle[1] = triangle[2];
                triangle[2] = vertex;
            } else {
                triangle[1] = triangle[2];
                triangle[2] = vertex;
            }
            // Reached after each complete triangle, so every flag-1 or other non-zero vertex draws
            // one triangle.
            fillTriangle(surface, clipBounds, alpha, baseColor, triangle, colorTable, grayscale);
        }
    }

    /**
     * Reads a lattice of rows of verticesPerRow vertices and fills each cell between two
     * consecutive rows as two triangles. Fewer than two vertices per row cannot form a cell, so
     * nothing is drawn.
     */
    private static void paintMeshType5(
            ImageSource surface,
            Rect clipBounds,
            ImageSource alpha,
            Matrix matrix,
            PdfObject shadingObj,
            List<PdfFunction> functions,
            ColorSpace colorSpace,
            int baseColor,
            boolean grayscale
    ) {
        PdfStream stream = shadingObj.asStream();
        if (stream == null) {
            return;
        }

        int verticesPerRow = stream.getDictionary().getInt(VERTICES_PER_ROW);
        if (verticesPerRow < 2) {
            return;
        }

        MeshShadingReader reader = new MeshShadingReader(5, functions, stream, colorSpace);
        if (!reader.readHeader()) {
            return;
        }

        int[] colorTable = functions.isEmpty()
                ? null
                : buildColorTable(reader.getStartColor(0), reader.getEndColor(0), functions, colorSpace, baseColor);
        float c0 = reader.getStartColor(0);
        float c1 = reader.getEndColor(0);
        // The first row only starts the lattice; nothing is drawn until a second row arrives.
        List<MeshShadingReader.Vertex> previousRow = reader.readVertices(matrix, verticesPerRow);
        if (previousRow.isEmpty()) {
            return;
        }

        mapVertexColors(previousRow, functions, c0, c1);
        MeshShadingReader.Vertex[] triangle = new MeshShadingReader.Vertex[3];

        while (true) {
            List<MeshShadingReader.Vertex> currentRow = reader.readVertices(matrix, verticesPerRow);
            if (currentRow.isEmpty()) {
                break;
            }
            // Colors are mapped in place once per row. Because the row then becomes previousRow,
            // mapping it again would normalize the values twice.
            mapVertexColors(currentRow, functions, c0, c1);

            // Both triangles of a cell share the diagonal from previousRow[i] to currentRow[i -
            // 1]. With verticesPerRow = 3 each pair of rows gives 4 triangles.
            for (int i = 1; i < verticesPerRow; i++) {
                triangle[0] = previousRow.get(i);
                triangle[1] = currentRow.get(i - 1);
                triangle[2] = previousRow.get(i - 1);
                // The triangle array is reused; fillTriangle reads it fully before returning, so
                // overwriting slot 2 afterwards is harmless.
                fillTriangle(surface, clipBounds, alpha, baseColor, triangle, colorTable, grayscale);

                triangle[2] = currentRow.get(i);
                fillTriangle(surface, clipBounds, alpha, baseColor, triangle, colorTable, grayscale);
            }
            previousRow = currentRow;
        }
    }

    /**
     * Rewrites each vertex's red, which holds the parametric value when functions exist, onto the
     * 0 to 255 index scale; without functions the vertices are left alone.
     */
    private static void mapVertexColors(
            List<MeshShadingReader.Vertex> vertices,
            List<PdfFunction> functions,
            float c0,
            float c1
    ) {
        if (functions.isEmpty()) {
            return;
        }
        for (MeshShadingReader.Vertex vertex : vertices) {
            vertex.red = normalizedPosition(vertex.red, c0, c1);
        }
    }

    /**
     * Scanline fill with colors interpolated along the edges and then across each span. Rows run
     * from floor(minY) to ceil(maxY), inclusive, clamped to the clip within the surface. A triangle
     * with no height is skipped.
     */
    private static void fillTriangle(
            ImageSource surface,
            Rect clipBounds,
            ImageSource alpha,
            int baseColor,
            MeshShadingReader.Vertex[] triangle,
            int[] colorTable,
            boolean grayscale
    ) {
        float minY = triangle[0].point.getY();
        float maxY = triangle[0].point.getY();
        for (int i = 1; i < 3; i++) {
            minY = Math.min(minY, triangle[i].point.getY());
            maxY = Math.max(maxY, triangle[i].point.getY());
        }
        // A triangle with zero height has no interior rows.
        if (minY == maxY) {
            return;
        }

        int[] bounds = clipBounds(surface, clipBounds);
        int startY = Math.max((int) Math.floor(minY), bounds[1]);
        int endY = (int) Math.ceil(maxY);
        // endY is inclusive, so it is capped one below the clip's bottom.
        if (endY >= bounds[3]) {
            endY = bounds[3] - 1;
        }

        byte[] pixels = surface.getPixels();
        int stride = surface.getStride();

        for (int y = startY; y <= endY; y++) {
            int intersections = 0;
            // Room for three crossings, because a row through a vertex meets both edges that end
            // there as well as the opposite edge.
            float[] intersectionX = new float[3];
            float[] intersectionRed = new float[3];
            float[] intersectionGreen = new float[3];
            float[] intersectionBlue = new float[3];
            float[] tempX = new float[1];

            for (int i = 0; i < 3; i++) {
                MeshShadingReader.Vertex start = triangle[i];
                MeshShadingReader.Vertex end = triangle[(i + 1) % 3];
                if (!intersectScanline(y, start.point, end.point, tempX)) {
                    continue;
                }

                intersectionX[intersections] = tempX[0];
                // Same edge fraction that gave the crossing x, so colors are interpolated at the
                // crossing point.
                float t = (y - start.point.getY()) / (end.point.getY() - start.point.getY());
                intersectionRed[intersections] = start.red + (end.red - start.red) * t;
                intersectionGreen[intersections] = start.green + (end.green - start.green) * t;
                intersectionBlue[intersections] = start.blue + (end.blue - start.blue) * t;
                intersections++;
            }

            // A row through the middle vertex also meets both edges that end there at one point,
            // so the hit lying between the other two is dropped.
            if (intersections == 3) {
                int drop = 2;
                for (int i = 0; i < 2; i++) {
                    // A product of zero or less means crossing i lies between the other two or
                    // equals one of them. With crossings 5, 2 and 8, crossing 0 gives (5 - 2) * (5
                    // - 8) = -9, so index 0 is replaced by crossing 2, leaving 8 and 2.
                    if ((intersectionX[i] - intersectionX[(i + 1) % 3]) * (intersectionX[i] - intersectionX[(i + 2) % 3]) <= 0.0f) {
                        drop = i;
                        break;
                    }
                }
                intersectionX[drop] = intersectionX[2];
                intersectionRed[drop] = intersectionRed[2];
                intersectionGreen[drop] = intersectionGreen[2];
                intersectionBlue[drop] = intersectionBlue[2];
                intersections = 2;
            }

            // Rows that meet the triangle fewer than two times are skipped.
            if (intersections != 2) {
                continue;
            }

            int leftIndex;
            int rightIndex;
            int startX;
            int endX;
            if (intersectionX[0] < intersectionX[1]) {
                leftIndex = 0;
                rightIndex = 1;
                // The span is widened outward to whole pixels on both sides.
                startX = (int) Math.floor(intersectionX[0]);
                endX = (int) Math.ceil(intersectionX[1]);
            } else {
                leftIndex = 1;
                rightIndex = 0;
                startX = (int) Math.floor(intersectionX[1]);
                endX = (int) Math.ceil(intersectionX[0]);
            }

            // Span endpoints are clamped to the clip's columns. pixelOffset advances the interpolated
            // colors by the number of pixels cut off on the left, so clipping does not shift the
            // gradient. For example, startX = -3 gives an offset of 3.
            int clampedStartX = Math.min(Math.max(startX, bounds[0]), bounds[2]);
            int clampedEndX = Math.min(Math.max(endX, bounds[0]), bounds[2]);
            // Steps are per pixel over the unclamped span, so clipping changes where the walk
            // starts but not the slope.
            int span = endX - startX;
            float redStep = (intersectionRed[rightIndex] - intersectionRed[leftIndex]) / span;
            float greenStep = (intersectionGreen[rightIndex] - intersectionGreen[leftIndex]) / span;
            float blueStep = (intersectionBlue[rightIndex] - intersectionBlue[leftIndex]) / span;
            int pixelOffset = Math.max(clampedStartX - startX, 0);
            float currentRed = intersectionRed[leftIndex] + pixelOffset * redStep;
            float currentGreen = intersectionGreen[leftIndex] + pixelOffset * greenStep;
            float currentBlue = intersectionBlue[leftIndex] + pixelOffset * blueStep;
            int rowOffset = y * stride;

            for (int x = clampedStartX; x < clampedEndX; x++) {
                // The color is stepped before it is used, so the first pixel gets the left value
                // plus one step.
                currentRed += redStep;
                int color;
                // In table mode only red is stepped, because it carries the table index; green and
                // blue are stepped only in the direct-color branch.
                if (colorTable != null) {
                    int colorIndex = (int) currentRed;
                    if (colorIndex < 0) {
                        colorIndex = 0;
                    } else if (colorIndex >= 256) {
                        colorIndex = 255;
                    }
                    color = colorTable[colorIndex];
                } else {
                    currentGreen += greenStep;
                    currentBlue += blueStep;
                    // Direct channels are scaled by 255 and truncated.
                    color = ColorUtil.pack(baseColor, (int) (currentRed * 255.0f), (int) (currentGreen * 255.0f), (int) (currentBlue * 255.0f));
                }
                blendPixel(pixels, rowOffset + x * 4, toGrayscale(color, grayscale), sampleMask(alpha, clipBounds, x, y));
            }
        }
    }

    /**
     * Used by the split routines to halve cubic Bezier segments.
     */
    static PointF midpoint(PointF a, PointF b) {
        return new PointF((a.getX() + b.getX()) * 0.5f, (a.getY() + b.getY()) * 0.5f);
    }

    // Derives an interior control point of a Coons patch from its boundary points
    private static PointF computeInteriorPoint(
            PointF p00,
            PointF p01,
            PointF p10,
            PointF p03,
            PointF pm0,
            PointF pm1,
            PointF p3m,
            PointF p33
    ) {
        // The weights sum to one: (-4 + 12 - 4 + 6 - 1) / 9 = 1, so a patch whose points all
        // coincide gives that same point.
        float weight = 1.0f / 9.0f;
        float x = weight * (
                -4.0f * p00.getX()
                        + 6.0f * (p01.getX() + p10.getX())
                        - 2.0f * (p03.getX() + pm0.getX())
                        + 3.0f * (pm1.getX() + p3m.getX())
                        - 1.0f * p33.getX()
        );
        float y = weight * (
                -4.0f * p00.getY()
                        + 6.0f * (p01.getY() + p10.getY())
                        - 2.0f * (p03.getY() + pm0.getY())
                        + 3.0f * (pm1.getY() + p3m.getY())
                        - 1.0f * p33.getY()
        );
        return new PointF(x, y);
    }

    /**
     * Computes start + (end - start) * t / scale in long arithmetic. For example 0 to 255 with t =
     * 1 and scale = 2 gives 127, since the division truncates. A zero scale or a result outside
     * the int range sets overflow[0] and returns 0.
     */
    private static int lerpChecked(int start, int end, int t, int scale, boolean[] overflow) {
        long value = ((long) end - start) * t;
        if (scale == 0) {
            overflow[0] = true;
            return 0;
        }
        value = value / scale + start;
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            overflow[0] = true;
            return 0;
        }
        return (int) value;
    }

    /**
     * Interpolates between corner0 and corner3 and between corner1 and corner2 using t1 / scale1,
     * then between those two results using t2 / scale2. All three steps share one overflow flag,
     * which is set if any step overflows and is never cleared here.
     */
    static int bilinearCoord(
            int corner0,
            int corner1,
            int corner2,
            int corner3,
            int t1,
            int t2,
            int scale1,
            int scale2,
            boolean[] overflow
    ) {
        int first = lerpChecked(corner0, corner3, t1, scale1, overflow);
        int second = lerpChecked(corner1, corner2, t1, scale1, overflow);
        return lerpChecked(first, second, t2, scale2, overflow);
    }

    /**
     * Reads Coons (type 6) or tensor-product (type 7) patches and gives each one to a single
     * PatchFiller. That filler's corner colors and the previousEdge points carry over from patch
     * to patch, so a non-zero edge flag can reuse the shared edge.
     */
    private static void paintMeshType6(
            int shadingType,
            Canvas target,
            Matrix matrix,
            PdfObject shadingObj,
            List<PdfFunction> functions,
            ColorSpace colorSpace,
            int baseColor,
            boolean grayscale
    ) {
        PdfStream stream = shadingObj.asStream();
        if (stream == null) {
            return;
        }
        ImageSource surface = target.currentSurface();
        if (surface == null) {
            return;
        }

        MeshShadingReader reader = new MeshShadingReader(shadingType, functions, stream, colorSpace);
        if (!reader.readHeader()) {
            return;
        }

        int[] colorTable = functions.isEmpty()
                ? null
                : buildColorTable(reader.getStartColor(0), reader.getEndColor(0), functions, colorSpace, baseColor);
        float c0 = reader.getStartColor(0);
        float c1 = reader.getEndColor(0);

        PatchFiller filler = new PatchFiller();
        filler.baseColor = baseColor;
        filler.grayscale = grayscale;
        filler.target = target;
        filler.outline = false;
        // One path is reused for every patch: a move followed by 12 Bezier segments, whose points
        // PatchGrid.toPath overwrites before each draw.
        filler.path = new ContentItem();
        for (int i = 0; i < 13; i++) {
            filler.path.addSegment(
                    new PointF(0.0f, 0.0f),
                    i == 0 ? ContentItem.Segment.SegmentType.MOVE : ContentItem.Segment.SegmentType.BEZIER
            );
        }

        // Holds the 12 boundary points plus, for type 7, 4 interior points of the current patch.
        PointF[] previousEdge = new PointF[16];
        for (int i = 0; i < previousEdge.length; i++) {
            previousEdge[i] = new PointF(0.0f, 0.0f);
        }

        // Points read per patch: 16 for type 7 and 12 for type 6.
        int pointsInFirstPatch = shadingType == 7 ? 16 : 12;

        // The loop stops at the end of the data or when no bits remain for another flag.
        while (!reader.atEnd() && reader.hasFlagBits()) {
            int edgeFlag = reader.readFlag();
            int firstPoint = 0;
            int cornersToRead = 4;
            int cornerOffset = 0;

            if (edgeFlag != 0) {
                // Reuse the edge shared with the previous patch
                firstPoint = 4;
                cornersToRead = 2;
                cornerOffset = 2;
                PointF[] shiftedPoints = new PointF[4];
                // The new first edge is the 4 points that start at boundary index 3 * flag, modulo
                // 12. Flag 2, for example, takes points 6 to 9.
                int pointOffset = edgeFlag * 3;
                for (int i = 0; i < shiftedPoints.length; i++) {
                    shiftedPoints[i] = previousEdge[(pointOffset + i) % 12];
                }
                System.arraycopy(shiftedPoints, 0, previousEdge, 0, shiftedPoints.length);
                // Copies are taken before slots 0 and 1 are overwritten, because the sources can
                // be those same slots. With flag 3, for example, the second source is corners[0].
                ColorCorner firstCorner = new ColorCorner(filler.corners[edgeFlag]);
                ColorCorner secondCorner = new ColorCorner(filler.corners[(edgeFlag + 1) % 4]);
                filler.corners[0] = firstCorner;
                filler.corners[1] = secondCorner;
            }

            boolean hasPoints = true;
            // Stops at the first point the reader reports as unavailable; the slots not read keep
            // the previous patch's points.
            for (int i = firstPoint; hasPoints && i < pointsInFirstPatch; i++) {
                hasPoints = reader.isFlaggedTypeSet();
                if (hasPoints) {
                    previousEdge[i] = matrix.transformPoint(reader.readPoint());
                }
            }

            boolean hasColors = true;
            for (int i = cornerOffset; hasColors && i < cornersToRead + cornerOffset; i++) {
                hasColors = reader.hasComponentBits();
                if (hasColors) {
                    float[] colorComponents = reader.readColor();
                    // Without functions, three channels are scaled by 255 and truncated. With
                    // functions, only the first component is kept, mapped to the table index
                    // scale.
                    if (functions.isEmpty()) {
                        filler.corners[i].components[0] = (int) (colorComponents[0] * 255.0f);
                        filler.corners[i].components[1] = (int) (colorComponents[1] * 255.0f);
                        filler.corners[i].components[2] = (int) (colorComponents[2] * 255.0f);
                    } else {
                        filler.corners[i].components[0] = (int) normalizedPosition(colorComponents[0], c0, c1);
                        filler.corners[i].components[1] = 0;
                        filler.corners[i].components[2] = 0;
                    }
                }
            }

            // Device-space bounds of every control point of the patch.
            float minX = previousEdge[0].getX();
            float maxX = minX;
            float minY = previousEdge[0].getY();
            float maxY = minY;
            for (int i = 0; i < pointsInFirstPatch; i++) {
                PointF point = previousEdge[i];
                minX = Math.min(minX, point.getX());
                maxX = Math.max(maxX, point.getX());
                minY = Math.min(minY, point.getY());
                maxY = Math.max(maxY, point.getY());
            }
            // Skipped only after its points and colors have been read, so the stream position and
            // the carried-over edge stay correct for the next patch.
            if (maxX <= 0.0f || minX >= surface.getWidth() || maxY <= 0.0f || minY >= surface.getHeight()) {
                continue;
            }

            PatchGrid patch = new PatchGrid();
            // The boundary runs along row 0, down column 3, back along row 3 and up column 0,
            // which is the order toPath writes it back.
            patch.points[0][0] = previousEdge[0];
            patch.points[0][1] = previousEdge[1];
            patch.points[0][2] = previousEdge[2];
            patch.points[0][3] = previousEdge[3];
            patch.points[1][3] = previousEdge[4];
            patch.points[2][3] = previousEdge[5];
            patch.points[3][3] = previousEdge[6];
            patch.points[3][2] = previousEdge[7];
            patch.points[3][1] = previousEdge[8];
            patch.points[3][0] = previousEdge[9];
            patch.points[2][0] = previousEdge[10];
            patch.points[1][0] = previousEdge[11];

            // Type 7 supplies its four interior points in the order [1][1], [1][2], [2][2],
            // [2][1]; type 6 derives them from the boundary.
            if (shadingType == 7) {
                patch.points[1][1] = previousEdge[12];
                patch.points[1][2] = previousEdge[13];
                patch.points[2][2] = previousEdge[14];
                patch.points[2][1] = previousEdge[15];
            } else {
                patch.points[1][1] = computeInteriorPoint(
                        patch.points[0][0],
                        patch.points[0][1],
                        patch.points[1][0],
                        patch.points[0][3],
                        patch.points[3][0],
                        patch.points[3][1],
                        patch.points[1][3],
                        patch.points[3][3]
                );
                patch.points[1][2] = computeInteriorPoint(
                        patch.points[0][3],
                        patch.points[0][2],
                        patch.points[1][3],
                        patch.points[0][0],
                        patch.points[3][3],
                        patch.points[3][2],
                        patch.points[1][0],
                        patch.points[3][0]
                );
                patch.points[2][1] = computeInteriorPoint(
                        patch.points[3][0],
                        patch.points[3][1],
                        patch.points[2][0],
                        patch.points[3][3],
                        patch.points[0][0],
                        patch.points[0][1],
                        patch.points[2][3],
                        patch.points[0][3]
                );
                patch.points[2][2] = computeInteriorPoint(
                        patch.points[3][3],
                        patch.points[3][2],
                        patch.points[2][3],
                        patch.points[3][0],
                        patch.points[0][3],
                        patch.points[0][2],
                        patch.points[2][0],
                        patch.points[0][0]
                );
            }

            // Starts with the whole patch as the unit square of the corner-color parameters: scale
            // 1 and origin (0, 0).
            filler.fillPatch(1, 1, 0, 0, patch, colorTable);
        }
    }

    /**
     * Three integer color components for one patch corner: table index units when functions are
     * used, otherwise 0 to 255 channel values.
     */
    static final class ColorCorner {
        final int[] components = new int[3];

        ColorCorner() {
        }

        ColorCorner(ColorCorner source) {
            components[0] = source.components[0];
            components[1] = source.components[1];
            components[2] = source.components[2];
        }

        /**
         * Sets this corner to the bilinear blend of the four corners at (t1 / scale1, t2 /
         * scale2), returning false if any component overflowed.
         */
        boolean sample(ColorCorner[] corners, int t1, int t2, int scale1, int scale2) {
            boolean[] overflow = new boolean[]{false};
            for (int i = 0; i < components.length; i++) {
                components[i] = bilinearCoord(
                        corners[0].components[i],
                        corners[1].components[i],
                        corners[2].components[i],
                        corners[3].components[i],
                        t1,
                        t2,
                        scale1,
                        scale2,
                        overflow
                );
            }
            return !overflow[0];
        }

        /**
         * Largest per-channel difference. For example (10, 20, 30) against (13, 25, 29) gives 5.
         */
        int distance(ColorCorner other) {
            return Math.max(
                    Math.abs(components[0] - other.components[0]),
                    Math.max(
                            Math.abs(components[1] - other.components[1]),
                            Math.abs(components[2] - other.components[2])
                    )
            );
        }
    }

    static final class PatchGrid {
        /**
         * Bezier control points indexed [first][second]; both split routines halve the patch along
         * one of these indexes.
         */
        final PointF[][] points = new PointF[4][4];

        boolean isFlat() {
            float minX = points[0][0].getX();
            float maxX = minX;
            float minY = points[0][0].getY();
            float maxY = minY;

            for (PointF[] row : points) {
                for (PointF point : row) {
                    minX = Math.min(minX, point.getX());
                    maxX = Math.max(maxX, point.getX());
                    minY = Math.min(minY, point.getY());
                    maxY = Math.max(maxY, point.getY());
                }
            }
            // Flat means the control points span less than 2 device units on both axes, small
            // enough to draw without further splitting.
            return maxX - minX < 2.0f && maxY - minY < 2.0f;
        }

        /**
         * Writes the boundary into the first 13 segments, repeating [0][0] at the end to close the
         * outline. The segments refer to the grid's point objects themselves.
         */
        void toPath(List<ContentItem.Segment> segments) {
            segments.get(0).point = points[0][0];
            segments.get(1).point = points[0][1];
            segments.get(2).point = points[0][2];
            segments.get(3).point = points[0][3];
            segments.get(4).point = points[1][3];
            segments.get(5).point = points[2][3];
            segments.get(6).point = points[3][3];
            segments.get(7).point = points[3][2];
            segments.get(8).point = points[3][1];
            segments.get(9).point = points[3][0];
            segments.get(10).point = points[2][0];
            segments.get(11).point = points[1][0];
            segments.get(12).point = points[0][0];
        }

        /**
         * Halves each row [i][0..3] at parameter 0.5 by repeated midpoints. upper gets the half
         * that starts at [i][0], lower the half that ends at [i][3], and the two share edgeCenter.
         */
        void splitRows(PatchGrid upper, PatchGrid lower) {
            for (int i = 0; i < 4; i++) {
                PointF edge12 = midpoint(points[i][0], points[i][1]);
                PointF edge23 = midpoint(points[i][1], points[i][2]);
                PointF edge34 = midpoint(points[i][2], points[i][3]);
                PointF edge13 = midpoint(edge12, edge23);
                PointF edge24 = midpoint(edge23, edge34);
                PointF edgeCenter = midpoint(edge13, edge24);

                upper.points[i][0] = points[i][0];
                upper.points[i][1] = edge12;
                upper.points[i][2] = edge13;
                upper.points[i][3] = edgeCenter;

                lower.points[i][0] = edgeCenter;
                lower.points[i][1] = edge24;
                lower.points[i][2] = edge34;
                lower.points[i][3] = points[i][3];
            }
        }

        /**
         * Same halving as splitRows, applied to each column [0..3][i].
         */
        void splitColumns(PatchGrid left, PatchGrid right) {
            for (int i = 0; i < 4; i++) {
                PointF edge12 = midpoint(points[0][i], points[1][i]);
                PointF edge23 = midpoint(points[1][i], points[2][i]);
                PointF edge34 = midpoint(points[2][i], points[3][i]);
                PointF edge13 = midpoint(edge12, edge23);
                PointF edge24 = midpoint(edge23, edge34);
                PointF edgeCenter = midpoint(edge13, edge24);

                left.points[0][i] = points[0][i];
                left.points[1][i] = edge12;
                left.points[2][i] = edge13;
                left.points[3][i] = edgeCenter;

                right.points[0][i] = edgeCenter;
                right.points[1][i] = edge24;
                right.points[2][i] = edge34;
                right.points[3][i] = points[3][i];
            }
        }

        /**
         * Halves along the second index first, then along the first index. fillPatch relies on
         * this placement: topRight covers the upper half of the second index and bottomLeft covers
         * the upper half of the first.
         */
        void subdivide(PatchGrid topLeft, PatchGrid topRight, PatchGrid bottomLeft, PatchGrid bottomRight) {
            PatchGrid top = new PatchGrid();
            PatchGrid bottom = new PatchGrid();
            splitRows(top, bottom);
            top.splitColumns(topLeft, bottomLeft);
            bottom.splitColumns(topRight, bottomRight);
        }
    }

    static final class PatchFiller {
        ContentItem path;
        Canvas target;
        boolean outline;
        boolean grayscale;
        int baseColor;
        /**
         * Colors of the four corners of the current top-level patch. paintMeshType6 writes them
         * and every fillPatch call samples them.
         */
        final ColorCorner[] corners = new ColorCorner[]{
                new ColorCorner(),
                new ColorCorner(),
                new ColorCorner(),
                new ColorCorner()
        };

        // Subdivides the patch until its corner colors are close enough to fill it with one color
        void fillPatch(
                int scaleX,
                int scaleY,
                int originX,
                int originY,
                PatchGrid patch,
                int[] colorTable
        ) {
            boolean patchIsFlat = patch.isFlat();
            ColorCorner[] patchCorners = new ColorCorner[]{
                    new ColorCorner(),
                    new ColorCorner(),
                    new ColorCorner(),
                    new ColorCorner()
            };
            int edgeBottom = 0;
            int edgeRight = 0;
            int edgeTop = 0;
            int edgeLeft = 0;

            // A flat patch only needs the color at its origin corner, so the other three corners
            // are sampled only when it is not flat.
            if (!patchCorners[0].sample(corners, originX, originY, scaleX, scaleY)) {
                return;
            }
            if (!patchIsFlat) {
                if (!patchCorners[1].sample(corners, originX, originY + 1, scaleX, scaleY)) {
                    return;
                }
                if (!patchCorners[2].sample(corners, originX + 1, originY + 1, scaleX, scaleY)) {
                    return;
                }
                if (!patchCorners[3].sample(corners, originX + 1, originY, scaleX, scaleY)) {
                    return;
                }
                // edgeBottom and edgeTop compare corners that differ in the first parameter, while
                // edgeRight and edgeLeft compare corners that differ in the second.
                edgeBottom = patchCorners[3].distance(patchCorners[0]);
                edgeRight = patchCorners[1].distance(patchCorners[0]);
                edgeTop = patchCorners[1].distance(patchCorners[2]);
                edgeLeft = patchCorners[2].distance(patchCorners[3]);
            }

            // Drawn in one color when the patch is flat or no edge differs by 4 or more in any
            // channel.
            if (patchIsFlat || edgeBottom < 4 && edgeRight < 4 && edgeTop < 4 && edgeLeft < 4) {
                patch.toPath(path.getSegments());
                // This local DrawStyle named path shadows the ContentItem field, so the field is
                // referenced as this.path in the drawItem call.
                GlyphStyle path = GlyphStyle.createWinding();
                path.fullCover = true;
                if (outline) {
                    // Outline drawing turns off anti-aliasing; paintMeshType6 sets outline to
                    // false.
                    path.aliased = true;
                }

                int paintColor;
                if (colorTable != null) {
                    // Component 0 holds the index scale value in table mode and is clamped to the
                    // table.
                    int colorIndex = Math.min(Math.max(patchCorners[0].components[0], 0), 255);
                    paintColor = colorTable[colorIndex];
                } else {
                    paintColor = ColorUtil.pack(
                            baseColor,
                            patchCorners[0].components[0],
                            patchCorners[0].components[1],
                            patchCorners[0].components[2]
                    );
                }
                target.drawItem(this.path, null, null, toGrayscale(paintColor, grayscale), 0, path);
                return;
            }

            // When the color hardly changes along the first parameter, only the second parameter
            // is halved.
            if (edgeBottom < 4 && edgeTop < 4) {
                PatchGrid patch1 = new PatchGrid();
                PatchGrid patch2 = new PatchGrid();
                patch.splitRows(patch1, patch2);
                fillPatch(scaleX, scaleY * 2, originX, originY * 2, patch1, colorTable);
                fillPatch(scaleX, scaleY * 2, originX, originY * 2 + 1, patch2, colorTable);
                return;
            }

            // When the color hardly changes along the second parameter, only the first parameter
            // is halved.
            if (edgeRight < 4 && edgeLeft < 4) {
                PatchGrid patch1 = new PatchGrid();
                PatchGrid patch2 = new PatchGrid();
                patch.splitColumns(patch1, patch2);
                fillPatch(scaleX * 2, scaleY, originX * 2, originY, patch1, colorTable);
                fillPatch(scaleX * 2, scaleY, originX * 2 + 1, originY, patch2, colorTable);
                return;
            }

            // Otherwise both parameters are halved, giving four children whose origins follow the
            // placement that subdivide produces.
            PatchGrid patch1 = new PatchGrid();
            PatchGrid patch2 = new PatchGrid();
            PatchGrid patch3 = new PatchGrid();
            PatchGrid patch4 = new PatchGrid();
            patch.subdivide(patch1, patch2, patch3, patch4);
            fillPatch(scaleX * 2, scaleY * 2, originX * 2, originY * 2, patch1, colorTable);
            fillPatch(scaleX * 2, scaleY * 2, originX * 2, originY * 2 + 1, patch2, colorTable);
            fillPatch(scaleX * 2, scaleY * 2, originX * 2 + 1, originY * 2, patch3, colorTable);
            fillPatch(scaleX * 2, scaleY * 2, originX * 2 + 1, originY * 2 + 1, patch4, colorTable);
        }
    }
}
