/*
 * Decodes one Brotli stream from a byte range into a growable byte array: decode reads the window
 * size, then loops over meta-block headers, skipping metadata, copying uncompressed blocks raw,
 * and for compressed blocks building the block-switch codes, context maps and prefix-code groups
 * before running the command loop. DecoderState carries everything these steps share: the output
 * buffer and position, the four-entry distance ring, and per-category block types, countdowns and
 * code tables, where category 0 is literals, 1 commands and 2 distances. Every path that advances
 * outputPos checks the output cap afterwards.
 */
package com.daldevo.it.codec;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * A Brotli (RFC 7932) decoder.
 *
 * <p>The decoding pipeline is: meta-block headers, the three block-type/block-length prefix codes,
 * literal/distance context maps, insert&copy commands with the four-entry distance ring, and
 * static-dictionary references.
 */
public final class BrotliDecoder {

    /**
     * consumed is the bit reader's byte count taken after the final alignToByte, so it ends on a
     * byte boundary.
     */
    public record DecodeResult(byte[] output, int consumed) {
    }

    /**
     * ensureCapacity lets the buffer reach maxOutputLength plus this headroom, so a write that
     * just passes the cap still lands in the array and is then rejected by checkOutputLimit.
     */
    private static final int OUTPUT_SLACK = 128;   // headroom above the output cap for the buffer

    /**
     * Base length for each of the 26 block-length symbols; readBlockLength adds
     * blockLengthExtraBits[symbol] raw bits, e.g. symbol 4 gives 17 plus a 3-bit value, 17..24.
     */
    private static final int[] blockLengthBase = {
            1, 5, 9, 13, 17, 25, 33, 41, 49, 65, 81, 97, 113,
            145, 177, 209, 241, 305, 369, 497, 753, 1265, 2289, 4337, 8433, 16625
    };

    /**
     * Each base plus its full extra range equals the next base (1 + 4 = 5, 8433 + 8192 = 16625),
     * so the encodable lengths are contiguous.
     */
    private static final int[] blockLengthExtraBits = {
            2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5,
            5, 5, 5, 6, 6, 7, 8, 9, 10, 11, 12, 13, 24
    };

    /**
     * DecoderState clones this array, so each decode starts from these four distances and the ring
     * writes never touch the shared copy.
     */
    static final int[] defaultDistances = {16, 15, 11, 4};

    // --- prefix-code groups -------------------------------------------------------------------

    static final class HuffmanGroup {
        /**
         * All trees of a group share one codes array back to back; offsets[i] is where tree i
         * starts and is the offset handed to readSymbol.
         */
        int[] codes;
        int[] offsets;
    }

    // --- decoder state ------------------------------------------------------------------------

    static final class DecoderState {
        final BitReader bits;
        final ByteArrayOutputStream scratch = new ByteArrayOutputStream();

        /**
         * Decoded bytes are output[0, outputPos); the array may be longer and is trimmed when
         * decode returns.
         */
        byte[] output = new byte[1 << 12];
        int outputPos = 0;
        final int[] distanceRing = defaultDistances.clone();
        /**
         * distanceRingPos moves up and down freely and is only ever used masked with & 3, so the
         * newest distance sits at (distanceRingPos - 1) & 3.
         */
        int distanceRingPos = 0;

        /**
         * Each of these arrays is indexed by category: 0 literals, 1 commands, 2 distances.
         */
        final int[] blockCountdowns = new int[3];
        final int[] blockTypeCounts = new int[3];
        final int[] currentBlockType = new int[3];
        final int[] previousBlockType = new int[3];
        /**
         * blockLengthGroups holds the count + 2 symbol code that switchBlockType reads to pick the
         * next type, and blockTypeGroups the 26-symbol code readBlockLength reads; each holds one
         * tree at offset 0.
         */
        final HuffmanGroup[] blockLengthGroups = {new HuffmanGroup(), new HuffmanGroup(), new HuffmanGroup()};
        final HuffmanGroup[] blockTypeGroups = {new HuffmanGroup(), new HuffmanGroup(), new HuffmanGroup()};

