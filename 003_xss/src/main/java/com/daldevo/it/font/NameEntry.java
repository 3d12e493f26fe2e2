/*
 * One entry of a face's name list: its name id and its language, which is null when HarfBuzz
 * could not map the record's language.
 */
package com.daldevo.it.font;

/**
 * A name table entry.
 */
public final class NameEntry {

    public final int nameId;
    public final HbLanguage language;

    NameEntry(int nameId, HbLanguage language) {
        this.nameId = nameId;
        this.language = language;
    }
}
