/*
 * A sized and styled font as HarfBuzz holds it (an hb_font_t), with HarfBuzz's OpenType functions
 * answering glyph, metric, outline and paint queries. copyOf makes a child font over a parent, and
 * applyFuncs installs a FontFuncs table on it: HarfBuzz then calls one shared set of native
 * callbacks, which find the Java context through the font data key and run the table's slots. The
 * slots that keep FontFuncs' defaults ask the parent through the invokers below and rescale the
 * answer. An invoker of a context without a table asks HarfBuzz directly; with synthetic false it
 * asks a twin of the font without synthetic bold and slant, as the child adds its own.
 *
 * The class also keeps the Cleaner that frees native objects of unreachable Java ones, and the key
 * registry through which native callbacks find their Java objects. Queries that may run Java
 * callbacks or take long keep their wrapper reachable until HarfBuzz returns, so the Cleaner cannot
 * free the native object under the call.
 */
package com.daldevo.it.font;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.harfbuzz.hb_font_extents_t;
import org.lwjgl.util.harfbuzz.hb_font_get_font_extents_func_t;
import org.lwjgl.util.harfbuzz.hb_font_get_glyph_advance_func_t;
import org.lwjgl.util.harfbuzz.hb_font_get_glyph_advances_func_t;
import org.lwjgl.util.harfbuzz.hb_font_get_glyph_contour_point_func_t;
import org.lwjgl.util.harfbuzz.hb_font_get_glyph_extents_func_t;
import org.lwjgl.util.harfbuzz.hb_font_get_glyph_from_name_func_t;
import org.lwjgl.util.harfbuzz.hb_font_get_glyph_kerning_func_t;
import org.lwjgl.util.harfbuzz.hb_font_get_glyph_name_func_t;
import org.lwjgl.util.harfbuzz.hb_font_get_glyph_origin_func_t;
import org.lwjgl.util.harfbuzz.hb_font_get_glyph_origins_func_t;
import org.lwjgl.util.harfbuzz.hb_font_get_nominal_glyph_func_t;
import org.lwjgl.util.harfbuzz.hb_font_get_nominal_glyphs_func_t;
import org.lwjgl.util.harfbuzz.hb_font_get_variation_glyph_func_t;
import org.lwjgl.util.harfbuzz.hb_glyph_extents_t;
import org.lwjgl.util.harfbuzz.hb_variation_t;

import java.lang.ref.Cleaner;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongPredicate;

import static org.lwjgl.util.harfbuzz.HarfBuzz.*;

/**
 * A HarfBuzz font: a face at a scale, size, synthetic style and variation.
 */
public final class HbFont {

    /** Frees the native object behind a Java wrapper once the wrapper is unreachable. */
    static final Cleaner CLEANER = Cleaner.create();

    private static final AtomicLong NEXT_KEY = new AtomicLong(1);
    private static final Map<Long, Object> HANDLES = new ConcurrentHashMap<>();

    /** Makes a key that native user data can carry to find {@code target} again. */
    static long register(Object target) {
        long key = NEXT_KEY.getAndIncrement();
        HANDLES.put(key, target);
        return key;
    }

    static Object handle(long key) {
        return HANDLES.get(key);
    }

    static void release(long key) {
        HANDLES.remove(key);
    }

    /** The native hb_font_t; this object owns one reference to it. */
    final long font;
    /** The font this one was copied from, or null. */
    public HbFont parent;
    public int xScale;
    public int yScale;
    /** The installed function table, or null while HarfBuzz's own functions answer. */
    private FontFuncs funcs;
    private Object funcsData;
    /** The twin without synthetic styling, made on first use. */
    private long plain;

    private HbFont(long font) {
        this.font = font;
        CLEANER.register(this, () -> hb_font_destroy(font));
        try (MemoryStack stack = MemoryStack.stackPush()) {
            long scales = stack.nmalloc(4, 8);
            nhb_font_get_scale(font, scales, scales + 4);
            xScale = MemoryUtil.memGetInt(scales);
            yScale = MemoryUtil.memGetInt(scales + 4);
        }
    }

    // -- Building

    /** A font over the face at the face's units per em, with HarfBuzz's OpenType functions. */
    public static HbFont create(HbFace face) {
        return new HbFont(hb_font_create(face.face));
    }

    public static void setPpem(HbFont ctx, int xPpem, int yPpem) {
        hb_font_set_ppem(ctx.font, xPpem, yPpem);
    }

    public static void setPtem(HbFont ctx, float ptem) {
        hb_font_set_ptem(ctx.font, ptem);
    }

