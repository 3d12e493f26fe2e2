package com.daldevo.it.codec;

import java.util.Arrays;
import java.util.Locale;

/**
 * A pure-Java JPEG decoder for Huffman-coded baseline (frame {@code SOF0}) and
 * progressive (frame {@code SOF2}) images, and for arithmetic-coded images
 * (frames {@code SOF9}/{@code SOF10}), at 8- or 12-bit precision.
 *
 * <p>A sequential Huffman scan is decoded straight into the component sample
 * planes. Progressive and arithmetic scans are entropy-decoded into raw DCT
 * coefficient buffers; at {@code EOI} all blocks are dequantized and
 * inverse-transformed in a single pass.
 * Restart intervals ({@code DRI}/{@code RSTn}) are supported in every mode.
 *
 * <p>Rendering color:
 * <ul>
 *   <li>1 component: grayscale</li>
 *   <li>3 components: {@code YCbCr → RGB}, unless the JFIF and Adobe markers
 *       and the component ids mark the samples as RGB already</li>
 *   <li>4 components: {@code YCCK} is converted to inverted CMY plus K when the
 *       Adobe marker calls for it; otherwise the four channels are output as
 *       stored</li>
 * </ul>
 *
 * <p>DCT scaling: {@link #decodeScaled(byte[], int)} and
 * {@link #parseScaled(byte[], int)} decode at 1/1, 1/2, 1/4 or 1/8 size.
 * Each component then yields {@link Component#dctScale} samples per block side.
 *
 * <p>Implementation is split across focused sub-classes:
 * <ul>
 *   <li>{@link HuffmanTable} – canonical Huffman decoding table</li>
 *   <li>{@link Component} – per-channel state (sampling factors, block buffers)</li>
 *   <li>{@link ReducedIdct} – reduced-size IDCT variants for scaled decode</li>
 *   <li>{@link Idct8x8} – full 8×8 integer IDCT</li>
 *   <li>{@link ScaleFactors} – per-component DCT scale</li>
 *   <li>{@link ColorTransformRules} – JFIF/Adobe colour-transform rules</li>
 *   <li>{@link ComponentBlockReader} – row reader that resamples a component plane</li>
 *   <li>{@link PixelInterleaver} – row interleaving / colour conversion</li>
 *   <li>{@link ArithmeticDecoder} – QM arithmetic decoder for SOF9/SOF10</li>
 * </ul>
 */
public final class JpegDecoder {

    private static final String FORMAT_NAME = "JPEG";
    /**
     * The decoded image: row-major, interleaved channels.
     *
     * @param width      image width in pixels
     * @param height     image height in pixels
     * @param components 1 = gray, 3 = RGB, 4 = four-channel CMYK-derived data
     * @param data       sample data, {@code width * height * components} bytes
     */
    public record DecodedImage(int width, int height, int components, byte[] data) { }

    /**
     * Maps a zigzag position to its natural-order index. Position 2 is index 8, that is row 1,
     * column 0.
     */
    private static final int[] ZIGZAG = {
            0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5, 12, 19, 26, 33, 40, 48, 41, 34, 27,
            20, 13, 6, 7, 14, 21, 28, 35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51, 58,
            59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63
    };

    /**
     * Cosine tables for the float IDCT used at 12-bit precision. Indexed by
     * {@code [size][output][frequency]} where {@code size} is the output block
     * dimension: 1, 2, 4 or 8.
     *
     * <p>Each entry averages the DCT basis {@code cos((2n+1)*k*π / 16)} over the
     * {@code 8 / size} full-size positions that one output sample covers; the
     * DC term (k=0) carries the factor {@code 1/√2}.
     */
    private static final float[][][] COS_TABLES = buildCosineTables();

    private static float[][][] buildCosineTables() {
        float[][][] tables = new float[9][][];
        int[] scales = {1, 2, 4, 8};
        for (int s : scales) {
            // Example: for size 4 the ratio is 2, so output x averages the basis at positions 2x
            // and 2x + 1.
            int ratio = 8 / s;
            float[][] table = new float[s][8];
            for (int x = 0; x < s; x++) {
                for (int k = 0; k < 8; k++) {
                    double factor = k == 0 ? (1.0 / Math.sqrt(2)) : 1.0;
                    double sum = 0;
                    for (int n = 0; n < ratio; n++) {
                        sum += Math.cos((2 * (x * ratio + n) + 1) * k * Math.PI / 16);
                    }
                    table[x][k] = (float) (factor * sum / ratio);
                }
            }
            tables[s] = table;
        }
        return tables;
    }

    /**
     * A canonical Huffman decoding table:
     * {@code maxCode[length]} is the largest code of that length, {@code valOffset}
     * the first one, and {@code valPtr} indexes it into {@code values}. Lookup
     * walks lengths 1..16.
     */
    static final class HuffmanTable {

        final int[] valOffset = new int[17];
        final int[] maxCode = new int[17];
        final int[] valPtr = new int[17];
        final int[] values;

        HuffmanTable(int[] counts, int[] values) {
            this.values = values;
            int code = 0;
            int k = 0;
            // Example: counts[2] = 2 and counts[3] = 1 give codes 00 and 01 at length 2 (valOffset
            // 0, maxCode 1). They also give 100 at length 3 (valOffset 4, maxCode 4, valPtr 2).
            for (int length = 1; length <= 16; length++) {
                if (counts[length] == 0) {
                    maxCode[length] = -1; // invalidates lookups of this length
                } else {
                    valPtr[length] = k;
                    valOffset[length] = code;
                    code += counts[length];
                    maxCode[length] = code - 1;
                    k += counts[length];
                }
                // The shift runs after every length, even an empty one, so each length's codes
                // start above every shorter code's prefix.
                code <<= 1;
            }
        }
    }

    /** Per-component state, set by SOF and refined by each scan. */
    static final class Component {

        int id;
        int hSampling;
        int vSampling;
        int quantTableId;
        int dcTableId;
        int acTableId;
        /**
         * Running DC value for difference decoding. It is reset at restarts and at the start of
         * each progressive DC scan.
         */
        int dcPredictor;

        /**
         * The number of output samples per block side for this component:
         * 8 (full 8×8 IDCT), 4, 2, or 1 (DC-only).
         *
         * <p>Computed by {@code computeDctScales()} from the global scale and the
         * component's sampling factors.
         */
        int dctScale = 8;

        // The decoded samples of this component's plane, sampleWidth × sampleHeight.
        int[] samples;
        int sampleWidth;
        int sampleHeight;

        // Progressive and arithmetic DCT coefficients, addressed by block at natural order.
        int[] coefficients; // [block * 64 + k]

        // Block grid for this component in the frame.
        int blocksPerLine;
        int blocksPerColumn;

        // Components in a non-interleaved scan have a narrower, component-sampled
        // block grid rather than the full MCU grid used by fully interleaved scans.
        int scanBlocksPerLine;
        int scanBlocksPerColumn;
    }

    private final byte[] data;
    private int position;
    private final int scaleDenom;

    /**
     * Samples per block side for the whole frame: 8 at full size, then 4, 2 or 1.
     */
    private int scale = 8;

    // Per-table quantization matrices, stored in natural order.
    private final int[][] quantTables = new int[4][];

    // Per-table Huffman tables.
    private final HuffmanTable[] dcTables = new HuffmanTable[4];
    private final HuffmanTable[] acTables = new HuffmanTable[4];

    // Frame header.
    private int width;
    private int height;
    private int precision = 8;

    /** The frame's components. */
    private Component[] components;

    private int restartInterval;

    // QM arithmetic decoder state (SOF9/SOF10).
    private boolean arithmetic;
    private ArithmeticDecoder arithmeticDecoder;
    private final int[] dcConditioning = new int[16];
    private final int[] acConditioning = new int[16];

    /** Progressive mode flag (SOF2/SOF10). */
    private boolean progressive;

    // Full-frame MCU grid; used by progressive and arithmetic scan iteration.
    private int mcusPerLine;
    private int mcusPerColumn;

    // JPEG progressive EOB-run countdown (persists across block decodes).
    private int eobRun;

    private int adobeTransform;
    private boolean hasAdobe;

    private boolean hasJfif;

    // Bit reader state.
    private int bitBuffer;
    private int bitCount;

    /**
     * Whether the bit reader has reached a marker; further bits then read as 0.
     */
    private boolean markerReached;

