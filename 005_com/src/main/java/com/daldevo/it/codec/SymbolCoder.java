package com.daldevo.it.codec;

/**
 * The AV1 encoder's symbol writer over {@link RangeEncoder}: adaptive CDF symbols as dav1d reads
 * them (the CDFs of {@link PartitionHelper#cdfs}, updated after each symbol), equiprobable bits,
 * and the Golomb, uniform and coefficient-range codes built on them.
 *
 * <p>A counting coder writes nothing and leaves the CDFs alone; it adds up the cost of what it is
 * given in {@link #bits}, as the costs below are: in 1/512 bit.
 */
final class SymbolCoder {

    /** The cost so far, in 1/512 bit (counting coders only). */
    long bits;

    private final RangeEncoder encoder;

    private SymbolCoder(RangeEncoder encoder) {
        this.encoder = encoder;
    }

    /** A coder that writes a tile. */
    static SymbolCoder create() {
        return new SymbolCoder(new RangeEncoder(4096));
    }

    /** A coder that only counts. */
    static SymbolCoder createCounting() {
        return new SymbolCoder(null);
    }

    /** The tile's bytes. */
    byte[] finish() {
        return encoder.finish();
    }

    /** Writes a bit with the binary CDF at {@code cdf[off]} and updates it. */
    void writeSymbol(int[] cdf, int off, int bit) {
        if (encoder == null) {
            bits += bitCost(cdf, off, bit);
            return;
        }
        encoder.encodeBool(bit, cdf[off]);
        int count = cdf[off + 1];
        int rate = 4 + (count >> 4);
        if (bit != 0) {
            cdf[off] += (32768 - cdf[off]) >> rate;
        } else {
            cdf[off] -= cdf[off] >> rate;
        }
        cdf[off + 1] = count + (count < 32 ? 1 : 0);
    }

    /** Writes {@code symbol} of {@code last + 1} with the CDF at {@code cdf[off]} and updates it. */
    void writeValue(int[] cdf, int off, int symbol, int last) {
        if (encoder == null) {
            bits += valueCost(cdf, off, symbol, last);
            return;
        }
        // The last symbol's upper bound is 0; the CDF keeps its counter in that slot.
        encoder.encodeSplit(symbol > 0 ? cdf[off + symbol - 1] : RangeEncoder.HALF_RANGE,
                symbol < last ? cdf[off + symbol] : 0, symbol, last + 1);
        int count = cdf[off + last];
        int rate = 4 + (count >> 4) + (last > 2 ? 1 : 0);
        for (int i = 0; i < last; i++) {
            if (i < symbol) {
                cdf[off + i] += (32768 - cdf[off + i]) >> rate;
            } else {
                cdf[off + i] -= cdf[off + i] >> rate;
            }
        }
        cdf[off + last] = count + (count < 32 ? 1 : 0);
    }

    /** Writes a coefficient magnitude of 3 to 15 as up to four 4-ary range symbols. */
    void writeCtxBits(int[] cdf, int off, int magnitude) {
        int rest = magnitude - 3;
        for (int i = 0; i < 4; i++) {
            int step = Math.min(rest, 3);
            writeValue(cdf, off, step, 3);
            rest -= step;
            if (step < 3) {
                return;
            }
        }
    }

    /** Writes {@code bit} when a 1 has the probability {@code prob} / 32768, with no CDF to update. */
    void encodeFlag(int bit, int prob) {
        if (encoder == null) {
            bits += flagCost(bit, prob);
        } else {
            encoder.encodeBool(bit, prob);
        }
    }

    /** Writes an equiprobable bit. */
    void encodeBit(int bit) {
        if (encoder == null) {
            bits += 512;
        } else {
            encoder.encodeBool(bit, 16384);
        }
    }

    /** Writes the {@code count} low bits of {@code value}, most significant first. */
    void writeBits(int value, int count) {
        for (int i = count - 1; i >= 0; i--) {
            encodeBit(value >> i & 1);
        }
    }

    /** Writes {@code value} (0 or more) as an Exp-Golomb code of equiprobable bits. */
    void writeEscape(int value) {
        int code = value + 1;
        int length = 31 - Integer.numberOfLeadingZeros(code);
        for (int i = 0; i < length; i++) {
            encodeBit(0);
        }
        encodeBit(1);
        writeBits(code, length);
    }

    /** Writes {@code value} below {@code n} with the quasi-uniform code. */
    void writeLiteral(int value, int n) {
        int length = 32 - Integer.numberOfLeadingZeros(n);
        int m = (1 << length) - n;
        if (value < m) {
            writeBits(value, length - 1);
        } else {
            writeBits(m + ((value - m) >> 1), length - 1);
            encodeBit((value - m) & 1);
        }
    }

    /** The cost of {@code bit} with the binary CDF at {@code cdf[off]}. */
    static int bitCost(int[] cdf, int off, int bit) {
        return flagCost(bit, cdf[off]);
    }

    /** The cost of {@code bit} when a 1 has the probability {@code prob} / 32768. */
    static int flagCost(int bit, int prob) {
        return RangeMath.probFromRate(bit != 0 ? prob : 32768 - prob);
    }

    /** The cost of {@code symbol} of {@code last + 1} with the CDF at {@code cdf[off]}. */
    static int valueCost(int[] cdf, int off, int symbol, int last) {
        int high = symbol > 0 ? cdf[off + symbol - 1] : 32768;
        int low = symbol < last ? cdf[off + symbol] : 0;
        return RangeMath.probFromRate(high - low);
    }
}