    public static void setSyntheticBold(HbFont ctx, float xStrength, float yStrength, boolean inPlace) {
        hb_font_set_synthetic_bold(ctx.font, xStrength, yStrength, inPlace);
    }

    public static void setSyntheticSlant(HbFont ctx, float slant) {
        hb_font_set_synthetic_slant(ctx.font, slant);
    }

    public static void setScale(HbFont ctx, int xScale, int yScale) {
        hb_font_set_scale(ctx.font, xScale, yScale);
        ctx.xScale = xScale;
        ctx.yScale = yScale;
    }

    public static void setNamedInstance(HbFont ctx, int index) {
        hb_font_set_var_named_instance(ctx.font, index);
    }

    /** Sets the first {@code count} variation records on top of the current coordinates. */
    public static void setVariations(HbFont ctx, VariationRecord[] records, int count) {
        hb_variation_t.Buffer variations = hb_variation_t.calloc(Math.max(count, 1));
        try {
            for (int i = 0; i < count; i++) {
                variations.get(i).tag(records[i].tag).value(records[i].value);
            }
            nhb_font_set_variations(ctx.font, variations.address(), count);
        } finally {
            variations.free();
        }
    }

    /** A child font of {@code ctx}, answering through it until functions are applied. */
    public static HbFont copyOf(HbFont ctx) {
        HbFont child = new HbFont(hb_font_create_sub_font(ctx.font));
        child.parent = ctx;
        return child;
    }

    /** Makes the font answer through the table's slots, which receive {@code data}. */
    public static void applyFuncs(HbFont ctx, FontFuncs table, Object data) {
        ctx.funcs = table;
        ctx.funcsData = data;
        long key = register(new WeakReference<>(ctx));
        CLEANER.register(ctx, () -> release(key));
        nhb_font_set_funcs(ctx.font, NativeFuncs.FUNCS, key, MemoryUtil.NULL);
    }

    /** Makes the font immutable; it is complete. */
    public static void finish(HbFont ctx) {
        hb_font_make_immutable(ctx.font);
    }

    // -- Queries

    public static boolean getGlyph(HbFont ctx, int codepoint, int[] out) {
        try {
            return ctx.nativeNominalGlyph(ctx.font, codepoint, out, 0, 0);
        } finally {
            Reference.reachabilityFence(ctx);
        }
    }

    public static boolean getVariationGlyph(HbFont ctx, int codepoint, int selector, int[] out) {
        try {
            return ctx.nativeVariationGlyph(ctx.font, codepoint, selector, out, 0, 0);
        } finally {
            Reference.reachabilityFence(ctx);
        }
    }

    public static int getHorizontalAdvance(HbFont ctx, int glyph) {
        try {
            return hb_font_get_glyph_h_advance(ctx.font, glyph);
        } finally {
            Reference.reachabilityFence(ctx);
        }
    }

    public static int getVerticalAdvance(HbFont ctx, int glyph) {
        try {
            return hb_font_get_glyph_v_advance(ctx.font, glyph);
        } finally {
            Reference.reachabilityFence(ctx);
        }
    }

    /** Writes x bearing, y bearing, width and height to out[0..3]. */
    public static boolean getGlyphExtents(HbFont ctx, int glyph, int[] out) {
        try {
            return nativeExtents(ctx.font, glyph, out);
        } finally {
            Reference.reachabilityFence(ctx);
        }
    }

    /** Writes ascender, descender and line gap for the direction to out[0..2]. */
    public static void getFontExtents(HbFont ctx, int direction, int[] out) {
        try {
            readFontExtents(out, address -> {
                nhb_font_get_extents_for_direction(ctx.font, direction, address);
                return true;
            });
        } finally {
            Reference.reachabilityFence(ctx);
        }
    }

    /** Writes the glyph's name, zero-terminated, into the first {@code size} bytes of out. */
    public static boolean getGlyphName(HbFont ctx, int glyph, byte[] out, int size) {
        try {
            return nativeGlyphName(ctx.font, glyph, out, 0, size);
        } finally {
            Reference.reachabilityFence(ctx);
        }
    }

    /** Looks up the glyph named by the first {@code length} bytes of name. */
    public static boolean getGlyphForName(HbFont ctx, byte[] name, int length, int[] out) {
        try {
            return nativeGlyphFromName(ctx.font, name, length, 0, out, 0);
        } finally {
            Reference.reachabilityFence(ctx);
        }
    }

    /** Emits the glyph's outline, at the font's scale, to the canvas's callbacks. */
    public static boolean drawGlyphOutline(HbFont ctx, int glyph, Canvas canvas, Object data) {
        try {
            return Canvas.drawGlyph(ctx.font, glyph, canvas, data);
        } finally {
            Reference.reachabilityFence(ctx);
        }
    }

