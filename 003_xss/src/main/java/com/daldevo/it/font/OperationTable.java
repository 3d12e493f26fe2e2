/*
 * A set of colour-glyph paint callbacks (HarfBuzz's paint functions): transforms, clips, groups,
 * solid colours, images and gradients. The callers fill a table either with the set... methods or
 * with register, which picks the slot from the callback's type. When HarfBuzz paints a glyph for a
 * table, one shared native function table calls back into Java, where a session key carried as the
 * native paint data finds the table and the caller's data object. Gradient callbacks receive the
 * colour line as a handle that is valid only during the callback. The static colour-stop helpers
 * run HarfBuzz's own gradient normalisation on Java records.
 */
package com.daldevo.it.font;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.harfbuzz.hb_color_stop_t;
import org.lwjgl.util.harfbuzz.hb_paint_color_func_t;
import org.lwjgl.util.harfbuzz.hb_paint_image_func_t;
import org.lwjgl.util.harfbuzz.hb_paint_linear_gradient_func_t;
import org.lwjgl.util.harfbuzz.hb_paint_pop_clip_func_t;
import org.lwjgl.util.harfbuzz.hb_paint_pop_group_func_t;
import org.lwjgl.util.harfbuzz.hb_paint_pop_transform_func_t;
import org.lwjgl.util.harfbuzz.hb_paint_push_clip_glyph_func_t;
import org.lwjgl.util.harfbuzz.hb_paint_push_clip_path_end_func_t;
import org.lwjgl.util.harfbuzz.hb_paint_push_clip_path_start_func_t;
import org.lwjgl.util.harfbuzz.hb_paint_push_clip_rectangle_func_t;
import org.lwjgl.util.harfbuzz.hb_paint_push_group_for_func_t;
import org.lwjgl.util.harfbuzz.hb_paint_push_group_func_t;
import org.lwjgl.util.harfbuzz.hb_paint_push_transform_func_t;
import org.lwjgl.util.harfbuzz.hb_paint_radial_gradient_func_t;
import org.lwjgl.util.harfbuzz.hb_paint_sweep_gradient_func_t;
import org.lwjgl.util.harfbuzz.hb_paint_sweep_gradient_tile_func_t;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.List;

import static org.lwjgl.util.harfbuzz.HarfBuzz.*;

/**
 * Colour glyph paint callbacks.
 */
public final class OperationTable {

    // -- Callback types, one per slot

    /** Pushes the transform (xx, yx, xy, yy, dx, dy). */
    @FunctionalInterface
    public interface PushTransformOp {
        /**
         * The six values arrive in the order HarfBuzz passes them to its push_transform callback.
         * The same slot also runs when Java code calls pushTransform on the table directly. table
         * is the table being painted, and data is the object given to paintGlyph.
         */
        void apply(OperationTable table, Object data, float xx, float yx, float xy, float yy, float dx, float dy);
    }

    /**
     * Ends the transform started by the matching PushTransformOp. It runs from the native
     * pop_transform slot or from popTransform(Object).
     */
    @FunctionalInterface
    public interface PopTransformOp {
        void apply(OperationTable table, Object data);
    }

    /** Paints a glyph of the font as a colour glyph; false leaves it to HarfBuzz. */
    @FunctionalInterface
    public interface ColorGlyphOp {
        /**
         * font is the HbFont that the session's font maps the native font pointer to, through
         * contextOf. Returning true makes colorGlyphCallback answer 1 to HarfBuzz, and false
         * answers 0.
         */
        boolean apply(OperationTable table, Object data, int glyph, HbFont font);
    }

    /** Pushes a clip to the outline of a glyph of the font. */
    @FunctionalInterface
    public interface PushClipGlyphOp {
        /**
         * The glyph's font reaches the handler the same way as in ColorGlyphOp, through contextOf
         * on the session's font.
         */
        void apply(OperationTable table, Object data, int glyph, HbFont font);
    }

    /** Pushes a clip to the rectangle (xmin, ymin, xmax, ymax). */
    @FunctionalInterface
    public interface PushClipRectangleOp {
        /**
         * The four floats are passed through unchanged from HarfBuzz's push_clip_rectangle
         * callback.
         */
        void apply(OperationTable table, Object data, float xMin, float yMin, float xMax, float yMax);
    }

