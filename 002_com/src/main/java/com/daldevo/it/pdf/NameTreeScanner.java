package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Collects the object numbers of the root dictionary, its {@code Names}
 * dictionary and every node of one name tree. A reference-identity visited
 * set guards against cyclic {@code Kids}.
 */
public final class NameTreeScanner {

    /**
     * Object numbers are collected from the root, then its Names dictionary, then every node
     * reachable from the named tree through Kids.
     */
    private static final PdfKey NAMES = PdfKey.of("Names");
    private static final PdfKey KIDS = PdfKey.of("Kids");
    private static final PdfKey LIMITS = PdfKey.of("Limits");

    /**
     * Adds the root dictionary, the root's {@code Names} dictionary, every
     * node of the named tree and their {@code Names}/{@code Limits}/{@code Kids}
     * arrays (their indirect object numbers) to the set.
     */
    public static void collectNames(CoreDocument document, PdfKey treeName, Set<Integer> objectNumbers) {
        var root = document.getRootDictionary();
        if (root == null) {
            return;
        }
        addObjectNumber(root, objectNumbers);
        var names = root.getDictionary(NAMES);
        if (names == null) {
            return;
        }
        addObjectNumber(names, objectNumbers);
        var tree = names.getDictionary(treeName);
        if (tree == null) {
            return;
        }
        List<PdfDictionary> stack = new ArrayList<>();
        // Identity, not equals, decides whether a node was seen, so a Kids cycle back to the same
        // dictionary object ends the walk instead of looping forever.
        Set<PdfDictionary> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        stack.add(tree);
        while (!stack.isEmpty()) {
            // Taking from the end makes this a depth-first walk; the order does not change the
            // collected set.
            var node = stack.remove(stack.size() - 1);
            if (!seen.add(node)) {
                continue;
            }
            addObjectNumber(node, objectNumbers);
            addObjectNumber(node.getArray(NAMES), objectNumbers);
            addObjectNumber(node.getArray(LIMITS), objectNumbers);
            var kids = node.getArray(KIDS);
            addObjectNumber(kids, objectNumbers);
            for (int index = 0; kids != null && index < kids.size(); index++) {
                var kid = kids.getDictionary(index);
                // Null kids are skipped.
                if (kid != null) {
                    stack.add(kid);
                }
            }
        }
    }

    private static void addObjectNumber(PdfObject object, Set<Integer> objectNumbers) {
        // Zero is treated as having no indirect object number, since PDF object numbers start at
        // 1, so direct objects add nothing.
        if (object != null && object.getObjectNumber() != 0) {
            objectNumbers.add(object.getObjectNumber());
        }
    }
}
