package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A read-only view over the logical structure ({@code StructTreeRoot}) of a tagged document, limited to the
 * structure elements that own marked content on one page.
 *
 * <p>The top-level slots mirror the {@code /K} entries of the {@code StructTreeRoot}. The structure elements listed
 * in the page's {@code /ParentTree} entry (found through its {@code /StructParents} number) are linked to their
 * parent nodes or, directly below the {@code StructTreeRoot}, to those top-level slots.
 *
 * <p>Example: <pre>{@code
 * StructTree tree = StructTree.open(document, pageDict);
 * }</pre>
 */
public final class StructTree {
    private static final PdfKey MARK_INFO_KEY = PdfKey.of("MarkInfo");
    private static final PdfKey MARKED_KEY = PdfKey.of("Marked");
    private static final PdfKey STRUCT_TREE_ROOT_KEY = PdfKey.of("StructTreeRoot");
    private static final PdfKey ROLE_MAP_KEY = PdfKey.of("RoleMap");
    private static final PdfKey K_KEY = PdfKey.of("K");
    private static final PdfKey PARENT_TREE_KEY = PdfKey.of("ParentTree");
    private static final PdfKey STRUCT_PARENTS_KEY = PdfKey.of("StructParents");
    private static final PdfKey P_KEY = PdfKey.of("P");
    private static final PdfKey TYPE_KEY = PdfKey.of("Type");
    private final PdfDictionary structTreeRoot;
    private final PdfDictionary roleMap;
    private PdfDictionary currentPage;
    /**
     * One slot per /K entry of the StructTreeRoot, in /K order. A slot is null until an element is
     * linked to it.
     */
    private final List<StructElement> elements = new ArrayList<>();

    /**
     * Open the logical structure of the document. Returns {@code null} when the document is not marked as tagged.
     *
     * @param document the document being edited
     * @param pageDict the page dictionary being edited, owning the {@code /StructParents} anchoring its content
     * @return the logical structure, or {@code null} when the document is not tagged
     */
    public static StructTree open(CoreDocument document, PdfDictionary pageDict) {
        // Requires /MarkInfo /Marked to be non-zero. Callers must handle the null result.
        if (!isMarked(document)) {
            return null;
        }
        StructTree tree = new StructTree(document);
        tree.loadElements(pageDict);
        return tree;
    }

    /**
     * Bind a tree to the given document's {@code StructTreeRoot}; the tagging of a page is loaded separately
     * through {@link #loadElements(PdfDictionary)} once the page dictionary is known.
     *
     * @param document the document being edited
     */
    public StructTree(CoreDocument document) {
        // A null document or catalog leaves structTreeRoot null. loadElements then returns without
        // creating any slots.
        PdfDictionary catalog = (document != null) ? document.getRootDictionary() : null;
        if (catalog != null) {
            this.structTreeRoot = catalog.getDictionary(STRUCT_TREE_ROOT_KEY);
        } else {
            this.structTreeRoot = null;
        }
        this.roleMap = (this.structTreeRoot != null)
                ? this.structTreeRoot.getDictionary(ROLE_MAP_KEY) : null;
    }

    /** The number of top-level slots, one per {@code /K} entry of the {@code StructTreeRoot}. */
    public int getElementCount() { return elements.size(); }

    /** The top-level structure element at the given slot, or {@code null} when none was linked to it. */
    public StructElement getElement(int elementIndex) { return elements.get(elementIndex); }

    /** The object number of the page dictionary the tagging is anchored to, or {@code 0}. */
    public int getPageIndex() {
        // This is an object number, not a position in the page list. It is compared against the
        // object numbers of /Pg references.
        return (this.currentPage != null) ? this.currentPage.getObjectNumber() : 0;
    }

    /**
     * Resolve a (possibly non-standard) structure type to its standard type through the document {@code /RoleMap};
     * the role is returned unchanged when no mapping exists.
     *
     * @param role the structure type of an element
     * @return the mapped standard type, or {@code role} when no mapping applies
     */
    public PdfKey resolveRole(PdfKey role) {
        if (this.roleMap != null) {
            // Only one level of mapping is applied; the mapped name is not looked up again.
            PdfKey mapped = this.roleMap.getNameObject(role);
            if (!mapped.isEmpty()) {
                return mapped;
            }
        }
        return role;
    }

    private static boolean isMarked(CoreDocument document) {
        PdfDictionary catalog = (document != null) ? document.getRootDictionary() : null;
        PdfDictionary markInfo = (catalog != null) ? catalog.getDictionary(MARK_INFO_KEY) : null;
        return (markInfo != null) && (markInfo.getInt(MARKED_KEY) != 0);
    }

