package com.daldevo.it.codec;

/**
 * Decodes a signed number: a sign bit, a unary level index, then the level's
 * value bits, all against one tree of adaptive models.
 */
public final class NumberDecoder {

    record Level(int bitCount, int base) { }

    /**
     * Levels cover consecutive ranges, since each base is the previous base plus 2^bitCount: 0 + 4
     * = 4, 4 + 16 = 20, up to 340 + 4096 = 4436.
     */
    private static final Level[] TABLE = {
        new Level( 2,     0),
        new Level( 4,     4),
        new Level( 6,    20),
        new Level( 8,    84),
        new Level(12,   340),
        new Level(32,  4436),
    };

    private static final int LAST_INDEX = TABLE.length - 1;

    private final BitModel[] probs = newProbs(512);

    static BitModel[] newProbs(int size) {
        BitModel[] models = new BitModel[size];

        for (int i = 0; i < size; ++i) {
            models[i] = new BitModel();
        }

        return models;
    }

    private static int pushBit(int ctx, int bit) {
        return ctx << 1 | bit;
    }

    // Reads continuation bits until a 0 bit or the last table level.
    private static int decodeIndex(RangeDecoder rc, BitModel[] probs, int[] ctx, int depth) {
        // The last level needs no stop bit, so at most five continuation bits are read.
        if (depth == LAST_INDEX) {
            return LAST_INDEX;
        }

        int bit = rc.decodeBit(probs[ctx[0]]);
        ctx[0] = pushBit(ctx[0], bit);

        if (bit == 0) {
            return depth;
        }

        return decodeIndex(rc, probs, ctx, depth + 1);
    }

    /**
     * @return false if the value is out of range (with {@code out[0]} zeroed)
     *         or is a negative zero
     */
    public boolean decode(RangeDecoder rc, int[] out) {
        int[] ctx = { 1 };

        int sign = rc.decodeBit(probs[ctx[0]]);
        ctx[0] = pushBit(ctx[0], sign);

        int index = decodeIndex(rc, probs, ctx, 0);

        int decoded = 0;

        // Index 1, for example, reads 4 bits, so the value is 4..19.
        for (int remaining = TABLE[index].bitCount(); remaining > 0; --remaining) {
            int bit = rc.decodeBit(probs[ctx[0]]);
            ctx[0] = pushBit(ctx[0], bit);

            // Keeps the low nine bits with bit 8 forced on, so ctx stays in 256..511 and within
            // the 512 models.
            if (ctx[0] >= 256) {
                ctx[0] = ctx[0] & 0x1FF | 0x100;
            }

            decoded = pushBit(decoded, bit);
        }

        CheckedLength value = CheckedLength.of(TABLE[index].base());
        value.append(decoded);

        if (!value.isValid()) {
            out[0] = 0;
            return false;
        }

        int result = (int) value.value();

        // A sign bit of 1 negates any non-zero magnitude.
        if (sign == 1 && result > 0) {
            result = -result;
        }

        out[0] = result;
        // A set sign on a zero is rejected, though out[0] still holds 0.
        return !(sign == 1 && result == 0);
    }
}
