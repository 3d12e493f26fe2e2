/*
 * Keeps three ArrayList stacks, each seeded by reset: transforms (a default Matrix), clip layers
 * (mode 0) and content layers (mode 2). concatMatrix pushes a copy of the top transform combined
 * with new coefficients. clipRect maps a rectangle through that transform, intersects it with the
 * enclosing clip and pushes it. Layers pushed by pushLayer are folded into the enclosing layer on
 * restore by the same join codes MaskStack.pop uses, and finishLayer unions the current clip into
 * the current layer. Emptied stacks fall back to a zero matrix or a zero-region layer instead of
 * throwing.
 */
package com.daldevo.it.font;

import java.util.ArrayList;

/**
 * Geometry tracker.
 * <p>
 * State: a stack of transforms, a stack of clip layers intersected with
 * the enclosing clip, and a stack of layer regions that are joined into
 * the enclosing layer when restored.
 */
public final class PathStack {

    /**
     * The last element is the current transform.
     */
    private final ArrayList<Matrix> matrices = new ArrayList<>();
    private final ArrayList<Layer> clips = new ArrayList<>();
    private final ArrayList<Layer> layers = new ArrayList<>();

    public PathStack() {
        reset();
    }

    /** Clear all state. */
    void reset() {
        matrices.clear();
        clips.clear();
        layers.clear();
        matrices.add(new Matrix());
        clips.add(new Layer(0));
        layers.add(new Layer(2));
    }

    /**
     * Fallback used when extra popMatrix calls have emptied the transform stack; every coefficient
     * is zero.
     */
    private static Matrix zeroMatrix() {
        return new Matrix(0f,0f,0f,0f,0f,0f);
    }

    /**
     * Fallback layer with mode 0 and a zero rectangle as its region.
     */
    private static Layer newLayer() {
        Layer l = new Layer(0);
        l.region.set(new Rect(0f,0f,0f,0f));
        return l;
    }

    /**
     * Returns the default instead of throwing when the stack is empty.
     */
    private static <T> T peekOrDefault(ArrayList<T> s, T def) {
        return s.isEmpty() ? def : s.get(s.size()-1);
    }

    /**
     * Callers that discard the result pass null as the default.
     */
    private static <T> T popOrDefault(ArrayList<T> s, T def) {
        return s.isEmpty() ? def : s.remove(s.size()-1);
    }

    /** Bounds of the current layer. */
    public Rect currentBounds() {
        // With no layers left, a new zero-region layer is built on each call, so the bounds come
        // from the zero rectangle.
        var top = peekOrDefault(layers, newLayer());
        return top.region.bounds();
    }

    public boolean isLayerActive() {
        var top = peekOrDefault(layers, newLayer());
        // The base layer from reset has mode 2 and reports true, while the empty-stack fallback
        // has mode 0 and reports false.
        return top.mode != 0;
    }

    void concatMatrix(Matrix coefficients) {
        // Concatenating onto a copy leaves the enclosing transform unchanged, so popMatrix returns
        // to it.
        var next = peekOrDefault(matrices, zeroMatrix()).copy();
        next.concat(coefficients);
        matrices.add(next);
    }

    void popMatrix() {
        popOrDefault(matrices, null);
    }

    void clipRect(Rect rect) {
        var m = peekOrDefault(matrices, zeroMatrix());
        // The caller's rectangle is copied so mapping does not change it.
        var bounds = rect.copy();
        m.mapRect(bounds);
        var l = new Layer(bounds);
        var prev = peekOrDefault(clips, newLayer());
        // Each entry already holds the enclosing clip, so popClip restores the outer clip just by
        // removing the top.
        l.intersect(prev);
        clips.add(l);
    }

    void popClip() {
        popOrDefault(clips, null);
    }

    void pushLayer() {
        layers.add(new Layer(2));
    }

    void restoreLayer(int join) {
        // The enclosing layer is changed in place and stays on the stack; if the popped layer was
        // the last one, it is merged into a temporary fallback and the result is lost.
        var layer = popOrDefault(layers, newLayer());
        var under = peekOrDefault(layers, newLayer());
        switch (join) {
            case 0 -> {
                under.mode = 2;
            }
            case 1, 7 -> {
                under.replaceWith(layer);
            }
            case 2, 8 -> {
                // The enclosing layer is kept as is.
            }
            case 5, 6 -> {
                under.intersect(layer);
            }
            default -> {
                under.union(layer);
            }
        }
    }

    void finishLayer() {
        // Both are only peeked, so the clip and the layer stay on their stacks.
        var clip = peekOrDefault(clips, newLayer());
        var layer = peekOrDefault(layers, newLayer());
        layer.union(clip);
    }

    // --- dispatch table -------------------------------------------------------

