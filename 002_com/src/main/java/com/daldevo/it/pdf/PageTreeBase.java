package com.daldevo.it.pdf;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base for copying page dictionaries and the objects they reference from the
 * {@code target} document into the {@code source} document's object store,
 * with helpers for inheritable page attributes.
 */
public abstract class PageTreeBase {

    // Page-tree dictionary keys and names.
    static final PdfKey TYPE = PdfKey.of("Type");
    /**
     * /Parent, /Prev and /First are never followed while copying, so copying stays inside one
     * subtree.
     */
    static final PdfKey PARENT = PdfKey.of("Parent");
    static final PdfKey PREV = PdfKey.of("Prev");
    static final PdfKey FIRST = PdfKey.of("First");
    static final PdfKey PAGE = PdfKey.of("Page");
    static final PdfKey PAGES = PdfKey.of("Pages");
    static final PdfKey MEDIA_BOX = PdfKey.of("MediaBox");
    static final PdfKey CROP_BOX = PdfKey.of("CropBox");
    static final PdfKey RESOURCES = PdfKey.of("Resources");
    static final PdfKey ROTATE = PdfKey.of("Rotate");
    static final PdfKey CONTENTS = PdfKey.of("Contents");

    /** Letter-size media box used when a page has none. */
    static final float[] DEFAULT_MEDIA_BOX = {0, 0, 612, 792};

    final CoreDocument source;
    final CoreDocument target;

    /** Copied object number -> number of its copy in {@code source}'s store. */
    final Map<Integer, Integer> objectRemap = new HashMap<>();
    /** Whether the reference last handled by {@link #copyReference} was remapped. */
    private boolean rewritten;

    protected PageTreeBase(final CoreDocument source, final CoreDocument target) {
        this.source = source;
        this.target = target;
    }

    /**
     * Copies every object reachable from {@code root} into {@code source}'s
     * store and rebinds the references to the copies, without recursion.
     */
    final boolean copyObjectGraph(final PdfObject root, final Set<PdfObject> visited) {
        // An explicit stack avoids deep recursion on long reference chains. state carries whether
        // the last child was copied.
        final Deque<Frame> stack = new ArrayDeque<>();
        PdfObject o = root;
        boolean state = true;
        for (;;) {
            if (o != null) {
                // An object already visited counts as success and is not descended again, which
                // also stops cycles.
                if (!visited.add(o)) {
                    state = true;
                } else if (o instanceof final PdfReference reference) {
                    o = copyReference(reference, stack);
                    if (o != null) {
                        continue;
                    }
                    // A reference that was only rebound or skipped reports the outcome recorded by
                    // copyReference.
                    state = rewritten;
                } else if (o instanceof final PdfStream stream) {
                    // Only a stream's dictionary is walked. Its data is not examined.
                    o = stream.getDictionary();
                    if (o != null) {
                        continue;
                    }
                    state = true;
                } else if (o instanceof final PdfArray array) {
                    stack.push(new ArrayFrame(array));
                    o = stack.peek().next(true);
                    if (o != null) {
                        continue;
                    }
                    state = stack.pop().ok;
                } else if (o instanceof final PdfDictionary dictionary) {
                    stack.push(new DictFrame(dictionary));
                    o = stack.peek().next(true);
                    if (o != null) {
                        continue;
                    }
                    state = stack.pop().ok;
                } else {
                    state = true;
                }
            }
            // With the stack empty, state is the outcome for root itself.
            if (stack.isEmpty()) {
                return state;
            }
            o = stack.peek().next(state);
            if (o == null) {
                state = stack.pop().ok;
            }
        }
    }

    private PdfObject copyReference(final PdfReference reference,
                                    final Deque<Frame> stack) {
        final int action = classifyReference(reference);
        if (action != -1) {
            if (action == 0) {
                rewritten = false;
            } else {
                reference.reset(source.getObjectStore(), action);
                rewritten = true;
            }
            return null;
        }
        // Copy the referenced object into the store and visit the copy.
        final PdfObject target = reference.unwrap().copy();
        final int event = source.getObjectStore().addNew(target);
        objectRemap.put(reference.getTargetNumber(), event);
        // The frame rebinds the reference only after the copy's children have been handled.
        stack.push(new ReferenceFrame(reference, event));
        return target;
    }

