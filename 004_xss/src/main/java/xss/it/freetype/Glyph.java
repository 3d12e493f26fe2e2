/*
 * A lightweight handle onto a FontFace's single glyph slot, valid only while the face's generation
 * equals the one captured at load. Every accessor goes through slot(), which throws
 * FontStateException once another load has run and otherwise returns the live slot. Outline calls
 * forward to Outlines, and decompose adapts FreeType-style callbacks to an OutlineSink. Rendering
 * installs the engine's LCD filter for LCD modes, renders into the slot and copies the bitmap
 * fields into a GlyphBitmap. embolden and render change the slot without bumping generation, so
 * other views of the same load see the change.
 */
package xss.it.freetype;

import com.daldevo.it.font.BBox;
import com.daldevo.it.font.Bitmap;
import com.daldevo.it.font.FontApi;
import com.daldevo.it.font.FtVector;
import com.daldevo.it.font.GlyphLoadContext;
import com.daldevo.it.font.LcdFiltering;
import com.daldevo.it.font.OutlineFuncs;
import com.daldevo.it.font.Outlines;
import com.daldevo.it.font.SlotMetrics;

/**
 * A view of the glyph currently held in a face's glyph slot, which dies with the
 * next load on that face (every call reading a superseded slot throws
 * {@link FontStateException}).
 */
public final class Glyph
{
    /**
     * The face whose slot this view reads; any later load on it increments its shared generation
     * field.
     */
    private final FontFace face;
    /**
     * The face's generation right after this view's load, compared on every access.
     */
    private final int generation;
    private final int index;

    Glyph(FontFace face, int generation, int index)
    {
        this.face = face;
        this.generation = generation;
        this.index = index;
    }

    private GlyphLoadContext slot()
    {
        // Example: loading glyph 5 sets generation to 1 and loading glyph 6 sets it to 2, so every
        // later call on the glyph 5 view sees 2 != 1 and throws.
        if (face.generation != generation)
        {
            throw new FontStateException("glyph " + index + " was superseded by a later load on its face");
        }
        // Returns the live slot, not a snapshot, so results reflect any embolden or render done
        // since the load.
        return face.faceRecord.glyph;
    }

    /** @return the glyph index this view loaded */
    public int index()
    {
        return index;
    }

    /** @return the face this glyph was loaded from */
    public FontFace face()
    {
        return face;
    }

    /** @return the metrics of the loaded glyph */
    public GlyphMetrics metrics()
    {
        // The slot's metrics are copied into an immutable record, so a later load cannot change
        // what the caller holds.
        SlotMetrics m = slot().metrics;
        return new GlyphMetrics(m.width, m.height, m.horiBearingX, m.horiBearingY,
                m.horiAdvance, m.vertBearingX, m.vertBearingY, m.vertAdvance);
    }

    /** @return the horizontal advance of this glyph */
    public int advanceX()
    {
        return slot().advance.x;
    }

    /** @return the vertical advance of this glyph */
    public int advanceY()
    {
        return slot().advance.y;
    }

    /** @return the linear, unhinted horizontal advance */
    public int linearHoriAdvance()
    {
        return slot().linearHoriAdvance;
    }

    /** @return whether the load produced a vector outline */
    public boolean hasOutline()
    {
        GlyphLoadContext ctx = slot();
        // A missing slot is reported as having no outline rather than failing.
        return ctx != null && ctx.outline != null;
    }

    /**
     * Streams the outline commands to {@code sink}.
     *
     * @param sink the receiver of the commands
     * @return whether the outline was decomposed ({@code false} when there is none)
     * @throws FontArgumentException when {@code sink} is {@code null}
     */
    public boolean decompose(OutlineSink sink)
    {
        if (sink == null)
        {
            // The sink is checked before slot(), so a null sink throws FontArgumentException even
            // on a superseded view.
            throw new FontArgumentException("sink is null");
        }
        GlyphLoadContext ctx = slot();
        if (ctx == null || ctx.outline == null)
        {
            return false;
        }
        // Each callback forwards the coordinates unchanged and returns 0, the code for continuing;
        // the method reports true only when Outlines.decompose itself returns 0.
        return Outlines.decompose(ctx.outline, new OutlineFuncs()
        {
            @Override
            public int moveTo(FtVector to, Object user)
            {
                sink.moveTo(to.x, to.y);
                return 0;
            }

            @Override
            public int lineTo(FtVector to, Object user)
            {
                sink.lineTo(to.x, to.y);
                return 0;
            }

            @Override
            public int conicTo(FtVector control, FtVector to, Object user)
            {
                sink.conicTo(control.x, control.y, to.x, to.y);
                return 0;
            }

            @Override
            public int cubicTo(FtVector control1, FtVector control2, FtVector to, Object user)
            {
                sink.cubicTo(control1.x, control1.y, control2.x, control2.y, to.x, to.y);
                return 0;
            }
        }, null) == 0;
    }

