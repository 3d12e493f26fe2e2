package com.daldevo.it.codec;

import java.util.Arrays;

/**
 * Bit-plane decoding of code blocks with the arithmetic decoder, together
 * with the context lookup tables that the decoding passes use.
 *
 * <p>Each word of {@link BlockState#flags} describes one column of a
 * four-row stripe; row {@code r} of the stripe uses the bits of row 0
 * shifted left by {@code 3 * r}.
 */
public final class CodecUtil {

    // -- flag word bits (row 0; other rows are shifted by 3 * row) ----------
    static final int FLAG_1 = 0x1;
    static final int FLAG_2 = 0x2;
    static final int FLAG_4 = 0x4;
    static final int FLAG_8 = 0x8;
    static final int FLAG_16 = 0x10;
    static final int FLAG_32 = 0x20;
    static final int FLAG_64 = 0x40;
    static final int FLAG_128 = 0x80;
    static final int FLAG_256 = 0x100;
    static final int FLAG_32768 = 0x8000;
    static final int FLAG_65536 = 0x10000;
    static final int FLAG_131072 = 0x20000;
    /** Neighbour significance bits of one row. */
    public static final int NEIGHBOR_MASK = 0x1ef;

    static final int SHIFT_18 = 18;
    static final int SHIFT_19 = 19;
    static final int SHIFT_22 = 22;
    static final int SHIFT_31 = 31;
    static final int SHIFT_19_ALT = 19;

    /**
     * Refined flag of row 0.
     */
    static final int FLAG_1048576 = 0x100000;
    /**
     * Visited flag of row 0.
     */
    static final int FLAG_2097152 = 0x200000;
    /**
     * Visited flag of row 1.
     */
    static final int FLAG_16777216 = 0x1000000;
    /**
     * Visited flag of row 2.
     */
    static final int FLAG_134217728 = 0x8000000;
    /**
     * Visited flag of row 3.
     */
    static final int FLAG_1073741824 = 0x40000000;

    static final int FLAG_16_ALT = 0x10;
    static final int FLAG_1048576_ALT = 0x100000;
    static final int FLAG_2097152_ALT = 0x200000;

    // -- decoder option flags -----------------------------------------------
    static final int MODE_FLAG_1 = 0x01;
    static final int MODE_FLAG_2 = 0x02;
    static final int MODE_FLAG_8 = 0x08;
    static final int MODE_FLAG_32 = 0x20;
    static final int MODE_FLAG_64 = 0x40;

    // -- neighbour bits used when building the tables -----------------------
    static final int DIR_FLAG_1 = 0x01;
    static final int DIR_FLAG_2 = 0x02;
    static final int DIR_FLAG_4 = 0x04;
    static final int DIR_FLAG_8 = 0x08;
    static final int DIR_FLAG_16 = 0x10;
    static final int DIR_FLAG_32 = 0x20;
    static final int DIR_FLAG_64 = 0x40;
    static final int DIR_FLAG_128 = 0x80;

    // -- number of contexts in each context group ---------------------------
    static final int MODE_COUNT_9 = 9;
    static final int MODE_COUNT_5 = 5;
    static final int MODE_COUNT_3 = 3;

    static final int LEVEL_1 = 1;
    static final int LEVEL_1_ALT = 1;

    // -- context numbers ----------------------------------------------------
    public static final int MODE_DC = 0;
    public static final int MODE_TM = 9;
    public static final int MODE_B_PRED = 14;
    public static final int MODE_V_PRED = 17;
    public static final int MODE_H_PRED = 18;
    public static final int MODE_SPLIT = 19;

    // -- neighbour context table --------------------------------------------
    // Four tables of 512 entries; the entry for table t and neighbour bits c
    // is at (t << 9) | c.
    public static final byte[] CONTEXT_TABLE = new byte[4 * 512];

    // -- sign context tables (used by computeContext) -----------------------
    // 256-entry lookups: the sign context and the bit that the decoded sign
    // is XORed with.
    public static final byte[] PREDICT_TABLE_LEFT = new byte[256];
    public static final byte[] PREDICT_TABLE_RIGHT = new byte[256];

