/*
 * Keeps a set of unsigned 32-bit values and routes every point or range edit through a key lookup,
 * which tries the cached lastIndex first and then a binary search, before handing the bit work to
 * BitBlock. Whole-set queries and set algebra walk two sorted key arrays in merge order. Dropping
 * whole blocks compacts the block pool through rebuildIndex, but blocks emptied bit by bit stay
 * indexed, so readers skip empty blocks. Each edit drops the cached cardinality, and freeze turns
 * every mutator into a no-op until thaw.
 */
package com.daldevo.it.font;

import static java.lang.Integer.compareUnsigned;

/**
 * Sparse set of unsigned ints, stored as 512-bit blocks addressed by {@code value >>> 9}.
 * {@code keys} is kept sorted; {@code slots} maps each key position to its block in {@code blocks}.
 */
public final class SparseBitSet {

    /**
     * Nine bits give 512 values per block, which is why nextSetBit, firstBit and the other readers
     * multiply keys by the literal 512.
     */
    private static final int BLOCK_BITS = 9;

    /**
     * -1 doubles as the "no value" result of searches and as a value the set never stores: add,
     * addRange and applyArray skip it.
     */
    public static final int NONE = -1;

    private static final int UNMAPPED = -1;

    /**
     * Cleared by freeze; every mutator returns early while this is false.
     */
    boolean modifiable = true;

    /**
     * NONE marks the count as stale; cardinality recomputes it and stores it again.
     */
    int cachedSize = 0;

    /**
     * Key position of the most recent lookup; readers trust it only after checking it is below
     * keyCount and holds the wanted key.
     */
    int lastIndex = 0;

    /**
     * Block keys in ascending order, so merge walks and binary searches can rely on position.
     */
    int[] keys = new int[0];
    /**
     * slots[i] is the index in blocks of the block for keys[i], so reordering keys never moves
     * block objects.
     */
    int[] slots = new int[0];
    int keyCount = 0;

    /**
     * Entries past blockCount are kept, not dropped, so ensureBlocks can reuse those objects
     * instead of allocating new ones.
     */
    BitBlock[] blocks = new BitBlock[0];
    /**
     * Mutators that go through ensureSize keep this equal to keyCount, which is why several loops
     * bound key positions by blockCount.
     */
    int blockCount = 0;

    public SparseBitSet() {
    }

    /**
     * Starts from an empty, modifiable set, so copyFrom always takes effect here.
     */
    public SparseBitSet(SparseBitSet other) {
        copyFrom(other, true);
    }

    public static void swap(SparseBitSet a, SparseBitSet b) {
        // Exchanges all contents and caches but not the modifiable flag, and does nothing when
        // either set is frozen.
        if (!(a.modifiable && b.modifiable)) return;
        int tempSize = a.cachedSize;
        a.cachedSize = b.cachedSize;
        b.cachedSize = tempSize;
        int tempLastIndex = a.lastIndex;
        a.lastIndex = b.lastIndex;
        b.lastIndex = tempLastIndex;
        int[] tempKeys = a.keys;
        a.keys = b.keys;
        b.keys = tempKeys;
        int[] tempSlots = a.slots;
        a.slots = b.slots;
        b.slots = tempSlots;
        int tempKeyCount = a.keyCount;
        a.keyCount = b.keyCount;
        b.keyCount = tempKeyCount;
        BitBlock[] tempBlocks = a.blocks;
        a.blocks = b.blocks;
        b.blocks = tempBlocks;
        int tempBlockCount = a.blockCount;
        a.blockCount = b.blockCount;
        b.blockCount = tempBlockCount;
    }

    public void reset() {
        // Differs from clear by also making the set modifiable again and by zeroing the cached
        // size and lookup position.
        modifiable = true;
        cachedSize = 0;
        lastIndex = 0;
        keys = new int[0];
        slots = new int[0];
        keyCount = 0;
        blocks = new BitBlock[0];
        blockCount = 0;
    }

    public void clear() {
        keys = new int[0];
        slots = new int[0];
        keyCount = 0;
        blocks = new BitBlock[0];
        blockCount = 0;
    }

    public void freeze() {
        if (modifiable) modifiable = false;
    }

    public boolean isFrozen() {
        return !modifiable;
    }

    /**
     * Makes room for blockCount blocks and the same number of keys, and sets both counts to
     * blockCount, which can also shrink them. It returns false only for a frozen set, and callers
     * use that to abort.
     */
    boolean reserve(int blockCount, boolean alwaysClearBlocks, boolean copyOnResize) {
        if (!modifiable) return false;
        ensureBlocks(blockCount, alwaysClearBlocks);
        ensureKeys(blockCount, alwaysClearBlocks);
        return true;
    }