    /**
     * @param mode how the box is measured
     * @return the bounding box of the outline, or an empty box when there is no outline
     * @throws FontArgumentException on a {@code null mode}
     */
    public GlyphBox controlBox(BoxMode mode)
    {
        // mode is checked before slot(), so a null mode throws FontArgumentException even on a
        // superseded view.
        if (mode == null) {
            throw new FontArgumentException("mode is null");
        }
        GlyphLoadContext ctx = slot();
        if (ctx == null || ctx.outline == null)
        {
            // A glyph without an outline reports an all-zero box rather than an error.
            return new GlyphBox(0, 0, 0, 0);
        }
        BBox controlBox = new BBox();
        // ftMode tells Outlines how to measure the box; the filled BBox is then copied into an
        // immutable GlyphBox.
        Outlines.controlBox(ctx.outline, controlBox, mode.ftMode);
        return new GlyphBox(controlBox.xMin, controlBox.yMin, controlBox.xMax, controlBox.yMax);
    }

    /**
     * @param strength the emboldening strength
     * @return whether the outline was emboldened ({@code false} when there is none)
     */
    public boolean embolden(int strength)
    {
        GlyphLoadContext ctx = slot();
        if (ctx == null || ctx.outline == null)
        {
            return false;
        }
        // Modifies the slot's outline in place; the change lasts until the next load and shows in
        // later controlBox, decompose or render calls.
        return Outlines.embolden(ctx.outline, strength) == 0;
    }

    /**
     * Renders the loaded glyph to a bitmap.
     *
     * @param mode the render mode
     * @return the rendered bitmap
     * @throws FontArgumentException when {@code mode} is {@code null}
     * @throws FontException         when the glyph cannot be rendered
     */
    public GlyphBitmap render(RenderMode mode)
    {
        int[] code = new int[1];
        // The one-element array carries the render code out of renderInto so the exception can
        // report it.
        GlyphBitmap bitmap = renderInto(mode, code);
        if (bitmap == null)
        {
            throw new FontException(
                    "glyph " + index + " could not be rendered as " + mode, code[0], null);
        }
        return bitmap;
    }

    /**
     * Like {@link #render} but {@code null} when rendering fails.
     *
     * @param mode the render mode
     * @return the rendered bitmap, or {@code null} when rendering failed
     * @throws FontArgumentException when {@code mode} is {@code null}
     */
    public GlyphBitmap tryRender(RenderMode mode)
    {
        // The code array is thrown away, so a failed tryRender gives no reason, only null.
        return renderInto(mode, new int[1]);
    }

    private GlyphBitmap renderInto(RenderMode mode, int[] code)
    {
        // Checked before slot(), so a null mode is reported even on a superseded view.
        if (mode == null)
        {
            throw new FontArgumentException("mode is null");
        }
        GlyphLoadContext ctx = slot();
        try
        {
            // subpixel modes render through the engine's current LCD filter
            if (mode == RenderMode.LCD || mode == RenderMode.LCD_V)
            {
                // The filter is set on the engine's library at every LCD render, so a setLcdFilter
                // change applies to the next such render; other modes leave the library's filter
                // unchanged.
                LcdFiltering.setFilter(face.engine().library, face.engine().lcdFilter().ftFilter);
            }
            // Renders into the slot itself without bumping generation, so this view stays valid
            // afterwards.
            code[0] = FontApi.renderGlyph(ctx, mode.ftMode);
        }
        catch (FontException declared)
        {
            // A FontException from rendering keeps its type; only other runtime failures are
            // wrapped, with code 0.
            throw declared;
        }
        catch (RuntimeException failure)
        {
            throw new FontException("FreeType failed rendering glyph " + index, failure);
        }
        if (code[0] != 0)
        {
            // A nonzero code makes render throw and tryRender return null; the code is already
            // stored in code[0].
            return null;
        }
        Bitmap bitmap = ctx.bitmap;
        // A null pixel buffer becomes an empty array, so buffer() on the result never returns
        // null.
        byte[] buffer = bitmap.buffer != null ? bitmap.buffer : new byte[0];
        // The slot's buffer array is passed without copying, so the GlyphBitmap holds the same
        // array object as the slot's bitmap.
        return new GlyphBitmap(
                bitmap.width, bitmap.rows, bitmap.pitch, PixelMode.fromFt(bitmap.pixelMode),
                ctx.bitmapLeft, ctx.bitmapTop, buffer);
    }
}
