package com.daldevo.it.codec;

/**
 * One adaptive context of the {@link RangeDecoder}: its probability state, an index into
 * {@link #KINDS}, and its more probable value.
 */
public final class BitModel {

    /**
     * One probability state: the less probable symbol's share of the range, the states that follow
     * a more and a less probable symbol, and whether a less probable symbol swaps the values.
     */
    public record ModelKind(int step, int nextMps, int nextLps, boolean swap) { }

    /** The 47 probability states of the JBIG2 and JPEG 2000 arithmetic coder. */
    public static final ModelKind[] KINDS = {
        new ModelKind(0x5601, 1, 1, true), new ModelKind(0x3401, 2, 6, false),
        new ModelKind(0x1801, 3, 9, false), new ModelKind(0x0AC1, 4, 12, false),
        new ModelKind(0x0521, 5, 29, false), new ModelKind(0x0221, 38, 33, false),
        new ModelKind(0x5601, 7, 6, true), new ModelKind(0x5401, 8, 14, false),
        new ModelKind(0x4801, 9, 14, false), new ModelKind(0x3801, 10, 14, false),
        new ModelKind(0x3001, 11, 17, false), new ModelKind(0x2401, 12, 18, false),
        new ModelKind(0x1C01, 13, 20, false), new ModelKind(0x1601, 29, 21, false),
        new ModelKind(0x5601, 15, 14, true), new ModelKind(0x5401, 16, 14, false),
        new ModelKind(0x5101, 17, 15, false), new ModelKind(0x4801, 18, 16, false),
        new ModelKind(0x3801, 19, 17, false), new ModelKind(0x3401, 20, 18, false),
        new ModelKind(0x3001, 21, 19, false), new ModelKind(0x2801, 22, 19, false),
        new ModelKind(0x2401, 23, 20, false), new ModelKind(0x2201, 24, 21, false),
        new ModelKind(0x1C01, 25, 22, false), new ModelKind(0x1801, 26, 23, false),
        new ModelKind(0x1601, 27, 24, false), new ModelKind(0x1401, 28, 25, false),
        new ModelKind(0x1201, 29, 26, false), new ModelKind(0x1101, 30, 27, false),
        new ModelKind(0x0AC1, 31, 28, false), new ModelKind(0x09C1, 32, 29, false),
        new ModelKind(0x08A1, 33, 30, false), new ModelKind(0x0521, 34, 31, false),
        new ModelKind(0x0441, 35, 32, false), new ModelKind(0x02A1, 36, 33, false),
        new ModelKind(0x0221, 37, 34, false), new ModelKind(0x0141, 38, 35, false),
        new ModelKind(0x0111, 39, 36, false), new ModelKind(0x0085, 40, 37, false),
        new ModelKind(0x0049, 41, 38, false), new ModelKind(0x0025, 42, 39, false),
        new ModelKind(0x0015, 43, 40, false), new ModelKind(0x0009, 44, 41, false),
        new ModelKind(0x0005, 45, 42, false), new ModelKind(0x0001, 45, 43, false),
        new ModelKind(0x5601, 46, 46, false),
    };

    private int kind;
    private int mps;

    /** The current state's index into {@link #KINDS}. */
    public int kindIndex() {
        return kind;
    }

    /** The more probable value, with no change of state. */
    public int mpsValue() {
        return mps;
    }

    /** Returns the more probable value and moves to the state that follows it. */
    public int mpsValue(ModelKind model) {
        kind = model.nextMps();
        return mps;
    }

    /** Returns the less probable value and moves to the state that follows it. */
    public int lpsValue(ModelKind model) {
        int bit = 1 - mps;
        if (model.swap()) {
            mps = bit;
        }
        kind = model.nextLps();
        return bit;
    }
}
