package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * PDF dictionary object: name-keyed values.
 *
 * <p>Implemented as a sorted {@link TreeMap} keyed on {@link PdfKey}.
 * Re-putting the same key replaces the old value in place.
 * {@link #put} rejects values failing {@code isUnnumbered()} and any
 * stream value.</p>
 */
public final class PdfDictionary extends PdfObject {
  // Orders names by their bytes compared unsigned; on a common prefix the
  // shorter name comes first.
  private static final Comparator<PdfKey> NAME_ORDER = (PdfKey a, PdfKey b) -> {
      // Bytes are masked to 0..255 and compared unsigned, so byte 0x80 sorts after 0x7F. On a
      // common prefix the length difference decides, so "ab" sorts before "abc".
      int la = a.length(), lb = b.length();
      int n = Math.min(la, lb);
      for (int i = 0; i < n; i++) {
          int ba = a.unsignedByteAt(i) & 0xFF;
          int bb = b.unsignedByteAt(i) & 0xFF;
          // Both operands lie in 0..255, so the difference cannot overflow, and its sign gives the
          // order.
          if (ba != bb) return ba - bb;
      }
      return la - lb;
  };

  /**
   * The TreeMap uses NAME_ORDER to decide when two keys are equal and to order them. Iteration is
   * in that sorted order, and writeTo() depends on it.
   */
  private final Map<PdfKey, PdfObject> entries = new TreeMap<>(NAME_ORDER);

  @Override public int getType() { return 6; }
  @Override public PdfDictionary asDictionary() { return this; }

  @Override protected PdfDictionary getDictionaryImpl() { return this; }

  @Override
  public PdfObject copy() { return copyChildren(false); }

  // Values already in {@code seen} are skipped; each entry is copied with
  // its own copy of the seen set.
  @Override
  public PdfObject copyRecursive(boolean withContent, Set<PdfObject> seen) {
    // This dictionary is added before its entries are walked, so an entry that leads back here is
    // skipped rather than copied again.
    seen.add(this);
    PdfDictionary out = new PdfDictionary();
    for (Map.Entry<PdfKey, PdfObject> e : entries.entrySet()) {
      // A value already in seen is left out of the copy entirely.
      if (seen.contains(e.getValue())) continue;
      // Each entry gets its own copy of seen, so anything added while copying one entry does not
      // block its siblings.
      Set<PdfObject> branch = new HashSet<>(seen);
      PdfObject cp = e.getValue().copyRecursive(withContent, branch);
      // A null copy drops the entry. The result therefore never maps a key to null.
      if (cp != null) out.entries.put(e.getKey(), cp);
    }
    return out;
  }

  /** Number of entries. */
  public int size() { return entries.size(); }

  // ── raw access ──────────────────────────────────────────────────

  /** Returns the value for {@code key}, or {@code null}. No resolution. */
  public PdfObject getValue(PdfKey key) { return entries.get(key); }
  /** Same as {@link #getValue}. */
  public PdfObject get(PdfKey key) { return getValue(key); }

  /** Returns the value for {@code key} with references resolved, or {@code null}. */
  public PdfObject getDirectValue(PdfKey key) {
    PdfObject v = getValue(key);
    return v == null ? null : v.unwrap();
  }

  // ── typed getters with explicit defaults ────────────────────────

  /** The name value for {@code key}, or an empty name if absent. */
  public PdfKey getName(PdfKey key) {
    PdfObject v = getValue(key);
    return v == null ? PdfKey.EMPTY : v.getBytes();
  }
  /** Same as {@link #getName}: the raw bytes of a name or string value. */
  public PdfKey getByteString(PdfKey key) { return getName(key); }
  /** The name value for {@code key}, or {@code def} if absent. */
  public PdfKey getNameOr(PdfKey key, PdfKey def) {
    PdfObject v = getValue(key);
    return v == null ? def : v.getBytes();
  }
  /** The string value for {@code key} (references resolved), or empty. */
  public Chars getString(PdfKey key) {
    PdfObject v = getValue(key);
    if (v == null) return Chars.EMPTY;
    // Only references are unwrapped. unwrap can return null, which the next line handles.
    if (v.isReference()) v = v.unwrap();
    return v == null ? Chars.EMPTY : v.getRange();
  }
  /** The name-object's {@link PdfKey} for {@code key}, or empty if absent / not a name. */
  public PdfKey getNameObject(PdfKey key) {
    PdfObject v = getValue(key);
    PdfName a = v == null ? null : v.asName();
    return a == null ? PdfKey.EMPTY : a.getBytes();
  }
  /** Boolean value for {@code key}, or {@code def} if absent / not a boolean. */
  public boolean getBoolean(PdfKey key, boolean def) {
    PdfObject v = getValue(key);
    // Yields def when the value is absent or not a boolean. Otherwise any nonzero getInt() means
    // true.
    return (v == null ? null : v.asBoolean()) == null ? def : v.getInt() != 0;
  }
  /** Integer value for {@code key}, or 0 if absent. */
  public int getInt(PdfKey key) {
    PdfObject v = getValue(key);
    return v == null ? 0 : v.getInt();
  }
  /** Integer value for {@code key}, or {@code def} if absent. */
  public int getIntOr(PdfKey key, int def) {
    PdfObject v = getValue(key);
    return v == null ? def : v.getInt();
  }
  /** Float value for {@code key}, or 0 if absent. */
  public float getFloat(PdfKey key) {
    PdfObject v = getValue(key);
    return v == null ? 0f : v.getFloat();
  }

  /** Sub-dictionary (references resolved), or {@code null} if absent / not a dict. */
  public PdfDictionary getDictionary(PdfKey key) {
    // References are resolved first, so an indirectly stored sub-dictionary is still returned.
    PdfObject v = getDirectValue(key);
    return v == null ? null : v.getDictionaryImpl();
  }
  /** Same as {@link #getDictionary}. */
  public PdfDictionary getDict(PdfKey key) { return getDictionary(key); }
  /** The array for {@code key} (references resolved), or {@code null} if absent / not an array. */
  public PdfArray getArray(PdfKey key) {
    PdfObject v = getDirectValue(key);
    return v == null ? null : v.asArray();
  }
  /** The stream for {@code key} (references resolved), or {@code null} if absent / not a stream. */
  public PdfStream getIndirect(PdfKey key) {
    PdfObject v = getDirectValue(key);
    return v == null ? null : v.asStream();
  }
  /** {@code [l b r t]} array read as a {@link FloatRect2}, or {@link FloatRect2#EMPTY} if absent. */
  public FloatRect2 getRectangle(PdfKey key) {
    PdfArray arr = getArray(key);
    return arr == null ? FloatRect2.EMPTY : arr.toRect();
  }
  /** 6-element array matrix; absent -> {@link Matrix#IDENTITY}. */
  public Matrix getMatrix(PdfKey key) {
    PdfArray arr = getArray(key);
    return arr == null ? Matrix.IDENTITY : arr.toMatrix();
  }

  /** Writes a rectangle as the array {@code [l b r t]}. */
  public void setRectangle(PdfKey key, FloatRect2 rect) {
    PdfArray arr = new PdfArray();
    arr.add(new PdfNumber(rect.getLeft()));
    arr.add(new PdfNumber(rect.getBottom()));
    arr.add(new PdfNumber(rect.getRight()));
    arr.add(new PdfNumber(rect.getTop()));
    put(key, arr);
  }

  /** Writes a 6-element matrix array, the inverse of {@link #getMatrix}. */
  public void setMatrix(PdfKey key, Matrix m) {
    PdfArray arr = new PdfArray();
    // The order is a b c d e f: scaleX, skewY, skewX, scaleY, translateX, translateY.
    arr.add(new PdfNumber(m.getScaleX()));
    arr.add(new PdfNumber(m.getSkewY()));
    arr.add(new PdfNumber(m.getSkewX()));
    arr.add(new PdfNumber(m.getScaleY()));
    arr.add(new PdfNumber(m.getTranslateX()));
    arr.add(new PdfNumber(m.getTranslateY()));
    put(key, arr);
  }

  // ── mutation ────────────────────────────────────────────────────

  /** True when {@code key} has an entry. */
  public boolean hasKey(PdfKey key) { return entries.containsKey(key); }
  /** Same as {@link #hasKey}. */
  public boolean containsKey(PdfKey key) { return hasKey(key); }

  /** All keys in the dictionary (sorted order). */
  public List<PdfKey> keys() { return new ArrayList<>(entries.keySet()); }

  /**
   * Sets {@code key} to {@code val} (or removes it if {@code val} is
   * {@code null}). A non-null value must be unnumbered and must not be a
   * stream.
   */
  public void put(PdfKey key, PdfObject val) {
    // A null value passes both checks and falls through to removal.
    Check.check(val == null || val.isUnnumbered());
    Check.check(val == null || !val.isStream());
    // Null values are never stored, so getValue returning null always means the key is absent.
    if (val == null) entries.remove(key); else entries.put(key, val);
  }

  /** {@link #put}s {@code val} and returns it for chaining. */
  public <T extends PdfObject> T putAndReturn(PdfKey key, T val) {
    put(key, val);
    return val;
  }

  /**
   * Removes {@code key} and returns the prior value, or {@code null}.
   */
  public PdfObject remove(PdfKey key) { return entries.remove(key); }

  /**
   * Moves the value under {@code oldKey} to {@code newKey}, replacing any
   * value already stored under {@code newKey}.
   */
  public void rename(PdfKey oldKey, PdfKey newKey) {
    // No-op if oldKey missing.
    PdfObject value = entries.remove(oldKey);
    // A missing oldKey leaves any value under newKey untouched.
    if (value == null) return;

    // When oldKey equals newKey, this puts the removed value straight back.
    entries.put(newKey, value);
  }

  /**
   * Adds the value for {@code key} to {@code table} and stores
   * the value's {@code toReference(table)} result in its place. No-op if the key
   * is absent or already a reference.
   */
  public void makeIndirect(PdfKey key, ObjectTable table) {
    PdfObject v = entries.get(key);
    // Absent keys and references are skipped, so calling this again does not add the value to the
    // table a second time.
    if (v == null || v.isReference()) return;
    // The value is added to the table before toReference(table) runs, and the result replaces the
    // entry.
    table.addNew(v);
    entries.put(key, v.toReference(table));
  }

  // ── PDF serialization ───────────────────────────────────────────

  // Writes {@code << /key value ... >>} token by token.
  @Override public boolean writeTo(Sized out) {
    // Keys are written in NAME_ORDER, whatever order they were put in.
    if (!out.write(PdfName.ofAscii("<<"))) return false;
    for (Map.Entry<PdfKey, PdfObject> e : entries.entrySet()) {
      if (!out.write(PdfName.ofAscii("/")) ||
          !out.write(ActionUtil.encodeName(e.getKey()).view())) return false;
      if (!e.getValue().writeTo(out)) return false;
    }
    return out.write(PdfName.ofAscii(">>"));
  }
}