    /**
     * Starts a clip path: returns the canvas the path is drawn to, or null to drop it, and puts
     * the canvas's data object in drawData[0].
     */
    @FunctionalInterface
    public interface PushClipPathStartOp {
        /**
         * The object placed in drawData[0] is handed to Canvas.begin as the canvas's own data.
         * Returning null makes the native callback give HarfBuzz the empty draw functions and a
         * null draw data pointer, so the path's outline goes nowhere.
         */
        Canvas apply(OperationTable table, Object data, Object[] drawData);
    }

    /**
     * Ends the clip path whose outline was drawn into the canvas returned by PushClipPathStartOp.
     */
    @FunctionalInterface
    public interface PushClipPathEndOp {
        /**
         * Takes no path data: any outline collected for the clip was already sent to the canvas
         * while the path was drawn.
         */
        void apply(OperationTable table, Object data);
    }

    /** Pops a clip. */
    @FunctionalInterface
    public interface PopClipOp {
        /**
         * Runs from the native pop_clip slot with only the table and the paint's data object.
         */
        void apply(OperationTable table, Object data);
    }

    /** Pushes a group. */
    @FunctionalInterface
    public interface PushGroupOp {
        /**
         * Takes no composite mode, unlike PushGroupForOp.
         */
        void apply(OperationTable table, Object data);
    }

    /** Pushes a group to be composited with the mode. */
    @FunctionalInterface
    public interface PushGroupForOp {
        /**
         * compositeMode is HarfBuzz's composite mode value, passed through unchanged.
         */
        void apply(OperationTable table, Object data, int compositeMode);
    }

    /** Pops a group, compositing it with the mode. */
    @FunctionalInterface
    public interface PopGroupOp {
        /**
         * The mode arrives exactly as HarfBuzz hands it to the pop_group callback.
         */
        void apply(OperationTable table, Object data, int compositeMode);
    }

    /** Paints a solid colour, or the foreground colour. */
    @FunctionalInterface
    public interface ColorOp {
        /**
         * color is HarfBuzz's packed colour as the native callback passes it. When foreground is
         * true, the handler decides what the foreground colour is.
         */
        void apply(OperationTable table, Object data, boolean foreground, int color);
    }

    /** Paints an image; extents is null when the font gives none. */
    @FunctionalInterface
    public interface ImageOp {
        /**
         * image wraps a fresh reference taken by the native callback. extents holds the four ints
         * of the glyph extents struct in field order. Returning true answers 1 to HarfBuzz.
         */
        boolean apply(OperationTable table, Object data, HbBlob image, int width, int height, int format,
                float slant, int[] extents);
    }

    /** Paints a linear gradient. */
    @FunctionalInterface
    public interface LinearGradientOp {
        /**
         * The three anchor points (x0, y0), (x1, y1) and (x2, y2) come unchanged from HarfBuzz.
         * reduceAnchors turns them into the two ends of the gradient axis.
         */
        void apply(OperationTable table, Object data, ColorLineHandle line, float x0, float y0, float x1, float y1,
                float x2, float y2);
    }

    /** Paints a radial gradient. */
    @FunctionalInterface
    public interface RadialGradientOp {
        /**
         * The gradient runs between the circle centred at (x0, y0) with radius r0 and the circle
         * centred at (x1, y1) with radius r1.
         */
        void apply(OperationTable table, Object data, ColorLineHandle line, float x0, float y0, float r0, float x1,
                float y1, float r1);
    }

    /** Paints a sweep gradient. */
    @FunctionalInterface
    public interface SweepGradientOp {
        /**
         * The angles are passed as HarfBuzz gives them. sweepGradientTiles can split such a
         * gradient into segments.
         */
        void apply(OperationTable table, Object data, ColorLineHandle line, float centerX, float centerY,
                float startAngle, float endAngle);
    }

    /** Supplies color[0] for a palette entry; false keeps the palette's colour. */
    @FunctionalInterface
    public interface CustomPaletteOp {
        /**
         * color[0] reaches the native colour slot only when the handler returns true. Otherwise
         * customPaletteCallback answers 0 and leaves the native colour unwritten.
         */
        boolean apply(OperationTable table, Object data, int colorIndex, int[] color);
    }

    /** Receives one sweep-gradient segment. */
    @FunctionalInterface
    public interface TileOp {
        /**
         * Called from NativeFuncs.TILE, which finds the sink through the key that
         * sweepGradientTiles registered. Both colours are narrowed to int before the call.
         */
        void tile(float startAngle, int startColor, float endAngle, int endColor);
    }

    /** A gradient's colour line while a gradient callback runs. */
    public static final class ColorLineHandle {
        /**
         * The raw colour line address from the gradient callback. It is neither freed nor
         * reference-counted here; getColorStops and getExtend read through it.
         */
        final long pointer;