    boolean ensureSize(int blockCount) {
        return reserve(blockCount, true, false);
    }

    private void ensureBlocks(int blockCount, boolean alwaysClearBlocks) {
        if (blocks.length < blockCount) {
            // Grows to the request or to 1.5 times plus 8, whichever is larger. For example, an
            // empty array asked for 1 block gets max(1, 0 + 0 + 8) = 8 entries.
            BitBlock[] newBlocks = new BitBlock[Math.max(blockCount, blocks.length + (blocks.length >> 1) + 8)];
            // Together these two copies move the whole old array, so spare BitBlock objects past
            // blockCount move across for reuse.
            System.arraycopy(blocks, 0, newBlocks, 0, this.blockCount);
            System.arraycopy(blocks, this.blockCount, newBlocks, this.blockCount, blocks.length - this.blockCount);
            blocks = newBlocks;
        }
        // Only positions newly brought into use are touched. A reused block keeps its old bits
        // unless alwaysClearBlocks is set, so callers that overwrite every block pass false.
        for (int i = this.blockCount; i < blockCount; i++) {
            if (blocks[i] == null) {
                blocks[i] = new BitBlock();
            } else if (alwaysClearBlocks) {
                blocks[i].clear();
            }
        }
        this.blockCount = blockCount;
    }

    private void ensureKeys(int keyCount, boolean alwaysClear) {
        if (keys.length < keyCount) {
            // Uses the same growth rule as ensureBlocks, and keys and slots are always grown
            // together so they stay parallel.
            int newSize = Math.max(keyCount, keys.length + (keys.length >> 1) + 8);
            int[] newKeys = new int[newSize];
            int[] newSlots = new int[newSize];
            System.arraycopy(keys, 0, newKeys, 0, keys.length);
            System.arraycopy(slots, 0, newSlots, 0, slots.length);
            keys = newKeys;
            slots = newSlots;
        }
        // Zeroes only the positions newly brought into use; the caller fills them in afterwards.
        if(alwaysClear) for(int i = this.keyCount; i < keyCount; i++) {
            keys[i] = 0;
            slots[i] = 0;
        }
        this.keyCount = keyCount;
    }

    public void onChange(int size) {

    }

    /**
     * Unfreezing also discards the contents, since clearIndex sets both counts to zero.
     */
    public SparseBitSet thaw() {
        modifiable = true;
        clearIndex();
        return this;
    }

    public void clearIndex() {
        // Block objects stay in the pool for reuse. lastIndex is left as it is because every
        // lookup first checks it against keyCount.
        if(blockCount == 0 && cachedSize == 0) return;
        blockCount = 0;
        keyCount = 0;
        cachedSize = 0;
    }

    public boolean isEmpty() {
        // Scans the pool directly rather than through slots, because blocks emptied by remove or
        // clearRange remain indexed.
        for (int i = 0, n = blockCount; i < n; i++) {
            if (!blocks[i].isEmpty()) return false;
        }
        return true;
    }

    public int computeHash() {
        int hash = 0;
        // Walks in key order and skips empty blocks, so leftover empty blocks do not change the
        // hash. Each step mixes in the key hash and then adds the block hash.
        for (int i = 0, n = keyCount; i < n; i++) {
            BitBlock block = blocks[slots[i]];
            if (!block.isEmpty()) {
                hash = 31 * hash + IntOps.hashKey(keys[i]);
                hash += block.hash();
            }
        }
        return hash;
    }

    private void invalidateCache() {
        cachedSize = NONE;
    }

    public void add(int x) {
        if (!modifiable) return;
        if(x == NONE) return;
        // The cache is dropped before the lookup, because getOrCreateBlock may insert a key and
        // the block bits change right after.
        invalidateCache();
        BitBlock block = getOrCreateBlock(x, true);
        if(block == null) return;
        block.add(x);
    }

    public boolean addRange(int x, int y) {
        if (!modifiable) return true;
        // Rejects a reversed range under unsigned order or either end equal to NONE. A frozen set
        // returns true with no change.
        if (compareUnsigned(x, y) > 0 || x == NONE || y == NONE) return false;
        invalidateCache();
        int keyFrom = blockKey(x);
        int keyTo = blockKey(y);
        // For example, x = 500 and y = 1100 give keyFrom 0 and keyTo 2, so block 0 gets 500..511,
        // block 1 is filled, and block 2 gets 1024..1100.
        if (keyFrom == keyTo) {
            BitBlock block = getOrCreateBlock(x, true);
            if(block == null) return false;
            block.addRange(x, y);
        } else {
            BitBlock blockX = getOrCreateBlock(x, true);
            if(blockX == null) return false;
            blockX.addRange(x, keyBase(keyFrom + 1) - 1);
            // Middle blocks are wholly covered, so fill sets them at once instead of using a
            // per-bit range.
            for (int key = keyFrom + 1; compareUnsigned(key, keyTo) < 0; key++) {
                BitBlock block = getOrCreateBlock(keyBase(key), true);
                if(block == null) return false;
                block.fill();
            }
            BitBlock blockY = getOrCreateBlock(y, true);
            if(blockY == null) return false;
            blockY.addRange(keyBase(keyTo), y);
        }
        return true;
    }