    /** Upper bound for the summed sample planes of one frame, in bytes (256 MB). */
    private static final long MAX_SAMPLE_BYTES = 268435456L;

    /** Private constructor; use {@link #parse(byte[])} or {@link #parseScaled(byte[], int)}. */
    private JpegDecoder(byte[] data, int scaleDenom) {
        this.data = data;
        this.scaleDenom = scaleDenom;
    }

    /**
     * Decodes {@code jpegData} into an interleaved sample buffer, or returns
     * {@code null} when the stream is not a JPEG this decoder supports.
     */
    public static DecodedImage decode(byte[] jpegData) {
        return decodeScaled(jpegData, 1);
    }

    /**
     * Decodes {@code jpegData} at a reduced scale, or returns
     * {@code null} on any decoding failure.
     *
     * <p>See {@link #parseScaled(byte[], int)} for scale details.
     */
    public static DecodedImage decodeScaled(byte[] jpegData, int scaleDenom) {
        try {
            // Only DecodeException becomes null. A scaleDenom other than 1, 2, 4 or 8 still throws
            // IllegalArgumentException, while null data yields null.
            return parseScaled(jpegData, scaleDenom);
        } catch (DecodeException e) {
            return null; // a non-decodable stream is an expected outcome here
        }
    }

    /**
     * Decodes {@code jpegData} into an interleaved sample buffer.
     * Accepts baseline (SOF0), progressive (SOF2),
     * and arithmetic (SOF9/SOF10) JPEGs.
     *
     * @throws DecodeException when the stream is malformed, truncated, or uses an unsupported JPEG
     *             mode (extended, lossless, hierarchical); the message names the reason.
     */
    public static DecodedImage parse(byte[] jpegData) {
        return parseScaled(jpegData, 1);
    }

    /**
     * Decodes {@code jpegData} at a reduced scale, returning an
     * interleaved sample buffer.
     *
     * @param jpegData The full JPEG file.
     * @param scaleDenom Must be 1, 2, 4 or 8. 1/2 halves each dimension,
     *            1/4 quarters, 1/8 decodes only the DC coefficient per block.
     *            When the frame does not divide evenly, the next larger
     *            scale that does is used.
     * @throws IllegalArgumentException when {@code scaleDenom} is not 1, 2, 4 or 8.
     */
    public static DecodedImage parseScaled(byte[] jpegData, int scaleDenom) {
        if (scaleDenom != 1 && scaleDenom != 2 && scaleDenom != 4 && scaleDenom != 8) {
            throw new IllegalArgumentException("scaleDenom must be 1, 2, 4 or 8, not " + scaleDenom);
        }
        if (jpegData == null) {
            throw new DecodeException(FORMAT_NAME, "no data");
        }
        try {
            return new JpegDecoder(jpegData, scaleDenom).readFrames();
        } catch (DecodeException e) {
            // DecodeException passes through unchanged. Any other runtime failure, such as an
            // index past the end of truncated data or a failed header check, becomes
            // DecodeException with position -1.
            throw e;
        } catch (RuntimeException e) {
            throw new DecodeException(FORMAT_NAME, "malformed file: " + e, -1);
        }
    }

    private DecodedImage readFrames() {
        if (readUint16() != 0xffd8) {
            throw new DecodeException(FORMAT_NAME, "not a JPEG: no SOI marker (FFD8)", 0);
        }
        while (true) {
            int marker = readMarker();
            // Tables and restart intervals read between scans apply to the scans after them.
            switch (marker) {
                case 0xffc0 -> readSof(false); // baseline
                case 0xffc2 -> readSof(true); // progressive
                case 0xffc4 -> readHuffmanTables();
                case 0xffdb -> readQuantTables();
                case 0xffda -> {
                    readScanHeader();
                    // A sequential Huffman frame is complete after its scan.
                    if (!progressive && !arithmetic) {
                        return buildImage();
                    }
                }
                case 0xffd9 -> {
                    // EOI.
                    if (arithmetic) {
                        return assembleProgressive();
                    }
                    if (progressive) {
                        return assembleProgressive();
                    }
                    // Sequential frames return after their scan, so reaching
                    // EOI here means no scan was seen.
                    throw new DecodeException(FORMAT_NAME,
                            "the file ends at EOI without any scan data", position);
                }
                case 0xffdd -> readRestartInterval();
                case 0xffc9 -> readFrameHeader(false, true); // sequential arithmetic
                case 0xffca -> readFrameHeader(true, true); // progressive arithmetic
                case 0xffcc -> readArithmeticConditioning();
                // Frame modes this decoder does not implement.
                case 0xffc1, 0xffc3, 0xffc5, 0xffc6, 0xffc7, 0xffcb, 0xffcd, 0xffce, 0xffcf ->
                        throw new DecodeException(FORMAT_NAME, String.format(Locale.ROOT,
                                "SOF marker %04X is an extended, lossless or arithmetic-coded"
                                        + " mode this decoder does not implement", marker), position);
                case 0xffee -> readAdobe();
                case 0xffe0 -> readJfif();
                default -> skipSegment();
            }
        }
    }

    /** Reads the next marker code (0xFF followed by a non-{@code FF} byte). */
    private int readMarker() {
        // Bytes before the next 0xFF are skipped and fill 0xFF bytes consumed, so the low byte
        // returned is never 0xFF.
        int b = readByte();
        while (b != 0xff) {
            b = readByte();
        }
        do {
            b = readByte();
        } while (b == 0xff);
        return 0xff00 | b;
    }

    /** Skips a length-prefixed segment this decoder does not use. */
    private void skipSegment() {
        int length = readUint16();
        // The length counts its own two bytes, which readUint16 has already consumed.
        position += length - 2;
    }

    /** {@code APP14 "Adobe"} colour-transform marker; governs colour conversion. */
    private void readAdobe() {
        int length = readUint16();
        // A length of 14 covers the length field and twelve payload bytes, the fewest that reach
        // the transform byte at offset 11.
        if (length >= 14
                && (data[position] & 0xff) == 'A'
                && (data[position + 1] & 0xff) == 'd'
                && (data[position + 2] & 0xff) == 'o'
                && (data[position + 3] & 0xff) == 'b'
                && (data[position + 4] & 0xff) == 'e') {
            // The transform byte follows "Adobe", the version and two flag words.
            adobeTransform = data[position + 11] & 0xff;
            hasAdobe = true;
        }
        // position advances by the declared length whether or not the payload matched.
        position += length - 2;
    }

    /** {@code APP0 "JFIF"} marker; implies YCbCr colour space. */
    private void readJfif() {
        int length = readUint16();
        // A payload of 14 holds "JFIF", its zero terminator, version, units, two densities and two
        // thumbnail sizes.
        if (length - 2 >= 14
                && position + 4 < data.length
                && (data[position] & 0xff) == 'J'
                && (data[position + 1] & 0xff) == 'F'
                && (data[position + 2] & 0xff) == 'I'
                && (data[position + 3] & 0xff) == 'F'
                && data[position + 4] == 0) {
            hasJfif = true;
        }
        position += length - 2;
    }

    /**
     * Whether the 3-component samples are RGB rather than YCbCr, judged from the
     * JFIF and Adobe markers and the component ids.
     */
    private boolean isRgb() {
        return ColorTransformRules.isRgbMarker(hasJfif, hasAdobe, adobeTransform,
                components[0].id, components[1].id, components[2].id);
    }

    /**
     * Whether the 4-component samples are YCCK to be converted to inverted CMY,
     * as the Adobe marker declares.
     */
    private boolean hasInvertedCmyk() {
        return ColorTransformRules.isFlagSet(hasAdobe, adobeTransform);
    }

