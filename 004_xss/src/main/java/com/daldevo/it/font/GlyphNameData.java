/*
 * The Adobe Glyph List (glyphlist.txt beside this class, Adobe's file as published, with its
 * licence) as the byte tree that GlyphNames and GlyphUnicode walk. Byte 1 holds the number of roots,
 * then come their 2-byte big-endian offsets. A node holds its characters (high bit set while more
 * follow), then a byte with its child count (high bit set when a Unicode value follows), the
 * 2-byte value if any, and the 2-byte offsets of its children. A name listed with several code
 * points keeps the first.
 */
package com.daldevo.it.font;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public final class GlyphNameData {
    public static final byte[] data = build();

    private GlyphNameData() {
    }

    private static byte[] build() {
        TreeMap<String, Integer> names = new TreeMap<>();
        try (InputStream in = GlyphNameData.class.getResourceAsStream("glyphlist.txt");
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII))) {
            for (String line; (line = reader.readLine()) != null; ) {
                int semicolon = line.indexOf(';');
                if (!line.startsWith("#") && semicolon > 0) {
                    names.put(line.substring(0, semicolon), Integer.parseInt(line.substring(semicolon + 1, semicolon + 5), 16));
                }
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        List<Node> roots = children(names);
        int size = place(roots, 2 + 2 * roots.size());
        byte[] tree = new byte[size];
        tree[1] = (byte) roots.size();
        for (int i = 0; i < roots.size(); i++) {
            tree[2 + 2 * i] = (byte) (roots.get(i).offset >> 8);
            tree[3 + 2 * i] = (byte) roots.get(i).offset;
            roots.get(i).write(tree);
        }
        return tree;
    }

    /** Gives each node its offset, depth first from at; returns the end of the last one. */
    private static int place(List<Node> nodes, int at) {
        for (Node node : nodes) {
            node.offset = at;
            at = place(node.children, at + node.label.length() + 1 + (node.value != null ? 2 : 0) + 2 * node.children.size());
        }
        return at;
    }

    /** Groups names (suffixes with their values) by first character into compressed nodes. */
    private static List<Node> children(TreeMap<String, Integer> names) {
        List<Node> nodes = new ArrayList<>();
        while (!names.isEmpty()) {
            char first = names.firstKey().charAt(0);
            TreeMap<String, Integer> group = new TreeMap<>(names.subMap(String.valueOf(first), String.valueOf((char) (first + 1))));
            names.keySet().removeAll(group.keySet());
            StringBuilder label = new StringBuilder();
            label.append(first);
            group = strip(group, 1);
            // extend the label while every name goes on with one same character
            while (!group.containsKey("") && group.firstKey().charAt(0) == group.lastKey().charAt(0)) {
                label.append(group.firstKey().charAt(0));
                group = strip(group, 1);
            }
            Node node = new Node();
            node.label = label.toString();
            node.value = group.remove("");
            node.children = children(group);
            nodes.add(node);
        }
        return nodes;
    }

    private static TreeMap<String, Integer> strip(TreeMap<String, Integer> names, int count) {
        TreeMap<String, Integer> rest = new TreeMap<>();
        names.forEach((name, value) -> rest.put(name.substring(count), value));
        return rest;
    }

    private static final class Node {
        String label;
        Integer value;
        List<Node> children;

        int offset;

        void write(byte[] tree) {
            int at = offset;
            for (int i = 0; i < label.length(); i++) {
                tree[at++] = (byte) (label.charAt(i) | (i + 1 < label.length() ? 0x80 : 0));
            }
            tree[at++] = (byte) (children.size() | (value != null ? 0x80 : 0));
            if (value != null) {
                tree[at++] = (byte) (value >> 8);
                tree[at++] = (byte) (int) value;
            }
            for (Node child : children) {
                tree[at++] = (byte) (child.offset >> 8);
                tree[at++] = (byte) child.offset;
                child.write(tree);
            }
        }
    }
}
