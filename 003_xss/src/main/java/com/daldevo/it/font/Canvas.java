/*
 * A set of outline callbacks (HarfBuzz's draw functions): move, line, quadratic and cubic curve,
 * and close, each receiving the canvas, the caller's data object and the draw state holding the
 * current point. The callers set them under three sets of names that stand for the same five
 * callbacks. When HarfBuzz draws a glyph for a canvas, one shared native function table calls
 * back into Java, where a session key carried as the native draw data finds the canvas and the
 * data object. RECT is a canvas that grows a Rect (its data) over every point it is given.
 */
package com.daldevo.it.font;

import org.lwjgl.util.harfbuzz.hb_draw_close_path_func_t;
import org.lwjgl.util.harfbuzz.hb_draw_cubic_to_func_t;
import org.lwjgl.util.harfbuzz.hb_draw_line_to_func_t;
import org.lwjgl.util.harfbuzz.hb_draw_move_to_func_t;
import org.lwjgl.util.harfbuzz.hb_draw_quadratic_to_func_t;
import org.lwjgl.util.harfbuzz.hb_draw_state_t;

import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_draw_funcs_create;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_draw_funcs_make_immutable;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_draw_funcs_set_close_path_func;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_draw_funcs_set_cubic_to_func;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_draw_funcs_set_line_to_func;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_draw_funcs_set_move_to_func;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_draw_funcs_set_quadratic_to_func;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_font_draw_glyph_or_fail;

/**
 * Outline drawing callbacks.
 */
public final class Canvas {

    /** The pen position before the segment being drawn. */
    public static final class DrawState {
        public float x;
        public float y;

        DrawState() {
        }
    }

    @FunctionalInterface
    public interface MoveToOp {
        void moveTo(Canvas canvas, Object data, DrawState state, float x, float y);
    }

    @FunctionalInterface
    public interface LineToOp {
        void lineTo(Canvas canvas, Object data, DrawState state, float x, float y);
    }

    @FunctionalInterface
    public interface QuadToOp {
        void quadTo(Canvas canvas, Object data, DrawState state, float controlX, float controlY, float x, float y);
    }

    @FunctionalInterface
    public interface CubicToOp {
        void cubicTo(Canvas canvas, Object data, DrawState state, float control1X, float control1Y,
                float control2X, float control2Y, float x, float y);
    }

    @FunctionalInterface
    public interface CloseOp {
        void close(Canvas canvas, Object data, DrawState state);
    }

    /** MoveToOp under the name the font function tables use. */
    @FunctionalInterface
    public interface MoveToFn extends MoveToOp {
    }

    /** LineToOp under the name the font function tables use. */
    @FunctionalInterface
    public interface LineToFn extends LineToOp {
    }

    /** Grows the Rect passed as data to cover every point, control points included. */
    public static final Canvas RECT = buildRect();

    private MoveToOp moveTo = (canvas, data, state, x, y) -> { };
    private LineToOp lineTo = (canvas, data, state, x, y) -> { };
    private QuadToOp quadTo = (canvas, data, state, cx, cy, x, y) -> { };
    private CubicToOp cubicTo = (canvas, data, state, c1x, c1y, c2x, c2y, x, y) -> { };
    private CloseOp close = (canvas, data, state) -> { };
    private boolean immutable;

    private Canvas() {
    }

    public static Canvas create() {
        return new Canvas();
    }

    // -- Setters; an immutable canvas ignores them

    public static void setMoveTo(Canvas canvas, MoveToOp op) {
        if (!canvas.immutable) canvas.moveTo = op;
    }

    public static void setLineTo(Canvas canvas, LineToOp op) {
        if (!canvas.immutable) canvas.lineTo = op;
    }

    public static void setQuadraticTo(Canvas canvas, QuadToOp op) {
        if (!canvas.immutable) canvas.quadTo = op;
    }

    public static void setCubicTo(Canvas canvas, CubicToOp op) {
        if (!canvas.immutable) canvas.cubicTo = op;
    }

    public static void setClosePath(Canvas canvas, CloseOp op) {
        if (!canvas.immutable) canvas.close = op;
    }

    public static void makeImmutable(Canvas canvas) {
        canvas.immutable = true;
    }

    public static void setMove(Canvas canvas, MoveToOp op) {
        setMoveTo(canvas, op);
    }

    public static void setLine(Canvas canvas, LineToOp op) {
        setLineTo(canvas, op);
    }

    public static void setQuad(Canvas canvas, QuadToOp op) {
        setQuadraticTo(canvas, op);
    }

    public static void setCubic(Canvas canvas, CubicToOp op) {
        setCubicTo(canvas, op);
    }

    public static void setClose(Canvas canvas, CloseOp op) {
        setClosePath(canvas, op);
    }

    public static void setMoveToFn(Canvas canvas, MoveToOp op) {
        setMoveTo(canvas, op);
    }

