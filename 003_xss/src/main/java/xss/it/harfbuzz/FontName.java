/*
 * Holds one record of a font's name table as an immutable value: a numeric ID, a Language and the
 * text, all set once by the package-private constructor and read back through accessors. The int
 * constants name the standard IDs, but nameId is never checked against them, so any int can be
 * held, including unlisted ones such as 15. Equality and hashing use all three fields, so two
 * records compare by content rather than by identity.
 */
package xss.it.harfbuzz;

/**
 * One entry of a font's {@code name} table: its identifier
 * ({@link #nameId()}), its {@link Language language}, and the text.
 * {@link #nameId()} is numeric; the named {@code int} constants held here
 * cover the well-known IDs.
 */
public final class FontName {
    public static final int COPYRIGHT = 0;
    public static final int FAMILY = 1;
    public static final int SUBFAMILY = 2;
    public static final int UNIQUE_ID = 3;
    public static final int FULL_NAME = 4;
    public static final int VERSION = 5;
    public static final int POSTSCRIPT_NAME = 6;
    public static final int TRADEMARK = 7;
    public static final int MANUFACTURER = 8;
    public static final int DESIGNER = 9;
    public static final int DESCRIPTION = 10;
    public static final int VENDOR_URL = 11;
    public static final int DESIGNER_URL = 12;
    public static final int LICENSE = 13;
    public static final int LICENSE_URL = 14;
    /**
     * The numbering jumps from 14 to 16 here; no constant exists for 15.
     */
    public static final int TYPOGRAPHIC_FAMILY = 16;
    public static final int TYPOGRAPHIC_SUBFAMILY = 17;
    public static final int MAC_FULL_NAME = 18;
    public static final int SAMPLE_TEXT = 19;
    public static final int CID_FINDFONT_NAME = 20;
    public static final int WWS_FAMILY = 21;
    public static final int WWS_SUBFAMILY = 22;
    public static final int LIGHT_BACKGROUND = 23;
    public static final int DARK_BACKGROUND = 24;
    public static final int VARIATIONS_POSTSCRIPT_PREFIX = 25;

    private final int nameId;
    private final Language language;
    private final String text;

    FontName(int nameId, Language language, String text) {
        this.nameId = nameId;
        this.language = language;
        this.text = text;
    }

    /** The name ID — one of the {@code int} constants in this class for the
     *  named ones. */
    public int nameId() {
        return nameId;
    }

    public Language language() {
        return language;
    }

    /** The name's value as text. */
    public String text() {
        return text;
    }

    @Override
    public boolean equals(Object other) {
        // Language equality compares engine handles by reference, so the same ID and text under
        // two distinct handle objects do not match.
        return other instanceof FontName that
                && this.nameId == that.nameId
                && this.language.equals(that.language)
                && this.text.equals(that.text);
    }

    @Override
    public int hashCode() {
        // Mixes the three fields with multiplier 31; e.g. nameId 1, language hash 7, text hash 100
        // gives (1*31+7)*31+100 = 1278.
        return (nameId * 31 + language.hashCode()) * 31 + text.hashCode();
    }

    @Override
    public String toString() {
        // Formats as id[language]=text, with the language part taken from Language.toString.
        return nameId + "[" + language + "]=" + text;
    }
}
