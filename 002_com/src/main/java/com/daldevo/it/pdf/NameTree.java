package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * A name tree of the catalog's /Names dictionary (Dests, JavaScript, EmbeddedFiles, ...):
 * nodes with /Kids, leaves with /Names {@code [key1 value1 key2 value2 ...]} sorted by key.
 * Keys are text strings and are compared as decoded text; values are returned with references
 * resolved.
 */
public final class NameTree {
    private static final PdfKey NAMES_KEY = PdfKey.of("Names");
    private static final PdfKey KIDS_KEY = PdfKey.of("Kids");
    private static final PdfKey LIMITS_KEY = PdfKey.of("Limits");
    private static final PdfKey DESTS_KEY = PdfKey.of("Dests");
    private static final PdfKey D_KEY = PdfKey.of("D");
    /** Deepest node level that is read. */
    private static final int MAX_DEPTH = 32;

    /** One key and its value. */
    public record Entry(Chars key, PdfObject value) {
        public Chars getName() { return key; }

        public PdfObject getValue() { return value; }
    }

    private final PdfDictionary root;

    NameTree(PdfDictionary root) {
        this.root = root;
    }

    /** The tree {@code category} of the document, or null when it has none. */
    public static NameTree of(CoreDocument document, PdfKey category) {
        PdfDictionary catalog = document.getRootDictionary();
        PdfDictionary names = catalog != null ? catalog.getDictionary(NAMES_KEY) : null;
        PdfDictionary tree = names != null ? names.getDictionary(category) : null;
        return tree != null ? new NameTree(tree) : null;
    }

    /** Same as {@link #of}. */
    public static NameTree find(CoreDocument document, PdfKey category) {
        return of(document, category);
    }

    /**
     * The tree {@code category}, created empty (with the /Names dictionary when that is missing
     * too) when the document has none; null without a catalog.
     */
    public static NameTree obtain(CoreDocument document, PdfKey category) {
        NameTree existing = of(document, category);
        if (existing != null) {
            return existing;
        }
        PdfDictionary catalog = document.getRootDictionary();
        if (catalog == null) {
            return null;
        }
        ObjectTable table = document.getObjectStore();
        PdfDictionary names = catalog.getDictionary(NAMES_KEY);
        if (names == null) {
            names = new PdfDictionary();
            catalog.put(NAMES_KEY, new PdfReference(table, table.addNew(names)));
        }
        PdfDictionary tree = new PdfDictionary();
        tree.put(NAMES_KEY, new PdfArray());
        names.put(category, new PdfReference(table, table.addNew(tree)));
        return new NameTree(tree);
    }

    /**
     * The destination array named {@code name}: looked up in the /Dests name tree, then in the
     * catalog's /Dests dictionary. A dictionary value gives its /D array. Null when not found.
     */
    public static PdfArray lookup(CoreDocument document, PdfKey name) {
        PdfObject value = null;
        NameTree dests = of(document, DESTS_KEY);
        if (dests != null) {
            value = dests.get(FilterChain.fromSpan(name.asSpan()));
        }
        if (value == null) {
            PdfDictionary catalog = document.getRootDictionary();
            PdfDictionary oldDests = catalog != null ? catalog.getDictionary(DESTS_KEY) : null;
            value = oldDests != null ? oldDests.getDirectValue(name) : null;
        }
        if (value == null) {
            return null;
        }
        PdfArray array = value.asArray();
        if (array != null) {
            return array;
        }
        PdfDictionary dict = value.asDictionary();
        return dict != null ? dict.getArray(D_KEY) : null;
    }

    /** Same as {@link #lookup}. */
    public static PdfArray findDestination(CoreDocument document, PdfKey name) {
        return lookup(document, name);
    }

    // ── reading ─────────────────────────────────────────────────────

    /** All entries in tree order. */
    public List<Entry> entries() {
        List<Entry> out = new ArrayList<>();
        collect(root, out, 0, Collections.newSetFromMap(new IdentityHashMap<>()));
        return out;
    }

