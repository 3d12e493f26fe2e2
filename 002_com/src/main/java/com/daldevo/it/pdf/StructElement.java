package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * A single node of a logical structure hierarchy, backed by a {@code /StructElem} dictionary.
 *
 * <p>Children are kept as slots: nested structure elements, marked-content references and object references.
 */
public final class StructElement {
    private static final PdfKey SUBTYPE_KEY = PdfKey.of("S");
    private static final PdfKey TYPE_KEY = PdfKey.of("Type");
    private static final PdfKey ALT_KEY = PdfKey.of("Alt");
    private static final PdfKey ACTUAL_TEXT_KEY = PdfKey.of("ActualText");
    private static final PdfKey E_KEY = PdfKey.of("E");
    private static final PdfKey T_KEY = PdfKey.of("T");
    private static final PdfKey ID_KEY = PdfKey.of("ID");
    private static final PdfKey LANG_KEY = PdfKey.of("Lang");
    private static final PdfKey A_KEY = PdfKey.of("A");
    private static final PdfKey K_KEY = PdfKey.of("K");
    private static final PdfKey PG_KEY = PdfKey.of("Pg");
    private static final PdfKey STM_KEY = PdfKey.of("Stm");
    private static final PdfKey OBJ_KEY = PdfKey.of("Obj");
    private static final PdfKey MCID_KEY = PdfKey.of("MCID");
    private static final PdfKey MCR_KEY = PdfKey.of("MCR");
    private static final PdfKey OBJR_KEY = PdfKey.of("OBJR");
    private final StructTree tree;
    private final PdfDictionary dict;
    private final PdfKey role;
    private StructElement parent;
    private final List<ChildSlot> children = new ArrayList<>();

    /**
     * A single child slot in a {@code /StructElem} — either a {@code /StructElem} to be
     * linked later, direct marked-content ({@code /MCR} or direct MCID)
     * resolved at parse time, or an annotation/object reference ({@code /OBJR}).
     */
    static final class ChildSlot {
        /**
         * INVALID marks a slot whose /K entry was skipped: null, not a dictionary, or content on
         * another page. Such slots still count in getChildCount, so slot indexes stay aligned with
         * the /K entries.
         */
        enum SlotKind { INVALID, ELEMENT, PAGE_CONTENT, STREAM_CONTENT, OBJECT }

        SlotKind kind = SlotKind.INVALID;
        int pageIndex;
        int objectNumber;
        int mcid;
        StructElement element;
        PdfDictionary dict;
    }

    /**
     * Construct a node. Child links to other structure elements are established later through
     * {@link #linkChild(PdfDictionary, StructElement)} once every node has been created; {@code /MCR} and
     * {@link ChildSlot.SlotKind#PAGE_CONTENT direct marked-content} children are resolved during construction.
     *
     * @param tree the owning tree
     * @param dict the {@code /StructElem} dictionary
     */
    StructElement(StructTree tree, PdfDictionary dict) {
        this.tree = tree;
        this.dict = dict;
        this.role = tree.resolveRole(dict.getNameObject(SUBTYPE_KEY));
        // parseChildren compares page object numbers with tree.getPageIndex(), so the tree's
        // current page must be set before any element is constructed.
        parseChildren();
    }

    /**
     * The role name ({@code /S}) of this element with any non-standard role resolved to its standard type through the
     * {@code /RoleMap}.
     */
    public PdfKey getRole() { return role; }

    /** The alternate description ({@code /Alt}). */
    public Chars getAltText() { return dict.getString(ALT_KEY); }

    /** The replacement text ({@code /ActualText}). */
    public Chars getActualText() { return dict.getString(ACTUAL_TEXT_KEY); }

    /** The human-readable element title ({@code /T}). */
    public Chars getTitle() { return dict.getString(T_KEY); }

    /** The natural language ({@code /Lang}) of this element, or empty when absent. */
    public Optional<Chars> getLanguage() {
        PdfObject langValue = dict.getValue(LANG_KEY);
        if (langValue == null) {
            return Optional.empty();
        }
        if (!langValue.isHexString()) {
            return Optional.ofNullable(dict.getString(LANG_KEY));
        }
        return Optional.of(langValue.getRange());
    }

    /** The number of child slots (structure-element, marked-content and {@code /OBJR} children). */
    public int getChildCount() { return children.size(); }

    /** The child structure element at the given slot, or {@code null} when the slot is not a structure element. */
    public StructElement getChild(int slotIndex) {
        // An ELEMENT slot can still hold null when linkChild was never called for its dictionary.
        return children.get(slotIndex).kind == ChildSlot.SlotKind.ELEMENT
                ? children.get(slotIndex).element : null;
    }