    /** Paints the glyph to the table's callbacks. */
    public static void paint(HbFont ctx, int glyph, OperationTable table, Object data, int palette,
            int foreground) {
        try {
            OperationTable.paintGlyph(ctx, ctx.font, glyph, table, data, palette, foreground, false);
        } finally {
            Reference.reachabilityFence(ctx);
        }
    }

    /** Paints the glyph to the table's callbacks and returns whether the font could paint it. */
    public static boolean tryPaint(HbFont ctx, int glyph, OperationTable table, Object data, int palette,
            int foreground) {
        try {
            return OperationTable.paintGlyph(ctx, ctx.font, glyph, table, data, palette, foreground, true);
        } finally {
            Reference.reachabilityFence(ctx);
        }
    }

    /** Zeroes a font extents record (ascender, descender, line gap). */
    public static void clearFontExtents(int[] data) {
        data[0] = 0;
        data[1] = 0;
        data[2] = 0;
    }

    /** Zeroes a glyph extents record (x bearing, y bearing, width, height). */
    public static void clearGlyphExtents(int[] data) {
        data[0] = 0;
        data[1] = 0;
        data[2] = 0;
        data[3] = 0;
    }

    /** Adds the outline of {@code glyph} in {@code font} to the rectangle through the canvas. */
    public static void readRect(HbFont font, int glyph, Canvas canvas, Rect rect) {
        drawGlyphOutline(font, glyph, canvas, rect);
    }

    /** The context of a font pointer HarfBuzz passes to a callback: this one, or a new reference. */
    HbFont contextOf(long pointer) {
        return pointer == font ? this : new HbFont(hb_font_reference(pointer));
    }

    // -- Scaling from the parent

    public int scaleFromParentX(int value) {
        if (parent == null || parent.xScale == xScale) return value;
        return parent.xScale == 0 ? 0 : (int) ((long) value * xScale / parent.xScale);
    }

    public int scaleFromParentY(int value) {
        if (parent == null || parent.yScale == yScale) return value;
        return parent.yScale == 0 ? 0 : (int) ((long) value * yScale / parent.yScale);
    }

    public void scaleFromParentPosition(int[] x, int xIndex, int[] y, int yIndex) {
        x[xIndex] = scaleFromParentX(x[xIndex]);
        y[yIndex] = scaleFromParentY(y[yIndex]);
    }

    public void scaleFromParentDistance(int[] x, int xIndex, int[] y, int yIndex) {
        scaleFromParentPosition(x, xIndex, y, yIndex);
    }

    // -- Which slots the table sets itself

    private boolean overrides(int index) {
        return funcs == null || funcs.getSlot(index) != FontFuncs.getSlotValue(index);
    }

    public boolean hasNominalGlyphFn() {
        return overrides(FontFuncs.SLOT_NOMINAL_GLYPH);
    }

    public boolean hasNominalGlyphsFn() {
        return overrides(FontFuncs.SLOT_NOMINAL_GLYPHS);
    }

    public boolean hasAdvanceXFn() {
        return overrides(FontFuncs.SLOT_ADVANCE_X);
    }

    public boolean hasAdvanceYFn() {
        return overrides(FontFuncs.SLOT_ADVANCE_Y);
    }

    public boolean hasHAdvancesFn() {
        return overrides(FontFuncs.SLOT_H_ADVANCES);
    }

    public boolean hasVAdvancesFn() {
        return overrides(FontFuncs.SLOT_V_ADVANCES);
    }

    public boolean hasHOriginFn() {
        return overrides(FontFuncs.SLOT_H_ORIGIN);
    }

    public boolean hasVOriginFn() {
        return overrides(FontFuncs.SLOT_V_ORIGIN);
    }

    public boolean hasHOriginsFn() {
        return overrides(FontFuncs.SLOT_H_ORIGINS);
    }

    public boolean hasVOriginsFn() {
        return overrides(FontFuncs.SLOT_V_ORIGINS);
    }

    // -- Slot invokers: the table's slot when a table is installed, else HarfBuzz

    /** The font to ask HarfBuzz: this one, or with synthetic false the twin without styling. */
    private long nativeFont(boolean synthetic) {
        if (synthetic) return font;
        synchronized (this) {
            if (plain == 0) {
                long twin = hb_font_create_sub_font(font);
                hb_font_set_synthetic_bold(twin, 0f, 0f, false);
                hb_font_set_synthetic_slant(twin, 0f);
                hb_font_make_immutable(twin);
                CLEANER.register(this, () -> hb_font_destroy(twin));
                plain = twin;
            }
            return plain;
        }
    }

