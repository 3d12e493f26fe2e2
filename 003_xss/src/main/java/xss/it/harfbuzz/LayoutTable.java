/*
 * Names the two layout tables and stores each one's packed tag value, turned into a Tag on
 * request.
 */
package xss.it.harfbuzz;

/**
 * The two OpenType Layout tables: glyph substitution ({@code GSUB}) and
 * positioning ({@code GPOS}). Value is the table tag.
 */
public enum LayoutTable {

    /** The {@code GSUB} glyph substitution table. */
    SUBSTITUTION(1196643650),

    /** The {@code GPOS} glyph positioning table. */
    POSITIONING(1196445523);

    private final int tagValue;

    LayoutTable(int tagValue) {
        this.tagValue = tagValue;
    }

    /** This table's tag. */
    public Tag tag() {
        return Tag.of(tagValue);
    }

    /**
     * Raw int form of the tag for package code that needs it without building a Tag.
     */
    int tagValue() {
        return tagValue;
    }
}