    /**
     * Guards the frame against dimensions whose sample planes would exhaust the heap. The
     * per-component plane sizes are summed with their MCU-padded dimensions, at 4 bytes per sample.
     *
     * @throws DecodeException when the planes would exceed the budget.
     */
    private void checkMemoryLimit() {
        int maxH = 1;
        int maxV = 1;
        for (Component comp : components) {
            maxH = Math.max(maxH, comp.hSampling);
            maxV = Math.max(maxV, comp.vSampling);
        }
        // Example: a 4000×3000 frame with Y at 2×2 and chroma at 1×1 has 250×188 MCUs. That gives
        // Y 4000×3008 and each chroma plane 2000×1504 samples, 72,192,000 bytes in all.
        long mcusX = (width + 8L * maxH - 1) / (8L * maxH);
        long mcusY = (height + 8L * maxV - 1) / (8L * maxV);
        // This runs before computeScale, so each plane counts 8 samples per block side even for a
        // scaled decode. Coefficient buffers are not counted.
        long totalBytes = 0;
        for (Component comp : components) {
            totalBytes += mcusX * comp.hSampling * 8L
                    * (mcusY * comp.vSampling * 8L) * 4L;
        }
        if (totalBytes > MAX_SAMPLE_BYTES) {
            throw new DecodeException(FORMAT_NAME, String.format(Locale.ROOT,
                    "frame %dx%d with %d component(s) needs %.1f MB of sample planes,"
                    + " over the %d MB limit",
                    width, height, components.length, totalBytes / 1e6,
                    MAX_SAMPLE_BYTES / (1024 * 1024)));
        }
    }

    /**
     * Parses a Huffman-coded frame header ({@code SOF0}/{@code SOF2}).
     */
    private void readSof(boolean isProgressive) {
        readFrameHeader(isProgressive, false);
    }

    /**
     * Parses a frame header; {@code isArithmetic} marks {@code SOF9} (arithmetic
     * sequential) and {@code SOF10} (arithmetic progressive).
     */
    private void readFrameHeader(boolean isProgressive, boolean isArithmetic) {
        this.progressive = isProgressive;
        this.arithmetic = isArithmetic;
        int length = readUint16();
        precision = readByte();
        if (precision != 8 && precision != 12) {
            throw new IllegalStateException("only 8- or 12-bit precision");
        }
        height = readUint16();
        width = readUint16();

        int componentCount = readByte();
        if (componentCount != 1 && componentCount != 3 && componentCount != 4) {
            throw new IllegalStateException("only 1, 3 or 4 component JPEG");
        }
        // The segment length is checked only after the component bytes are read. It must be 8
        // fixed bytes plus 3 per component, e.g. 17 for three components.
        components = new Component[componentCount];
        for (int k = 0; k < componentCount; k++) {
            Component comp = new Component();
            comp.id = readByte();
            int sampling = readByte();
            comp.hSampling = sampling >> 4;
            comp.vSampling = sampling & 15;
            comp.quantTableId = readByte();
            components[k] = comp;
        }
        // The segment length must match the declared component count.
        if (length != 8 + componentCount * 3) {
            throw new IllegalStateException("bad SOF length");
        }
        // Order matters here. The size check runs before any buffer is allocated. scale must be
        // set before the per-component dctScale, and allocateBlocks sizes its planes from
        // dctScale.
        checkMemoryLimit();
        computeScale();
        computeDctScales();
        if (this.progressive || this.arithmetic) {
            allocateBlocks();
        }
    }

    /**
     * Determines the output scale. Starting at the requested denominator and
     * halving it, the first denominator by which the frame and every component
     * plane divide evenly is used; if none does, the image decodes at full size.
     */
    private void computeScale() {
        int maxH = 1;
        int maxV = 1;
        for (Component comp : components) {
            maxH = Math.max(maxH, comp.hSampling);
            maxV = Math.max(maxV, comp.vSampling);
        }
        // Try the requested denominator first, then each halving of it.
        for (int s = scaleDenom; s > 1; s /= 2) {
            if (canScaleBy(s, maxH, maxV)) {
                // 1/8 keeps one sample per block side, 1/4 two, 1/2 four.
                scale = 8 / s;
                return;
            }
        }
    }

    /**
     * Computes the per-component DCT scale factor from the sampling factors and
     * the global {@link #scale}.
     */
    private void computeDctScales() {
        int maxH = 1;
        int maxV = 1;
        for (Component comp : components) {
            maxH = Math.max(maxH, comp.hSampling);
            maxV = Math.max(maxV, comp.vSampling);
        }
        for (Component comp : components) {
            comp.dctScale = ScaleFactors.computeScale(scale, comp.hSampling, comp.vSampling,
                    maxH, maxV);
        }
    }

    /** Sample-buffer width for the given component with its DCT scale factor. */
    private int componentWidth(Component comp) {
        // Gives this plane's samples per maxH output pixels. Chroma with hSampling 1 and dctScale
        // equal to scale gives 1, half of maxH 2. If dctScale is twice scale it gives 2, one
        // sample per pixel.
        return comp.hSampling * comp.dctScale / scale;
    }

    /** Sample-buffer height for the given component with its DCT scale factor. */
    private int componentHeight(Component comp) {
        return comp.vSampling * comp.dctScale / scale;
    }

    /**
     * Whether the frame and every component plane divide evenly by {@code factor}.
     */
    private boolean canScaleBy(int factor, int maxH, int maxV) {
        if (width % factor != 0 || height % factor != 0) {
            return false;
        }
        for (Component comp : components) {
            int sampleW = (width * comp.hSampling + maxH - 1) / maxH;
            int sampleH = (height * comp.vSampling + maxV - 1) / maxV;
            if (sampleW % factor != 0 || sampleH % factor != 0) {
                return false;
            }
        }
        return true;
    }

    /** Image width at the current DCT scale. */
    private int scaledWidth() {
        // Example: scale 2 is the 1/4 decode, so a width of 1000 becomes 250. computeScale has
        // checked that the division is exact.
        return width / (8 / scale);
    }

    /** Image height at the current DCT scale. */
    private int scaledHeight() {
        return height / (8 / scale);
    }

    /**
     * Reads the DAC segment ({@code 0xFFCC}) that sets the QM conditioning
     * parameters for DC ({@code Tc=0}) and AC ({@code Tc=1}) coding.
     */
    private void readArithmeticConditioning() {
        int length = readUint16() - 2;
        while (length >= 2) {
            // Each entry's index is Tc << 4 | Tb. Values 0..15 set DC conditioning and 16..31 set
            // AC; indices from 32 upward are read and ignored.
            int index = readByte();
            int value = readByte();
            length -= 2;
            if (index >= 16) {
                int tableIndex = index - 16;
                if (tableIndex < 16) {
                    acConditioning[tableIndex] = value;
                }
            } else {
                dcConditioning[index] = value;
            }
        }
    }

    /**
     * Allocates per-component DCT coefficient and sample buffers for
     * progressive and arithmetic (SOF9/SOF10) frames. Called from
     * {@link #readFrameHeader(boolean, boolean)} after the frame header is parsed.
     */
    private void allocateBlocks() {
        int maxH = 1;
        int maxV = 1;
        for (Component comp : components) {
            maxH = Math.max(maxH, comp.hSampling);
            maxV = Math.max(maxV, comp.vSampling);
        }
        mcusPerLine = (width + 8 * maxH - 1) / (8 * maxH);
        mcusPerColumn = (height + 8 * maxV - 1) / (8 * maxV);
        for (Component comp : components) {
            comp.blocksPerLine = mcusPerLine * comp.hSampling;
            comp.blocksPerColumn = mcusPerColumn * comp.vSampling;
            // A non-interleaved scan covers the component's own size, rounded
            // up to whole blocks.
            int scanWidth = (width * comp.hSampling + maxH - 1) / maxH;
            int scanHeight = (height * comp.vSampling + maxV - 1) / maxV;
            // Example: width 100 with 2×2 luma gives 7 MCUs per line. Luma has blocksPerLine 14
            // but scanBlocksPerLine 13; chroma has 7 of each, since its 50 samples round up to 7
            // blocks.
            comp.scanBlocksPerLine = (scanWidth + 7) / 8;
            comp.scanBlocksPerColumn = (scanHeight + 7) / 8;
            // Offsets always use blocksPerLine as the row stride. A non-interleaved scan therefore
            // fills the top-left part of the padded grid, and the blocks it never reaches stay
            // zero.
            comp.coefficients = new int[comp.blocksPerLine * comp.blocksPerColumn * 64];
            comp.sampleWidth = comp.blocksPerLine * comp.dctScale;
            comp.sampleHeight = comp.blocksPerColumn * comp.dctScale;
            comp.samples = new int[comp.sampleWidth * comp.sampleHeight];
        }
    }