    /** Horizontal font extents into data[0..2]. */
    public boolean hFontExtents(int[] data, boolean synthetic) {
        if (funcs != null) return funcs.hFontExtents.get(this, funcsData, data);
        return nativeFontExtents(nativeFont(synthetic), true, data);
    }

    /** Vertical font extents into data[0..2]. */
    public boolean vFontExtents(int[] data, boolean synthetic) {
        if (funcs != null) return funcs.vFontExtents.get(this, funcsData, data);
        return nativeFontExtents(nativeFont(synthetic), false, data);
    }

    /** The nominal glyph of a code point into data[dst], or notFound. */
    public boolean nominalGlyph(int codepoint, int[] data, int dst, int notFound) {
        if (funcs == null) return nativeNominalGlyph(font, codepoint, data, dst, notFound);
        if (funcs.nominalGlyph.get(this, funcsData, codepoint, data, dst)) return true;
        data[dst] = notFound;
        return false;
    }

    /** Nominal glyphs of count code points; returns how many were found before the first miss. */
    public int nominalGlyphs(int count, int[] codepoints, int codepointPos, int codepointStride, int[] glyphs, int glyphPos, int glyphStride) {
        if (funcs != null) return funcs.nominalGlyphs.get(this, funcsData, count, codepoints, codepointPos, codepointStride, glyphs, glyphPos, glyphStride);
        for (int i = 0; i < count; i++) {
            if (!nativeNominalGlyph(font, codepoints[codepointPos + i * codepointStride], glyphs, glyphPos + i * glyphStride, 0)) return i;
        }
        return count;
    }

    /** The glyph of a code point with a variation selector into dst[dstOffset], or notFound. */
    public boolean variationGlyph(int codepoint, int selector, int[] dst, int dstOffset, int notFound) {
        if (funcs == null) return nativeVariationGlyph(font, codepoint, selector, dst, dstOffset, notFound);
        if (funcs.variationGlyph.get(this, funcsData, codepoint, selector, dst, dstOffset)) return true;
        dst[dstOffset] = notFound;
        return false;
    }

    public int advanceX(int glyph, boolean synthetic) {
        if (funcs != null) return funcs.advanceX.get(this, funcsData, glyph);
        return hb_font_get_glyph_h_advance(nativeFont(synthetic), glyph);
    }

    public int advanceY(int glyph, boolean synthetic) {
        if (funcs != null) return funcs.advanceY.get(this, funcsData, glyph);
        return hb_font_get_glyph_v_advance(nativeFont(synthetic), glyph);
    }

    /** Horizontal advances of count glyphs. */
    public void hAdvances(int count, int[] glyphs, int glyphPos, int glyphStride, int[] advances, int advancePos, int advanceStride,
            boolean synthetic) {
        if (funcs != null) {
            funcs.hAdvances.get(this, funcsData, count, glyphs, glyphPos, glyphStride, advances, advancePos, advanceStride);
            return;
        }
        long target = nativeFont(synthetic);
        for (int i = 0; i < count; i++) {
            advances[advancePos + i * advanceStride] = hb_font_get_glyph_h_advance(target, glyphs[glyphPos + i * glyphStride]);
        }
    }

    /** Vertical advances of count glyphs. */
    public void vAdvances(int count, int[] glyphs, int glyphPos, int glyphStride, int[] advances, int advancePos, int advanceStride,
            boolean synthetic) {
        if (funcs != null) {
            funcs.vAdvances.get(this, funcsData, count, glyphs, glyphPos, glyphStride, advances, advancePos, advanceStride);
            return;
        }
        long target = nativeFont(synthetic);
        for (int i = 0; i < count; i++) {
            advances[advancePos + i * advanceStride] = hb_font_get_glyph_v_advance(target, glyphs[glyphPos + i * glyphStride]);
        }
    }

    /** The glyph's horizontal origin into x[xIndex], y[yIndex]. */
    public boolean hOrigin(int glyph, int[] x, int xIndex, int[] y, int yIndex, boolean synthetic) {
        if (funcs != null) return funcs.hOrigin.get(this, funcsData, glyph, x, xIndex, y, yIndex);
        return nativeOrigin(nativeFont(synthetic), true, glyph, x, xIndex, y, yIndex);
    }

    /** The glyph's vertical origin into x[xIndex], y[yIndex]. */
    public boolean vOrigin(int glyph, int[] x, int xIndex, int[] y, int yIndex, boolean synthetic) {
        if (funcs != null) return funcs.vOrigin.get(this, funcsData, glyph, x, xIndex, y, yIndex);
        return nativeOrigin(nativeFont(synthetic), false, glyph, x, xIndex, y, yIndex);
    }

