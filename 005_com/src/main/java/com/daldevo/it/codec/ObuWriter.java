package com.daldevo.it.codec;

import java.io.ByteArrayOutputStream;

/**
 * Writes the headers of a still AV1 picture (AV1 specification, section 5): the sequence header
 * with the reduced still-picture form that AVIF uses, the frame header of its one key frame, and
 * the OBU framing around them.
 */
final class ObuWriter {

    /** Sequence header fields. */
    static final class SequenceHeader {
        int maxWidth;
        int maxHeight;
        int bitDepth = 8;
        boolean monochrome;
        int subsamplingX;
        int subsamplingY;
        int seqProfile;
        int seqLevelIdx;
        boolean enableFilterIntra;
        boolean enableIntraEdge;
        boolean enableCdef;
        boolean enableRestoration;
        boolean enableSuperres;
        boolean colorDescriptionPresent;
        int colorPrimaries = 2;
        int transferCharacteristics = 2;
        int matrixCoefficients = 2;
        boolean colorRange;
    }

    /** Frame header fields of the key frame. */
    static final class FrameHeader {
        /** Unused: a reduced still-picture header shows its key frame. */
        boolean showFrame = true;
        int baseQIdx;
        boolean allowScreenContentTools;
        boolean allowIntraBc;
        /** log2 of the tile columns and rows. */
        int tileCols;
        int tileRows;
        boolean txModeSelect;
        boolean reducedTxSet;
        /** Deblocking levels: luma vertical, luma horizontal, U, V. */
        final int[] loopFilterLevels = new int[4];
        /** Bytes of each tile size field, minus one. */
        int tileSizeBytesMinus1 = 3;
    }

    /** Superblocks are 64x64; the limits of the AV1 specification, section A.3. */
    private static final int MAX_TILE_WIDTH_SB = 4096 / 64;
    private static final int MAX_TILE_AREA_SB = 4096 * 2304 / (64 * 64);
    private static final int MAX_TILE_COLS = 64;
    private static final int MAX_TILE_ROWS = 64;

    private ObuWriter() {
    }

    /** The OBU: header (type, size field present), LEB128 size, payload. */
    static byte[] wrapObu(int type, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(payload.length + 6);
        out.write(type << 3 | 2);
        int size = payload.length;
        do {
            int b = size & 0x7F;
            size >>>= 7;
            out.write(size != 0 ? b | 0x80 : b);
        } while (size != 0);
        out.writeBytes(payload);
        return out.toByteArray();
    }

    /** The fewest tile columns and rows (log2) that the picture size allows. */
    static int[] tileLimits(int width, int height) {
        int sbCols = (width + 63) >> 6;
        int sbRows = (height + 63) >> 6;
        int colsLog2 = tileLog2(MAX_TILE_WIDTH_SB, sbCols);
        int minLog2Tiles = Math.max(colsLog2, tileLog2(MAX_TILE_AREA_SB, sbRows * sbCols));
        return new int[] {colsLog2, Math.max(minLog2Tiles - colsLog2, 0)};
    }

    /** The smallest k with {@code blockSize << k >= target}. */
    private static int tileLog2(int blockSize, int target) {
        int k = 0;
        while ((blockSize << k) < target) {
            k++;
        }
        return k;
    }

    /** sequence_header_obu() with its trailing bits. */
    static byte[] writeSequenceHeader(SequenceHeader seq) {
        Bits out = new Bits();
        out.put(seq.seqProfile, 3);
        out.put(1, 1); // still_picture
        out.put(1, 1); // reduced_still_picture_header
        out.put(seq.seqLevelIdx, 5);
        int widthBits = Math.max(1, 32 - Integer.numberOfLeadingZeros(seq.maxWidth - 1));
        int heightBits = Math.max(1, 32 - Integer.numberOfLeadingZeros(seq.maxHeight - 1));
        out.put(widthBits - 1, 4);
        out.put(heightBits - 1, 4);
        out.put(seq.maxWidth - 1, widthBits);
        out.put(seq.maxHeight - 1, heightBits);
        out.put(0, 1); // use_128x128_superblock
        out.flag(seq.enableFilterIntra);
        out.flag(seq.enableIntraEdge);
        out.flag(seq.enableSuperres);
        out.flag(seq.enableCdef);
        out.flag(seq.enableRestoration);
        // color_config()
        out.flag(seq.bitDepth > 8);
        if (seq.seqProfile == 2 && seq.bitDepth > 8) {
            out.flag(seq.bitDepth == 12);
        }
        if (seq.seqProfile != 1) {
            out.flag(seq.monochrome);
        }
        out.flag(seq.colorDescriptionPresent);
        if (seq.colorDescriptionPresent) {
            out.put(seq.colorPrimaries, 8);
            out.put(seq.transferCharacteristics, 8);
            out.put(seq.matrixCoefficients, 8);
        }
        boolean srgb = seq.colorDescriptionPresent && seq.colorPrimaries == 1
                && seq.transferCharacteristics == 13 && seq.matrixCoefficients == 0;
        if (seq.monochrome) {
            out.flag(seq.colorRange);
        } else if (!srgb) {
            out.flag(seq.colorRange);
            if (seq.seqProfile == 2 && seq.bitDepth == 12) {
                out.put(seq.subsamplingX, 1);
                if (seq.subsamplingX != 0) {
                    out.put(seq.subsamplingY, 1);
                }
            }
            if (seq.subsamplingX != 0 && seq.subsamplingY != 0) {
                out.put(0, 2); // chroma_sample_position: unknown
            }
        }
        if (!seq.monochrome) {
            out.put(0, 1); // separate_uv_delta_q
        }
        out.put(0, 1); // film_grain_params_present
        out.trailingBits();
        return out.toByteArray();
    }

