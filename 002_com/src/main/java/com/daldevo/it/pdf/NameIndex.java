package com.daldevo.it.pdf;

import java.util.Locale;

/**
 * The standard 14 fonts: their names in a fixed order, the other names documents ask for them by,
 * and the font programs that stand in for them when a document does not embed one.
 *
 * <p>Positions 0 to 11 are Courier, Helvetica and Times, four styles each in the order regular,
 * bold, bold italic, italic; 12 is Symbol and 13 ZapfDingbats. The programs are the URW base 35
 * fonts (Debian package fonts-urw-base35), which carry the same metrics, taken from the system
 * fonts; a sans face with wide coverage (DejaVu Sans) serves every other request.</p>
 */
public final class NameIndex {

    private static final String[] NAMES = {
            "Courier", "Courier-Bold", "Courier-BoldOblique", "Courier-Oblique",
            "Helvetica", "Helvetica-Bold", "Helvetica-BoldOblique", "Helvetica-Oblique",
            "Times-Roman", "Times-Bold", "Times-BoldItalic", "Times-Italic",
            "Symbol", "ZapfDingbats"};

    /** Other names of the same fonts, each followed by its position. */
    private static final Object[] ALIASES = {
            "CourierNew", 0, "CourierNewPSMT", 0, "Courier,Bold", 1, "CourierNew,Bold", 1,
            "CourierNew-Bold", 1, "CourierNewPS-BoldMT", 1, "Courier,BoldItalic", 2,
            "CourierNew,BoldItalic", 2, "CourierNew-BoldItalic", 2, "CourierNewPS-BoldItalicMT", 2,
            "Courier,Italic", 3, "CourierNew,Italic", 3, "CourierNew-Italic", 3, "CourierNewPS-ItalicMT", 3,
            "Arial", 4, "ArialMT", 4, "Helvetica,Bold", 5, "Arial,Bold", 5, "Arial-Bold", 5,
            "Arial-BoldMT", 5, "Helvetica,BoldItalic", 6, "Arial,BoldItalic", 6, "Arial-BoldItalic", 6,
            "Arial-BoldItalicMT", 6, "Helvetica,Italic", 7, "Arial,Italic", 7, "Arial-Italic", 7,
            "Arial-ItalicMT", 7, "Times", 8, "TimesNewRoman", 8, "TimesNewRomanPSMT", 8,
            "Times,Bold", 9, "TimesNewRoman,Bold", 9, "TimesNewRoman-Bold", 9, "TimesNewRomanPS-BoldMT", 9,
            "Times,BoldItalic", 10, "TimesNewRoman,BoldItalic", 10, "TimesNewRoman-BoldItalic", 10,
            "TimesNewRomanPS-BoldItalicMT", 10, "Times,Italic", 11, "TimesNewRoman,Italic", 11,
            "TimesNewRoman-Italic", 11, "TimesNewRomanPS-ItalicMT", 11, "Symbol,Bold", 12,
            "Symbol,BoldItalic", 12, "Symbol,Italic", 12, "SymbolMT", 12, "Dingbats", 13};

    /** The registered names of the stand-in programs, by position. */
    private static final String[] PROGRAMS = {
            "Nimbus Mono PS", "Nimbus Mono PS Bold", "Nimbus Mono PS Bold Italic", "Nimbus Mono PS Italic",
            "Nimbus Sans", "Nimbus Sans Bold", "Nimbus Sans Bold Italic", "Nimbus Sans Italic",
            "Nimbus Roman", "Nimbus Roman Bold", "Nimbus Roman Bold Italic", "Nimbus Roman Italic",
            "Standard Symbols PS", "D050000L"};

    private static final String SANS_PROGRAM = "DejaVu Sans Book";

    private NameIndex() {
    }

    /** The position of a standard font name or one of its other names, ignoring case; -1 if none. */
    public static int indexOf(PdfKey name) {
        if (name == null) {
            return -1;
        }
        String wanted = new String(name.toBytes(), java.nio.charset.StandardCharsets.ISO_8859_1)
                .toLowerCase(Locale.ROOT);
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].toLowerCase(Locale.ROOT).equals(wanted)) {
                return i;
            }
        }
        for (int i = 0; i < ALIASES.length; i += 2) {
            if (((String) ALIASES[i]).toLowerCase(Locale.ROOT).equals(wanted)) {
                return (Integer) ALIASES[i + 1];
            }
        }
        return -1;
    }

    /** Same as {@link #indexOf}. */
    public static int lookupIndex(PdfKey name) {
        return indexOf(name);
    }

    /** True when the name is a standard font name or one of its other names. */
    public static boolean isBuiltIn(PdfKey name) {
        return indexOf(name) != -1;
    }

    /** The standard name at a position. */
    public static PdfKey nameAt(int index) {
        return PdfKey.of(NAMES[index]);
    }

    /** Same as {@link #nameAt}. */
    public static PdfKey keyAt(int index) {
        return nameAt(index);
    }

    /** Same as {@link #nameAt}. */
    public static PdfKey nameOf(int index) {
        return nameAt(index);
    }

    /** Symbol and ZapfDingbats. */
    public static boolean isSymbolic(int index) {
        return index == 12 || index == 13;
    }

    /** The four Courier fonts. */
    public static boolean isFixedWidth(int index) {
        return index >= 0 && index < 4;
    }

    /** The font program standing in for the font at a position; empty when the system lacks it. */
    public static byte[] dataAt(int index) {
        return load(PROGRAMS[index]);
    }

    public static byte[] sansData() {
        return load(SANS_PROGRAM);
    }

    /**
     * From the system font registry that {@link FontResolver} scans once per process; the sans face
     * stands in for a program that the registry's directories lack.
     */
    private static byte[] load(String name) {
        FontRegistry registry = FontResolver.defaultFont();
        byte[] data = registry.getTable(registry.loadFont(PdfKey.of(name)), 0);
        if (data == null) {
            data = registry.getTable(registry.loadFont(PdfKey.of(SANS_PROGRAM)), 0);
        }
        return data != null ? data : new byte[0];
    }
}