    private CodecUtil() {
    }

    // -- table construction --------------------------------------------------

    static {
        // build the 4 context tables
        for (int dir = 0; dir < 4; dir++) {
            for (int code = 0; code < 512; code++) {
                int d = dir;
                // tables 1 and 2 are stored swapped
                if (d == 2) d = 1;
                else if (d == 1) d = 2;
                CONTEXT_TABLE[(d << 9) | code] = (byte) computePredMode(code, dir);
            }
        }

        // build the two small tables for computeContext
        for (int i = 0; i < 256; i++) {
            PREDICT_TABLE_LEFT[i] = (byte) classifyContext(i);
            PREDICT_TABLE_RIGHT[i] = (byte) classifyFlag(i);
        }
    }

    // -- table lookup --------------------------------------------------------

    public static int lookupContext(int level, int direction) {
        return CONTEXT_TABLE[(level << 9) | (direction & 0x1ef)] & 0xff;
    }

    public static int lookupPredictLeft(int index) {
        return PREDICT_TABLE_LEFT[index] & 0xff;
    }

    public static int lookupPredictRight(int index) {
        return PREDICT_TABLE_RIGHT[index] & 0xff;
    }

    // -- static helpers that operate on the block state ---------------------

    /**
     * Clears the coefficient and flag buffers for a block of the given size
     * and marks the rows above and below the block, and the rows missing
     * from a short last stripe, as visited.
     */
    public static void fillBuffers(BlockState state, int width, int height) {
        final int length = width * height;
        if (state.data != null && length <= state.dataCapacity) {
            Arrays.fill(state.data, 0, length, 0);
        } else {
            state.data = new int[length];
            state.dataCapacity = length;
        }
        final int planes = (width + 2);
        final int blockRows = (height + 3) / 4;
        final int planesSize = planes * (blockRows + 2);
        if (state.flags != null && planesSize <= state.flags.length) {
            Arrays.fill(state.flags, 0, planesSize, 0);
        } else {
            state.flags = new int[planesSize];
        }
        state.flagsLength = planesSize;
        state.width = width;
        state.height = height;
        // top boundary
        int topMask = 0x49200000;
        for (int i = 0; i < planes; i++) {
            state.flags[i] = topMask;
        }
        // bottom boundary
        int bottomOffset = planes * (blockRows + 1);
        for (int i = 0; i < planes; i++) {
            state.flags[bottomOffset + i] = topMask;
        }
        // last stripe (when height is not a multiple of 4)
        if (height % 4 != 0) {
            int remainderMask;
            switch (height % 4) {
                case 1: remainderMask = 0x49000000; break;
                case 2: remainderMask = 0x48000000; break;
                default: remainderMask = 0x40000000; break;
            }
            int rowOffset = planes * blockRows;
            for (int i = 0; i < planes; i++) {
                state.flags[rowOffset + i] = remainderMask;
            }
        }
    }

    /**
     * Marks a coefficient as significant, stores its sign and sets the
     * neighbour bits of the surrounding flag words.
     */
    public static void markNeighbors(int[] plane, int pos, int level,
                                      int edgeFlags, int planesSize, int above) {
        int segOff = 3 * level;
        plane[pos - 1] |= MODE_FLAG_32 << segOff;        // left neighbour
        plane[pos]     |= (edgeFlags << SHIFT_19 | FLAG_16) << segOff; // sign + significant
        plane[pos + 1] |= MODE_FLAG_8 << segOff;          // right neighbour
        if (level == 0 && above == 0) {
            int upOff = pos - planesSize;
            plane[upOff]     |= (edgeFlags << SHIFT_31) | FLAG_65536;
            plane[upOff - 1] |= FLAG_131072;
            plane[upOff + 1] |= FLAG_32768;
        }
        if (level == 3) {
            int downOff = pos + planesSize;
            plane[downOff]     |= (edgeFlags << SHIFT_18) | FLAG_2;
            plane[downOff - 1] |= FLAG_4;
            plane[downOff + 1] |= FLAG_1;
        }
    }

    // -- significance decoding ----------------------------------------------

