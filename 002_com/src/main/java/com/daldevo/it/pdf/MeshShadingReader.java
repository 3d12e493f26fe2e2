package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the bit-packed data stream of a type 4/5/6/7 (mesh) shading.
 * <p>
 * Keeps the stream dictionary decode values, the prepared bit-source and the
 * colour-component decode ranges internal; the caller drives the point walk
 * and calls the readers below.
 */
public final class MeshShadingReader {

    /**
     * Mutable holder filled by readVertex, where the point is replaced and the colour fields are
     * overwritten.
     */
    public static final class Vertex {
        public PointF point = new PointF(0, 0);
        public float red;
        public float green;
        public float blue;
    }

    private static final PdfKey bitsPerCoordKey = PdfKey.of("BitsPerCoordinate");
    private static final PdfKey bitsPerComponentKey = PdfKey.of("BitsPerComponent");
    private static final PdfKey bitsPerFlagKey = PdfKey.of("BitsPerFlag");
    private static final PdfKey decodeKey = PdfKey.of("Decode");

    /** True for the mesh shading types 4 to 7. */
    private static boolean isFlaggedType(int t) {
        return t == 4 || t == 5 || t == 6 || t == 7;
    }

    /** Allowed BitsPerComponent values. */
    private static boolean isValidComponentBits(int b) {
        return b == 1 || b == 2 || b == 4 || b == 8 || b == 12 || b == 16;
    }

    /** Allowed BitsPerCoordinate values. */
    private static boolean isValidCoordBits(int b) {
        return b == 1 || b == 2 || b == 4 || b == 8 || b == 12 || b == 16 || b == 24 || b == 32;
    }

    /** The edge-flag-bearing mesh types, which require a validated BitsPerFlag. */
    private static boolean hasEdgeFlag(int t) {
        return t == 4 || t == 6 || t == 7;
    }

    private static boolean isValidFlagBits(int b) {
        return b == 2 || b == 4 || b == 8;
    }

    private final int shadingType;
    private final List<PdfFunction> functions;
    private final PdfStream stream;
    private final ColorSpace colorSpace;

    // Filled by readHeader().
    private int bitsPerCoord;
    private int bitsPerComponent;
    private int bitsPerFlag;
    private int componentCount;
    private long maxCoord;
    private int maxComponent;
    private float xMin, xMax, yMin, yMax;
    private BitReader bits;

    // Per-component decode ranges.
    private final float[] startColor = new float[8];
    private final float[] endColor = new float[8];

    public MeshShadingReader(int shadingType, List<PdfFunction> functions,
                             PdfStream stream, ColorSpace colorSpace) {
        this.shadingType = shadingType;
        this.functions = functions;
        this.stream = stream;
        this.colorSpace = colorSpace;
    }

    /**
     * Validate the dictionary attributes that pace the per-vertex reads,
     * set up the bit-source and decode the per-component colour ranges.
     *
     * @return true when the shading is usable; false when the caller should
     *         abort the ingest pass (out-of-range attribute or missing or
     *         malformed Decode).
     */
    public boolean readHeader() {
        // The stream is fully decoded up front, and the bit reader then walks the decoded bytes.
        StreamDecoder decoder = new StreamDecoder(stream);
        decoder.decode();
        bits = new BitReader(decoder.decodedBytes());
        PdfDictionary dict = stream.getDictionary();

        bitsPerCoord = dict.getInt(bitsPerCoordKey);
        bitsPerComponent = dict.getInt(bitsPerComponentKey);
        // Bit widths are checked only for types 4 to 7. Other types leave maxCoord and
        // maxComponent at 0.
        if (isFlaggedType(shadingType)) {
            if (!isValidCoordBits(bitsPerCoord)) {
                return false;
            }
            if (!isValidComponentBits(bitsPerComponent)) {
                return false;
            }
        }
        bitsPerFlag = dict.getInt(bitsPerFlagKey);
        if (hasEdgeFlag(shadingType) && !isValidFlagBits(bitsPerFlag)) {
            return false;
        }
        // Bounds the per-component colour ranges and the Decode map.
        int csC = colorSpace.getComponentCount();
        // At most 8 components fit startColor, endColor and the per-vertex colour buffer.
        if (csC > 8) {
            return false;
        }
        // With functions, each vertex carries one parametric value. Without them, it carries one
        // value per colour-space component.
        componentCount = functions.isEmpty() ? csC : 1;

        // Decode array holds (xMin, xMax, yMin, yMax,
        // then componentCount (cMin, cMax) pairs).
        PdfArray decode = dict.getArray(decodeKey);
        // For example, an RGB space without functions needs 4 + 3*2 = 10 entries, and 6 with
        // functions. Any other size rejects the shading.
        if (decode == null || decode.size() != 4 + componentCount * 2) {
            return false;
        }

        xMin = decode.getFloat(0);
        xMax = decode.getFloat(1);
        yMin = decode.getFloat(2);
        yMax = decode.getFloat(3);

        for (int i = 0; i < componentCount; ++i) {
            startColor[i] = decode.getFloat(i * 2 + 4);
            endColor[i] = decode.getFloat(i * 2 + 5);
        }

        if (isFlaggedType(shadingType)) {
            // Coordinates are stored as integers with {@code bitsPerCoord}
            // precision and decoded to a fraction of [xMin..xMax]; at 32
            // bits we use unsigned reads (see readPoint) so the denominator
            // is the full uint range. For 1..31 the signed read is still
            // fine — values up to 2^31 - 1.
            maxCoord = (bitsPerCoord == 32) ? 0xFFFFFFFFL : ((1L << bitsPerCoord) - 1);
            // BitsPerComponent is at most 16 here, so the int shift stays in range. 16 bits gives
            // 65535.
            maxComponent = (1 << bitsPerComponent) - 1;
        }
        return true;
    }