    /** Handlers that forward table operations to a PathStack. */
    public static final OperationTable OPERATIONS = buildOperations();

    private static OperationTable buildOperations() {
        OperationTable ops = OperationTable.create();
        OperationTable.register(ops, (OperationTable.PushTransformOp) (o, subject, a0, a1, a2, a3, a4, a5) -> ((PathStack) subject).concatMatrix(new Matrix(a0, a1, a2, a3, a4, a5)));
        OperationTable.register(ops, (OperationTable.PopTransformOp) (o, subject) -> ((PathStack) subject).popMatrix());
        // The rectangle is read from the attributes at the given index using the Canvas.RECT key
        // before clipping.
        OperationTable.register(ops, (OperationTable.PushClipGlyphOp) (o, subject, index, attrs) -> { PathStack s = (PathStack) subject; var rect = new Rect(); HbFont.readRect(attrs, index, Canvas.RECT, rect); s.clipRect(rect); });
        OperationTable.register(ops, (OperationTable.PushClipRectangleOp) (o, subject, a0, a1, a2, a3) -> ((PathStack) subject).clipRect(new Rect(a0, a1, a2, a3)));
        OperationTable.register(ops, (OperationTable.PopClipOp) (o, subject) -> ((PathStack) subject).popClip());
        OperationTable.register(ops, (OperationTable.PushGroupOp) (o, subject) -> ((PathStack) subject).pushLayer());
        OperationTable.register(ops, (OperationTable.PopGroupOp) (o, subject, join) -> ((PathStack) subject).restoreLayer(join));
        OperationTable.register(ops, (OperationTable.ColorOp) (o, subject, preserve, join) -> ((PathStack) subject).finishLayer());
        OperationTable.register(ops, (OperationTable.ImageOp) (o, subject, source, paintId, start, count, scale, result) -> {
            PathStack s = (PathStack) subject;
            // A null result leaves all stacks untouched and reports false.
            if (result == null) return false;
            // The clip is pushed only for this call and is popped again below, so the clip stack
            // ends at its earlier depth.
            s.clipRect(new Rect(result[0], (float) result[1] + result[3], (float) result[0] + result[2], result[1]));
            s.finishLayer();
            s.popClip();
            return true;
        });
        OperationTable.register(ops, (OperationTable.LinearGradientOp) (o, subject, k0, k1, k2, k3, k4, k5, k6) -> ((PathStack) subject).finishLayer());
        OperationTable.register(ops, (OperationTable.RadialGradientOp) (o, subject, k0, k1, k2, k3, k4, k5, k6) -> ((PathStack) subject).finishLayer());
        OperationTable.register(ops, (OperationTable.SweepGradientOp) (o, subject, key, x0, y0, x1, y1) -> ((PathStack) subject).finishLayer());
        OperationTable.seal(ops);
        return ops;
    }

    /**
     * A 2x3 affine transform (xx, yx, xy, yy, x0, y0) mapping (x, y) to (xx*x + xy*y + x0,
     * yx*x + yy*y + y0). It is nested here because com.daldevo.it.font.Matrix is part 004's
     * 16.16 matrix; inside this class the name Matrix means this one.
     */
    static final class Matrix {
        float xx = 1f;
        float yx;
        float xy;
        float yy = 1f;
        float x0;
        float y0;

        /** The identity. */
        Matrix() {
        }

        Matrix(float xx, float yx, float xy, float yy, float x0, float y0) {
            this.xx = xx;
            this.yx = yx;
            this.xy = xy;
            this.yy = yy;
            this.x0 = x0;
            this.y0 = y0;
        }

        Matrix copy() {
            return new Matrix(xx, yx, xy, yy, x0, y0);
        }

        /** Makes this the transform that applies {@code o} first and then this one. */
        void concat(Matrix o) {
            Matrix m = new Matrix(xx * o.xx + xy * o.yx, yx * o.xx + yy * o.yx, xx * o.xy + xy * o.yy,
                    yx * o.xy + yy * o.yy, xx * o.x0 + xy * o.y0 + x0, yx * o.x0 + yy * o.y0 + y0);
            xx = m.xx;
            yx = m.yx;
            xy = m.xy;
            yy = m.yy;
            x0 = m.x0;
            y0 = m.y0;
        }

        /** Replaces the box with the bounds of its four transformed corners. */
        void mapRect(Rect r) {
            float[] xs = {r.xMin, r.xMax, r.xMin, r.xMax};
            float[] ys = {r.yMin, r.yMin, r.yMax, r.yMax};
            Rect mapped = new Rect();
            for (int i = 0; i < 4; i++) {
                mapped.add(xx * xs[i] + xy * ys[i] + x0, yx * xs[i] + yy * ys[i] + y0);
            }
            r.set(mapped);
        }
    }
}
