package com.daldevo.it.pdf;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * A number tree (for example a structure tree's /ParentTree): nodes with /Kids and /Limits
 * {@code [low high]}, leaves with /Nums {@code [key1 value1 key2 value2 ...]}.
 */
public final class NumberTree {
    private static final PdfKey NUMS_KEY = PdfKey.of("Nums");
    private static final PdfKey KIDS_KEY = PdfKey.of("Kids");
    private static final PdfKey LIMITS_KEY = PdfKey.of("Limits");
    /** Deepest node level that is read. */
    private static final int MAX_DEPTH = 32;

    private final PdfDictionary root;

    public NumberTree(PdfDictionary root) {
        this.root = root;
    }

    /** The value of {@code key} with references resolved, or null. */
    public PdfObject getObject(int key) {
        return find(root, key, 0, Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    private static PdfObject find(PdfDictionary node, int key, int depth, Set<PdfDictionary> seen) {
        if (node == null || depth > MAX_DEPTH || !seen.add(node)) {
            return null;
        }
        PdfArray limits = node.getArray(LIMITS_KEY);
        if (limits != null && limits.size() >= 2 && (key < limits.getInt(0) || key > limits.getInt(1))) {
            return null;
        }
        PdfArray nums = node.getArray(NUMS_KEY);
        if (nums != null) {
            for (int i = 0; i + 1 < nums.size(); i += 2) {
                if (nums.getInt(i) == key) {
                    return nums.getObject(i + 1);
                }
            }
        }
        PdfArray kids = node.getArray(KIDS_KEY);
        for (int i = 0; kids != null && i < kids.size(); i++) {
            PdfObject found = find(kids.getDictionary(i), key, depth + 1, seen);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
