/*
 * Holds one table of 21 callbacks that a GlyphContext calls to get glyph and layout values, and
 * builds two shared, locked tables of them. In the default table, each callback either routes to a
 * sibling callback when the context reports one (fillRows through fillRuns, advanceX through
 * glyphPlace, bitmapCopy through blendRows, and the reverse), or asks ctx.parent and rescales the
 * result from the parent's scale to ctx's scale. The noop table writes zeros and mostly returns
 * false. copy() gives an unlocked table seeded from the default, which the static setters can
 * change until lock() is called.
 */
package com.daldevo.it.font;

/**
 * Per-font operation table.
 *
 * <p>Each slot holds one callback. The shared default and no-op tables are
 * locked; setters do nothing on a locked table, and passing {@code null} to a
 * setter installs the default callback for that slot.</p>
 */
public final class FontFuncs {

    // -- Slot indices, in getSlot order; SLOT_COUNT is the number of slots

    static final int SLOT_SPAN_CHECK = 0, SLOT_ROW_CHECK = 1;
    static final int SLOT_FILL_ROWS = 2, SLOT_FILL_RUNS = 3, SLOT_COPY_ROWS = 4;
    static final int SLOT_ADVANCE_X = 5, SLOT_ADVANCE_Y = 6;
    static final int SLOT_GLYPH_PLACE = 7, SLOT_GLYPH_ROW = 8;
    static final int SLOT_BITMAP_COPY = 9, SLOT_BITMAP_COPY_ALT = 10;
    static final int SLOT_BLEND_ROWS = 11, SLOT_BLEND_ROWS_ALT = 12;
    static final int SLOT_MEASURE_X = 13, SLOT_MEASURE_Y = 14;
    static final int SLOT_CLIP_ROWS = 15, SLOT_CLIP_RECT = 16;
    static final int SLOT_CLIP_BITS = 17, SLOT_CLIP_BYTES = 18;
    static final int SLOT_DRAWER = 19, SLOT_PAINTER = 20;
    /**
     * Valid indices run from 0 to SLOT_COUNT - 1, which is 20; getSlot, and getSlotValue through
     * it, throw IllegalArgumentException for any other index.
     */
    static final int SLOT_COUNT = 21;

    // -- Function interfaces

    /** Fills data with values; returns whether they are available. */
    @FunctionalInterface
    public interface SpanCheckFn {
        /**
         * Both the spanCheck and rowCheck slots use this type; the default callbacks rescale
         * data[0], data[1] and data[2], so data needs at least three entries.
         */
        boolean get(GlyphContext ctx, Object font, int[] data);
    }

    /** Looks up one value and writes the result to data[dst]; returns whether it was found. */
    @FunctionalInterface
    public interface FillRowsFn {
        /**
         * Here count is the single input value, not a length; the default wraps it in a
         * one-element array when it routes the call through fillRuns.
         */
        boolean get(GlyphContext ctx, Object font, int count, int[] data, int dst);
    }

    /**
     * Writes the value for src into dst[dstOffset]; the noop version writes 0 there and returns
     * false, and the default hands every argument to parent.copyRows without rescaling.
     */
    @FunctionalInterface
    public interface CopyRowsFn {
        boolean get(GlyphContext ctx, Object font, int count, int src, int[] dst, int dstOffset);
    }

    /**
     * Processes count entries, stopping at the first one that fails.
     * @return number of entries processed
     */
    @FunctionalInterface
    public interface FillRunsFn {
        /**
         * Inputs are read from data starting at dst and stepping by limit; outputs go to ops
         * starting at opsPos and stepping by opsStride.
         */
        int get(GlyphContext ctx, Object font, int count, int[] data, int dst, int limit, int[] ops, int opsPos, int opsStride);
    }

    @FunctionalInterface
    public interface AdvanceFn {
        /**
         * Maps one input to one value; the noop table returns ctx.xScale for the X slot and
         * -ctx.yScale for the Y slot.
         */
        int get(GlyphContext ctx, Object font, int row);
    }

    /** Maps count inputs to outputs, each side with its own offset and stride. */
    @FunctionalInterface
    public interface GlyphFn {
        /**
         * index is the entry count; inputs are read from buf at pos, stepping by col, and outputs
         * go to out at outPos, stepping by span. This matches the default callbacks' (count, data,
         * dst, limit, ops, opsPos, opsStride) order.
         */
        void get(GlyphContext ctx, Object font, int index, int[] buf, int pos, int col, int[] out, int outPos, int span);
    }

    /** Writes a pair of values for one input; returns whether they are available. */
    @FunctionalInterface
    public interface BitmapCopyFn {
        /**
         * The pair is out[outPos] and cache[cachePos]; the defaults rescale the two together as
         * one position.
         */
        boolean get(GlyphContext ctx, Object font, int index, int[] out, int outPos, int[] cache, int cachePos);
    }