    /**
     * Returns the refinement context for the flag bits of one row.
     */
    static int selectMode(int segment) {
        if ((segment & 0x100000) != 0) {
            return 16;       // already refined
        } else if ((segment & 0x1ef) != 0) {
            return 15;       // has a significant neighbour
        }
        return 14;
    }

    /**
     * Builds the index into the sign context tables from the flag word of a
     * column and the words of its left and right neighbours.
     */
    static int computeContext(int flat, int above, int leftAbove, int level) {
        int ctx = ((flat >> (3 * level)) & 0xaa)
                | ((above >> (SHIFT_19 + 3 * level)) & FLAG_1)
                | ((leftAbove >> (17 + 3 * level)) & FLAG_4);
        if (level == 0) {
            ctx |= (flat >> 14) & 0x10;
        } else {
            ctx |= (flat >> (15 + (level - 1) * 3)) & 0x10;
        }
        ctx |= (flat >> (3 * level + 16)) & 0x40;
        return ctx;
    }

    /**
     * Decodes one coefficient of the significance pass with the arithmetic
     * contexts and marks it as visited.
     */
    private static void decodeBlock(BlockState state, int pos, int idx, int dcOff,
                                    int magnitude, int level, int planesSize, int edge) {
        int ctx = state.flags[pos];
        if ((ctx & (FLAG_2097152 | FLAG_16) << (3 * level)) != 0) return;
        if ((ctx & 0x1ef << (3 * level)) == 0) return;

        ArithmeticDecoder dec = state.decoder;
        dec.selectContext(lookupContext(state.band, ctx >> (3 * level)));
        if (dec.decodeBit() == 0) {
            state.flags[pos] |= FLAG_2097152 << (3 * level);
            return;
        }

        int dirIdx = computeContext(ctx, state.flags[pos - 1], state.flags[pos + 1], level);
        dec.selectContext(lookupPredictLeft(dirIdx));
        int sign = dec.decodeBit() ^ lookupPredictRight(dirIdx);
        state.data[idx + level * dcOff] = sign != 0 ? -magnitude : magnitude;
        markNeighbors(state.flags, pos, level, sign, planesSize, edge);

        state.flags[pos] |= FLAG_2097152 << (3 * level);
    }

    /**
     * Significance pass over the whole block using the arithmetic contexts:
     * every coefficient that is not yet significant but has a significant
     * neighbour is decoded.
     */
    public static void decodeLumaPass(BlockState state, int blockWidth, int edge) {
        int width = state.width;
        int height = state.height;
        int pScale = width + 2;
        int magnitude = (1 << blockWidth) | ((1 << blockWidth) >> 1);
        int dcOff = 0;
        int pos = pScale + 1;

        int row;
        for (row = 0; row < (height & ~3); row += 4) {
            for (int col = 0; col < width; col++, dcOff++, pos++) {
                if (state.flags[pos] == 0) continue;
                decodeBlock(state, pos, dcOff, width, magnitude, 0, pScale, edge);
                decodeBlock(state, pos, dcOff, width, magnitude, 1, pScale, 0);
                decodeBlock(state, pos, dcOff, width, magnitude, 2, pScale, 0);
                decodeBlock(state, pos, dcOff, width, magnitude, 3, pScale, 0);
            }
            dcOff += 3 * width;
            pos += 2;
        }
        if (row >= height) return;
        for (int col = 0; col < width; col++, dcOff++, pos++) {
            for (int i = 0; i < height - row; i++) {
                decodeBlock(state, pos, dcOff + i * width, 0, magnitude, i, pScale, edge);
            }
        }
    }

    /**
     * Decodes one coefficient of the significance pass with raw bits and
     * marks it as visited.
     */
    private static void decodeSkipBlock(BlockState state, int pos, int idx, int dcOff,
                                        int magnitude, int level, int planesSize, int edge) {
        int ctx = state.flags[pos];
        if ((ctx & (FLAG_2097152 | FLAG_16) << (3 * level)) != 0) return;
        if ((ctx & 0x1ef << (3 * level)) == 0) return;

        ArithmeticDecoder dec = state.decoder;
        if (dec.readBit() != 0) {
            int sign = dec.readBit();
            state.data[idx + level * dcOff] = sign != 0 ? -magnitude : magnitude;
            markNeighbors(state.flags, pos, level, sign, planesSize, edge);
        }
        state.flags[pos] |= FLAG_2097152 << (3 * level);
    }