    /** The MCID of the marked-content child at the given slot, or {@code -1} for a non-content slot. */
    public int getContentId(int slotIndex) {
        ChildSlot slot = children.get(slotIndex);
        return (slot.kind == ChildSlot.SlotKind.STREAM_CONTENT || slot.kind == ChildSlot.SlotKind.PAGE_CONTENT)
                ? slot.mcid : -1;
    }

    /**
     * Link a structure-element child to its resolved node, matching by the child's dictionary identity.
     *
     * @param childDict the child's {@code /StructElem} dictionary
     * @param child     the resolved node
     * @return true when at least one slot was matched
     */
    public boolean linkChild(PdfDictionary childDict, StructElement child) {
        boolean linked = false;
        for (ChildSlot slot : children) {
            // Matching is by identity, not by content. A dictionary listed in several slots links
            // every one of them.
            if (slot.kind == ChildSlot.SlotKind.ELEMENT && slot.dict == childDict) {
                slot.element = child;
                linked = true;
            }
        }
        return linked;
    }

    /**
     * Record the parent link once the owning element has been resolved during tree linking.
     *
     * @param parent the owning structure element
     */
    public void setParent(StructElement parent) { this.parent = parent; }

    private void parseChildren() {
        PdfObject pgValue = dict.getValue(PG_KEY);
        PdfReference pageRef = pgValue != null ? pgValue.asReference() : null;
        // Without a /Pg reference the page is 0, which equals getPageIndex only when the tree has
        // no current page.
        int elementPageIndex = pageRef != null ? pageRef.getTargetNumber() : 0;

        // /K is either a single kid or an array. Each array entry gets exactly one slot, including
        // entries that are skipped.
        PdfObject kValue = dict.getDirectValue(K_KEY);
        if (kValue == null) {
            return;
        }
        PdfArray kidsArray = kValue.asArray();
        if (kidsArray != null) {
            for (int index = 0; index < kidsArray.size(); index++) {
                ChildSlot slot = new ChildSlot();
                readChild(elementPageIndex, kidsArray.getObject(index), slot);
                children.add(slot);
            }
        } else {
            ChildSlot slot = new ChildSlot();
            readChild(elementPageIndex, kValue, slot);
            children.add(slot);
        }
    }

    private void readChild(int elementPageIndex, PdfObject kid, ChildSlot slot) {
        if (kid == null) {
            return;
        }
        if (kid.isNumber()) {
            // A bare integer is an MCID on this element's own /Pg page. MCIDs belonging to any
            // other page leave the slot INVALID.
            if (tree.getPageIndex() != elementPageIndex) {
                return;
            }
            slot.kind = ChildSlot.SlotKind.PAGE_CONTENT;
            slot.mcid = kid.getInt();
            slot.pageIndex = elementPageIndex;
            return;
        }
        PdfDictionary childDict = kid.asDictionary();
        if (childDict == null) {
            return;
        }
        PdfObject childPgValue = childDict.getValue(PG_KEY);
        PdfReference childPageRef = childPgValue != null ? childPgValue.asReference() : null;
        // A child's own /Pg overrides the page inherited from the element.
        int childPageIndex = (childPageRef != null) ? childPageRef.getTargetNumber() : elementPageIndex;
        PdfKey typeName = childDict.getNameObject(TYPE_KEY);

        // Only /MCR and /OBJR children are filtered by page. Nested structure elements are kept
        // whatever page they name.
        if ((MCR_KEY.equals(typeName) || OBJR_KEY.equals(typeName))
                && tree.getPageIndex() != childPageIndex) {
            return;
        }

        if (MCR_KEY.equals(typeName)) {
            slot.kind = ChildSlot.SlotKind.STREAM_CONTENT;
            PdfObject stmValue = childDict.getValue(STM_KEY);
            PdfReference stmRef = stmValue != null ? stmValue.asReference() : null;
            // Without an /Stm reference the object number is 0.
            slot.objectNumber = stmRef != null ? stmRef.getTargetNumber() : 0;
            slot.pageIndex = childPageIndex;
            slot.mcid = childDict.getInt(MCID_KEY);
        } else if (OBJR_KEY.equals(typeName)) {
            slot.kind = ChildSlot.SlotKind.OBJECT;
            PdfObject objValue = childDict.getValue(OBJ_KEY);
            PdfReference objRef = objValue != null ? objValue.asReference() : null;
            slot.objectNumber = objRef != null ? objRef.getTargetNumber() : 0;
            slot.pageIndex = childPageIndex;
        } else {
            // Any dictionary that is neither /MCR nor /OBJR, including one with no /Type, is
            // treated as a nested structure element. Its node is attached later through linkChild.
            slot.kind = ChildSlot.SlotKind.ELEMENT;
            slot.dict = childDict;
        }
    }
}