        HuffmanGroup literalGroups = new HuffmanGroup();
        HuffmanGroup commandGroups = new HuffmanGroup();
        HuffmanGroup distanceGroups = new HuffmanGroup();

        int[] contextModes;
        int[] literalContextMap;
        int[] distanceContextMap;
        int currentLiteralMap;      // literal histogram group of the current block type
        int currentDistanceMap;     // distance histogram group of the current block type
        int literalMapBase;         // 64 * literal block type
        int distanceMapBase;        // 4 * distance block type
        int literalContextMode;     // LUT row offset for the current literal block type

        /**
         * postfixBits and numDirectDistanceCodes come from the meta-block header; buildDistanceLut
         * rebuilds distanceExtraBits and distanceOffsets from them for codes 16 and up.
         */
        int postfixBits;
        int numDirectDistanceCodes;
        int[] distanceExtraBits;
        int[] distanceOffsets;
        int distanceAlphabetSize;
        int windowBits;

        int maxDistance;        // largest usable backward distance
        int maxOutputLength;    // total output cap

        DecoderState(BitReader bits) {
            this.bits = bits;
        }

        /**
         * Grows only when the array is full and checks the cap after storing, so the first byte
         * past maxOutputLength is stored in the slack and then rejected.
         */
        void writeByte(int value) {
            if (outputPos >= output.length) ensureCapacity(1);
            output[outputPos++] = (byte) value;
            checkOutputLimit();
        }

        /**
         * Makes room for extra bytes after outputPos by doubling the length, clamped to
         * min(maxOutputLength + OUTPUT_SLACK, Integer.MAX_VALUE - 8); a request above that limit
         * throws instead. E.g. length 4096, outputPos 4000 and extra 200 need 4200, so the array
         * doubles once to 8192 if the limit allows.
         */
        void ensureCapacity(int extra) {
            long required = (long) outputPos + extra;
            long limit = Math.min((long) maxOutputLength + OUTPUT_SLACK, (long) (Integer.MAX_VALUE - 8));
            if (required > limit) {
                throw new BrotliException("stream decodes to more than " + maxOutputLength + " bytes");
            }
            if (required > output.length) {
                // Starting from at least 1 keeps the doubling loop from stalling on a zero-length
                // array.
                long newLength = Math.max(output.length, 1);
                while (newLength < required) newLength *= 2;
                output = Arrays.copyOf(output, (int) Math.min(newLength, limit));
            }
        }

        /**
         * Compares against the cap without the slack; callers run it after each write that
         * advances outputPos.
         */
        void checkOutputLimit() {
            if (outputPos > maxOutputLength) {
                throw new BrotliException("stream decodes to more than " + maxOutputLength + " bytes");
            }
        }
    }

    // --- decode entry point -------------------------------------------------------------------

