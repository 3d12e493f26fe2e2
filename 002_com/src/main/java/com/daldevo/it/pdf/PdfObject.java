/*
 * Base type for all PDF values: it carries the object number and generation and supplies neutral
 * defaults (null casts, empty bytes, zero numbers) that subclasses override. Each is* check is
 * built on the matching as* cast, so overriding the cast is enough for a subclass to be
 * recognised. Both copy entry points end in copyRecursive, which starts with a fresh visited set.
 */
package com.daldevo.it.pdf;

import java.util.HashSet;
import java.util.Set;

public abstract class PdfObject {
	protected int objectNumber;
	protected int generation;

	public int getObjectNumber() { return objectNumber; }
	public void setObjectNumber(int objectNumber) { this.objectNumber = objectNumber; }

	public int getGeneration() { return generation; }
	public void setGeneration(int generation) { this.generation = generation; }

	/**
	 * Number 0 marks an object not yet added to a table; ObjectTable.addNew requires it.
	 */
	public boolean isUnnumbered() { return objectNumber == 0; }

	public abstract int getType();

	public abstract PdfObject copy();

	public abstract boolean writeTo(Sized out);

	/**
	 * Copies this object with the deep flag set.
	 */
	public PdfObject deepCopy() { return copyChildren(true); }

	/**
	 * Copies this object; the base implementation ignores the flag and the
	 * visited set and returns {@link #copy()}.
	 */
	public PdfObject copyRecursive(boolean deep, Set<PdfObject> visited) {
		return copy();
	}

	protected PdfObject copyChildren(boolean deep) {
		return copyRecursive(deep, new HashSet<>());
	}

	public PdfKey getBytes() { return PdfKey.EMPTY; }
	public PdfKey value() { return getBytes(); }
	public Chars getRange() { return Chars.EMPTY; }

	public float getFloat() { return 0; }
	public int getInt() { return 0; }
	/**
	 * Types without settable bytes fail here rather than ignoring the value.
	 */
	public void setBytes(PdfKey bytes) { throw Check.notReachedError(); }

	public PdfBoolean asBoolean() { return null; }

	public PdfNumber asNumber() { return null; }

	public PdfHexString asHexString() { return null; }

	public PdfName asName() { return null; }

	public PdfReference asReference() { return null; }

	public PdfArray asArray() { return null; }

	public PdfDictionary asDictionary() { return null; }

	public PdfStream getStream() { return null; }

	/**
	 * asStream and isStream both go through getStream, so overriding getStream covers both.
	 */
	public PdfStream asStream() { return getStream(); }

	public boolean isBoolean() { return asBoolean() != null; }

	public boolean isNumber() { return asNumber() != null; }

	public boolean isHexString() { return asHexString() != null; }

	/**
	 * Only hex strings count as strings at this level.
	 */
	public boolean isString() { return isHexString(); }

	public boolean isName() { return asName() != null; }

	public boolean isReference() { return asReference() != null; }

	public boolean isArray() { return asArray() != null; }

	public boolean isDictionary() { return asDictionary() != null; }

	public boolean isStream() { return getStream() != null; }

	public PdfDictionary getDictionary() { return getDictionaryImpl(); }

	protected PdfDictionary getDictionaryImpl() { return null; }

	/**
	 * Creates a reference to this numbered object in the given ObjectTable.
	 */
	public PdfReference toReference(ObjectTable table) {
		// An unnumbered object cannot be referenced, so the check fails before any reference is
		// built.
		Check.check(!isUnnumbered());
		return new PdfReference(table, getObjectNumber());
	}

	/**
	 * Returns the underlying object; the base implementation returns this object.
	 */
	public PdfObject unwrap() { return unwrapImpl(); }

	protected PdfObject unwrapImpl() { return this; }
}