    @FunctionalInterface
    public interface BlendRowsFn {
        /**
         * Batched form of BitmapCopyFn: col is the entry count, buf0 holds the inputs (p0, stride
         * s0), and buf1 and buf2 receive the pairs (p1, s1 and p2, s2).
         */
        boolean get(GlyphContext ctx, Object font, int col, int[] buf0, int p0, int s0, int[] buf1, int p1, int s1, int[] buf2, int p2, int s2);
    }

    /** Returns a value for a pair of inputs. */
    @FunctionalInterface
    public interface MeasureFn {
        /**
         * The defaults pass both inputs to the parent and rescale only the returned value, on X or
         * on Y.
         */
        int get(GlyphContext ctx, Object font, int col, int span);
    }

    @FunctionalInterface
    public interface ClipRowsFn {
        /**
         * data holds four values: the default rescales data[0] and data[1] as a position and
         * data[2] and data[3] as a distance.
         */
        boolean get(GlyphContext ctx, Object font, int row, int[] data);
    }

    /** Writes a pair of values for two inputs; returns whether they are available. */
    @FunctionalInterface
    public interface ClipRectFn {
        /**
         * The pair goes to data[dx] and glyph[gx]; type and col are passed to the parent
         * unchanged.
         */
        boolean get(GlyphContext ctx, Object font, int type, int col, int[] data, int dx, int[] glyph, int gx);
    }

    /** Writes bytes for one input into data at dx; size is the space available. */
    @FunctionalInterface
    public interface ClipBitsFn {
        /**
         * The noop version writes data[dx] only when size is nonzero, so a zero-size call touches
         * nothing.
         */
        boolean get(GlyphContext ctx, Object font, int src, byte[] data, int dx, int size);
    }

    /** Reads bytes and writes the resulting value to data[defaultIndex]. */
    @FunctionalInterface
    public interface ClipBytesFn {
        /**
         * The default passes this call straight to the parent; byte values are not rescaled.
         */
        boolean get(GlyphContext ctx, Object font, byte[] bytes, int packed, int dx, int[] data, int defaultIndex);
    }

    /** Draws one entry through a {@link Canvas}. */
    @FunctionalInterface
    public interface DrawFn {
        /**
         * In the default drawer, renderer and drawerContext are wrapped in a ScaledTarget, and the
         * parent draws through the shared scaleDrawer instead.
         */
        boolean draw(GlyphContext ctx, Object font, int flags, Canvas renderer, Object drawerContext);
    }

    /**
     * Paints one entry through an {@link OperationTable}.
     */
    @FunctionalInterface
    public interface PaintFn {
        /**
         * The default painter brackets the parent's paint with pushTransform and popTransform on
         * the given table.
         */
        boolean paint(GlyphContext ctx, Object font, int flags, OperationTable table, Object drawerContext,
                      int translate, int scale);
    }

    /** Single callback that {@link #setSimpleGlyph} installs for both fillRows and copyRows. */
    @FunctionalInterface
    public interface SimpleFn {
        /**
         * For fillRows, d0 is always 0 and buf and d1 are the data and dst arguments; for
         * copyRows, d0 is src and buf and d1 are dst and dstOffset.
         */
        boolean apply(GlyphContext ctx, Object font, int count, int d0, int[] buf, int d1);
    }

    @FunctionalInterface
    public interface SimpleDrawFn {
        /**
         * Returns nothing; setSimpleDrawer wraps it so the installed DrawFn always reports true.
         */
        void draw(GlyphContext ctx, Object font, int flags, Canvas renderer, Object drawerContext);
    }

    @FunctionalInterface
    public interface SimplePaintFn {
        /**
         * setSimplePainter wraps it the same way, so the installed PaintFn always reports true.
         */
        void paint(GlyphContext ctx, Object font, int flags, OperationTable table, Object drawerContext, int translate, int scale);
    }

    // -- Instance fields

    SpanCheckFn spanCheck;
    /**
     * Each slot is also reachable by index through getSlot, and copyFrom copies all of them, so a
     * new slot must be added to the constants, getSlot, copyFrom and the static initializer.
     */
    SpanCheckFn rowCheck;
    FillRowsFn fillRows;
    FillRunsFn fillRuns;
    CopyRowsFn copyRows;
    AdvanceFn advanceX;
    AdvanceFn advanceY;
    GlyphFn glyphPlace;
    GlyphFn glyphRow;
    BitmapCopyFn bitmapCopy;
    BitmapCopyFn bitmapCopyAlt;
    BlendRowsFn blendRows;
    BlendRowsFn blendRowsAlt;
    MeasureFn measureX;
    MeasureFn measureY;
    ClipRowsFn clipRows;
    ClipRectFn clipRect;
    ClipBitsFn clipBits;
    ClipBytesFn clipBytes;
    DrawFn drawer;
    PaintFn painter;
    /**
     * Set by lock() or by the static initializer and never cleared in this class; every setter
     * returns early while it is true.
     */
    private boolean locked;