    public boolean atEnd() {
        return bits.isAtEnd();
    }

    /** True when enough bits remain to read the next vertex flag. */
    public boolean hasFlagBits() {
        return bits.bitsRemaining() >= bitsPerFlag;
    }

    /** True when enough bits remain to read a point (two coordinates). */
    public boolean isFlaggedTypeSet() {
        // Two coordinates are needed, so half the remaining bits must cover one. For example, 40
        // bits left with 16-bit coordinates passes (20 >= 16).
        return bits.bitsRemaining() / 2 >= bitsPerCoord;
    }

    /** True when enough bits remain to read a full vertex's colour components. */
    public boolean hasComponentBits() {
        // Also prevents a division by zero when BitsPerComponent is 0.
        return bitsPerComponent != 0 && bits.bitsRemaining() / bitsPerComponent >= componentCount;
    }

    public int readFlag() {
        // Only the low two bits are kept, so flags fall in 0..3 for any BitsPerFlag.
        return bits.readBits(bitsPerFlag) & 0x03;
    }

    public PointF readPoint() {
        float x;
        float y;
        if (bitsPerCoord == 32) {
            // The 32-bit read is reinterpreted as unsigned, and the arithmetic is done in double
            // so the full range keeps its precision.
            double tmpX = Integer.toUnsignedLong(bits.readBits(bitsPerCoord));
            x = (float) (xMin + (tmpX * (xMax - xMin)) / maxCoord);
            double tmpY = Integer.toUnsignedLong(bits.readBits(bitsPerCoord));
            y = (float) (yMin + (tmpY * (yMax - yMin)) / maxCoord);
        } else {
            x = xMin + (bits.readBits(bitsPerCoord) * (xMax - xMin)) / maxCoord;
            y = yMin + (bits.readBits(bitsPerCoord) * (yMax - yMin)) / maxCoord;
        }
        return new PointF(x, y);
    }

    /** @return three-component RGB triplet for the just-read vertex. */
    public float[] readColor() {
        // Sized to the 8-component cap. Unused entries stay 0.
        float[] comp = new float[8];
        for (int i = 0; i < componentCount; ++i) {
            // For example, with a 0..1 range and 8 bits, a raw 128 gives 128/255 ≈ 0.502.
            comp[i] = startColor[i]
                    + bits.readBits(bitsPerComponent) * (endColor[i] - startColor[i]) / maxComponent;
        }

        if (functions.isEmpty()) {
            float[] rgb = colorSpace.toRgb(comp);
            // A colour the space cannot map becomes black (all zeros).
            return rgb != null ? rgb : new float[3];
        }
        // With functions, only the parametric value is returned, in the red slot, and green and
        // blue are 0.
        return new float[]{comp[0], 0, 0};
    }

    /**
     * Read a single vertex: its flag, its coordinate and its colour.
     * Returns false if there are not enough bits remaining to read another
     * full vertex.
     */
    public boolean readVertex(Matrix matrix, Vertex v, int[] outFlag) {
        if (!hasFlagBits()) {
            return false;
        }
        // The flag is consumed before the point check, so a false return may still have updated
        // outFlag.
        outFlag[0] = readFlag();
        if (!isFlaggedTypeSet()) {
            return false;
        }
        v.point = matrix.transformPoint(readPoint());
        if (!hasComponentBits()) {
            return false;
        }
        float[] rgb = readColor();
        v.red = rgb[0];
        v.green = rgb[1];
        v.blue = rgb[2];
        // Each vertex starts on a byte boundary, so bits left over after the colour are skipped.
        bits.alignToByte();
        return true;
    }

    /**
     * Read {@code count} flagless vertices (coordinate + colour each),
     * aligning the stream after each. A partial row at end of data yields
     * an empty list.
     */
    public List<Vertex> readVertices(Matrix matrix, int count) {
        List<Vertex> row = new ArrayList<>();
        for (int i = 0; i < count; ++i) {
            if (bits.isAtEnd() || !isFlaggedTypeSet()) {
                // A partial row drops the vertices already read, and the consumed bits are not
                // rewound.
                return new ArrayList<>();
            }
            Vertex v = new Vertex();
            v.point = matrix.transformPoint(readPoint());
            if (!hasComponentBits()) {
                return new ArrayList<>();
            }
            float[] rgb = readColor();
            v.red = rgb[0];
            v.green = rgb[1];
            v.blue = rgb[2];
            bits.alignToByte();
            row.add(v);
        }
        return row;
    }

    public float getStartColor(int i) {
        return startColor[i];
    }

    public float getEndColor(int i) {
        return endColor[i];
    }

}