    /**
     * Decodes one Brotli stream.
     *
     * @param input     the stream bytes
     * @param offset    position of the first stream byte
     * @param length    number of stream bytes
     * @param sizeHint  expected decoded size (0 when unknown), used to pre-size the output buffer
     * @param maxOutput the largest decoded size accepted; exceeding it raises a {@link BrotliException}
     * @return the decoded bytes together with the number of input bytes the stream consumed
     * @throws BrotliException if the stream is malformed or decodes past {@code maxOutput}
     */
    public static DecodeResult decode(byte[] input, int offset, int length, int sizeHint, int maxOutput) {
        DecoderState state = new DecoderState(new BitReader(input, offset, length));
        // A negative cap becomes 0, so any non-empty output then throws.
        state.maxOutputLength = Math.max(maxOutput, 0);
        // A hint from 1 to 2^26 - 1 replaces the default 4096-byte buffer with one of at least 64
        // bytes, capped at maxOutputLength + OUTPUT_SLACK; e.g. hint 10 gives 64 bytes, and hint
        // 5000 with cap 1000 gives 1128.
        if (sizeHint > 0 && sizeHint < 1 << 26) {   // ignore implausible hints
            state.output = new byte[(int) Math.min(Math.max(sizeHint, 1 << 6), (long) state.maxOutputLength + OUTPUT_SLACK)];
        }
        // E.g. window bits 22 gives maxDistance 4194304 - 16 = 4194288; a distance beyond this or
        // beyond outputPos is treated as a dictionary reference.
        state.windowBits = BlockHeaders.readWindowBits(state.bits);
        state.maxDistance = BrotliConstants.maxBackwardDistance(state.windowBits);
        // One ReaderState is passed to every readPrefixCode call of this stream.
        PrefixCodeReader.ReaderState readerState = new PrefixCodeReader.ReaderState();

        while (true) {
            BlockHeaders.MetaBlockHeader header = BlockHeaders.readMetaBlockHeader(state.bits);
            // An empty last meta-block ends the stream; only the skip to the byte boundary
            // follows.
            if (header.empty) {
                state.bits.alignToByte();
                break;
            } else if (header.metadata) {
                // Metadata bytes are read from the aligned position and dropped.
                state.bits.alignToByte();
                byte[] skipped = new byte[header.length];
                state.bits.readRawBytes(skipped, 0, header.length);
            } else if (header.uncompressed) {
                // ensureCapacity runs before the raw read so readRawBytes can write straight into
                // output at outputPos.
                state.bits.alignToByte();
                state.ensureCapacity(header.length);
                state.bits.readRawBytes(state.output, state.outputPos, header.length);
                state.outputPos += header.length;
                state.checkOutputLimit();
            } else {
                // Compressed meta-blocks rebuild all codes and maps, then decode until
                // header.length output bytes are produced.
                readBlockPrefixCodes(state, readerState);
                decodeCommands(state, header.length);
            }
            if (header.last) {
                state.bits.alignToByte();
                break;
            }
        }
        // Trimming to outputPos also drops the slack and any unused growth.
        return new DecodeResult(Arrays.copyOf(state.output, state.outputPos), state.bits.bytesConsumed());
    }

    // --- per-meta-block setup -----------------------------------------------------------------

    private static void readBlockPrefixCodes(DecoderState state, PrefixCodeReader.ReaderState readerState) {
        // For each category: read the type count (1..256), set current type 0 and previous type 1,
        // and a countdown of 1 << 28 so a single-type category does not reach a switch until that
        // many uses.
        for (int category = 0; category < 3; category++) {
            state.blockTypeCounts[category] = BlockHeaders.readBlockCount(state.bits) + 1;
            state.blockCountdowns[category] = 1 << 28;
            state.currentBlockType[category] = 0;
            state.previousBlockType[category] = 1;
            // With two or more types, read the type-switch code over count + 2 symbols, then the
            // 26-symbol length code, then the first block's length with it.
            if (state.blockTypeCounts[category] >= 2) {
                state.blockLengthGroups[category].codes = new int[BrotliConstants.MAX_TREE_SYMBOLS * 67 + 8];
                state.blockLengthGroups[category].offsets = new int[]{0};
                PrefixCodeReader.readPrefixCode(state.blockTypeCounts[category] + 2, state.blockTypeCounts[category] + 2,
                        state.blockLengthGroups[category].codes, 0, state.bits, readerState);
                state.blockTypeGroups[category].codes = new int[BrotliConstants.MAX_TREE_SYMBOLS * 67 + 8];
                state.blockTypeGroups[category].offsets = new int[]{0};
                PrefixCodeReader.readPrefixCode(BrotliConstants.BLOCK_COUNT_LIMIT + 10, BrotliConstants.BLOCK_COUNT_LIMIT + 10,
                        state.blockTypeGroups[category].codes, 0, state.bits, readerState);
                state.blockCountdowns[category] = readBlockLength(state.blockTypeGroups[category], state.bits);
            }
        }
        // postfixBits is 0..3 and the direct code count is the 4-bit field shifted left by it,
        // e.g. field 2 with postfixBits 3 gives 16.
        state.postfixBits = state.bits.readBits(2);
        state.numDirectDistanceCodes = state.bits.readBits(4) << state.postfixBits;
        state.distanceAlphabetSize = BrotliConstants.distanceAlphabetSize(
                state.postfixBits, state.numDirectDistanceCodes, BrotliConstants.DISTANCE_ORDER);

        // One 2-bit context mode per literal block type, read before either context map.
        state.contextModes = new int[state.blockTypeCounts[0]];
        for (int i = 0; i < state.blockTypeCounts[0]; i++) {
            state.contextModes[i] = state.bits.readBits(2);
        }
        // 64 literal contexts per literal block type and 4 distance contexts per distance block
        // type; each map returns its tree count, which sizes the matching Huffman group.
        int literalMapSize = state.blockTypeCounts[0] << 6;
        state.literalContextMap = new int[literalMapSize];
        int literalTrees = readContextMap(state, literalMapSize, state.literalContextMap, readerState);
        int distanceMapSize = state.blockTypeCounts[2] << BrotliConstants.MIN_CONTEXT_BITS;
        state.distanceContextMap = new int[distanceMapSize];
        int distanceTrees = readContextMap(state, distanceMapSize, state.distanceContextMap, readerState);

        // Command trees are one per command block type rather than coming from a context map.
        state.literalGroups = readHuffmanGroup(state, BrotliConstants.LITERAL_MAP_SIZE,
                BrotliConstants.LITERAL_MAP_SIZE, literalTrees, readerState);
        state.commandGroups = readHuffmanGroup(state, BrotliConstants.COMMAND_ALPHABET_SIZE,
                BrotliConstants.COMMAND_ALPHABET_SIZE, state.blockTypeCounts[1], readerState);
        state.distanceGroups = readHuffmanGroup(state, state.distanceAlphabetSize, state.distanceAlphabetSize,
                distanceTrees, readerState);
        // Must follow the distanceAlphabetSize computation, since the tables are sized by it.
        buildDistanceLut(state);

        // Each meta-block starts on block type 0 in every category.
        state.literalMapBase = 0;
        state.distanceMapBase = 0;
        state.literalContextMode = ContextLookup.contextRowOffset(state.contextModes[0]);
        state.currentLiteralMap = state.literalContextMap[0];
        state.currentDistanceMap = state.distanceContextMap[0];
    }