    /**
     * Instances come only from copy() and from the two static tables, so every table starts with
     * all slots filled.
     */
    private FontFuncs() {}

    /**
     * Reads a slot by its SLOT_ constant; for example, getSlot(5) returns advanceX and getSlot(21)
     * throws.
     */
    Object getSlot(int i) {
        switch (i) {
            case SLOT_SPAN_CHECK: return spanCheck;
            case SLOT_ROW_CHECK: return rowCheck;
            case SLOT_FILL_ROWS: return fillRows;
            case SLOT_FILL_RUNS: return fillRuns;
            case SLOT_COPY_ROWS: return copyRows;
            case SLOT_ADVANCE_X: return advanceX;
            case SLOT_ADVANCE_Y: return advanceY;
            case SLOT_GLYPH_PLACE: return glyphPlace;
            case SLOT_GLYPH_ROW: return glyphRow;
            case SLOT_BITMAP_COPY: return bitmapCopy;
            case SLOT_BITMAP_COPY_ALT: return bitmapCopyAlt;
            case SLOT_BLEND_ROWS: return blendRows;
            case SLOT_BLEND_ROWS_ALT: return blendRowsAlt;
            case SLOT_MEASURE_X: return measureX;
            case SLOT_MEASURE_Y: return measureY;
            case SLOT_CLIP_ROWS: return clipRows;
            case SLOT_CLIP_RECT: return clipRect;
            case SLOT_CLIP_BITS: return clipBits;
            case SLOT_CLIP_BYTES: return clipBytes;
            case SLOT_DRAWER: return drawer;
            case SLOT_PAINTER: return painter;
            default: throw new IllegalArgumentException("font funcs slot " + i);
        }
    }

    /**
     * Copies callback references only; locked is left at false, so a copy of the locked default
     * can still be changed.
     */
    private void copyFrom(FontFuncs other) {
        spanCheck = other.spanCheck; rowCheck = other.rowCheck;
        fillRows = other.fillRows; fillRuns = other.fillRuns; copyRows = other.copyRows;
        advanceX = other.advanceX; advanceY = other.advanceY;
        glyphPlace = other.glyphPlace; glyphRow = other.glyphRow;
        bitmapCopy = other.bitmapCopy; bitmapCopyAlt = other.bitmapCopyAlt;
        blendRows = other.blendRows; blendRowsAlt = other.blendRowsAlt;
        measureX = other.measureX; measureY = other.measureY;
        clipRows = other.clipRows; clipRect = other.clipRect;
        clipBits = other.clipBits; clipBytes = other.clipBytes;
        drawer = other.drawer; painter = other.painter;
    }

    // -- Noop defaults

    private static final SpanCheckFn noopSpanCheck = (ctx, font, data) -> {
        // Clears the span data and reports false; the row-check variant below behaves the same
        // way.
        GlyphContext.clearSpanData(data); return false;
    };
    private static final SpanCheckFn noopRowCheck = (ctx, font, data) -> {
        GlyphContext.clearSpanData(data); return false;
    };
    private static final FillRowsFn noopFillRows = (ctx, font, count, data, dst) -> {
        data[dst] = 0; return false;
    };
    private static final CopyRowsFn noopCopyRows = (ctx, font, count, src, dst, dstOffset) -> {
        dst[dstOffset] = 0; return false;
    };
    private static final AdvanceFn noopAdvanceX = (ctx, font, run) -> ctx.xScale;
    /**
     * Negated, so with ctx.yScale at 1000 the vertical advance is -1000.
     */
    private static final AdvanceFn noopAdvanceY = (ctx, font, run) -> -ctx.yScale;
    private static final BitmapCopyFn noopBitmapCopy = (ctx, font, row, out, outPos, cache, cachePos) -> {
        // Unlike the other noop callbacks, this one reports success after writing two zeros; the
        // alt variant below writes nothing and reports false.
        out[outPos] = 0; cache[cachePos] = 0; return true;
    };
    private static final BitmapCopyFn noopBitmapCopyAlt =
            (ctx, font, row, out, outPos, cache, cachePos) -> false;
    private static final MeasureFn noopMeasureX = (ctx, font, col, span) -> 0;
    private static final MeasureFn noopMeasureY = (ctx, font, col, span) -> 0;
    private static final ClipRowsFn noopClipRows = (ctx, font, row, data) -> {
        GlyphContext.clearClipRowsData(data); return false;
    };
    private static final ClipRectFn noopClipRect = (ctx, font, type, col, data, dx, glyph, gx) -> {
        data[dx] = 0; glyph[gx] = 0; return false;
    };
    private static final ClipBitsFn noopClipBits = (ctx, font, src, data, dx, size) -> {
        // A size of 0 means there is no room, so data[dx] is written only when size is nonzero.
        if (size != 0) data[dx] = 0; return false;
    };
    private static final ClipBytesFn noopClipBytes = (ctx, font, bytes, packed, dx, data, defaultIndex) -> {
        data[defaultIndex] = 0; return false;
    };
    private static final DrawFn noopDrawer = (ctx, font, count, renderer, drawerContext) -> false;
    private static final PaintFn noopPainter =
            (ctx, font, flags, table, drawerContext, translate, scale) -> false;

