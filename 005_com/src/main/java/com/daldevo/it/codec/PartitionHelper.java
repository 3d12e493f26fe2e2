package com.daldevo.it.codec;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Partition-tree state of the AV1 encoder ({@link ImageCodec}): the intra edge tree that gives each
 * block's neighbour availability, and the default CDF table of each coefficient quantizer
 * category, loaded from {@code av1_cdfs.bin}.
 *
 * <p>A table holds every CDF an intra frame codes, one entry per value, in the order of dav1d's
 * {@code CdfContext} less the fields that only inter frames use: the coefficient CDFs at 0, the
 * mode CDFs from 3138 (chroma mode, partition, CfL alpha, intra transform types, CfL sign 4490,
 * angle delta, filter intra mode 4562, segment id, palette size and colours, transform size,
 * delta q and lf, restoration, inter set 3 transform type 5346, filter intra flag 5354, transform
 * split, skip 5440, palette flags, intra block copy 5492), the key-frame luma mode at 5494 and the
 * intra block copy vector CDFs at 6190 (joint at 6318). Each CDF stores 32768 minus its
 * cumulative probabilities, then an adaptation counter.
 */
final class PartitionHelper {

    /** Entries of one table. */
    static final int TABLE_SIZE = 6322;

    private static final int[][] DEFAULTS = load();

    private PartitionHelper() {
    }

    /** A fresh copy of the default CDFs for quantizer index {@code qp}. */
    static int[] cdfs(int qp) {
        // The categories end at 20, 60 and 120.
        int category = (qp > 20 ? 1 : 0) + (qp > 60 ? 1 : 0) + (qp > 120 ? 1 : 0);
        return DEFAULTS[category].clone();
    }

    /** The intra edge tree node of a 64x64 superblock ({@link NodeTables}). */
    static Object newRoot() {
        return NodeTables.roots[1];
    }

    /** Quadrant {@code index} of a split node. */
    static Object childNode(Object node, int index) {
        return ((NodeTables.Branch) node).children[index];
    }

    /** The edge flags of the node's unsplit block. */
    static int childCtx(Object node) {
        return ((NodeTables.Node) node).mode;
    }

    /** The edge flags of block {@code index} of a horizontal split. */
    static int altCtx(Object node, int index) {
        return ((NodeTables.Node) node).highMasks[index];
    }

    /** The edge flags of block {@code index} of a vertical split. */
    static int belowCtx(Object node, int index) {
        return ((NodeTables.Node) node).lowMasks[index];
    }

    private static int[][] load() {
        try (InputStream in = PartitionHelper.class.getResourceAsStream("av1_cdfs.bin")) {
            if (in == null) {
                throw new IOException("missing resource: av1_cdfs.bin");
            }
            DataInputStream data = new DataInputStream(in);
            int[][] tables = new int[4][TABLE_SIZE];
            for (int[] table : tables) {
                for (int i = 0; i < TABLE_SIZE; i++) {
                    table[i] = data.readUnsignedShort();
                }
            }
            if (data.read() != -1) {
                throw new IOException("av1_cdfs.bin has the wrong length");
            }
            return tables;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