    /** Horizontal origins of count glyphs; true only if every one was found. */
    public boolean hOrigins(int count, int[] glyphs, int p0, int s0, int[] x, int p1, int s1, int[] y, int p2, int s2,
            boolean synthetic) {
        if (funcs != null) return funcs.hOrigins.get(this, funcsData, count, glyphs, p0, s0, x, p1, s1, y, p2, s2);
        return nativeOrigins(nativeFont(synthetic), true, count, glyphs, p0, s0, x, p1, s1, y, p2, s2);
    }

    /** Vertical origins of count glyphs; true only if every one was found. */
    public boolean vOrigins(int count, int[] glyphs, int p0, int s0, int[] x, int p1, int s1, int[] y, int p2,
            int s2, boolean synthetic) {
        if (funcs != null) {
            return funcs.vOrigins.get(this, funcsData, count, glyphs, p0, s0, x, p1, s1, y, p2, s2);
        }
        return nativeOrigins(nativeFont(synthetic), false, count, glyphs, p0, s0, x, p1, s1, y, p2, s2);
    }

    /** The horizontal kerning between two glyphs. */
    public int hKerning(int left, int right) {
        if (funcs != null) return funcs.hKerning.get(this, funcsData, left, right);
        return hb_font_get_glyph_h_kerning(font, left, right);
    }

    /** The vertical kerning between two glyphs; HarfBuzz has none of its own. */
    public int vKerning(int top, int bottom) {
        if (funcs != null) return funcs.vKerning.get(this, funcsData, top, bottom);
        return 0;
    }

    /** The glyph's extents into data[0..3]. */
    public boolean glyphExtents(int glyph, int[] data, boolean synthetic) {
        if (funcs != null) return funcs.glyphExtents.get(this, funcsData, glyph, data);
        return nativeExtents(nativeFont(synthetic), glyph, data);
    }