    // -- Real defaults

    private static final SpanCheckFn fillSpanCheck = (ctx, font, data) -> {
        // Calls the parent with false as the last argument, and rescales the three values on Y
        // only when the parent reports success, so on failure data keeps whatever the parent left
        // in it.
        boolean changed = ctx.parent.spanCheck(data, false);
        if (changed) {
            data[0] = ctx.scaleFromParentY(data[0]);
            data[1] = ctx.scaleFromParentY(data[1]);
            data[2] = ctx.scaleFromParentY(data[2]);
        }
        return changed;
    };

    /**
     * Same as fillSpanCheck, but the three values are rescaled on X.
     */
    private static final SpanCheckFn fillRowCheck = (ctx, font, data) -> {
        boolean changed = ctx.parent.rowCheck(data, false);
        if (changed) {
            data[0] = ctx.scaleFromParentX(data[0]);
            data[1] = ctx.scaleFromParentX(data[1]);
            data[2] = ctx.scaleFromParentX(data[2]);
        }
        return changed;
    };

    /**
     * When the context has a fillRuns callback, the lookup runs as a run of one with stride 0, and
     * a processed count other than 0 means success; otherwise the parent's fillRow is used, with
     * no rescaling.
     */
    private static final FillRowsFn fillRowsImpl = (ctx, font, count, data, dst) -> {
        if (ctx.hasFillRunsFn()) {
            return ctx.fillRuns(1, new int[]{count}, 0, 0, data, dst, 0) != 0;
        }
        return ctx.parent.fillRow(count, data, dst, 0);
    };

    /**
     * Looks up each entry through the context's fillRow and stops at the first failure; for
     * example, with count 3 and a failure on the second entry it returns 1. Without a fillRows
     * callback, the whole run goes to the parent.
     */
    private static final FillRunsFn fillRunsImpl =
            (ctx, font, count, data, dst, limit, ops, opsPos, opsStride) -> {
                if (ctx.hasFillRowsFn()) {
                    for (int i = 0; i < count; i++) {
                        if (!ctx.fillRow(data[dst], ops, opsPos, 0)) return i;
                        dst += limit; opsPos += opsStride;
                    }
                    return count;
                }
                return ctx.parent.fillRuns(count, data, dst, limit, ops, opsPos, opsStride);
            };

    /**
     * Pure pass-through with a trailing 0; copied values are not rescaled.
     */
    private static final CopyRowsFn copyRowsImpl = (ctx, font, count, src, dst, dstOffset) -> {
        return ctx.parent.copyRows(count, src, dst, dstOffset, 0);
    };

    /**
     * Prefers a one-entry glyphPlace call that writes into a fresh one-element array; otherwise it
     * takes the parent's advance and rescales it on X.
     */
    private static final AdvanceFn advanceXImpl = (ctx, font, run) -> {
        if (ctx.hasGlyphPlaceFn()) {
            int[] result = new int[1];
            ctx.glyphPlace(1, new int[]{run}, 0, 0, result, 0, 0, false);
            return result[0];
        }
        return ctx.scaleFromParentX(ctx.parent.advanceX(run, false));
    };

    /**
     * Y counterpart of advanceXImpl, using glyphRow and scaleFromParentY.
     */
    private static final AdvanceFn advanceYImpl = (ctx, font, run) -> {
        if (ctx.hasGlyphRowFn()) {
            int[] result = new int[1];
            ctx.glyphRow(1, new int[]{run}, 0, 0, result, 0, 0, false);
            return result[0];
        }
        return ctx.scaleFromParentY(ctx.parent.advanceY(run, false));
    };

    /**
     * With an advanceX callback, each input is mapped one at a time. Otherwise the parent fills
     * the whole batch, and a second pass rescales every output in place; that pass starts from the
     * original opsPos, because the parent branch has not moved it.
     */
    private static final GlyphFn glyphPlaceImpl = (ctx, font, count, data, dst, limit, ops, opsPos, opsStride) -> {
        if (ctx.hasAdvanceXFn()) {
            for (int i = 0; i < count; i++) {
                ops[opsPos] = ctx.advanceX(data[dst], false);
                dst += limit; opsPos += opsStride;
            }
            return;
        }
        ctx.parent.glyphPlace(count, data, dst, limit, ops, opsPos, opsStride, false);
        for (int i = 0; i < count; i++) { ops[opsPos] = ctx.scaleFromParentX(ops[opsPos]); opsPos += opsStride; }
    };