        /**
         * Built once for each gradient callback, so a handle never outlives the call it was made
         * for unless a handler keeps it.
         */
        ColorLineHandle(long pointer) {
            // Stores the address only; nothing about the line is read until a helper is called.
            this.pointer = pointer;
        }
    }

    /** One colour stop: offset on the line, foreground flag and colour. */
    public static final class ColorStopRecord {
        /**
         * Position of the stop along the colour line. normalizeColorStops rescales it in place.
         */
        public float offset;
        /**
         * When true, the stop uses the foreground colour rather than color.
         */
        public boolean foreground;
        /**
         * The packed colour, copied to and from the native stop record unchanged.
         */
        public int color;

        /**
         * Public so callers can fill arrays before a helper runs. getColorStops,
         * normalizeColorStops and sweepGradientTiles write into existing elements and never create
         * them, so every element they touch must be non-null.
         */
        public ColorStopRecord() {
        }
    }

    // -- Slots

    private PushTransformOp pushTransform = (t, d, xx, yx, xy, yy, dx, dy) -> { };
    /**
     * Every slot starts as a no-op. The slots that return a value return false or null, so an
     * unset slot declines: HarfBuzz gets 0 and no Java code runs.
     */
    private PopTransformOp popTransform = (t, d) -> { };
    /**
     * Returning false here makes colorGlyphCallback answer 0 to HarfBuzz.
     */
    private ColorGlyphOp colorGlyph = (t, d, glyph, font) -> false;
    private PushClipGlyphOp pushClipGlyph = (t, d, glyph, font) -> { };
    private PushClipRectangleOp pushClipRectangle = (t, d, x0, y0, x1, y1) -> { };
    /**
     * A null canvas makes the clip path start callback give HarfBuzz the empty draw functions.
     */
    private PushClipPathStartOp pushClipPathStart = (t, d, out) -> null;
    private PushClipPathEndOp pushClipPathEnd = (t, d) -> { };
    private PopClipOp popClip = (t, d) -> { };
    private PushGroupOp pushGroup = (t, d) -> { };
    private PushGroupForOp pushGroupFor = (t, d, mode) -> { };
    private PopGroupOp popGroup = (t, d, mode) -> { };
    private ColorOp color = (t, d, foreground, c) -> { };
    /**
     * Declines every image, so the native image callback answers 0.
     */
    private ImageOp image = (t, d, blob, w, h, format, slant, extents) -> false;
    private LinearGradientOp linearGradient = (t, d, line, x0, y0, x1, y1, x2, y2) -> { };
    private RadialGradientOp radialGradient = (t, d, line, x0, y0, r0, x1, y1, r1) -> { };
    private SweepGradientOp sweepGradient = (t, d, line, cx, cy, a0, a1) -> { };
    /**
     * Keeps every palette colour, because customPaletteCallback answers 0 without writing.
     */
    private CustomPaletteOp customPaletteColor = (t, d, index, c) -> false;
    /**
     * Once true it is never cleared. From then on every setter, and so every register overload,
     * leaves its slot unchanged without any error.
     */
    private boolean immutable;

    /**
     * Tables are made only through create.
     */
    private OperationTable() {
    }

    /**
     * Each new table starts with all the no-op slots above and is mutable.
     */
    public static OperationTable create() {
        return new OperationTable();
    }

    /**
     * Affects only this Java table. The shared native function table is made immutable separately
     * when it is built.
     */
    public static void makeImmutable(OperationTable table) {
        table.immutable = true;
    }

    /**
     * Has exactly the effect of makeImmutable.
     */
    public static void seal(OperationTable table) {
        makeImmutable(table);
    }

    // -- Setters; an immutable table ignores them

    public static void setPushTransform(OperationTable table, PushTransformOp op) {
        // op is stored unchecked and later called directly by the native callbacks, so it must be
        // non-null. The same holds for every setter below.
        if (!table.immutable) table.pushTransform = op;
    }

    public static void setPopTransform(OperationTable table, PopTransformOp op) {
        // On an immutable table the old handler stays in place, as with every setter.
        if (!table.immutable) table.popTransform = op;
    }

    public static void setColorGlyph(OperationTable table, ColorGlyphOp op) {
        if (!table.immutable) table.colorGlyph = op;
    }

    public static void setPushClipGlyph(OperationTable table, PushClipGlyphOp op) {
        if (!table.immutable) table.pushClipGlyph = op;
    }