    /**
     * Significance pass over the whole block using raw bits.
     */
    public static void decodeChromaPass(BlockState state, int blockWidth, int edge) {
        int width = state.width;
        int height = state.height;
        int pScale = width + 2;
        int magnitude = (1 << blockWidth) | ((1 << blockWidth) >> 1);
        int dcOff = 0;
        int pos = pScale + 1;

        int row;
        for (row = 0; row < (height & ~3); row += 4) {
            for (int col = 0; col < width; col++, dcOff++, pos++) {
                if (state.flags[pos] == 0) continue;
                decodeSkipBlock(state, pos, dcOff, width, magnitude, 0, pScale, edge);
                decodeSkipBlock(state, pos, dcOff, width, magnitude, 1, pScale, 0);
                decodeSkipBlock(state, pos, dcOff, width, magnitude, 2, pScale, 0);
                decodeSkipBlock(state, pos, dcOff, width, magnitude, 3, pScale, 0);
            }
            dcOff += 3 * width;
            pos += 2;
        }
        if (row >= height) return;
        for (int col = 0; col < width; col++, dcOff++, pos++) {
            for (int i = 0; i < height - row; i++) {
                decodeSkipBlock(state, pos, dcOff + i * width, 0, magnitude, i, pScale, edge);
            }
        }
    }

    // -- magnitude refinement -----------------------------------------------

    private static void adjustCoefficient(BlockState state, int pos, int idx, int dcOff,
                                          int level, int magnitudeUnit) {
        int ctx = state.flags[pos];
        if ((ctx & (FLAG_2097152 | FLAG_16) << (3 * level)) != FLAG_16 << (3 * level)) return;
        ArithmeticDecoder dec = state.decoder;
        dec.selectContext(selectMode(ctx >> (3 * level)));
        int strip = dec.decodeBit();
        int dcIdx = idx + level * dcOff;
        int cur = state.data[dcIdx];
        state.data[dcIdx] += (strip ^ (cur < 0 ? 1 : 0)) != 0 ? magnitudeUnit : -magnitudeUnit;
        state.flags[pos] |= FLAG_1048576 << (3 * level);
    }

    /**
     * Refinement pass using the arithmetic contexts: every coefficient that
     * is significant and was not visited in this bit plane has its magnitude
     * raised or lowered by half the current step.
     */
    public static void adjustPlanes(BlockState state, int idx) {
        int width = state.width;
        int pScale = width + 2;
        int magnitudeUnit = ((1 << idx) >> 1);
        int dcOff = 0;
        int pos = pScale + 1;

        int row;
        for (row = 0; row < (state.height & ~3); row += 4) {
            for (int col = 0; col < width; col++, dcOff++, pos++) {
                if (state.flags[pos] == 0) continue;
                adjustCoefficient(state, pos, dcOff, width, 0, magnitudeUnit);
                adjustCoefficient(state, pos, dcOff, width, 1, magnitudeUnit);
                adjustCoefficient(state, pos, dcOff, width, 2, magnitudeUnit);
                adjustCoefficient(state, pos, dcOff, width, 3, magnitudeUnit);
            }
            dcOff += 3 * width;
            pos += 2;
        }
        if (row >= state.height) return;
        for (int col = 0; col < width; col++, dcOff++, pos++) {
            for (int i = 0; i < state.height - row; i++) {
                adjustCoefficient(state, pos, dcOff + i * width, 0, i, magnitudeUnit);
            }
        }
    }

    private static void adjustCoefficientSimple(BlockState state, int pos, int idx, int dcOff,
                                                int level, int magnitudeUnit) {
        if ((state.flags[pos] & (FLAG_2097152 | FLAG_16) << (3 * level))
                != FLAG_16 << (3 * level)) return;
        int strip = state.decoder.readBit();
        int dcIdx = idx + level * dcOff;
        int cur = state.data[dcIdx];
        state.data[dcIdx] += (strip ^ (cur < 0 ? 1 : 0)) != 0 ? magnitudeUnit : -magnitudeUnit;
        state.flags[pos] |= FLAG_1048576 << (3 * level);
    }

