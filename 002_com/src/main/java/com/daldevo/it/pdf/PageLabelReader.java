package com.daldevo.it.pdf;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * Reads page labels from the catalog's /PageLabels number tree: each range starts at a page index
 * and gives a prefix (/P), a numbering style (/S: D, R, r, A or a) and a first number (/St).
 */
public final class PageLabelReader {
    private static final PdfKey PAGE_LABELS_KEY = PdfKey.of("PageLabels");
    private static final PdfKey NUMS_KEY = PdfKey.of("Nums");
    private static final PdfKey KIDS_KEY = PdfKey.of("Kids");
    private static final PdfKey STYLE_KEY = PdfKey.of("S");
    private static final PdfKey PREFIX_KEY = PdfKey.of("P");
    private static final PdfKey START_KEY = PdfKey.of("St");

    private final PdfDictionary tree;
    private int bestStart;
    private PdfDictionary bestRange;

    public PageLabelReader(CoreDocument document) {
        PdfDictionary root = document.getRootDictionary();
        this.tree = root != null ? root.getDictionary(PAGE_LABELS_KEY) : null;
    }

    /** The label of the page at {@code index}; empty when the document has no labels for it. */
    public Optional<Chars> labelAt(int index) {
        bestStart = -1;
        bestRange = null;
        collect(tree, index, 0, Collections.newSetFromMap(new IdentityHashMap<>()));
        if (bestRange == null) {
            return Optional.empty();
        }
        int number = bestRange.getIntOr(START_KEY, 1) + index - bestStart;
        String style = new String(bestRange.getName(STYLE_KEY).toBytes(), StandardCharsets.ISO_8859_1);
        String numeral = switch (style) {
            case "D" -> Integer.toString(number);
            case "R" -> roman(number);
            case "r" -> roman(number).toLowerCase(Locale.ROOT);
            case "A" -> letters(number);
            case "a" -> letters(number).toLowerCase(Locale.ROOT);
            default -> "";
        };
        return Optional.of(Chars.ofString(bestRange.getString(PREFIX_KEY) + numeral));
    }

    /** Finds the range with the largest start not after {@code index}. */
    private void collect(PdfDictionary node, int index, int depth, Set<PdfDictionary> seen) {
        if (node == null || depth > 32 || !seen.add(node)) {
            return;
        }
        PdfArray nums = node.getArray(NUMS_KEY);
        for (int i = 0; nums != null && i + 1 < nums.size(); i += 2) {
            int start = nums.getInt(i);
            PdfObject range = nums.getObject(i + 1);
            if (start <= index && start > bestStart && range != null && range.isDictionary()) {
                bestStart = start;
                bestRange = range.asDictionary();
            }
        }
        PdfArray kids = node.getArray(KIDS_KEY);
        for (int i = 0; kids != null && i < kids.size(); i++) {
            collect(kids.getDictionary(i), index, depth + 1, seen);
        }
    }

    private static String roman(int number) {
        String[] symbols = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
        int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            for (; number >= values[i]; number -= values[i]) {
                out.append(symbols[i]);
            }
        }
        return out.toString();
    }

    /** A to Z, then AA to ZZ, then AAA and so on. */
    private static String letters(int number) {
        if (number < 1) {
            return "";
        }
        char letter = (char) ('A' + (number - 1) % 26);
        return String.valueOf(letter).repeat((number - 1) / 26 + 1);
    }
}
