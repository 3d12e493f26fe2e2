/*
 * Maps OpenType language system tags to BCP 47 languages through HarfBuzz.
 */
package com.daldevo.it.font;

import static org.lwjgl.util.harfbuzz.OpenType.hb_ot_tag_to_language;

/**
 * OpenType language tags.
 */
public final class LanguageTags {

    private LanguageTags() {
    }

    /** The language of an OpenType language tag, or null for the default language tag. */
    public static HbLanguage fromTag(int tag) {
        return HbLanguage.of(hb_ot_tag_to_language(tag));
    }
}