    public static void setLineToFn(Canvas canvas, LineToOp op) {
        setLineTo(canvas, op);
    }

    public static void setQuadToFn(Canvas canvas, QuadToOp op) {
        setQuadraticTo(canvas, op);
    }

    public static void setCubicToFn(Canvas canvas, CubicToOp op) {
        setCubicTo(canvas, op);
    }

    public static void setCloseFn(Canvas canvas, CloseOp op) {
        setClosePath(canvas, op);
    }

    public static void lock(Canvas canvas) {
        makeImmutable(canvas);
    }

    // -- Emitting segments to the callbacks

    public void moveTo(Object data, DrawState state, float x, float y) {
        moveTo.moveTo(this, data, state, x, y);
    }

    public void lineTo(Object data, DrawState state, float x, float y) {
        lineTo.lineTo(this, data, state, x, y);
    }

    public void quadTo(Object data, DrawState state, float controlX, float controlY, float x, float y) {
        quadTo.quadTo(this, data, state, controlX, controlY, x, y);
    }

    public void cubicTo(Object data, DrawState state, float control1X, float control1Y, float control2X,
            float control2Y, float x, float y) {
        cubicTo.cubicTo(this, data, state, control1X, control1Y, control2X, control2Y, x, y);
    }

    public void close(Object data, DrawState state) {
        close.close(this, data, state);
    }

    // -- Drawing through HarfBuzz

    /** A canvas and its data object while HarfBuzz draws for them. */
    private record Session(Canvas canvas, Object data, DrawState state) {
    }

    /** Registers a drawing session and returns the key to pass as native draw data. */
    static long begin(Canvas canvas, Object data) {
        return HbFont.register(new Session(canvas, data, new DrawState()));
    }

    /** Draws a glyph of a native font through the canvas; false when the font has no outline. */
    static boolean drawGlyph(long font, int glyph, Canvas canvas, Object data) {
        long key = begin(canvas, data);
        try {
            return hb_font_draw_glyph_or_fail(font, glyph, NativeFuncs.FUNCS, key);
        } finally {
            HbFont.release(key);
        }
    }

    /** The shared native draw functions. */
    static long nativeFuncs() {
        return NativeFuncs.FUNCS;
    }

    private static Session session(long key, long state) {
        Session session = (Session) HbFont.handle(key);
        if (session != null) {
            session.state.x = hb_draw_state_t.ncurrent_x(state);
            session.state.y = hb_draw_state_t.ncurrent_y(state);
        }
        return session;
    }

    private static final class NativeFuncs {
        static final long FUNCS = build();

        private static long build() {
            long funcs = hb_draw_funcs_create();
            hb_draw_funcs_set_move_to_func(funcs, hb_draw_move_to_func_t.create((f, key, state, x, y, user) -> {
                Session s = session(key, state);
                if (s != null) s.canvas.moveTo(s.data, s.state, x, y);
            }), 0, null);
            hb_draw_funcs_set_line_to_func(funcs, hb_draw_line_to_func_t.create((f, key, state, x, y, user) -> {
                Session s = session(key, state);
                if (s != null) s.canvas.lineTo(s.data, s.state, x, y);
            }), 0, null);
            hb_draw_funcs_set_quadratic_to_func(funcs, hb_draw_quadratic_to_func_t.create(
                    (f, key, state, cx, cy, x, y, user) -> {
                        Session s = session(key, state);
                        if (s != null) s.canvas.quadTo(s.data, s.state, cx, cy, x, y);
                    }), 0, null);
            hb_draw_funcs_set_cubic_to_func(funcs, hb_draw_cubic_to_func_t.create(
                    (f, key, state, c1x, c1y, c2x, c2y, x, y, user) -> {
                        Session s = session(key, state);
                        if (s != null) s.canvas.cubicTo(s.data, s.state, c1x, c1y, c2x, c2y, x, y);
                    }), 0, null);
            hb_draw_funcs_set_close_path_func(funcs, hb_draw_close_path_func_t.create((f, key, state, user) -> {
                Session s = session(key, state);
                if (s != null) s.canvas.close(s.data, s.state);
            }), 0, null);
            hb_draw_funcs_make_immutable(funcs);
            return funcs;
        }
    }

    private static Canvas buildRect() {
        Canvas rect = create();
        setMoveTo(rect, (canvas, data, state, x, y) -> ((Rect) data).add(x, y));
        setLineTo(rect, (canvas, data, state, x, y) -> ((Rect) data).add(x, y));
        setQuadraticTo(rect, (canvas, data, state, cx, cy, x, y) -> {
            ((Rect) data).add(cx, cy);
            ((Rect) data).add(x, y);
        });
        setCubicTo(rect, (canvas, data, state, c1x, c1y, c2x, c2y, x, y) -> {
            ((Rect) data).add(c1x, c1y);
            ((Rect) data).add(c2x, c2y);
            ((Rect) data).add(x, y);
        });
        makeImmutable(rect);
        return rect;
    }
}
