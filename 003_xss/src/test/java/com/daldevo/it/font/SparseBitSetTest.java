/*
 * Exercises SparseBitSet through its public calls. One test builds a set whose members cross page
 * boundaries and walks it forwards and backwards. The other checks union, intersection,
 * difference, symmetric difference and the subset and overlap tests against hand-counted results.
 */
package com.daldevo.it.font;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The set that code point and glyph sets rest on, across its 512-value pages. */
class SparseBitSetTest {

    /**
     * Collects the members in ascending order. The one-element array is the cursor that nextSetBit
     * reads and advances; starting it at NONE makes the walk begin before the smallest value.
     */
    private static List<Integer> values(SparseBitSet set) {
        List<Integer> out = new ArrayList<>();
        int[] cursor = {SparseBitSet.NONE};
        while (set.nextSetBit(cursor)) {
            out.add(cursor[0]);
        }
        return out;
    }

    @Test
    void addRemoveAndWalkAcrossPages() {
        SparseBitSet set = new SparseBitSet();
        set.add(70000);
        // The range includes both ends, as 514 in the expected list shows. It straddles 512, so
        // the walk has to cross from one 512-value page to the next.
        set.addRange(510, 514);
        set.add(3);
        set.remove(512);
        assertEquals(List.of(3, 510, 511, 513, 514, 70000), values(set));
        assertEquals(6, set.cardinality());
        assertTrue(set.contains(513));
        assertFalse(set.contains(512));
        assertEquals(3, set.firstBit());
        assertEquals(70000, set.lastBit());
        int[] cursor = {70000};
        // Stepping back from 70000 lands on 514, the nearest member below it, many pages earlier.
        assertTrue(set.prevSetBit(cursor));
        assertEquals(514, cursor[0]);
        set.clearRange(0, 600);
        assertEquals(List.of(70000), values(set));
    }

    @Test
    void setOperations() {
        SparseBitSet a = new SparseBitSet();
        a.addRange(0, 9);
        a.add(1000);
        SparseBitSet b = new SparseBitSet();
        b.addRange(5, 14);
        b.add(2000);

        SparseBitSet union = new SparseBitSet(a);
        union.union(b);
        // The union holds 0 to 14 (15 values) plus 1000 and 2000, which gives 17.
        assertEquals(17, union.cardinality());
        SparseBitSet both = new SparseBitSet(a);
        both.intersect(b);
        assertEquals(List.of(5, 6, 7, 8, 9), values(both));
        SparseBitSet onlyA = new SparseBitSet(a);
        onlyA.difference(b);
        assertEquals(List.of(0, 1, 2, 3, 4, 1000), values(onlyA));
        SparseBitSet either = new SparseBitSet(a);
        either.symmetricDifference(b);
        // The symmetric difference keeps 0 to 4, 10 to 14, 1000 and 2000: 5 + 5 + 1 + 1 = 12.
        assertEquals(12, either.cardinality());
        assertTrue(both.isSubsetOf(a));
        assertFalse(a.isSubsetOf(b));
        assertTrue(a.intersects(b));
    }
}