    /**
     * Half-open unsigned test: from is included and to is not.
     */
    private static boolean inRange(int n, int from, int to) {
        return compareUnsigned(from, n) <= 0 &&
                compareUnsigned(n, to) < 0;
    }

    /**
     * Sets (action true) or clears (action false) count values read from values starting at index
     * and spaced by step. A run of values that fall in the same block shares one lookup.
     */
    public void applyArray(boolean action, int[] values, int index, int count, int step) {
        if(!modifiable) return;
        if (count == 0) return;
        invalidateCache();
        int value = values[index];
        do {
            int key = blockKey(value);
            // When clearing, no block is created for an absent key; values in such a block are
            // skipped, because block is null and action is false.
            BitBlock block = getOrCreateBlock(value, action);
            if (action && block == null) return;
            int from = keyBase(key);
            int to = keyBase(key + 1);
            do {
                if (value != NONE && (action || block != null)) {
                    block.set(value, action);
                }
                index += step;
            } while (--count != 0 && inRange(value = values[index], from, to));
        } while (count != 0);
    }

    public void addArray(int[] values, int index, int count, int step) {
        applyArray(true, values, index, count, step);
    }

    public void addArray(int[] values, int index, int count) {
        applyArray(true, values, index, count, 1);
    }

    public void removeArray(int[] values, int index, int count, int step) {
        applyArray(false, values, index, count, step);
    }

    /**
     * Adds each value, not just tests it, and returns false at the first value that is below its
     * predecessor in unsigned order. Values added before that point stay in the set. A frozen set
     * or count 0 gives true with no change.
     */
    public boolean checkArray(boolean anwer, int[] values, int index, int count, int step) {
        if (!modifiable) return true;
        if (count == 0) return true;
        invalidateCache();
        int value = values[index];
        int lastValue = value;
        do {
            int key = blockKey(value);
            // When anwer is false, no block is created for an absent key, and values that fall
            // there are skipped.
            BitBlock block = getOrCreateBlock(value, anwer);
            if (anwer && block == null) return false;
            int to = keyBase(key + 1);
            do {
                if (compareUnsigned(value, lastValue) < 0) {
                    return false;
                }
                lastValue = value;
                if (value != NONE && (anwer || block != null)) {
                    block.add(value);
                }
                index += step;
            } while (--count != 0 && compareUnsigned(value = values[index], to) < 0);
        } while (count != 0);
        return true;
    }

    public boolean containsArray(int[] values, int index, int count, int step) {
        return checkArray(true, values, index, count, step);
    }

    public boolean containsArrayFree(int[] values, int index, int count, int step) {
        return checkArray(false, values, index, count, step);
    }

    public void remove(int x) {
        if (!modifiable) return;
        // Looks up without creating, so removing from an absent block changes nothing, not even
        // the cache. An emptied block stays indexed.
        BitBlock block = findBlock(x);
        if (block == null) return;
        invalidateCache();
        block.remove(x);
    }

    /**
     * Drops every key in [keyFrom, keyTo], keeps the remaining keys and slots in order at the
     * front, then rebuildIndex moves the surviving blocks down. ensureSize shrinks both counts to
     * the survivors.
     */
    private void deleteRange(int keyFrom, int keyTo) {
        if (keyFrom <= keyTo) {
            int[] newIndex = newIndexArray();
            if(newIndex == null) return;
            int newKeyCount = 0;
            for (int index = 0; index < this.keyCount; index++) {
                final int key = keys[index];
                if (key < keyFrom || keyTo < key) {
                    keys[newKeyCount] = keys[index];
                    slots[newKeyCount] = slots[index];
                    newKeyCount++;
                }
            }
            rebuildIndex(newIndex, newKeyCount);
            ensureSize(newKeyCount);
        }
    }

