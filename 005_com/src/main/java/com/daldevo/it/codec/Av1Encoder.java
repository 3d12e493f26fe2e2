/*
 * Compresses one planar still picture into an AV1 sequence header OBU and a frame OBU, choosing
 * every coding decision by rate–distortion search. encode builds a FrameEncoder, which pads a copy
 * of the source, derives quantizer and lambda, runs two screen-content detectors and, when intra
 * block copy is possible, hashes luma blocks. encodeFrame splits the picture into tiles, and
 * encodeTile walks 64-sample superblocks. For each superblock, partition and blockCost try choices
 * speculatively and roll reconstruction and context rings back through BlockContext; the rings are
 * then reset and writeTree replays the chosen tree through the same context updates. If copying
 * was enabled but no block used it, the picture is encoded again without it.
 */
package com.daldevo.it.codec;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Still-image AV1 encoder: chooses partitions, prediction modes and transforms
 * by rate–distortion search and writes the sequence header and frame OBUs.
 */
public final class Av1Encoder {

    /**
     * Holds only static members; the throwing constructor also stops reflective instantiation.
     */
    private Av1Encoder() {
        throw new AssertionError("No instances");
    }

    /** Smallest level whose picture size limits hold the given dimensions, else 31. */
    static int levelFor(int width, int height) {
        // The pixel count is taken as a long so that width times height cannot overflow int for
        // large dimensions.
        long pixels = (long) width * height;
        // {level index, max width, max height, dimension multiplier}
        int[][] levels = {
            {0, 512, 288, 4},
            {1, 704, 396, 4},
            {4, 1088, 612, 4},
            {5, 1376, 774, 4},
            {8, 2048, 1152, 3},
            {12, 4096, 2176, 2},
            {16, 8192, 4352, 2},
        };
        // Rows are scanned in ascending order and the first one whose area, width and height
        // limits all hold wins; each side may reach its limit times the fourth column. Example
        // 1920x1080: 2,073,600 samples exceed every area before 2048*1152 = 2,359,296, and 1920 ≤
        // 6144 and 1080 ≤ 3456 hold, so 8 is returned.
        for (int[] l : levels) {
            if (pixels <= (long) l[1] * l[2]
                    && width <= l[1] * l[3]
                    && height <= l[2] * l[3]) {
                return l[0];
            }
        }
        // Reached only when even the last row fails, for example a picture with more than
        // 8192*4352 samples or wider than 16384.
        return 31;
    }

    /** Planar input image. */
    public record Source(short[][] planes, int[] strides, int width, int height,
                         int bitDepth, int format) {}

    /** Encoded still image plus the properties the container needs. */
    public record EncodedImage(byte[] data, int profile, int level, boolean monochrome,
                               int subsamplingX, int subsamplingY) {}

    /** User facing encoder options. */
    public record Options(int quality, int speed) {}

    /** Quality 0..100 mapped to a quantizer index. */
    static int qpFor(int quality) {
        // Out-of-range quality is clamped first, so negative values behave like 0 and values over
        // 100 like 100.
        int clamped = Math.max(0, Math.min(100, quality));
        // Maps quality linearly and inversely onto 0..63 with rounding: quality 100 gives 0,
        // quality 0 gives 63, quality 50 gives (50*63+50)/100 = 32. CoefCodec.toQIndex then turns
        // that step into the quantizer index used everywhere else.
        int q = ((100 - clamped) * 63 + 50) / 100;
        return CoefCodec.toQIndex(q);
    }

    /**
     * Luma plus two chroma planes; for monochrome sources only the first slot of each per-plane
     * array is filled.
     */
    private static final int NUM_PLANES = 3;

    /** Compress one picture into sequence header and frame OBUs. */
    public static EncodedImage encode(Source src, ObuWriter.SequenceHeader seq, Options opts) {
        // Fresh arrays receive the reconstruction and are then dropped, so callers of encode get
        // only the bitstream and its properties.
        return encodeWithPlanes(src, seq, opts, new short[NUM_PLANES][], new int[NUM_PLANES]);
    }

    /**
     * Like {@link #encode} but also returns the encoder's reconstructed planes
     * and their strides.
     */
    static EncodedImage encodeWithPlanes(Source src, ObuWriter.SequenceHeader seq, Options opts,
            short[][] reconOut, int[] stridesOut) {
        // The first pass lets the constructor enable intra block copy when its screen-content
        // checks and the speed allow it.
        FrameEncoder enc = new FrameEncoder(src, seq, opts, true);
        EncodedImage out = enc.encodeFrame();
        // sawIntraBc is set only while a copy block is written, so this second pass runs when
        // copying was possible but no block chose it. The new encoder leaves the copy flag out of
        // every block and out of the frame header.
        if (enc.useMotion && !enc.sawIntraBc) {
            // Intra block copy was enabled but never chosen: encode again without it.
            enc = new FrameEncoder(src, seq, opts, false);
            out = enc.encodeFrame();
        }
        // The output arrays receive references to the encoder's own padded buffers, so callers
        // must index them with the returned strides, not the picture width; for monochrome input
        // the chroma slots stay null with stride 0.
        for (int p = 0; p < NUM_PLANES; p++) {
            reconOut[p] = enc.recon[p];
            stridesOut[p] = enc.strides[p];
        }
        return out;
    }

    /**
     * Quantized coefficients of one transform block: 'mode' is the transform
     * type, 'count' the end of block position in scan order.
     */
    static final class Candidate {
        int mode;
        int count;
        /**
         * Quantized levels indexed by position inside the transform block; ScanTables maps scan
         * index to position. Candidates kept by searchBlock own a private copy, while fresh ones
         * from quantCandidate point at the reusable qcoefB buffer.
         */
        int[] coeffs;
    }

    /** One prediction block of the partition tree. */
    static final class Block {
        int mode;        // partition level
        int subMode;     // block size index
        int altMode;     // partition shape
        int col, row;    // origin in 4x4 units
        /**
         * Neighbour availability bits from PartitionHelper; luma code reads bits 1 and 8, chroma
         * code reads a pair that depends on the sampling format.
         */
        int edges;
        /**
         * 1 when no luma or chroma candidate holds a coefficient; set at the end of blockCost and
         * again by intraBcCost.
         */
        int skip;
        int txType;      // luma mode, 13 for filter intra
        int txSize;      // luma angle delta or filter intra mode
        int uvMode, uvSubMode;
        int lumaCtx;     // luma transform size
        int depth;       // transform depth
        int chromaCtx;   // chroma transform size
        /**
         * Chroma-from-luma alphas for U and V, each in -16..16 as chosen by searchChromaOffsets;
         * under uvMode 13 a plane with alpha 0 falls back to mode 0 intra prediction in
         * chromaCost.
         */
        final int[] offsets = new int[2];
        /**
         * Palette sizes for luma and for the chroma pair; 0 means no palette, otherwise 2..8
         * colors as candidatePalettes and chromaPalettes produce them.
         */
        final int[] paletteCounts = new int[2];
        /**
         * Colors laid out as luma in 0..7, U in 8..15 and V in 16..23; only the first
         * paletteCounts entries of each group are meaningful.
         */
        final short[] palette = new short[24];
        /**
         * Per-sample color index for the whole block at a row stride of the full block width;
         * buildPalette fills only the part inside the picture.
         */
        byte[] lumaIndexMap;
        byte[] chromaIndexMap;
        /**
         * Packed index maps made by PartitionHelper.packIndexMap and read by reconPalette; each is
         * half a byte per sample in size.
         */
        byte[] lumaAux, chromaAux;
        /**
         * When true the block is predicted by copying reconstructed samples; intraBcCost zeroes
         * the intra, palette and chroma mode fields for it.
         */
        boolean copyMode;
        /**
         * Chosen copy vector in eighth-sample units; copyX is applied to rows and copyY to
         * columns, which is how canCopy and predictPlanes use them.
         */
        int copyX, copyY;
        /**
         * Vector predicted by the tracker for this block; the coded vector is sent as the
         * difference from it.
         */
        int refX, refY;
        /**
         * Coded transform blocks in the order lumaCost and chromaCost produced them: luma in
         * raster order, chroma as all U blocks then all V blocks. writeCandidates and lookupMode
         * index the lists by that order.
         */
        final List<Candidate> lumaCands = new ArrayList<>();
        final List<Candidate> chromaCands = new ArrayList<>();
    }

    /** Partition tree node. */
    static final class Tree {
        int kind;            // 0..2 leaf shape, 3 split, -1 passes to its only child
        /**
         * Holds exactly one block for leaf kinds 0..2 and is null otherwise.
         */
        Block[] blocks;
        /**
         * Four quadrant subtrees for kind 3, with null for quadrants that start outside the
         * picture or were not tried, or a single subtree for kind -1.
         */
        Tree[] children;
    }

    /**
     * Shared empty coefficient array used by all-zero candidates, so they allocate nothing.
     */
    static final int[] EMPTY_INTS = new int[0];

    /** Luma and chroma candidate shortlist sizes by speed. */
    static final int[] TRANSFORM_SIZES = {1, 2, 3, 4, 6, 8, Integer.MAX_VALUE};
    /**
     * Chroma mode shortlist bound passed to limitCandidates, e.g. 2 chroma modes at speed 2 and no
     * limit at speed 6.
     */
    static final int[] TRANSFORM_DEPTHS = {1, 1, 2, 2, 3, 4, Integer.MAX_VALUE};

    /**
     * Distortion weight in searchBlock: squared error times 65536 is compared against coded bits
     * times lambda.
     */
    private static final long SCALE = 65536L;
    /**
     * Scales the squared quantizer-derived root into lambda and lambdaRoot in the FrameEncoder
     * constructor.
     */
    private static final double LAMBDA_WEIGHT = 0.1;

    /** Per frame encoding state. */
    static final class FrameEncoder {
        final int width;
        final int height;
        /**
         * Both counts are rounded up to an even number, that is a multiple of 8 samples: width 100
         * gives ((107 >> 3) << 1) = 26 columns, covering 104 samples.
         */
        final int cols;   // picture size in 4x4 units
        final int rows;
        /**
         * Sampling format code as the constructor reads it: 0 monochrome, 1 subsampled in both
         * directions, 2 subsampled horizontally only, 3 not subsampled.
         */
        final int format;
        final boolean mono;
        final int subX;
        final int subY;
        final int bitDepth;
        /**
         * All ones in the low bitDepth bits, e.g. 1023 at 10-bit; prediction and reconstruction
         * clamp samples with it.
         */
        final int pixelMask;
        final int qp;
        /**
         * True when the quantizer index is 0; it switches transforms to type 16 and turns off
         * transform-depth signalling, filter intra, the all-zero trial and the loop filter levels.
         */
        final boolean lossless;
        final int speed;
        final ObuWriter.SequenceHeader output;
        final ObuWriter.FrameHeader header = new ObuWriter.FrameHeader();
        /**
         * Padded copy of the source samples; nothing writes it after construction, and every
         * distortion is measured against it.
         */
        final short[][] planes = new short[NUM_PLANES][];
        /**
         * Reconstruction, written speculatively during the search and rolled back through
         * BlockContext; intra prediction and block copy read earlier blocks from it.
         */
        final short[][] recon = new short[NUM_PLANES][];
        /**
         * Both chroma planes have the same stride, so chroma code indexes either plane with
         * strides[1].
         */
        final int[] strides = new int[NUM_PLANES];
        final DspOps dspOps = new DspOps();
        final InverseTransformTable inverseTransforms = new InverseTransformTable();
        /**
         * Scratch weights that IntraPredictor fills and the selected block operation then reads.
         */
        final short[] weights = new short[256 + 1];
        /**
         * Dequantizer steps as {DC, AC}; dqChroma receives the same values as luma.
         */
        final int[] dqLuma = new int[2];
        final int[] dqChroma = new int[2];
        /**
         * Per-plane quantizer buffers from CoefCodec.initBuffers at this qp; quantization, dequant
         * scoring and the intraBc rescoring read them.
         */
        final CoefBuffers[] coefBufs = new CoefBuffers[NUM_PLANES];
        /**
         * Rate multiplier applied to bit counts; it is at least 1, so candidateCosts can divide
         * weighted rates by it.
         */
        final long lambda;
        /**
         * Square root of the unscaled lambda; it weights bits in the quick Hadamard-based estimate
         * of candidateCosts.
         */
        final double lambdaRoot;
        /**
         * Non-null only at speed 2 or above and when not lossless; then quantization uses the
         * rate–distortion variants, nonzero candidates are rescored, and the object is prepared
         * and committed before each superblock.
         */
        final CoefficientContexts intraBc;
        /**
         * Probability table passed to every SymbolCoder call; it is reloaded from
         * PartitionHelper.cdfs(qp) at the start of each tile, and the numeric offsets used with it
         * select contexts.
         */
        int[] quantTable;
        // above/left context rings
        final byte[] ctxAboveA, ctxLeftA;   // intra coded
        final byte[] ctxAboveB, ctxLeftB;   // luma mode
        final byte[] ctxAboveC, ctxLeftC;   // skip flag
        final byte[] ctxAboveD, ctxLeftD;   // transform size
        /**
         * Level bytes come from writeCoefs: min(sum, 63) ORed with 128 for a positive DC, with 0
         * for a negative DC and with 64 for no DC; 64 alone also marks an all-zero block.
         */
        final byte[] ctxAboveE, ctxLeftE;   // luma coefficient level
        final byte[] ctxAboveF, ctxLeftF;   // chroma mode
        final byte[][] ctxAboveG = new byte[2][], ctxLeftG = new byte[2][];   // chroma coefficient level
        final byte[] ctxAboveH, ctxLeftH;   // partition
        final byte[] ctxAboveI, ctxLeftI;   // luma palette size
        final byte[] ctxAboveJ, ctxLeftJ;   // chroma palette size
        /**
         * 24 shorts per 4x4 position: luma colors at 0..7, U at 8..15, V at 16..23, copied from
         * coded palettes so that collectPalette can merge neighbours' colors.
         */
        final short[] boundAbove, boundLeft;   // palette colors of neighbours
        /**
         * True at speed 1 or above for pictures that pass hasHighTexture; it enables palette
         * search and the header's screen content tools.
         */
        final boolean paletteAllowed;
        /**
         * Intra block copy needs palettes allowed, the constructor's motion argument, speed 2 or
         * above and the stricter isHighTexture check.
         */
        final boolean useMotion;
        /**
         * Set by writeIntraBc, so it becomes true once a written block uses copying;
         * encodeWithPlanes reads it after the pass.
         */
        boolean sawIntraBc;
        /**
         * Copy vector predictor and history; null unless useMotion, and every use of it is guarded
         * by that condition.
         */
        final PartitionHelper.MotionTracker tracker;
        final ReconOps reconOps = new ReconOps();
        /**
         * Transform size rings read and written by writeFilterCtx for copy blocks; resetAbove and
         * resetLeft set them to 4.
         */
        final byte[] sizeAbove, sizeLeft;
        /**
         * Current tile in 4x4 units with exclusive ends; encodeFrame sets them before each
         * encodeTile call.
         */
        int tileX0, tileX1, tileY0, tileY1;
        /**
         * Cost of the subtree most recently returned by partition; a parent reads it right after
         * each child call, so nothing may call partition in between.
         */
        long bestCost;

        FrameEncoder(Source src, ObuWriter.SequenceHeader seq, Options opts, boolean motion) {
            width = src.width();
            height = src.height();
            // Rounds up to a multiple of 8 samples, then counts 4x4 units: 100 samples give 104
            // samples and 26 units.
            cols = ((width + 7) >> 3) << 1;
            rows = ((height + 7) >> 3) << 1;
            format = src.format();
            mono = format == 0;
            // Only formats 1 and 2 subsample horizontally, and only format 1 subsamples
            // vertically.
            subX = (format == 3 || mono) ? 0 : 1;
            subY = format == 1 ? 1 : 0;
            bitDepth = src.bitDepth();
            pixelMask = (1 << bitDepth) - 1;
            speed = opts.speed();
            qp = qpFor(opts.quality());
            lossless = qp == 0;

            // The caller's sequence header object is filled in place, and the same object serves
            // both passes of encodeWithPlanes.
            output = seq;
            output.maxWidth = width;
            output.maxHeight = height;
            output.bitDepth = bitDepth;
            output.monochrome = mono;
            output.subsamplingX = subX;
            output.subsamplingY = subY;
            // Profile from format and depth: monochrome or format 1 give 0, or 2 at 12-bit; format
            // 3 gives 1, or 2 at 12-bit; format 2 gives 2 at any depth.
            output.seqProfile = mono ? (bitDepth == 12 ? 2 : 0)
                    : format == 1 ? (bitDepth == 12 ? 2 : 0)
                    : format == 3 ? (bitDepth == 12 ? 2 : 1) : 2;
            output.enableFilterIntra = speed >= 2 && !lossless;
            output.enableIntraEdge = true;
            output.enableCdef = false;
            output.enableRestoration = false;
            output.enableSuperres = false;
            output.seqLevelIdx = levelFor(width, height);

            // Prediction and inverse transform function tables are chosen by bit depth before any
            // prediction or transform runs.
            DspOpsLoader.load(dspOps, bitDepth);
            InverseTransformLoader.load(inverseTransforms, bitDepth);

            // Plane buffers are padded past the aligned size by replicating edge samples.
            int alignW = ((width + 63) & ~63) + 64;
            // Both sizes round up to a multiple of 64 and add another 64: width 100 gives a luma
            // stride of 128 + 64 = 192 and a subsampled chroma stride of 96.
            int alignH = ((height + 63) & ~63) + 64;
            for (int p = 0; p < (mono ? 1 : NUM_PLANES); p++) {
                int sx = p == 0 ? 0 : subX;
                int sy = p == 0 ? 0 : subY;
                // Subsampled plane sizes round up: width 101 gives 51 chroma samples.
                int pw = (width + sx) >> sx;
                int ph = (height + sy) >> sy;
                strides[p] = alignW >> sx;
                int allocH = alignH >> sy;
                planes[p] = new short[strides[p] * allocH];
                recon[p] = new short[strides[p] * allocH];
                short[] s = src.planes()[p];
                int ss = src.strides()[p];
                // Rows past the picture repeat the last source row and columns past it repeat the
                // last column, so prediction, palettes and Hadamard costs that read into the
                // margin see edge samples rather than zeros.
                for (int y = 0; y < allocH; y++) {
                    int sy2 = Math.min(y, ph - 1);
                    for (int x = 0; x < strides[p]; x++) {
                        planes[p][y * strides[p] + x] = s[sy2 * ss + Math.min(x, pw - 1)];
                    }
                }
            }

            // A default entropy context seeds the per-plane quantizer buffers for this qp.
            EntropyContext initCtx = new EntropyContext();
            CoefCodec.initContext(bitDepth, 0, 0, 0, 0, 0, initCtx.quant, initCtx.dequant);
            CoefCodec.initBuffers(initCtx, qp, coefBufs);
            dqLuma[0] = Quantizer.lookupDc(qp, 0, bitDepth);
            dqLuma[1] = Quantizer.lookupAc(qp, 0, bitDepth);
            dqChroma[0] = dqLuma[0];
            dqChroma[1] = dqLuma[1];
            // Lambda derives from the AC step: a step of 80 gives root 10, lambda = round(100 *
            // 0.1 * 64) = 640 and lambdaRoot = sqrt(10), about 3.16.
            double rootLambda = dqLuma[1] / 8.0;
            lambda = Math.max(1L, Math.round(rootLambda * rootLambda * LAMBDA_WEIGHT * 64.0));
            lambdaRoot = Math.sqrt(rootLambda * rootLambda * LAMBDA_WEIGHT);

            intraBc = speed >= 2 && !lossless ? new CoefficientContexts(qp, bitDepth) : null;

            // 64 spare entries keep fixed-width slices in BlockContext and ring fills near the
            // right or bottom edge inside the arrays.
            int neededCols = cols + 64, neededRows = rows + 64;
            ctxAboveA = new byte[neededCols]; ctxLeftA = new byte[neededRows];
            ctxAboveB = new byte[neededCols]; ctxLeftB = new byte[neededRows];
            ctxAboveC = new byte[neededCols]; ctxLeftC = new byte[neededRows];
            ctxAboveD = new byte[neededCols]; ctxLeftD = new byte[neededRows];
            ctxAboveE = new byte[neededCols]; ctxLeftE = new byte[neededRows];
            ctxAboveF = new byte[neededCols]; ctxLeftF = new byte[neededRows];
            for (int plane = 0; plane < 2; plane++) {
                ctxAboveG[plane] = new byte[neededCols];
                ctxLeftG[plane] = new byte[neededRows];
            }
            ctxAboveH = new byte[neededCols]; ctxLeftH = new byte[neededRows];
            ctxAboveI = new byte[neededCols]; ctxLeftI = new byte[neededRows];
            ctxAboveJ = new byte[neededCols]; ctxLeftJ = new byte[neededRows];
            boundAbove = new short[neededCols * 3 * 8];
            boundLeft = new short[neededRows * 3 * 8];
            // Both detectors read planes, so the padded source copy above must be complete before
            // these lines run.
            paletteAllowed = speed >= 1 && hasHighTexture();
            useMotion = paletteAllowed && motion && speed >= 2 && isHighTexture();
            tracker = useMotion ? new PartitionHelper.MotionTracker(width, height) : null;
            sizeAbove = new byte[neededCols];
            sizeLeft = new byte[neededRows];
            // Hash tables and copy operations are built only when copying is possible, since
            // buildSplitStats passes over every luma position.
            if (useMotion) {
                ReconOpsLoader.load(reconOps, bitDepth);
                buildSplitStats();
            }
        }

