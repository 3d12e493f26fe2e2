package com.daldevo.it.codec;

/**
 * The insert-and-copy length codes of RFC 7932 section 5, expanded per command symbol (0..703).
 */
final class CommandTables {

    private static final int[] INSERT_LENGTH_BASE = {
            0, 1, 2, 3, 4, 5, 6, 8, 10, 14, 18, 26, 34, 50, 66, 98, 130, 194, 322, 578, 1090, 2114, 6210, 22594
    };
    private static final int[] INSERT_LENGTH_EXTRA = {
            0, 0, 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 7, 8, 9, 10, 12, 14, 24
    };
    private static final int[] COPY_LENGTH_BASE = {
            2, 3, 4, 5, 6, 7, 8, 9, 10, 12, 14, 18, 22, 30, 38, 54, 70, 102, 134, 198, 326, 582, 1094, 2118
    };
    private static final int[] COPY_LENGTH_EXTRA = {
            0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 7, 8, 9, 10, 24
    };
    /** First insert and copy length code of each block of 64 command symbols. */
    private static final int[] INSERT_CELL = {0, 0, 0, 0, 8, 8, 0, 16, 8, 16, 16};
    private static final int[] COPY_CELL = {0, 8, 0, 8, 0, 8, 16, 0, 16, 8, 16};

    static final int[] insertBase = new int[BrotliConstants.COMMAND_ALPHABET_SIZE];
    static final int[] insertExtraBits = new int[BrotliConstants.COMMAND_ALPHABET_SIZE];
    static final int[] copyBase = new int[BrotliConstants.COMMAND_ALPHABET_SIZE];
    static final int[] copyExtraBits = new int[BrotliConstants.COMMAND_ALPHABET_SIZE];
    /** 0 for the first 128 symbols, which reuse the last distance without reading one. */
    static final int[] explicitDistance = new int[BrotliConstants.COMMAND_ALPHABET_SIZE];
    /** Distance context: copy length 2, 3 and 4 give 0, 1 and 2, longer copies 3. */
    static final int[] distanceContext = new int[BrotliConstants.COMMAND_ALPHABET_SIZE];

    static {
        for (int cmd = 0; cmd < BrotliConstants.COMMAND_ALPHABET_SIZE; cmd++) {
            int cell = cmd >> 6;
            int insertCode = INSERT_CELL[cell] + ((cmd >> 3) & 7);
            int copyCode = COPY_CELL[cell] + (cmd & 7);
            insertBase[cmd] = INSERT_LENGTH_BASE[insertCode];
            insertExtraBits[cmd] = INSERT_LENGTH_EXTRA[insertCode];
            copyBase[cmd] = COPY_LENGTH_BASE[copyCode];
            copyExtraBits[cmd] = COPY_LENGTH_EXTRA[copyCode];
            explicitDistance[cmd] = cmd < 128 ? 0 : 1;
            distanceContext[cmd] = Math.min(copyCode, 3);
        }
    }

    private CommandTables() {
    }
}
