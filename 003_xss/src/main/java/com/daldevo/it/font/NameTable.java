/*
 * Reads a face's 'name' table through HarfBuzz: the list of name entries with their languages,
 * and the text of one name in UTF-16, where a null language lets HarfBuzz pick the entry
 * (English first). LWJGL's binding refuses a null language, so that call goes through the
 * function's address.
 */
package com.daldevo.it.font;

import org.lwjgl.system.JNI;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.harfbuzz.hb_ot_name_entry_t;

import static org.lwjgl.util.harfbuzz.HarfBuzz.getLibrary;
import static org.lwjgl.util.harfbuzz.OpenType.hb_ot_name_list_names;

/**
 * The 'name' table.
 */
public final class NameTable {

    private static final long GET_UTF16 = getLibrary().getFunctionAddress("hb_ot_name_get_utf16");

    private NameTable() {
    }

    /** The name entries; count[0] receives their number. */
    public static NameEntry[] listNames(HbFace source, int[] count) {
        hb_ot_name_entry_t.Buffer entries = hb_ot_name_list_names(source.face);
        int total = entries == null ? 0 : entries.remaining();
        NameEntry[] result = new NameEntry[total];
        for (int i = 0; i < total; i++) {
            hb_ot_name_entry_t entry = entries.get(i);
            result[i] = new NameEntry(entry.name_id(), HbLanguage.of(entry.language()));
        }
        count[0] = total;
        return result;
    }

    /**
     * Writes the name's UTF-16 text into buffer, at most size[0] - 1 chars and a terminating zero,
     * sets size[0] to the number of chars written and returns the full length of the name, which
     * is 0 when the face has no such name.
     */
    public static int getName(HbFace source, int nameId, HbLanguage language, int[] size, char[] buffer) {
        int room = Math.min(size[0], buffer.length);
        long sizeAddress = MemoryUtil.nmemAlloc(4);
        long text = MemoryUtil.nmemAlloc(2L * Math.max(room, 1));
        try {
            MemoryUtil.memPutInt(sizeAddress, room);
            int length = JNI.invokePPPPI(source.face, nameId, HbLanguage.pointer(language), sizeAddress,
                    room == 0 ? MemoryUtil.NULL : text, GET_UTF16);
            int written = MemoryUtil.memGetInt(sizeAddress);
            for (int i = 0; i < written; i++) {
                buffer[i] = (char) MemoryUtil.memGetShort(text + 2L * i);
            }
            size[0] = written;
            return length;
        } finally {
            MemoryUtil.nmemFree(sizeAddress);
            MemoryUtil.nmemFree(text);
        }
    }
}
