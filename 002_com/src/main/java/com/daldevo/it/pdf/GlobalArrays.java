package com.daldevo.it.pdf;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * The global arrays of regular expressions that the field keystroke helpers check entries
 * against: {@code RE_*_ENTRY} for text still being typed, {@code RE_*_COMMIT} for a value being
 * committed. A text is accepted when one pattern of the array matches all of it.
 */
public final class GlobalArrays {

    static final String[] RE_NUMBER_ENTRY_DOT_SEP = {"[+-]?\\d*,?\\d*,?\\d*,?\\d*\\.?\\d*", "[+-]?\\d*\\.?\\d*"};
    static final String[] RE_NUMBER_COMMIT_DOT_SEP = {
        "[+-]?\\d+(,\\d{3})*(\\.\\d*)?", "[+-]?\\.\\d+", "[+-]?\\d+\\.?\\d*"};
    static final String[] RE_NUMBER_ENTRY_COMMA_SEP = {"[+-]?\\d*\\.?\\d*\\.?\\d*\\.?\\d*,?\\d*", "[+-]?\\d*,?\\d*"};
    static final String[] RE_NUMBER_COMMIT_COMMA_SEP = {
        "[+-]?\\d+(\\.\\d{3})*(,\\d*)?", "[+-]?,\\d+", "[+-]?\\d+,?\\d*"};
    static final String[] RE_ZIP_ENTRY = {"\\d{0,5}"};
    static final String[] RE_ZIP_COMMIT = {"\\d{5}"};
    static final String[] RE_ZIP4_ENTRY = {"\\d{0,5}([.\\- ]?\\d{0,4})?"};
    static final String[] RE_ZIP4_COMMIT = {"\\d{5}[.\\- ]?\\d{4}"};
    static final String[] RE_PHONE_ENTRY = {
        "\\d{0,3}([.\\- ]?\\d{0,3})?([.\\- ]?\\d{0,4})?",
        "\\(\\d{0,3}(\\)[.\\- ]?\\d{0,3}([.\\- ]?\\d{0,4})?)?",
        "011[\\d.\\- ]*"};
    static final String[] RE_PHONE_COMMIT = {
        "\\d{3}[.\\- ]?\\d{4}",
        "\\d{3}[.\\- ]?\\d{3}[.\\- ]?\\d{4}",
        "\\(\\d{3}\\)[.\\- ]?\\d{3}[.\\- ]?\\d{4}",
        "011[\\d.\\- ]*"};
    static final String[] RE_SSN_ENTRY = {"\\d{0,3}([.\\- ]?\\d{0,2})?([.\\- ]?\\d{0,4})?"};
    static final String[] RE_SSN_COMMIT = {"\\d{3}[.\\- ]?\\d{2}[.\\- ]?\\d{4}"};

    private static final Map<String, String[]> ARRAYS = Map.ofEntries(
            Map.entry("RE_NUMBER_ENTRY_DOT_SEP", RE_NUMBER_ENTRY_DOT_SEP),
            Map.entry("RE_NUMBER_COMMIT_DOT_SEP", RE_NUMBER_COMMIT_DOT_SEP),
            Map.entry("RE_NUMBER_ENTRY_COMMA_SEP", RE_NUMBER_ENTRY_COMMA_SEP),
            Map.entry("RE_NUMBER_COMMIT_COMMA_SEP", RE_NUMBER_COMMIT_COMMA_SEP),
            Map.entry("RE_ZIP_ENTRY", RE_ZIP_ENTRY),
            Map.entry("RE_ZIP_COMMIT", RE_ZIP_COMMIT),
            Map.entry("RE_ZIP4_ENTRY", RE_ZIP4_ENTRY),
            Map.entry("RE_ZIP4_COMMIT", RE_ZIP4_COMMIT),
            Map.entry("RE_PHONE_ENTRY", RE_PHONE_ENTRY),
            Map.entry("RE_PHONE_COMMIT", RE_PHONE_COMMIT),
            Map.entry("RE_SSN_ENTRY", RE_SSN_ENTRY),
            Map.entry("RE_SSN_COMMIT", RE_SSN_COMMIT));

    private GlobalArrays() {
    }

    /** Defines each array as a global; every read makes a fresh array of the pattern strings. */
    public static void register(JsRuntime document) {
        ARRAYS.forEach((name, patterns) -> document.defineProperty(name, self -> {
            Object array = document.newArray();
            for (int i = 0; i < patterns.length; i++) {
                document.setElement(array, i, document.newString(patterns[i]));
            }
            return array;
        }));
    }

    /** Whether one of the patterns matches the whole of {@code text}. */
    static boolean matchesAny(String[] patterns, String text) {
        for (String pattern : patterns) {
            if (Pattern.matches(pattern, text)) {
                return true;
            }
        }
        return false;
    }
}