    /** Reads quantization tables; values are stored already de-zigzagged. */
    private void readQuantTables() {
        int length = readUint16() - 2;
        while (length > 0) {
            int info = readByte(); // precision << 4 | id
            int tablePrecision = info >> 4;
            int id = info & 15;
            length--;
            int[] table = new int[64];
            for (int k = 0; k < 64; k++) {
                // A non-zero high nibble selects 16-bit entries, 128 bytes per table instead of
                // 64. Entries are stored at natural positions, so dequantization pairs index k
                // with quant[k].
                int value = tablePrecision == 0 ? readByte() : readUint16();
                table[ZIGZAG[k]] = value;
            }
            length -= tablePrecision == 0 ? 64 : 128;
            quantTables[id] = table;
        }
    }

    /** Reads Huffman tables, building canonical decoding tables. */
    private void readHuffmanTables() {
        int length = readUint16() - 2;
        while (length > 0) {
            int info = readByte(); // class << 4 | id
            int tableClass = info >> 4; // 0 = DC, 1 = AC
            int id = info & 15;
            length--;
            int[] counts = new int[17];
            int k = 0;
            for (int i = 1; i <= 16; i++) {
                counts[i] = readByte();
                k += counts[i];
            }
            length -= 16;
            // values holds exactly the symbols counted across the sixteen length counts.
            int[] values = new int[k];
            for (int i = 0; i < k; i++) {
                values[i] = readByte();
            }
            length -= k;
            HuffmanTable table = new HuffmanTable(counts, values);
            // Any class other than 0 is stored as an AC table.
            if (tableClass == 0) {
                dcTables[id] = table;
            } else {
                acTables[id] = table;
            }
        }
    }

    private void readRestartInterval() {
        // The first word is the segment length. An interval of 0 turns restart handling off.
        readUint16();
        restartInterval = readUint16();
    }

    /**
     * Reads a scan header and decodes the scan: arithmetic and progressive
     * scans into the coefficient buffers, a sequential Huffman scan straight
     * into the component sample planes.
     */
    private void readScanHeader() {
        readUint16(); // segment length, unused
        int componentCount = readByte();
        Component[] scanComps = new Component[componentCount];
        for (int k = 0; k < componentCount; k++) {
            int id = readByte();
            int tables = readByte();
            Component comp = findComponent(id);
            // Selections are stored on the frame Component, so they hold until the next scan that
            // lists it.
            comp.dcTableId = tables >> 4;
            comp.acTableId = tables & 15;
            scanComps[k] = comp;
        }
        int spectralStart = readByte(); // Ss (start of spectral band / DC-only)
        int spectralEnd = readByte(); // Se (end of spectral band)
        int approx = readByte(); // Ah << 4 | Al
        int approxHigh = approx >> 4;
        int approxLow = approx & 15;

        if (arithmetic) {
            decodeArithmeticScan(scanComps, spectralStart, spectralEnd, approxHigh, approxLow);
        } else if (progressive) {
            decodeProgressiveScan(scanComps, spectralStart, spectralEnd, approxHigh, approxLow);
        } else {
            // Sequential: decodes the single scan into the sample planes.
            decodeSequentialScan();
        }
    }

    private Component findComponent(int id) {
        for (Component comp : components) {
            if (comp.id == id) {
                return comp;
            }
        }
        throw new IllegalStateException("unknown component " + id);
    }

    /**
     * Decodes a sequential Huffman scan into freshly allocated component
     * sample planes, covering the full MCU grid of every frame component.
     */
    private void decodeSequentialScan() {
        int maxH = 1;
        int maxV = 1;
        for (Component comp : components) {
            maxH = Math.max(maxH, comp.hSampling);
            maxV = Math.max(maxV, comp.vSampling);
        }
        int mcuWidth = 8 * maxH;
        int mcuHeight = 8 * maxV;
        int mcuCols = (width + mcuWidth - 1) / mcuWidth;
        int mcuRows = (height + mcuHeight - 1) / mcuHeight;
        // Planes cover the full MCU grid, so blocks of edge MCUs that lie beyond the image still
        // fit.
        for (Component comp : components) {
            comp.sampleWidth = mcuCols * comp.hSampling * comp.dctScale;
            comp.sampleHeight = mcuRows * comp.vSampling * comp.dctScale;
            comp.samples = new int[comp.sampleWidth * comp.sampleHeight];
        }
        bitBuffer = 0;
        bitCount = 0;
        markerReached = false;

        int[] block = new int[64];
        float[] floats = new float[64];
        int restartsLeft = restartInterval;
        for (int mcuY = 0; mcuY < mcuRows; mcuY++) {
            for (int mcuX = 0; mcuX < mcuCols; mcuX++) {
                // The check runs before an MCU, so no restart marker is read before the first MCU
                // or after the last.
                if (restartInterval != 0 && restartsLeft == 0) {
                    processRestartMarker();
                    restartsLeft = restartInterval;
                }
                // Within an MCU, components go in frame order and each one's blocks go row by row,
                // v outer and h inner.
                for (Component comp : components) {
                    for (int v = 0; v < comp.vSampling; v++) {
                        for (int h = 0; h < comp.hSampling; h++) {
                            decodeBlock(comp, block, floats);
                            storeBlock(comp, block,
                                    (mcuX * comp.hSampling + h) * comp.dctScale,
                                    (mcuY * comp.vSampling + v) * comp.dctScale);
                        }
                    }
                }
                if (restartInterval != 0) {
                    restartsLeft--;
                }
            }
        }
    }

    /**
     * Skips an {@code RST} restart marker, then resets the bit reader and
     * every DC predictor for the next restart interval.
     */
    private void processRestartMarker() {
        // Clearing bitCount drops the padding bits left in the last byte, so the next interval
        // starts byte-aligned. bitBuffer needs no reset because readBit refills it first.
        bitCount = 0;
        markerReached = false;
        // Position is either on the marker's 0xFF, left there by readBit, or just past the last
        // entropy-coded byte. Skipping 0xFF bytes and then reading one more consumes the RSTn
        // code.
        int b = readByte();
        while (b == 0xff) {
            b = readByte();
        }
        for (Component comp : components) {
            comp.dcPredictor = 0;
        }
    }

    /**
     * Decodes one sequential block: Huffman-decodes the DC difference and the
     * AC run/size symbols, dequantizes them into natural order and runs the
     * inverse DCT in place.
     */
    private void decodeBlock(Component comp, int[] block, float[] floats) {
        Arrays.fill(block, 0);
        int[] quant = quantTables[comp.quantTableId];
        int category = decodeHuffman(dcTables[comp.dcTableId]);
        int diff = category == 0 ? 0 : receiveExtend(category);
        comp.dcPredictor += diff;
        // DC here and AC below are dequantized in natural order before inverseDct runs.
        block[0] = comp.dcPredictor * quant[0];
        int k = 1;
        while (k < 64) {
            int rs = decodeHuffman(acTables[comp.acTableId]);
            int run = rs >> 4;
            int size = rs & 15;
            if (size == 0) {
                if (run == 15) {
                    k += 16; // ZRL: sixteen zeros
                    continue;
                }
                break; // end of block
            }
            k += run;
            if (k >= 64) {
                break;
            }
            int value = receiveExtend(size);
            block[ZIGZAG[k]] = value * quant[ZIGZAG[k]];
            k++;
        }
        inverseDct(block, floats, comp.dctScale);
    }