        /** Frame header fields for the given tile layout. */
        private void configureHeader(int[] tileLog) {
            // tileLog holds the log2 tile columns first and the log2 tile rows second, as
            // ObuWriter.tileLimits returned them.
            header.baseQIdx = qp;
            header.showFrame = true;
            header.allowScreenContentTools = paletteAllowed;
            header.allowIntraBc = useMotion;
            header.tileCols = tileLog[0];
            header.tileRows = tileLog[1];
            // Transform depth is signalled only at speed 1 or above and when not lossless;
            // hasFilterMode reads this flag.
            header.txModeSelect = speed >= 1 && !lossless;
            header.reducedTxSet = true;
            // Lossless leaves the loop filter levels at the header's defaults.
            if (!lossless) {
                // Loop filter level fitted from the AC quantizer step.
                int acQ = Quantizer.lookupAc(qp, 0, bitDepth);
                int level;
                if (bitDepth == 8) {
                    // Fixed-point linear fits per bit depth; at 8-bit an AC step of 80 gives
                    // (1405040 - 421574 + 131072) >> 18 = 4.
                    level = acQ * 17563 - 421574 + 131072 >> 18;
                } else if (bitDepth == 10) {
                    level = (acQ * 20723 + 4060632 + 524288 >> 20) - 4;
                } else {
                    level = (int) (acQ * 20723L + 16242526L + 2097152L >> 22) - 4;
                }
                // The fits can go negative for small steps or past 63 for large ones, hence the
                // clamp.
                level = Math.max(0, Math.min(63, level));
                // All four level slots receive the same value.
                header.loopFilterLevels[0] = level;
                header.loopFilterLevels[1] = level;
                header.loopFilterLevels[2] = level;
                header.loopFilterLevels[3] = level;
            }
        }

        EncodedImage encodeFrame() {
            int[] tileLog = ObuWriter.tileLimits(width, height);
            configureHeader(tileLog);
            // Superblock counts, 16 units or 64 samples each, rounded up.
            int colsMi = (cols + 15) >> 4, rowsMi = (rows + 15) >> 4;
            int tileCols = 1 << tileLog[0];
            int tileRows = 1 << tileLog[1];
            // Superblocks per tile by ceiling division: 30 superblock columns over 4 tiles gives
            // 8, so the tiles hold 8, 8, 8 and 6.
            int sbStepX = (colsMi + tileCols - 1) >> tileLog[0];
            int sbStepY = (rowsMi + tileRows - 1) >> tileLog[1];
            List<byte[]> tiles = new ArrayList<>();
            // Tiles are visited in raster order, tile rows outer, and encodeTile reads the bounds
            // set below.
            for (int tr = 0; tr * sbStepY < rowsMi; tr++) {
                for (int tc = 0; tc * sbStepX < colsMi; tc++) {
                    // Tile bounds in 4x4 units; the last tile is cut at the superblock count and
                    // then at cols and rows, since the final superblock can reach past the
                    // picture.
                    tileX0 = (tc * sbStepX) * 16;
                    tileX1 = Math.min(colsMi, (tc + 1) * sbStepX) * 16;
                    tileY0 = (tr * sbStepY) * 16;
                    tileY1 = Math.min(rowsMi, (tr + 1) * sbStepY) * 16;
                    tileX1 = Math.min(tileX1, cols);
                    tileY1 = Math.min(tileY1, rows);
                    tiles.add(encodeTile());
                }
            }
            ByteArrayOutputStream frameObu = new ByteArrayOutputStream();
            frameObu.writeBytes(ObuWriter.writeFrameHeader(output, header));
            // A single zero byte follows the frame header only when there is more than one tile.
            if (tiles.size() > 1) {
                frameObu.write(0);
            }
            for (int t = 0; t < tiles.size(); t++) {
                byte[] tile = tiles.get(t);
                // Every tile but the last is preceded by its length minus one, little-endian in
                // tileSizeBytesMinus1 + 1 bytes: a 300-byte tile with two size bytes writes 299 as
                // 0x2B then 0x01.
                if (t < tiles.size() - 1) {
                    int size = tile.length - 1;
                    for (int b = 0; b <= header.tileSizeBytesMinus1; b++) {
                        frameObu.write(size >>> (8 * b));
                    }
                }
                frameObu.writeBytes(tile);
            }
            // The result is the sequence header OBU followed by one frame OBU that holds header
            // and tile data; wrapObu receives the type code of each.
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.writeBytes(ObuWriter.wrapObu(1, ObuWriter.writeSequenceHeader(output)));
            frame.writeBytes(ObuWriter.wrapObu(6, frameObu.toByteArray()));
            return new EncodedImage(frame.toByteArray(), output.seqProfile, output.seqLevelIdx,
                    mono, subX, subY);
        }

        private byte[] encodeTile() {
            // Each tile starts from a fresh table built for this qp.
            quantTable = PartitionHelper.cdfs(qp);
            // Above rings are reset once per tile; left rings are reset at every superblock row
            // below.
            resetAbove();
            SymbolCoder coder = SymbolCoder.create();
            for (int row = tileY0; row < tileY1; row += 16) {
                // Left rings restart for each superblock row because the row begins again at the
                // tile's left edge.
                resetLeft();
                // The tracker is told the tile and superblock row before any block in that row is
                // searched or written.
                if (tracker != null) {
                    tracker.beginRow(tileX0, tileX1, tileY0, tileY1, row >> 4);
                }
                for (int col = tileX0; col < tileX1; col += 16) {
                    // intraBc is prepared and committed against the current table before each
                    // superblock.
                    if (intraBc != null) {
                        intraBc.prepare(quantTable);
                        intraBc.commit(quantTable);
                    }
                    // Captures rings and reconstruction before the search, so that writing starts
                    // from the context state the search started from.
                    BlockContext ctx = newBlockContext(col, row, 16, 16);
                    // The search leaves recon holding the chosen reconstruction and the rings
                    // holding post-search values.
                    Tree t = partition(1, col, row, PartitionHelper.newRoot());
                    // store puts the rings back but leaves the pixels; writeTree then recomputes
                    // the ring updates while writing, on top of the reconstruction the search
                    // kept.
                    ctx.store();
                    writeTree(coder, t, 1, col, row);
                }
            }
            return coder.finish();
        }

        private void resetAbove() {
            // Initial values: intra flag 1, transform size -1, coefficient levels 64 meaning
            // nothing coded, size ring 4, zero everywhere else; resetLeft must use the same
            // values.
            Arrays.fill(ctxAboveA, (byte) 1);
            Arrays.fill(ctxAboveB, (byte) 0);
            Arrays.fill(ctxAboveF, (byte) 0);
            Arrays.fill(ctxAboveC, (byte) 0);
            Arrays.fill(ctxAboveD, (byte) -1);
            Arrays.fill(ctxAboveE, (byte) 64);
            Arrays.fill(ctxAboveG[0], (byte) 64);
            Arrays.fill(ctxAboveG[1], (byte) 64);
            Arrays.fill(ctxAboveH, (byte) 0);
            Arrays.fill(ctxAboveI, (byte) 0);
            Arrays.fill(ctxAboveJ, (byte) 0);
            Arrays.fill(sizeAbove, (byte) 4);
        }

        private void resetLeft() {
            Arrays.fill(ctxLeftA, (byte) 1);
            Arrays.fill(ctxLeftB, (byte) 0);
            Arrays.fill(ctxLeftF, (byte) 0);
            Arrays.fill(ctxLeftC, (byte) 0);
            Arrays.fill(ctxLeftD, (byte) -1);
            Arrays.fill(ctxLeftE, (byte) 64);
            Arrays.fill(ctxLeftG[0], (byte) 64);
            Arrays.fill(ctxLeftG[1], (byte) 64);
            Arrays.fill(ctxLeftH, (byte) 0);
            Arrays.fill(ctxLeftI, (byte) 0);
            Arrays.fill(ctxLeftJ, (byte) 0);
            Arrays.fill(sizeLeft, (byte) 4);
        }

        /** Context rings and reconstruction captured for a speculative region. */
        final class BlockContext {
            /**
             * Region origin and size in luma 4x4 units.
             */
            final int col, row, w, h;
            final byte[][] ctxA;   // above rings: A, B, C, D, E, F, G0, G1, H, I, J, size
            final byte[][] ctxB;   // left rings in the same order
            final short[] lumaSaved;
            final short[] chromaSaved;
            final short[][] planeSaved = new short[NUM_PLANES][];

            BlockContext(int col, int row, int w, int h) {
                this.col = col;
                this.row = row;
                this.w = w;
                this.h = h;
                // Chroma rings are sliced from the subsampled column and the partition ring from
                // the 8x8 column, each w entries long, which may cover more than the block itself.
                ctxA = new byte[][]{
                        sliceBytes(ctxAboveA, col, w), sliceBytes(ctxAboveB, col, w), sliceBytes(ctxAboveC, col, w),
                        sliceBytes(ctxAboveD, col, w), sliceBytes(ctxAboveE, col, w), sliceBytes(ctxAboveF, col >> subX, w),
                        sliceBytes(ctxAboveG[0], col >> subX, w), sliceBytes(ctxAboveG[1], col >> subX, w),
                        sliceBytes(ctxAboveH, col >> 1, w), sliceBytes(ctxAboveI, col, w), sliceBytes(ctxAboveJ, col, w),
                        sliceBytes(sizeAbove, col, w)};
                ctxB = new byte[][]{
                        sliceBytes(ctxLeftA, row, h), sliceBytes(ctxLeftB, row, h), sliceBytes(ctxLeftC, row, h),
                        sliceBytes(ctxLeftD, row, h), sliceBytes(ctxLeftE, row, h), sliceBytes(ctxLeftF, row >> subY, h),
                        sliceBytes(ctxLeftG[0], row >> subY, h), sliceBytes(ctxLeftG[1], row >> subY, h),
                        sliceBytes(ctxLeftH, row >> 1, h), sliceBytes(ctxLeftI, row, h), sliceBytes(ctxLeftJ, row, h),
                        sliceBytes(sizeLeft, row, h)};
                // The palette bound arrays hold 24 shorts per position, so the slices are scaled
                // by 24.
                lumaSaved = Arrays.copyOfRange(boundAbove, col * 24, (col + w) * 24);
                chromaSaved = Arrays.copyOfRange(boundLeft, row * 24, (row + h) * 24);
                // Only the block's own pixel area is saved: per plane, (w*4 >> sx) by (h*4 >> sy)
                // samples from the subsampled origin.
                for (int p = 0; p < (mono ? 1 : NUM_PLANES); p++) {
                    int sx = p == 0 ? 0 : subX, sy = p == 0 ? 0 : subY;
                    int pw = (w * 4) >> sx, ph = (h * 4) >> sy;
                    planeSaved[p] = new short[pw * ph];
                    for (int y = 0; y < ph; y++) {
                        System.arraycopy(recon[p], (((row * 4) >> sy) + y) * strides[p] + ((col * 4) >> sx),
                                planeSaved[p], y * pw, pw);
                    }
                }
            }

            /**
             * Writes every saved ring and palette slice back; the offsets must mirror the
             * constructor's slicing order entry for entry.
             */
            void store() {
                byte[][] dst = {ctxAboveA, ctxAboveB, ctxAboveC, ctxAboveD, ctxAboveE, ctxAboveF,
                        ctxAboveG[0], ctxAboveG[1], ctxAboveH, ctxAboveI, ctxAboveJ, sizeAbove};
                byte[][] dstL = {ctxLeftA, ctxLeftB, ctxLeftC, ctxLeftD, ctxLeftE, ctxLeftF,
                        ctxLeftG[0], ctxLeftG[1], ctxLeftH, ctxLeftI, ctxLeftJ, sizeLeft};
                int[] offs = {col, col, col, col, col, col >> subX, col >> subX, col >> subX, col >> 1, col, col, col};
                int[] offsL = {row, row, row, row, row, row >> subY, row >> subY, row >> subY, row >> 1, row, row, row};
                System.arraycopy(lumaSaved, 0, boundAbove, col * 24, lumaSaved.length);
                System.arraycopy(chromaSaved, 0, boundLeft, row * 24, chromaSaved.length);
                for (int i = 0; i < dst.length; i++) {
                    System.arraycopy(ctxA[i], 0, dst[i], offs[i], ctxA[i].length);
                    System.arraycopy(ctxB[i], 0, dstL[i], offsL[i], ctxB[i].length);
                }
            }

            /**
             * Restores only reconstruction samples and leaves the rings as they are.
             */
            void restore() {
                for (int p = 0; p < (mono ? 1 : NUM_PLANES); p++) {
                    int sx = p == 0 ? 0 : subX, sy = p == 0 ? 0 : subY;
                    int ph = (h * 4) >> sy, pw = (w * 4) >> sx;
                    for (int y = 0; y < ph; y++) {
                        System.arraycopy(planeSaved[p], y * pw,
                                recon[p], (((row * 4) >> sy) + y) * strides[p] + ((col * 4) >> sx), pw);
                    }
                }
            }

            /**
             * Full rollback of rings and pixels to the moment of capture; a BlockContext can be
             * flushed any number of times.
             */
            void flush() {
                store();
                restore();
            }
        }

        /**
         * Copy of len entries from off; the 64-entry margin of the rings keeps off + len within
         * bounds.
         */
        static byte[] sliceBytes(byte[] a, int off, int len) {
            return Arrays.copyOfRange(a, off, off + len);
        }

        private BlockContext newBlockContext(int col, int row, int w, int h) {
            return new BlockContext(col, row, w, h);
        }

        /** Evaluate one partition node returning the chosen subtree and leaving
         *  reconstruction and contexts updated for it. */
        private Tree partition(int level, int col, int row, Object ctx) {
            // half is in 4x4 units: level 1 gives 8 (32 samples) and a 64-sample node, level 4
            // gives 1 and an 8-sample node.
            int half = 16 >> level;
            // A half that starts at or past the picture edge cannot be coded, which forces the
            // partition choices below.
            boolean hasRight = cols > col + half;
            boolean hasBelow = rows > row + half;
            int size = half * 2;

            // Only the top-left quadrant is inside: the node passes straight to level + 1 without
            // a symbol, and writeTree does the same.
            if (!hasRight && !hasBelow) {
                Tree t = new Tree();
                t.kind = -1;
                t.children = new Tree[]{partition(level + 1, col, row,
                        PartitionHelper.childNode(ctx, 0))};
                return t;
            }

            // Speed 0 stops splitting at 16-sample nodes, other speeds at 8-sample nodes.
            int maxLevel = speed == 0 ? 3 : 4;
            boolean maySplit = level < maxLevel;
            boolean canSplit = maySplit;
            // Snapshot before the leaf trial, used to undo the leaf before the split is tried.
            BlockContext preCtx = newBlockContext(col, row, size, size);
            long bestCost;
            Tree best;
            BlockContext bestCtx = null;

            if (hasRight && hasBelow) {
                // Full node: the leaf uses partition kind 0 and pays for the full partition
                // symbol.
                Block b = newBlock(level, Tables.blockModes[level][0][0], 0, col, row, PartitionHelper.edgeFlags(ctx));
                long cost = blockCost(b) + splitCost(level, col, row, 0);
                fillContext(level, col, row, 0);
                bestCost = cost;
                best = leafTree(0, b);
                // A leaf that coded no residual is not split unless speed is 6 or above or
                // palettes are allowed; nodes on a picture edge keep maySplit.
                canSplit = maySplit && (speed >= 6 || b.skip == 0 || paletteAllowed);
                if (maySplit) {
                    // Snapshot after the leaf trial, used to bring the leaf state back if the
                    // split loses.
                    bestCtx = newBlockContext(col, row, size, size);
                }
            } else if (hasRight) {
                // Right half inside and bottom half outside: horizontal leaf, paying only for the
                // edge split flag coded as 0.
                Block b = newBlock(level, Tables.blockModes[level][1][0], 1, col, row, PartitionHelper.horizontalEdgeFlags(ctx, 0));
                long cost = blockCost(b) + modeCost(level, col, row, true, false);
                fillContext(level, col, row, 1);
                bestCost = cost;
                best = leafTree(1, b);
                if (maySplit) {
                    bestCtx = newBlockContext(col, row, size, size);
                }
            } else {
                // Bottom half inside and right half outside: vertical leaf, paying for the edge
                // split flag from the left-side probability.
                Block b = newBlock(level, Tables.blockModes[level][2][0], 2, col, row, PartitionHelper.verticalEdgeFlags(ctx, 0));
                long cost = blockCost(b) + modeCost(level, col, row, false, false);
                fillContext(level, col, row, 2);
                bestCost = cost;
                best = leafTree(2, b);
                if (maySplit) {
                    bestCtx = newBlockContext(col, row, size, size);
                }
            }

            if (canSplit) {
                // Undo the leaf so the children predict from the state before this node.
                preCtx.flush();
                Tree split = new Tree();
                split.kind = 3;
                long splitBits = hasRight && hasBelow
                        ? splitCost(level, col, row, 3) : modeCost(level, col, row, hasRight, true);
                int[][] off = {{0, 0}, {half, 0}, {0, half}, {half, half}};
                split.children = new Tree[4];
                // Children run in raster order and the loop stops once the running split cost
                // reaches the leaf cost, leaving later children null. Example: leaf 1000, split
                // symbol 50, first two children 600 and 400 give 1050, so the last two are never
                // tried.
                for (int part = 0; part < 4 && splitBits < bestCost; part++) {
                    int sx = col + off[part][0];
                    int sy = row + off[part][1];
                    if (sx < cols && sy < rows) {
                        split.children[part] = partition(level + 1, sx, sy,
                                PartitionHelper.childNode(ctx, part));
                        // Reads the child's cost from the field that partition set just before
                        // returning.
                        splitBits += this.bestCost;
                    }
                }
                // The split wins only when strictly cheaper; an early stop leaves splitBits at or
                // above the leaf cost and so lands in the else branch.
                if (splitBits < bestCost) {
                    bestCost = splitBits;
                    best = split;
                } else {
                    // bestCtx is non-null here because canSplit can only be true when maySplit is.
                    bestCtx.flush();
                }
            }
            this.bestCost = bestCost;
            return best;
        }

        private static Tree leafTree(int kind, Block b) {
            Tree t = new Tree();
            t.kind = kind;
            t.blocks = new Block[]{b};
            return t;
        }

        private Block newBlock(int level, int subMode, int altMode, int col, int row, int edges) {
            Block b = new Block();
            b.mode = level;
            b.subMode = subMode;
            b.altMode = altMode;
            b.col = col;
            b.row = row;
            b.edges = edges;
            // Lossless uses transform size index 0 for luma and chroma; otherwise Tables.modeIndex
            // gives the largest transform for the block size and format.
            if (lossless) {
                b.lumaCtx = 0;
                b.chromaCtx = 0;
            } else {
                b.lumaCtx = Tables.modeIndex[subMode][0];
                b.chromaCtx = Tables.modeIndex[subMode][format];
            }
            return b;
        }

        /** Bit cost of the partition symbol for this node. */
        private long splitCost(int level, int col, int row, int kind) {
            // The rate is multiplied by lambda so it adds directly to the distortion-scaled costs.
            int ctxIdx = ctxIndex(level, col, row);
            return SymbolCoder.valueCost(quantTable, OffsetTable.partitionCtx(level, ctxIdx), kind,
                    Tables.bitTable[level]) * lambda;
        }

        /** Bit cost of the split flag at the right or bottom picture edge. */
        private long modeCost(int level, int col, int row, boolean hasRight, boolean split) {
            // At a picture edge only split or not split is coded; its probability is folded from
            // the full partition context, from aboveCtxSum when the right half exists and from
            // leftCtxSum otherwise, exactly as writeTree chooses.
            int base = OffsetTable.partitionCtx(level, ctxIndex(level, col, row));
            int symbol = split ? 1 : 0;
            int prob = hasRight ? aboveCtxSum(base, level) : leftCtxSum(base, level);
            return SymbolCoder.flagCost(symbol, prob) * lambda;
        }

        /**
         * Two-bit context: bit (4 - level) of the above partition ring entry plus twice the same
         * bit of the left entry; at level 1 bit 3 is tested, and the result is 0..3.
         */
        private int ctxIndex(int level, int col, int row) {
            return ((ctxAboveH[col >> 1] & 0xFF) >> 4 - level & 1)
                    + (((ctxLeftH[row >> 1] & 0xFF) >> 4 - level & 1) << 1);
        }

        /** Record the partition context of a coded node. */
        private void fillContext(int level, int col, int row, int shape) {
            // Ring entries cover 8x8 units, so half entries span the node's 2*half 4x4 units; the
            // stored values come from Tables.ctxValues by level and shape.
            int half = 16 >> level;
            Arrays.fill(ctxAboveH, col >> 1, (col >> 1) + half, (byte) Tables.ctxValues[0][level][shape]);
            Arrays.fill(ctxLeftH, row >> 1, (row >> 1) + half, (byte) Tables.ctxValues[1][level][shape]);
        }

        private int aboveCtxSum(int base, int level) {
            // Combines entries of the partition probability table into one flag probability; level
            // 0 leaves out the last pair, and writeTree must use the same sum when it codes the
            // flag.
            int s = quantTable[base + 2 - 1] - quantTable[base + 4] + quantTable[base + 6 - 1];
            if (level != 0) {
                s += quantTable[base + 9 - 1] - quantTable[base + 7];
            }
            return s;
        }

        private int leftCtxSum(int base, int level) {
            // Left-side counterpart of aboveCtxSum, built from its own set of table entries.
            int s = quantTable[base + 1 - 1] - quantTable[base + 1]
                    + (quantTable[base + 3 - 1] - quantTable[base + 6]);
            if (level != 0) {
                s += quantTable[base + 8 - 1] - quantTable[base + 8];
            }
            return s;
        }

        /** Reduced luma mode set used at the lowest speed. */
        private static final int[] MODE_SUBSET = {0, 1, 2, 9, 12};

