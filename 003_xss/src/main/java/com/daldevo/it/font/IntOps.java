/*
 * Small integer helpers shared by the set code: the word-wise set operations and the key mix used
 * in set hashes.
 */
package com.daldevo.it.font;

/**
 * Integer helpers for the set pages.
 */
final class IntOps {

    private IntOps() {
    }

    /**
     * Applies a set operation to two words: 0 intersection, 1 union, 2 difference (a minus b),
     * 3 reverse difference (b minus a), 4 symmetric difference.
     */
    static long applyOp(int ops, long a, long b) {
        return switch (ops) {
            case 0 -> a & b;
            case 1 -> a | b;
            case 2 -> a & ~b;
            case 3 -> ~a & b;
            case 4 -> a ^ b;
            default -> throw new IllegalArgumentException("set operation " + ops);
        };
    }

    /** Spreads a page key over the int range for hashing. */
    static int hashKey(int key) {
        return key * -1640531535;
    }
}
