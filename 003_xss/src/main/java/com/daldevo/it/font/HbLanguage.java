/*
 * A language as HarfBuzz interns it (an hb_language_t). HarfBuzz returns one pointer per
 * normalised BCP 47 tag, and this class keeps one Java object per pointer, so two handles for the
 * same language are the same object and can be compared by identity.
 */
package com.daldevo.it.font;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * An interned language handle.
 */
public final class HbLanguage {

    private static final ConcurrentMap<Long, HbLanguage> INTERNED = new ConcurrentHashMap<>();

    /** The native hb_language_t; HarfBuzz keeps it for the life of the process. */
    final long pointer;

    private HbLanguage(long pointer) {
        this.pointer = pointer;
    }

    /** The handle for a native language pointer, or null for the null (invalid) language. */
    static HbLanguage of(long pointer) {
        return pointer == 0 ? null : INTERNED.computeIfAbsent(pointer, HbLanguage::new);
    }

    /** The native pointer of a handle, with null standing for the invalid language. */
    static long pointer(HbLanguage language) {
        return language == null ? 0 : language.pointer;
    }
}