    public static void setPushClipRectangle(OperationTable table, PushClipRectangleOp op) {
        if (!table.immutable) table.pushClipRectangle = op;
    }

    public static void setPushClipPathStart(OperationTable table, PushClipPathStartOp op) {
        if (!table.immutable) table.pushClipPathStart = op;
    }

    public static void setPushClipPathEnd(OperationTable table, PushClipPathEndOp op) {
        if (!table.immutable) table.pushClipPathEnd = op;
    }

    public static void setPopClip(OperationTable table, PopClipOp op) {
        if (!table.immutable) table.popClip = op;
    }

    public static void setPushGroup(OperationTable table, PushGroupOp op) {
        if (!table.immutable) table.pushGroup = op;
    }

    public static void setPushGroupFor(OperationTable table, PushGroupForOp op) {
        if (!table.immutable) table.pushGroupFor = op;
    }

    public static void setPopGroup(OperationTable table, PopGroupOp op) {
        if (!table.immutable) table.popGroup = op;
    }

    public static void setColor(OperationTable table, ColorOp op) {
        if (!table.immutable) table.color = op;
    }

    public static void setImage(OperationTable table, ImageOp op) {
        if (!table.immutable) table.image = op;
    }

    public static void setLinearGradient(OperationTable table, LinearGradientOp op) {
        if (!table.immutable) table.linearGradient = op;
    }

    public static void setRadialGradient(OperationTable table, RadialGradientOp op) {
        if (!table.immutable) table.radialGradient = op;
    }

    public static void setSweepGradient(OperationTable table, SweepGradientOp op) {
        if (!table.immutable) table.sweepGradient = op;
    }

    public static void setCustomPaletteColor(OperationTable table, CustomPaletteOp op) {
        if (!table.immutable) table.customPaletteColor = op;
    }

    // -- register: the slot follows from the callback's type

    public static void register(OperationTable table, PushTransformOp op) {
        // The overload is chosen at compile time from the static type of op. PopTransformOp,
        // PushClipPathEndOp, PopClipOp and PushGroupOp share the same parameter shape, as do
        // PushGroupForOp and PopGroupOp. A bare lambda can therefore fit several overloads and
        // needs a cast or a typed variable.
        setPushTransform(table, op);
    }

    public static void register(OperationTable table, PopTransformOp op) {
        setPopTransform(table, op);
    }

    public static void register(OperationTable table, ColorGlyphOp op) {
        setColorGlyph(table, op);
    }

    public static void register(OperationTable table, PushClipGlyphOp op) {
        setPushClipGlyph(table, op);
    }

    public static void register(OperationTable table, PushClipRectangleOp op) {
        setPushClipRectangle(table, op);
    }

    public static void register(OperationTable table, PushClipPathStartOp op) {
        setPushClipPathStart(table, op);
    }

    public static void register(OperationTable table, PushClipPathEndOp op) {
        setPushClipPathEnd(table, op);
    }

    public static void register(OperationTable table, PopClipOp op) {
        setPopClip(table, op);
    }

    public static void register(OperationTable table, PushGroupOp op) {
        setPushGroup(table, op);
    }

    public static void register(OperationTable table, PushGroupForOp op) {
        setPushGroupFor(table, op);
    }

    public static void register(OperationTable table, PopGroupOp op) {
        setPopGroup(table, op);
    }

    public static void register(OperationTable table, ColorOp op) {
        setColor(table, op);
    }

    public static void register(OperationTable table, ImageOp op) {
        setImage(table, op);
    }

    public static void register(OperationTable table, LinearGradientOp op) {
        setLinearGradient(table, op);
    }

    public static void register(OperationTable table, RadialGradientOp op) {
        setRadialGradient(table, op);
    }

    public static void register(OperationTable table, SweepGradientOp op) {
        setSweepGradient(table, op);
    }

    public static void register(OperationTable table, CustomPaletteOp op) {
        setCustomPaletteColor(table, op);
    }

    // -- Calling the slots from Java

    public void pushTransform(Object data, float xx, float yx, float xy, float yy, float dx, float dy) {
        // Runs the slot directly, with no session and no HarfBuzz involved.
        pushTransform.apply(this, data, xx, yx, xy, yy, dx, dy);
    }

    public void popTransform(Object data) {
        // Also a direct call. popTransform and pushTransform are the only slots that can be called
        // from Java this way.
        popTransform.apply(this, data);
    }

    // -- Colour lines and stops