    /** Same as {@link #entries}. */
    public List<Entry> getEntries() {
        return entries();
    }

    public int size() {
        return entries().size();
    }

    /** The value at {@code index} in tree order, its key put in {@code name[0]}; null if none. */
    public PdfObject getEntry(int index, Chars[] name) {
        List<Entry> all = entries();
        if (index < 0 || index >= all.size()) {
            return null;
        }
        name[0] = all.get(index).key();
        return all.get(index).value();
    }

    /** The value of {@code name}, or null. */
    public PdfObject get(Chars name) {
        for (Entry entry : entries()) {
            if (entry.key().equals(name)) {
                return entry.value();
            }
        }
        return null;
    }

    private static void collect(PdfDictionary node, List<Entry> out, int depth, Set<PdfDictionary> seen) {
        if (depth > MAX_DEPTH || !seen.add(node)) {
            return;
        }
        PdfArray names = node.getArray(NAMES_KEY);
        if (names != null) {
            for (int i = 0; i + 1 < names.size(); i += 2) {
                PdfObject key = names.getObject(i);
                if (key == null) {
                    continue;
                }
                out.add(new Entry(FilterChain.fromSpan(key.getBytes().asSpan()), names.getObject(i + 1)));
            }
        }
        PdfArray kids = node.getArray(KIDS_KEY);
        for (int i = 0; kids != null && i < kids.size(); i++) {
            PdfDictionary kid = kids.getDictionary(i);
            if (kid != null) {
                collect(kid, out, depth + 1, seen);
            }
        }
    }

    // ── writing ─────────────────────────────────────────────────────

    /**
     * Sets the value of {@code name}: an existing key gets the new value, else the key is added
     * in order to the leaf whose range it falls in, and the /Limits on the way are widened.
     */
    public void set(PdfObject value, Chars name) {
        PdfKey key = FilterChain.toKey(name.view());
        PdfDictionary node = root;
        List<PdfDictionary> path = new ArrayList<>();
        for (int depth = 0; depth <= MAX_DEPTH; depth++) {
            path.add(node);
            PdfArray kids = node.getArray(KIDS_KEY);
            if (kids == null || kids.isEmpty()) {
                break;
            }
            PdfDictionary next = null;
            for (int i = 0; i < kids.size(); i++) {
                PdfDictionary kid = kids.getDictionary(i);
                if (kid == null) {
                    continue;
                }
                PdfArray limits = kid.getArray(LIMITS_KEY);
                // The last kid whose lower limit is not above the key, or the first kid.
                if (next == null || limits == null || compare(limits.getName(0), key) <= 0) {
                    next = kid;
                }
            }
            if (next == null || path.contains(next)) {
                break;
            }
            node = next;
        }
        PdfArray names = node.getArray(NAMES_KEY);
        if (names == null) {
            names = new PdfArray();
            node.put(NAMES_KEY, names);
        }
        int at = names.size() / 2 * 2;
        for (int i = 0; i + 1 < names.size(); i += 2) {
            PdfObject existing = names.getObject(i);
            PdfKey existingKey = existing != null ? existing.getBytes() : PdfKey.EMPTY;
            if (FilterChain.fromSpan(existingKey.asSpan()).equals(name)) {
                names.set(i + 1, value);
                return;
            }
            if (at == names.size() / 2 * 2 && compare(existingKey, key) > 0) {
                at = i;
            }
        }
        names.insert(at, value);
        names.insert(at, new PdfHexString(key));
        for (PdfDictionary onPath : path) {
            PdfArray limits = onPath.getArray(LIMITS_KEY);
            if (limits == null || limits.size() < 2) {
                continue;
            }
            if (compare(key, limits.getName(0)) < 0) {
                limits.set(0, new PdfHexString(key));
            }
            if (compare(key, limits.getName(1)) > 0) {
                limits.set(1, new PdfHexString(key));
            }
        }
    }

    /** Byte-wise order of keys, unsigned, the shorter first on a common prefix. */
    private static int compare(PdfKey a, PdfKey b) {
        return a.compareTo(b.view());
    }
}
