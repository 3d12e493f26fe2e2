/*
 * Direct-mapped table of int values with one value per slot. A value's slot comes from multiplying
 * it by a constant and keeping the top bits. insert overwrites whatever the slot holds, and find
 * returns the slot only when it holds the same value, otherwise -1. allocate must run before any
 * lookup, and clear drops the array.
 */
package com.daldevo.it.codec;

/** Multiplicative hash table of int values. */
public final class HashTable {
    /** Hash multiplier. */
    public static final int HASH_MULTIPLIER = 0x1e35a7bd;
    public int[] table;
    public int shift;
    public int bits;

    /**
     * Multiplies by HASH_MULTIPLIER and keeps the top 32-shift bits; with bits 12, shift is 20 and
     * indices fall in 0..4095.
     */
    public static int hash(int p, int shift) {
        return (p * HASH_MULTIPLIER) >>> shift;
    }

    public int getAt(int index) {
        assert (index >>> this.bits) == 0;
        return table[index];
    }

    public void setAt(int index, int p) {
        assert (index >>> this.bits) == 0;
        table[index] = p;
    }

    public void insert(int p) {
        final int index = hash(p, this.shift);
        // There is always room for the current entry, evict an old
        // entry if needed.
        table[index] = p;
    }

    public int indexOf(int p) {
        return hash(p, this.shift);
    }

    public int find(int p) {
        final int index = hash(p, this.shift);
        return (table[index] == p) ? index : -1;
    }

    public boolean allocate(int bits) {
        assert bits > 0;
        table = new int[1 << bits];
        this.shift = 32 - bits;
        this.bits = bits;
        return true;
    }

    public void clear() {
        this.table = null;
    }

    public static void copyTable(final HashTable from, final HashTable to) {
        assert from.bits == to.bits;
        System.arraycopy(from.table, 0, to.table, 0, 1 << to.bits);
    }
}