    /** The position of one contour point of the glyph into x[xIndex], y[yIndex]. */
    public boolean contourPoint(int glyph, int point, int[] x, int xIndex, int[] y, int yIndex, boolean synthetic) {
        if (funcs != null) return funcs.contourPoint.get(this, funcsData, glyph, point, x, xIndex, y, yIndex);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            long xy = stack.ncalloc(4, 2, 4);
            boolean found = nhb_font_get_glyph_contour_point(nativeFont(synthetic), glyph, point, xy, xy + 4) != 0;
            x[xIndex] = MemoryUtil.memGetInt(xy);
            y[yIndex] = MemoryUtil.memGetInt(xy + 4);
            return found;
        }
    }

    /** The glyph's name, zero-terminated, into name from offset on, in at most size bytes. */
    public boolean glyphName(int glyph, byte[] name, int offset, int size) {
        if (funcs != null) return funcs.glyphName.get(this, funcsData, glyph, name, offset, size);
        return nativeGlyphName(font, glyph, name, offset, size);
    }

    /** The glyph named by length bytes of name from start on, into out[index]. */
    public boolean glyphFromName(byte[] name, int length, int start, int[] out, int index) {
        if (funcs != null) return funcs.glyphFromName.get(this, funcsData, name, length, start, out, index);
        return nativeGlyphFromName(font, name, length, start, out, index);
    }

    /** Draws the glyph through the canvas. */
    public boolean draw(int glyph, Canvas canvas, Object data, boolean synthetic) {
        if (funcs != null) return funcs.drawer.draw(this, funcsData, glyph, canvas, data);
        return Canvas.drawGlyph(nativeFont(synthetic), glyph, canvas, data);
    }

    /** Paints the glyph through the table. */
    public boolean paint(int glyph, OperationTable table, Object data, int palette, int foreground,
            boolean synthetic) {
        if (funcs != null) return funcs.painter.paint(this, funcsData, glyph, table, data, palette, foreground);
        return OperationTable.paintGlyph(this, nativeFont(synthetic), glyph, table, data, palette, foreground, true);
    }

    // -- HarfBuzz calls

    private static boolean nativeFontExtents(long target, boolean horizontal, int[] data) {
        return readFontExtents(data, address -> (horizontal ? nhb_font_get_h_extents(target, address)
                : nhb_font_get_v_extents(target, address)) != 0);
    }

    /**
     * Runs a query that fills the font extents record at the address it is given, copies ascender,
     * descender and line gap to out[0..2] and returns the query's answer.
     */
    static boolean readFontExtents(int[] out, LongPredicate query) {
        hb_font_extents_t extents = hb_font_extents_t.calloc();
        try {
            boolean found = query.test(extents.address());
            out[0] = extents.ascender();
            out[1] = extents.descender();
            out[2] = extents.line_gap();
            return found;
        } finally {
            extents.free();
        }
    }

    private boolean nativeNominalGlyph(long target, int codepoint, int[] data, int dst, int notFound) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            long glyph = stack.ncalloc(4, 1, 4);
            boolean found = nhb_font_get_nominal_glyph(target, codepoint, glyph) != 0;
            data[dst] = found ? MemoryUtil.memGetInt(glyph) : notFound;
            return found;
        }
    }

    private boolean nativeVariationGlyph(long target, int codepoint, int selector, int[] dst, int dstOffset, int notFound) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            long glyph = stack.ncalloc(4, 1, 4);
            boolean found = nhb_font_get_variation_glyph(target, codepoint, selector, glyph) != 0;
            dst[dstOffset] = found ? MemoryUtil.memGetInt(glyph) : notFound;
            return found;
        }
    }

    private static boolean nativeOrigin(long target, boolean horizontal, int glyph, int[] x, int xIndex, int[] y,
            int yIndex) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            long xy = stack.ncalloc(4, 2, 4);
            boolean found = (horizontal ? nhb_font_get_glyph_h_origin(target, glyph, xy, xy + 4)
                    : nhb_font_get_glyph_v_origin(target, glyph, xy, xy + 4)) != 0;
            x[xIndex] = MemoryUtil.memGetInt(xy);
            y[yIndex] = MemoryUtil.memGetInt(xy + 4);
            return found;
        }
    }

    private static boolean nativeOrigins(long target, boolean horizontal, int count, int[] glyphs, int p0, int s0,
            int[] x, int p1, int s1, int[] y, int p2, int s2) {
        boolean all = true;
        for (int i = 0; i < count; i++) {
            all &= nativeOrigin(target, horizontal, glyphs[p0 + i * s0], x, p1 + i * s1, y, p2 + i * s2);
        }
        return all;
    }

    private static boolean nativeExtents(long target, int glyph, int[] data) {
        hb_glyph_extents_t extents = hb_glyph_extents_t.calloc();
        try {
            boolean found = nhb_font_get_glyph_extents(target, glyph, extents.address()) != 0;
            data[0] = extents.x_bearing();
            data[1] = extents.y_bearing();
            data[2] = extents.width();
            data[3] = extents.height();
            return found;
        } finally {
            extents.free();
        }
    }

    private static boolean nativeGlyphName(long target, int glyph, byte[] out, int offset, int size) {
        if (size <= 0) return nhb_font_get_glyph_name(target, glyph, MemoryUtil.NULL, 0) != 0;
        long name = MemoryUtil.nmemCalloc(1, size);
        try {
            boolean found = nhb_font_get_glyph_name(target, glyph, name, size) != 0;
            MemoryUtil.memByteBuffer(name, size).get(out, offset, size);
            return found;
        } finally {
            MemoryUtil.nmemFree(name);
        }
    }

    private static boolean nativeGlyphFromName(long target, byte[] name, int length, int start, int[] out,
            int index) {
        long text = MemoryUtil.nmemAlloc(Math.max(length, 1) + 4L);
        try {
            MemoryUtil.memByteBuffer(text, length).put(name, start, length);
            long glyph = text + Math.max(length, 1);
            MemoryUtil.memPutInt(glyph, 0);
            boolean found = nhb_font_get_glyph_from_name(target, text, length, glyph) != 0;
            out[index] = MemoryUtil.memGetInt(glyph);
            return found;
        } finally {
            MemoryUtil.nmemFree(text);
        }
    }

    // -- The native side of installed tables

    /** The context behind a font data key, or null once it is gone. */
    private static HbFont fromKey(long key) {
        Object reference = handle(key);
        return reference instanceof WeakReference<?> weak ? (HbFont) weak.get() : null;
    }

    private static int[] readInts(long address, int count, int strideBytes) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = MemoryUtil.memGetInt(address + (long) i * strideBytes);
        }
        return values;
    }

    private static void writeInts(int[] values, int count, long address, int strideBytes) {
        for (int i = 0; i < count; i++) {
            MemoryUtil.memPutInt(address + (long) i * strideBytes, values[i]);
        }
    }

    /**
     * The one native function table every installed FontFuncs goes through. Drawing and painting
     * keep HarfBuzz's defaults, which draw and paint the parent at this font's scale.
     */
    private static final class NativeFuncs {
        static final long FUNCS = build();

        private static long build() {
            long funcs = hb_font_funcs_create();
            hb_font_funcs_set_font_h_extents_func(funcs, hb_font_get_font_extents_func_t.create(
                    (f, key, extents, user) -> fontExtents(key, true, extents)), 0, null);
            hb_font_funcs_set_font_v_extents_func(funcs, hb_font_get_font_extents_func_t.create(
                    (f, key, extents, user) -> fontExtents(key, false, extents)), 0, null);
            hb_font_funcs_set_nominal_glyph_func(funcs, hb_font_get_nominal_glyph_func_t.create(
                    (f, key, codepoint, glyph, user) -> {
                        HbFont ctx = fromKey(key);
                        int[] out = new int[1];
                        boolean found = ctx != null && ctx.nominalGlyph(codepoint, out, 0, 0);
                        MemoryUtil.memPutInt(glyph, out[0]);
                        return found ? 1 : 0;
                    }), 0, null);
            hb_font_funcs_set_nominal_glyphs_func(funcs, hb_font_get_nominal_glyphs_func_t.create(
                    (f, key, count, codepoints, codepointStride, glyphs, glyphStride, user) -> {
                        HbFont ctx = fromKey(key);
                        if (ctx == null) return 0;
                        int[] out = new int[count];
                        int done = ctx.nominalGlyphs(count, readInts(codepoints, count, codepointStride), 0, 1, out, 0, 1);
                        writeInts(out, done, glyphs, glyphStride);
                        return done;
                    }), 0, null);
            hb_font_funcs_set_variation_glyph_func(funcs, hb_font_get_variation_glyph_func_t.create(
                    (f, key, codepoint, selector, glyph, user) -> {
                        HbFont ctx = fromKey(key);
                        int[] out = new int[1];
                        boolean found = ctx != null && ctx.variationGlyph(codepoint, selector, out, 0, 0);
                        MemoryUtil.memPutInt(glyph, out[0]);
                        return found ? 1 : 0;
                    }), 0, null);
            hb_font_funcs_set_glyph_h_advance_func(funcs, hb_font_get_glyph_advance_func_t.create(
                    (f, key, glyph, user) -> {
                        HbFont ctx = fromKey(key);
                        return ctx == null ? 0 : ctx.advanceX(glyph, true);
                    }), 0, null);
            hb_font_funcs_set_glyph_v_advance_func(funcs, hb_font_get_glyph_advance_func_t.create(
                    (f, key, glyph, user) -> {
                        HbFont ctx = fromKey(key);
                        return ctx == null ? 0 : ctx.advanceY(glyph, true);
                    }), 0, null);
            hb_font_funcs_set_glyph_h_advances_func(funcs, hb_font_get_glyph_advances_func_t.create(
                    (f, key, count, glyphs, glyphStride, advances, advanceStride, user) ->
                            advances(key, true, count, glyphs, glyphStride, advances, advanceStride)), 0, null);
            hb_font_funcs_set_glyph_v_advances_func(funcs, hb_font_get_glyph_advances_func_t.create(
                    (f, key, count, glyphs, glyphStride, advances, advanceStride, user) ->
                            advances(key, false, count, glyphs, glyphStride, advances, advanceStride)), 0, null);
            hb_font_funcs_set_glyph_h_origin_func(funcs, hb_font_get_glyph_origin_func_t.create(
                    (f, key, glyph, x, y, user) -> origin(key, true, glyph, x, y)), 0, null);
            hb_font_funcs_set_glyph_v_origin_func(funcs, hb_font_get_glyph_origin_func_t.create(
                    (f, key, glyph, x, y, user) -> origin(key, false, glyph, x, y)), 0, null);
            hb_font_funcs_set_glyph_h_origins_func(funcs, hb_font_get_glyph_origins_func_t.create(
                    (f, key, count, glyphs, glyphStride, x, xStride, y, yStride, user) ->
                            origins(key, true, count, glyphs, glyphStride, x, xStride, y, yStride)), 0, null);
            hb_font_funcs_set_glyph_v_origins_func(funcs, hb_font_get_glyph_origins_func_t.create(
                    (f, key, count, glyphs, glyphStride, x, xStride, y, yStride, user) ->
                            origins(key, false, count, glyphs, glyphStride, x, xStride, y, yStride)), 0, null);
            hb_font_funcs_set_glyph_h_kerning_func(funcs, hb_font_get_glyph_kerning_func_t.create(
                    (f, key, left, right, user) -> {
                        HbFont ctx = fromKey(key);
                        return ctx == null ? 0 : ctx.hKerning(left, right);
                    }), 0, null);
            hb_font_funcs_set_glyph_extents_func(funcs, hb_font_get_glyph_extents_func_t.create(
                    (f, key, glyph, extents, user) -> {
                        HbFont ctx = fromKey(key);
                        int[] data = new int[4];
                        boolean found = ctx != null && ctx.glyphExtents(glyph, data, true);
                        writeInts(data, 4, extents, 4);
                        return found ? 1 : 0;
                    }), 0, null);
            hb_font_funcs_set_glyph_contour_point_func(funcs, hb_font_get_glyph_contour_point_func_t.create(
                    (f, key, glyph, point, x, y, user) -> {
                        HbFont ctx = fromKey(key);
                        int[] xs = new int[1];
                        int[] ys = new int[1];
                        boolean found = ctx != null && ctx.contourPoint(glyph, point, xs, 0, ys, 0, true);
                        MemoryUtil.memPutInt(x, xs[0]);
                        MemoryUtil.memPutInt(y, ys[0]);
                        return found ? 1 : 0;
                    }), 0, null);
            hb_font_funcs_set_glyph_name_func(funcs, hb_font_get_glyph_name_func_t.create(
                    (f, key, glyph, name, size, user) -> {
                        HbFont ctx = fromKey(key);
                        byte[] out = new byte[size];
                        boolean found = ctx != null && ctx.glyphName(glyph, out, 0, size);
                        if (size > 0) {
                            MemoryUtil.memByteBuffer(name, size).put(out);
                            MemoryUtil.memPutByte(name + size - 1, (byte) 0);
                        }
                        return found ? 1 : 0;
                    }), 0, null);
            hb_font_funcs_set_glyph_from_name_func(funcs, hb_font_get_glyph_from_name_func_t.create(
                    (f, key, name, length, glyph, user) -> {
                        HbFont ctx = fromKey(key);
                        int size = length;
                        if (size < 0) {
                            size = 0;
                            while (MemoryUtil.memGetByte(name + size) != 0) size++;
                        }
                        byte[] bytes = new byte[size];
                        MemoryUtil.memByteBuffer(name, size).get(bytes);
                        int[] out = new int[1];
                        boolean found = ctx != null && ctx.glyphFromName(bytes, size, 0, out, 0);
                        MemoryUtil.memPutInt(glyph, out[0]);
                        return found ? 1 : 0;
                    }), 0, null);
            hb_font_funcs_make_immutable(funcs);
            return funcs;
        }

        private static int fontExtents(long key, boolean horizontal, long extents) {
            HbFont ctx = fromKey(key);
            int[] data = new int[3];
            boolean found = ctx != null && (horizontal ? ctx.hFontExtents(data, true) : ctx.vFontExtents(data, true));
            writeInts(data, 3, extents, 4);
            return found ? 1 : 0;
        }

        private static void advances(long key, boolean horizontal, int count, long glyphs, int glyphStride,
                long advances, int advanceStride) {
            HbFont ctx = fromKey(key);
            if (ctx == null) return;
            int[] in = readInts(glyphs, count, glyphStride);
            int[] out = new int[count];
            if (horizontal) {
                ctx.hAdvances(count, in, 0, 1, out, 0, 1, true);
            } else {
                ctx.vAdvances(count, in, 0, 1, out, 0, 1, true);
            }
            writeInts(out, count, advances, advanceStride);
        }

        private static int origin(long key, boolean horizontal, int glyph, long x, long y) {
            HbFont ctx = fromKey(key);
            int[] xs = new int[1];
            int[] ys = new int[1];
            boolean found = ctx != null && (horizontal ? ctx.hOrigin(glyph, xs, 0, ys, 0, true)
                    : ctx.vOrigin(glyph, xs, 0, ys, 0, true));
            MemoryUtil.memPutInt(x, xs[0]);
            MemoryUtil.memPutInt(y, ys[0]);
            return found ? 1 : 0;
        }

        private static int origins(long key, boolean horizontal, int count, long glyphs, int glyphStride, long x,
                int xStride, long y, int yStride) {
            HbFont ctx = fromKey(key);
            if (ctx == null) return 0;
            int[] in = readInts(glyphs, count, glyphStride);
            int[] xs = new int[count];
            int[] ys = new int[count];
            boolean all = horizontal ? ctx.hOrigins(count, in, 0, 1, xs, 0, 1, ys, 0, 1, true)
                    : ctx.vOrigins(count, in, 0, 1, xs, 0, 1, ys, 0, 1, true);
            writeInts(xs, count, x, xStride);
            writeInts(ys, count, y, yStride);
            return all ? 1 : 0;
        }
    }
}