    /**
     * Clears the inclusive range [x, y]. inleFrom and inleTo bound the keys whose blocks lie
     * wholly inside the range; those blocks are dropped, and partly covered edge blocks are
     * cleared bit by bit.
     */
    public void clearRange(int x, int y) {
        if (!modifiable) return;
        if (compareUnsigned(x, y) > 0 || x == NONE) return;
        invalidateCache();
        int keyFrom = blockKey(x);
        int keyTo = blockKey(y);
        // For example, x = 500 and y = 1100 give keyFrom 0 and keyTo 2. Since 500 is not 0,
        // inleFrom is 1. Since 1101 is not 1536, inleTo is 1. Block 0 loses 500..511, block 2
        // loses 1024..1100, and block 1 is deleted.
        int inleFrom = x == keyBase(keyFrom) ? keyFrom : keyFrom + 1;
        int inleTo   = y + 1 == keyBase(keyTo + 1) ? keyTo : keyTo - 1;
        // The first block needs bit clearing when no block is wholly covered or when x starts
        // partway into its block. For x = 10 and y = 20, inleFrom 1 is above inleTo -1, so only
        // clearRange(10, 20) runs, and deleteRange(1, -1) does nothing.
        if (inleFrom > inleTo || keyFrom < inleFrom) {
            BitBlock block = findBlock(x);
            if (block != null) {
                if (keyFrom == keyTo) { // [x - keyX -> y -> keyY] ([x...y] is single block index)
                    block.clearRange(x, y);
                } else { // [x -> keyX] [y -> keyY]
                    block.clearRange(x, keyBase(keyFrom + 1) - 1);
                }
            }
        }
        // The last block is partly covered and is separate from the first one, which was handled
        // above.
        if (inleTo < keyTo && keyFrom != keyTo) {
            BitBlock block = findBlock(y);
            if (block != null) {
                block.clearRange(keyBase(keyTo), y);
            }
        }
        deleteRange(inleFrom, inleTo);
    }

    public boolean contains(int x) {
        BitBlock block = findBlock(x);
        return block != null && block.contains(x);
    }

    public boolean has(int x) {
        return contains(x);
    }

    public boolean includes(int x) {
        return contains(x);
    }

    /**
     * Merge walk over both key arrays; only blocks sharing a key can share values, so unmatched
     * keys just advance the smaller side.
     */
    public boolean intersects(SparseBitSet that) {
        int totalA = this.blockCount;
        int totalB = that.blockCount;
        int a = 0;
        int b = 0;
        while (a < totalA && b < totalB) {
            if (this.keys[a] == that.keys[b]) {
                if (this.blockAt(a).intersects(that.blockAt(b))) {
                    return true;
                }
                a++;
                b++;
            } else {
                if (compareUnsigned(this.keys[a], that.keys[b]) < 0) {
                    a++;
                } else {
                    b++;
                }
            }
        }
        return false;
    }

    public boolean overlaps(SparseBitSet that) {
        return intersects(that);
    }

    public boolean intersectsUpTo(int inclusiveMaxIndex, int except) {
        // Seeds nextSetBit at inclusiveMaxIndex - 1 and then compares the value it reports against
        // except under unsigned order.
        int[] except2 = new int[] { inclusiveMaxIndex - 1 };
        return nextSetBit(except2) && compareUnsigned(except2[0], except) <= 0;
    }

    public void copyFrom(SparseBitSet that, boolean shrinkToFit) {
        if (!modifiable) return;
        // reserve is asked not to clear blocks, because each one is overwritten by copyFrom below.
        if (!reserve(that.blockCount, false, shrinkToFit)) return;
        this.cachedSize = that.cachedSize;
        // Keys and slots are copied as they are and blocks by pool position, so this set takes
        // over the other set's slot layout.
        System.arraycopy(that.keys, 0, this.keys, 0, that.keyCount);
        System.arraycopy(that.slots, 0, this.slots, 0, that.keyCount);
        this.keyCount = that.keyCount;
        for(int i = 0; i < that.blockCount; i++) this.blocks[i].copyFrom(that.blocks[i]);
        this.blockCount = that.blockCount;
    }

    public void assign(SparseBitSet that) {
        copyFrom(that, false);
    }

    public boolean sameAs(SparseBitSet that) {
        // Differing cached sizes settle the answer without touching any block.
        if (isSizeCached() && that.isSizeCached() && this.cachedSize != that.cachedSize) {
            return false;
        }
        int totalA = this.blockCount;
        int totalB = that.blockCount;
        int a = 0;
        int b = 0;
        while (a < totalA && b < totalB) {
            // Empty blocks on either side are skipped, so two sets with equal values are the same
            // even if one still indexes emptied blocks.
            if (this.blockAt(a).isEmpty()) {
                a++;
            } else if (that.blockAt(b).isEmpty()) {
                b++;
            } else if (this.keys[a] == that.keys[b] && this.blockAt(a).sameAs(that.blockAt(b))) {
                a++;
                b++;
            } else  return false;
        }
        while (a < totalA) {
            if (!this.blockAt(a).isEmpty()) return false;
            a++;
        }
        while (b < totalB) {
            if (!that.blockAt(b).isEmpty()) return false;
            b++;
        }
        return true;
    }