    /**
     * Inverse-transforms one dequantized block in place into
     * {@code size}×{@code size} samples, kept at a row stride of 8. 8-bit data
     * uses the integer IDCTs; 12-bit data uses the float cosine tables and is
     * scaled down to 8-bit samples.
     */
    private void inverseDct(int[] block, float[] floats, int size) {
        // 8-bit data never reaches the float path below. Any size other than 2, 4 or 8, that is 1,
        // takes the DC-only transform.
        if (precision == 8) {
            switch (size) {
                case 2 -> ReducedIdct.idctHalf(block, workspace);
                case 4 -> ReducedIdct.idct8x8(block, workspace);
                case 8 -> InverseDct.inverseTransform8x8(block, workspace);
                default -> ReducedIdct.idctDcOnly(block);
            }
            return;
        }
        // Only sizes 1, 2, 4 and 8 have tables. The other COS_TABLES slots are null.
        float[][] table = COS_TABLES[size];
        // Row pass, summing only up to the last non-zero coefficient.
        for (int row = 0; row < 8; row++) {
            // Each row pass reads all eight coefficients of the row but writes only the first size
            // outputs. The column pass reads only those columns.
            int base = row * 8;
            int last = -1;
            for (int k = 7; k >= 0; k--) {
                if (block[base + k] != 0) {
                    last = k;
                    break;
                }
            }
            if (last < 0) {
                for (int x = 0; x < size; x++) {
                    floats[base + x] = 0.0f;
                }
            } else if (last == 0) {
                float dc = 0.5f * (table[0][0] * block[base]);
                for (int x = 0; x < size; x++) {
                    floats[base + x] = dc;
                }
            } else {
                for (int x = 0; x < size; x++) {
                    float sum = 0.0f;
                    float[] basis = table[x];
                    for (int k = 0; k <= last; k++) {
                        sum += basis[k] * block[base + k];
                    }
                    floats[base + x] = 0.5f * sum;
                }
            }
        }
        // Column pass, level shift and clamp to the sample range.
        int maxSample = (1 << precision) - 1;
        for (int col = 0; col < size; col++) {
            int last = -1;
            for (int k = 7; k >= 0; k--) {
                if (floats[k * 8 + col] != 0.0f) {
                    last = k;
                    break;
                }
            }
            for (int y = 0; y < size; y++) {
                float sum = 0.0f;
                float[] basis = table[y];
                for (int k = 0; k <= last; k++) {
                    sum += basis[k] * floats[k * 8 + col];
                }
                // The two 0.5 factors give the IDCT's overall 1/4. A block holding only a
                // dequantized DC of 80 yields 10 at every position before the level shift, at any
                // size, because every table's DC entry is 1/√2. The shift adds 2048 at 12-bit.
                int value = Math.round(0.5f * sum) + (1 << (precision - 1));
                int clamped = value < 0 ? 0 : (value > maxSample ? maxSample : value);
                // 12-bit results are scaled to 8 bits with rounding: 4095 becomes 255 and 2048
                // becomes 128.
                block[y * 8 + col] = precision == 8
                        ? clamped
                        : (clamped * 255 + maxSample / 2) / maxSample;
            }
        }
    }

    /**
     * Copies a decoded block's {@code dctScale}×{@code dctScale} samples into the
     * component plane at ({@code x}, {@code y}), clipped at the plane's edges.
     */
    private void storeBlock(Component comp, int[] block, int x, int y) {
        int size = comp.dctScale;
        for (int row = 0; row < size; row++) {
            int py = y + row;
            if (py >= comp.sampleHeight) {
                break;
            }
            int dstRow = py * comp.sampleWidth;
            // Block rows keep a stride of 8 whatever size is.
            int srcRow = row * 8;
            for (int col = 0; col < size; col++) {
                int px = x + col;
                if (px < comp.sampleWidth) {
                    comp.samples[dstRow + px] = block[srcRow + col];
                }
            }
        }
    }

    /**
     * Decodes an arithmetic-coded scan (SOF9/SOF10) into the coefficient buffers
     * using the QM arithmetic decoder.
     */
    private void decodeArithmeticScan(Component[] scanComps, int spectralStart,
                                      int spectralEnd, int approxHigh, int approxLow) {
        int[] dcTableIds = new int[scanComps.length];
        int[] acTableIds = new int[scanComps.length];
        for (int i = 0; i < scanComps.length; i++) {
            dcTableIds[i] = scanComps[i].dcTableId;
            acTableIds[i] = scanComps[i].acTableId;
        }
        arithmeticDecoder = new ArithmeticDecoder(data, position, data.length, scanComps.length);
        // DC conditioning goes to slots 0..15 and AC to 16..31, the same split as the DAC segment.
        for (int i = 0; i < 16; i++) {
            arithmeticDecoder.setParam(i, dcConditioning[i]);
            arithmeticDecoder.setParam(i + 16, acConditioning[i]);
        }
        // Sequential scans initialise both DC and AC statistics; progressive
        // scans only those of the band they code.
        boolean sequentialScope = !progressive;
        boolean initializeDc = sequentialScope || spectralStart == 0;
        boolean initializeAc = sequentialScope || spectralStart != 0;
        // A null array leaves that class of statistics uninitialised for this scan.
        arithmeticDecoder.reset(initializeDc ? dcTableIds : null,
                initializeAc ? acTableIds : null);
        int restartsLeft = restartInterval;

        if (!sequentialScope && spectralStart != 0) {
            // Progressive AC: single component.
            Component comp = scanComps[0];
            for (int y = 0; y < comp.scanBlocksPerColumn; y++) {
                for (int x = 0; x < comp.scanBlocksPerLine; x++) {
                    if (restartInterval != 0 && restartsLeft == 0) {
                        resumeArithmetic(null, acTableIds);
                        restartsLeft = restartInterval;
                    }
                    // The walk uses the component's own scan grid. The row stride of the
                    // coefficient buffer stays blocksPerLine.
                    decodeArithmeticBlock(comp, 0,
                            (y * comp.blocksPerLine + x) * 64, false,
                            spectralStart, spectralEnd, approxHigh, approxLow);
                    if (restartInterval != 0) {
                        restartsLeft--;
                    }
                }
            }
        } else if (scanComps.length > 1) {
            // Interleaved scan over the full MCU grid.
            for (int mcuY = 0; mcuY < mcusPerColumn; mcuY++) {
                for (int mcuX = 0; mcuX < mcusPerLine; mcuX++) {
                    if (restartInterval != 0 && restartsLeft == 0) {
                        resumeArithmetic(
                                initializeDc ? dcTableIds : null,
                                initializeAc ? acTableIds : null);
                        restartsLeft = restartInterval;
                    }
                    for (int scanIdx = 0; scanIdx < scanComps.length; scanIdx++) {
                        Component comp = scanComps[scanIdx];
                        for (int v = 0; v < comp.vSampling; v++) {
                            for (int h = 0; h < comp.hSampling; h++) {
                                int blockY = mcuY * comp.vSampling + v;
                                int blockX = mcuX * comp.hSampling + h;
                                // scanIdx is the component's position in this scan, not in the
                                // frame.
                                decodeArithmeticBlock(comp, scanIdx,
                                        (blockY * comp.blocksPerLine + blockX) * 64,
                                        sequentialScope,
                                        spectralStart, spectralEnd, approxHigh, approxLow);
                            }
                        }
                    }
                    if (restartInterval != 0) {
                        restartsLeft--;
                    }
                }
            }
        } else {
            // Single-component scan over the component's own block grid.
            Component comp = scanComps[0];
            for (int y = 0; y < comp.scanBlocksPerColumn; y++) {
                for (int x = 0; x < comp.scanBlocksPerLine; x++) {
                    if (restartInterval != 0 && restartsLeft == 0) {
                        resumeArithmetic(
                                initializeDc ? dcTableIds : null,
                                initializeAc ? acTableIds : null);
                        restartsLeft = restartInterval;
                    }
                    decodeArithmeticBlock(comp, 0,
                            (y * comp.blocksPerLine + x) * 64,
                            sequentialScope,
                            spectralStart, spectralEnd, approxHigh, approxLow);
                    if (restartInterval != 0) {
                        restartsLeft--;
                    }
                }
            }
        }
        // position takes the arithmetic decoder's end point, so readMarker continues after the
        // scan data.
        position = arithmeticDecoder.getPosition();
    }

    /**
     * Decodes one block in an arithmetic scan: dispatches to the appropriate
     * decoding method (sequential, DC-first, DC-refine, AC-first, AC-refine).
     */
    private void decodeArithmeticBlock(Component comp, int componentIndex, int blockOffset,
                                       boolean sequential,
                                       int spectralStart, int spectralEnd, int approxHigh, int approxLow) {
        // Copy current coefficients into a local array for the decoder.
        int[] coeffs = new int[64];
        // Coefficients stay quantized here and are dequantized only in assembleProgressive.
        System.arraycopy(comp.coefficients, blockOffset, coeffs, 0, 64);
        if (sequential) {
            // Sequential: decode full block at once.
            arithmeticDecoder.decodeDelta(coeffs, componentIndex, comp.dcTableId, 0);
            arithmeticDecoder.decodeMagnitudes(coeffs, comp.acTableId, 1, 63, 0, ZIGZAG);
        } else if (spectralStart == 0) {
            // Progressive DC: first-visit delta or refinement bit.
            if (approxHigh == 0) {
                arithmeticDecoder.decodeDelta(coeffs, componentIndex, comp.dcTableId, approxLow);
            } else {
                arithmeticDecoder.decodeSignBit(coeffs, approxLow);
            }
        } else {
            // Progressive AC: first-visit magnitudes or refinement bits.
            if (approxHigh == 0) {
                arithmeticDecoder.decodeMagnitudes(coeffs, comp.acTableId,
                        spectralStart, spectralEnd, approxLow, ZIGZAG);
            } else {
                arithmeticDecoder.decodeRefinement(coeffs, comp.acTableId,
                        spectralStart, spectralEnd, approxLow, ZIGZAG);
            }
        }
        System.arraycopy(coeffs, 0, comp.coefficients, blockOffset, 64);
    }