        /** Rate–distortion search over luma and chroma modes, palettes, skip and intra block copy. */
        private long blockCost(Block b) {
            // dims holds width and height in 4x4 units followed by their log2 values.
            int[] dims = Tables.blockDims[b.subMode];
            int bw = dims[0], bh = dims[1];
            // Snapshot of the block area before any trial; every full trial flushes back to it.
            BlockContext blocks = newBlockContext(b.col, b.row, bw, bh);

            // Speed 0 tries the five-mode subset for luma and later for chroma, other speeds all
            // 13 modes.
            int[] modes = speed == 0 ? MODE_SUBSET : allModes();
            // Angle deltas are coded only when log2 width plus log2 height in 4x4 units is at
            // least 2, as rdCost checks, and they are searched only from speed 2.
            boolean refineEdges = dims[2] + dims[3] >= 2 && speed >= 2;
            // Candidates pack mode << 8 with delta + 3 in the low byte, with room for seven deltas
            // per mode plus five filter intra entries; bit 16 later marks refined parents.
            int[] cands = new int[modes.length * 7 + 5];
            int count = 0;
            if (speed >= 6) {
                for (int mode : modes) {
                    int range = refineEdges && isDirectional(mode) ? 3 : 0;
                    for (int delta = -range; delta <= range; delta++) {
                        // Speed 6 lists every delta from -3 to 3 up front: mode 2 with delta -1
                        // becomes (2 << 8) | 2 = 0x202.
                        cands[count++] = (mode << 8) | (delta + 3);
                    }
                }
            } else {
                for (int mode : modes) {
                    cands[count++] = (mode << 8) | 3;
                }
            }
            // Reset first because canUseFilter requires a mode that codes as 0.
            b.txType = 0;
            if (canUseFilter(b)) {
                for (int f = 0; f < 5; f++) {
                    // Filter intra candidates use mode 13 with the filter mode plus 3 in the low
                    // byte: 0xD00 | 5 decodes as mode 13 and filter mode 2.
                    cands[count++] = 0xD00 | (f + 3);
                }
            }
            // Quick Hadamard-plus-bits estimates; they also write predictions into recon, which
            // each full trial undoes with flush.
            long[] costs = candidateCosts(b, 0, cands, count);
            if (refineEdges && speed < 6) {
                // Try all angle deltas around the two cheapest directional modes.
                int coarse = count;
                // Room for two parents with six nonzero deltas each.
                costs = Arrays.copyOf(costs, count + 12);
                for (int parent = 0; parent < 2; parent++) {
                    int best = -1;
                    for (int k = 0; k < coarse; k++) {
                        // Only directional candidates from the coarse list that are not yet marked
                        // compete as parent.
                        if (isDirectional(cands[k] >> 8) && (cands[k] >> 16) == 0
                                && (best < 0 || costs[k] < costs[best])) {
                            best = k;
                        }
                    }
                    if (best < 0) {
                        break;
                    }
                    // Marks the parent so the second round picks the next cheapest.
                    cands[best] |= 1 << 16; // already refined
                    int baseMode = (cands[best] >> 8) & 0xFF;
                    int[] fine = new int[6];
                    int fineCount = 0;
                    for (int delta = -3; delta <= 3; delta++) {
                        if (delta != 0) {
                            fine[fineCount++] = (baseMode << 8) | (delta + 3);
                        }
                    }
                    long[] fineCosts = candidateCosts(b, 0, fine, fineCount);
                    for (int k = 0; k < fineCount; k++) {
                        cands[count] = fine[k];
                        costs[count++] = fineCosts[k];
                    }
                }
                // Clears the refined marks so the coarse entries decode as plain mode and delta
                // again.
                for (int k = 0; k < coarse; k++) {
                    cands[k] &= 0xFFFF;
                }
            }
            // Reorders cands so the cheapest estimates come first and returns how many of them get
            // a full trial.
            int shortlist = selectTopK(cands, costs, count, TRANSFORM_SIZES[speed]);

            long best = Long.MAX_VALUE;
            int bestMode = 0, bestOff = 0;
            for (int i = 0; i < shortlist; i++) {
                // Every full trial starts from the same pre-block state.
                blocks.flush();
                b.txType = cands[i] >> 8;
                b.txSize = (cands[i] & 0xFF) - 3;
                b.lumaCands.clear();
                // Real cost: the coded transform blocks with their distortion plus the mode
                // signalling.
                long cost = lumaCost(b) + rdCost(b);
                if (cost < best) {
                    best = cost;
                    bestMode = b.txType;
                    bestOff = b.txSize;
                }
            }
            // Transform depth for the winning mode.
            int filterDepth = 0;
            // Transform depth search for the winning mode; only strictly cheaper depths replace
            // it, and the limit is at most 2, or 1 below speed 3.
            if (hasFilterMode(b) && speed >= 1) {
                int limit = Math.min(Math.min(Tables.sizeInfo[sizeIndex(b)].depth, 2), speed >= 3 ? 2 : 1);
                for (int d = 1; d <= limit; d++) {
                    blocks.flush();
                    b.txType = bestMode;
                    b.txSize = bestOff;
                    setSizeClass(b, d);
                    b.lumaCands.clear();
                    long cost = lumaCost(b) + rdCost(b);
                    if (cost < best) {
                        best = cost;
                        filterDepth = d;
                    }
                }
            }
            // Palette candidates compete last.
            short[] bestPalette = null;
            // Palettes compete against the best mode and depth so far, always with mode 0 and the
            // chosen depth.
            if (paletteAllowed) {
                for (short[] palette : candidatePalettes(b)) {
                    blocks.flush();
                    b.txType = 0;
                    b.txSize = 0;
                    setSizeClass(b, filterDepth);
                    buildPalette(b, 0, palette);
                    b.lumaCands.clear();
                    long cost = lumaCost(b) + rdCost(b);
                    if (cost < best) {
                        best = cost;
                        bestPalette = palette;
                    }
                    // The palette size is cleared after each trial so later trials and the final
                    // re-run start without one.
                    b.paletteCounts[0] = 0;
                }
            }
            // Re-run of the winner: the last trial need not be the best, and recon, rings and
            // lumaCands must reflect the choice before chroma predicts from luma.
            blocks.flush();
            b.txType = bestPalette != null ? 0 : bestMode;
            b.txSize = bestPalette != null ? 0 : bestOff;
            setSizeClass(b, filterDepth);
            if (bestPalette != null) {
                buildPalette(b, 0, bestPalette);
            }
            b.lumaCands.clear();
            long total = lumaCost(b) + rdCost(b);

            if (!mono) {
                // Captures the state after the final luma pass so every chroma trial keeps that
                // luma.
                BlockContext chromaCtx = newBlockContext(b.col, b.row, bw, bh);
                long bestChroma = Long.MAX_VALUE;
                int chromaMode = 0;
                // Chroma-from-luma joins the list only at speed 1 or above, for sizes allowed by
                // chromaSizeClass, and when a nonzero alpha was found; the found alphas are kept
                // in savedOffsets.
                boolean offsetSearch = speed >= 1 && chromaSizeClass(b) != 0 && searchChromaOffsets(b);
                int[] savedOffsets = b.offsets.clone();
                int[] uvCands = new int[modes.length + 1];
                int uvCount = 0;
                for (int mode : modes) {
                    uvCands[uvCount++] = (mode << 8) | 3;
                }
                if (offsetSearch) {
                    // Mode 13 stands for chroma-from-luma in uvMode, as chromaCost and uvCost
                    // test.
                    uvCands[uvCount++] = (13 << 8) | 3;
                }
                // Undoes the predictions the alpha search wrote into recon before any estimate.
                chromaCtx.flush();
                int uvShortlist = limitCandidates(b, 1, uvCands, uvCount, TRANSFORM_DEPTHS[speed]);
                for (int i = 0; i < uvShortlist; i++) {
                    int mode = uvCands[i] >> 8;
                    chromaCtx.flush();
                    b.uvMode = mode;
                    b.uvSubMode = 0;
                    // Each trial starts from the alphas found by searchChromaOffsets.
                    System.arraycopy(savedOffsets, 0, b.offsets, 0, 2);
                    b.chromaCands.clear();
                    long cost = chromaCost(b) + uvCost(b);
                    if (cost < bestChroma) {
                        bestChroma = cost;
                        chromaMode = mode;
                    }
                }
                short[] chromaPalette = null;
                if (paletteAllowed) {
                    for (short[] palette : chromaPalettes(b)) {
                        chromaCtx.flush();
                        b.uvMode = 0;
                        b.uvSubMode = 0;
                        buildPalette(b, 1, palette);
                        b.chromaCands.clear();
                        long cost = chromaCost(b) + uvCost(b);
                        if (cost < bestChroma) {
                            bestChroma = cost;
                            chromaPalette = palette;
                        }
                        b.paletteCounts[1] = 0;
                    }
                }
                // Final re-run of the chroma winner so recon, rings and chromaCands match it.
                chromaCtx.flush();
                b.uvMode = chromaPalette != null ? 0 : chromaMode;
                b.uvSubMode = 0;
                System.arraycopy(savedOffsets, 0, b.offsets, 0, 2);
                if (chromaPalette != null) {
                    buildPalette(b, 1, chromaPalette);
                }
                b.chromaCands.clear();
                total += chromaCost(b) + uvCost(b);
            }

            // Skip is derived from the final candidates, not chosen separately.
            b.skip = hasResidual(b) ? 0 : 1;
            // The context is the sum of the above and left skip flags, 0..2.
            int skipCtx = ctxAboveC[b.col] + ctxLeftC[b.row];
            total += SymbolCoder.bitCost(quantTable, 5440 + 2 * skipCtx, b.skip) * lambda;

            if (useMotion) {
                // The conventional cost includes the copy flag coded as 0, so it compares fairly
                // with copy trials, which pay for the flag coded as 1.
                total = tryIntraBc(b, blocks, total + SymbolCoder.bitCost(quantTable, 5492, 0) * lambda);
            }

            // Stamps contexts for the block that finally won, which tryIntraBc may have switched
            // to copy mode.
            storeBlock(b);
            return total;
        }

        /** Keep only the cheapest candidates by the quick estimate. */
        private int limitCandidates(Block b, int plane, int[] cands, int count, int limit) {
            // With no more candidates than the limit, no estimate is computed and the order stays
            // as given.
            if (count <= limit) {
                return count;
            }
            long[] costs = candidateCosts(b, plane, cands, count);
            return selectTopK(cands, costs, count, limit);
        }

        private static boolean hasResidual(Block b) {
            for (Candidate c : b.lumaCands) {
                if (c.count > 0) {
                    return true;
                }
            }
            for (Candidate c : b.chromaCands) {
                if (c.count > 0) {
                    return true;
                }
            }
            return false;
        }

        /** Quick estimate per candidate: Hadamard cost of the prediction plus weighted mode bits. */
        private long[] candidateCosts(Block b, int plane, int[] cands, int count) {
            // Estimates only; callers must flush before full trials because prediction is written
            // into recon.
            long[] costs = new long[count];
            int savedMode = b.txType, savedOff = b.txSize;
            for (int i = 0; i < count; i++) {
                int mode = (cands[i] >> 8) & 0xFF;
                int off = (cands[i] & 0xFF) - 3;
                long distortion, bits;
                // Luma estimate: Hadamard cost of the prediction at this mode and delta, plus mode
                // bits recovered by dividing the lambda-weighted rate by lambda.
                if (plane == 0) {
                    distortion = reconCost(0, b, mode, off);
                    b.txType = mode;
                    b.txSize = off;
                    bits = rdCost(b) / lambda;
                } else if (mode == 13) {
                    distortion = chromaSad(b, 0) + chromaSad(b, 1);
                    b.uvMode = mode;
                    b.uvSubMode = 0;
                    bits = uvCost(b) / lambda;
                } else {
                    distortion = reconCost(1, b, mode, 0) + reconCost(2, b, mode, 0);
                    b.uvMode = mode;
                    b.uvSubMode = 0;
                    bits = uvCost(b) / lambda;
                }
                // Distortion outweighs bits by 1024: distortion 50 and 20 bits at lambdaRoot 3.16
                // give 51200 + 63 = 51263.
                costs[i] = distortion * 1024L + Math.round(bits * lambdaRoot);
            }
            // Only the luma fields are restored; the chroma branch leaves uvMode at the last
            // candidate, and callers set it again before each full trial.
            b.txType = savedMode;
            b.txSize = savedOff;
            return costs;
        }

        private static int selectTopK(int[] cands, long[] costs, int total, int keep) {
            if (total <= keep) {
                return total;
            }
            // Partial selection sort, in place.
            for (int i = 0; i < keep; i++) {
                // After pass i, position i holds the i-th cheapest entry; ties keep the earlier
                // entry, and costs and cands move together.
                int best = i;
                for (int k = i + 1; k < total; k++) {
                    if (costs[k] < costs[best]) {
                        best = k;
                    }
                }
                long tc = costs[i];
                costs[i] = costs[best];
                costs[best] = tc;
                int tt = cands[i];
                cands[i] = cands[best];
                cands[best] = tt;
            }
            return keep;
        }

        /** Predict the block with the given mode and return the Hadamard cost against the source. */
        private long reconCost(int plane, Block b, int mode, int delta) {
            int[] dims = Tables.blockDims[b.subMode];
            int sx = plane == 0 ? 0 : subX, sy = plane == 0 ? 0 : subY;
            int px = b.col >> sx, py = b.row >> sy;
            // At most 16 units, 64 samples, per side; chroma sizes round up on subsampling.
            int bw = Math.min(16, (dims[0] + sx) >> sx);
            int bh = Math.min(16, (dims[1] + sy) >> sy);
            int stride = strides[plane];
            int off = 4 * (py * stride + px);
            short[] buf = recon[plane];
            int flag;
            int smooth;
            if (plane == 0) {
                // Luma keeps only availability bits 1 and 8 of the block's edges.
                flag = b.edges & 9;
                smooth = IntraPredictor.smoothFlag(ctxAboveA, ctxAboveB, b.col)
                        | IntraPredictor.smoothFlag(ctxLeftA, ctxLeftB, b.row) | 0x400;
            } else {
                // Chroma reads availability bits shifted by format, 4 and 32 for format 1, 2 and
                // 16 for format 2, 1 and 8 for format 3, and remaps them to 1 and 8.
                int aboveBit = 4 >> format - 1, leftBit = 32 >> format - 1;
                flag = ((b.edges & aboveBit) != 0 ? 1 : 0) | ((b.edges & leftBit) != 0 ? 8 : 0);
                smooth = IntraPredictor.chromaSmoothFlag(ctxAboveF, px)
                        | IntraPredictor.chromaSmoothFlag(ctxLeftF, py) | 0x400;
            }
            int[] parameter = {delta};
            // predictIntra picks the predictor and fills weights and the parameter; the tile
            // bounds and whether the block lies past the tile's first row or column decide which
            // neighbours it may use.
            int predictor = IntraPredictor.predictIntra(px,
                    px > tileX0 >> sx ? 1 : 0, py, py > tileY0 >> sy ? 1 : 0,
                    tileX1 >> sx, tileY1 >> sy, flag, buf, off, stride, null, 0,
                    mode, parameter, 0, bw, bh, 1, weights, 128, pixelMask);
            // The operation writes the prediction into recon, limited by the number of samples
            // left to the picture edge.
            dspOps.blockOps[predictor].apply(buf, off, stride, weights, 128, bw * 4, bh * 4,
                    parameter[0] | smooth, ((4 * cols + sx) >> sx) - 4 * px, ((4 * rows + sy) >> sy) - 4 * py, pixelMask);
            // Distortion is measured against the padded source at the same offset and stride.
            return hadamardCost(planes[plane], buf, off, stride, bw * 4, bh * 4);
        }

        /** Half the sum of absolute 4x4 Hadamard coefficients of source minus prediction. */
        private static long hadamardCost(short[] res, short[] pred, int off, int stride, int w, int h) {
            // Two passes of a 4-point Hadamard per 4x4 block, rows then columns. A residual of 1
            // everywhere in one 4x4 leaves only the DC value 16, so the cost is 16 >> 1 = 8.
            long cost = 0;
            int[] t = new int[16];
            for (int y0 = 0; y0 < h; y0 += 4) {
                for (int x0 = 0; x0 < w; x0 += 4) {
                    for (int r = 0; r < 4; r++) {
                        int base = off + (y0 + r) * stride + x0;
                        int a0 = res[base] - pred[base];
                        int a1 = res[base + 1] - pred[base + 1];
                        int a2 = res[base + 2] - pred[base + 2];
                        int a3 = res[base + 3] - pred[base + 3];
                        int s = a0 + a1, d = a0 - a1, s2 = a2 + a3, d2 = a2 - a3;
                        t[r * 4] = s + s2;
                        t[r * 4 + 1] = s - s2;
                        t[r * 4 + 2] = d - d2;
                        t[r * 4 + 3] = d + d2;
                    }
                    for (int c = 0; c < 4; c++) {
                        int s = t[c] + t[4 + c], d = t[c] - t[4 + c], s2 = t[8 + c] + t[12 + c], d2 = t[8 + c] - t[12 + c];
                        cost += Math.abs(s + s2) + Math.abs(s - s2) + Math.abs(d - d2) + Math.abs(d + d2);
                    }
                }
            }
            return cost >> 1;
        }

        private void setSizeClass(Block b, int depth) {
            // Lossless keeps transform size index 0 and leaves depth unchanged.
            if (lossless) {
                return;
            }
            // Starts from the largest transform for the block and follows nextSize depth times;
            // depth 0 keeps the largest.
            int ctx = Tables.modeIndex[b.subMode][0];
            for (int i = 0; i < depth; i++) {
                ctx = Tables.sizeInfo[ctx].nextSize;
            }
            b.lumaCtx = ctx;
            b.depth = depth;
        }

        private static int[] allModes() {
            int[] modes = new int[13];
            for (int i = 0; i < modes.length; i++) {
                modes[i] = i;
            }
            return modes;
        }

        private static boolean isDirectional(int mode) {
            return mode >= 1 && mode <= 8;
        }

        /** Luma mode as coded; filter intra is coded as mode 0. */
        private static int baseMode(Block b) {
            return b.txType == 13 ? 0 : b.txType;
        }

        private static int angleOf(Block b) {
            return b.txType == 13 ? Tables.angleMap[b.txSize] : b.txType;
        }

        /** Whether the filter intra flag is coded for this block. */
        private boolean canUseFilter(Block b) {
            int[] dims = Tables.blockDims[b.subMode];
            // Filter intra needs the sequence flag, a mode coded as 0, no luma palette, and
            // neither side above 8 units (32 samples).
            return output.enableFilterIntra && baseMode(b) == 0
                    && b.paletteCounts[0] == 0 && Math.max(dims[2], dims[3]) <= 3;
        }

        /** Rate cost of the luma mode information. */
        private long rdCost(Block b) {
            // The mode context comes from the neighbours' luma modes mapped through
            // Tables.ctxCount.
            int ctx = OffsetTable.yModeCtx(Tables.ctxCount[ctxAboveB[b.col] & 0xFF], Tables.ctxCount[ctxLeftB[b.row] & 0xFF]);
            long bits = SymbolCoder.valueCost(quantTable, ctx, baseMode(b), 12);
            int[] dims = Tables.blockDims[b.subMode];
            // The delta is coded only for directional modes 1..8; filter intra's mode 13 is
            // outside that range, so its txSize is not read here.
            if (dims[2] + dims[3] >= 2 && isDirectional(b.txType)) {
                bits += SymbolCoder.valueCost(quantTable, OffsetTable.angleDeltaCtx(b.txType - 1), b.txSize + 3, 6);
            }
            if (paletteAllowed && baseMode(b) == 0) {
                bits += SymbolCoder.bitCost(quantTable, OffsetTable.paletteYModeCtx(paletteCtxBase(b), paletteCtxSum(b)),
                        b.paletteCounts[0] > 0 ? 1 : 0);
                if (b.paletteCounts[0] > 0) {
                    // Palette cost is measured by running the real palette writers into a counting
                    // coder, which keeps the estimate in step with the bitstream.
                    SymbolCoder counter = SymbolCoder.createCounting();
                    writePalette(counter, b, 0);
                    writePaletteMap(counter, b, 0);
                    bits += counter.bits;
                }
            }
            if (canUseFilter(b)) {
                boolean filter = b.txType == 13;
                // The filter flag context is picked by the block size index.
                bits += SymbolCoder.bitCost(quantTable, 5354 + 2 * b.subMode, filter ? 1 : 0);
                if (filter) {
                    bits += SymbolCoder.valueCost(quantTable, 4562, b.txSize, 4);
                }
            }
            // The transform depth rate is added already weighted by lambda.
            return bits * lambda + filterCost(b);
        }

        private int sizeIndex(Block b) {
            return Tables.modeIndex[b.subMode][0];
        }

        private boolean hasFilterMode(Block b) {
            // Depth is coded only with header transform selection, when not lossless, and when the
            // block's largest transform can be split at all.
            return header.txModeSelect && !lossless && Tables.sizeInfo[sizeIndex(b)].depth > 0;
        }

        /** Context of the transform depth symbol. */
        private int filterCtx(Block b) {
            BlockSize sz = Tables.sizeInfo[sizeIndex(b)];
            // Each neighbour adds 1 when its recorded transform size value reaches this size's
            // context threshold.
            int above = ctxLeftD[b.row] >= sz.ctxY ? 1 : 0;
            int left = ctxAboveD[b.col] >= sz.ctxX ? 1 : 0;
            return OffsetTable.txDepthCtx(sz.depth - 1, above + left);
        }

        private long filterCost(Block b) {
            if (!hasFilterMode(b)) {
                return 0;
            }
            // The limit, at most 2, is the same one that bounds the depth search in blockCost and
            // the symbol written in writeBlock.
            int maxDepth = Math.min(Tables.sizeInfo[sizeIndex(b)].depth, 2);
            return SymbolCoder.valueCost(quantTable, filterCtx(b), b.depth, maxDepth) * lambda;
        }