    /**
     * Reads a literal or distance context map (RLE plus optional MTF) into {@code map}; returns
     * the number of distinct histogram groups.
     */
    private static int readContextMap(DecoderState state, int size, int[] map,
                                      PrefixCodeReader.ReaderState readerState) {
        // treeCount is 1..256; a single tree maps every context to 0 and no further map bits are
        // read.
        int treeCount = BlockHeaders.readBlockCount(state.bits) + 1;
        if (treeCount == 1) {
            Arrays.fill(map, 0);
            return 1;
        }
        int runLengthPrefix = 0;
        // Optional run-length limit 1..16: symbols 1..runLengthPrefix then encode runs of zeros.
        if (state.bits.readBits(1) != 0) runLengthPrefix = state.bits.readBits(4) + 1;
        int[] table = new int[BrotliConstants.MAX_TREE_SYMBOLS * 67 + 8];
        // The alphabet is the tree count plus the run-length symbols, because nonzero tree indices
        // are shifted up by runLengthPrefix.
        PrefixCodeReader.readPrefixCode(treeCount + runLengthPrefix, treeCount + runLengthPrefix,
                table, 0, state.bits, readerState);
        int index = 0;
        while (index < size) {
            int symbol = PrefixCodeReader.readSymbol(table, 0, state.bits);
            if (symbol == 0) {
                map[index++] = 0;
            } else if (symbol <= runLengthPrefix) {
                // E.g. runLengthPrefix 3 and symbol 2 with extra bits 3 give 4 + 3 = 7 zeros; a
                // run that would pass size throws instead of being cut short.
                int run = (1 << symbol) + state.bits.readBits(symbol);
                if (index + run > size) {
                    throw new BrotliException("context map run overflows the map");
                }
                while (run-- > 0) map[index++] = 0;
            } else {
                // E.g. runLengthPrefix 3 and symbol 5 store tree 2.
                map[index++] = symbol - runLengthPrefix;
            }
        }
        // A trailing flag bit selects the inverse move-to-front pass over the whole map.
        if (state.bits.readBits(1) != 0) inverseMoveToFront(map, size);
        return treeCount;
    }