    /**
     * Y counterpart of glyphPlaceImpl, using advanceY and scaleFromParentY.
     */
    private static final GlyphFn glyphRowImpl = (ctx, font, count, data, dst, limit, ops, opsPos, opsStride) -> {
        if (ctx.hasAdvanceYFn()) {
            for (int i = 0; i < count; i++) {
                ops[opsPos] = ctx.advanceY(data[dst], false);
                dst += limit; opsPos += opsStride;
            }
            return;
        }
        ctx.parent.glyphRow(count, data, dst, limit, ops, opsPos, opsStride, false);
        for (int i = 0; i < count; i++) { ops[opsPos] = ctx.scaleFromParentY(ops[opsPos]); opsPos += opsStride; }
    };

    /**
     * Prefers a one-entry blendRows call with all strides 0; otherwise it asks the parent, passing
     * true, and rescales the written pair as a position only on success.
     */
    private static final BitmapCopyFn bitmapCopyImpl =
            (ctx, font, row, out, outPos, cache, cachePos) -> {
                if (ctx.hasBlendRowsFn()) {
                    return ctx.blendRows(1, new int[]{row}, 0, 0, out, outPos, 0, cache, cachePos, 0, false);
                }
                boolean changed = ctx.parent.bitmapCopy(row, out, outPos, cache, cachePos, true);
                if (changed) ctx.scaleFromParentPosition(out, outPos, cache, cachePos);
                return changed;
            };

    /**
     * Same routing as bitmapCopyImpl, through the alt blend and copy callbacks.
     */
    private static final BitmapCopyFn bitmapCopyAltImpl =
            (ctx, font, row, out, outPos, cache, cachePos) -> {
                if (ctx.hasBlendRowsAltFn()) {
                    return ctx.blendRowsAlt(1, new int[]{row}, 0, 0, out, outPos, 0, cache, cachePos, 0, false);
                }
                boolean changed = ctx.parent.bitmapCopyAlt(row, out, outPos, cache, cachePos, true);
                if (changed) ctx.scaleFromParentPosition(out, outPos, cache, cachePos);
                return changed;
            };

    /**
     * The per-entry path does not stop on failure: every entry is tried, and the result is true
     * only if all of them succeeded. In the parent path, every output pair is rescaled, but only
     * when the parent reports success.
     */
    private static final BlendRowsFn blendRowsImpl =
            (ctx, font, col, buf0, p0, s0, buf1, p1, s1, buf2, p2, s2) -> {
                if (ctx.hasBitmapCopyFn()) {
                    boolean all = true;
                    for (int i = 0; i < col; i++) {
                        boolean ok = ctx.bitmapCopy(buf0[p0], buf1, p1, buf2, p2, false);
                        all &= ok; p0 += s0; p1 += s1; p2 += s2;
                    }
                    return all;
                }
                boolean changed = ctx.parent.blendRows(col, buf0, p0, s0, buf1, p1, s1, buf2, p2, s2, true);
                if (changed) {
                    for (int i = 0; i < col; i++) {
                        ctx.scaleFromParentPosition(buf1, p1, buf2, p2); p1 += s1; p2 += s2;
                    }
                }
                return changed;
            };

    /**
     * Alt counterpart of blendRowsImpl, with the same rule that every entry is tried.
     */
    private static final BlendRowsFn blendRowsAltImpl =
            (ctx, font, col, buf0, p0, s0, buf1, p1, s1, buf2, p2, s2) -> {
                if (ctx.hasBitmapCopyAltFn()) {
                    boolean all = true;
                    for (int i = 0; i < col; i++) {
                        boolean ok = ctx.bitmapCopyAlt(buf0[p0], buf1, p1, buf2, p2, false);
                        all &= ok; p0 += s0; p1 += s1; p2 += s2;
                    }
                    return all;
                }
                boolean changed = ctx.parent.blendRowsAlt(col, buf0, p0, s0, buf1, p1, s1, buf2, p2, s2, true);
                if (changed) {
                    for (int i = 0; i < col; i++) {
                        ctx.scaleFromParentPosition(buf1, p1, buf2, p2); p1 += s1; p2 += s2;
                    }
                }
                return changed;
            };

    /**
     * Only the returned value is rescaled; col and span reach the parent unchanged.
     */
    private static final MeasureFn measureXImpl = (ctx, font, col, span) ->
            ctx.scaleFromParentX(ctx.parent.measureX(col, span));
    private static final MeasureFn measureYImpl = (ctx, font, col, span) ->
            ctx.scaleFromParentY(ctx.parent.measureY(col, span));

    /**
     * The order matters to callers: data[0] and data[1] are rescaled as a position, and data[2]
     * and data[3] as a distance.
     */
    private static final ClipRowsFn clipRowsImpl = (ctx, font, row, data) -> {
        boolean changed = ctx.parent.clipRows(row, data, false);
        if (changed) {
            ctx.scaleFromParentPosition(data, 0, data, 1);
            ctx.scaleFromParentDistance(data, 2, data, 3);
        }
        return changed;
    };

