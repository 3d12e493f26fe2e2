package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * PDF array object (type 5): an ordered list of values.
 *
 * <p>Like {@link PdfDictionary}, it holds only unnumbered, non-stream values; numbered
 * objects are stored as references. The raw getters ({@link #get}, {@link #getRaw},
 * {@link #getValue}) return the stored value; the others resolve references first. An index
 * outside the array reads as null, 0 or the given default.</p>
 */
public final class PdfArray extends PdfObject {
    private final List<PdfObject> items = new ArrayList<>();

    @Override public int getType() { return 5; }
    @Override public PdfArray asArray() { return this; }

    @Override
    public PdfObject copy() { return copyChildren(false); }

    // Same rules as PdfDictionary.copyRecursive: values already in seen are left out, and each
    // element is copied with its own copy of the seen set.
    @Override
    public PdfObject copyRecursive(boolean deep, Set<PdfObject> seen) {
        seen.add(this);
        PdfArray out = new PdfArray();
        for (PdfObject item : items) {
            if (seen.contains(item)) continue;
            PdfObject cp = item.copyRecursive(deep, new HashSet<>(seen));
            if (cp != null) out.items.add(cp);
        }
        return out;
    }

    /** Number of elements. */
    public int size() { return items.size(); }

    public boolean isEmpty() { return items.isEmpty(); }

    // ── raw access ──────────────────────────────────────────────────

    /** The stored element at {@code index} (no resolution), or {@code null}. */
    public PdfObject get(int index) {
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    /** Same as {@link #get}. */
    public PdfObject getRaw(int index) { return get(index); }

    /** Same as {@link #get}. */
    public PdfObject getValue(int index) { return get(index); }

    // ── resolved access ─────────────────────────────────────────────

    /** The element at {@code index} with references resolved, or {@code null}. */
    public PdfObject getObject(int index) {
        PdfObject v = get(index);
        return v == null ? null : v.unwrap();
    }

    /** Same as {@link #getObject}. */
    public PdfObject itemAt(int index) { return getObject(index); }

    /** Same as {@link #getObject}. */
    public PdfObject getItem(int index) { return getObject(index); }

    /** The dictionary at {@code index} (a stream gives its dictionary), or {@code null}. */
    public PdfDictionary getDictionary(int index) {
        PdfObject v = getObject(index);
        return v == null ? null : v.getDictionaryImpl();
    }

    /** Same as {@link #getDictionary(int)}. */
    public PdfDictionary getDict(int index) { return getDictionary(index); }

    /** Same as {@link #getDictionary(int)}. */
    public PdfDictionary getDictionaryAt(int index) { return getDictionary(index); }

    /** The array at {@code index}, or {@code null}. */
    public PdfArray getArray(int index) {
        PdfObject v = getObject(index);
        return v == null ? null : v.asArray();
    }

    /** Same as {@link #getArray(int)}. */
    public PdfArray getArrayAt(int index) { return getArray(index); }

    /** The stream at {@code index}, or {@code null}. */
    public PdfStream getStreamAt(int index) {
        PdfObject v = getObject(index);
        return v == null ? null : v.getStream();
    }

    /** The bytes of the element at {@code index} (name, string or number text), or empty. */
    public PdfKey getName(int index) {
        PdfObject v = getObject(index);
        return v == null ? PdfKey.EMPTY : v.getBytes();
    }

    /** Same as {@link #getName(int)}. */
    public PdfKey getNameAt(int index) { return getName(index); }

    /** Float value at {@code index}, or 0. */
    public float getFloat(int index) {
        PdfObject v = getObject(index);
        return v == null ? 0f : v.getFloat();
    }

    /** Same as {@link #getFloat(int)}. */
    public float floatAt(int index) { return getFloat(index); }

    /** Integer value at {@code index}, or 0. */
    public int getInt(int index) {
        PdfObject v = getObject(index);
        return v == null ? 0 : v.getInt();
    }

    /** Same as {@link #getInt(int)}. */
    public int getIntAt(int index) { return getInt(index); }

    /** Boolean value at {@code index}, or {@code def} if absent or not a boolean. */
    public boolean getBoolean(int index, boolean def) {
        PdfObject v = getObject(index);
        return v == null || v.asBoolean() == null ? def : v.getInt() != 0;
    }

    /** {@code [l b r t]} as a rectangle; any other length gives {@link FloatRect2#EMPTY}. */
    public FloatRect2 toRect() {
        if (items.size() != 4) return FloatRect2.EMPTY;
        return new FloatRect2(getFloat(0), getFloat(1), getFloat(2), getFloat(3));
    }

    /** {@code [a b c d e f]} as a matrix; any other length gives {@link Matrix#IDENTITY}. */
    public Matrix toMatrix() {
        if (items.size() != 6) return Matrix.IDENTITY;
        return new Matrix(getFloat(0), getFloat(1), getFloat(2), getFloat(3), getFloat(4), getFloat(5));
    }

    /** Index of the first element that is {@code obj} or refers to it, or -1. */
    public int indexOf(PdfObject obj) {
        for (int i = 0; i < items.size(); i++) {
            PdfObject v = items.get(i);
            if (v == obj || (v.isReference() && obj != null && v.unwrap() == obj)) return i;
        }
        return -1;
    }

    /** True when an element is {@code obj} or refers to it. */
    public boolean contains(PdfObject obj) { return indexOf(obj) >= 0; }

    // ── mutation ────────────────────────────────────────────────────

    /** Appends {@code val}, which must be unnumbered and not a stream. */
    public void add(PdfObject val) {
        checkValue(val);
        items.add(val);
    }

    /** Inserts {@code val} before {@code index}; an index past the end does nothing. */
    public void insert(int index, PdfObject val) {
        checkValue(val);
        if (index < 0 || index > items.size()) return;
        items.add(index, val);
    }

    /** Replaces the element at {@code index}; an index outside the array does nothing. */
    public void set(int index, PdfObject val) {
        checkValue(val);
        if (index < 0 || index >= items.size()) return;
        items.set(index, val);
    }

    /** Removes the element at {@code index} and returns it, or {@code null}. */
    public PdfObject remove(int index) {
        return index >= 0 && index < items.size() ? items.remove(index) : null;
    }

    /**
     * Adds the element at {@code index} to {@code table} and stores its reference in its place,
     * as {@link PdfDictionary#makeIndirect} does for a key. No-op for references and absent
     * elements.
     */
    public void makeIndirectAt(int index, ObjectTable table) {
        PdfObject v = get(index);
        if (v == null || v.isReference()) return;
        table.addNew(v);
        items.set(index, v.toReference(table));
    }

    private static void checkValue(PdfObject val) {
        Check.check(val.isUnnumbered());
        Check.check(!val.isStream());
    }

    // ── PDF serialization ───────────────────────────────────────────

    // Writes {@code [value ...]}; each value writes its own separator.
    @Override
    public boolean writeTo(Sized out) {
        if (!out.write(PdfName.ofAscii("["))) return false;
        for (PdfObject item : items) {
            if (!item.writeTo(out)) return false;
        }
        return out.write(PdfName.ofAscii("]"));
    }
}