    /** Inverse move-to-front transform. */
    private static void inverseMoveToFront(int[] values, int count) {
        // A 256-entry list starting as the identity; each value is replaced by the entry at its
        // index, which then moves to the front, e.g. [1, 1] becomes [1, 0].
        int[] mtf = new int[BrotliConstants.BLOCK_TYPE_LIMIT * 16];
        for (int i = 0; i < mtf.length; i++) mtf[i] = i;
        for (int i = 0; i < count; i++) {
            int index = values[i];
            int value = mtf[index];
            values[i] = value;
            // Shifting the first index entries up one slot frees mtf[0] for the chosen value.
            System.arraycopy(mtf, 0, mtf, 1, index);
            mtf[0] = value;
        }
    }

    private static HuffmanGroup readHuffmanGroup(DecoderState state, int alphabetSize, int alphabetLimit,
                                                 int groupCount, PrefixCodeReader.ReaderState readerState) {
        // Each tree is read at the running offset and readPrefixCode's return value advances it,
        // so offsets[i] locates tree i in a codes array of groupCount * 1080 entries.
        HuffmanGroup group = new HuffmanGroup();
        group.offsets = new int[groupCount];
        group.codes = new int[groupCount * 1080];
        int offset = 0;
        for (int code = 0; code < groupCount; code++) {
            group.offsets[code] = offset;
            offset += PrefixCodeReader.readPrefixCode(alphabetSize, alphabetLimit, group.codes,
                    offset, state.bits, readerState);
        }
        return group;
    }

    private static int readBlockLength(HuffmanGroup group, BitReader bits) {
        // E.g. symbol 25 gives 16625 plus a 24-bit value.
        int symbol = PrefixCodeReader.readSymbol(group.codes, 0, bits);
        return blockLengthBase[symbol] + bits.readBits(blockLengthExtraBits[symbol]);
    }

    /**
     * Codes 0..15 stay 0 here because decodeDistance handles them; the next numDirectDistanceCodes
     * codes map to distances 1..numDirectDistanceCodes with no extra bits.
     */
    private static void buildDistanceLut(DecoderState state) {
        int postfix = state.postfixBits;
        int direct = state.numDirectDistanceCodes;
        int alphabet = state.distanceAlphabetSize;
        int postfixCount = 1 << postfix;
        state.distanceExtraBits = new int[alphabet];
        state.distanceOffsets = new int[alphabet];
        int index = 16;
        for (int i = 0; i < direct; i++) {
            state.distanceExtraBits[index] = 0;
            state.distanceOffsets[index] = i + 1;
            index++;
        }
        // Remaining codes come in ranges whose extra bit counts run 1, 1, 2, 2, 3, ..., each range
        // split into 1 << postfix codes, one per postfix value.
        int extraBits = 1;
        int group = 0;
        while (index < alphabet) {
            // Parsed as direct + ((((2 + group) << extraBits) - 4) << postfix) + 1; with postfix 0
            // and no direct codes, code 16 has base 1 (distances 1..2), code 17 base 3 (3..4),
            // code 18 base 5 with 2 extra bits (5..8).
            int base = direct + ((2 + group << extraBits) - 4 << postfix) + 1;
            for (int postfixIndex = 0; postfixIndex < postfixCount && index < alphabet; postfixIndex++, index++) {
                state.distanceExtraBits[index] = extraBits;
                state.distanceOffsets[index] = base + postfixIndex;
            }
            // extraBits grows only after an odd group, giving the 1, 1, 2, 2 sequence.
            extraBits += group;
            group ^= 1;
        }
    }

    // --- command loop -------------------------------------------------------------------------

    private static void switchBlockType(DecoderState state, int category) {
        // Symbol 0 returns to the previous type, 1 steps to the next type wrapping at count, and n
        // >= 2 selects type n - 2; e.g. count 3, current 2, symbol 1 gives 0. The old type becomes
        // previous and a new block length is read.
        int count = state.blockTypeCounts[category];
        if (count <= 1) throw new BrotliException("block switch in a category with one block type");
        int symbol = PrefixCodeReader.readSymbol(state.blockLengthGroups[category].codes, 0, state.bits);
        int type;
        if (symbol == 0) {
            type = state.previousBlockType[category];
        } else if (symbol == 1) {
            type = state.currentBlockType[category] + 1;
            if (type >= count) type -= count;
        } else {
            type = symbol - 2;
        }
        state.previousBlockType[category] = state.currentBlockType[category];
        state.currentBlockType[category] = type;
        state.blockCountdowns[category] = readBlockLength(state.blockTypeGroups[category], state.bits);
    }