    /**
     * The pair in data[dx] and glyph[gx] is rescaled as one position, and only when the parent
     * reports success.
     */
    private static final ClipRectFn clipRectImpl =
            (ctx, font, type, col, data, dx, glyph, gx) -> {
                boolean changed = ctx.parent.clipRect(type, col, data, dx, glyph, gx, false);
                if (changed) ctx.scaleFromParentPosition(data, dx, glyph, gx);
                return changed;
            };

    /**
     * Byte output is passed through untouched; no scale applies.
     */
    private static final ClipBitsFn clipBitsImpl = (ctx, font, src, data, dx, size) ->
            ctx.parent.clipBits(src, data, dx, size);

    private static final ClipBytesFn clipBytesImpl =
            (ctx, font, bytes, packed, dx, data, defaultIndex) ->
                    ctx.parent.clipBytes(bytes, packed, dx, data, defaultIndex);

    // -- Drawer fns

    static final class ScaledTarget {
        /**
         * Carries the real canvas, its own target object and the X and Y ratios; paintScaled
         * builds one per call and passes it as the data argument of scaleDrawer's callbacks.
         */
        final Canvas canvas; final Object target; final float scaleX, scaleY;
        ScaledTarget(Canvas canvas, Object target, float scaleX, float scaleY) {
            this.canvas = canvas; this.target = target;
            this.scaleX = scaleX; this.scaleY = scaleY;
        }
    }

    // Forwards every path callback to the wrapped canvas with coordinates scaled.
    private static final Canvas scaleDrawer = buildScaleDrawer();

    /**
     * Builds a single Canvas whose callbacks multiply every coordinate pair by the ScaledTarget
     * ratios before forwarding to the wrapped canvas; all draw calls share it, and per-call state
     * travels in the data argument.
     */
    private static Canvas buildScaleDrawer() {
        Canvas renderer = Canvas.create();
        Canvas.setMoveToFn(renderer, (Canvas.MoveToFn) (ctx, data, point, sx, sy) -> {
            ScaledTarget target = (ScaledTarget) data;
            target.canvas.moveTo(target.target, point,
                    target.scaleX * sx, target.scaleY * sy);
        });
        Canvas.setLineToFn(renderer, (Canvas.LineToFn) (ctx, data, point, sx, sy) -> {
            ScaledTarget target = (ScaledTarget) data;
            point.x *= target.scaleX; point.y *= target.scaleY;
            target.canvas.lineTo(target.target, point,
                    target.scaleX * sx, target.scaleY * sy);
        });
        Canvas.setQuadToFn(renderer, (ctx, data, point, sx, sy, cx, cy) -> {
            ScaledTarget target = (ScaledTarget) data;
            point.x *= target.scaleX; point.y *= target.scaleY;
            target.canvas.quadTo(target.target, point,
                    target.scaleX * sx, target.scaleY * sy,
                    target.scaleX * cx, target.scaleY * cy);
        });
        Canvas.setCubicToFn(renderer, (ctx, data, point, sx, sy, cx, cy, ex, ey) -> {
            ScaledTarget target = (ScaledTarget) data;
            point.x *= target.scaleX; point.y *= target.scaleY;
            target.canvas.cubicTo(target.target, point,
                    target.scaleX * sx, target.scaleY * sy,
                    target.scaleX * cx, target.scaleY * cy,
                    target.scaleX * ex, target.scaleY * ey);
        });
        Canvas.setCloseFn(renderer, (ctx, data, f) -> {
            ScaledTarget target = (ScaledTarget) data;
            target.canvas.close(target.target, f);
        });
        // Locked before it is stored in the shared static field.
        Canvas.lock(renderer);
        return renderer;
    }

    /**
     * The ratios are ctx scale over parent scale; for example, xScale 2048 over a parent xScale of
     * 1024 gives 2.0. A parent scale of 0 gives a ratio of 0 instead of an infinite or NaN float.
     * The count argument is passed to the parent's draw unchanged.
     */
    private static final DrawFn paintScaled = (ctx, font, count, renderer, drawerContext) -> {
        ScaledTarget target = new ScaledTarget(renderer, drawerContext,
                ctx.parent.xScale != 0 ? (float) ctx.xScale / ctx.parent.xScale : 0f,
                ctx.parent.yScale != 0 ? (float) ctx.yScale / ctx.parent.yScale : 0f);
        return ctx.parent.draw(count, scaleDrawer, target, false);
    };

