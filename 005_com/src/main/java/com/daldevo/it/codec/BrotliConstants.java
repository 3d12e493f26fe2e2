/*
 * Holds the fixed limits and alphabet sizes the codec sizes its tables with, plus two helpers that
 * derive the distance alphabet size and the largest backward distance from header fields.
 */
package com.daldevo.it.codec;

final class BrotliConstants {

    static final int CONTEXT_MAP_SIZE = 256;

    static final int COMMAND_ALPHABET_SIZE = 704;
    static final int DISTANCE_PREFIX_LIMIT = 26;

    static final int LITERAL_MAP_SIZE = 256;

    static final int INSERT_COPY_LIMIT = 258;
    static final int COMMAND_LIMIT = 272;

    static final int BLOCK_TYPE_LIMIT = 16;
    static final int BLOCK_COUNT_LIMIT = 16;

    static final int WINDOW_BITS_LIMIT = 17;

    static final int MAX_NPOSTFIX = 8;
    static final int MAX_NDIRECT = 16;

    static final int CONTEXT_MODES = 3;

    static final int MAX_CONTEXT_TREE = 120;

    static final int DISTANCE_ORDER = 24;
    static final int DISTANCE_CONTEXTS = 24;

    static final int PREFIX_MAX_BITS = 6;
    static final int MIN_CONTEXT_BITS = 2;

    static final int MAX_TREE_SYMBOLS = 16;

    static final int MAX_STREAM_BITS = 67108860;

    private BrotliConstants() {
    }

    /**
     * Sixteen ring-buffer codes, then the direct codes, then pairs of postfix-widened ranges; e.g.
     * postfixBits 0, directCodes 0 and groups 24 give 16 + 0 + 48 = 64 symbols.
     */
    static int distanceAlphabetSize(int postfixBits, int directCodes, int groups) {
        return 16 + directCodes + (groups << (postfixBits + 1));
    }

    /** Largest backward-reference distance the {@code windowBits} window can express. */
    static int maxBackwardDistance(int windowBits) {
        // E.g. windowBits 16 gives 65536 - 16 = 65520.
        return (1 << windowBits) - 16;
    }
}
