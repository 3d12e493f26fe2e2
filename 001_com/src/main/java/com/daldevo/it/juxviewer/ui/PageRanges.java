/*
 * Turns a typed page-range string into zero-based page indices with a hand-written scanner. parse
 * walks the text one term at a time, cutting atoms with atomEnd and skipBlanks and deciding
 * whether a dash joins two atoms. It then hands each term to addTerm, which expands keywords and
 * ranges and relies on page to resolve and bounds-check each position. Every error surfaces as
 * Invalid.
 */
package com.daldevo.it.juxviewer.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Parses a page-range description into a list of zero-based page indices, in the
 * order the terms give them (duplicates are kept).
 * <p>
 * Grammar: terms separated by commas, semicolons or whitespace. A term is a single
 * page number ({@code 7}) or a range ({@code 3-9}, either end optional — {@code -5}
 * is pages 1 to 5, {@code 8-} is page 8 to the end; a range running backwards
 * lists its pages backwards). Page positions also accept the keyword {@code last}
 * (synonyms {@code end}, {@code última}, {@code ultima}), and a term may be one of
 * the keywords {@code all}, {@code odd}, {@code even} (synonyms {@code todas},
 * {@code impares}, {@code pares}). Everything compares case-insensitively, and blank
 * input means every page.
 * <p>
 * Anything malformed throws {@link Invalid}.
 */
public final class PageRanges {
    private PageRanges() {
    }

    /**
     * The description is malformed; the message says what was wrong.
     */
    public static final class Invalid extends IllegalArgumentException {
        Invalid(String message) {
            super(message);
        }
    }

    /**
     * Parses {@code text} over a document of {@code pageCount} pages.
     *
     * @return zero-based page indices in term order
     * @throws Invalid when the description is malformed or names a page outside
     *                 {@code 1..pageCount}
     */
    public static List<Integer> parse(String text, int pageCount) {
        // Null is treated like blank input, so both return every page.
        String source = text == null ? "" : text;
        if (source.isBlank()) {
            return all(pageCount);
        }
        List<Integer> pages = new ArrayList<>();
        int to = source.length();
        int i = 0;
        boolean anyTerm = false;
        // Trace of "3-9, last" over 20 pages: first atom "3", then a dash, then second atom "9",
        // giving indices 2 to 8. The comma and space are skipped as separators, and "last" adds
        // index 19.
        while (i < to) {
            char c = source.charAt(i);
            if (separator(c)) {
                i++;
                continue;
            }
            anyTerm = true;
            // A term: one atom, or two atoms joined by '-'.
            int atomEnd = atomEnd(source, i, to);
            String first = source.substring(i, atomEnd);
            i = skipBlanks(source, atomEnd, to);
            boolean dash = i < to && source.charAt(i) == '-';
            // A dash set off by blanks from the atom before it and directly followed by a
            // term ("5 -3") starts a new open range rather than joining the two.
            if (dash && i > atomEnd && !first.isEmpty() && !endsTerm(source, i + 1, to)) {
                dash = false;
            }
            String second = null;
            if (dash) {
                i = skipBlanks(source, i + 1, to);
                int secondEnd = atomEnd(source, i, to);
                second = source.substring(i, secondEnd);
                i = secondEnd;
            } else {
                i = atomEnd;
            }
            // After a term only a separator or the end may follow. For example, "3.5" stops at '.'
            // and throws.
            if (i < to && !separator(source.charAt(i))) {
                throw new Invalid("Unexpected character '" + source.charAt(i) + "'");
            }
            if (first.isEmpty() && !dash) {
                throw new Invalid("Unexpected character '" + c + "'");
            }
            addTerm(pages, first, dash, second, pageCount);
        }
        // Reached only for input made solely of separators, such as ",;", because blank input
        // returned earlier.
        if (!anyTerm) {
            throw new Invalid("No pages given");
        }
        return pages;
    }

    /**
     * Every page of a document of {@code pageCount} pages, in order.
     */
    public static List<Integer> all(int pageCount) {
        List<Integer> pages = new ArrayList<>(pageCount);
        for (int i = 0; i < pageCount; i++) {
            pages.add(i);
        }
        return pages;
    }

    private static void addTerm(List<Integer> pages, String first, boolean dash, String second, int pageCount) {
        // Lowercasing with Locale.ROOT makes keyword matching independent of the default locale,
        // so "LAST" and "ÚLTIMA" still match.
        String word = first.toLowerCase(Locale.ROOT);
        if (!dash) {
            switch (word) {
                case "all", "todas" -> pages.addAll(all(pageCount));
                // Odd 1-based pages are the even zero-based indices: with 5 pages, "odd" adds 0,
                // 2, 4 and "even" adds 1, 3.
                case "odd", "impares" -> {
                    if (pageCount == 0) {
                        throw new Invalid("The document has no pages");
                    }
                    for (int p = 0; p < pageCount; p += 2) {
                        pages.add(p);
                    }
                }
                case "even", "pares" -> {
                    if (pageCount < 2) {
                        throw new Invalid("The document has no even pages");
                    }
                    for (int p = 1; p < pageCount; p += 2) {
                        pages.add(p);
                    }
                }
                // page returns a 1-based number, and subtracting 1 makes it zero-based.
                default -> pages.add(page(word, pageCount) - 1);
            }
            return;
        }
        // Checked before resolving the ends, so an open range such as "-" or "8-" on an empty
        // document throws instead of producing page 0.
        if (pageCount == 0) {
            throw new Invalid("The document has no pages");
        }
        // An empty end selects the document boundary, so "-" alone covers 1 to pageCount.
        int from = first.isEmpty() ? 1 : page(word, pageCount);
        int to = second.isEmpty() ? pageCount : page(second.toLowerCase(Locale.ROOT), pageCount);
        // Both ends are already inside 1..pageCount and the step moves toward to, so the loop
        // always reaches it. "9-3" adds indices 8 down to 2, and "4-4" adds just index 3.
        int step = from <= to ? 1 : -1;
        for (int p = from; ; p += step) {
            pages.add(p - 1);
            if (p == to) {
                return;
            }
        }
    }

    /**
     * A single page position: a 1-based number or the {@code last} keyword (or one of
     * its synonyms), bounds-checked against the document.
     */
    private static int page(String atom, int pageCount) {
        switch (atom) {
            case "last", "end", "última", "ultima" -> {
                if (pageCount == 0) {
                    throw new Invalid("The document has no pages");
                }
                return pageCount;
            }
            default -> {
            }
        }
        int number;
        try {
            // A number too large for an int, such as "99999999999", fails to parse and is reported
            // as not a page number rather than out of range.
            number = Integer.parseInt(atom);
        } catch (NumberFormatException e) {
            throw new Invalid("Not a page number: " + atom);
        }
        if (number < 1 || number > pageCount) {
            throw new Invalid("Page " + number + " is outside 1-" + pageCount);
        }
        return number;
    }

    private static boolean separator(char c) {
        return c == ',' || c == ';' || Character.isWhitespace(c);
    }

    /**
     * {@code true} when {@code i} is past the end or the character is a separator —
     * i.e. no term starts at {@code i}.
     */
    private static boolean endsTerm(String text, int i, int to) {
        return i >= to || separator(text.charAt(i));
    }

    private static int atomEnd(String text, int i, int to) {
        while (i < to && Character.isLetterOrDigit(text.charAt(i))) {
            i++;
        }
        return i;
    }

    private static int skipBlanks(String text, int i, int to) {
        while (i < to && Character.isWhitespace(text.charAt(i))) {
            i++;
        }
        return i;
    }
}