    private static final PaintFn scaleDrawerImpl =
            (ctx, font, flags, table, drawerContext, translate, scale) -> {
                // The six values are X ratio, 0, 0, Y ratio, 0, 0: a pure scale with no shear or
                // translation, using the same zero guard as paintScaled.
                table.pushTransform(drawerContext,
                        ctx.parent.xScale != 0 ? (float) ctx.xScale / ctx.parent.xScale : 0f, 0f, 0f,
                        ctx.parent.yScale != 0 ? (float) ctx.yScale / ctx.parent.yScale : 0f, 0f, 0f);
                boolean changed = ctx.parent.paint(flags, table, drawerContext, translate, scale, true);
                // Pops the transform pushed above before returning the parent's result, so the
                // table's transform stack is back where it started.
                table.popTransform(drawerContext);
                return changed;
            };

    /**
     * The static initializer below fills both tables; the lambdas it uses are declared earlier in
     * the file, so static initialization order guarantees they are already non-null.
     */
    private static final FontFuncs defaultInstance = new FontFuncs();
    static final FontFuncs noop = new FontFuncs();

    static {
        defaultInstance.spanCheck = fillSpanCheck;
        defaultInstance.rowCheck = fillRowCheck;
        defaultInstance.fillRows = fillRowsImpl;
        defaultInstance.fillRuns = fillRunsImpl;
        defaultInstance.copyRows = copyRowsImpl;
        defaultInstance.advanceX = advanceXImpl;
        defaultInstance.advanceY = advanceYImpl;
        defaultInstance.glyphPlace = glyphPlaceImpl;
        defaultInstance.glyphRow = glyphRowImpl;
        defaultInstance.bitmapCopy = bitmapCopyImpl;
        defaultInstance.bitmapCopyAlt = bitmapCopyAltImpl;
        defaultInstance.blendRows = blendRowsImpl;
        defaultInstance.blendRowsAlt = blendRowsAltImpl;
        defaultInstance.measureX = measureXImpl;
        defaultInstance.measureY = measureYImpl;
        defaultInstance.clipRows = clipRowsImpl;
        defaultInstance.clipRect = clipRectImpl;
        defaultInstance.clipBits = clipBitsImpl;
        defaultInstance.clipBytes = clipBytesImpl;
        defaultInstance.drawer = paintScaled;
        defaultInstance.painter = scaleDrawerImpl;
        // Locked here, so every setter call on getDefault() is ignored.
        defaultInstance.locked = true;

        noop.spanCheck = noopSpanCheck;
        noop.rowCheck = noopRowCheck;
        noop.fillRows = noopFillRows;
        // The noop table keeps the real fillRuns, glyphPlace, glyphRow, blendRows and
        // blendRowsAlt; these reach the context's sibling callbacks or the parent instead of
        // writing zeros.
        noop.fillRuns = fillRunsImpl;
        noop.copyRows = noopCopyRows;
        noop.advanceX = noopAdvanceX;
        noop.advanceY = noopAdvanceY;
        noop.glyphPlace = glyphPlaceImpl;
        noop.glyphRow = glyphRowImpl;
        noop.bitmapCopy = noopBitmapCopy;
        noop.bitmapCopyAlt = noopBitmapCopyAlt;
        noop.blendRows = blendRowsImpl;
        noop.blendRowsAlt = blendRowsAltImpl;
        noop.measureX = noopMeasureX;
        noop.measureY = noopMeasureY;
        noop.clipRows = noopClipRows;
        noop.clipRect = noopClipRect;
        noop.clipBits = noopClipBits;
        noop.clipBytes = noopClipBytes;
        noop.drawer = noopDrawer;
        noop.painter = noopPainter;
        noop.locked = true;
    }

    // -- Public API

    static Object getSlotValue(int i) { return defaultInstance.getSlot(i); }

    /**
     * Always seeded from the default table, never from noop, and returned unlocked.
     */
    public static FontFuncs copy() {
        FontFuncs result = new FontFuncs();
        result.copyFrom(defaultInstance);
        return result;
    }

    /**
     * Returns the shared locked instance; setters ignore it, so to customise callbacks, start from
     * copy().
     */
    public static FontFuncs getDefault() { return defaultInstance; }

    /**
     * Idempotent; nothing in this class unlocks a table.
     */
    public static void lock(FontFuncs font) {
        if (font.locked) return;
        font.locked = true;
    }

    public static boolean isLocked(FontFuncs font) { return font.locked; }

    /**
     * Every setter follows this pattern: a locked table is left as it is, and null restores the
     * default-table callback for that slot, never the noop one.
     */
    public static void setSpanCheck(FontFuncs font, SpanCheckFn v) {
        if (font.locked) return;
        font.spanCheck = v != null ? v : fillSpanCheck;
    }

    public static void setRowCheck(FontFuncs font, SpanCheckFn v) {
        if (font.locked) return;
        font.rowCheck = v != null ? v : fillRowCheck;
    }

    public static void setFillRows(FontFuncs font, FillRowsFn v) {
        if (font.locked) return;
        font.fillRows = v != null ? v : fillRowsImpl;
    }

