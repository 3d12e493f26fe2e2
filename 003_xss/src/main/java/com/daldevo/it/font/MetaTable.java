/*
 * Reads entries of a face's 'meta' table through HarfBuzz; the two language entries hold
 * comma-separated script and language tags as text.
 */
package com.daldevo.it.font;

import static org.lwjgl.util.harfbuzz.OpenType.hb_ot_meta_reference_entry;

/**
 * The 'meta' table.
 */
public final class MetaTable {

    /** 'dlng': the languages the font was designed for. */
    public static final int DESIGN_LANGUAGES = 0x646C6E67;
    /** 'slng': the languages the font supports. */
    public static final int SUPPORTED_LANGUAGES = 0x736C6E67;

    private MetaTable() {
    }

    /** The entry's data; an absent entry gives an empty blob. */
    public static HbBlob referenceEntry(HbFace source, int tag) {
        return HbBlob.wrap(hb_ot_meta_reference_entry(source.face, tag));
    }
}