    /**
     * Reads the line's stops from {@code start} on into the records, at most count[0] of them,
     * sets count[0] to how many were read and returns the number of stops; a null count only
     * returns the number.
     */
    public static int getColorStops(ColorLineHandle line, int start, int[] count, ColorStopRecord[] stops) {
        // With a null count and array pointers, HarfBuzz only counts the stops, so stops is
        // ignored entirely.
        if (count == null) {
            return nhb_color_line_get_color_stops(line.pointer, start, MemoryUtil.NULL, MemoryUtil.NULL);
        }
        // The capacity is the smaller of count[0] and the array length, so the copy never runs
        // past stops. For example, count[0] = 8 with three records gives room 3.
        int room = Math.min(count[0], stops == null ? 0 : stops.length);
        // At least one record is allocated, so the address handed to HarfBuzz is valid even when
        // room is 0. The buffer is off-heap and is freed by the outer finally.
        hb_color_stop_t.Buffer records = hb_color_stop_t.calloc(Math.max(room, 1));
        try (MemoryStack stack = MemoryStack.stackPush()) {
            long countAddress = stack.nmalloc(4, 4);
            // The count slot is in and out: HarfBuzz reads it as the capacity and overwrites it
            // with the number of stops it copied.
            MemoryUtil.memPutInt(countAddress, room);
            int total = nhb_color_line_get_color_stops(line.pointer, start, countAddress, records.address());
            int read = MemoryUtil.memGetInt(countAddress);
            // Only the stops actually read are copied back, so elements past read keep their old
            // values.
            fromNative(records, stops, read);
            count[0] = read;
            return total;
        } finally {
            // Freed after the stack frame is popped, whether the native call succeeded or the copy
            // threw.
            records.free();
        }
    }

    /** The line's extend mode: 0 pad, 1 repeat, 2 reflect. */
    public static int getExtend(ColorLineHandle line) {
        // Reads through the handle's address, like getColorStops.
        return nhb_color_line_get_extend(line.pointer);
    }