    /**
     * Returns the number to rebind {@code reference} to, {@code 0} when it is
     * not to be followed, or {@code -1} when its object must be copied.
     */
    private int classifyReference(final PdfReference reference) {
        final int k = reference.getTargetNumber();
        final Integer remapped = objectRemap.get(k);
        // An existing mapping wins over the /Type checks, which is how a page copied earlier is
        // linked.
        if (remapped != null && remapped.intValue() != 0) {
            return remapped.intValue();
        }
        // A reference to a page-tree node maps to source's root; one to a page is not followed.
        final PdfObject value = reference.unwrap();
        // A reference that resolves to nothing counts as not followed.
        if (value == null) {
            return 0;
        }
        if (value instanceof final PdfDictionary dict && dict.hasKey(TYPE)) {
            final PdfKey type = dict.getNameObject(TYPE);
            if (PAGES.equals(type)) {
                final PdfDictionary pages = source.getPagesDict();
                // A reference to a /Pages node is rebound to source's page root, or not followed
                // when source has none.
                return pages != null ? pages.getObjectNumber() : 0;
            }
            if (PAGE.equals(type)) {
                // A /Page reference is reported as failed. The enclosing dictionary entry is
                // removed, or the enclosing array stops and fails.
                return 0;
            }
        }
        return -1;
    }

    /**
     * One node of the explicit traversal in {@link #copyObjectGraph}.
     *
     * <p>{@link #next} hands back the next child object, or {@code null} once
     * the node is exhausted. It is passed {@code true} first, and thereafter
     * whether the child just returned was copied.</p>
     */
    abstract static class Frame {
        /**
         * Frame also tracks ok, whether this node as a whole was copied.
         */
        boolean ok = true;
        abstract PdfObject next(boolean child);
    }

    final class ReferenceFrame extends Frame {
        private final PdfReference reference;
        private final int objectNumber;
        ReferenceFrame(final PdfReference reference, final int objectNumber) {
            this.reference = reference;
            this.objectNumber = objectNumber;
        }
        @Override
        PdfObject next(final boolean child) {
            // On failure the reference keeps its old binding, although the copy and its mapping
            // stay in the store.
            if (child) {
                reference.reset(source.getObjectStore(), objectNumber);
            }
            ok = child;
            return null;
        }
    }