        /** Rate of the chroma-from-luma sign and alpha symbols. */
        private int angleDeltaCost(Block b) {
            // Sign classes: 0 zero, 1 negative, 2 positive. The joint symbol is c0*3 + c1 - 1, so
            // alphas (-2, 3) give 1*3 + 2 - 1 = 4.
            int c0 = b.offsets[0] == 0 ? 0 : (b.offsets[0] < 0 ? 1 : 2);
            int c1 = b.offsets[1] == 0 ? 0 : (b.offsets[1] < 0 ? 1 : 2);
            int cost = SymbolCoder.valueCost(quantTable, 4490, c0 * 3 + c1 - 1, 7);
            // Each nonzero alpha then codes |alpha| - 1 with a context built from its own sign and
            // the other plane's class; for (-2, 3) U codes 1 in context 2 and V codes 2 in context
            // 4.
            if (c0 != 0) {
                int ctx = OffsetTable.cflAlphaCtx((c0 == 2 ? 3 : 0) + c1);
                cost += SymbolCoder.valueCost(quantTable, ctx, Math.abs(b.offsets[0]) - 1, 15);
            }
            if (c1 != 0) {
                int ctx = OffsetTable.cflAlphaCtx((c1 == 2 ? 3 : 0) + c0);
                cost += SymbolCoder.valueCost(quantTable, ctx, Math.abs(b.offsets[1]) - 1, 15);
            }
            return cost;
        }

        private void writeAngleDelta(SymbolCoder enc, Block b) {
            // Must stay symbol for symbol identical to angleDeltaCost, which prices the same data.
            int c0 = b.offsets[0] == 0 ? 0 : (b.offsets[0] < 0 ? 1 : 2);
            int c1 = b.offsets[1] == 0 ? 0 : (b.offsets[1] < 0 ? 1 : 2);
            enc.writeValue(quantTable, 4490, c0 * 3 + c1 - 1, 7);
            if (c0 != 0) {
                int ctx = OffsetTable.cflAlphaCtx((c0 == 2 ? 3 : 0) + c1);
                enc.writeValue(quantTable, ctx, Math.abs(b.offsets[0]) - 1, 15);
            }
            if (c1 != 0) {
                int ctx = OffsetTable.cflAlphaCtx((c1 == 2 ? 3 : 0) + c0);
                enc.writeValue(quantTable, ctx, Math.abs(b.offsets[1]) - 1, 15);
            }
        }

        /** 1 when chroma-from-luma is allowed for this block. */
        private int chromaSizeClass(Block b) {
            if (lossless) {
                // Lossless allows chroma-from-luma only when the chroma block is a single 4x4
                // unit.
                int[] dims = Tables.blockDims[b.subMode];
                int w = (dims[0] + subX) >> subX, h = (dims[1] + subY) >> subY;
                return (w == 1 && h == 1) ? 1 : 0;
            }
            // Otherwise the allowed block sizes are the set bits of a fixed mask indexed by
            // subMode.
            return (0x3FFB80 & (1 << b.subMode)) != 0 ? 1 : 0;
        }

        /** Rate cost of the chroma mode information. */
        private long uvCost(Block b) {
            int cflClass = chromaSizeClass(b);
            // The uv mode context depends on whether chroma-from-luma is allowed and on the coded
            // luma mode.
            int ctx = OffsetTable.uvModeCtx(cflClass, baseMode(b));
            // Without chroma-from-luma the alphabet is one smaller: 12 symbols instead of 13.
            long cost = SymbolCoder.valueCost(quantTable, ctx, b.uvMode, 13 - (cflClass == 0 ? 1 : 0));
            int[] dims = Tables.blockDims[b.subMode];
            if (b.uvMode == 13) {
                cost += angleDeltaCost(b);
            } else if (dims[2] + dims[3] >= 2 && isDirectional(b.uvMode)) {
                cost += SymbolCoder.valueCost(quantTable, OffsetTable.angleDeltaCtx(b.uvMode - 1), b.uvSubMode + 3, 6);
            }
            if (paletteAllowed && b.uvMode == 0) {
                // The chroma palette flag context is whether the luma plane uses a palette.
                int sizeCtx = b.paletteCounts[0] > 0 ? 1 : 0;
                cost += SymbolCoder.bitCost(quantTable, 5488 + 2 * sizeCtx, b.paletteCounts[1] > 0 ? 1 : 0);
                if (b.paletteCounts[1] > 0) {
                    SymbolCoder counter = SymbolCoder.createCounting();
                    writePalette(counter, b, 1);
                    writePaletteMap(counter, b, 1);
                    cost += counter.bits;
                }
            }
            return cost * lambda;
        }

        /** Stamp the coded block state into the context rings. */
        private void storeBlock(Block b) {
            int[] dims = Tables.blockDims[b.subMode];
            BlockSize sz = Tables.sizeInfo[b.lumaCtx];
            // The footprint in 4x4 units comes from the log2 sizes.
            int bw = 1 << dims[2], bh = 1 << dims[3];
            // Copy blocks stamp different values; storeIntraBc handles them and this method
            // returns.
            if (b.copyMode) {
                storeIntraBc(b);
                return;
            }
            if (tracker != null) {
                tracker.mark(b.subMode, b.row, b.col, dims[0], dims[1]);
            }
            // The transform size rings take the chosen transform's context widths.
            Arrays.fill(sizeAbove, b.col, b.col + bw, (byte) sz.ctxX);
            Arrays.fill(sizeLeft, b.row, b.row + bh, (byte) sz.ctxY);
            Arrays.fill(ctxAboveD, b.col, b.col + bw, (byte) sz.ctxX);
            Arrays.fill(ctxLeftD, b.row, b.row + bh, (byte) sz.ctxY);
            Arrays.fill(ctxAboveB, b.col, b.col + bw, (byte) baseMode(b));
            Arrays.fill(ctxLeftB, b.row, b.row + bh, (byte) baseMode(b));
            // Marks the covered positions as intra coded.
            Arrays.fill(ctxAboveA, b.col, b.col + bw, (byte) 1);
            Arrays.fill(ctxLeftA, b.row, b.row + bh, (byte) 1);
            Arrays.fill(ctxAboveC, b.col, b.col + bw, (byte) b.skip);
            Arrays.fill(ctxLeftC, b.row, b.row + bh, (byte) b.skip);
            Arrays.fill(ctxAboveI, b.col, b.col + bw, (byte) b.paletteCounts[0]);
            Arrays.fill(ctxLeftI, b.row, b.row + bh, (byte) b.paletteCounts[0]);
            Arrays.fill(ctxAboveJ, b.col, b.col + bw, (byte) (mono ? 0 : b.paletteCounts[1]));
            Arrays.fill(ctxLeftJ, b.row, b.row + bh, (byte) (mono ? 0 : b.paletteCounts[1]));
            // Luma palette colors are copied to every covered position so later blocks on either
            // side find them.
            if (b.paletteCounts[0] > 0) {
                for (int x = 0; x < bw; x++) {
                    System.arraycopy(b.palette, 0, boundAbove, (b.col + x) * 24, 8);
                }
                for (int y = 0; y < bh; y++) {
                    System.arraycopy(b.palette, 0, boundLeft, (b.row + y) * 24, 8);
                }
            }
            if (!mono && b.paletteCounts[1] > 0) {
                for (int x = 0; x < bw; x++) {
                    System.arraycopy(b.palette, 8, boundAbove, (b.col + x) * 24 + 8, 16);
                }
                for (int y = 0; y < bh; y++) {
                    System.arraycopy(b.palette, 8, boundLeft, (b.row + y) * 24 + 8, 16);
                }
            }
            // A skipped block codes no coefficients, so its level contexts go back to the all-zero
            // value.
            if (b.skip != 0) {
                fillFilterEdges(b);
            }
            if (!mono) {
                int cw = (dims[0] + subX) >> subX, ch = (dims[1] + subY) >> subY;
                // The chroma mode ring spans the block's chroma footprint.
                Arrays.fill(ctxAboveF, b.col >> subX, (b.col >> subX) + cw, (byte) b.uvMode);
                Arrays.fill(ctxLeftF, b.row >> subY, (b.row >> subY) + ch, (byte) b.uvMode);
            }
        }

        /** Reset coefficient level contexts of a skipped block. */
        private void fillFilterEdges(Block b) {
            int[] dims = Tables.blockDims[b.subMode];
            // Clipped to the picture and stepped by transform size, so each transform block's ring
            // entries are reset.
            int pw = Math.min(dims[0], cols - b.col), ph = Math.min(dims[1], rows - b.row);
            BlockSize sz = Tables.sizeInfo[b.lumaCtx];
            for (int i = 0; i < ph; i += sz.stepH) {
                Arrays.fill(ctxLeftE, b.row + i, b.row + i + sz.stepH, (byte) 64);
            }
            for (int i = 0; i < pw; i += sz.stepW) {
                Arrays.fill(ctxAboveE, b.col + i, b.col + i + sz.stepW, (byte) 64);
            }
            if (!mono) {
                BlockSize sz2 = Tables.sizeInfo[b.chromaCtx];
                int cw = (pw + subX) >> subX, ch = (ph + subY) >> subY;
                for (int plane = 0; plane < 2; plane++) {
                    for (int i = 0; i < ch; i += sz2.stepH) {
                        Arrays.fill(ctxLeftG[plane], (b.row >> subY) + i, (b.row >> subY) + i + sz2.stepH, (byte) 64);
                    }
                    for (int i = 0; i < cw; i += sz2.stepW) {
                        Arrays.fill(ctxAboveG[plane], (b.col >> subX) + i, (b.col >> subX) + i + sz2.stepW, (byte) 64);
                    }
                }
            }
        }

        /** Forced chroma transform type for intra block copy blocks; -1 when unset. */
        private int altIdx = -1;
        /**
         * Edge-extended reference for copy prediction, 192 samples wide with 135 rows.
         */
        private final short[] scratch = new short[25920];

        /** Screen content detector: 16x16 luma blocks with two to four distinct
         *  levels and non-zero variance must cover more than 1/12 of the picture. */
        private boolean isHighTexture() {
            int[] histogram = new int[256];
            // Shifting by bitDepth - 8 keeps the histogram at 256 bins for any depth.
            int shift = bitDepth - 8;
            long count16 = 0;
            for (int row = 0; row + 16 <= height; row += 16) {
                for (int col = 0; col + 16 <= width; col += 16) {
                    Arrays.fill(histogram, 0);
                    int count = 0;
                    long sum = 0, sumSq = 0;
                    for (int y = 0; y < 16; y++) {
                        for (int x = 0; x < 16; x++) {
                            short sample = planes[0][(row + y) * strides[0] + col + x];
                            if (histogram[sample >> shift]++ == 0) {
                                count++;
                            }
                            sum += sample;
                            sumSq += (long) sample * sample;
                        }
                    }
                    // Only blocks with two to four distinct levels are tested further.
                    if (count > 1 && count <= 4) {
                        // Sums are rescaled to 8-bit magnitudes with rounding: 10-bit divides the
                        // sum by 4 and the square sum by 16, 12-bit by 16 and 256.
                        if (bitDepth == 10) {
                            sum = (sum + 2) >> 2;
                            sumSq = (sumSq + 8) >> 4;
                        } else if (bitDepth == 12) {
                            sum = (sum + 8) >> 4;
                            sumSq = (sumSq + 128) >> 8;
                        }
                        // The block counts when sumSq - sum*sum/256, the variance times 256, is at
                        // least 128, that is a variance of at least one half.
                        if (Math.max(0L, sumSq - sum * sum / 256L) + 128L >> 8 > 0L) {
                            count16++;
                        }
                    }
                }
            }
            // Block area times 12 must exceed the picture area: 1920x1080 needs at least 676
            // qualifying blocks.
            return count16 * 16L * 16L * 12L > (long) width * height;
        }

        /** Hash tables of luma blocks of each size, used to find identical earlier regions. */
        private static final int[] BLOCK_SIZES = {8, 16, 32, 64};
        /**
         * Per block size, the hash of each non-flat block position.
         */
        private final long[][] candCost = new long[BLOCK_SIZES.length][];
        /**
         * Packed position (y << 16) | x in luma samples, matching the hashes entry for entry.
         */
        private final int[][] candPos = new int[BLOCK_SIZES.length][];
        /**
         * Chain links within a bucket; -1 ends a chain.
         */
        private final int[][] candNext = new int[BLOCK_SIZES.length][];
        /**
         * Bucket heads, a power of two in size so hashes are bucketed by masking.
         */
        private final int[][] candHead = new int[BLOCK_SIZES.length][];

        private void buildSplitStats() {
            // Positions step by 2 along subsampled directions so matches sit on positions aligned
            // for chroma.
            int stepX = subX + 1, stepY = subY + 1;
            long[] lower = null;
            boolean[] lowerFlat = null;
            int lowerCols = 0;
            for (int level = 0; level < BLOCK_SIZES.length; level++) {
                int blockSize = BLOCK_SIZES[level];
                // Number of positions that fit: width 100, block 64 and step 2 give (100 - 64)/2 +
                // 1 = 19.
                int ncx = width >= blockSize ? (width - blockSize) / stepX + 1 : 0;
                int ncy = height >= blockSize ? (height - blockSize) / stepY + 1 : 0;
                long[] cost = new long[ncx * ncy];
                boolean[] flat = new boolean[ncx * ncy];
                int half = blockSize / 2;
                for (int iy = 0; iy < ncy; iy++) {
                    for (int ix = 0; ix < ncx; ix++) {
                        int px = ix * stepX, py = iy * stepY;
                        if (level == 0) {
                            cost[iy * ncx + ix] = hashBlock(px, py);
                            flat[iy * ncx + ix] = isFlat8(px, py);
                        } else {
                            // Larger blocks combine the four half-size hashes of the previous
                            // level; offsets divide by the step because the previous grid uses the
                            // same step.
                            int p00 = iy * lowerCols + ix;
                            int p10 = p00 + half / stepX, p01 = p00 + (half / stepY) * lowerCols, p11 = p01 + half / stepX;
                            cost[iy * ncx + ix] = mixNode(lower[p00], lower[p10], lower[p01], lower[p11], blockSize);
                            // A block is flat when its four quadrants are flat and their top-left
                            // samples agree.
                            flat[iy * ncx + ix] = lowerFlat[p00] && lowerFlat[p10] && lowerFlat[p01] && lowerFlat[p11]
                                    && sameDiag(px, py, half);
                        }
                    }
                }
                buildLevel(level, cost, flat, ncx, ncy, stepX, stepY);
                lower = cost;
                lowerFlat = flat;
                lowerCols = ncx;
            }
        }

        private void buildLevel(int level, long[] cost, boolean[] flat, int ncx, int ncy, int stepX, int stepY) {
            // Flat blocks are not indexed; nodeHash gives them 0 and tryIntraBc then skips the
            // search.
            int count = 0;
            for (int i = 0; i < cost.length; i++) {
                if (!flat[i]) {
                    count++;
                }
            }
            long[] hashes = new long[count];
            int[] keys = new int[count];
            int k = 0;
            for (int iy = 0; iy < ncy; iy++) {
                for (int ix = 0; ix < ncx; ix++) {
                    int i = iy * ncx + ix;
                    if (!flat[i]) {
                        // Zero hashes become 1, keeping 0 for flat blocks.
                        hashes[k] = nonZero(cost[i]);
                        keys[k++] = ((iy * stepY) << 16) | (ix * stepX);
                    }
                }
            }
            // Smallest power of two at least twice the count: 5 entries give 16 buckets, no
            // entries give 1.
            int size = 1;
            while (size < count * 2) {
                size <<= 1;
            }
            int[] head = new int[size];
            Arrays.fill(head, -1);
            int[] next = new int[count];
            for (int i = 0; i < count; i++) {
                // Insertion at the chain head, so each chain lists later positions first.
                int slot = (int) (mix(hashes[i]) & (head.length - 1));
                next[i] = head[slot];
                head[slot] = i;
            }
            candCost[level] = hashes;
            candPos[level] = keys;
            candNext[level] = next;
            candHead[level] = head;
        }

        private static long mix(long h) {
            // Xor-shift, multiply and xor-shift finisher; buildLevel and tryIntraBc must bucket
            // with this same function.
            h = (h ^ (h >>> 33)) * 0xff51afd7ed558ccdL;
            return h ^ (h >>> 33);
        }

        private static long nonZero(long h) {
            return h == 0 ? 1 : h;
        }

        private long hashBlock(int px, int py) {
            short[] p = planes[0];
            int stride = strides[0];
            // Multiply-xor hash over the 64 luma samples in raster order.
            long h = -7046029254386353131L;
            for (int y = 0; y < 8; y++) {
                int base = (py + y) * stride + px;
                for (int x = 0; x < 8; x++) {
                    h = (h ^ p[base + x]) * 1099511628211L;
                }
            }
            return h;
        }

        private boolean isFlat8(int px, int py) {
            short[] p = planes[0];
            int stride = strides[0];
            short v0 = p[py * stride + px];
            for (int y = 0; y < 8; y++) {
                int base = (py + y) * stride + px;
                for (int x = 0; x < 8; x++) {
                    if (p[base + x] != v0) {
                        return false;
                    }
                }
            }
            return true;
        }

        private boolean sameDiag(int px, int py, int half) {
            short[] p = planes[0];
            int stride = strides[0];
            // Compares the top-left samples of the four quadrants of a block of size 2*half.
            short v = p[py * stride + px];
            return p[py * stride + px + half] == v
                    && p[(py + half) * stride + px] == v
                    && p[(py + half) * stride + px + half] == v;
        }

        private static long mixNode(long h0, long h1, long h2, long h3, int size) {
            // Each child hash is mixed differently and weighted by powers of 31, so the quadrant
            // order matters; the size is added last.
            return mix(h0 * -7046029254386353131L + mix(h1 ^ 0xC2B2AE3D27D4EB4FL) * 31L
                    + mix(h2 + 1609587929392839161L) * 961L + mix(h3 - 2870177450012600261L) * 29791L + size);
        }

        private long nodeHash(int px, int py, int size) {
            // Recomputes from content the value buildSplitStats stored for a block, so any
            // position can be hashed; flat blocks give 0.
            long hash = hashNode(px, py, size);
            return isFlatNode(px, py, size) ? 0 : nonZero(hash);
        }

        private long hashNode(int px, int py, int size) {
            if (size == 8) {
                return hashBlock(px, py);
            }
            int half = size / 2;
            return mixNode(hashNode(px, py, half), hashNode(px + half, py, half),
                    hashNode(px, py + half, half), hashNode(px + half, py + half, half), size);
        }

        private boolean isFlatNode(int px, int py, int size) {
            if (size == 8) {
                return isFlat8(px, py);
            }
            int half = size / 2;
            return isFlatNode(px, py, half) && isFlatNode(px + half, py, half)
                    && isFlatNode(px, py + half, half) && isFlatNode(px + half, py + half, half)
                    && sameDiag(px, py, half);
        }