    public static void setFillRuns(FontFuncs font, FillRunsFn v) {
        if (font.locked) return;
        font.fillRuns = v != null ? v : fillRunsImpl;
    }

    public static void setCopyRows(FontFuncs font, CopyRowsFn v) {
        if (font.locked) return;
        font.copyRows = v != null ? v : copyRowsImpl;
    }

    public static void setAdvanceX(FontFuncs font, AdvanceFn v) {
        if (font.locked) return;
        font.advanceX = v != null ? v : advanceXImpl;
    }

    public static void setAdvanceY(FontFuncs font, AdvanceFn v) {
        if (font.locked) return;
        font.advanceY = v != null ? v : advanceYImpl;
    }

    public static void setGlyphPlace(FontFuncs font, GlyphFn v) {
        if (font.locked) return;
        font.glyphPlace = v != null ? v : glyphPlaceImpl;
    }

    public static void setGlyphRow(FontFuncs font, GlyphFn v) {
        if (font.locked) return;
        font.glyphRow = v != null ? v : glyphRowImpl;
    }

    public static void setBitmapCopy(FontFuncs font, BitmapCopyFn v) {
        if (font.locked) return;
        font.bitmapCopy = v != null ? v : bitmapCopyImpl;
    }

    public static void setBitmapCopyAlt(FontFuncs font, BitmapCopyFn v) {
        if (font.locked) return;
        font.bitmapCopyAlt = v != null ? v : bitmapCopyAltImpl;
    }

    public static void setBlendRows(FontFuncs font, BlendRowsFn v) {
        if (font.locked) return;
        font.blendRows = v != null ? v : blendRowsImpl;
    }

    public static void setBlendRowsAlt(FontFuncs font, BlendRowsFn v) {
        if (font.locked) return;
        font.blendRowsAlt = v != null ? v : blendRowsAltImpl;
    }

    public static void setMeasureX(FontFuncs font, MeasureFn v) {
        if (font.locked) return;
        font.measureX = v != null ? v : measureXImpl;
    }

    public static void setMeasureY(FontFuncs font, MeasureFn v) {
        if (font.locked) return;
        font.measureY = v != null ? v : measureYImpl;
    }

    public static void setClipRows(FontFuncs font, ClipRowsFn v) {
        if (font.locked) return;
        font.clipRows = v != null ? v : clipRowsImpl;
    }

    public static void setClipRect(FontFuncs font, ClipRectFn v) {
        if (font.locked) return;
        font.clipRect = v != null ? v : clipRectImpl;
    }

    public static void setClipBits(FontFuncs font, ClipBitsFn v) {
        if (font.locked) return;
        font.clipBits = v != null ? v : clipBitsImpl;
    }

    public static void setClipBytes(FontFuncs font, ClipBytesFn v) {
        if (font.locked) return;
        font.clipBytes = v != null ? v : clipBytesImpl;
    }

    public static void setDrawer(FontFuncs font, DrawFn v) {
        if (font.locked) return;
        // Passing null here restores paintScaled, the same callback the default table uses for the
        // drawer slot.
        font.drawer = v != null ? v : paintScaled;
    }

    public static void setPainter(FontFuncs font, PaintFn v) {
        if (font.locked) return;
        font.painter = v != null ? v : scaleDrawerImpl;
    }

    /**
     * Installs two adapters that share fn; each setter checks the lock again, so on a locked table
     * neither slot changes.
     */
    public static void setSimpleGlyph(FontFuncs font, SimpleFn fn) {
        if (font.locked) return;
        setFillRows(font, (ctx, f, count, data, dst) ->
                fn.apply(ctx, f, count, 0, data, dst));
        setCopyRows(font, (ctx, f, count, src, dst, dstOffset) ->
                fn.apply(ctx, f, count, src, dst, dstOffset));
    }

    /**
     * Whatever fn does, the installed drawer reports true, so callers can't detect a failed draw.
     */
    public static void setSimpleDrawer(FontFuncs font, SimpleDrawFn fn) {
        if (font.locked) return;
        setDrawer(font, (ctx, f, count, renderer, drawerContext) -> {
            fn.draw(ctx, f, count, renderer, drawerContext);
            return true;
        });
    }

    /**
     * Has exactly the same effect as setSimpleDrawer: both install into the drawer slot.
     */
    public static void setSimpleDrawerAlt(FontFuncs font, SimpleDrawFn fn) {
        setSimpleDrawer(font, fn);
    }

    /**
     * Like setSimpleDrawer, but for the painter slot; the installed PaintFn always reports true.
     */
    public static void setSimplePainter(FontFuncs font, SimplePaintFn fn) {
        if (font.locked) return;
        setPainter(font, (ctx, f, flags, table, drawerContext, translate, scale) -> {
            fn.paint(ctx, f, flags, table, drawerContext, translate, scale);
            return true;
        });
    }
}