    static final class ArrayFrame extends Frame {
        private final PdfArray array;
        private int index;
        ArrayFrame(final PdfArray array) {
            this.array = array;
        }
        @Override
        PdfObject next(final boolean child) {
            // The state of the first call is ignored because no child has been returned yet. A
            // failed item ends the array and marks it failed, leaving its items in place.
            if (index > 0 && !child) {
                ok = false;
                return null;
            }
            while (index < array.size()) {
                final PdfObject item = array.get(index++);
                if (item != null) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Visits a dictionary's values except {@code /Parent}, {@code /Prev} and
     * {@code /First}; entries whose copy failed are removed at the end.
     */
    static final class DictFrame extends Frame {
        private final PdfDictionary dict;
        private final List<PdfKey> keys;
        private final List<PdfKey> removed = new ArrayList<>();
        private int keyIndex;
        private PdfKey currentKey;
        DictFrame(final PdfDictionary dict) {
            this.dict = dict;
            // The keys are taken up front and removals are deferred until the end, so the walk
            // never changes the map it is iterating.
            this.keys = dict.keys();
        }
        @Override
        PdfObject next(final boolean child) {
            // !child refers to the value of currentKey, which was the child handed out last.
            if (currentKey != null && !child) {
                removed.add(currentKey);
            }
            currentKey = null;
            while (keyIndex < keys.size()) {
                final PdfKey key = keys.get(keyIndex++);
                if (PARENT.equals(key) || PREV.equals(key) || FIRST.equals(key)) {
                    continue;
                }
                final PdfObject value = dict.getValue(key);
                if (value != null) {
                    currentKey = key;
                    return value;
                }
            }
            for (PdfKey key : removed) {
                dict.remove(key);
            }
            return null;
        }
    }

    // --- Inheritable page attributes -----------------------------------------

    /**
     * Copies {@code key} into {@code pn} from {@code ancestors}' chain when
     * {@code pn} does not already define it.
     *
     * @return {@code true} if {@code pn} already had the key or a value was
     * copied in
     */
    static boolean inheritEntry(final PdfDictionary pn,
                               final PdfDictionary ancestors, final PdfKey key) {
        if (pn.hasKey(key)) {
            return true;
        }
        // findInherited returns ancestors' own value first and only then walks its /Parent chain.
        final PdfObject value = findInherited(ancestors, key);
        if (value == null) {
            return false;
        }
        pn.put(key, value.copy());
        return true;
    }

    /**
     * Fills {@code /Resources}, {@code /MediaBox}, {@code /CropBox} and {@code /Rotate}
     * on one page from its ancestor chain, keeping any value the page already defines.
     *
     * @return {@code true} if anything was filled
     */
    public static boolean inheritPageAttributes(final PdfDictionary pn) {
        boolean changed = false;
        for (PdfKey key : new PdfKey[]{
                RESOURCES, MEDIA_BOX, CROP_BOX, ROTATE}) {
            // Passing pn twice means pn's ancestors are searched. This only works when pn is a
            // /Page with a /Parent.
            if (!pn.hasKey(key) && inheritEntry(pn, pn, key)) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * For {@code /MediaBox}, {@code /Rotate} and {@code /CropBox} missing on the
     * page and not found by {@link #findInherited}, sets a default on the page: a
     * letter-size media box, rotation {@code 0}, and a copy of the page's media
     * box as crop box when that value is an array.
     *
     * @return {@code true} if anything was filled
     */
    public static boolean setPageDefaults(final PdfDictionary pn) {
        boolean changed = false;
        // /MediaBox is filled first so that the /CropBox step can copy it.
        if (!pn.hasKey(MEDIA_BOX)
                && findInherited(pn, MEDIA_BOX) == null) {
            final PdfArray box = new PdfArray();
            box.add(new PdfNumber(0));
            box.add(new PdfNumber(0));
            box.add(new PdfNumber(612));
            box.add(new PdfNumber(792));
            pn.put(MEDIA_BOX, box);
            changed = true;
        }
        if (!pn.hasKey(ROTATE)
                && findInherited(pn, ROTATE) == null) {
            pn.put(ROTATE, new PdfNumber(0));
            changed = true;
        }
        if (!pn.hasKey(CROP_BOX)
                && findInherited(pn, CROP_BOX) == null) {
            final PdfObject mediaBox = pn.getDirectValue(MEDIA_BOX);
            if (mediaBox != null && mediaBox.isArray()) {
                pn.put(CROP_BOX, mediaBox.copy());
                changed = true;
            }
        }
        return changed;
    }

    /**
     * For a {@code /Page} with a {@code /Parent}, returns its own value for
     * {@code key}, else the first one found walking {@code /Parent}; {@code null}
     * when there is none, when {@code pn} is not such a page, or on a cycle.
     */
    static PdfObject findInherited(final PdfDictionary pn, final PdfKey key) {
        // Anything other than a /Page that has a /Parent is not searched at all.
        if (pn == null || !pn.hasKey(PARENT) || !pn.hasKey(TYPE)) {
            return null;
        }
        if (!PAGE.equals(pn.getNameObject(TYPE))) {
            return null;
        }
        if (pn.hasKey(key)) {
            return pn.getValue(key);
        }
        PdfDictionary node = pn.getDictionary(PARENT);
        // seen stops a /Parent loop, and returns null instead of walking forever.
        final Set<PdfDictionary> seen = new HashSet<>();
        while (node != null) {
            if (!seen.add(node)) {
                return null;
            }
            if (node.hasKey(key)) {
                return node.getValue(key);
            }
            // A node without /Parent ends the walk.
            if (!node.hasKey(PARENT)) {
                break;
            }
            node = node.getDictionary(PARENT);
        }
        return null;
    }
}