        private boolean sameRegion(int x0, int y0, int x1, int y1, int w, int h) {
            // Equal hashes do not prove equal content, so every plane is compared sample by sample
            // at subsampled positions.
            for (int p = 0; p < (mono ? 1 : NUM_PLANES); p++) {
                int sx = p == 0 ? 0 : subX, sy = p == 0 ? 0 : subY;
                short[] buf = planes[p];
                int stride = strides[p];
                for (int y = 0; y < (h >> sy); y++) {
                    for (int x = 0; x < (w >> sx); x++) {
                        if (buf[((y0 >> sy) + y) * stride + (x0 >> sx) + x]
                                != buf[((y1 >> sy) + y) * stride + (x1 >> sx) + x]) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }

        /** Whether a block copy vector is valid and codable for this block. */
        private boolean canCopy(Block b, int vx, int vy) {
            // Both components must be whole samples in eighth-sample units.
            if ((vx & 7) != 0 || (vy & 7) != 0) {
                return false;
            }
            // With vertical subsampling vx must be an even number of samples and with horizontal
            // subsampling vy, so chroma copies also land on whole samples.
            if (subY != 0 && (vx & 15) != 0 || subX != 0 && (vy & 15) != 0) {
                return false;
            }
            // The difference from the predicted vector must be whole samples and at most 16384
            // eighths, 2048 samples, per component.
            if (((vx - b.refX) & 7) != 0 || ((vy - b.refY) & 7) != 0) {
                return false;
            }
            if (Math.abs(vx - b.refX) > 16384 || Math.abs(vy - b.refY) > 16384) {
                return false;
            }
            int[] dims = Tables.blockDims[b.subMode];
            int w4 = dims[0] * 4, h4 = dims[1] * 4;
            // The reference rectangle must lie inside the current tile; vx moves rows and vy
            // columns, all in eighth-sample units.
            if (b.row * 4 * 8 + vx < tileY0 * 4 * 8) {
                return false;
            }
            if (b.col * 4 * 8 + vy < tileX0 * 4 * 8) {
                return false;
            }
            int endY = (b.row * 4 + h4) * 8 + vx;
            if (endY > tileY1 * 4 * 8) {
                return false;
            }
            int endX = (b.col * 4 + w4) * 8 + vy;
            if (endX > tileX1 * 4 * 8) {
                return false;
            }
            // The reference must lie in already coded superblocks, far enough behind.
            int onSbY = b.row >> 4, onSbX0 = (b.col * 4) >> 6;
            // Superblock row and column, in 64-sample units, of the current block and of the
            // reference's last sample.
            int refSbY = ((endY >> 3) - 1) / 64;
            int refBx = (endX >> 3) - 1 >> 6;
            // Superblocks per tile row, rounded up.
            int sbStride = ((tileX1 - tileX0 - 1) >> 4) + 1;
            // In raster order within the tile, the reference's superblock must come at least five
            // positions before the current one.
            if (refSbY * sbStride + refBx >= onSbY * sbStride + onSbX0 - 4) {
                return false;
            }
            // Wavefront limit: each superblock row the reference lies above makes five more
            // columns usable. For the current superblock at row 2, column 10, a reference ending
            // in row 1 must end before column 11.
            if (refSbY <= onSbY && refBx < onSbX0 - 4 + 5 * (onSbY - refSbY)) {
                return copyInRange(b, vx, vy);
            }
            return false;
        }

        /** Whether clamping the reference region into the valid area leaves the vector unchanged. */
        private boolean copyInRange(Block b, int vx, int vy) {
            int[] dims = Tables.blockDims[b.subMode];
            int w4 = dims[0], h4 = dims[1];
            // The valid area starts at the tile origin in samples, 4 samples further in for
            // 1-unit-wide or 1-unit-high blocks along a subsampled direction.
            int xMin = tileX0 * 4;
            int yMin = tileY0 * 4;
            if (!mono) {
                if (w4 < 2 && subX != 0) {
                    xMin += 4;
                }
                if (h4 < 2 && subY != 0) {
                    yMin += 4;
                }
            }
            // Reference origin in samples; vy shifts columns and vx shifts rows.
            int x0 = b.col * 4 + (vy >> 3), y0 = b.row * 4 + (vx >> 3);
            int x1 = x0 + w4 * 4;
            int y1 = y0 + h4 * 4;

            // Right limit: tile end rounded up to a multiple of the block width in units, then in
            // samples; tileX1 30 with width 4 gives 32 units, 128 samples.
            int tileX1u = (tileX1 + (w4 - 1) & ~(w4 - 1)) * 4;
            // Clamps horizontally into the tile while keeping the width.
            if (x0 < xMin) {
                x1 += xMin - x0;
                x0 = xMin;
            } else if (x1 > tileX1u) {
                x0 -= x1 - tileX1u;
                x1 = tileX1u;
            }
            if (y0 < yMin) {
                y1 += yMin - y0;
                y0 = yMin;
            }

            // Top-left corner of the current superblock in samples.
            int onSbX = b.col >> 4 << 6;
            int onSbY = b.row >> 4 << 6;
            // A reference reaching into the current superblock's rows and columns is pushed up if
            // there is room, otherwise left.
            if (y1 > onSbY && x1 > onSbX) {
                if (y0 - yMin >= y1 - onSbY) {
                    y0 -= y1 - onSbY;
                    y1 = onSbY;
                } else if (x0 - xMin >= x1 - onSbX) {
                    x0 -= x1 - onSbX;
                    x1 = onSbX;
                }
            }
            // The reference may not extend below the current superblock row.
            if (y1 > onSbY + 64) {
                y0 -= y1 - (onSbY + 64);
                y1 = onSbY + 64;
            }
            if (y1 > onSbY && x1 > onSbX) {
                return false;
            }
            // The vector is accepted only if none of the clamps moved the reference.
            return ((y0 - b.row * 4) * 8 == vx) && ((x0 - b.col * 4) * 8 == vy);
        }

        /**
         * Copy of a block's conventional coding result, taken before copy trials and put back when
         * they lose.
         */
        static final class Snapshot {
            int txType, txSize, uvMode, uvSubMode, lumaCtx, depth, chromaCtx, skip;
            int[] offsets;
            int[] paletteCounts;
            short[] palette;
            /**
             * Index maps are shared references; buildPalette allocates new maps instead of writing
             * into old ones, so the saved ones stay intact.
             */
            byte[] lumaIndexMap, chromaIndexMap, lumaAux, chromaAux;
            List<Candidate> lumaCands, chromaCands;

            Snapshot(Block b) {
                txType = b.txType;
                txSize = b.txSize;
                uvMode = b.uvMode;
                uvSubMode = b.uvSubMode;
                lumaCtx = b.lumaCtx;
                depth = b.depth;
                chromaCtx = b.chromaCtx;
                skip = b.skip;
                offsets = b.offsets.clone();
                paletteCounts = b.paletteCounts.clone();
                palette = b.palette.clone();
                lumaIndexMap = b.lumaIndexMap;
                chromaIndexMap = b.chromaIndexMap;
                lumaAux = b.lumaAux;
                chromaAux = b.chromaAux;
                // Lists are copied because trials clear and refill the block's own lists.
                lumaCands = new ArrayList<>(b.lumaCands);
                chromaCands = new ArrayList<>(b.chromaCands);
            }

            void restore(Block b) {
                // Restoring always returns the block to conventional coding.
                b.copyMode = false;
                b.txType = txType;
                b.txSize = txSize;
                b.uvMode = uvMode;
                b.uvSubMode = uvSubMode;
                b.lumaCtx = lumaCtx;
                b.depth = depth;
                b.chromaCtx = chromaCtx;
                b.skip = skip;
                System.arraycopy(offsets, 0, b.offsets, 0, 2);
                System.arraycopy(paletteCounts, 0, b.paletteCounts, 0, 2);
                System.arraycopy(palette, 0, b.palette, 0, palette.length);
                b.lumaIndexMap = lumaIndexMap;
                b.chromaIndexMap = chromaIndexMap;
                b.lumaAux = lumaAux;
                b.chromaAux = chromaAux;
                b.lumaCands.clear();
                b.lumaCands.addAll(lumaCands);
                b.chromaCands.clear();
                b.chromaCands.addAll(chromaCands);
            }
        }

        /** Try intra block copy with the predicted vector and up to two hash matches
         *  against the cost of the conventional coding. */
        private long tryIntraBc(Block b, BlockContext blocks, long bestCost) {
            int[] dims = Tables.blockDims[b.subMode];
            // Predicted vector for this block from the tracker; it is also the reference the coded
            // difference is taken from.
            int[] pred = tracker.predict(b.subMode, b.edges, b.row, b.col, tileY0);
            b.refX = pred[0];
            b.refY = pred[1];
            List<int[]> copyVectors = new ArrayList<>();
            if (canCopy(b, pred[0], pred[1])) {
                copyVectors.add(pred);
            }
            int bw4 = dims[0] * 4;
            // The hash search covers only square blocks of 8, 16, 32 or 64 samples that lie fully
            // inside the picture.
            int sizeClass = dims[0] == dims[1] ? Arrays.binarySearch(BLOCK_SIZES, bw4) : -1;
            if (sizeClass >= 0 && b.col * 4 + bw4 <= width && b.row * 4 + bw4 <= height) {
                long hash = nodeHash(b.col * 4, b.row * 4, bw4);
                // Flat blocks hash to 0 and are not searched.
                if (hash != 0) {
                    int[] head = candHead[sizeClass];
                    int bestA = -1, bestB = -1;
                    long costA = Long.MAX_VALUE, costB = Long.MAX_VALUE;
                    // Walks one bucket's chain for at most 2048 entries; entries with a different
                    // full hash are skipped.
                    for (int e = head[(int) (mix(hash) & (head.length - 1))], steps = 0; e >= 0 && steps < 2048; e = candNext[sizeClass][e], steps++) {
                        if (candCost[sizeClass][e] != hash) {
                            continue;
                        }
                        int px = candPos[sizeClass][e] & 0xFFFF, py = candPos[sizeClass][e] >>> 16;
                        int vx = (py - b.row * 4) * 8, vy = (px - b.col * 4) * 8;
                        // A match must be a legal vector and hold identical samples on every
                        // plane.
                        if (!canCopy(b, vx, vy) || !sameRegion(px, py, b.col * 4, b.row * 4, bw4, bw4)) {
                            continue;
                        }
                        // Keeps the two valid matches closest to the predicted vector by the sum
                        // of absolute component differences.
                        long dist = Math.abs((long) vx - b.refX) + Math.abs((long) vy - b.refY);
                        if (dist < costA) {
                            bestB = bestA;
                            costB = costA;
                            bestA = e;
                            costA = dist;
                        } else if (dist < costB) {
                            bestB = e;
                            costB = dist;
                        }
                    }
                    for (int e : new int[]{bestA, bestB}) {
                        if (e >= 0) {
                            int px = candPos[sizeClass][e] & 0xFFFF, py = candPos[sizeClass][e] >>> 16;
                            copyVectors.add(new int[]{(py - b.row * 4) * 8, (px - b.col * 4) * 8});
                        }
                    }
                }
            }
            // No usable vector, so the conventional coding stands.
            if (copyVectors.isEmpty()) {
                return bestCost;
            }
            // Saves the conventional result so it can be put back if copying loses.
            Snapshot keep = new Snapshot(b);
            // Captures the rings and pixels left by the conventional winner.
            BlockContext pending = newBlockContext(b.col, b.row, dims[0], dims[1]);
            long best = bestCost;
            int[] bestVector = null;
            for (int[] vector : copyVectors) {
                // Each copy trial starts from the state before the block was coded.
                blocks.flush();
                long cost = intraBcCost(b, vector[0], vector[1]);
                // Copying must be strictly cheaper than the conventional cost passed in.
                if (cost < best) {
                    best = cost;
                    bestVector = vector;
                }
            }
            if (bestVector == null) {
                // Copying lost: the conventional pixels, rings and block fields are reinstated.
                pending.flush();
                keep.restore(b);
                return bestCost;
            }
            // Re-runs the winning vector so recon, rings and candidates match it.
            blocks.flush();
            intraBcCost(b, bestVector[0], bestVector[1]);
            return best;
        }

        private long intraBcCost(Block b, int vx, int vy) {
            b.copyMode = true;
            b.copyX = vx;
            b.copyY = vy;
            // Intra, palette and chroma fields are cleared, and transform sizes go back to the
            // largest for the block.
            b.txType = 0;
            b.txSize = 0;
            b.uvMode = 0;
            b.uvSubMode = 0;
            b.paletteCounts[0] = 0;
            b.paletteCounts[1] = 0;
            b.depth = 0;
            b.lumaCtx = lossless ? 0 : Tables.modeIndex[b.subMode][0];
            b.chromaCtx = lossless ? 0 : Tables.modeIndex[b.subMode][format];
            b.lumaCands.clear();
            b.chromaCands.clear();
            // lumaCost sees copyMode and copies all planes before coding any residual.
            long cost = lumaCost(b);
            if (!mono) {
                cost += chromaCost(b);
            }
            // Clears the forced chroma transform type that chromaCost set for this block.
            altIdx = -1;
            b.skip = hasResidual(b) ? 0 : 1;
            // The signalling rate is measured by writing the skip flag, copy flag, vector and
            // transform sizes into a counting coder; writeFilterCtx also updates the size rings,
            // which the next flush rolls back.
            SymbolCoder sink = SymbolCoder.createCounting();
            sink.writeSymbol(quantTable, 5440 + 2 * (ctxAboveC[b.col] + ctxLeftC[b.row]), b.skip);
            sink.writeSymbol(quantTable, 5492, 1);
            writeBcVector(sink, b);
            writeFilterCtx(sink, b);
            return cost + sink.bits * lambda;
        }

        /** Copy the referenced region into the reconstruction on all planes. */
        private void predictPlanes(Block b) {
            int[] dims = Tables.blockDims[b.subMode];
            // Luma uses copyY as the horizontal and copyX as the vertical component.
            predictBlock(0, b.col, b.row, dims[0], dims[1], b.copyY, b.copyX);
            if (!mono) {
                for (int plane = 1; plane < NUM_PLANES; plane++) {
                    // Chroma starts at an even 4x4 origin along subsampled axes and doubles a
                    // 1-unit side, so a 4-sample-wide luma block with subX 1 still copies a
                    // 4-sample chroma block.
                    predictBlock(plane, b.col & ~subX, b.row & ~subY,
                            dims[0] << (dims[0] == subX ? 1 : 0), dims[1] << (dims[1] == subY ? 1 : 0),
                            b.copyY, b.copyX);
                }
            }
        }

        private void predictBlock(int plane, int col, int row, int w4, int h4,
                                  int vx, int vy) {
            int sx = plane == 0 ? 0 : subX, sy = plane == 0 ? 0 : subY;
            // Samples per 4x4 unit in this plane: 4, or 2 along a subsampled axis.
            int m4x = 4 >> sx, m4y = 4 >> sy;
            // Fractional part of the vector: the low 3 bits, or the low 4 bits along a subsampled
            // axis; the mask shift binds before the and.
            int mv1 = vx & 15 >> (sx == 0 ? 1 : 0);
            int mv0 = vy & 15 >> (sy == 0 ? 1 : 0);
            short[] dst = recon[plane];
            int stride = strides[plane == 0 ? 0 : 1];
            int off = plane == 0 ? (4 * (row * stride + col))
                    : 4 * ((col >> sx) + (row >> sy) * stride);
            // Integer source position: the shift is 3 + sx, turning eighths into whole samples of
            // this plane.
            int srcX = col * m4x + (vx >> 3 + sx);
            int srcY = row * m4y + (vy >> 3 + sy);
            int planeCols = (cols * 4) >> sx;
            int planeRows = (rows * 4) >> sy;
            // Fractional vectors need 3 extra samples before and 4 after along that axis.
            int extH = mv1 != 0 ? 1 : 0, extV = mv0 != 0 ? 1 : 0;
            short[] ref = dst;
            int refStride = stride;
            int refOff;
            // Reads straight from recon when the area, with those margins, lies inside the
            // picture.
            if (srcX >= extH * 3 && srcY >= extV * 3
                    && srcX + w4 * m4x + extH * 4 <= planeCols
                    && srcY + h4 * m4y + extV * 4 <= planeRows) {
                refOff = srcY * stride + srcX;
            } else {
                // Reads outside the picture go through an edge-extended scratch copy.
                int tmpStride = 192;
                // Otherwise the needed area plus 7 samples per fractional axis is copied into
                // scratch with edges replicated, and reading starts 3 samples in.
                reconOps.edgeExtend.apply(w4 * m4x + extH * 7, h4 * m4y + extV * 7,
                        planeCols, planeRows, srcX - extH * 3, srcY - extV * 3,
                        scratch, 0, tmpStride, dst, 0, stride);
                ref = scratch;
                refOff = tmpStride * extV * 3 + extH * 3;
                refStride = tmpStride;
            }
            // Writes the prediction from the reference into recon at the block; fractions are
            // doubled on axes that are not subsampled.
            reconOps.motionOps[9].apply(dst, off, stride, ref, refOff, refStride,
                    w4 * m4x, h4 * m4y, mv1 << (sx == 0 ? 1 : 0), mv0 << (sy == 0 ? 1 : 0), pixelMask);
        }

        /** Chroma transform type of a copied block, taken from the co-located luma transform. */
        private int lookupMode(Block b, int col, int row) {
            BlockSize chromaSize = Tables.sizeInfo[b.chromaCtx];
            BlockSize lumaSize = Tables.sizeInfo[b.lumaCtx];
            int pw = Math.min(Tables.blockDims[b.subMode][0], cols - b.col);
            // Luma transform blocks per row; lumaCands follows that raster order, so (gx, gy)
            // picks the co-located one. Example: a 16-unit block with 4-unit transforms and chroma
            // x 4 at subX 1 gives gx = 8/4 = 2.
            int cols4 = (pw + lumaSize.stepW - 1) / lumaSize.stepW;
            int gx = (col << subX) / lumaSize.stepW;
            int gy = (row << subY) / lumaSize.stepH;
            Candidate best = b.lumaCands.get(gy * cols4 + gx);
            // An all-zero luma transform block gives type 0.
            int mode = best.count == 0 ? 0 : best.mode;
            // At chroma depth 3 only type 9 is kept; any other type becomes 0.
            if (chromaSize.depth == 3) {
                return mode == 9 ? 9 : 0;
            }
            return mode;
        }

        private void writeBcVector(SymbolCoder enc, Block b) {
            int dx = b.copyX - b.refX, dy = b.copyY - b.refY;
            // Joint symbol over 4 values: 2 when the row difference is nonzero plus 1 when the
            // column difference is; zero components send nothing more.
            enc.writeValue(quantTable, 6318, (dx != 0 ? 2 : 0) | (dy != 0 ? 1 : 0), 3);
            if (dx != 0) {
                writeMvComponent(enc, 0, dx);
            }
            if (dy != 0) {
                writeMvComponent(enc, 1, dy);
            }
        }

        private void writeMvComponent(SymbolCoder enc, int axis, int value) {
            enc.writeSymbol(quantTable, OffsetTable.mvSignCtx(axis), value < 0 ? 1 : 0);
            // Magnitude in whole samples minus one; the class is its bit length minus 1 for values
            // of 2 or more. Example -40: sign 1, magnitude 5 - 1 = 4, class 2, then bits 0 and 0
            // of 4.
            int mag = (Math.abs(value) / 8) - 1;
            int cls = mag < 2 ? 0 : 31 - Integer.numberOfLeadingZeros(mag);
            enc.writeValue(quantTable, OffsetTable.mvClassCtx(axis), cls, 10);
            if (cls == 0) {
                enc.writeSymbol(quantTable, OffsetTable.mvClass0Ctx(axis), mag);
            } else {
                for (int k = 0; k < cls; k++) {
                    enc.writeSymbol(quantTable, OffsetTable.mvBitCtx(axis, k), (mag >> k) & 1);
                }
            }
        }

        /** Transform size signalling of a copied block and its size context updates. */
        private void writeFilterCtx(SymbolCoder enc, Block b) {
            int[] dims = Tables.blockDims[b.subMode];
            int txSize = Tables.modeIndex[b.subMode][0];
            // Residual with only one possible size (lossless or size index 0): the rings record 0
            // when transform selection is on.
            if (b.skip == 0 && (lossless || txSize == 0)) {
                if (header.txModeSelect) {
                    Arrays.fill(sizeAbove, b.col, b.col + dims[0], (byte) 0);
                    Arrays.fill(sizeLeft, b.row, b.row + dims[1], (byte) 0);
                }
            } else if (header.txModeSelect && b.skip == 0) {
                // Residual otherwise: each transform-sized step codes a no-split symbol whose
                // context counts neighbours with smaller recorded sizes, then records this size.
                BlockSize sz = Tables.sizeInfo[txSize];
                int ctx = 2 * (4 - sz.depth);
                for (int y = 0; y < dims[1]; y += sz.stepH) {
                    for (int x = 0; x < dims[0]; x += sz.stepW) {
                        int px = b.col + x, py = b.row + y;
                        int above = sizeAbove[px] < sz.ctxX ? 1 : 0;
                        int left = sizeLeft[py] < sz.ctxY ? 1 : 0;
                        enc.writeSymbol(quantTable, OffsetTable.txfmSplitCtx(ctx, above + left), 0);
                        Arrays.fill(sizeAbove, px, px + sz.stepW, (byte) sz.ctxX);
                        Arrays.fill(sizeLeft, py, py + sz.stepH, (byte) sz.ctxY);
                    }
                }
            } else if (header.txModeSelect) {
                // Skipped block: the rings record the block's log2 size.
                Arrays.fill(sizeAbove, b.col, b.col + dims[0], (byte) dims[2]);
                Arrays.fill(sizeLeft, b.row, b.row + dims[1], (byte) dims[3]);
            }
        }

        private void writeIntraBc(SymbolCoder enc, Block b) {
            sawIntraBc = true;
            // The prediction is taken again from the tracker as it stands while writing; a vector
            // that is not codable against it raises IllegalStateException instead of being
            // written.
            int[] pred = tracker.predict(b.subMode, b.edges, b.row, b.col, tileY0);
            b.refX = pred[0];
            b.refY = pred[1];
            if (((b.copyX - pred[0]) & 7) != 0 || ((b.copyY - pred[1]) & 7) != 0
                    || Math.abs(b.copyX - pred[0]) > 16384 || Math.abs(b.copyY - pred[1]) > 16384) {
                throw new IllegalStateException("intra block copy vector not codable against its reference");
            }
            writeBcVector(enc, b);
            writeFilterCtx(enc, b);
            if (b.skip == 0) {
                writeCandidates(enc, b);
            }
            storeIntraBc(b);
        }

        /** Context updates for a coded copy block. */
        private void storeIntraBc(Block b) {
            int[] dims = Tables.blockDims[b.subMode];
            int w = dims[0], h = dims[1];
            // Records the vector so later blocks can predict from it.
            tracker.record(b.copyX, b.copyY, b.subMode, b.row, b.col, w, h);
            // Transform size rings take the block's log2 size.
            Arrays.fill(ctxAboveD, b.col, b.col + w, (byte) dims[2]);
            Arrays.fill(ctxLeftD, b.row, b.row + h, (byte) dims[3]);
            Arrays.fill(ctxAboveB, b.col, b.col + w, (byte) 0);
            Arrays.fill(ctxLeftB, b.row, b.row + h, (byte) 0);
            Arrays.fill(ctxAboveI, b.col, b.col + w, (byte) 0);
            Arrays.fill(ctxLeftI, b.row, b.row + h, (byte) 0);
            Arrays.fill(ctxAboveJ, b.col, b.col + w, (byte) 0);
            Arrays.fill(ctxLeftJ, b.row, b.row + h, (byte) 0);
            // The intra ring gets 0, marking the block as not intra coded.
            Arrays.fill(ctxAboveA, b.col, b.col + w, (byte) 0);
            Arrays.fill(ctxLeftA, b.row, b.row + h, (byte) 0);
            Arrays.fill(ctxAboveC, b.col, b.col + w, (byte) b.skip);
            Arrays.fill(ctxLeftC, b.row, b.row + h, (byte) b.skip);
            if (!mono) {
                int cw = (w + subX) >> subX, ch = (h + subY) >> subY;
                Arrays.fill(ctxAboveF, b.col >> subX, (b.col >> subX) + cw, (byte) 0);
                Arrays.fill(ctxLeftF, b.row >> subY, (b.row >> subY) + ch, (byte) 0);
            }
            if (b.skip != 0) {
                Arrays.fill(ctxAboveE, b.col, b.col + w, (byte) 64);
                Arrays.fill(ctxLeftE, b.row, b.row + h, (byte) 64);
                if (!mono) {
                    int cw = (w + subX) >> subX, ch = (h + subY) >> subY;
                    for (int plane = 0; plane < 2; plane++) {
                        Arrays.fill(ctxAboveG[plane], b.col >> subX, (b.col >> subX) + cw, (byte) 64);
                        Arrays.fill(ctxLeftG[plane], b.row >> subY, (b.row >> subY) + ch, (byte) 64);
                    }
                }
            }
        }

        /** Screen content detector: 16x16 luma blocks with two to four distinct
         *  levels must cover more than 1/10 of the picture. */
        private boolean hasHighTexture() {
            int[] histogram = new int[256];
            int shift = bitDepth - 8;
            long count16 = 0;
            for (int row = 0; row + 16 <= height; row += 16) {
                for (int col = 0; col + 16 <= width; col += 16) {
                    Arrays.fill(histogram, 0);
                    int count = 0;
                    for (int y = 0; y < 16; y++) {
                        for (int x = 0; x < 16; x++) {
                            int sample = planes[0][(row + y) * strides[0] + col + x];
                            if (histogram[sample >> shift]++ == 0) {
                                count++;
                            }
                        }
                    }
                    if (count > 1 && count <= 4) {
                        count16++;
                    }
                }
            }
            // Threshold of 1/10 of the area: 1920x1080 needs at least 811 qualifying 16x16 blocks.
            return count16 * 16L * 16L * 10L > (long) width * height;
        }

        private static int paletteCtxBase(Block b) {
            int[] dims = Tables.blockDims[b.subMode];
            // Block size context from log2 sizes: 8x8 gives 0 and 16x16 gives 2.
            return dims[2] + dims[3] - 2;
        }

        private int paletteCtxSum(Block b) {
            // Number of above and left neighbours that use a luma palette, 0..2.
            return (ctxAboveI[b.col] > 0 ? 1 : 0) + (ctxLeftI[b.row] > 0 ? 1 : 0);
        }

        /** Merge the neighbours' sorted palettes into the palette cache. */
        private int collectPalette(Block b, int plane, int[] cache) {
            // The left neighbour's palette size comes from the left size ring of the plane group.
            int n0 = plane != 0 ? ctxLeftJ[b.row] : ctxLeftI[b.row];
            // The above palette is used only inside a superblock; in a superblock's top row only
            // the left palette contributes.
            int n1 = (b.row & 15) != 0 ? (plane != 0 ? ctxAboveJ[b.col] : ctxAboveI[b.col]) : 0;
            int i0 = b.row * 24 + plane * 8;
            int i1 = b.col * 24 + plane * 8;
            int count = 0;
            // Two-way merge of ascending lists with duplicates removed: left {10, 20} and above
            // {15, 20} give 10, 15, 20.
            while (n0 != 0 && n1 != 0) {
                if (boundLeft[i0] < boundAbove[i1]) {
                    if (count == 0 || cache[count - 1] != boundLeft[i0]) {
                        cache[count++] = boundLeft[i0];
                    }
                    i0++;
                    n0--;
                    continue;
                }
                // Equal heads consume both entries and emit one value.
                if (boundAbove[i1] == boundLeft[i0]) {
                    i0++;
                    n0--;
                }
                if (count == 0 || cache[count - 1] != boundAbove[i1]) {
                    cache[count++] = boundAbove[i1];
                }
                i1++;
                n1--;
            }
            while (n0 > 0) {
                if (count == 0 || cache[count - 1] != boundLeft[i0]) {
                    cache[count++] = boundLeft[i0];
                }
                n0--;
                i0++;
            }
            while (n1 > 0) {
                if (count == 0 || cache[count - 1] != boundAbove[i1]) {
                    cache[count++] = boundAbove[i1];
                }
                n1--;
                i1++;
            }
            return count;
        }

        private void writePalette(SymbolCoder enc, Block b, int plane) {
            int n = b.paletteCounts[plane];
            // The size is coded as n - 2, covering 2..8 colors.
            enc.writeValue(quantTable, OffsetTable.paletteSizeCtx(plane, paletteCtxBase(b)), n - 2, 6);
            int[] cache = new int[16];
            int cacheN = collectPalette(b, plane, cache);
            boolean[] used = new boolean[8];
            boolean[] inCache = new boolean[16];
            // Each cache entry is matched to at most one unused palette color.
            for (int i = 0; i < cacheN; i++) {
                for (int j = 0; j < n; j++) {
                    if (!used[j] && b.palette[plane * 8 + j] == cache[i]) {
                        used[j] = true;
                        inCache[i] = true;
                        break;
                    }
                }
            }
            int pos = 0;
            // One flag per cache entry until n colors are found or the cache runs out.
            for (int found = 0; pos < cacheN && found < n; found += inCache[pos] ? 1 : 0, pos++) {
                enc.encodeBit(inCache[pos] ? 1 : 0);
            }
            int[] values = new int[8];
            int valueCount = 0;
            // Colors not taken from the cache are coded explicitly, in palette order.
            for (int i = 0; i < n; i++) {
                if (!used[i]) {
                    values[valueCount++] = b.palette[plane * 8 + i];
                }
            }
            // Luma deltas are coded minus 1 because luma colors are strictly increasing; U deltas
            // are coded as they are.
            writeColors(enc, values, valueCount, bitDepth, plane == 0 ? 1 : 0);
            if (plane == 0) {
                return;
            }
            // V colors: wrapped deltas when cheaper than raw values.
            int maxVal = 1 << bitDepth;
            int maxDelta = 0, zeroCount = 0;
            int minBits = bitDepth - 4;
            for (int k = 1; k < n; k++) {
                int ad = Math.abs(b.palette[16 + k] - b.palette[16 + k - 1]);
                int wrap = Math.min(ad, maxVal - ad);
                maxDelta = Math.max(maxDelta, wrap);
                zeroCount += wrap == 0 ? 1 : 0;
            }
            // Delta width fits the largest wrapped step and is at least bitDepth - 4. Example
            // 8-bit V {100, 102, 101, 101}: steps 2, 1, 0, width max(2, 4) = 4, delta cost 2 + 8 +
            // 5*3 - 1 = 24 against 32 raw, so deltas are used.
            int bits = Math.max(bitsNeeded(maxDelta + 1), minBits);
            if (2 + bitDepth + (bits + 1) * (n - 1) - zeroCount < bitDepth * n) {
                enc.encodeBit(1);
                enc.writeBits(bits - minBits, 2);
                enc.writeBits(b.palette[16], bitDepth);
                for (int k = 1; k < n; k++) {
                    short cur = b.palette[16 + k];
                    short prev = b.palette[16 + k - 1];
                    if (cur == prev) {
                        enc.writeBits(0, bits);
                    } else {
                        int ad = Math.abs(cur - prev);
                        int sign = cur < prev ? 1 : 0;
                        // Each step takes the shorter way around the sample range, flipping the
                        // sign when it wraps.
                        if (ad <= maxVal - ad) {
                            enc.writeBits(ad, bits);
                            enc.encodeBit(sign);
                        } else {
                            enc.writeBits(maxVal - ad, bits);
                            enc.encodeBit(sign ^ 1);
                        }
                    }
                }
            } else {
                // Raw mode sends every V color in bitDepth bits.
                enc.encodeBit(0);
                for (int i = 0; i < n; i++) {
                    enc.writeBits(b.palette[16 + i], bitDepth);
                }
            }
        }

        private static void writeColors(SymbolCoder enc, int[] values, int count, int bits, int idShift) {
            if (count <= 0) {
                return;
            }
            enc.writeBits(values[0], bits);
            if (count == 1) {
                return;
            }
            int max = 0;
            int[] deltas = new int[8];
            for (int i = 1; i < count; i++) {
                deltas[i - 1] = values[i] - values[i - 1];
                max = Math.max(max, deltas[i - 1]);
            }
            // Delta width shrinks as the remaining range narrows.
            int minBits = bits - 3;
            // Delta width is the bit count of the largest delta after idShift, at least bits - 3,
            // and a 2-bit field sends the excess.
            max = Math.max(bitsNeeded(max + 1 - idShift), minBits);
            int remaining = (1 << bits) - values[0] - idShift;
            enc.writeBits(max - minBits, 2);
            // Each delta shrinks the remaining range and the width follows it down. Example 8-bit
            // luma {10, 20, 50}: deltas 10 and 30, width 5, range 245, so 9 and then 29 are
            // written in 5 bits each.
            for (int i = 0; i < count - 1; i++) {
                enc.writeBits(deltas[i] - idShift, max);
                remaining -= deltas[i];
                max = Math.min(max, bitsNeeded(remaining));
            }
        }

        private static int bitsNeeded(int v) {
            // Bits needed for v - 1: 1 gives 0, 5 gives 3, 8 gives 3, 9 gives 4.
            return v < 2 ? 0 : 32 - Integer.numberOfLeadingZeros(v - 1);
        }

        /**
         * Up to 64 positions per diagonal with 8 ranked colors each.
         */
        private final byte[] symBuf = new byte[512];
        /**
         * Neighbour-pattern context per position on the current diagonal.
         */
        private final byte[] symCounts = new byte[64];

        /** Color index map in anti-diagonal order. */
        private void writePaletteMap(SymbolCoder enc, Block b, int plane) {
            int[] dims = Tables.blockDims[b.subMode];
            int sx = plane == 0 ? 0 : subX, sy = plane == 0 ? 0 : subY;
            int pw = (dims[0] + sx) >> sx;
            // Only the part inside the picture is coded.
            int clipW = Math.min(dims[0], cols - b.col);
            int clipH = Math.min(dims[1], rows - b.row);
            int w = (clipW + sx) >> sx, h = (clipH + sy) >> sy;
            byte[] map = plane == 0 ? b.lumaIndexMap : b.chromaIndexMap;
            int mapStride = pw * 4;
            int n = b.paletteCounts[plane];

            // The first sample's index is sent as a literal over n values.
            enc.writeLiteral(map[0], n);
            // Anti-diagonals of a 4w by 4h grid: d runs from 1 to 4w + 4h - 2, so an 8x8 block has
            // 15 diagonals counting d 0.
            for (int d = 1; d < 4 * (w + h) - 1; d++) {
                int mx0 = Math.min(d, w * 4 - 1);
                int nx0 = Math.max(0, d - h * 4 + 1);
                buildPaletteMap(map, mapStride, d, mx0, nx0, symBuf, symCounts);
                for (int x = mx0, k = 0; x >= nx0; x--, k++) {
                    int y = d - x;
                    byte sym = map[y * mapStride + x];
                    int index = 0;
                    while (symBuf[k * 8 + index] != sym) {
                        index++;
                    }
                    // The coded value is the color's rank in the neighbour-ordered list, with a
                    // context from the neighbour pattern.
                    enc.writeValue(quantTable, OffsetTable.paletteColorCtx(plane, n - 2, symCounts[k]), index, n - 1);
                }
            }
        }

        /** Neighbour-ranked color order and context for each position of one diagonal. */
        private static void buildPaletteMap(byte[] map, int stride, int d, int maxX,
                                            int minX, byte[] order, byte[] counts) {
            // Only the first position of a diagonal can lie in the top row.
            boolean hasTop = d > maxX;
            int pos = maxX + (d - maxX) * stride;
            int x = maxX, k = 0;
            while (x >= minX) {
                boolean hasLeft = x > 0;
                int seen = 0, n = 0, o = k * 8;
                // First column: only the sample above is a neighbour.
                if (!hasLeft) {
                    counts[k] = 0;
                    byte s0 = map[pos - stride];
                    order[o + n++] = s0;
                    seen |= 1 << s0;
                } else if (!hasTop) {
                    counts[k] = 0;
                    byte s0 = map[pos - 1];
                    order[o + n++] = s0;
                    seen |= 1 << s0;
                } else {
                    byte left = map[pos - 1], up = map[pos - stride], diag = map[pos - (stride + 1)];
                    boolean au = up == left, ad = up == diag, dl = left == diag;
                    // Context 4 when all three neighbours agree, 3 when left equals above, 1 when
                    // all differ (smaller of above and left first), and 2 when the diagonal
                    // matches one of them (diagonal first).
                    if (au && ad && dl) {
                        counts[k] = 4;
                        order[o + n++] = up;
                        seen |= 1 << up;
                    } else if (au) {
                        counts[k] = 3;
                        order[o + n++] = up;
                        seen |= 1 << up;
                        order[o + n++] = diag;
                        seen |= 1 << diag;
                    } else if (!ad && !dl) {
                        counts[k] = 1;
                        byte lo = (byte) Math.min(up, left), hi = (byte) Math.max(up, left);
                        order[o + n++] = lo;
                        seen |= 1 << lo;
                        order[o + n++] = hi;
                        seen |= 1 << hi;
                        order[o + n++] = diag;
                        seen |= 1 << diag;
                    } else {
                        counts[k] = 2;
                        order[o + n++] = diag;
                        seen |= 1 << diag;
                        byte other = ad ? left : up;
                        order[o + n++] = other;
                        seen |= 1 << other;
                    }
                }
                // The remaining colors follow in increasing order, completing a permutation of
                // 0..7.
                for (int s = 0; s < 8; s++) {
                    if ((seen & (1 << s)) == 0) {
                        order[o + n++] = (byte) s;
                    }
                }
                hasTop = true;
                x--;
                k++;
                // The next position is one row down and one column left.
                pos += stride - 1;
            }
        }

        private void reconPalette(Block b, int plane) {
            int[] dims = Tables.blockDims[b.subMode];
            // Paints palette colors from the packed map over the whole block.
            if (plane == 0) {
                dspOps.residualOp.apply(recon[0], 4 * (b.row * strides[0] + b.col), strides[0],
                        b.palette, 0, b.lumaAux, 0, dims[0] * 4, dims[1] * 4);
            } else {
                int cw = (dims[0] + subX) >> subX, ch = (dims[1] + subY) >> subY;
                int off = 4 * ((b.row >> subY) * strides[1] + (b.col >> subX));
                // U and V share one map, with colors at palette offsets 8 and 16.
                dspOps.residualOp.apply(recon[1], off, strides[1], b.palette, 8,
                        b.chromaAux, 0, cw * 4, ch * 4);
                dspOps.residualOp.apply(recon[2], off, strides[1], b.palette, 16,
                        b.chromaAux, 0, cw * 4, ch * 4);
            }
        }

        /** Set the block palette and map every source sample to its nearest color. */
        private void buildPalette(Block b, int plane, short[] centers) {
            int[] dims = Tables.blockDims[b.subMode];
            int sx = plane == 0 ? 0 : subX, sy = plane == 0 ? 0 : subY;
            int bw = ((dims[0] + sx) >> sx) * 4, bh = ((dims[1] + sy) >> sy) * 4;
            int pw = ((Math.min(dims[0], cols - b.col) + sx) >> sx) * 4;
            int ph = ((Math.min(dims[1], rows - b.row) + sy) >> sy) * 4;
            // Chroma centers hold k U values followed by k V values.
            int k = plane == 0 ? centers.length : centers.length / 2;
            b.paletteCounts[plane] = k;
            byte[] map = new byte[bw * bh];
            int ox = (b.col >> sx) * 4, oy = (b.row >> sy) * 4;
            int stride = strides[plane == 0 ? 0 : 1];
            if (plane == 0) {
                System.arraycopy(centers, 0, b.palette, 0, k);
                for (int y = 0; y < ph; y++) {
                    for (int x = 0; x < pw; x++) {
                        short v = planes[0][(oy + y) * stride + ox + x];
                        int best = 0;
                        for (int i = 1; i < k; i++) {
                            // Nearest color by absolute difference; ties keep the lower index.
                            if (Math.abs(centers[i] - v) < Math.abs(centers[best] - v)) {
                                best = i;
                            }
                        }
                        map[y * bw + x] = (byte) best;
                    }
                }
                b.lumaIndexMap = map;
                b.lumaAux = new byte[(bw / 2) * bh];
                PartitionHelper.packIndexMap(b.lumaAux, 0, map, 0, bw, bh, pw, ph);
            } else {
                System.arraycopy(centers, 0, b.palette, 8, k);
                System.arraycopy(centers, k, b.palette, 16, k);
                for (int y = 0; y < ph; y++) {
                    for (int x = 0; x < pw; x++) {
                        short u = planes[1][(oy + y) * stride + ox + x];
                        short v = planes[2][(oy + y) * stride + ox + x];
                        int best = 0;
                        long bestD = Long.MAX_VALUE;
                        for (int i = 0; i < k; i++) {
                            long du = centers[i] - u, dv = centers[k + i] - v;
                            long d = du * du + dv * dv;
                            if (d < bestD) {
                                bestD = d;
                                best = i;
                            }
                        }
                        map[y * bw + x] = (byte) best;
                    }
                }
                b.chromaIndexMap = map;
                b.chromaAux = new byte[(bw / 2) * bh];
                PartitionHelper.packIndexMap(b.chromaAux, 0, map, 0, bw, bh, pw, ph);
            }
        }

        /** Luma palettes: the distinct values when 2..8, else k-means centers at higher speeds. */
        private List<short[]> candidatePalettes(Block b) {
            List<short[]> out = new ArrayList<>();
            int[] dims = Tables.blockDims[b.subMode];
            int pw = Math.min(dims[0], cols - b.col) * 4;
            int ph = Math.min(dims[1], rows - b.row) * 4;
            int[] tmp = new int[pw * ph];
            for (int y = 0; y < ph; y++) {
                for (int x = 0; x < pw; x++) {
                    tmp[y * pw + x] = planes[0][(b.row * 4 + y) * strides[0] + b.col * 4 + x];
                }
            }
            // Up to 9 distinct values suffice to tell whether there are more than 8.
            int[] distinct = Arrays.stream(tmp).distinct().sorted().limit(9L).toArray();
            // Two to eight distinct values give an exact palette; a single value gives none.
            if (distinct.length >= 2 && distinct.length <= 8) {
                out.add(toShorts(distinct));
            } else if (distinct.length > 8 && speed >= 3) {
                for (int k : new int[]{8, 4}) {
                    // k-means centers are rounded, deduplicated and sorted, so a palette can end
                    // up with fewer than k colors.
                    int[] centers = Arrays.stream(kMeans1d(tmp, k)).distinct().sorted().toArray();
                    if (centers.length >= 2) {
                        out.add(toShorts(centers));
                    }
                }
            }
            return out;
        }

        private List<short[]> chromaPalettes(Block b) {
            List<short[]> out = new ArrayList<>();
            int[] dims = Tables.blockDims[b.subMode];
            int pw = ((Math.min(dims[0], cols - b.col) + subX) >> subX) * 4;
            int ph = ((Math.min(dims[1], rows - b.row) + subY) >> subY) * 4;
            int ox = (b.col >> subX) * 4, oy = (b.row >> subY) * 4;
            long[] pairs = new long[pw * ph];
            for (int y = 0; y < ph; y++) {
                for (int x = 0; x < pw; x++) {
                    int idx = (oy + y) * strides[1] + ox + x;
                    // U sits in the high 16 bits and V in the low bits, so sorting orders by U and
                    // then V.
                    pairs[y * pw + x] = (long) planes[1][idx] << 16 | planes[2][idx];
                }
            }
            long[] distinct = Arrays.stream(pairs).distinct().sorted().limit(9L).toArray();
            if (distinct.length >= 2 && distinct.length <= 8) {
                out.add(packChroma(distinct));
            } else if (distinct.length > 8 && speed >= 3) {
                for (int k : new int[]{8, 4}) {
                    long[] centers = Arrays.stream(kMeans2d(pairs, k)).distinct().sorted().toArray();
                    if (centers.length >= 2) {
                        out.add(packChroma(centers));
                    }
                }
            }
            return out;
        }

        private static short[] toShorts(int[] vals) {
            short[] out = new short[vals.length];
            for (int i = 0; i < vals.length; i++) {
                out[i] = (short) vals[i];
            }
            return out;
        }

        private static short[] packChroma(long[] pairs) {
            int k = pairs.length;
            short[] out = new short[2 * k];
            for (int i = 0; i < k; i++) {
                out[i] = (short) (pairs[i] >>> 16);
                out[k + i] = (short) (pairs[i] & 0xFFFF);
            }
            return out;
        }

        private static int[] kMeans1d(int[] data, int k) {
            int[] sorted = data.clone();
            Arrays.sort(sorted);
            double[] c = new double[k];
            for (int i = 0; i < k; i++) {
                // Initial centers at quantiles: 256 samples with k 4 start from sorted positions
                // 32, 96, 160 and 224.
                c[i] = sorted[(int) ((i + 0.5) * sorted.length / k)];
            }
            double[] sum = new double[k];
            int[] cnt = new int[k];
            // Ten assignment and update rounds; an empty cluster keeps its previous center.
            for (int iter = 0; iter < 10; iter++) {
                Arrays.fill(sum, 0);
                Arrays.fill(cnt, 0);
                for (int v : data) {
                    int best = 0;
                    for (int i = 1; i < k; i++) {
                        if (Math.abs(c[i] - v) < Math.abs(c[best] - v)) {
                            best = i;
                        }
                    }
                    sum[best] += v;
                    cnt[best]++;
                }
                for (int i = 0; i < k; i++) {
                    if (cnt[i] > 0) {
                        c[i] = sum[i] / cnt[i];
                    }
                }
            }
            int[] out = new int[k];
            for (int i = 0; i < k; i++) {
                out[i] = (int) Math.round(c[i]);
            }
            return out;
        }

        private static long[] kMeans2d(long[] data, int k) {
            double[] c0 = new double[k], c1 = new double[k];
            for (int i = 0; i < k; i++) {
                // Initial centers come from evenly spaced raster-order positions in the unsorted
                // data.
                long v = data[(int) ((i + 0.5) * data.length / k)];
                c0[i] = v >>> 16;
                c1[i] = v & 0xFFFF;
            }
            double[] s0 = new double[k], s1 = new double[k];
            int[] cnt = new int[k];
            for (int iter = 0; iter < 10; iter++) {
                Arrays.fill(s0, 0);
                Arrays.fill(s1, 0);
                Arrays.fill(cnt, 0);
                for (long v : data) {
                    double a = v >>> 16, b = v & 0xFFFF;
                    int best = 0;
                    double bestD = Double.MAX_VALUE;
                    for (int i = 0; i < k; i++) {
                        double d = (c0[i] - a) * (c0[i] - a) + (c1[i] - b) * (c1[i] - b);
                        if (d < bestD) {
                            bestD = d;
                            best = i;
                        }
                    }
                    s0[best] += a;
                    s1[best] += b;
                    cnt[best]++;
                }
                for (int i = 0; i < k; i++) {
                    if (cnt[i] > 0) {
                        c0[i] = s0[i] / cnt[i];
                        c1[i] = s1[i] / cnt[i];
                    }
                }
            }
            long[] out = new long[k];
            for (int i = 0; i < k; i++) {
                out[i] = (Math.round(c0[i]) << 16) | Math.round(c1[i]);
            }
            return out;
        }

        /** Neighbour availability flags of a transform block inside the block. */
        private int edgeFlags(Block b, int col, int row, int pw, int ph, BlockSize sz) {
            int above = b.edges & 1;
            // Bit 1 is set when the transform block is in the block's first row and the block's
            // bit 1 is set, or when another transform block lies to its right; bit 8 when it is in
            // the first column and either the block's bit 8 is set or another transform block lies
            // below.
            return (row <= 0 && above != 0 || col + sz.stepW < pw ? 1 : 0)
                    | (col <= 0 && ((b.edges & 8) != 0 || row + sz.stepH < ph) ? 8 : 0);
        }

        /** Predict and code all luma transform blocks, returning their total cost. */
        private long lumaCost(Block b) {
            int[] dims = Tables.blockDims[b.subMode];
            // Clipped to the picture in 4x4 units.
            int pw = Math.min(dims[0], cols - b.col), ph = Math.min(dims[1], rows - b.row);
            BlockSize sz = Tables.sizeInfo[b.lumaCtx];
            int stride = strides[0];
            int smooth = IntraPredictor.smoothFlag(ctxAboveA, ctxAboveB, b.col)
                    | IntraPredictor.smoothFlag(ctxLeftA, ctxLeftB, b.row) | 0x400;
            long cost = 0;

            // Palette and copy predictions cover the whole block at once; intra prediction happens
            // per transform block below.
            if (b.paletteCounts[0] > 0) {
                reconPalette(b, 0);
            }
            if (b.copyMode) {
                predictPlanes(b);
            }
            // Raster order over transform blocks, each predicting from those already
            // reconstructed, so the order here and in writeCandidates must match.
            for (int y = 0; y < ph; y += sz.stepH) {
                for (int x = 0; x < pw; x += sz.stepW) {
                    int col = b.col + x, row = b.row + y;
                    int off = 4 * (row * stride + col);

                    if (b.paletteCounts[0] == 0 && !b.copyMode) {
                        int flag = edgeFlags(b, x, y, pw, ph, sz);
                        int[] deltaBox = {b.txSize};
                        int predictor = IntraPredictor.predictIntra(col, col > tileX0 ? 1 : 0,
                                row, row > tileY0 ? 1 : 0, tileX1, tileY1, flag, recon[0], off, stride,
                                null, 0, b.txType, deltaBox, 0, sz.stepW,
                                sz.stepH, 1, weights, 128, pixelMask);
                        dspOps.blockOps[predictor].apply(recon[0], off, stride, weights, 128,
                                sz.stepW * 4, sz.stepH * 4, deltaBox[0] | smooth,
                                4 * cols - 4 * col, 4 * rows - 4 * row, pixelMask);
                    }
                    // searchBlock reconstructs into recon and reports cost and level through
                    // lastCost and lastIdx, which are read immediately.
                    Candidate c = searchBlock(0, b, b.lumaCtx, off, stride, col, row, ctxAboveE, col, ctxLeftE, row);
                    cost += lastCost;
                    b.lumaCands.add(c);
                    int level = lastIdx;
                    Arrays.fill(ctxAboveE, col, col + Math.min(sz.stepW, cols - col), (byte) level);
                    Arrays.fill(ctxLeftE, row, row + Math.min(sz.stepH, rows - row), (byte) level);
                }
            }
            return cost;
        }

        /** Predict and code both chroma planes, returning their total cost. */
        private long chromaCost(Block b) {
            int[] dims = Tables.blockDims[b.subMode];
            int pw = Math.min(dims[0], cols - b.col), ph = Math.min(dims[1], rows - b.row);
            int cw = (pw + subX) >> subX, ch = (ph + subY) >> subY;
            BlockSize sz = Tables.sizeInfo[b.chromaCtx];
            int stride = strides[1];
            int px0 = b.col >> subX, py0 = b.row >> subY;
            int smooth = IntraPredictor.chromaSmoothFlag(ctxAboveF, px0) | IntraPredictor.chromaSmoothFlag(ctxLeftF, py0);
            int aboveBit = 4 >> format - 1, leftBit = 32 >> format - 1;
            int aboveEdge = b.edges & aboveBit;
            int leftEdge = b.edges & leftBit;
            boolean cfl = b.uvMode == 13;
            // Chroma-from-luma needs the subsampled luma reconstruction first.
            if (cfl) {
                upsampleRef(b);
                for (int plane = 0; plane < 2; plane++) {
                    if (b.offsets[plane] != 0) {
                        applyChromaShift(b, plane, b.offsets[plane]);
                    }
                }
            }
            if (b.paletteCounts[1] > 0) {
                reconPalette(b, 1);
            }
            // Under chroma-from-luma, a plane with alpha 0 is predicted with mode 0.
            int mode = cfl ? 0 : b.uvMode;
            long cost = 0;
            for (int plane = 0; plane < 2; plane++) {
                short[] buf = recon[1 + plane];
                boolean predicted = cfl && b.offsets[plane] != 0 || b.paletteCounts[1] > 0 || b.copyMode;
                for (int y = 0; y < ch; y += sz.stepH) {
                    for (int x = 0; x < cw; x += sz.stepW) {
                        int col = px0 + x, row = py0 + y;
                        int off = 4 * (row * stride + col);
                        int flag = (y <= 0 && aboveEdge != 0 || x + sz.stepW < cw ? 1 : 0)
                                | (x <= 0 && (leftEdge != 0 || y + sz.stepH < ch) ? 8 : 0);
                        if (!predicted) {
                            int[] deltaBox = {b.uvSubMode};
                            int predictor = IntraPredictor.predictIntra(col, col > tileX0 >> subX ? 1 : 0,
                                    row, row > tileY0 >> subY ? 1 : 0, tileX1 >> subX, tileY1 >> subY,
                                    flag, buf, off, stride, null, 0, mode,
                                    deltaBox, 0, sz.stepW, sz.stepH, 1, weights, 128, pixelMask);
                            deltaBox[0] |= 0x400;
                            int lumaX = (b.col & ~subX) + (x << subX);
                            int lumaY = (b.row & ~subY) + (y << subY);
                            dspOps.blockOps[predictor].apply(buf, off, stride, weights, 128, sz.stepW * 4,
                                    sz.stepH * 4, deltaBox[0] | smooth,
                                    4 * cols + subX - 4 * lumaX >> subX,
                                    4 * rows + subY - 4 * lumaY >> subY, pixelMask);
                        }
                        // Copy blocks force the chroma transform type from the co-located luma
                        // block; other blocks clear it.
                        altIdx = b.copyMode ? lookupMode(b, x, y) : -1;
                        Candidate c = searchBlock(1 + plane, b, b.chromaCtx, off, stride, col, row,
                                ctxAboveG[plane], col, ctxLeftG[plane], row);
                        cost += lastCost;
                        b.chromaCands.add(c);
                        int level = lastIdx;
                        int px = b.col + (x << subX), py = b.row + (y << subY);
                        // The level ring extent is clipped to the picture in chroma units.
                        int ew = Math.min(sz.stepW, (cols - px + subX) >> subX);
                        int eh = Math.min(sz.stepH, (rows - py + subY) >> subY);
                        Arrays.fill(ctxAboveG[plane], col, col + ew, (byte) level);
                        Arrays.fill(ctxLeftG[plane], row, row + eh, (byte) level);
                    }
                }
            }
            return cost;
        }

        /**
         * Subsampled luma for chroma-from-luma, up to 1024 samples.
         */
        private final short[] refBuf = new short[1024];
        /**
         * Copy of the alpha-0 prediction used by the alpha search.
         */
        private final short[] predBuf = new short[1024];
        /**
         * Results of the most recent searchBlock call, read right after it returns.
         */
        private long lastCost;
        private int lastIdx;

        /** Subsampled luma reconstruction for chroma-from-luma into {@link #refBuf}. */
        private void upsampleRef(Block b) {
            int[] dims = Tables.blockDims[b.subMode];
            int pw = Math.min(dims[0], cols - b.col), ph = Math.min(dims[1], rows - b.row);
            int cw = (pw + subX) >> subX, ch = (ph + subY) >> subY;
            int fullW = (dims[0] + subX) >> subX, fullH = (dims[1] + subY) >> subY;
            BlockSize sz = Tables.sizeInfo[b.lumaCtx];
            // Luma extent rounded up to whole luma transform blocks; its shortfall against the
            // full chroma size is passed to the subsampling routine picked by format.
            int alignW = (cw << subX) + sz.stepW - 1 & ~(sz.stepW - 1);
            int alignH = (ch << subY) + sz.stepH - 1 & ~(sz.stepH - 1);
            int off = 4 * (b.col & ~subX) + 4 * (b.row & ~subY) * strides[0];
            dspOps.edgeOps[format - 1].apply(refBuf, 0, recon[0], off, strides[0],
                    fullW - (alignW >> subX), fullH - (alignH >> subY), fullW * 4, fullH * 4);
        }

        /** Chroma-from-luma prediction of one plane with the given alpha. */
        private void applyChromaShift(Block b, int plane, int shift) {
            BlockSize sz = Tables.sizeInfo[b.chromaCtx];
            int stride = strides[1];
            int px = b.col >> subX, py = b.row >> subY;
            int off = 4 * (px + py * stride);
            short[] buf = recon[1 + plane];
            int[] deltaBox = {0};
            // The base prediction uses mode 0; cflOps then adds alpha times the luma reference.
            int predictor = IntraPredictor.predictIntra(px, px > tileX0 >> subX ? 1 : 0,
                    py, py > tileY0 >> subY ? 1 : 0, tileX1 >> subX,
                    tileY1 >> subY, 0, buf, off, stride, null, 0,
                    0, deltaBox, 0, sz.stepW, sz.stepH, 0, weights, 128, pixelMask);
            dspOps.cflOps[predictor].apply(buf, off, stride, weights, 128, sz.stepW * 4, sz.stepH * 4,
                    refBuf, 0, shift, pixelMask);
        }

        /** Pick per plane chroma-from-luma alphas that minimize squared error against the source. */
        private boolean searchChromaOffsets(Block b) {
            upsampleRef(b);
            BlockSize sz = Tables.sizeInfo[b.chromaCtx];
            int bw = sz.stepW * 4, bh = sz.stepH * 4;
            int stride = strides[1];
            int px = (b.col >> subX) * 4, py = (b.row >> subY) * 4;
            int pw = Math.min(bw, (width + subX >> subX) - px);
            int ph = Math.min(bh, (height + subY >> subY) - py);
            for (int plane = 0; plane < 2; plane++) {
                // Alpha 0 gives the plain base prediction, copied to predBuf as the starting point
                // for every alpha.
                applyChromaShift(b, plane, 0);
                short[] pred = recon[1 + plane];
                short[] src = planes[1 + plane];
                for (int y = 0; y < bh; y++) {
                    System.arraycopy(pred, (py + y) * stride + px, predBuf, y * bw, bw);
                }
                long best = Long.MAX_VALUE;
                int bestOff = 0;
                // Exhaustive search of alphas -16..16 on squared error; rows stop once the partial
                // sum reaches the best so far.
                for (int c = -16; c <= 16; c++) {
                    long sum = 0;
                    for (int y = 0; y < ph && sum < best; y++) {
                        for (int x = 0; x < pw; x++) {
                            int s = c * refBuf[y * bw + x];
                            // The adjustment rounds |alpha * ref| / 64: alpha 4 with ref -20 gives
                            // -80, (80 + 32) >> 6 = 1, so -1.
                            int adj = Math.abs(s) + 32 >> 6;
                            int v = Math.max(0, Math.min(pixelMask, predBuf[y * bw + x] + (s < 0 ? -adj : adj)));
                            int diff = src[(py + y) * stride + px + x] - v;
                            sum += (long) diff * diff;
                        }
                    }
                    if (sum < best) {
                        best = sum;
                        bestOff = c;
                    }
                }
                b.offsets[plane] = bestOff;
            }
            // Leaves recon holding alpha-0 predictions; blockCost flushes before using it.
            return b.offsets[0] != 0 || b.offsets[1] != 0;
        }

        /** Hadamard cost of the chroma-from-luma prediction of one plane. */
        private long chromaSad(Block b, int plane) {
            upsampleRef(b);
            applyChromaShift(b, plane, b.offsets[plane]);
            BlockSize sz = Tables.sizeInfo[b.chromaCtx];
            int off = 4 * ((b.col >> subX) + (b.row >> subY) * strides[1]);
            return hadamardCost(planes[1 + plane], recon[1 + plane], off, strides[1],
                    sz.stepW * 4, sz.stepH * 4);
        }

        /** Luma transform types tried for a transform block. */
        private int[] candidateModes(Block b, int txSize) {
            BlockSize sz = Tables.sizeInfo[txSize];
            if (lossless) {
                // Lossless uses type 16 only; scans and the forward transform treat it as 0 with
                // the lossless flag.
                return new int[]{16};
            }
            if (b.copyMode) {
                // Copy blocks try types 0 and 9, or only 0 at depth 4.
                return sz.depth == 4 ? new int[]{0} : new int[]{0, 9};
            }
            // Sizes at depth 3 or more use type 0 only.
            if (sz.depth + 1 >= 4) {
                return new int[]{0};
            }
            if (speed <= 1) {
                // Speeds 0 and 1 try two types.
                return new int[]{0, 3};
            }
            return new int[]{Tables.intraModes[0], Tables.intraModes[1], Tables.intraModes[2],
                    Tables.intraModes[3], Tables.intraModes[4]};
        }

        /** Chroma transform type of a transform block. */
        private int adjustLevel(Block b, int txSize) {
            BlockSize sz = Tables.sizeInfo[txSize];
            if (lossless) {
                return 16;
            }
            if (altIdx >= 0) {
                return altIdx;
            }
            if (sz.depth + 1 >= 4) {
                return 0;
            }
            // Otherwise the chroma type follows the chroma mode through Tables.rateSteps.
            return Tables.rateSteps[b.uvMode];
        }

        /**
         * Reusable per-call buffers for up to 4096 samples: prediction, residual, trial and best
         * reconstruction, then transform and level buffers.
         */
        private final short[] resBuf = new short[4096];
        private final short[] diffBuf = new short[4096];
        private final short[] trialBuf = new short[4096];
        private final short[] bestBuf = new short[4096];
        private final int[] qcoefA = new int[4096];
        private final int[] qcoefB = new int[4096];
        private final int[] qcoefC = new int[4096];
        private final int[] levelBuf = new int[4096];

        /** Choose transform type and coefficients of one transform block and reconstruct it. */
        private Candidate searchBlock(int plane, Block b, int mode,
                                      int off, int stride, int col, int row,
                                      byte[] ctxA, int aIdx, byte[] ctxB, int bIdx) {
            BlockSize sz = Tables.sizeInfo[mode];
            int bw = sz.stepW * 4, bh = sz.stepH * 4;
            short[] buf = recon[plane];
            short[] src = planes[plane];

            // Prediction and residual of this block.
            short[] pred = resBuf;
            for (int y = 0; y < bh; y++) {
                System.arraycopy(buf, off + y * stride, pred, y * bw, bw);
            }
            short[] diff = diffBuf;
            for (int y = 0; y < bh; y++) {
                for (int x = 0; x < bw; x++) {
                    diff[y * bw + x] = (short) (src[off + y * stride + x] - pred[y * bw + x]);
                }
            }

            int[] types = plane == 0 ? candidateModes(b, mode) : new int[]{adjustLevel(b, mode)};
            // Distortion counts only samples inside the picture; x and y come from off by modulo
            // and division by the stride.
            int lim0 = Math.min(bw, (plane == 0 ? width : (width + subX) >> subX) - off % stride);
            int lim1 = Math.min(bh, (plane == 0 ? height : (height + subY) >> subY) - off / stride);
            Candidate best = null;
            long bestCost = Long.MAX_VALUE;
            // 64 is the level value of an all-zero block.
            int bestIdx = 64;
            int pixels = bw * bh;
            // One extra iteration tries coding nothing, except at speed 0 or when lossless.
            for (int i = 0; i < types.length + (speed >= 1 && !lossless ? 1 : 0); i++) {
                Candidate c;
                if (i == types.length) {
                    // All-zero candidate.
                    c = new Candidate();
                    c.mode = types[0];
                    c.count = 0;
                    c.coeffs = EMPTY_INTS;
                } else {
                    c = quantCandidate(plane, mode, types[i], diff, bw);
                    // When intraBc exists, nonzero candidates are rescored and may receive a new
                    // end of block.
                    if (intraBc != null && c.count > 0) {
                        c.count = intraBc.scoreCandidate(plane, mode, c.mode,
                                paletteCtx(sz, b.subMode, ctxA, aIdx, ctxB, bIdx, plane != 0),
                                countNonZero(mode, ctxA, aIdx, ctxB, bIdx),
                                baseMode(b), b.txType == 13, b.txSize,
                                qcoefA, qcoefB, qcoefC, coefBufs[plane].dequant, c.count, b.copyMode);
                    }
                }
                short[] rec = trialBuf;
                System.arraycopy(pred, 0, rec, 0, pixels);
                // Trials reconstruct on a copy of the prediction; recon is written only once the
                // winner is known.
                dequantize(plane, mode, c, rec, bw);
                long dist = residualCost(src, off, stride, rec, bw, lim0, lim1);
                SymbolCoder counter = SymbolCoder.createCounting();
                int result = writeCoefs(counter, plane, b, mode, c, ctxA, aIdx, ctxB, bIdx);
                // Distortion times 65536 plus lambda-weighted bits.
                long total = dist * SCALE + counter.bits * lambda;
                if (total < bestCost) {
                    bestCost = total;
                    best = c;
                    bestIdx = result;
                    System.arraycopy(rec, 0, bestBuf, 0, pixels);
                    // Coefficients are copied because quantCandidate returns the shared qcoefB
                    // buffer, which the next trial overwrites.
                    c.coeffs = c.count == 0 ? EMPTY_INTS : Arrays.copyOf(c.coeffs, CoefCounts.countFor(mode));
                }
            }
            // Dropping the last coefficient when it is +-1 saves its symbols.
            for (int seeds = 0; speed >= 3 && !lossless && best.count > 0 && seeds < 4; seeds++) {
                // At speed 3 or above, up to four greedy drops of a trailing ±1 coefficient,
                // stopping at the first that does not lower the cost.
                Candidate reduced = reduceCandidate(best, mode);
                if (reduced == null) {
                    break;
                }
                short[] rec = trialBuf;
                System.arraycopy(pred, 0, rec, 0, pixels);
                dequantize(plane, mode, reduced, rec, bw);
                long dist = residualCost(src, off, stride, rec, bw, lim0, lim1);
                SymbolCoder counter = SymbolCoder.createCounting();
                int result = writeCoefs(counter, plane, b, mode, reduced, ctxA, aIdx, ctxB, bIdx);
                long total = dist * SCALE + counter.bits * lambda;
                if (total >= bestCost) {
                    break;
                }
                bestCost = total;
                best = reduced;
                bestIdx = result;
                System.arraycopy(rec, 0, bestBuf, 0, pixels);
            }
            for (int y = 0; y < bh; y++) {
                System.arraycopy(bestBuf, y * bw, buf, off + y * stride, bw);
            }
            lastCost = bestCost;
            lastIdx = bestIdx;
            return best;
        }

        /** Copy of the candidate with its last +-1 coefficient removed, or null. */
        private static Candidate reduceCandidate(Candidate c, int mode) {
            short[] scan = ScanTables.findTable(mode, c.mode == 16 ? 0 : c.mode).primary;
            short pos = scan[c.count - 1];
            if (Math.abs(c.coeffs[pos]) != 1) {
                return null;
            }
            Candidate r = new Candidate();
            r.mode = c.mode;
            r.coeffs = c.coeffs.clone();
            r.coeffs[pos] = 0;
            int end = c.count - 1;
            // Trailing zeros are trimmed: dropping the last of five with scan entry 3 zero and
            // entry 2 nonzero leaves a count of 3.
            while (end > 0 && r.coeffs[scan[end - 1]] == 0) {
                end--;
            }
            r.count = end;
            if (end == 0) {
                r.coeffs = EMPTY_INTS;
            }
            return r;
        }

        /** Sum of squared differences. */
        private static long residualCost(short[] orig, int off, int stride, short[] rec,
                                         int recStride, int w, int h) {
            long sum = 0;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int d = orig[off + y * stride + x] - rec[y * recStride + x];
                    sum += (long) d * d;
                }
            }
            return sum;
        }

        /** Forward transform and quantize the residual with the given transform type. */
        private Candidate quantCandidate(int plane, int txSize, int type, short[] residual, int stride) {
            int[] coefs = qcoefA;
            // Type 16 maps to type 0 for the transform, and the lossless flag selects the lossless
            // path.
            ForwardTransform.transform(residual, 0, stride, coefs, 0, txSize, type == 16 ? 0 : type, lossless, bitDepth);
            int[] levels = qcoefB;
            int[] aux = qcoefC;
            QuantBlock info = new QuantBlock();
            info.dims = TxDims.lookup(txSize);
            info.txSize = txSize;
            ScanTables.TablePair scan = ScanTables.findTable(txSize, type == 16 ? 0 : type);
            int count = CoefCounts.countFor(txSize);
            CoefBuffers bufs = coefBufs[plane];
            // Rate–distortion quantizers are used when intraBc exists; 8-bit and higher depths
            // have separate routines.
            int eob = intraBc != null
                    ? bitDepth == 8 ? CoefCodec.quantizeRdo8(coefs, 0, count, bufs, levels, 0, aux, 0, scan, info)
                    : CoefCodec.quantizeRdoHbd(coefs, 0, count, bufs, levels, 0, aux, 0, scan, info)
                    : bitDepth == 8 ? CoefCodec.quantize8(coefs, 0, count, bufs, levels, 0, aux, 0, scan, info)
                    : CoefCodec.quantizeHbd(coefs, 0, count, bufs, levels, 0, aux, 0, scan, info);
            Candidate c = new Candidate();
            c.mode = type;
            c.count = eob;
            // The candidate points at qcoefB, so callers must copy it before the next call.
            c.coeffs = levels;
            return c;
        }

        /** Dequantize and add the inverse transform onto the prediction in dst. */
        private void dequantize(int plane, int mode, Candidate c, short[] dst, int stride) {
            if (c.count == 0) {
                return;
            }
            BlockSize sz = Tables.sizeInfo[mode];
            int[] dq = plane == 0 ? dqLuma : dqChroma;
            // Larger transforms shift the product down by qLevel - 2.
            int shift = Math.max(0, sz.qLevel - 2);
            // Upper magnitude bound: 8-bit gives ~(-128 << 8) = 32767, 10-bit gives 131071.
            int clamp = ~(-128 << (pixelMask == 255 ? 8 : bitDepth));
            int[] tcoef = levelBuf;
            short[] scan = ScanTables.findTable(mode, c.mode == 16 ? 0 : c.mode).primary;
            for (int i = 0; i < c.count; i++) {
                short pos = scan[i];
                int v = c.coeffs[pos];
                if (v == 0) {
                    continue;
                }
                int absValue = Math.abs(v);
                int neg = v < 0 ? 1 : 0;
                // Position 0 uses the DC step, every other position the AC step.
                int q = pos == 0 ? dq[0] : dq[1];
                // Levels of 15 or more are masked to 20 bits and the product to 24 bits, then
                // capped; a negative value may reach one more than the cap.
                int mag = absValue >= 15
                        ? Math.min((q * (absValue & 0xFFFFF) & 0xFFFFFF) >>> shift, clamp + neg)
                        : q * absValue >>> shift;
                tcoef[pos] = neg != 0 ? -mag : mag;
            }
            // Adds the inverse transform of the coefficients up to the end of block onto dst.
            inverseTransforms.inverse[mode][c.mode].apply(dst, 0, stride, tcoef, 0, c.count - 1, pixelMask);
        }

        /** Context of the all-zero flag from the neighbouring coefficient levels. */
        private int paletteCtx(BlockSize sz, int blockSize, byte[] aboveLevel, int aIdx, byte[] leftLevel, int lIdx, boolean chroma) {
            int[] dims = Tables.blockDims[blockSize];
            if (chroma) {
                // Chroma: 7, plus 3 when the transform is smaller than the block after
                // subsampling, plus one for each side with any neighbour level other than 64.
                boolean fits = dims[2] - (dims[2] != 0 && subX != 0 ? 1 : 0) <= sz.ctxX
                        && dims[3] - (dims[3] != 0 && subY != 0 ? 1 : 0) <= sz.ctxY;
                int above = 0;
                for (int k = 0; k < 1 << sz.ctxX; k++) {
                    if (aboveLevel[aIdx + k] != 64) {
                        above = 1;
                    }
                }
                int left = 0;
                for (int k = 0; k < 1 << sz.ctxY; k++) {
                    if (leftLevel[lIdx + k] != 64) {
                        left = 1;
                    }
                }
                return 7 + (fits ? 0 : 3) + above + left;
            }
            // Luma: context 0 when the transform covers the whole block.
            if (dims[2] == sz.ctxX && dims[3] == sz.ctxY) {
                return 0;
            }
            int above = 0;
            for (int k = 0; k < 1 << sz.ctxX; k++) {
                above |= aboveLevel[aIdx + k] & 0xFF;
            }
            int left = 0;
            for (int k = 0; k < 1 << sz.ctxY; k++) {
                left |= leftLevel[lIdx + k] & 0xFF;
            }
            // Otherwise the ORed neighbour levels, low 6 bits capped at 4, index a table.
            return Tables.chromaCtxTable[Math.min(above & 63, 4)][Math.min(left & 63, 4)];
        }

        /** DC sign context from the neighbouring DC signs. */
        private static int countNonZero(int mode, byte[] aboveLevel, int aIdx, byte[] leftLevel, int lIdx) {
            BlockSize sz = Tables.sizeInfo[mode];
            int sum = 0;
            for (int k = 0; k < sz.stepW; k++) {
                // Each level byte maps to +1 for a positive DC (128 and up), 0 for no DC (64..127)
                // and -1 for a negative DC (below 64). The result is 0 for a zero sum, 1 for
                // negative, 2 for positive; one positive above and two negative left entries give
                // -1, so 1.
                sum += ((aboveLevel[aIdx + k] & 0xFF) >> 6) - 1;
            }
            for (int k = 0; k < sz.stepH; k++) {
                sum += ((leftLevel[lIdx + k] & 0xFF) >> 6) - 1;
            }
            return (sum != 0 ? 1 : 0) + (sum > 0 ? 1 : 0);
        }

        /** Base level context from already coded neighbour levels; stores the near magnitude sum. */
        private static int ctxSum(byte[] q, int off, int[] nzAux, int[][] nzMap, int row, int col, int stride) {
            // Neighbours at the next column, next row and diagonal; their sum is saved for the
            // range context.
            int mag = (q[off + 1] & 0xFF)
                    + (q[off + stride] & 0xFF)
                    + (q[off + stride + 1] & 0xFF);
            nzAux[0] = mag;
            mag += (q[off + 2] & 0xFF)
                    + (q[off + 2 * stride] & 0xFF);
            // Levels store 65 per step of small magnitude, so (mag + 64) >> 7 rounds the sum: 65 +
            // 130 gives 2; sums over 512 give 4.
            return nzMap[Math.min(col, 4)][Math.min(row, 4)] + (mag > 512 ? 4 : mag + 64 >> 7);
        }

        /**
         * Level map for writeCoefs, cleared per block over the padded area it uses.
         */
        private final byte[] magBuf = new byte[4352];

        /** Code the coefficients of one transform block; returns the level context
         *  value for the neighbours (magnitude sum and DC sign). */
        private int writeCoefs(SymbolCoder enc, int plane, Block b, int mode, Candidate c,
                               byte[] aboveLevel, int aIdx, byte[] leftLevel, int lIdx) {
            int chroma = plane != 0 ? 1 : 0;
            BlockSize sz = Tables.sizeInfo[mode];
            int ctx = paletteCtx(sz, b.subMode, aboveLevel, aIdx, leftLevel, lIdx, chroma != 0);
            // All-zero flag first; an all-zero block returns 64 to its neighbours.
            enc.writeSymbol(quantTable, OffsetTable.allZeroCtx(sz.qLevel, ctx), c.count == 0 ? 1 : 0);
            if (c.count == 0) {
                return 64;
            }

            int type = c.mode;
            // Copy blocks code a binary type flag, intra blocks code the type's index in
            // Tables.intraModes with a context from the prediction angle.
            if (b.copyMode) {
                if (chroma == 0 && !lossless && sz.depth < 4 && qp != 0) {
                    enc.writeSymbol(quantTable, 5346 + 2 * sz.treeIdx, type == 0 ? 1 : 0);
                }
            } else if (chroma == 0 && !lossless && sz.depth + 1 < 4 && qp != 0) {
                int typeIdx = -1;
                for (int k = 0; k < 5; k++) {
                    if (Tables.intraModes[k] == type) {
                        typeIdx = k;
                    }
                }
                enc.writeValue(quantTable, OffsetTable.intraTxTypeCtx(sz.treeIdx, angleOf(b)), typeIdx, 4);
            }
            int eob = c.count - 1;
            int wLog = Math.min(sz.ctxX, 3);
            int hLog = Math.min(sz.ctxY, 3);
            int sizeClass = wLog + hLog;
            // The end of block is coded by bit length, then extra bits: count 6 gives eob 5 and
            // class 3, a context-coded bit (5 >> 1) & 1 = 0, then 5 & 1 = 1 in one raw bit.
            int eobBits = eob == 0 ? 0 : 32 - Integer.numberOfLeadingZeros(eob);
            // The class table grows with transform area; wLog + hLog from 0 to 6 picks it.
            switch (sizeClass) {
                case 0 -> enc.writeValue(quantTable, OffsetTable.eobPt16Ctx(chroma, 0), eobBits, 4);
                case 1 -> enc.writeValue(quantTable, OffsetTable.eobPt32Ctx(chroma, 0), eobBits, 5);
                case 2 -> enc.writeValue(quantTable, OffsetTable.eobPt64Ctx(chroma, 0), eobBits, 6);
                case 3 -> enc.writeValue(quantTable, OffsetTable.eobPt128Ctx(chroma, 0), eobBits, 7);
                case 4 -> enc.writeValue(quantTable, OffsetTable.eobPt256Ctx(chroma, 0), eobBits, 8);
                case 5 -> enc.writeValue(quantTable, OffsetTable.eobPt512Ctx(chroma), eobBits, 9);
                default -> enc.writeValue(quantTable, OffsetTable.eobPt1024Ctx(chroma), eobBits, 10);
            }
            if (eobBits > 1) {
                enc.writeSymbol(quantTable, OffsetTable.eobExtraCtx(sz.qLevel, chroma, eobBits), eob >> eobBits - 2 & 1);
                enc.writeBits(eob & (1 << eobBits - 2) - 1, eobBits - 2);
            }
            int baseEobCtx = OffsetTable.coeffBaseEobCtx(sz.qLevel, chroma, 0);
            int brCtx = OffsetTable.coeffBrCtx(Math.min(sz.qLevel, 3), chroma, 0);
            short[] scan = ScanTables.findTable(mode, type == 16 ? 0 : type).primary;
            int[] coef = c.coeffs;
            if (eob != 0) {
                int baseCtx = OffsetTable.coeffBaseCtx(sz.qLevel, chroma, 0);
                byte[] levels = magBuf;
                int[] magSum = new int[1];
                int large = mode >= 5 ? 1 : 0;
                int[][] nzMap = Tables.magTable[large + (mode & large)];
                int stride = 4 << hLog;
                int shift = hLog + 2;
                int mask = (4 << hLog) - 1;
                // Clears the level map for this size plus two padding rows.
                Arrays.fill(levels, 0, stride * ((4 << wLog) + 2), (byte) 0);
                // Last-coefficient context: at sizeClass 0, eob 5 exceeds both 2 and 4, giving 3.
                int eobCtx = 1 + (eob > 2 << sizeClass ? 1 : 0) + (eob > 4 << sizeClass ? 1 : 0);
                short pos = scan[eob];
                int row = pos >>> shift;
                int col = pos & mask;
                int mag = Math.abs(coef[pos]);
                int token = Math.min(mag, 3) - 1;
                enc.writeValue(quantTable, baseEobCtx + 4 * eobCtx, token, 2);
                int level;
                if (token == 2) {
                    // The range context depends on whether the position is near DC.
                    int brOff = (row | col) > 1 ? 14 : 7;
                    enc.writeCtxBits(quantTable, brCtx + 4 * brOff, Math.min(mag, 15));
                    // Stored levels: 65 or 130 for small values, 192 + min(mag, 15) for large
                    // ones.
                    level = Math.min(mag, 15) + 192;
                } else {
                    level = (token + 1) * 65;
                }
                levels[row * stride + col] = (byte) level;
                // The other positions are coded in reverse scan order, so ctxSum sees only already
                // coded neighbours.
                for (int i = eob - 1; i > 0; i--) {
                    pos = scan[i];
                    row = pos >>> shift;
                    col = pos & mask;
                    int idx = row * stride + col;
                    int baseOff = ctxSum(levels, idx, magSum, nzMap, row, col, stride);
                    int near = col | row;
                    mag = Math.abs(coef[pos]);
                    int sym = Math.min(mag, 3);
                    enc.writeValue(quantTable, baseCtx + 4 * baseOff, sym, 3);
                    if (sym == 3) {
                        magSum[0] &= 0x3f;
                        int rangeOff = magSum[0] > 12 ? 6 : magSum[0] + 1 >> 1;
                        enc.writeCtxBits(quantTable, brCtx + 4 * ((near > 1 ? 14 : 7) + rangeOff), Math.min(mag, 15));
                        levels[idx] = (byte) (Math.min(mag, 15) + 192);
                    } else {
                        levels[idx] = (byte) (sym * 65);
                    }
                }
                // DC comes last with context 0 and a range context from its three neighbours.
                mag = Math.abs(coef[0]);
                int sym = Math.min(mag, 3);
                enc.writeValue(quantTable, baseCtx, sym, 3);
                if (sym == 3) {
                    magSum[0] = (levels[1] & 0xFF) + (levels[stride] & 0xFF) + (levels[stride + 1] & 0xFF);
                    magSum[0] &= 0x3f;
                    int rangeOff = magSum[0] > 12 ? 6 : magSum[0] + 1 >> 1;
                    enc.writeCtxBits(quantTable, brCtx + 4 * rangeOff, Math.min(mag, 15));
                }
            } else {
                // Only DC is coded, and its value uses the end-of-block table directly.
                int mag = Math.abs(coef[0]);
                int token = Math.min(mag, 3) - 1;
                enc.writeValue(quantTable, baseEobCtx, token, 2);
                if (token == 2) {
                    enc.writeCtxBits(quantTable, brCtx, Math.min(mag, 15));
                }
            }

            // Signs and Golomb coded remainders.
            int sum = 0;
            // Signs and remainders follow in forward order after all base levels.
            int dc = coef[0];
            int dcCtx;
            if (dc == 0) {
                dcCtx = 64;
            } else {
                int sign = dc < 0 ? 1 : 0;
                // The DC sign uses the neighbours' DC signs; the other signs are raw bits.
                enc.writeSymbol(quantTable, OffsetTable.dcSignCtx(chroma, countNonZero(mode, aboveLevel, aIdx, leftLevel, lIdx)), sign);
                // (sign - 1) & 0x80 gives 128 for a positive DC and 0 for a negative one.
                dcCtx = sign - 1 & 0x80;
                int absValue = Math.abs(dc);
                // Magnitudes of 15 or more send the excess as an escape.
                if (absValue >= 15) {
                    enc.writeEscape(absValue - 15);
                }
                sum = absValue;
            }
            for (int i = 1; i <= eob; i++) {
                int v = coef[scan[i]];
                if (v != 0) {
                    enc.encodeBit(v < 0 ? 1 : 0);
                    int a = Math.abs(v);
                    if (a >= 15) {
                        enc.writeEscape(a - 15);
                    }
                    sum += a;
                }
            }
            // Level value for neighbours: the magnitude sum capped at 63 with the DC flag.
            return Math.min(sum, 63) | dcCtx;
        }

        /** Write the partition tree and its blocks. */
        private void writeTree(SymbolCoder enc, Tree t, int level, int col, int row) {
            // Forced node: no symbol, descend into the top-left quadrant.
            if (t.kind == -1) {
                writeTree(enc, t.children[0], level + 1, col, row);
                return;
            }
            int half = 16 >> level;
            boolean hasCols = cols > col + half;
            boolean hasRows = rows > row + half;
            int ctxIdx = OffsetTable.partitionCtx(level, ctxIndex(level, col, row));
            // The symbol choice mirrors partition: the full symbol, or a split flag at an edge.
            if (hasCols && hasRows) {
                enc.writeValue(quantTable, ctxIdx, t.kind, Tables.bitTable[level]);
            } else if (hasCols) {
                enc.encodeFlag(t.kind == 3 ? 1 : 0, aboveCtxSum(ctxIdx, level));
            } else {
                enc.encodeFlag(t.kind == 3 ? 1 : 0, leftCtxSum(ctxIdx, level));
            }
            if (t.kind == 3) {
                int[][] children = {{0, 0}, {half, 0}, {0, half}, {half, half}};
                for (int i = 0; i < 4; i++) {
                    if (t.children[i] != null) {
                        writeTree(enc, t.children[i], level + 1, col + children[i][0], row + children[i][1]);
                    }
                }
            } else {
                writeBlock(enc, t.blocks[0]);
            }
            // Leaves record their partition context after their block; split nodes leave it to
            // their children.
            if (t.kind != 3 || level == 4) {
                fillContext(level, col, row, t.kind);
            }
        }

        private void writeBlock(SymbolCoder enc, Block b) {
            int[] dims = Tables.blockDims[b.subMode];
            int skipCtx = ctxAboveC[b.col] + ctxLeftC[b.row];
            // Symbol order: skip, copy flag, luma mode and angle, chroma mode with angle or
            // alphas, palette flags and colors, filter intra, palette maps, transform depth,
            // coefficients.
            enc.writeSymbol(quantTable, 5440 + 2 * skipCtx, b.skip);
            if (useMotion) {
                enc.writeSymbol(quantTable, 5492, b.copyMode ? 1 : 0);
                if (b.copyMode) {
                    // Copy blocks code their own vector, sizes and coefficients, then return.
                    writeIntraBc(enc, b);
                    return;
                }
            }
            int ctx = OffsetTable.yModeCtx(Tables.ctxCount[ctxAboveB[b.col] & 0xFF], Tables.ctxCount[ctxLeftB[b.row] & 0xFF]);
            enc.writeValue(quantTable, ctx, baseMode(b), 12);
            if (dims[2] + dims[3] >= 2 && isDirectional(b.txType)) {
                enc.writeValue(quantTable, OffsetTable.angleDeltaCtx(b.txType - 1), b.txSize + 3, 6);
            }
            if (!mono) {
                int cflClass = chromaSizeClass(b);
                ctx = OffsetTable.uvModeCtx(cflClass, baseMode(b));
                enc.writeValue(quantTable, ctx, b.uvMode, 13 - (cflClass == 0 ? 1 : 0));
                if (b.uvMode == 13) {
                    writeAngleDelta(enc, b);
                } else if (dims[2] + dims[3] >= 2 && isDirectional(b.uvMode)) {
                    enc.writeValue(quantTable, OffsetTable.angleDeltaCtx(b.uvMode - 1), b.uvSubMode + 3, 6);
                }
            }
            if (paletteAllowed && baseMode(b) == 0) {
                enc.writeSymbol(quantTable, OffsetTable.paletteYModeCtx(paletteCtxBase(b), paletteCtxSum(b)),
                        b.paletteCounts[0] > 0 ? 1 : 0);
                if (b.paletteCounts[0] > 0) {
                    writePalette(enc, b, 0);
                }
            }
            if (paletteAllowed && !mono && b.uvMode == 0) {
                enc.writeSymbol(quantTable, 5488 + 2 * (b.paletteCounts[0] > 0 ? 1 : 0), b.paletteCounts[1] > 0 ? 1 : 0);
                if (b.paletteCounts[1] > 0) {
                    writePalette(enc, b, 1);
                }
            }
            if (canUseFilter(b)) {
                boolean filter = b.txType == 13;
                enc.writeSymbol(quantTable, 5354 + 2 * b.subMode, filter ? 1 : 0);
                if (filter) {
                    enc.writeValue(quantTable, 4562, b.txSize, 4);
                }
            }
            if (b.paletteCounts[0] > 0) {
                writePaletteMap(enc, b, 0);
            }
            if (b.paletteCounts[1] > 0) {
                writePaletteMap(enc, b, 1);
            }
            if (hasFilterMode(b)) {
                enc.writeValue(quantTable, filterCtx(b), b.depth, Math.min(Tables.sizeInfo[sizeIndex(b)].depth, 2));
            }
            if (b.skip == 0) {
                writeCandidates(enc, b);
            }
            // The same context stamping as the search, so later blocks are written with the
            // contexts they were priced with.
            storeBlock(b);
        }

        private void writeCandidates(SymbolCoder enc, Block b) {
            int[] dims = Tables.blockDims[b.subMode];
            int pw = Math.min(dims[0], cols - b.col), ph = Math.min(dims[1], rows - b.row);
            BlockSize sz = Tables.sizeInfo[b.lumaCtx];
            // The index walks lumaCands in lumaCost's raster order.
            int idx = 0;
            for (int y = 0; y < ph; y += sz.stepH) {
                for (int x = 0; x < pw; x += sz.stepW) {
                    int col = b.col + x, row = b.row + y;
                    int level = writeCoefs(enc, 0, b, b.lumaCtx, b.lumaCands.get(idx++), ctxAboveE, col, ctxLeftE, row);
                    Arrays.fill(ctxAboveE, col, col + Math.min(sz.stepW, cols - col), (byte) level);
                    Arrays.fill(ctxLeftE, row, row + Math.min(sz.stepH, rows - row), (byte) level);
                }
            }
            if (!mono) {
                int cw = (pw + subX) >> subX, ch = (ph + subY) >> subY;
                BlockSize sz2 = Tables.sizeInfo[b.chromaCtx];
                // One index runs across both chroma planes, matching chromaCost's U-then-V order.
                idx = 0;
                for (int plane = 0; plane < 2; plane++) {
                    for (int y = 0; y < ch; y += sz2.stepH) {
                        for (int x = 0; x < cw; x += sz2.stepW) {
                            int col = (b.col >> subX) + x, row = (b.row >> subY) + y;
                            int level = writeCoefs(enc, 1 + plane, b, b.chromaCtx, b.chromaCands.get(idx++),
                                    ctxAboveG[plane], col, ctxLeftG[plane], row);
                            int px = b.col + (x << subX), py = b.row + (y << subY);
                            int ew = Math.min(sz2.stepW, (cols - px + subX) >> subX);
                            int eh = Math.min(sz2.stepH, (rows - py + subY) >> subY);
                            Arrays.fill(ctxAboveG[plane], col, col + ew, (byte) level);
                            Arrays.fill(ctxLeftG[plane], row, row + eh, (byte) level);
                        }
                    }
                }
            }
        }
    }
}
