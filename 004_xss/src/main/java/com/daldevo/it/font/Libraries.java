/*
 * Creates FreeType libraries (FT_Init_FreeType) and releases each one (FT_Done_FreeType) once it
 * is no longer reachable; every face keeps its library reachable, so a library outlives its faces.
 */
package com.daldevo.it.font;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.freetype.FreeType;
import xss.it.freetype.FontException;

import java.lang.ref.Cleaner;

public final class Libraries {
    static final Cleaner CLEANER = Cleaner.create();

    private Libraries() {
    }

    public static Library create() {
        long handle;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer out = stack.mallocPointer(1);
            int rc = FreeType.FT_Init_FreeType(out);
            if (rc != 0) {
                throw new FontException("FreeType could not start", rc, null);
            }
            handle = out.get(0);
        }
        Library library = new Library(handle);
        CLEANER.register(library, () -> FreeType.FT_Done_FreeType(handle));
        return library;
    }
}