    /**
     * remaining counts output bytes still owed to this meta-block; each command reads an
     * insert&copy symbol from the tree of the current command block type, inserts literals, then
     * copies from history or the static dictionary.
     */
    private static void decodeCommands(DecoderState state, int length) {
        int remaining = length;
        byte[] dictionary = BrotliDictionary.getDictionary();
        while (remaining > 0) {
            // A zero countdown means the current block is used up, so a switch is read before the
            // next symbol.
            if (state.blockCountdowns[1] == 0) {
                switchBlockType(state, 1);
            }
            state.blockCountdowns[1]--;
            int cmd = PrefixCodeReader.readSymbol(state.commandGroups.codes,
                    state.commandGroups.offsets[state.currentBlockType[1]], state.bits);
            int insertLen = CommandTables.insertBase[cmd] + state.bits.readBits(CommandTables.insertExtraBits[cmd]);
            int copyLen = CommandTables.copyBase[cmd] + state.bits.readBits(CommandTables.copyExtraBits[cmd]);
            // Inserts are charged before decoding so the check after the loop can end a final
            // command that has no copy part.
            remaining -= insertLen;

            for (int i = 0; i < insertLen; i++) {
                if (state.blockCountdowns[0] == 0) {
                    switchBlockType(state, 0);
                    state.literalMapBase = state.currentBlockType[0] << 6;
                    state.literalContextMode = ContextLookup.contextRowOffset(
                            state.contextModes[state.currentBlockType[0]]);
                }
                state.blockCountdowns[0]--;
                // The two previous output bytes pick the literal context, read across meta-block
                // boundaries, with 0 used before the first two bytes exist.
                int prev1 = state.outputPos > 0 ? state.output[state.outputPos - 1] & 0xFF : 0;
                int prev2 = state.outputPos > 1 ? state.output[state.outputPos - 2] & 0xFF : 0;
                int context = ContextLookup.literalContext(prev1, prev2, state.literalContextMode);
                // literalMapBase + context selects this type's row of 64 map entries, which names
                // the tree whose offset readSymbol uses.
                int literalMap = state.literalContextMap[state.literalMapBase + context];
                state.writeByte(PrefixCodeReader.readSymbol(
                        state.literalGroups.codes, state.literalGroups.offsets[literalMap], state.bits));
            }
            // When inserts exhaust the meta-block, copyLen is ignored and no distance is read.
            if (remaining <= 0) {
                break;
            }

            int distance;
            int ringRestore = 0;    // undoes the ring pop when the reference turns out to be a dictionary word
            // Commands without an explicit distance reuse the newest distance: it is popped and
            // marked for undoing, so the store below writes it back to the same slot.
            if (CommandTables.explicitDistance[cmd] == 0) {
                state.distanceRingPos--;
                distance = state.distanceRing[state.distanceRingPos & 3];
                ringRestore = 1;
            } else {
                if (state.blockCountdowns[2] == 0) {
                    switchBlockType(state, 2);
                    state.distanceMapBase = state.currentBlockType[2] << BrotliConstants.MIN_CONTEXT_BITS;
                }
                state.blockCountdowns[2]--;
                int distanceContext = CommandTables.distanceContext[cmd];
                int mapIndex = state.distanceContextMap[state.distanceMapBase + distanceContext];
                int distanceCode = PrefixCodeReader.readSymbol(
                        state.distanceGroups.codes, state.distanceGroups.offsets[mapIndex], state.bits);
                // Codes 0..15 come from the ring; only code 0 sets ringRestore to 1, so codes
                // 1..15 push their distance as new.
                if ((distanceCode & ~0xF) == 0) {
                    ringRestore = distanceCode <= 3 ? 1 >>> distanceCode : 0;
                    distance = decodeDistance(state, distanceCode);
                } else {
                    // E.g. postfix 0, code 18 and extra bits 2 give 5 + 2 = 7.
                    distance = state.distanceOffsets[distanceCode]
                            + (state.bits.readBits(state.distanceExtraBits[distanceCode]) << state.postfixBits);
                }
            }

            // Distances beyond both the written output and the window address the static
            // dictionary instead of history.
            int maxAllowed = Math.min(state.outputPos, state.maxDistance);
            if (distance > maxAllowed) {
                // The distance points into the static dictionary.
                int wordIndex = distance - maxAllowed - 1;
                int wordLength = copyLen;
                // wordIndex splits into a low indexBits word number and a transform id above it;
                // e.g. copyLen 4 with 10 index bits and wordIndex 1030 selects word 6 under
                // transform 1, at wordOffsets[4] + 24.
                if (wordLength >= BrotliDictionary.MIN_WORD_LENGTH && wordLength <= BrotliDictionary.MAX_WORD_LENGTH) {
                    int wordOffset = BrotliDictionary.wordOffsets[wordLength];
                    int indexBits = BrotliDictionary.wordIndexBits[wordLength];
                    if (indexBits == 0) throw new BrotliException("no dictionary words of length " + wordLength);
                    int index = wordIndex & ((1 << indexBits) - 1);
                    int transformId = wordIndex >>> indexBits;
                    if (transformId >= DictionaryTransforms.transformCount) {
                        throw new BrotliException("dictionary transform " + transformId + " does not exist");
                    }
                    wordOffset += index * wordLength;
                    // 64 bytes beyond the word are reserved before apply writes; outputPos and
                    // remaining then advance by the count apply returns, not by copyLen.
                    state.ensureCapacity(wordLength + 64);
                    int written = DictionaryTransforms.apply(state.output, state.outputPos,
                            dictionary, wordOffset, wordLength, transformId);
                    state.outputPos += written;
                    state.checkOutputLimit();
                    remaining -= written;
                } else {
                    throw new BrotliException("dictionary reference of length " + wordLength);
                }
                // Dictionary references do not enter the ring, so a pop made for the implicit
                // distance or code 0 is undone.
                state.distanceRingPos += ringRestore;
            } else {
                // History copies push the distance; after a pop for the implicit distance or code
                // 0 this rewrites the same slot, leaving the ring unchanged.
                state.distanceRing[state.distanceRingPos & 3] = distance;
                state.distanceRingPos++;
                remaining -= copyLen;
                state.ensureCapacity(copyLen);
                int source = state.outputPos - distance;
                // Copied forward one byte at a time so an overlapping source repeats itself; e.g.
                // distance 1 with copyLen 4 writes the last byte four more times.
                for (int i = 0; i < copyLen; i++) {
                    state.output[state.outputPos + i] = state.output[source + i];
                }
                state.outputPos += copyLen;
                state.checkOutputLimit();
            }
        }
    }

