/*
 * Holds one table of 21 callbacks that a HbFont calls to get glyph and layout values, and
 * builds two shared, locked tables of them. In the default table, each callback either routes to a
 * sibling callback when the context reports one (nominalGlyph through nominalGlyphs, advanceX through
 * hAdvances, hOrigin through hOrigins, and the reverse), or asks ctx.parent and rescales the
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

    static final int SLOT_H_FONT_EXTENTS = 0, SLOT_V_FONT_EXTENTS = 1;
    static final int SLOT_NOMINAL_GLYPH = 2, SLOT_NOMINAL_GLYPHS = 3, SLOT_VARIATION_GLYPH = 4;
    static final int SLOT_ADVANCE_X = 5, SLOT_ADVANCE_Y = 6;
    static final int SLOT_H_ADVANCES = 7, SLOT_V_ADVANCES = 8;
    static final int SLOT_H_ORIGIN = 9, SLOT_V_ORIGIN = 10;
    static final int SLOT_H_ORIGINS = 11, SLOT_V_ORIGINS = 12;
    static final int SLOT_H_KERNING = 13, SLOT_V_KERNING = 14;
    static final int SLOT_GLYPH_EXTENTS = 15, SLOT_CONTOUR_POINT = 16;
    static final int SLOT_GLYPH_NAME = 17, SLOT_GLYPH_FROM_NAME = 18;
    static final int SLOT_DRAWER = 19, SLOT_PAINTER = 20;
    /**
     * Valid indices run from 0 to SLOT_COUNT - 1, which is 20; getSlot, and getSlotValue through
     * it, throw IllegalArgumentException for any other index.
     */
    static final int SLOT_COUNT = 21;

    // -- Function interfaces

    /** Fills data with values; returns whether they are available. */
    @FunctionalInterface
    public interface FontExtentsFn {
        /**
         * Both the hFontExtents and vFontExtents slots use this type; the default callbacks rescale
         * data[0], data[1] and data[2], so data needs at least three entries.
         */
        boolean get(HbFont ctx, Object userData, int[] data);
    }

    /** Looks up one code point and writes its glyph to data[dst]; returns whether it was found. */
    @FunctionalInterface
    public interface NominalGlyphFn {
        /**
         * Here codepoint is a single code point; the default wraps it in a

         * one-element array when it routes the call through nominalGlyphs.
         */
        boolean get(HbFont ctx, Object userData, int codepoint, int[] data, int dst);
    }

    /**
     * Writes the glyph for codepoint and selector into dst[dstOffset]; the noop version writes 0
     * there and returns false, and the default hands every argument to parent.variationGlyph
     * without rescaling.
     */
    @FunctionalInterface
    public interface VariationGlyphFn {
        boolean get(HbFont ctx, Object userData, int codepoint, int selector, int[] dst, int dstOffset);
    }

    /**
     * Looks up count code points, stopping at the first one that fails.
     * @return number of entries processed
     */
    @FunctionalInterface
    public interface NominalGlyphsFn {
        /**
         * Code points are read from codepoints starting at codepointPos and stepping by
         * codepointStride; glyphs go to glyphs starting at glyphPos and stepping by glyphStride.
         */
        int get(HbFont ctx, Object userData, int count, int[] codepoints, int codepointPos, int codepointStride, int[] glyphs, int glyphPos, int glyphStride);
    }

    @FunctionalInterface
    public interface AdvanceFn {
        /**
         * Maps one glyph to its advance; the noop table returns ctx.xScale for the X slot and
         * -ctx.yScale for the Y slot.
         */
        int get(HbFont ctx, Object userData, int glyph);
    }

    /** Maps count glyphs to advances, each side with its own offset and stride. */
    @FunctionalInterface
    public interface AdvancesFn {
        /**
         * count is the entry count; glyphs are read from glyphs at glyphPos, stepping by
         * glyphStride, and advances go to advances at advancePos, stepping by advanceStride, in the
         * same order as the arguments of HbFont.hAdvances and vAdvances.
         */
        void get(HbFont ctx, Object userData, int count, int[] glyphs, int glyphPos, int glyphStride, int[] advances, int advancePos, int advanceStride);
    }

    /** Writes a pair of values for one input; returns whether they are available. */
    @FunctionalInterface
    public interface OriginFn {
        /**
         * The pair is x[xIndex] and y[yIndex]; the defaults rescale the two together as
         * one position.
         */
        boolean get(HbFont ctx, Object userData, int glyph, int[] x, int xIndex, int[] y, int yIndex);
    }

    @FunctionalInterface
    public interface OriginsFn {
        /**
         * Batched form of OriginFn: count is the entry count, glyphs holds the inputs (p0, stride
         * s0), and x and y receive the pairs (p1, s1 and p2, s2).
         */
        boolean get(HbFont ctx, Object userData, int count, int[] glyphs, int p0, int s0, int[] x, int p1, int s1, int[] y, int p2, int s2);
    }

    /** Returns a value for a pair of inputs. */
    @FunctionalInterface
    public interface KerningFn {
        /**
         * The defaults pass both inputs to the parent and rescale only the returned value, on X or
         * on Y.
         */
        int get(HbFont ctx, Object userData, int first, int second);
    }

    @FunctionalInterface
    public interface GlyphExtentsFn {
        /**
         * data holds four values: the default rescales data[0] and data[1] as a position and
         * data[2] and data[3] as a distance.
         */
        boolean get(HbFont ctx, Object userData, int glyph, int[] data);
    }

    /** Writes the position of one contour point of a glyph; returns whether it is available. */
    @FunctionalInterface
    public interface ContourPointFn {
        /**
         * The pair goes to x[xIndex] and y[yIndex]; glyph and point are passed to the parent
         * unchanged.
         */
        boolean get(HbFont ctx, Object userData, int glyph, int point, int[] x, int xIndex, int[] y, int yIndex);
    }

    /** Writes the name of a glyph into name at offset; size is the space available. */
    @FunctionalInterface
    public interface GlyphNameFn {
        /**
         * The noop version writes name[offset] only when size is nonzero, so a zero-size call touches
         * nothing.
         */
        boolean get(HbFont ctx, Object userData, int glyph, byte[] name, int offset, int size);
    }

    /** Reads length bytes of name from start on and writes the glyph so named to out[index]. */
    @FunctionalInterface
    public interface GlyphFromNameFn {
        /**
         * The default passes this call straight to the parent; byte values are not rescaled.
         */
        boolean get(HbFont ctx, Object userData, byte[] name, int length, int start, int[] out, int index);
    }

    /** Draws one glyph through a {@link Canvas}. */
    @FunctionalInterface
    public interface DrawFn {
        /**
         * In the default drawer, renderer and drawerContext are wrapped in a ScaledTarget, and the
         * parent draws through the shared scaleDrawer instead.
         */
        boolean draw(HbFont ctx, Object userData, int glyph, Canvas renderer, Object drawerContext);
    }

    /**
     * Paints one glyph through an {@link OperationTable}.
     */
    @FunctionalInterface
    public interface PaintFn {
        /**
         * The default painter brackets the parent's paint with pushTransform and popTransform on
         * the given table.
         */
        boolean paint(HbFont ctx, Object userData, int glyph, OperationTable table, Object drawerContext,
                      int palette, int foreground);
    }

    /** Single callback that {@link #setSimpleGlyph} installs for both nominalGlyph and variationGlyph. */
    @FunctionalInterface
    public interface SimpleFn {
        /**
         * For nominalGlyph, selector is always 0 and out and outIndex are the data and dst arguments;
         * for variationGlyph, they are the selector, dst and dstOffset arguments.
         */
        boolean apply(HbFont ctx, Object userData, int codepoint, int selector, int[] out, int outIndex);
    }

    @FunctionalInterface
    public interface SimpleDrawFn {
        /**
         * Returns nothing; setSimpleDrawer wraps it so the installed DrawFn always reports true.
         */
        void draw(HbFont ctx, Object userData, int glyph, Canvas renderer, Object drawerContext);
    }

    @FunctionalInterface
    public interface SimplePaintFn {
        /**
         * setSimplePainter wraps it the same way, so the installed PaintFn always reports true.
         */
        void paint(HbFont ctx, Object userData, int glyph, OperationTable table, Object drawerContext, int palette, int foreground);
    }

    // -- Instance fields

    FontExtentsFn hFontExtents;
    /**
     * Each slot is also reachable by index through getSlot, and copyFrom copies all of them, so a
     * new slot must be added to the constants, getSlot, copyFrom and the static initializer.
     */
    FontExtentsFn vFontExtents;
    NominalGlyphFn nominalGlyph;
    NominalGlyphsFn nominalGlyphs;
    VariationGlyphFn variationGlyph;
    AdvanceFn advanceX;
    AdvanceFn advanceY;
    AdvancesFn hAdvances;
    AdvancesFn vAdvances;
    OriginFn hOrigin;
    OriginFn vOrigin;
    OriginsFn hOrigins;
    OriginsFn vOrigins;
    KerningFn hKerning;
    KerningFn vKerning;
    GlyphExtentsFn glyphExtents;
    ContourPointFn contourPoint;
    GlyphNameFn glyphName;
    GlyphFromNameFn glyphFromName;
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
            case SLOT_H_FONT_EXTENTS: return hFontExtents;
            case SLOT_V_FONT_EXTENTS: return vFontExtents;
            case SLOT_NOMINAL_GLYPH: return nominalGlyph;
            case SLOT_NOMINAL_GLYPHS: return nominalGlyphs;
            case SLOT_VARIATION_GLYPH: return variationGlyph;
            case SLOT_ADVANCE_X: return advanceX;
            case SLOT_ADVANCE_Y: return advanceY;
            case SLOT_H_ADVANCES: return hAdvances;
            case SLOT_V_ADVANCES: return vAdvances;
            case SLOT_H_ORIGIN: return hOrigin;
            case SLOT_V_ORIGIN: return vOrigin;
            case SLOT_H_ORIGINS: return hOrigins;
            case SLOT_V_ORIGINS: return vOrigins;
            case SLOT_H_KERNING: return hKerning;
            case SLOT_V_KERNING: return vKerning;
            case SLOT_GLYPH_EXTENTS: return glyphExtents;
            case SLOT_CONTOUR_POINT: return contourPoint;
            case SLOT_GLYPH_NAME: return glyphName;
            case SLOT_GLYPH_FROM_NAME: return glyphFromName;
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
        hFontExtents = other.hFontExtents; vFontExtents = other.vFontExtents;
        nominalGlyph = other.nominalGlyph; nominalGlyphs = other.nominalGlyphs; variationGlyph = other.variationGlyph;
        advanceX = other.advanceX; advanceY = other.advanceY;
        hAdvances = other.hAdvances; vAdvances = other.vAdvances;
        hOrigin = other.hOrigin; vOrigin = other.vOrigin;
        hOrigins = other.hOrigins; vOrigins = other.vOrigins;
        hKerning = other.hKerning; vKerning = other.vKerning;
        glyphExtents = other.glyphExtents; contourPoint = other.contourPoint;
        glyphName = other.glyphName; glyphFromName = other.glyphFromName;
        drawer = other.drawer; painter = other.painter;
    }

    // -- Noop defaults

    private static final FontExtentsFn noopHFontExtents = (ctx, userData, data) -> {
        // Clears the font extents and reports false; the vertical variant below behaves the same
        // way.
        HbFont.clearFontExtents(data); return false;
    };
    private static final FontExtentsFn noopVFontExtents = (ctx, userData, data) -> {
        HbFont.clearFontExtents(data); return false;
    };
    private static final NominalGlyphFn noopNominalGlyph = (ctx, userData, codepoint, data, dst) -> {
        data[dst] = 0; return false;
    };
    private static final VariationGlyphFn noopVariationGlyph = (ctx, userData, codepoint, selector, dst, dstOffset) -> {
        dst[dstOffset] = 0; return false;
    };
    private static final AdvanceFn noopAdvanceX = (ctx, userData, glyph) -> ctx.xScale;
    /**
     * Negated, so with ctx.yScale at 1000 the vertical advance is -1000.
     */
    private static final AdvanceFn noopAdvanceY = (ctx, userData, glyph) -> -ctx.yScale;
    private static final OriginFn noopHOrigin = (ctx, userData, glyph, x, xIndex, y, yIndex) -> {
        // Unlike the other noop callbacks, this one reports success after writing two zeros; the
        // vertical variant below writes nothing and reports false.
        x[xIndex] = 0; y[yIndex] = 0; return true;
    };
    private static final OriginFn noopVOrigin =
            (ctx, userData, glyph, x, xIndex, y, yIndex) -> false;
    private static final KerningFn noopHKerning = (ctx, userData, first, second) -> 0;
    private static final KerningFn noopVKerning = (ctx, userData, first, second) -> 0;
    private static final GlyphExtentsFn noopGlyphExtents = (ctx, userData, glyph, data) -> {
        HbFont.clearGlyphExtents(data); return false;
    };
    private static final ContourPointFn noopContourPoint = (ctx, userData, glyph, point, x, xIndex, y, yIndex) -> {
        x[xIndex] = 0; y[yIndex] = 0; return false;
    };
    private static final GlyphNameFn noopGlyphName = (ctx, userData, glyph, name, offset, size) -> {
        // A size of 0 means there is no room, so name[offset] is written only when size is nonzero.
        if (size != 0) name[offset] = 0; return false;
    };
    private static final GlyphFromNameFn noopGlyphFromName = (ctx, userData, name, length, start, out, index) -> {
        out[index] = 0; return false;
    };
    private static final DrawFn noopDrawer = (ctx, userData, glyph, renderer, drawerContext) -> false;
    private static final PaintFn noopPainter =
            (ctx, userData, glyph, table, drawerContext, palette, foreground) -> false;

    // -- Real defaults

    private static final FontExtentsFn hFontExtentsImpl = (ctx, userData, data) -> {
        // Calls the parent with false as the last argument, and rescales the three values on Y
        // only when the parent reports success, so on failure data keeps whatever the parent left
        // in it.
        boolean changed = ctx.parent.hFontExtents(data, false);
        if (changed) {
            data[0] = ctx.scaleFromParentY(data[0]);
            data[1] = ctx.scaleFromParentY(data[1]);
            data[2] = ctx.scaleFromParentY(data[2]);
        }
        return changed;
    };

    /**
     * Same as hFontExtentsImpl, but the three values are rescaled on X.
     */
    private static final FontExtentsFn vFontExtentsImpl = (ctx, userData, data) -> {
        boolean changed = ctx.parent.vFontExtents(data, false);
        if (changed) {
            data[0] = ctx.scaleFromParentX(data[0]);
            data[1] = ctx.scaleFromParentX(data[1]);
            data[2] = ctx.scaleFromParentX(data[2]);
        }
        return changed;
    };

    /**
     * When the context has a nominalGlyphs callback, the lookup runs as a run of one with stride 0, and
     * a processed count other than 0 means success; otherwise the parent's nominalGlyph is used, with
     * no rescaling.
     */
    private static final NominalGlyphFn nominalGlyphImpl = (ctx, userData, codepoint, data, dst) -> {
        if (ctx.hasNominalGlyphsFn()) {
            return ctx.nominalGlyphs(1, new int[]{codepoint}, 0, 0, data, dst, 0) != 0;
        }
        return ctx.parent.nominalGlyph(codepoint, data, dst, 0);
    };

    /**
     * Looks up each entry through the context's nominalGlyph and stops at the first failure; for
     * example, with count 3 and a failure on the second entry it returns 1. Without a nominalGlyph
     * callback, the whole run goes to the parent.
     */
    private static final NominalGlyphsFn nominalGlyphsImpl =
            (ctx, userData, count, codepoints, codepointPos, codepointStride, glyphs, glyphPos, glyphStride) -> {
                if (ctx.hasNominalGlyphFn()) {
                    for (int i = 0; i < count; i++) {
                        if (!ctx.nominalGlyph(codepoints[codepointPos], glyphs, glyphPos, 0)) return i;
                        codepointPos += codepointStride; glyphPos += glyphStride;
                    }
                    return count;
                }
                return ctx.parent.nominalGlyphs(count, codepoints, codepointPos, codepointStride, glyphs, glyphPos, glyphStride);
            };

    /**
     * Pure pass-through with a trailing 0; copied values are not rescaled.
     */
    private static final VariationGlyphFn variationGlyphImpl = (ctx, userData, codepoint, selector, dst, dstOffset) -> {
        return ctx.parent.variationGlyph(codepoint, selector, dst, dstOffset, 0);
    };

    /**
     * Prefers a one-entry hAdvances call that writes into a fresh one-element array; otherwise it
     * takes the parent's advance and rescales it on X.
     */
    private static final AdvanceFn advanceXImpl = (ctx, userData, glyph) -> {
        if (ctx.hasHAdvancesFn()) {
            int[] result = new int[1];
            ctx.hAdvances(1, new int[]{glyph}, 0, 0, result, 0, 0, false);
            return result[0];
        }
        return ctx.scaleFromParentX(ctx.parent.advanceX(glyph, false));
    };

    /**
     * Y counterpart of advanceXImpl, using vAdvances and scaleFromParentY.
     */
    private static final AdvanceFn advanceYImpl = (ctx, userData, glyph) -> {
        if (ctx.hasVAdvancesFn()) {
            int[] result = new int[1];
            ctx.vAdvances(1, new int[]{glyph}, 0, 0, result, 0, 0, false);
            return result[0];
        }
        return ctx.scaleFromParentY(ctx.parent.advanceY(glyph, false));
    };

    /**
     * With an advanceX callback, each input is mapped one at a time. Otherwise the parent fills
     * the whole batch, and a second pass rescales every output in place; that pass starts from the
     * original advancePos, because the parent branch has not moved it.
     */
    private static final AdvancesFn hAdvancesImpl = (ctx, userData, count, glyphs, glyphPos, glyphStride, advances, advancePos, advanceStride) -> {
        if (ctx.hasAdvanceXFn()) {
            for (int i = 0; i < count; i++) {
                advances[advancePos] = ctx.advanceX(glyphs[glyphPos], false);
                glyphPos += glyphStride; advancePos += advanceStride;
            }
            return;
        }
        ctx.parent.hAdvances(count, glyphs, glyphPos, glyphStride, advances, advancePos, advanceStride, false);
        for (int i = 0; i < count; i++) { advances[advancePos] = ctx.scaleFromParentX(advances[advancePos]); advancePos += advanceStride; }
    };

    /**
     * Y counterpart of hAdvancesImpl, using advanceY and scaleFromParentY.
     */
    private static final AdvancesFn vAdvancesImpl = (ctx, userData, count, glyphs, glyphPos, glyphStride, advances, advancePos, advanceStride) -> {
        if (ctx.hasAdvanceYFn()) {
            for (int i = 0; i < count; i++) {
                advances[advancePos] = ctx.advanceY(glyphs[glyphPos], false);
                glyphPos += glyphStride; advancePos += advanceStride;
            }
            return;
        }
        ctx.parent.vAdvances(count, glyphs, glyphPos, glyphStride, advances, advancePos, advanceStride, false);
        for (int i = 0; i < count; i++) { advances[advancePos] = ctx.scaleFromParentY(advances[advancePos]); advancePos += advanceStride; }
    };

    /**
     * Prefers a one-entry hOrigins call with all strides 0; otherwise it asks the parent, passing
     * true, and rescales the written pair as a position only on success.
     */
    private static final OriginFn hOriginImpl =
            (ctx, userData, glyph, x, xIndex, y, yIndex) -> {
                if (ctx.hasHOriginsFn()) {
                    return ctx.hOrigins(1, new int[]{glyph}, 0, 0, x, xIndex, 0, y, yIndex, 0, false);
                }
                boolean changed = ctx.parent.hOrigin(glyph, x, xIndex, y, yIndex, true);
                if (changed) ctx.scaleFromParentPosition(x, xIndex, y, yIndex);
                return changed;
            };

    /**
     * Same routing as hOriginImpl, through the vOrigins and vOrigin callbacks.
     */
    private static final OriginFn vOriginImpl =
            (ctx, userData, glyph, x, xIndex, y, yIndex) -> {
                if (ctx.hasVOriginsFn()) {
                    return ctx.vOrigins(1, new int[]{glyph}, 0, 0, x, xIndex, 0, y, yIndex, 0, false);
                }
                boolean changed = ctx.parent.vOrigin(glyph, x, xIndex, y, yIndex, true);
                if (changed) ctx.scaleFromParentPosition(x, xIndex, y, yIndex);
                return changed;
            };

    /**
     * The per-entry path does not stop on failure: every entry is tried, and the result is true
     * only if all of them succeeded. In the parent path, every output pair is rescaled, but only
     * when the parent reports success.
     */
    private static final OriginsFn hOriginsImpl =
            (ctx, userData, count, glyphs, p0, s0, x, p1, s1, y, p2, s2) -> {
                if (ctx.hasHOriginFn()) {
                    boolean all = true;
                    for (int i = 0; i < count; i++) {
                        boolean ok = ctx.hOrigin(glyphs[p0], x, p1, y, p2, false);
                        all &= ok; p0 += s0; p1 += s1; p2 += s2;
                    }
                    return all;
                }
                boolean changed = ctx.parent.hOrigins(count, glyphs, p0, s0, x, p1, s1, y, p2, s2, true);
                if (changed) {
                    for (int i = 0; i < count; i++) {
                        ctx.scaleFromParentPosition(x, p1, y, p2); p1 += s1; p2 += s2;
                    }
                }
                return changed;
            };

    /**
     * Vertical counterpart of hOriginsImpl, with the same rule that every entry is tried.
     */
    private static final OriginsFn vOriginsImpl =
            (ctx, userData, count, glyphs, p0, s0, x, p1, s1, y, p2, s2) -> {
                if (ctx.hasVOriginFn()) {
                    boolean all = true;
                    for (int i = 0; i < count; i++) {
                        boolean ok = ctx.vOrigin(glyphs[p0], x, p1, y, p2, false);
                        all &= ok; p0 += s0; p1 += s1; p2 += s2;
                    }
                    return all;
                }
                boolean changed = ctx.parent.vOrigins(count, glyphs, p0, s0, x, p1, s1, y, p2, s2, true);
                if (changed) {
                    for (int i = 0; i < count; i++) {
                        ctx.scaleFromParentPosition(x, p1, y, p2); p1 += s1; p2 += s2;
                    }
                }
                return changed;
            };

    /**
     * Only the returned value is rescaled; first and second reach the parent unchanged.
     */
    private static final KerningFn hKerningImpl = (ctx, userData, first, second) ->
            ctx.scaleFromParentX(ctx.parent.hKerning(first, second));
    private static final KerningFn vKerningImpl = (ctx, userData, first, second) ->
            ctx.scaleFromParentY(ctx.parent.vKerning(first, second));

    /**
     * The order matters to callers: data[0] and data[1] are rescaled as a position, and data[2]
     * and data[3] as a distance.
     */
    private static final GlyphExtentsFn glyphExtentsImpl = (ctx, userData, glyph, data) -> {
        boolean changed = ctx.parent.glyphExtents(glyph, data, false);
        if (changed) {
            ctx.scaleFromParentPosition(data, 0, data, 1);
            ctx.scaleFromParentDistance(data, 2, data, 3);
        }
        return changed;
    };

    /**
     * The pair in x[xIndex] and y[yIndex] is rescaled as one position, and only when the parent
     * reports success.
     */
    private static final ContourPointFn contourPointImpl =
            (ctx, userData, glyph, point, x, xIndex, y, yIndex) -> {
                boolean changed = ctx.parent.contourPoint(glyph, point, x, xIndex, y, yIndex, false);
                if (changed) ctx.scaleFromParentPosition(x, xIndex, y, yIndex);
                return changed;
            };

    /**
     * Byte output is passed through untouched; no scale applies.
     */
    private static final GlyphNameFn glyphNameImpl = (ctx, userData, glyph, name, offset, size) ->
            ctx.parent.glyphName(glyph, name, offset, size);

    private static final GlyphFromNameFn glyphFromNameImpl =
            (ctx, userData, name, length, start, out, index) ->
                    ctx.parent.glyphFromName(name, length, start, out, index);

    // -- Drawer fns

    static final class ScaledTarget {
        /**
         * Carries the real canvas, its own target object and the X and Y ratios; drawScaled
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
        Canvas.setMoveToFn(renderer, (ctx, data, point, sx, sy) -> {
            ScaledTarget target = (ScaledTarget) data;
            target.canvas.moveTo(target.target, point,
                    target.scaleX * sx, target.scaleY * sy);
        });
        Canvas.setLineToFn(renderer, (ctx, data, point, sx, sy) -> {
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
     * The glyph argument is passed to the parent's draw unchanged.
     */
    private static final DrawFn drawScaled = (ctx, userData, glyph, renderer, drawerContext) -> {
        ScaledTarget target = new ScaledTarget(renderer, drawerContext,
                ctx.parent.xScale != 0 ? (float) ctx.xScale / ctx.parent.xScale : 0f,
                ctx.parent.yScale != 0 ? (float) ctx.yScale / ctx.parent.yScale : 0f);
        return ctx.parent.draw(glyph, scaleDrawer, target, false);
    };

    private static final PaintFn paintScaled =
            (ctx, userData, glyph, table, drawerContext, palette, foreground) -> {
                // The six values are X ratio, 0, 0, Y ratio, 0, 0: a pure scale with no shear or
                // translation, using the same zero guard as drawScaled.
                table.pushTransform(drawerContext,
                        ctx.parent.xScale != 0 ? (float) ctx.xScale / ctx.parent.xScale : 0f, 0f, 0f,
                        ctx.parent.yScale != 0 ? (float) ctx.yScale / ctx.parent.yScale : 0f, 0f, 0f);
                boolean changed = ctx.parent.paint(glyph, table, drawerContext, palette, foreground, true);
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
        defaultInstance.hFontExtents = hFontExtentsImpl;
        defaultInstance.vFontExtents = vFontExtentsImpl;
        defaultInstance.nominalGlyph = nominalGlyphImpl;
        defaultInstance.nominalGlyphs = nominalGlyphsImpl;
        defaultInstance.variationGlyph = variationGlyphImpl;
        defaultInstance.advanceX = advanceXImpl;
        defaultInstance.advanceY = advanceYImpl;
        defaultInstance.hAdvances = hAdvancesImpl;
        defaultInstance.vAdvances = vAdvancesImpl;
        defaultInstance.hOrigin = hOriginImpl;
        defaultInstance.vOrigin = vOriginImpl;
        defaultInstance.hOrigins = hOriginsImpl;
        defaultInstance.vOrigins = vOriginsImpl;
        defaultInstance.hKerning = hKerningImpl;
        defaultInstance.vKerning = vKerningImpl;
        defaultInstance.glyphExtents = glyphExtentsImpl;
        defaultInstance.contourPoint = contourPointImpl;
        defaultInstance.glyphName = glyphNameImpl;
        defaultInstance.glyphFromName = glyphFromNameImpl;
        defaultInstance.drawer = drawScaled;
        defaultInstance.painter = paintScaled;
        // Locked here, so every setter call on getDefault() is ignored.
        defaultInstance.locked = true;

        noop.hFontExtents = noopHFontExtents;
        noop.vFontExtents = noopVFontExtents;
        noop.nominalGlyph = noopNominalGlyph;
        // The noop table keeps the real nominalGlyphs, hAdvances, vAdvances, hOrigins and
        // vOrigins; these reach the context's sibling callbacks or the parent instead of
        // writing zeros.
        noop.nominalGlyphs = nominalGlyphsImpl;
        noop.variationGlyph = noopVariationGlyph;
        noop.advanceX = noopAdvanceX;
        noop.advanceY = noopAdvanceY;
        noop.hAdvances = hAdvancesImpl;
        noop.vAdvances = vAdvancesImpl;
        noop.hOrigin = noopHOrigin;
        noop.vOrigin = noopVOrigin;
        noop.hOrigins = hOriginsImpl;
        noop.vOrigins = vOriginsImpl;
        noop.hKerning = noopHKerning;
        noop.vKerning = noopVKerning;
        noop.glyphExtents = noopGlyphExtents;
        noop.contourPoint = noopContourPoint;
        noop.glyphName = noopGlyphName;
        noop.glyphFromName = noopGlyphFromName;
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
    public static void lock(FontFuncs funcs) {
        if (funcs.locked) return;
        funcs.locked = true;
    }

    public static boolean isLocked(FontFuncs funcs) { return funcs.locked; }

    /**
     * Every setter follows this pattern: a locked table is left as it is, and null restores the
     * default-table callback for that slot, never the noop one.
     */
    public static void setHFontExtents(FontFuncs funcs, FontExtentsFn v) {
        if (funcs.locked) return;
        funcs.hFontExtents = v != null ? v : hFontExtentsImpl;
    }

    public static void setVFontExtents(FontFuncs funcs, FontExtentsFn v) {
        if (funcs.locked) return;
        funcs.vFontExtents = v != null ? v : vFontExtentsImpl;
    }

    public static void setNominalGlyph(FontFuncs funcs, NominalGlyphFn v) {
        if (funcs.locked) return;
        funcs.nominalGlyph = v != null ? v : nominalGlyphImpl;
    }

    public static void setNominalGlyphs(FontFuncs funcs, NominalGlyphsFn v) {
        if (funcs.locked) return;
        funcs.nominalGlyphs = v != null ? v : nominalGlyphsImpl;
    }

    public static void setVariationGlyph(FontFuncs funcs, VariationGlyphFn v) {
        if (funcs.locked) return;
        funcs.variationGlyph = v != null ? v : variationGlyphImpl;
    }

    public static void setAdvanceX(FontFuncs funcs, AdvanceFn v) {
        if (funcs.locked) return;
        funcs.advanceX = v != null ? v : advanceXImpl;
    }

    public static void setAdvanceY(FontFuncs funcs, AdvanceFn v) {
        if (funcs.locked) return;
        funcs.advanceY = v != null ? v : advanceYImpl;
    }

    public static void setHAdvances(FontFuncs funcs, AdvancesFn v) {
        if (funcs.locked) return;
        funcs.hAdvances = v != null ? v : hAdvancesImpl;
    }

    public static void setVAdvances(FontFuncs funcs, AdvancesFn v) {
        if (funcs.locked) return;
        funcs.vAdvances = v != null ? v : vAdvancesImpl;
    }

    public static void setHOrigin(FontFuncs funcs, OriginFn v) {
        if (funcs.locked) return;
        funcs.hOrigin = v != null ? v : hOriginImpl;
    }

    public static void setVOrigin(FontFuncs funcs, OriginFn v) {
        if (funcs.locked) return;
        funcs.vOrigin = v != null ? v : vOriginImpl;
    }

    public static void setHOrigins(FontFuncs funcs, OriginsFn v) {
        if (funcs.locked) return;
        funcs.hOrigins = v != null ? v : hOriginsImpl;
    }

    public static void setVOrigins(FontFuncs funcs, OriginsFn v) {
        if (funcs.locked) return;
        funcs.vOrigins = v != null ? v : vOriginsImpl;
    }

    public static void setHKerning(FontFuncs funcs, KerningFn v) {
        if (funcs.locked) return;
        funcs.hKerning = v != null ? v : hKerningImpl;
    }

    public static void setVKerning(FontFuncs funcs, KerningFn v) {
        if (funcs.locked) return;
        funcs.vKerning = v != null ? v : vKerningImpl;
    }

    public static void setGlyphExtents(FontFuncs funcs, GlyphExtentsFn v) {
        if (funcs.locked) return;
        funcs.glyphExtents = v != null ? v : glyphExtentsImpl;
    }

    public static void setContourPoint(FontFuncs funcs, ContourPointFn v) {
        if (funcs.locked) return;
        funcs.contourPoint = v != null ? v : contourPointImpl;
    }

    public static void setGlyphName(FontFuncs funcs, GlyphNameFn v) {
        if (funcs.locked) return;
        funcs.glyphName = v != null ? v : glyphNameImpl;
    }

    public static void setGlyphFromName(FontFuncs funcs, GlyphFromNameFn v) {
        if (funcs.locked) return;
        funcs.glyphFromName = v != null ? v : glyphFromNameImpl;
    }

    public static void setDrawer(FontFuncs funcs, DrawFn v) {
        if (funcs.locked) return;
        // Passing null here restores drawScaled, the same callback the default table uses for the
        // drawer slot.
        funcs.drawer = v != null ? v : drawScaled;
    }

    public static void setPainter(FontFuncs funcs, PaintFn v) {
        if (funcs.locked) return;
        funcs.painter = v != null ? v : paintScaled;
    }

    /**
     * Installs two adapters that share fn; each setter checks the lock again, so on a locked table
     * neither slot changes.
     */
    public static void setSimpleGlyph(FontFuncs funcs, SimpleFn fn) {
        if (funcs.locked) return;
        setNominalGlyph(funcs, (ctx, userData, codepoint, data, dst) ->
                fn.apply(ctx, userData, codepoint, 0, data, dst));
        setVariationGlyph(funcs, (ctx, userData, codepoint, selector, dst, dstOffset) ->
                fn.apply(ctx, userData, codepoint, selector, dst, dstOffset));

    }

    /**
     * Whatever fn does, the installed drawer reports true, so callers can't detect a failed draw.
     */
    public static void setSimpleDrawer(FontFuncs funcs, SimpleDrawFn fn) {
        if (funcs.locked) return;
        setDrawer(funcs, (ctx, userData, glyph, renderer, drawerContext) -> {
            fn.draw(ctx, userData, glyph, renderer, drawerContext);
            return true;
        });
    }

    /**
     * Has exactly the same effect as setSimpleDrawer: both install into the drawer slot.
     */
    public static void setSimpleDrawerAlt(FontFuncs funcs, SimpleDrawFn fn) {
        setSimpleDrawer(funcs, fn);
    }

    /**
     * Like setSimpleDrawer, but for the painter slot; the installed PaintFn always reports true.
     */
    public static void setSimplePainter(FontFuncs funcs, SimplePaintFn fn) {
        if (funcs.locked) return;
        setPainter(funcs, (ctx, userData, glyph, table, drawerContext, palette, foreground) -> {
            fn.paint(ctx, userData, glyph, table, drawerContext, palette, foreground);
            return true;
        });
    }
}
