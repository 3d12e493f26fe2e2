/*
 * Operations on a slot's outline, handed on to FreeType: FT_Outline_Decompose (its callbacks
 * reach the OutlineFuncs of the running call through a per-thread slot, so one set of native
 * callbacks serves every call), FT_Outline_Get_CBox measured as FT_Glyph_Get_CBox's modes do
 * (0 unscaled, 1 grid-fitted, 2 truncated, 3 pixels), and FT_Outline_Embolden.
 */
package com.daldevo.it.font;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.freetype.FT_BBox;
import org.lwjgl.util.freetype.FT_Outline;
import org.lwjgl.util.freetype.FT_Outline_Funcs;
import org.lwjgl.util.freetype.FT_Vector;
import org.lwjgl.util.freetype.FreeType;

public final class Outlines {

    /** The receiver and user value of the decompose running on this thread. */
    private record Walk(OutlineFuncs funcs, Object user, Throwable[] failure) {
    }

    private static final ThreadLocal<Walk> WALK = new ThreadLocal<>();

    private static final FT_Outline_Funcs CALLBACKS = FT_Outline_Funcs.calloc().set(
            (to, user) -> call(walk -> walk.funcs.moveTo(vector(to), walk.user)),
            (to, user) -> call(walk -> walk.funcs.lineTo(vector(to), walk.user)),
            (control, to, user) -> call(walk -> walk.funcs.conicTo(vector(control), vector(to), walk.user)),
            (control1, control2, to, user) -> call(walk -> walk.funcs.cubicTo(vector(control1), vector(control2), vector(to), walk.user)),
            0, 0);

    private Outlines() {
    }

    /**
     * @return 0 when the whole outline was walked, else the first nonzero code of a callback or
     *         of FreeType; an exception thrown by a callback ends the walk and is rethrown
     */
    public static int decompose(Outline outline, OutlineFuncs funcs, Object user) {
        Walk outer = WALK.get();
        Walk walk = new Walk(funcs, user, new Throwable[1]);
        WALK.set(walk);
        int rc;
        try {
            rc = FreeType.FT_Outline_Decompose(FT_Outline.create(outline.handle), CALLBACKS, 0L);
        } finally {
            WALK.set(outer);
        }
        if (walk.failure[0] instanceof RuntimeException runtime) {
            throw runtime;
        }
        if (walk.failure[0] instanceof Error error) {
            throw error;
        }
        return rc;
    }

    public static void controlBox(Outline outline, BBox box, int mode) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FT_BBox cbox = FT_BBox.malloc(stack);
            FreeType.FT_Outline_Get_CBox(FT_Outline.create(outline.handle), cbox);
            box.xMin = (int) cbox.xMin();
            box.yMin = (int) cbox.yMin();
            box.xMax = (int) cbox.xMax();
            box.yMax = (int) cbox.yMax();
        }
        if (mode == FreeType.FT_GLYPH_BBOX_GRIDFIT || mode == FreeType.FT_GLYPH_BBOX_PIXELS) {
            box.xMin &= ~63;
            box.yMin &= ~63;
            box.xMax = box.xMax + 63 & ~63;
            box.yMax = box.yMax + 63 & ~63;
        }
        if (mode == FreeType.FT_GLYPH_BBOX_TRUNCATE || mode == FreeType.FT_GLYPH_BBOX_PIXELS) {
            box.xMin >>= 6;
            box.yMin >>= 6;
            box.xMax >>= 6;
            box.yMax >>= 6;
        }
    }

    public static int embolden(Outline outline, int strength) {
        return FreeType.FT_Outline_Embolden(FT_Outline.create(outline.handle), strength);
    }

    private interface Step {
        int run(Walk walk);
    }

    private static int call(Step step) {
        Walk walk = WALK.get();
        try {
            return step.run(walk);
        } catch (Throwable failure) {
            walk.failure[0] = failure;
            return -1;
        }
    }

    private static FtVector vector(long address) {
        FT_Vector source = FT_Vector.create(address);
        FtVector point = new FtVector();
        point.x = (int) source.x();
        point.y = (int) source.y();
        return point;
    }
}