    /**
     * Codes 0..3 read the newest through fourth-newest entries at (pos + 3 - code) & 3; only code
     * 0 moves pos back, so the caller's store rewrites that slot.
     */
    private static int decodeDistance(DecoderState state, int code) {
        if (code <= 3) {                        // short codes reference the ring buffer
            int pop = 1 >>> code;
            int distance = state.distanceRing[(state.distanceRingPos - (code - 3)) & 3];
            state.distanceRingPos -= pop;
            return distance;
        }
        int ringOffset;
        int shift;
        // Codes 4..9 adjust the newest distance and 10..15 the second-newest, with shift selecting
        // one of six deltas; e.g. code 11 takes the second packed delta, +1, on the second-newest
        // distance.
        if (code < 10) {                        // last distance plus or minus 1..3
            ringOffset = 3;
            shift = code - 4;
        } else {                                // second-to-last distance plus or minus 1..3
            ringOffset = 2;
            shift = code - 10;
        }
        // packed nibbles of the deltas -1, +1, -2, +2, -3, +3, each stored plus 3
        int distance = state.distanceRing[(state.distanceRingPos + ringOffset) & 3]
                + ((6312258 >>> (4 * shift)) & 0xF)
                - 3;
        // Negative deltas can take a small distance to zero or below, which is rejected.
        if (distance <= 0) throw new BrotliException("distance cache produced a non-positive distance");
        return distance;
    }
}