    public boolean isSubsetOf(SparseBitSet that) {
        // When both sizes are known, a larger cardinality rules out being a subset.
        if (isSizeCached() && that.isSizeCached() && compareUnsigned(this.cachedSize, that.cachedSize) > 0) {
            return false;
        }
        int a = 0;
        int b = 0;
        while (a < this.keyCount && b < that.keyCount) {
            final int keyA = this.keys[a];
            final int keyB = that.keys[b];
            final BitBlock blockA = this.blockAt(a);
            // A key found only in this set is allowed only if its block is empty; a key found only
            // in that set constrains nothing.
            if (compareUnsigned(keyA, keyB) < 0) {
                if (!blockA.isEmpty()) return false;
                a++;
            } else if (compareUnsigned(keyB, keyA) < 0) {
                b++;
            } else  if(!blockA.isSubsetOf(that.blockAt(b))) return false;
            else {
                a++;
                b++;
            }
        }
        while (a < this.keyCount) {
            if (!this.blockAt(a++).isEmpty()) return false;
        }
        return true;
    }

    /**
     * One entry per block in the pool; rebuildIndex fills it with each block's new key position or
     * -1.
     */
    private int[] newIndexArray() {
        int[] newIndex = new int[this.blockCount];
        return newIndex;
    }

    /**
     * Needs slots[0..newKeyCount) to hold distinct pool indices below blockCount. Blocks that no
     * key points to get -1 and are dropped by compactBlocks.
     */
    private void rebuildIndex(int[] newIndex, int newKeyCount) {
        for (int i = 0; i < newIndex.length; i++) newIndex[i] = -1;
        for (int i = 0; i < newKeyCount; i++) {
            newIndex[slots[i]] = i;
        }
        compactBlocks(newIndex);
    }

    /**
     * Copies each surviving block's bits into the lowest free pool position and points its key's
     * slot there. Key order is not changed, and blocks at or past the new count stay in the pool
     * for reuse.
     */
    private void compactBlocks(int[] newIndex) {
        int j = 0;
        for (int i = 0; i < this.blockCount; i++) {
            if (newIndex[i] == -1) continue;
            if (j < i) {
                this.blocks[j].copyFrom(this.blocks[i]);
            }
            slots[newIndex[i]] = j;
            j++;
        }
    }

    /**
     * Applies the op code in two passes. The first counts the result keys into totalRez: shared
     * keys always count, keys only in this set count when findA, and keys only in b count when
     * findB. The second pass fills the arrays from the end backwards.
     */
    void combine(int ops, boolean findA, boolean findB, SparseBitSet b) {
        if (!modifiable) return;
        invalidateCache();
        int totalA = blockCount;
        int _totalB = b.blockCount;
        int newKeyCount = totalA;
        int totalRez = 0;
        int a = 0; int b_index = 0;
        int offset = 0;
        int[] newIndex = null;
        // rez - новый размер слотов и позиция с конца для итератора по создаваемым блокам
        if(!findA) {
            // When keys only in this set are not kept, they are dropped before the second pass, so
            // the shared keys are packed to the front in place.
            newIndex = newIndexArray();
        }
        while (a < totalA && b_index < _totalB) {
            // Пока мы идём с двух множеств.
            if (this.keys[a] == b.keys[b_index]) {
                // Собраем если есть собие пересечение
                if(!findA) {
                    if(offset < a) {
                        this.keys[offset] = this.keys[a];
                        this.slots[offset] = this.slots[a];
                    }
                    offset++;
                }
                totalRez++;
                a++;
                b_index++;
            } else if (compareUnsigned(this.keys[a], b.keys[b_index]) < 0) {
                // Блок есть только в первом множестве: учитываем, если он сохраняется
                if(findA) {
                    totalRez++;
                }
                a++;
            } else {
                if(findB) {
                    totalRez++;
                }
                b_index++;
            }
        }
        // В конце учитываем неохваченные если требуется
        if(findA) {
            totalRez += totalA - a;
        }
        if(findB) {
            totalRez += _totalB - b_index;
        }
        // After packing, only the offset shared keys remain, and rebuildIndex moves their blocks
        // down to match.
        if(!findA) {
            totalA = offset;
            newKeyCount = offset;
            rebuildIndex(newIndex, offset);
        }
        // Grows keys and the pool to the result size. The new blocks are cleared, ready to receive
        // copies of blocks found only in b.
        if (!ensureSize(totalRez)) return;
        int keyA = newKeyCount;
        int keyB = _totalB;
        int rez = totalRez;
        // Writing backwards from rez is safe, because rez never drops below keyA, so no unread key
        // is overwritten. For example, this = {1, 3} and b = {2, 3} with both flags set give
        // totalRez 3: key 3 goes to position 2, key 2 from b goes to position 1 with slot 2, and
        // the tail loop moves key 1 to position 0.
        while (keyA != 0 && keyB != 0) {
            if (this.keys[keyA - 1] == b.keys[keyB - 1]) {
                keyA--;
                keyB--;
                rez--;
                this.keys[rez] = this.keys[keyA];
                this.slots[rez] = this.slots[keyA];
                // slots[rez] was just copied from slots[keyA], so the shared block is combined in
                // place.
                BitBlock.combine(ops, blockAt(rez), this.blockAt(keyA), b.blockAt(keyB));
                this.blockAt(rez).refresh();
            } else if (compareUnsigned(this.keys[keyA - 1], b.keys[keyB - 1]) > 0) {
                keyA--;
                if(findA) {
                    rez--;
                    this.keys[rez] = this.keys[keyA];
                    this.slots[rez] = this.slots[keyA];
                }
            } else {
                keyB--;
                if(findB) {
                    rez--;
                    this.keys[rez] = b.keys[keyB];
                    // Blocks found only in b take fresh pool positions after the existing blocks,
                    // counted upward from newKeyCount.
                    this.slots[rez] = newKeyCount++;
                    this.blockAt(rez).copyFrom(b.blockAt(keyB));
                }
            }
        }
        // В конце копируем неохваченные если требуется
        if(findA) {
            while (keyA != 0) {
                keyA--;
                rez--;
                this.keys[rez] = this.keys[keyA];
                this.slots[rez] = this.slots[keyA];
            }
        }
        if(findB) {
            while (keyB != 0) {
                keyB--;
                rez--;
                this.keys[rez] = b.keys[keyB];
                this.slots[rez] = newKeyCount++;
                this.blockAt(rez).copyFrom(b.blockAt(keyB));
            }
        }
        assert rez == 0;
        ensureSize(totalRez);
    }