    /** Reduces the three anchors of a linear gradient to the two ends of its axis, in out[0..3]. */
    public static void reduceAnchors(float x0, float y0, float x1, float y1, float x2, float y2, float[] out) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Four consecutive floats hold the results in the order x0, y0, x1, y1.
            long ends = stack.nmalloc(4, 16);
            nhb_paint_reduce_linear_anchors(x0, y0, x1, y1, x2, y2, ends, ends + 4, ends + 8, ends + 12);
            for (int i = 0; i < 4; i++) {
                // out must have room for at least four floats.
                out[i] = MemoryUtil.memGetFloat(ends + 4L * i);
            }
        }
    }

    /**
     * Rescales the first count stops' offsets to the range 0 to 1 in place; range[0] and range[1]
     * receive the original first and last offsets.
     */
    public static void normalizeColorStops(ColorStopRecord[] stops, int count, float[] range) {
        // count must not exceed stops.length, and the first count elements must be non-null.
        hb_color_stop_t.Buffer records = toNative(stops, count);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            long ends = stack.nmalloc(4, 8);
            // HarfBuzz rewrites the offsets in the native copy and reports the original extremes.
            // For example, offsets 0.2, 0.4, 0.6 become 0, 0.5, 1 with range {0.2, 0.6}.
            nhb_paint_normalize_color_line(records.address(), count, ends, ends + 4);
            range[0] = MemoryUtil.memGetFloat(ends);
            range[1] = MemoryUtil.memGetFloat(ends + 4);
            // The rewritten offsets only reach the caller's records through this copy back.
            fromNative(records, stops, count);
        } finally {
            records.free();
        }
    }

    /** Splits a sweep gradient between the angles into segments and hands each to the sink. */
    public static void sweepGradientTiles(ColorStopRecord[] stops, int count, int extend, float startAngle,
            float endAngle, TileOp sink) {
        hb_color_stop_t.Buffer records = toNative(stops, count);
        // The sink is registered so the shared TILE callback can find it through the key passed as
        // native user data.
        long key = HbFont.register(sink);
        try {
            nhb_paint_sweep_gradient_tiles(records.address(), count, extend, startAngle, endAngle,
                    NativeFuncs.TILE.address(), key);
            // Copies the native records back, so any change HarfBuzz made to them shows in stops.
            fromNative(records, stops, count);
        } finally {
            // Released in finally, so the key does not outlive the call even if the sink throws.
            HbFont.release(key);
            records.free();
        }
    }

    private static hb_color_stop_t.Buffer toNative(ColorStopRecord[] stops, int count) {
        // Allocates at least one record so a count of 0 still yields a valid buffer. The caller
        // owns it and must free it.
        hb_color_stop_t.Buffer records = hb_color_stop_t.calloc(Math.max(count, 1));
        for (int i = 0; i < count; i++) {
            hb_color_stop_t stop = records.get(i);
            // Uses LWJGL's chained setters on the zeroed record.
            stop.offset(stops[i].offset).is_foreground(stops[i].foreground).color(stops[i].color);
        }
        return records;
    }

    /**
     * Writes into the caller's existing records only; it allocates nothing.
     */
    private static void fromNative(hb_color_stop_t.Buffer records, ColorStopRecord[] stops, int count) {
        for (int i = 0; i < count; i++) {
            hb_color_stop_t stop = records.get(i);
            stops[i].offset = stop.offset();
            stops[i].foreground = stop.is_foreground();
            stops[i].color = stop.color();
        }
    }

    // -- Painting through HarfBuzz

    /** A table, its data object and the font while HarfBuzz paints for them. */
    private static final class Session {
        /**
         * The table whose slots every native callback of this paint dispatches to.
         */
        final OperationTable table;
        final Object data;
        final HbFont font;
        /**
         * Keys that Canvas.begin registered for clip paths during this paint. paintGlyph releases
         * them all once HarfBuzz returns.
         */
        final List<Long> drawKeys = new ArrayList<>();
        /**
         * The first RuntimeException caught in colorGlyphCallback or customPaletteCallback. Once
         * set, both callbacks answer 0 without running Java handlers.
         */
        RuntimeException error;

        Session(OperationTable table, Object data, HbFont font) {
            this.table = table;
            this.data = data;
            this.font = font;
        }
    }

    /**
     * Paints a glyph of a native font through the table. With orFail the result says whether the
     * font could paint the glyph; otherwise it is true.
     */
    static boolean paintGlyph(HbFont ctx, long font, int glyph, OperationTable table, Object data, int palette,
            int foreground, boolean orFail) {
        // Each call gets its own Session and key, so the same table can serve nested paints with
        // different data objects.
        Session session = new Session(table, data, ctx);
        // HarfBuzz hands this key back as paint data to every callback, which finds the session
        // through HbFont.handle.
        long key = HbFont.register(session);
        boolean painted = true;
        try {
            // Only the or-fail variant reports whether the font could paint. Otherwise painted
            // stays true.
            if (orFail) {
                painted = hb_font_paint_glyph_or_fail(font, glyph, NativeFuncs.FUNCS, key, palette, foreground);
            } else {
                hb_font_paint_glyph(font, glyph, NativeFuncs.FUNCS, key, palette, foreground);
            }
        } finally {
            // Releasing in finally keeps the session and draw keys from outliving the paint, even
            // when the native call ends with an exception.
            HbFont.release(key);
            session.drawKeys.forEach(HbFont::release);
        }
        // The two callbacks reached through FFM upcall stubs catch their exceptions instead of
        // letting them leave the upcall. The first one is thrown here, after HarfBuzz has
        // returned.
        if (session.error != null) {
            throw session.error;
        }
        return painted;
    }

    private static Session session(long key) {
        // Gives null for a key that was never registered or was already released; every callback
        // checks for that.
        return (Session) HbFont.handle(key);
    }

    /** The color_glyph callback; called by HarfBuzz through an upcall stub. */
    private static int colorGlyphCallback(long funcs, long key, int glyph, long font, long user) {
        Session s = session(key);
        // After an earlier error, further colour-glyph requests decline without calling Java code.
        if (s == null || s.error != null) return 0;
        try {
            // Returning 1 tells HarfBuzz the glyph was painted; 0 leaves the glyph to HarfBuzz.
            return s.table.colorGlyph.apply(s.table, s.data, glyph, s.font.contextOf(font)) ? 1 : 0;
        } catch (RuntimeException e) {
            s.error = e;
            return 0;
        }
    }

    /** The custom_palette_color callback; called by HarfBuzz through an upcall stub. */
    private static int customPaletteCallback(long funcs, long key, int colorIndex, long color, long user) {
        Session s = session(key);
        if (s == null || s.error != null) return 0;
        try {
            // A one-element array lets the handler return both a flag and a colour.
            int[] out = new int[1];
            if (!s.table.customPaletteColor.apply(s.table, s.data, colorIndex, out)) return 0;
            // color points at HarfBuzz's colour slot. It is written only when the handler accepts.
            MemoryUtil.memPutInt(color, out[0]);
            return 1;
        } catch (RuntimeException e) {
            s.error = e;
            return 0;
        }
    }

    /**
     * Being a nested holder class, its static fields are built when the class is first used, by
     * paintGlyph or sweepGradientTiles, and the JVM runs that initialisation once.
     */
    private static final class NativeFuncs {
        /**
         * The key arrives as the native user data that sweepGradientTiles registered.
         */
        static final hb_paint_sweep_gradient_tile_func_t TILE = hb_paint_sweep_gradient_tile_func_t.create(
                (t0, c0, t1, c1, key) -> ((TileOp) HbFont.handle(key)).tile(t0, (int) c0, t1, (int) c1));
        /**
         * One native function table is shared by every OperationTable and never destroyed. Which
         * table runs is decided for each call by the session key.
         */
        static final long FUNCS = build();

        private static long build() {
            long funcs = hb_paint_funcs_create();
            // Slot callbacks get no user data of their own; everything they need comes from the
            // session found through the paint data key.
            hb_paint_funcs_set_push_transform_func(funcs, hb_paint_push_transform_func_t.create(
                    (f, key, xx, yx, xy, yy, dx, dy, user) -> {
                        // A missing session makes the callback do nothing, as in every void slot
                        // below.
                        Session s = session(key);
                        if (s != null) s.table.pushTransform.apply(s.table, s.data, xx, yx, xy, yy, dx, dy);
                    }), 0, null);
            hb_paint_funcs_set_pop_transform_func(funcs, hb_paint_pop_transform_func_t.create((f, key, user) -> {
                Session s = session(key);
                if (s != null) s.table.popTransform.apply(s.table, s.data);
            }), 0, null);
            // The two boolean-returning callbacks are registered by raw address through upcall.
            nhb_paint_funcs_set_color_glyph_func(funcs, upcall("colorGlyphCallback"), 0, 0);
            hb_paint_funcs_set_push_clip_glyph_func(funcs, hb_paint_push_clip_glyph_func_t.create(
                    (f, key, glyph, font, user) -> {
                        Session s = session(key);
                        if (s != null) s.table.pushClipGlyph.apply(s.table, s.data, glyph, s.font.contextOf(font));
                    }), 0, null);
            hb_paint_funcs_set_push_clip_rectangle_func(funcs, hb_paint_push_clip_rectangle_func_t.create(
                    (f, key, xMin, yMin, xMax, yMax, user) -> {
                        Session s = session(key);
                        if (s != null) s.table.pushClipRectangle.apply(s.table, s.data, xMin, yMin, xMax, yMax);
                    }), 0, null);
            hb_paint_funcs_set_push_clip_path_start_func(funcs, hb_paint_push_clip_path_start_func_t.create(
                    (f, key, drawData, user) -> {
                        Session s = session(key);
                        // The handler's data object for the canvas comes back in this one-element
                        // array.
                        Object[] out = new Object[1];
                        Canvas canvas = s == null ? null : s.table.pushClipPathStart.apply(s.table, s.data, out);
                        if (canvas == null) {
                            // drawData is HarfBuzz's out-pointer for the draw data; it gets NULL
                            // when the path is declined.
                            MemoryUtil.memPutAddress(drawData, MemoryUtil.NULL);
                            return hb_draw_funcs_get_empty();
                        }
                        // Canvas.begin registers the canvas with its data object and returns the
                        // key that becomes the draw data.
                        long drawKey = Canvas.begin(canvas, out[0]);
                        // Recorded so paintGlyph can release the key after painting, since no
                        // callback here releases it.
                        s.drawKeys.add(drawKey);
                        MemoryUtil.memPutAddress(drawData, drawKey);
                        return Canvas.nativeFuncs();
                    }), 0, null);
            hb_paint_funcs_set_push_clip_path_end_func(funcs, hb_paint_push_clip_path_end_func_t.create(
                    (f, key, user) -> {
                        Session s = session(key);
                        if (s != null) s.table.pushClipPathEnd.apply(s.table, s.data);
                    }), 0, null);
            hb_paint_funcs_set_pop_clip_func(funcs, hb_paint_pop_clip_func_t.create((f, key, user) -> {
                Session s = session(key);
                if (s != null) s.table.popClip.apply(s.table, s.data);
            }), 0, null);
            hb_paint_funcs_set_color_func(funcs, hb_paint_color_func_t.create((f, key, foreground, color, user) -> {
                Session s = session(key);
                if (s != null) s.table.color.apply(s.table, s.data, foreground, color);
            }), 0, null);
            hb_paint_funcs_set_image_func(funcs, hb_paint_image_func_t.create(
                    (f, key, blob, width, height, format, slant, extents, user) -> {
                        Session s = session(key);
                        if (s == null) return 0;
                        // extents is NULL when the font gives no extents. Otherwise four ints are
                        // read at offsets 0, 4, 8 and 12.
                        int[] box = extents == MemoryUtil.NULL ? null : new int[] {
                                MemoryUtil.memGetInt(extents), MemoryUtil.memGetInt(extents + 4),
                                MemoryUtil.memGetInt(extents + 8), MemoryUtil.memGetInt(extents + 12)};
                        // Wraps a fresh reference from hb_blob_reference rather than the pointer
                        // the callback borrows.
                        HbBlob data = HbBlob.wrap(hb_blob_reference(blob));
                        return s.table.image.apply(s.table, s.data, data, width, height, format, slant, box) ? 1 : 0;
                    }), 0, null);
            hb_paint_funcs_set_linear_gradient_func(funcs, hb_paint_linear_gradient_func_t.create(
                    (f, key, line, x0, y0, x1, y1, x2, y2, user) -> {
                        Session s = session(key);
                        if (s != null) {
                            // A new handle for each call wraps the line pointer of this callback
                            // only.
                            s.table.linearGradient.apply(s.table, s.data, new ColorLineHandle(line), x0, y0, x1, y1,
                                    x2, y2);
                        }
                    }), 0, null);
            hb_paint_funcs_set_radial_gradient_func(funcs, hb_paint_radial_gradient_func_t.create(
                    (f, key, line, x0, y0, r0, x1, y1, r1, user) -> {
                        Session s = session(key);
                        if (s != null) {
                            s.table.radialGradient.apply(s.table, s.data, new ColorLineHandle(line), x0, y0, r0, x1, y1,
                                    r1);
                        }
                    }), 0, null);
            hb_paint_funcs_set_sweep_gradient_func(funcs, hb_paint_sweep_gradient_func_t.create(
                    (f, key, line, cx, cy, a0, a1, user) -> {
                        Session s = session(key);
                        if (s != null) s.table.sweepGradient.apply(s.table, s.data, new ColorLineHandle(line), cx, cy, a0, a1);
                    }), 0, null);
            hb_paint_funcs_set_push_group_func(funcs, hb_paint_push_group_func_t.create((f, key, user) -> {
                Session s = session(key);
                if (s != null) s.table.pushGroup.apply(s.table, s.data);
            }), 0, null);
            hb_paint_funcs_set_push_group_for_func(funcs, hb_paint_push_group_for_func_t.create(
                    (f, key, mode, user) -> {
                        Session s = session(key);
                        if (s != null) s.table.pushGroupFor.apply(s.table, s.data, mode);
                    }), 0, null);
            hb_paint_funcs_set_pop_group_func(funcs, hb_paint_pop_group_func_t.create((f, key, mode, user) -> {
                Session s = session(key);
                if (s != null) s.table.popGroup.apply(s.table, s.data, mode);
            }), 0, null);
            nhb_paint_funcs_set_custom_palette_color_func(funcs, upcall("customPaletteCallback"), 0, 0);
            // Makes the native table immutable once all slots are set; this is separate from the
            // Java immutable flag.
            hb_paint_funcs_make_immutable(funcs);
            return funcs;
        }

        /**
         * A native entry point for one of the two callbacks that return a boolean to HarfBuzz,
         * which LWJGL's bindings declare without a result.
         */
        private static long upcall(String name) {
            try {
                // The shape int(long, long, int, long, long) fits both colorGlyphCallback and
                // customPaletteCallback: funcs, key, glyph or colour index, font or colour
                // pointer, and user data.
                MethodType type = MethodType.methodType(int.class, long.class, long.class, int.class, long.class,
                        long.class);
                // The stub is allocated in the global arena, so it lives for the whole process, as
                // FUNCS does.
                return Linker.nativeLinker().upcallStub(
                        MethodHandles.lookup().findStatic(OperationTable.class, name, type),
                        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_LONG, ValueLayout.JAVA_LONG,
                                ValueLayout.JAVA_INT, ValueLayout.JAVA_LONG, ValueLayout.JAVA_LONG),
                        Arena.global()).address();
            } catch (ReflectiveOperationException e) {
                // This runs during NativeFuncs initialisation, so a failed lookup surfaces as an
                // ExceptionInInitializerError on first use.
                throw new IllegalStateException(e);
            }
        }
    }
}
