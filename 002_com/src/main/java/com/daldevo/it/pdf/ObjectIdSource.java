package com.daldevo.it.pdf;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Counts how many times every object number is referenced from the objects reachable
 * from the document root.
 *
 * <p>Result is a {@code Map<Integer, Integer>} indexed by object number. The root
 * dictionary's own number is counted once.</p>
 */
public  final class ObjectIdSource {

    /**
     * Returns a reference count index keyed by object number for every object
     * reachable from the document root.
     *
     * <ul>
     *   <li>Key: object number</li>
     *   <li>Value: how many references to it were found in the reachable objects</li>
     * </ul>
     */
    public static Map<Integer, Integer> referenceCounts(CoreDocument doc) {
        Map<Integer, Integer> refCounts = new HashMap<>();
        if (doc == null) return refCounts;

        // Step 1: find the root, falling back to the trailer
        PdfDictionary catalog = doc.getCatalog();
        // The trailer is used when there is no catalog.
        PdfDictionary root = catalog != null ? catalog : doc.getTrailerDict();
        if (root == null) return refCounts;

        // Step 2: account for the root itself
        if (root.getObjectNumber() > 0)
            refCounts.merge(root.getObjectNumber(), 1, Integer::sum);

        // Step 3: BFS from root
        Set<Integer> rooted = new HashSet<>();
        if (root.getObjectNumber() > 0) rooted.add(root.getObjectNumber());
        // rooted holds the numbers already queued, so each target is loaded and walked at most
        // once and reference cycles end.
        Deque<PdfObject> boot = new ArrayDeque<>();
        boot.add(root);

        while (!boot.isEmpty()) {
            PdfTreeIterator node = new PdfTreeIterator(boot.poll());
            PdfObject child = node.next();
            while (child != null) {
                if (child instanceof PdfReference ref) {
                    int id = ref.getTargetNumber();
                    // Non-positive reference numbers are neither counted nor followed.
                    if (id <= 0) {
                        child = node.next();
                        continue;
                    }

                    // Every occurrence is counted, including repeats, even though each target is
                    // walked only once.
                    refCounts.merge(id, 1, Integer::sum);

                    if (rooted.add(id)) {
                        PdfObject target = doc.getObjectStore().getOrLoad(id);
                        // A target that fails to load keeps its count but is not walked.
                        if (target != null) boot.add(target);
                    }
                }
                child = node.next();
            }
        }

        return refCounts;
    }

    /**
     * Returns the object numbers counted by {@link #referenceCounts}.
     */
    public static Set<Integer> referencedIds(CoreDocument doc) {
        // This is the key view of a freshly built map, so it reflects only that one computation.
        return referenceCounts(doc).keySet();
    }

}