    /**
     * Load the per-page tagging of the given page: find the {@code /ParentTree} entry anchored by the page's
     * {@code /StructParents} and build the structure elements of that entry. Nothing is linked when the page has
     * no {@code /StructParents} number.
     *
     * @param pageDict the page dictionary being edited
     */
    private void loadElements(PdfDictionary pageDict) {
        // Assigned first, even when loading stops early, because every StructElement constructor
        // reads getPageIndex.
        this.currentPage = pageDict;
        if (this.structTreeRoot == null) {
            return;
        }
        PdfObject kValue = this.structTreeRoot.getDirectValue(K_KEY);
        if (kValue == null) {
            return;
        }
        int rootKidCount;
        // A single dictionary /K counts as one top-level slot.
        if (kValue.isDictionary()) {
            rootKidCount = 1;
        } else {
            PdfArray rootKids = kValue.asArray();
            if (rootKids == null) {
                return;
            }
            rootKidCount = rootKids.size();
        }
        // Pre-filled with nulls so that linkElement can set slots by their /K index.
        this.elements.clear();
        for (int i = 0; i < rootKidCount; i++) {
            this.elements.add(null);
        }

        PdfDictionary parentTree = this.structTreeRoot.getDictionary(PARENT_TREE_KEY);
        if (parentTree == null) {
            return;
        }
        NumberTree numberTree = new NumberTree(parentTree);
        // A missing /StructParents gives -1. With a negative number no element is built and every
        // slot stays null.
        int pageParentIndex = this.currentPage.getIntOr(STRUCT_PARENTS_KEY, -1);
        if (pageParentIndex < 0) {
            return;
        }
        PdfObject parentArrayValue = numberTree.getObject(pageParentIndex);
        PdfArray parentArray = (parentArrayValue != null) ? parentArrayValue.asArray() : null;
        if (parentArray == null) {
            return;
        }

        // Keyed by identity, so two distinct dictionaries with equal contents become separate
        // nodes.
        IdentityHashMap<PdfDictionary, StructElement> nodes = new IdentityHashMap<>();
        for (int index = 0; index < parentArray.size(); index++) {
            PdfDictionary elementDict = parentArray.getDictionary(index);
            if (elementDict != null) {
                // The return value is not needed; built nodes are reachable through the top-level
                // slots and parent links.
                buildElement(elementDict, nodes, 0);
            }
        }
    }

    /**
     * Create the node for a structure-element dictionary and link it to its parent node or, directly below the
     * {@code StructTreeRoot}, to the top-level slots.
     *
     * @param elementDict  the {@code /StructElem} dictionary
     * @param nodes        the nodes already created, keyed by dictionary identity
     * @param depth        the ancestor recursion depth
     * @return the node, or {@code null} when the ancestor chain is nested deeper than 32 levels
     */
    private StructElement buildElement(PdfDictionary elementDict,
            Map<PdfDictionary, StructElement> nodes, int depth) {
        // Caps recursion on long /P chains. Past 32 ancestors no parent is built, and the child
        // below keeps no parent link.
        if (depth > 32) {
            return null;
        }
        StructElement existing = nodes.get(elementDict);
        if (existing != null) {
            return existing;
        }
        StructElement element = new StructElement(this, elementDict);
        // The node is registered before recursing into /P. A /P cycle therefore finds this node
        // and stops instead of recursing indefinitely.
        nodes.put(elementDict, element);

        PdfDictionary parentDict = elementDict.getDictionary(P_KEY);
        // A /P whose /Type is StructTreeRoot means the element sits directly below the root.
        if (parentDict != null && !STRUCT_TREE_ROOT_KEY.equals(parentDict.getNameObject(TYPE_KEY))) {
            StructElement parent = buildElement(parentDict, nodes, depth + 1);
            if (parent == null) {
                return element;
            }
            if (parent.linkChild(elementDict, element)) {
                element.setParent(parent);
            } else {
                // Dropping an unlinked node lets a later /ParentTree entry with the same
                // dictionary build it again.
                nodes.remove(elementDict);
            }
            return element;
        }
        if (!linkElement(elementDict, element)) {
            nodes.remove(elementDict);
        }
        return element;
    }

    /**
     * Map a structure element anchored directly below the {@code StructTreeRoot} to the top-level slots whose
     * {@code /K} entries reference it.
     *
     * @param elementDict the {@code /StructElem} dictionary
     * @param element     its built node
     * @return true when at least one top-level slot was set
     */
    private boolean linkElement(PdfDictionary elementDict, StructElement element) {
        PdfObject kValue = this.structTreeRoot.getDirectValue(K_KEY);
        if (kValue == null) {
            return false;
        }
        if (kValue.isDictionary()) {
            // A single-dictionary /K is matched by object number, not by identity.
            if (kValue.getObjectNumber() != elementDict.getObjectNumber()) {
                return false;
            }
            this.elements.set(0, element);
        }
        PdfArray kArray = kValue.asArray();
        if (kArray == null) {
            // Reached only for a dictionary /K that matched and has already set slot 0.
            return true;
        }
        boolean linked = false;
        for (int index = 0; index < kArray.size(); index++) {
            PdfObject kidValue = kArray.getValue(index);
            PdfReference kidRef = (kidValue != null) ? kidValue.asReference() : null;
            // Only indirect references in the /K array can match; direct dictionaries are never
            // linked.
            if (kidRef != null && kidRef.getTargetNumber() == elementDict.getObjectNumber()) {
                this.elements.set(index, element);
                linked = true;
            }
        }
        return linked;
    }
}
