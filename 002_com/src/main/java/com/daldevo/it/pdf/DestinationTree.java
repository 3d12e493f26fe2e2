/*
 * Stores FormField values in a tree keyed by dot-separated path parts, as split by PathTokenizer.
 * insert walks the parts from the root, reusing a child with a matching name and creating missing
 * ones, then sets the destination on the last node. findNode and destinationFor walk the same way
 * without creating nodes. Nodes holding a destination can also be counted and addressed by a
 * depth-first index.
 */
package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.List;

final class DestinationTree {

    static final class Node {
        private final List<Node> children = new ArrayList<>();
        private final Chars name;
        private final int depth;
        /**
         * Null until set; search and countAll count only nodes whose destination is non-null.
         */
        private FormField destination;

        Node() {
            this.name = Chars.EMPTY;
            this.depth = 0;
        }

        Node(Chars name, int depth) {
            this.name = name;
            this.depth = depth;
        }

        void addChild(Node child) {
            children.add(child);
        }

        int childCount() {
            return children.size();
        }

        Node child(int index) {
            return children.get(index);
        }

        FormField destinationAt(int index) {
            // The one-element array is a counter shared across the recursion, so each node holding
            // a destination uses up one step of the index.
            return search(new int[]{index});
        }

        int count() {
            return countAll();
        }

        void setDestination(FormField destination) {
            this.destination = destination;
        }

        FormField destination() {
            return destination;
        }

        Chars name() {
            return name;
        }

        int depth() {
            return depth;
        }

        /**
         * Pre-order, so a node's own destination comes before its children's. Example: root has
         * child a with a destination, and a has child b with one; index 0 finds a, index 1 finds
         * b, and index 2 returns null.
         */
        private FormField search(int[] parameters) {
            if (destination != null) {
                if (parameters[0] == 0) {
                    return destination;
                }
                parameters[0]--;
            }
            for (int index = 0; index < childCount(); index++) {
                FormField found = child(index).search(parameters);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }

        private int countAll() {
            int count = 0;
            if (destination != null) {
                count++;
            }
            for (int index = 0; index < childCount(); index++) {
                count += child(index).countAll();
            }
            return count;
        }
    }

    private final Node root = new Node();

    Node root() {
        return root;
    }

    Node addChild(Node parent, Chars name) {
        if (parent == null) {
            return null;
        }
        int depth = parent.depth() + 1;
        // Root has depth 0, so paths are limited to 32 parts; a deeper part makes insert fail,
        // though nodes already created for earlier parts stay in the tree.
        if (depth > 32) {
            return null;
        }
        Node child = new Node(name, depth);
        parent.addChild(child);
        return child;
    }

    Node child(Node parent, StringView name) {
        if (parent == null) {
            return null;
        }
        // The first child with an equal name wins; insert never adds a second child with the same
        // name because it looks one up before adding.
        for (int index = 0; index < parent.childCount(); index++) {
            Node child = parent.child(index);
            if (child.name().view().equals(name)) {
                return child;
            }
        }
        return null;
    }

    boolean insert(Chars path, FormField destination) {
        if (path.isEmpty()) {
            return false;
        }
        Node node = root();
        Node parent = null;
        PathTokenizer tokens = new PathTokenizer(path);
        while (true) {
            StringView part = tokens.next();
            // The tokenizer returns an empty part both at the end of the path and at an empty
            // segment, so a path such as a..b stops after a and sets the destination there.
            if (part.isEmpty()) {
                break;
            }
            parent = node;
            node = child(parent, part);
            if (node == null) {
                node = addChild(parent, Chars.fromView(part));
                if (node == null) {
                    return false;
                }
            }
        }
        // A path whose first part is empty, such as .a, never leaves the root, and the root is
        // never given a destination.
        if (node == root()) {
            return false;
        }
        // Any destination already on this node is replaced.
        node.setDestination(destination);
        return true;
    }

    FormField destinationFor(Chars path) {
        Node node = findNode(path);
        return node != null ? node.destination() : null;
    }

    Node findNode(Chars path) {
        if (path.isEmpty()) {
            return null;
        }
        Node node = root();
        StringView part;
        PathTokenizer tokens = new PathTokenizer(path);
        // The same stop at the first empty part applies; a path starting with a dot returns the
        // root, whose destination stays null.
        while (node != null && !(part = tokens.next()).isEmpty()) {
            node = child(node, part);
        }
        return node;
    }
}