    void applyOperation(int ops, SparseBitSet b) {
        // The two flags come from evaluating the op on a value present only in this set (1, 0) and
        // on a value present only in b (0, 1).
        combine(ops, IntOps.applyOp(ops, 1L, 0L) != 0L,
                IntOps.applyOp(ops, 0L, 1L) != 0L, b);
    }

    public void union(SparseBitSet b) {
        applyOperation(1, b);
    }

    public void intersect(SparseBitSet b) {
        applyOperation(0, b);
    }

    public void symmetricDifference(SparseBitSet b) {
        applyOperation(4, b);
    }

    public void difference(SparseBitSet b) {
        applyOperation(2, b);
    }

    /**
     * Takes a start position in a one-element array and writes the found value back into it, or
     * NONE when no set bit follows. NONE as input starts from the first set bit.
     */
    public boolean nextSetBit(int[] fromIndexInOut) {
        if (fromIndexInOut[0] == NONE) {
            fromIndexInOut[0] = firstBit();
            return fromIndexInOut[0] != NONE;
        }
        int key = blockKey(fromIndexInOut[0]);
        int index = lastIndex;
        // The cached lastIndex is used only if it is in bounds and holds the right key; otherwise
        // the binary search gives the first key at or above it.
        if (compareUnsigned(index, keyCount) >= 0 || this.keys[index] != key) {
            int mid = findKeyIndex(key);
            index = insertionPoint(mid);
            if (compareUnsigned(index, keyCount) >= 0) {
                fromIndexInOut[0] = NONE;
                return false;
            }
            lastIndex = index;
        }
        if (this.keys[index] == key) {
            int base = this.keys[index];
            // The block reports a position inside the block, which becomes a full value by adding
            // key * 512.
            if (blocks[slots[index]].nextSetBit(fromIndexInOut)) {
                fromIndexInOut[0] = fromIndexInOut[0] + base * 512;
                return true;
            }
            index++;
        }
        // Later blocks are searched from their first bit, and lastIndex moves to the block where
        // the search succeeds.
        for (int i = index; i < keyCount; i++) {
            int bit = blocks[slots[i]].firstBit();
            if (bit != NONE) {
                fromIndexInOut[0] = this.keys[i] * 512 + bit;
                lastIndex = i;
                return true;
            }
        }
        fromIndexInOut[0] = NONE;
        return false;
    }

