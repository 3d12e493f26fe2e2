package com.daldevo.it.pdf;

import java.util.Locale;

/**
 * Name-based helpers for PDF font names.
 */
public final class FontNames {

    /** True when the name's weight suffix is SemiBold or heavier or, without a
     *  recognised weight suffix, when the name contains "bold". */
    public static boolean isBoldName(String name) {
        String w = extractWeightName(name);
        if (w != null) {
            // Medium and lighter weights are not bold, even though the name contains no other
            // weight.
            return w.equals("SemiBold") || w.equals("Bold")
                    || w.equals("ExtraBold") || w.equals("Black");
        }
        // The fallback is a substring test, so any name containing "bold", such as "Boldface",
        // counts.
        return stripSubsetPrefix(name).toLowerCase(Locale.ROOT).contains("bold");
    }

    /** Italic test: the name without subset prefix contains "italic" or "oblique". */
    public static boolean isItalicName(String name) {
        String lower = stripSubsetPrefix(name).toLowerCase(Locale.ROOT);
        return lower.contains("italic") || lower.contains("oblique");
    }

    /** PDF subset prefix test: six uppercase letters + '+'. */
    public static boolean isSubsetName(String name) {
        // At least eight characters means the six-letter prefix, the '+' and at least one name
        // character; "ABCDEF+" alone is rejected.
        if (name == null || name.length() < 8 || name.charAt(6) != '+') {
            return false;
        }
        for (int i = 0; i < 6; i++) {
            char c = name.charAt(i);
            if (c < 'A' || c > 'Z') {
                return false;
            }
        }
        return true;
    }

    /** "ABCDEF+" prefix strip; names without the prefix pass through, null → "". */
    public static String stripSubsetPrefix(String name) {
        return isSubsetName(name) ? name.substring(7) : name == null ? "" : name;
    }

    /**
     * Family-name normalisation: strip the weight/style suffix after the first '-'
     * or ',', trim the known postscript trailers, then split camelCase.
     * "Times,Bold" and "Times-Roman" both collapse to "Times". All-caps names stay whole.
     */
    public static String toFamilyName(String name) {
        String n = stripSubsetPrefix(name).trim();
        int weightStyle = indexOfAny(n, "-,");
        // A separator at index 0 does not split: "-Foo" stays whole.
        String family = weightStyle > 0 ? n.substring(0, weightStyle) : n;
        /* PSMT is tried before MT and PS, so "TimesNewRomanPSMT" loses the whole trailer. */
        for (String trailer : new String[]{"PSMT", "MT", "PS"}) {
            // At least two characters must remain: "ABMT" becomes "AB", but "XMT" is kept.
            if (family.length() > trailer.length() + 1 && family.endsWith(trailer)) {
                family = family.substring(0, family.length() - trailer.length());
                break;
            }
        }
        // All-caps names such as "HELVETICA", and names without letters, get no spaces.
        if (family.equals(family.toUpperCase(Locale.ROOT))) {
            return family;
        }
        StringBuilder sb = new StringBuilder(family.length() + 4);
        for (int i = 0; i < family.length(); i++) {
            char c = family.charAt(i);
            // A space is inserted only between a lower- and an uppercase letter: "TimesNewRoman"
            // becomes "Times New Roman", while "ABCFont" is unchanged.
            if (i > 0 && Character.isUpperCase(c) && Character.isLowerCase(family.charAt(i - 1))) {
                sb.append(' ');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /* First match wins, so longer aliases must precede their prefixes
       ("extralight" before "light"). */
    private static final String[][] weightAliases = {
            {"extralight", "ExtraLight"}, {"ultralight", "ExtraLight"},
            {"semibold", "SemiBold"}, {"demibold", "SemiBold"},
            {"extrabold", "ExtraBold"}, {"ultrabold", "ExtraBold"},
            {"hairline", "Thin"}, {"thin", "Thin"},
            {"light", "Light"}, {"medium", "Medium"},
            {"black", "Black"}, {"heavy", "Black"},
            {"bold", "Bold"},
            {"regular", "Regular"}, {"book", "Regular"}, {"roman", "Regular"},
            {"normal", "Regular"},
    };

    /** The weight suffix after the family, as a canonical weight name, or null when
     *  no name suffix is present: "Roboto-Bold" → "Bold", "Times,BoldItalic" → "Bold". */
    public static String extractWeightName(String name) {
        String s = stripSubsetPrefix(name);
        int split = indexOfAny(s, "-,");
        // Without a '-' or ',' there is no suffix, even for "ArialBold"; isBoldName then falls
        // back to a substring test.
        if (split < 0) {
            return null;
        }
        String style = s.substring(split + 1).toLowerCase(Locale.ROOT);
        for (String[] alias : weightAliases) {
            // This is a containment test, so "BoldItalic" matches "bold", and "semibold" must be
            // checked before "bold".
            if (style.contains(alias[0])) {
                return alias[1];
            }
        }
        return null;
    }

    /** OS/2 weight class (100..900) → weight name, 'Regular' at 400. */
    public static String weightToName(int weight) {
        // Rounded to the nearest hundred and then clamped: 450 becomes 500 (Medium), 0 becomes 100
        // (Thin), and 950 becomes 1000, clamped to 900 (Black).
        int w = Math.max(100, Math.min(900, Math.round(weight / 100f) * 100));
        return switch (w) {
            case 100 -> "Thin";
            case 200 -> "ExtraLight";
            case 300 -> "Light";
            case 400 -> "Regular";
            case 500 -> "Medium";
            case 600 -> "SemiBold";
            case 700 -> "Bold";
            case 800 -> "ExtraBold";
            default -> "Black";
        };
    }

    /**
     * OS/2 usWeightClass (1..1000) from SFNT bytes, 0 when absent or unreadable.
     * Bounds are validated before every read, so malformed data yields 0
     * instead of throwing.
     */
    public static int readOs2Weight(byte[] sfnt) {
        // The 12-byte header holds the table count at offset 4.
        if (sfnt.length < 12) {
            return 0;
        }
        int numTables = readUShort(sfnt, 4);
        for (int i = 0; i < numTables; i++) {
            // Table records are 16 bytes each, starting at offset 12: the tag is in bytes 0 to 3
            // and the table offset in bytes 8 to 11.
            int rec = 12 + i * 16;
            if (rec + 16 > sfnt.length) {
                return 0;
            }
            if (sfnt[rec] == 'O' && sfnt[rec + 1] == 'S' && sfnt[rec + 2] == '/' && sfnt[rec + 3] == '2') {
                long offset = readUInt32(sfnt, rec + 8);
                // The offset is an unsigned 32-bit value, so it is compared as a long; the weight
                // is at bytes 4 and 5 of the OS/2 table.
                if (offset + 6 > (long) sfnt.length) {
                    return 0;
                }
                int weight = readUShort(sfnt, (int) offset + 4);
                return weight >= 1 && weight <= 1000 ? weight : 0;
            }
        }
        return 0;
    }

    private static int readUShort(byte[] data, int offset) {
        // Big-endian, as SFNT data is stored.
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    private static long readUInt32(byte[] data, int offset) {
        return ((long) readUShort(data, offset) << 16) | readUShort(data, offset + 2);
    }

    private static int indexOfAny(String s, String chars) {
        for (int i = 0; i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) >= 0) {
                return i;
            }
        }
        return -1;
    }
}