    /**
     * Refinement pass like {@link #adjustPlanes}, reading raw bits instead
     * of context-coded ones.
     */
    public static void adjustPlanesSimple(BlockState state, int idx) {
        int width = state.width;
        int pScale = width + 2;
        int magnitudeUnit = ((1 << idx) >> 1);
        int dcOff = 0;
        int pos = pScale + 1;

        int row;
        for (row = 0; row < (state.height & ~3); row += 4) {
            for (int col = 0; col < width; col++, dcOff++, pos++) {
                if (state.flags[pos] == 0) continue;
                adjustCoefficientSimple(state, pos, dcOff, width, 0, magnitudeUnit);
                adjustCoefficientSimple(state, pos, dcOff, width, 1, magnitudeUnit);
                adjustCoefficientSimple(state, pos, dcOff, width, 2, magnitudeUnit);
                adjustCoefficientSimple(state, pos, dcOff, width, 3, magnitudeUnit);
            }
            dcOff += 3 * width;
            pos += 2;
        }
        if (row >= state.height) return;
        for (int col = 0; col < width; col++, dcOff++, pos++) {
            for (int i = 0; i < state.height - row; i++) {
                adjustCoefficientSimple(state, pos, dcOff + i * width, 0, i, magnitudeUnit);
            }
        }
    }

    // -- cleanup pass and block decoding ------------------------------------

    /**
     * Reads the four symbol bits that follow a cleanup pass when option
     * flag 0x20 is set; their value is not used.
     */
    private static void skipTail(BlockState state, int segmentIdx) {
        if ((segmentIdx & FLAG_32) != 0) {
            ArithmeticDecoder dec = state.decoder;
            dec.selectContext(MODE_H_PRED);
            state.decoder.decodeBit();
            state.decoder.decodeBit();
            state.decoder.decodeBit();
            state.decoder.decodeBit();
        }
    }

    /**
     * Resets all contexts of the decoder to their initial states.
     */
    private static void resetDecoder(ArithmeticDecoder ar) {
        ar.resetContexts();
        ar.setContextState(MODE_H_PRED, 0, 46);
        ar.setContextState(17, 0, 3);
        ar.setContextState(0, 0, 4);
    }

    /**
     * Decodes one coefficient of the cleanup pass.
     *
     * @param advanceOnly skip the row if it is already significant or visited
     * @param contextOnly the row is known to be significant, so only its sign
     *                    is decoded
     */
    private static void decodeCoefficient(BlockState state, int pos, int idx, int dcOff,
                                          int magnitude, int level, int planesSize,
                                          int edge, boolean advanceOnly, boolean contextOnly) {
        int ctx = state.flags[pos];

        if (advanceOnly && (ctx & (FLAG_2097152 | FLAG_16) << (3 * level)) != 0) {
            return;
        }

        ArithmeticDecoder dec = state.decoder;
        if (!contextOnly) {
            dec.selectContext(lookupContext(state.band, ctx >> (3 * level)));
            if (dec.decodeBit() == 0) return;
        }

        int dirIdx = computeContext(ctx, state.flags[pos - 1], state.flags[pos + 1], level);
        dec.selectContext(lookupPredictLeft(dirIdx));

        int sign = dec.decodeBit() ^ lookupPredictRight(dirIdx);

        state.data[idx + level * dcOff] = sign != 0 ? -magnitude : magnitude;
        markNeighbors(state.flags, pos, level, sign, planesSize, edge);
    }

