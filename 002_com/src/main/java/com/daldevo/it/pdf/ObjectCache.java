package com.daldevo.it.pdf;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Decoded image bitmaps of one parse, keyed by image object number and subsample scale
 * (1 = full resolution, n = 1/n of the width). Not synchronized, like the parse state holding
 * it.
 */
public final class ObjectCache {
    private final Map<Integer, TreeMap<Integer, Bitmap>> entries = new HashMap<>();

    /** The full-resolution bitmap of object {@code objNum}, or null. */
    public Bitmap getEntry(int objNum) {
        TreeMap<Integer, Bitmap> scales = entries.get(objNum);
        return scales != null ? scales.get(1) : null;
    }

    /** Stores the full-resolution bitmap of object {@code objNum}. */
    public void putEntry(int objNum, Bitmap bitmap) {
        putEntryAt(objNum, 1, bitmap);
    }

    /** Stores the bitmap of object {@code objNum} decoded at subsample {@code scale}. */
    public void putEntryAt(int objNum, int scale, Bitmap bitmap) {
        entries.computeIfAbsent(objNum, k -> new TreeMap<>()).put(Math.max(1, scale), bitmap);
    }

    /**
     * The cached bitmap of object {@code objNum} closest to subsample {@code scale} that is at
     * least as detailed (the largest cached scale not above it), or null.
     */
    public Bitmap findNearestEntry(int objNum, int scale) {
        TreeMap<Integer, Bitmap> scales = entries.get(objNum);
        Map.Entry<Integer, Bitmap> e = scales != null ? scales.floorEntry(Math.max(1, scale)) : null;
        return e != null ? e.getValue() : null;
    }
}