    /**
     * Scans forward to the next 0xFFD0-0xFFD7 restart marker, reinitialises the
     * arithmetic decoder, and resumes. Called at each restart interval.
     */
    private void resumeArithmetic(int[] dcTableIds, int[] acTableIds) {
        // Scan forward from the decoder's position to the next 0xFF byte.
        int pos = arithmeticDecoder.getPosition();
        // The pos + 1 < data.length test keeps data[pos + 1] in range. If no RSTn is found,
        // decoding resumes wherever the search stopped.
        while (pos + 1 < data.length && (data[pos] & 0xff) != 0xff) {
            pos++;
        }
        // Skip fill bytes (0xFF 0xFF).
        while (pos + 1 < data.length && (data[pos] & 0xff) == 0xff
                && (data[pos + 1] & 0xff) == 0xff) {
            pos++;
        }
        // Consume the RST marker itself when present.
        if (pos + 1 < data.length && (data[pos] & 0xff) == 0xff) {
            int secondByte = data[pos + 1] & 0xff;
            if (secondByte >= 0xd0 && secondByte <= 0xd7) {
                // Only RST0..RST7 are consumed. Any other marker is left at pos.
                pos += 2;
            }
        }
        arithmeticDecoder.setPosition(pos);
        arithmeticDecoder.restart(dcTableIds, acTableIds);
    }

    private void decodeProgressiveScan(Component[] scanComps,
                                       int spectralStart, int spectralEnd, int approxHigh, int approxLow) {
        // Each scan starts with a clean bit reader and no pending EOB run.
        bitBuffer = 0;
        bitCount = 0;
        markerReached = false;
        eobRun = 0;

        // restartsLeft counts MCUs in interleaved scans and single blocks otherwise, because each
        // block is its own MCU in a non-interleaved scan.
        int restartsLeft = restartInterval;

        if (spectralStart == 0) {
            // A DC scan decodes one DC difference per block per component;
            // non-interleaved DC scans walk only the component's own block grid.
            for (Component comp : scanComps) {
                // Predictors restart at zero for every DC scan. Refinement scans never use them.
                comp.dcPredictor = 0;
            }
            if (scanComps.length > 1) {
                // Interleaved DC walks the full MCU grid with sampling factors.
                // DC difference decoded at the shifted bit (approxLow). If
                // this is a refinement pass (approxHigh != 0), the DC bit is
                // OR-ed into the coefficient at bit position approxLow.
                for (int mcuY = 0; mcuY < mcusPerColumn; mcuY++) {
                    for (int mcuX = 0; mcuX < mcusPerLine; mcuX++) {
                        if (restartInterval != 0 && restartsLeft == 0) {
                            handleRestart();
                            restartsLeft = restartInterval;
                        }
                        for (Component comp : scanComps) {
                            for (int v = 0; v < comp.vSampling; v++) {
                                for (int h = 0; h < comp.hSampling; h++) {
                                    int blockY = mcuY * comp.vSampling + v;
                                    int blockX = mcuX * comp.hSampling + h;
                                    int offset = (blockY * comp.blocksPerLine + blockX) * 64;
                                    decodeDcFirst(comp, offset, approxHigh, approxLow);
                                }
                            }
                        }
                        if (restartInterval != 0) {
                            restartsLeft--;
                        }
                    }
                }
            } else {
                Component comp = scanComps[0];
                for (int by = 0; by < comp.scanBlocksPerColumn; by++) {
                    for (int bx = 0; bx < comp.scanBlocksPerLine; bx++) {
                        if (restartInterval != 0 && restartsLeft == 0) {
                            handleRestart();
                            restartsLeft = restartInterval;
                        }
                        int blockIdx = (by * comp.blocksPerLine + bx) * 64;
                        decodeDcFirst(comp, blockIdx, approxHigh, approxLow);
                        if (restartInterval != 0) {
                            restartsLeft--;
                        }
                    }
                }
            }
        } else {
            // AC scans are single-component (spectral selection only, no
            // multi-component interleaving) with block-grid iteration.
            Component comp = scanComps[0];
            // Only scanComps[0] is decoded, so any other component named in an AC scan is ignored.
            for (int by = 0; by < comp.scanBlocksPerColumn; by++) {
                for (int bx = 0; bx < comp.scanBlocksPerLine; bx++) {
                    if (restartInterval != 0 && restartsLeft == 0) {
                        handleRestart();
                        restartsLeft = restartInterval;
                    }
                    int blockIdx = (by * comp.blocksPerLine + bx) * 64;
                    if (approxHigh == 0) {
                        decodeAcFirst(comp, blockIdx, spectralStart, spectralEnd, approxLow);
                    } else {
                        decodeAcRefine(comp, blockIdx, spectralStart, spectralEnd, approxLow);
                    }
                    if (restartInterval != 0) {
                        restartsLeft--;
                    }
                }
            }
        }
    }

    /** Restart handling in progressive scans: also ends any pending EOB run. */
    private void handleRestart() {
        processRestartMarker();
        // A pending EOB run never carries across a restart marker.
        eobRun = 0;
    }

    /**
     * DC scan decode: on the first scan decode the DC difference and shift it by
     * approxLow, on a refinement scan OR in one more bit.
     */
    private void decodeDcFirst(Component comp, int blockIdx, int approxHigh, int approxLow) {
        if (approxHigh == 0) {
            int category = decodeHuffman(dcTables[comp.dcTableId]);
            int diff = category == 0 ? 0 : receiveExtend(category);
            comp.dcPredictor += diff;
            // Only the stored coefficient is shifted. The predictor keeps unshifted differences so
            // later blocks add up correctly.
            comp.coefficients[blockIdx] = comp.dcPredictor << approxLow;
        } else {
            // DC refinement: read one bit, shift left into position.
            int bit = readBit();
            if (bit != 0) {
                // OR works on two's complement because the first scan left this bit zero. Example
                // at approxLow 1: -3 is stored as -6 (…11010), and a set bit then gives -5
                // (…11011).
                comp.coefficients[blockIdx] |= 1 << approxLow;
            }
        }
    }

    /**
     * AC first-scan decode: Huffman decode values, handle EOB-runs, store at
     * {@code approxLow} shift.
     */
    private void decodeAcFirst(Component comp, int blockIdx,
                               int spectralStart, int spectralEnd, int approxLow) {
        // eobRun carries over between blocks of one scan. A block inside a run reads nothing and
        // keeps its current coefficients.
        if (eobRun > 0) {
            eobRun--;
            return;
        }
        int k = spectralStart;
        while (k <= spectralEnd) {
            int rs = decodeHuffman(acTables[comp.acTableId]);
            int run = rs >> 4;
            int size = rs & 15;
            if (size == 0) {
                if (run >= 15) {
                    k += 16; // ZRL: sixteen zeros
                    continue;
                }
                // EOB-run (run 0..14); this block counts as its first.
                eobRun = (1 << run) - 1;
                if (run != 0) {
                    eobRun += receiveBits(run);
                }
                break;
            }
            k += run;
            if (k > spectralEnd) {
                break;
            }
            int value = receiveExtend(size);
            // The value is stored shifted by approxLow, which leaves the lower bits zero for later
            // refinement scans to fill.
            comp.coefficients[blockIdx + ZIGZAG[k]] = value << approxLow;
            k++;
        }
    }