    public boolean prevSetBit(int[] fromIndexInOut) {
        if (fromIndexInOut[0] == NONE) {
            fromIndexInOut[0] = lastBit();
            return fromIndexInOut[0] != NONE;
        }
        int key = blockKey(fromIndexInOut[0]);
        int ki = findKeyIndex(key);
        // When the key is absent, the insertion point names the next larger key, so the index--
        // below lands on the greatest smaller key.
        int index = insertionPoint(ki);
        if (compareUnsigned(index, keyCount) < 0 && this.keys[index] == key && blocks[slots[index]].prevSetBit(fromIndexInOut)) {
            fromIndexInOut[0] = fromIndexInOut[0] + this.keys[index] * 512;
            return true;
        }
        index--;
        for (int i = index; i >= 0; i--) {
            int bit = blocks[slots[i]].lastBit();
            if (bit != NONE) {
                fromIndexInOut[0] = this.keys[i] * 512 + bit;
                return true;
            }
        }
        fromIndexInOut[0] = NONE;
        return false;
    }

    /**
     * Continues from toIndexInOut[0], the end of the previous range, and returns an inclusive run
     * of consecutive set values. For example, if successive nextSetBit results are 5, 6, 7 and
     * then 9, the range is [5, 7].
     */
    public boolean nextRange(int[] fromIndexInOut, int[] toIndexInOut) {
        int[] iterIndex = new int[]{toIndexInOut[0]};
        if (!nextSetBit(iterIndex)) {
            fromIndexInOut[0] = toIndexInOut[0] = NONE;
            return false;
        }
        toIndexInOut[0] = fromIndexInOut[0] = iterIndex[0];
        while (nextSetBit(iterIndex)) {
            if (iterIndex[0] != toIndexInOut[0] + 1) break;
            toIndexInOut[0] += 1;
        }
        return true;
    }

    public boolean prevRange(int[] fromIndexInOut, int[] toIndexInOut) {
        // Mirrors nextRange going downward: it starts from fromIndexInOut[0] and lowers the start
        // while the values just below are set.
        int[] iterIndex = new int[] { fromIndexInOut[0] };
        if (!prevSetBit(iterIndex)) {
            fromIndexInOut[0] = toIndexInOut[0] = NONE;
            return false;
        }
        toIndexInOut[0] = fromIndexInOut[0] = iterIndex[0];
        while (prevSetBit(iterIndex)) {
            if (iterIndex[0] != fromIndexInOut[0] - 1) break;
            fromIndexInOut[0] -= 1;
        }
        return true;
    }

    /**
     * Writes up to length values into array starting at offset and returns how many were written.
     * NONE starts from the first block.
     */
    public int fillNext(int x, int[] array, int offset, int length) {
        int keyIndex = 0;
        int bitIndex = 0;
        if (x != NONE) {
            int key = blockKey(x);
            int index = lastIndex;
            if (compareUnsigned(index, keyCount) >= 0 || this.keys[index] != key) {
                int mid = findKeyIndex(key);
                index = insertionPoint(mid);
                if (compareUnsigned(index, keyCount) >= 0) return 0;
            }
            keyIndex = index;
            // Blocks start at the offset of x + 1. If that offset wraps to 0, for example when x =
            // 511 and bitOffset(512) = 0, x was the last value of its block and the walk starts at
            // the next key.
            bitIndex = bitOffset(x + 1);
            if (bitIndex == 0) {
                keyIndex++;
                bitIndex = 0;
            }
        }
        int filledTotal = length;
        for (int i = keyIndex; i < keyCount && length != 0; i++) {
            int base = keyBase(this.keys[i]);
            int filled = blocks[slots[i]].fillNext(base, bitIndex, array, offset, length);
            offset = offset + filled;
            length = length - filled;
            bitIndex = 0;
        }
        return filledTotal - length;
    }

    public int fillPrev(int x, int[] array, int offset, int length) {
        int totalLength = length;
        int keyIndex = 0;
        int bitIndex = 0;
        if (x != NONE) {
            int key = blockKey(x);
            int index = lastIndex;
            if (compareUnsigned(index, keyCount) >= 0 || this.keys[index] != key) {
                int mid = findKeyIndex(key);
                index = insertionPoint(mid);
                if (compareUnsigned(index, keyCount) >= 0) {
                    // When x lies beyond every key, this fills consecutive values from x + 1
                    // upward and stops before reaching NONE or when length runs out.
                    for (++x; x != NONE && length != 0; x++) {
                        array[offset++] = x;
                        length--;
                    }
                    return totalLength - length;
                }
            }
            keyIndex = index;
            bitIndex = bitOffset(x + 1);
            if (bitIndex == 0) {
                keyIndex++;
                bitIndex = 0;
            }
        }
        x++;
        // inOut carries a running value through each block's fillPrev; whatever it ends at seeds
        // the consecutive fill after the last block.
        int[] inOut = new int[] { x };
        for (int i = keyIndex; i < keyCount && length != 0; i++) {
            int base = keyBase(this.keys[i]);
            int filled = blocks[slots[i]].fillPrev(base, bitIndex, array, offset, length, inOut);
            offset += filled;
            length -= filled;
            bitIndex = 0;
        }
        x = inOut[0];
        // Fills consecutive values from that point while they stay below NONE under unsigned
        // order.
        while (compareUnsigned(x, -1) < 0 && length != 0) {
            array[offset++] = x++;
            length--;
        }
        return totalLength - length;
    }

