/*
 * The outline of the glyph in a slot, the analog of FreeType's FT_Outline. It is the slot's own
 * outline inside FreeType, so Outlines work on it in place and a later render sees the change;
 * like the slot it is valid until the next load on its face.
 */
package com.daldevo.it.font;

public final class Outline {
    /** the FT_Outline inside the face's glyph slot */
    final long handle;

    Outline(long handle) {
        this.handle = handle;
    }
}