    /**
     * AC refinement scan decode: refine already-nonzero coefficients with a
     * correction bit, and handle newly significant coefficients (magnitude-1).
     */
    private void decodeAcRefine(Component comp, int blockIdx,
                                int spectralStart, int spectralEnd, int approxLow) {
        int bit1 = 1 << approxLow; // +1 at this bit position
        if (eobRun > 0) {
            eobRun--;
            // Inside an EOB run: only the band's non-zero coefficients are refined.
            for (int k = spectralStart; k <= spectralEnd; k++) {
                refineCoefficient(comp, blockIdx + ZIGZAG[k], bit1);
            }
            return;
        }
        int k = spectralStart;
        while (k <= spectralEnd) {
            int rs = decodeHuffman(acTables[comp.acTableId]);
            int run = rs >> 4;
            int size = rs & 15;
            if (size == 0) {
                if (run < 15) {
                    // EOB-run: refine all remaining non-zeros.
                    eobRun = (1 << run) - 1;
                    if (run != 0) {
                        eobRun += receiveBits(run);
                    }
                    for (; k <= spectralEnd; k++) {
                        refineCoefficient(comp, blockIdx + ZIGZAG[k], bit1);
                    }
                    return;
                }
                // run = 15.
                // Zero-run of 16 zero coefficients, with refinement of non-zeros.
                int zerosLeft = 16;
                for (; k <= spectralEnd && zerosLeft > 0; k++) {
                    int idx = blockIdx + ZIGZAG[k];
                    if (comp.coefficients[idx] != 0) {
                        refineCoefficient(comp, idx, bit1);
                    } else {
                        zerosLeft--;
                    }
                }
                continue;
            }
            // size = 1.
            // New coefficient: magnitude 1, sign from next bit.
            int magnitude = readBit() != 0 ? bit1 : -bit1;
            // Skip run zeros, refining non-zeros on the way.
            while (k <= spectralEnd) {
                int idx = blockIdx + ZIGZAG[k];
                if (comp.coefficients[idx] != 0) {
                    refineCoefficient(comp, idx, bit1);
                } else if (run == 0) {
                    comp.coefficients[idx] = magnitude;
                    k++;
                    break;
                } else {
                    run--;
                }
                k++;
            }
        }
    }

    /**
     * A non-zero coefficient receives one correction bit per pass: a set bit
     * moves it away from zero by {@code bit1}, unless that bit is already set.
     */
    private void refineCoefficient(Component comp, int idx, int bit1) {
        // Zero coefficients take no correction bit. This check must come before readBit, or the
        // bit stream falls out of step.
        if (comp.coefficients[idx] == 0) {
            return;
        }
        int bit = readBit();
        if (bit == 0) {
            return;
        }
        // Coefficient already has bit at this position → nothing to do.
        if ((comp.coefficients[idx] & bit1) != 0) {
            return;
        }
        // Grow the magnitude in the direction of the coefficient's sign.
        if (comp.coefficients[idx] > 0) {
            comp.coefficients[idx] += bit1;
        } else {
            comp.coefficients[idx] -= bit1;
        }
    }

    /** Reads {@code size} bits as an unsigned integer (MSB first). */
    private int receiveBits(int size) {
        int value = 0;
        for (int k = 0; k < size; k++) {
            value = (value << 1) | readBit();
        }
        return value;
    }

    /** Dequantizes and inverse-transforms all accumulated coefficients. */
    private DecodedImage assembleProgressive() {
        int[] block = new int[64];
        float[] floats = new float[64];
        for (Component comp : components) {
            // Tables are looked up at EOI, so the last DQT seen for each id applies to every scan.
            int[] quant = quantTables[comp.quantTableId];
            // The whole padded grid is transformed, including blocks no scan reached, which still
            // hold zero coefficients.
            for (int by = 0; by < comp.blocksPerColumn; by++) {
                for (int bx = 0; bx < comp.blocksPerLine; bx++) {
                    int blockIndex = by * comp.blocksPerLine + bx;
                    int offset = blockIndex * 64;
                    for (int k = 0; k < 64; k++) {
                        // Coefficients and quant are both in natural order, so index k pairs
                        // directly.
                        block[k] = comp.coefficients[offset + k] * quant[k];
                    }
                    inverseDct(block, floats, comp.dctScale);
                    storeBlock(comp, block, bx * comp.dctScale, by * comp.dctScale);
                }
            }
        }
        return buildImage();
    }

    /**
     * Renders the decoded component sample buffers.
     * Called after a sequential scan or after progressive assembly.
     * The per-component plane dimensions already account for each component's
     * {@link Component#dctScale}.
     */
    private DecodedImage buildImage() {
        int compCount = components.length;
        int outWidth = scaledWidth();
        int outHeight = scaledHeight();
        // Bytes hold 0..255. Values above 127 read back negative unless masked with 0xff.
        byte[] out = new byte[outWidth * outHeight * compCount];

        int maxH = 1;
        int maxV = 1;
        for (Component comp : components) {
            maxH = Math.max(maxH, comp.hSampling);
            maxV = Math.max(maxV, comp.vSampling);
        }

        // Monochrome images copy rows directly when the plane maps one-to-one
        // onto the output; otherwise they are sampled per pixel.
        if (compCount == 1) {
            Component comp = components[0];
            if (isUniformSampling(maxH, maxV)) {
                for (int y = 0; y < outHeight; y++) {
                    // The plane is padded wider than the output, so its own sampleWidth is the row
                    // stride.
                    int row = y * comp.sampleWidth;
                    int dstRow = y * outWidth;
                    for (int x = 0; x < outWidth; x++) {
                        out[dstRow + x] = (byte) comp.samples[row + x];
                    }
                }
            } else {
                for (int py = 0; py < outHeight; py++) {
                    for (int px = 0; px < outWidth; px++) {
                        out[py * outWidth + px] = (byte) sampleAt(comp, px, py, maxH, maxV);
                    }
                }
            }
            return new DecodedImage(outWidth, outHeight, 1, out);
        }

        // 8-bit outputs with three or more components are resampled and
        // converted row by row.
        if (precision == 8 && compCount >= 3) {
            return buildResampled(outWidth, outHeight, maxH, maxV);
        }

        // RGB-coded three-channel images are copied as stored.
        if (compCount == 3 && isRgb()) {
            for (int py = 0; py < outHeight; py++) {
                for (int px = 0; px < outWidth; px++) {
                    int outIdx = (py * outWidth + px) * 3;
                    out[outIdx] = (byte) sampleAt(components[0], px, py, maxH, maxV);
                    out[outIdx + 1] = (byte) sampleAt(components[1], px, py, maxH, maxV);
                    out[outIdx + 2] = (byte) sampleAt(components[2], px, py, maxH, maxV);
                }
            }
            return new DecodedImage(outWidth, outHeight, 3, out);
        }

        // YCbCr: planes that map one-to-one onto the output convert directly;
        // others fall through to the per-pixel sampleAt path.
        if (compCount == 3) {
            Component yComp = components[0];
            Component cbComp = components[1];
            Component crComp = components[2];
            if (isUniformSampling(maxH, maxV)) {
                return convertYcc(yComp, cbComp, crComp, out);
            } else {
                for (int py = 0; py < outHeight; py++) {
                    for (int px = 0; px < outWidth; px++) {
                        float yy = sampleAt(yComp, px, py, maxH, maxV);
                        float cb = sampleAt(cbComp, px, py, maxH, maxV) - 128;
                        float cr = sampleAt(crComp, px, py, maxH, maxV) - 128;
                        // These are full-range YCbCr coefficients. Y 100 with Cb and Cr at 128
                        // gives gray 100, 100, 100.
                        int r = clamp(yy + 1.402f * cr);
                        int g = clamp(yy - 0.344136f * cb - 0.714136f * cr);
                        int b = clamp(yy + 1.772f * cb);
                        int outIdx = (py * outWidth + px) * 3;
                        out[outIdx] = (byte) r;
                        out[outIdx + 1] = (byte) g;
                        out[outIdx + 2] = (byte) b;
                    }
                }
                return new DecodedImage(outWidth, outHeight, 3, out);
            }
        }

        // 4 components: YCCK becomes inverted CMY when hasInvertedCmyk();
        // otherwise the first three channels are copied as stored. K goes to
        // the fourth channel unchanged.
        Component c0 = components[0];
        Component c1 = components[1];
        Component c2 = components[2];
        Component c3 = components[3];
        boolean inverted = hasInvertedCmyk();
        for (int py = 0; py < outHeight; py++) {
            for (int px = 0; px < outWidth; px++) {
                int kInt = sampleAt(c3, px, py, maxH, maxV);
                int ch0;
                int ch1;
                int ch2;

                if (inverted) {
                    // Inversion is applied after conversion: Y 255 with neutral chroma becomes 0,
                    // 0, 0 in the first three channels.
                    float y = sampleAt(c0, px, py, maxH, maxV);
                    float cb = sampleAt(c1, px, py, maxH, maxV) - 128;
                    float cr = sampleAt(c2, px, py, maxH, maxV) - 128;
                    ch0 = 255 - clamp(y + 1.402f * cr);
                    ch1 = 255 - clamp(y - 0.344136f * cb - 0.714136f * cr);
                    ch2 = 255 - clamp(y + 1.772f * cb);
                } else {
                    ch0 = sampleAt(c0, px, py, maxH, maxV);
                    ch1 = sampleAt(c1, px, py, maxH, maxV);
                    ch2 = sampleAt(c2, px, py, maxH, maxV);
                }
                int outIdx = (py * outWidth + px) * 4;
                out[outIdx] = (byte) ch0;
                out[outIdx + 1] = (byte) ch1;
                out[outIdx + 2] = (byte) ch2;
                out[outIdx + 3] = (byte) kInt;
            }
        }
        return new DecodedImage(outWidth, outHeight, 4, out);
    }