    public boolean isSizeCached() {
        return cachedSize != NONE;
    }

    public int cardinality() {
        if (isSizeCached()) {
            return cachedSize;
        }
        int total = 0;
        // Empty blocks contribute zero, so summing the whole pool gives the count; the result is
        // stored until the next edit.
        for (int i = 0, n = this.blockCount; i < n; i++) {
            total += blocks[i].cardinality();
        }
        cachedSize = total;
        return cachedSize;
    }

    public int firstBit() {
        // Walks keys in ascending order through slots and returns the first non-empty block's
        // lowest value as key * 512 + offset.
        for (int i = 0, n = blockCount; i < n; i++) {
            BitBlock block = blocks[slots[i]];
            if (!block.isEmpty()) return keys[i] * 512 + block.firstBit();
        }
        return NONE;
    }

    public int lastBit() {
        for (int i = blockCount - 1; i >= 0; i--) {
            BitBlock block = blocks[slots[i]];
            if (!block.isEmpty()) return keys[i] * 512 + block.lastBit();
        }
        return NONE;
    }

    /**
     * Returns the position of key, or ~insertionPoint when it is absent. For keys {2, 5, 9} and
     * key 6, low ends at 2, so it returns ~2 = -3.
     */
    private int findKeyIndex(int key) {
        int low = 0;
        int high = keyCount - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            int cmp = key - this.keys[mid];
            if (cmp < 0) {
                high = mid - 1;
            } else if (cmp > 0) {
                low = mid + 1;
            } else return mid;
        }
        return ~low;
    }

    /**
     * Turns a findKeyIndex result into a position: a hit stays as it is and a miss, ~p, becomes p.
     */
    private static int insertionPoint(int keyIndex) {
        return keyIndex < 0 ? ~keyIndex : keyIndex;
    }

    /**
     * Finds the block holding x, or with pushToIndex inserts a new key for it. It returns null
     * when the key is absent and pushToIndex is false, or when the set is frozen. Callers
     * invalidate the cache themselves.
     */
    BitBlock getOrCreateBlock(int x, boolean pushToIndex) {
        int key = blockKey(x);
        // check last
        int index = lastIndex;
        if (compareUnsigned(index, keyCount) < 0 && this.keys[index] == key) {
            BitBlock block = this.blocks[slots[index]];
            return block;
        }
        // find or create
        int sizeIndex = blockCount;
        int mid = findKeyIndex(key);
        index = insertionPoint(mid);
        if (mid < 0) {
            if (!pushToIndex) return null;
            // key is absent: add one block and insert the key at its sorted position
            if (!ensureSize(blockCount + 1)) return null;
            this.blocks[sizeIndex].clear();
            // keyCount has already grown, so keyCount - 1 - index is the number of old keys at or
            // after index. For keys {2, 9}, inserting 5 gives index 1, one key moves up, and then
            // keys[1] = 5 and slots[1] = 2.
            System.arraycopy(this.keys, index, this.keys, index + 1, this.keyCount - 1 - index);
            System.arraycopy(this.slots, index, this.slots, index + 1, this.keyCount - 1 - index);
            this.keys[index] = key;
            this.slots[index] = sizeIndex;
        }
        lastIndex = index;
        return blocks[slots[index]];
    }

    /**
     * Like getOrCreateBlock but never inserts; a miss returns null and leaves lastIndex unchanged.
     */
    BitBlock findBlock(int x) {
        int key = blockKey(x);
        // check last
        int index = lastIndex;
        if (compareUnsigned(index, keyCount) < 0 && this.keys[index] == key) {
            return blocks[slots[index]];
        }
        // find
        int mid = findKeyIndex(key);
        if (mid < 0) return null;
        lastIndex = mid;
        return blocks[slots[mid]];
    }

    /**
     * Takes a position in key order, not a pool index, and maps it through slots.
     */
    BitBlock blockAt(int index) {
        assert compareUnsigned(index, keyCount) < 0;
        return blocks[slots[index]];
    }

    static int blockKey(int x) {
        return x >>> BLOCK_BITS;
    }

    static int bitOffset(int x) {
        return x & (512 - 1);
    }

    static int keyBase(int key) {
        return key << BLOCK_BITS;
    }

}
