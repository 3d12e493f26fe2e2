package com.daldevo.it.pdf;

import java.util.Set;

/**
 * An indirect reference {@code N 0 R}, holding only the referenced object number and the object
 * table to resolve it against; the underlying object is loaded on demand.
 */
public final class PdfReference extends PdfObject {

    private ObjectTable table;
    private int objectNumber;

    /**
     * Creates a reference to the given object number, resolvable through the given table.
     *
     * @param table       the object table to resolve the reference against
     * @param objectNumber the referenced object number
     */
    public PdfReference(ObjectTable table, int objectNumber) {
        this.table = table;
        this.objectNumber = objectNumber;
    }

    /**
     * Repoints this reference to another object.
     *
     * @param table       the object table
     * @param objectNumber the referenced object number
     */
    public void reset(ObjectTable table, int objectNumber) {
        this.table = table;
        this.objectNumber = objectNumber;
    }

    @Override
    public int getType() {
        return 9;
    }

    @Override
    public PdfKey getBytes() {
        // getLiveTarget yields null when there is no table, the object is missing, or the target
        // is itself a reference. So this reads as empty bytes here, 0 for numbers and a null
        // dictionary, and reference chains are never followed.
        PdfObject t = getLiveTarget();
        return t != null ? t.getBytes() : PdfKey.EMPTY;
    }

    @Override
    public float getFloat() {
        PdfObject t = getLiveTarget();
        return t != null ? t.getFloat() : 0;
    }

    @Override
    public int getInt() {
        PdfObject t = getLiveTarget();
        return t != null ? t.getInt() : 0;
    }

    @Override
    public PdfReference asReference() {
        return this;
    }

    @Override
    public PdfObject copy() {
        return copyChildren(false);
    }

    @Override
    public PdfObject copyRecursive(boolean follow, Set<PdfObject> visited) {
        // This reference is recorded before following it, so a cycle that leads back here copies
        // as null rather than recursing forever.
        visited.add(this);
        if (!follow) {
            return new PdfReference(table, objectNumber);
        }
        PdfObject t = unwrap();
        return t != null && !visited.contains(t) ? t.copyRecursive(true, visited) : null;
    }

    @Override
    protected PdfObject unwrapImpl() {
        return table != null ? table.loadObject(objectNumber) : null;
    }

    @Override
    protected PdfDictionary getDictionaryImpl() {
        PdfObject t = getLiveTarget();
        return t != null ? t.getDictionaryImpl() : null;
    }

    private PdfObject getLiveTarget() {
        if (table == null) {
            return null;
        }
        PdfObject t = table.loadObject(objectNumber);
        return t == null || t.isReference() ? null : t;
    }

    @Override
    public PdfReference toReference(ObjectTable table) {
        // Builds a new reference with the same object number against the other table; this
        // instance is left unchanged.
        return new PdfReference(table, objectNumber);
    }

    @Override
    public boolean writeTo(Sized out) {
        // The written form always uses generation 0: a space, the object number, then " 0 R ".
        return out.write(PdfName.ofAscii(" ")) && out.write(objectNumber) && out.write(PdfName.ofAscii(" 0 R "));
    }

    /** Returns the referenced object number. */
    public int getTargetNumber() {
        return objectNumber;
    }
}