    /**
     * Cleanup pass: decodes every coefficient not handled by the earlier
     * passes of this bit plane, using run-length coding for stripe columns
     * without any flags, then clears the visited flags.
     */
    public static void decodeFrame(BlockState state, int blockWidth, int segmentIdx) {
        boolean isLast = (segmentIdx & FLAG_8) != 0;
        int width = state.width;
        int height = state.height;
        int pScale = width + 2;
        int magnitude = (1 << blockWidth) | ((1 << blockWidth) >> 1);
        int visitedMask = 0x49200000;
        ArithmeticDecoder dec = state.decoder;
        int dcOff = 0;
        int pos = pScale + 1;

        int row;
        for (row = 0; row < (height & ~3); row += 4) {
            for (int col = 0; col < width; col++, dcOff++, pos++) {
                int ctx = state.flags[pos];
                if (ctx == 0) {
                    dec.selectContext(MODE_V_PRED);
                    if (dec.decodeBit() == 0) continue;
                    // index of the first significant row in the stripe column
                    dec.selectContext(MODE_H_PRED);
                    int firstRow = dec.decodeBit() << 1 | dec.decodeBit();
                    boolean known = true;
                    // the cases fall through to decode the remaining rows
                    switch (firstRow) {
                        case 0:
                            decodeCoefficient(state, pos, dcOff, width, magnitude, 0,
                                    pScale, isLast ? 1 : 0, false, true);
                            known = false;
                        case 1:
                            decodeCoefficient(state, pos, dcOff, width, magnitude, 1,
                                    pScale, 0, false, known);
                            known = false;
                        case 2:
                            decodeCoefficient(state, pos, dcOff, width, magnitude, 2,
                                    pScale, 0, false, known);
                            known = false;
                            break;
                        default:
                            break;
                    }
                    decodeCoefficient(state, pos, dcOff, width, magnitude, 3,
                            pScale, 0, false, known);
                } else {
                    decodeCoefficient(state, pos, dcOff, width, magnitude, 0,
                            pScale, isLast ? 1 : 0, true, false);
                    decodeCoefficient(state, pos, dcOff, width, magnitude, 1,
                            pScale, 0, true, false);
                    decodeCoefficient(state, pos, dcOff, width, magnitude, 2,
                            pScale, 0, true, false);
                    decodeCoefficient(state, pos, dcOff, width, magnitude, 3,
                            pScale, 0, true, false);
                }
                state.flags[pos] &= ~visitedMask;
            }
            dcOff += 3 * width;
            pos += 2;
        }
        if (row < height) {
            for (int col = 0; col < width; col++, dcOff++, pos++) {
                for (int i = 0; i < height - row; i++) {
                    decodeCoefficient(state, pos, dcOff + i * width, 0, magnitude, i,
                            pScale, isLast ? 1 : 0, true, false);
                }
                state.flags[pos] &= ~visitedMask;
            }
        }
        skipTail(state, segmentIdx);
    }

    /**
     * Decodes all coding passes of one code block into {@code state.data}
     * (or into the block's own output array when it has one).  Returns
     * {@code false} when the block has too many bit planes.
     */
    public static boolean decodeMacroblock(BlockState state, CodeBlock header, int segment,
                                           int idct, int segmentIdx) {
        ArithmeticDecoder dec = state.decoder;
        state.band = segment;
        if (header.x1 < header.x0 || header.y1 < header.y0) return false;
        fillBuffers(state, header.x1 - header.x0, header.y1 - header.y0);
        int level = idct + header.bitPlanes;
        if (level >= 31) return false;

        // passes run in the order 2, 0, 1, 2, ...; the bit plane drops after each pass 2
        int passType = 2;

        resetDecoder(dec);

        if (header.skip || header.segmentCount == 0) return true;

        int totalBits = 0;
        for (int i = 0; i < header.segmentCount; i++) {
            totalBits += header.segments[i].length;
        }
        if (state.buffer == null || state.buffer.length < totalBits) {
            state.buffer = new byte[totalBits];
        }
        int bufOffset = 0;
        for (int i = 0; i < header.segmentCount; i++) {
            ByteSlice p = header.segments[i];
            System.arraycopy(p.bytes, p.offset, state.buffer, bufOffset, p.length);
            bufOffset += p.length;
        }

        int[] oldB = null;
        if (header.output != null) { oldB = state.data; state.data = header.output; }

        int edge = (segmentIdx & FLAG_8) != 0 ? 1 : 0;
        bufOffset = 0;

        for (int row = 0; row < header.chunkCount; row++) {
            Dimensions2 d2 = header.chunks[row];
            boolean skipOpt = (segmentIdx & 1) != 0 && level <= header.bitPlanes - 4 && passType < 2;

            if (skipOpt) {
                dec.startRaw(state.buffer, bufOffset, d2.length);
            } else {
                dec.start(state.buffer, bufOffset, d2.length);
            }
            bufOffset += d2.length;
            for (int refPass = 0; refPass < d2.passCount; refPass++) {
                if (level < 1) break;
                switch (passType) {
                    case 0:
                        if (skipOpt) {
                            decodeChromaPass(state, level, edge);
                            break;
                        }
                        decodeLumaPass(state, level, edge);
                        break;
                    case 1:
                        if (skipOpt) {
                            adjustPlanesSimple(state, level);
                            break;
                        }
                        adjustPlanes(state, level);
                        break;
                    default: {
                        decodeFrame(state, level, segmentIdx);
                        break;
                    }
                }
                if ((segmentIdx & MODE_FLAG_2) != 0 && !skipOpt) {
                    resetDecoder(dec);
                }
                passType++;
                if (passType == 3) { passType = 0; level--; }
            }
        }

        if (oldB != null) state.data = oldB;
        return true;
    }