    /**
     * Whether every component's sample plane maps one-to-one onto the output
     * pixels, so no per-pixel resampling is needed.
     */
    private boolean isUniformSampling(int maxH, int maxV) {
        for (Component comp : components) {
            // True when every plane has one sample per output pixel, e.g. all components sampled
            // 1×1.
            if (componentWidth(comp) != maxH
                    || componentHeight(comp) != maxV) {
                return false;
            }
        }
        return true;
    }

    /**
     * Direct YCbCr→RGB conversion for components whose planes map one-to-one
     * onto the output pixels.
     */
    private DecodedImage convertYcc(Component yComp, Component cbComp,
                                    Component crComp, byte[] out) {
        int outWidth = scaledWidth();
        int outHeight = scaledHeight();
        for (int py = 0; py < outHeight; py++) {
            int yRow = py * yComp.sampleWidth;
            int cbRow = py * cbComp.sampleWidth;
            int crRow = py * crComp.sampleWidth;
            int outIdx = py * outWidth * 3;
            for (int px = 0; px < outWidth; px++) {
                // Uniform sampling makes plane column px equal to output column px. Each plane's
                // sampleWidth is its row stride.
                float yy = yComp.samples[yRow + px];
                float cb = cbComp.samples[cbRow + px] - 128;
                float cr = crComp.samples[crRow + px] - 128;
                out[outIdx] = (byte) clamp(yy + 1.402f * cr);
                out[outIdx + 1] = (byte) clamp(yy - 0.344136f * cb - 0.714136f * cr);
                out[outIdx + 2] = (byte) clamp(yy + 1.772f * cb);
                outIdx += 3;
            }
        }
        return new DecodedImage(outWidth, outHeight, 3, out);
    }

    /** Scratch buffer for the 8-bit IDCTs, reused across blocks. */
    private final int[] workspace = new int[64];

    private DecodedImage buildResampled(int outWidth, int outHeight, int maxH, int maxV) {
        int compCount = components.length;
        int[][] rowBuffers = new int[compCount][];
        ComponentBlockReader[] readers = new ComponentBlockReader[compCount];
        // fancy is false only for the 1/8 decode, where scale is 1 and each block yields one
        // sample.
        boolean fancy = scale > 1;
        for (int i = 0; i < compCount; i++) {
            Component comp = components[i];
            // compWidth is the plane's width without MCU padding. Width 100, hSampling 1 of maxH 2
            // and dctScale 8 give ceil(800 / 16) = 50.
            int compWidth = (int) (((long) width * comp.hSampling * comp.dctScale
                    + (long) maxH * 8 - 1) / ((long) maxH * 8));
            int compHeight = (int) (((long) height * comp.vSampling * comp.dctScale
                    + (long) maxV * 8 - 1) / ((long) maxV * 8));
            readers[i] = new ComponentBlockReader(comp.samples, comp.sampleWidth,
                    componentWidth(comp), componentHeight(comp),
                    maxH, maxV, outWidth, compWidth, compHeight, fancy);
            rowBuffers[i] = new int[readers[i].getBufferSize()];
        }
        byte[] out = new byte[outWidth * outHeight * compCount];
        // convertYcbcr is set when three-component samples still need YCbCr conversion.
        // convertYcck is set when the Adobe flag marks YCCK. All other samples are interleaved
        // as stored.
        boolean convertYcbcr = compCount == 3 && !isRgb();
        boolean convertYcck = compCount == 4 && hasInvertedCmyk();
        for (int py = 0; py < outHeight; py++) {
            // Each reader fills one output row per call.
            for (int i = 0; i < compCount; i++) {
                readers[i].fillRow(py, rowBuffers[i]);
            }
            int outIdx = py * outWidth * compCount;
            if (convertYcbcr) {
                PixelInterleaver.toRgb(rowBuffers[0], rowBuffers[1], rowBuffers[2],
                        outWidth, out, outIdx);
            } else if (convertYcck) {
                PixelInterleaver.toRgba(rowBuffers[0], rowBuffers[1],
                        rowBuffers[2], rowBuffers[3], outWidth, out, outIdx);
            } else {
                PixelInterleaver.interleave(rowBuffers, outWidth, out, outIdx);
            }
        }
        return new DecodedImage(outWidth, outHeight, compCount, out);
    }

    /** Nearest-neighbour resampling of a component's sample buffer; see {@link #buildImage()}. */
    private int sampleAt(Component comp, int x, int y, int maxH, int maxV) {
        // Example: chroma with componentWidth 1 and maxH 2 maps output x = 5 to sample 2.
        int sx = x * componentWidth(comp) / maxH;
        int sy = y * componentHeight(comp) / maxV;
        return comp.samples[sy * comp.sampleWidth + sx];
    }

    private static int clamp(float value) {
        // Math.round rounds halves upward, so 254.5 becomes 255 and -0.5 becomes 0.
        int rounded = Math.round(value);
        return rounded < 0 ? 0 : (rounded > 255 ? 255 : rounded);
    }

    /** Decodes one Huffman symbol, or throws deterministically when no code matches. */
    private int decodeHuffman(HuffmanTable table) {
        int code = 0;
        for (int length = 1; length <= 16; length++) {
            code = (code << 1) | readBit();
            // A code that matched no shorter length is at least this length's valOffset, so code -
            // valOffset indexes this length's values.
            if (table.maxCode[length] >= 0 && code <= table.maxCode[length]) {
                // The match test relies on maxCode being -1 for lengths with no codes.
                return table.values[table.valPtr[length] + (code - table.valOffset[length])];
            }
        }
        throw new IllegalStateException("bad Huffman code");
    }

    /** Decodes the {@code size}-bit magnitude following a Huffman symbol. */
    private int receiveExtend(int size) {
        int value = 0;
        for (int k = 0; k < size; k++) {
            value = (value << 1) | readBit();
        }
        // Values whose top bit is clear are negative. With size 3, bits 010 (2) become 2 - 7 = -5,
        // while 110 stays 6.
        if (value < (1 << (size - 1))) {
            value += (-1 << size) + 1;
        }
        return value;
    }

    /** Reads one bit from the entropy-coded stream, skipping stuffed {@code FF 00}. */
    private int readBit() {
        if (bitCount == 0) {
            if (markerReached) {
                return 0; // zero padding up to the pending marker
            }
            int b = readByte();
            if (b == 0xff) {
                int next = readByte();
                if (next != 0) {
                    markerReached = true;
                    // Rewinding two bytes leaves position on the marker's 0xFF, so readMarker or
                    // processRestartMarker sees the whole marker. Every later call returns 0 until
                    // markerReached is cleared.
                    position -= 2; // leave the marker for the segment loop
                    return 0;
                }
                // FF 00 is byte stuffing: the 00 is dropped and 0xFF is kept as a data byte.
                b = 0xff;
            }
            bitBuffer = b;
            bitCount = 8;
        }
        bitCount--;
        return (bitBuffer >> bitCount) & 1;
    }

    private int readByte() {
        return data[position++] & 0xff;
    }

    private int readUint16() {
        // Big-endian: Java evaluates the left operand first, so the high byte is read first, and
        // bytes 01 2C give 300.
        return (readByte() << 8) | readByte();
    }
}
