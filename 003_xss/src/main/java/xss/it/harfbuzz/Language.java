/*
 * Wraps an engine language handle and builds one from a BCP 47 tag, an OpenType tag or the system
 * default. Equality and hashing both rest on the identity of the wrapped handle, so two Language
 * objects are equal only when they hold the same handle object. Handles reach the shaping classes
 * through the package-private handle(), while GlyphRun and FontName build instances through wrap.
 */
package xss.it.harfbuzz;

import com.daldevo.it.font.HbLanguage;
import com.daldevo.it.font.LanguageTags;
import com.daldevo.it.font.Unicode;

import java.nio.charset.StandardCharsets;

/**
 * A language applied while shaping, wrapping the engine's language handle.
 */
public final class Language {

    /**
     * The only state; it is never replaced after construction.
     */
    private final HbLanguage hbLanguage;

    private Language(HbLanguage hbLanguage) {
        this.hbLanguage = hbLanguage;
    }

    /** The language for a BCP 47 tag; a null or empty tag is rejected. */
    public static Language of(String bcp47) {
        // Also rejects a tag whose first char is NUL, so "\0en" fails here rather than being
        // passed to the engine.
        if (bcp47 == null || bcp47.isEmpty() || bcp47.charAt(0) == '\0') {
            throw new ShapingArgumentException("a language tag is required");
        }
        // The engine receives UTF-8 bytes together with an explicit length, so the Java string
        // needs no terminator.
        byte[] utf8 = bcp47.getBytes(StandardCharsets.UTF_8);
        return wrap(Unicode.languageFromBytes(utf8, utf8.length));
    }

    /** The process default language. */
    public static Language systemDefault() {
        return wrap(Unicode.systemLanguage());
    }

    /** The language for an OpenType language tag; null when the tag has no mapping. */
    public static Language fromOpenTypeTag(Tag tag) {
        if (tag == null) {
            throw new ShapingArgumentException("a tag is required");
        }
        HbLanguage h = LanguageTags.fromTag(tag.value());
        // A tag with no mapping returns null rather than throwing, so callers must check the
        // result.
        return h == null ? null : wrap(h);
    }

    /**
     * Package-private factory; it is not passed null by of or fromOpenTypeTag, but GlyphRun checks
     * for null itself before calling it.
     */
    static Language wrap(HbLanguage hbLanguage) {
        return new Language(hbLanguage);
    }

    HbLanguage handle() {
        return hbLanguage;
    }

    /** Whether this language matches the more specific {@code specific}. */
    public boolean matches(Language specific) {
        if (specific == null) {
            throw new ShapingArgumentException("a language is required");
        }
        // Argument order matters: this language is the more general side and specific the narrower
        // one.
        return Unicode.languagesMatch(hbLanguage, specific.hbLanguage);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Language that)) {
            return false;
        }
        // Reference comparison of handles, consistent with the identity hash below.
        return that.hbLanguage == hbLanguage;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(hbLanguage);
    }

    /** The tag text. */
    @Override
    public String toString() {
        return Unicode.languageName(hbLanguage);
    }
}
