package com.daldevo.it.pdf;

import java.util.Set;

/**
 * Indexed colour space whose lookup components are interpreted by a base
 * colour space.
 */
public final class IndexedColorSpace extends ColorSpace {

    /** Maximum allowed index, at most 255. */
    private final int maxIndex;
    /** Precomputed RGB lookup per index, or null for out-of-range entries. */
    private final float[][] lookup;

    private IndexedColorSpace(ColorSpace base, int maxIndex, byte[] table) {
        super(ColorSpaceType.INDEXED, 1);
        this.maxIndex = maxIndex;
        this.lookup = buildLookup(base, maxIndex, table);
    }

    /**
     * Precompute the RGB values for every indexed entry by interpreting the
     * lookup bytes through the base colour space.
     */
    private static float[][] buildLookup(ColorSpace base, int maxIndex, byte[] table) {
        int cc = base.getComponentCount();
        // Entries that the table has no bytes for stay null, and toRgb and toRgbInto then report
        // those indices as unmappable.
        float[][] rgbTable = new float[maxIndex + 1][];

        float[][] ranges = new float[cc][];
        for (int i = 0; i < cc; i++) {
            ranges[i] = base.getDecodeRange(i);
        }

        float[] rgbComps = new float[cc];
        for (int i = 0; i <= maxIndex; i++) {
            // Stops at the first index whose cc bytes are not all present. For example, with cc 3
            // and a 10-byte table, indices 0 to 2 are filled and index 3 would need 12 bytes.
            if ((long) (i + 1) * cc > table.length) {
                break;
            }
            for (int j = 0; j < cc; j++) {
                // Each byte maps linearly from 0..255 onto the base component's decode range. For
                // example, byte 255 with range -100..100 gives 100 and byte 0 gives -100.
                float n = (table[i * cc + j] & 0xFF) / 255f;
                rgbComps[j] = ranges[j][0] + n * (ranges[j][1] - ranges[j][0]);
            }
            rgbTable[i] = base.toRgb(rgbComps);
        }
        return rgbTable;
    }

    /**
     * Creates an indexed colour space instance from the given colourspace
     * array.
     */
    static IndexedColorSpace create(PdfArray arr, Set<PdfObject> visiting) {
        if (arr.size() < 4) {
            return null;
        }

        // Base colour space.
        ColorSpace base = parseVisited(arr.getObject(1), visiting);
        // A base that is itself indexed or a pattern space is rejected.
        if (base == null || base.getType() == ColorSpaceType.INDEXED
                || base.getType() == ColorSpaceType.PATTERN) {
            return null;
        }

        // Maximum index should be between 0 and 255.
        int maxIndex = arr.getInt(2);
        // An out-of-range maximum index is clamped instead of rejected: 300 becomes 255 and -1
        // becomes 0.
        maxIndex = Math.min(255, maxIndex);
        maxIndex = Math.max(0, maxIndex);

        // Lookup table, either a string or a stream.
        PdfObject obj = arr.getObject(3);
        if (obj == null) {
            return null;
        }

        // An object that is neither a hex string nor a stream leaves the table empty, so every
        // index maps to null.
        byte[] table = new byte[0];
        PdfStream stream = obj.asStream();
        if (obj.asHexString() != null) {
            table = obj.getBytes().toBytes();

        } else if (stream != null) {
            StreamDecoder decoder = new StreamDecoder(stream);
            decoder.decode();
            table = decoder.decodedArray();
        }

        return new IndexedColorSpace(base, maxIndex, table);
    }

    /**
     * Returns the maxIndex to be used.
     *
     * @return the max Index
     */
    public int getMaxIndex() {
        return maxIndex;
    }

    @Override
    public float[] toRgb(final float[] ibRGB) {
        // The component is truncated to an index, so 2.7 reads entry 2.
        int idx = (int) ibRGB[0];
        if (idx < 0 || idx > maxIndex || lookup[idx] == null) {
            return null;
        }
        float[] rgb = lookup[idx];
        // Returned as a copy so that callers cannot alter the shared lookup entry.
        return new float[]{rgb[0], rgb[1], rgb[2]};
    }

    @Override
    public boolean toRgbInto(float[] source, float[] dest) {
        int idx = (int) source[0];
        if (idx < 0 || idx > maxIndex || lookup[idx] == null) {
            return false;
        }
        float[] rgb = lookup[idx];
        dest[0] = rgb[0];
        dest[1] = rgb[1];
        dest[2] = rgb[2];
        return true;
    }
}