    /** uncompressed_header() of the key frame, padded to a whole byte. */
    static byte[] writeFrameHeader(SequenceHeader seq, FrameHeader frame) {
        Bits out = new Bits();
        out.put(0, 1); // disable_cdf_update
        // The reduced header selects screen content tools and integer motion per frame.
        out.flag(frame.allowScreenContentTools);
        if (frame.allowScreenContentTools) {
            out.put(1, 1); // force_integer_mv
        }
        out.put(0, 1); // render_and_frame_size_different
        if (frame.allowScreenContentTools) {
            out.flag(frame.allowIntraBc);
        }
        // tile_info(): uniform spacing at the given counts.
        int sbCols = (seq.maxWidth + 63) >> 6;
        int sbRows = (seq.maxHeight + 63) >> 6;
        out.put(1, 1);
        int maxColsLog2 = tileLog2(1, Math.min(sbCols, MAX_TILE_COLS));
        for (int log2 = tileLog2(MAX_TILE_WIDTH_SB, sbCols); log2 < maxColsLog2; log2++) {
            out.flag(log2 < frame.tileCols);
            if (log2 >= frame.tileCols) {
                break;
            }
        }
        int minLog2Tiles = Math.max(tileLog2(MAX_TILE_WIDTH_SB, sbCols), tileLog2(MAX_TILE_AREA_SB, sbRows * sbCols));
        int maxRowsLog2 = tileLog2(1, Math.min(sbRows, MAX_TILE_ROWS));
        for (int log2 = Math.max(minLog2Tiles - frame.tileCols, 0); log2 < maxRowsLog2; log2++) {
            out.flag(log2 < frame.tileRows);
            if (log2 >= frame.tileRows) {
                break;
            }
        }
        if (frame.tileCols > 0 || frame.tileRows > 0) {
            out.put(0, frame.tileCols + frame.tileRows); // context_update_tile_id
            out.put(frame.tileSizeBytesMinus1, 2);
        }
        // quantization_params(): no deltas, no quantizer matrix.
        out.put(frame.baseQIdx, 8);
        out.put(0, 1);
        if (!seq.monochrome) {
            out.put(0, 2);
        }
        out.put(0, 1); // using_qmatrix
        out.put(0, 1); // segmentation_enabled
        if (frame.baseQIdx > 0) {
            out.put(0, 1); // delta_q_present
        }
        boolean lossless = frame.baseQIdx == 0;
        if (!lossless && !frame.allowIntraBc) {
            // loop_filter_params()
            out.put(frame.loopFilterLevels[0], 6);
            out.put(frame.loopFilterLevels[1], 6);
            if (!seq.monochrome && (frame.loopFilterLevels[0] != 0 || frame.loopFilterLevels[1] != 0)) {
                out.put(frame.loopFilterLevels[2], 6);
                out.put(frame.loopFilterLevels[3], 6);
            }
            out.put(0, 3); // loop_filter_sharpness
            out.put(0, 1); // loop_filter_delta_enabled
        }
        // cdef_params() and lr_params() write nothing with both tools off.
        if (!lossless) {
            out.flag(frame.txModeSelect);
        }
        out.flag(frame.reducedTxSet);
        return out.toByteArray();
    }

    /** Bits, most significant first. */
    private static final class Bits {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private int current;
        private int count;

        void put(int value, int width) {
            for (int i = width - 1; i >= 0; i--) {
                current = current << 1 | (value >>> i & 1);
                if (++count == 8) {
                    bytes.write(current);
                    current = 0;
                    count = 0;
                }
            }
        }

        void flag(boolean value) {
            put(value ? 1 : 0, 1);
        }

        /** A 1 bit, then zeros to the byte boundary. */
        void trailingBits() {
            put(1, 1);
            while (count != 0) {
                put(0, 1);
            }
        }

        byte[] toByteArray() {
            while (count != 0) {
                put(0, 1);
            }
            return bytes.toByteArray();
        }
    }
}