    /**
     * Decodes every code block of the image and writes the results into
     * {@code image.samples}.  Returns {@code false} as soon as one block
     * fails.
     */
    static boolean decodeImage(ComponentImage image, CoderState coder) {
        BlockState state = new BlockState();
        for (int ti = 0; ti < image.levelCount; ti++) {
            ResolutionLevel tile = image.levels[ti];
            for (int ii = 0; ii < tile.bandCount; ii++) {
                Subband sub = tile.bands[ii];
                int sbTotal = tile.gridWidth * tile.gridHeight;
                for (int sbIdx = 0; sbIdx < sbTotal; sbIdx++) {
                    TileComponent mbList = sub.tileComponents[sbIdx];
                    int blkTotal = mbList.depth * mbList.count;
                    for (int blkIdx = 0; blkIdx < blkTotal; blkIdx++) {
                        if (!decodeSubblock(state, mbList.resolutions[blkIdx],
                                sub, image, coder, ti)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Decodes one code block, applies the shift and scaling and places the
     * values into {@code image.samples}.
     */
    private static boolean decodeSubblock(BlockState state, CodeBlock sb, Subband sub,
                                          ComponentImage image, CoderState coder, int tileIdx) {
        int tileW = image.levels[image.levelCount - 1].x1
                  - image.levels[image.levelCount - 1].x0;
        if ((coder.styleFlags & 64) != 0) {
            if (!AlternateBlockDecoder.decode(state, sb, sub.orientation, coder.shift, coder.styleFlags))
                return false;
        } else {
            if (!decodeMacroblock(state, sb, sub.orientation, coder.shift, coder.styleFlags))
                return false;
        }

        int dx = sb.x0 - sub.x0;
        int dy = sb.y0 - sub.y0;
        if ((sub.orientation & 1) != 0) dx += image.levels[tileIdx - 1].x1
                                   - image.levels[tileIdx - 1].x0;
        if ((sub.orientation & 2) != 0) dy += image.levels[tileIdx - 1].y1
                                   - image.levels[tileIdx - 1].y0;

        int[] buf = state.data;
        int bw = state.width;
        int bh = state.height;

        if (dx < 0 || dy < 0 || (long) dx + bw > tileW
                || ((long) dy + bh) * tileW > image.samples.length) {
            return false;
        }

        // shift the magnitudes down
        if (coder.shift != 0) {
            if (coder.shift >= 31) {
                for (int i = 0; i < bw * bh; i++) buf[i] = 0;
            } else {
                int bound = 1 << coder.shift;
                for (int i = 0; i < bw * bh; i++) {
                    int c = buf[i];
                    int mag = Math.abs(c);
                    if (mag >= bound) {
                        int r = mag >> coder.shift;
                        if (c < 0) r = -r;
                        buf[i] = r;
                    }
                }
            }
        }

        if (coder.transform == 1) {
            for (int by = 0; by < bh; by++) {
                for (int bx = 0; bx < bw; bx++) {
                    image.samples[(dy + by) * tileW + dx + bx] = buf[by * bw + bx] / 2;
                }
            }
        } else {
            float mult = 0.5f * sub.stepSize;
            for (int by = 0; by < bh; by++) {
                for (int bx = 0; bx < bw; bx++) {
                    float v = buf[by * bw + bx] * mult;
                    image.samples[(dy + by) * tileW + dx + bx] = Float.floatToRawIntBits(v);
                }
            }
        }
        return true;
    }

    // -- table-construction helpers (private static) -------------------------

    /**
     * Computes the significance context (0..8) for the nine neighbour bits
     * packed in {@code code} and one of the four tables.
     */
    private static int computePredMode(int code, int level) {
        int a = toBit(code & DIR_FLAG_8) + toBit(code & DIR_FLAG_32);
        int b = toBit(code & DIR_FLAG_2) + toBit(code & DIR_FLAG_128);
        int c = toBit(code & DIR_FLAG_1) + toBit(code & DIR_FLAG_4)
                + toBit(code & FLAG_256) + toBit(code & DIR_FLAG_64);

        if (level == 2) {
            int t = a; a = b; b = t;
        }

        int result;
        if (level == 3) {
            int sum = a + b;
            if (c == 0) {
                result = sum == 0 ? MODE_DC : (sum == 1 ? 1 : 2);
            } else if (c == 1) {
                result = sum == 0 ? 3 : (sum == 1 ? 4 : 5);
            } else if (c == 2) {
                result = sum == 0 ? 6 : 7;
            } else {
                result = 8;
            }
        } else {
            if (a == 0) {
                if (b == 0) {
                    if (c == 0) result = MODE_DC;
                    else if (c == 1) result = 1;
                    else result = 2;
                } else if (b == 1) {
                    result = 3;
                } else {
                    result = 4;
                }
            } else if (a == 1) {
                if (b == 0) {
                    result = c == 0 ? 5 : 6;
                } else {
                    result = 7;
                }
            } else {
                result = 8;
            }
        }
        return result;
    }

    /**
     * Computes the sign context (9..13) from the signs of the neighbours.
     */
    private static int classifyContext(int index) {
        int x = Math.min(matchBits(index, 0x24, 0x20) + matchBits(index, 0x09, 0x08), 1)
              - Math.min(matchBits(index, 0x24, 0x24) + matchBits(index, 0x09, 0x09), 1);
        int y = Math.min(matchBits(index, 0x12, 0x02) + matchBits(index, 0xc0, 0x80), 1)
              - Math.min(matchBits(index, 0x12, 0x12) + matchBits(index, 0xc0, 0xc0), 1);
        if (x < 0) { x = -x; y = -y; }
        int d;
        if (x == 0) {
            d = y == 0 ? 0 : 1;
        } else if (x == 1) {
            if (y == -1) d = 2;
            else if (y == 0) d = 3;
            else d = 4;
        } else {
            d = 0;
        }
        return 9 + d;
    }

    /**
     * Computes the bit that the decoded sign is XORed with.
     */
    private static int classifyFlag(int index) {
        int x = Math.min(matchBits(index, 0x24, 0x20) + matchBits(index, 0x09, 0x08), 1)
              - Math.min(matchBits(index, 0x24, 0x24) + matchBits(index, 0x09, 0x09), 1);
        int y = Math.min(matchBits(index, 0x12, 0x02) + matchBits(index, 0xc0, 0x80), 1)
              - Math.min(matchBits(index, 0x12, 0x12) + matchBits(index, 0xc0, 0xc0), 1);
        int z;
        if (x == 0 && y == 0) z = 0;
        else if (x <= 0 && (x != 0 || y <= 0)) z = 1;
        else z = 0;
        return z + 0;
    }

    private static int toBit(int v) {
        return v != 0 ? 1 : 0;
    }

    private static int matchBits(int index, int flag, int bit) {
        return (index & flag) == bit ? 1 : 0;
    }
}
