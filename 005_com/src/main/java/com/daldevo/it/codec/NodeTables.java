/*
 * Builds two fixed four-way trees of edge-flag masks at class load: one from level 0 and one from
 * level 1, both ending in leaves at level 4. buildNode recurses, and initNode derives each node's
 * masks from its flags, where 0x07 marks a set column and 0x38 a set row.
 */
package com.daldevo.it.codec;

/**
 * Static Node hierarchies.
 */
final class NodeTables {
    private NodeTables() {}

    static class Node {
        int edgeFlags;

        final int[] horizontalEdgeFlags = new int[2];
        final int[] verticalEdgeFlags = new int[2];
    }

    static final class Leaf extends Node {
        final int[] extraMasks = new int[3];
    }

    static final class Branch extends Node {
        int highBits;
        int lowBits;
        final Node[] children = new Node[4];
    }

    static final Node[] roots = new Node[2];

    static {
        roots[0] = buildNode(0, 1, 0);
        roots[1] = buildNode(1, 1, 0);
    }

    /**
     * Level 4 must be a Leaf and every other level a Branch, or the cast fails.
     */
    private static void initNode(Node node, int level, int edgeFlags) {
        node.edgeFlags = edgeFlags;
        node.horizontalEdgeFlags[0] = edgeFlags | 0x38;
        node.verticalEdgeFlags[0] = edgeFlags | 0x07;

        if (level == 4) {
            Leaf leaf = (Leaf) node;

            node.horizontalEdgeFlags[1] = edgeFlags & 0x3c;
            node.verticalEdgeFlags[1] = edgeFlags & 0x37;

            leaf.extraMasks[0] = 0x10 | (edgeFlags & 7);
            leaf.extraMasks[1] = edgeFlags | 0x01;
            leaf.extraMasks[2] = edgeFlags & 0x34;
        } else {
            Branch branch = (Branch) node;

            node.horizontalEdgeFlags[1] = edgeFlags & 0x38;
            node.verticalEdgeFlags[1] = edgeFlags & 0x7;

            branch.highBits = 0x38;
            branch.lowBits = 0x07;

            // Only level-3 branches, the parents of leaves, fold their own edge bits into highBits
            // and lowBits.
            if (level == 3) {
                branch.highBits |= edgeFlags & 0x4;
                branch.lowBits |= edgeFlags & 0x30;
            }

        }
    }

    /**
     * A child's column and row follow from its index: child 0 gets (1, 1), child 1 gets (column,
     * 0), child 2 gets (1, row) and child 3 gets (0, 0). Under buildNode(0, 1, 0) the children get
     * edge flags 0x3f, 0x07, 0x07 and 0.
     */
    private static Branch buildNode(int level, int column, int row) {
        Branch branch = new Branch();
        initNode(branch, level, (column != 0 ? 0x7 : 0) | (row != 0 ? 0x38 : 0));
        if (level == 3) {
            for (int child = 0; child < 4; child++) {
                Leaf leaf = new Leaf();
                branch.children[child] = leaf;
                initNode(leaf, level + 1,
                        (child != 3 && (child != 1 || column != 0) ? 0x7 : 0) |
                        (child != 0 && (child != 2 || row == 0) ? 0 : 0x38));
            }
        }
        else {
            for (int child = 0; child < 4; child++) {
                branch.children[child] =
                buildNode(level + 1,
                        child != 3 && (child != 1 || column != 0) ? 1 : 0,
                        child != 0 && (child != 2 || row == 0) ? 0 : 1);
            }
        }
        return branch;
    }
}
