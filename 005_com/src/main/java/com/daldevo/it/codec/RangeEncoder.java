/*
 * Encodes symbols into a growable byte buffer by narrowing the interval held in low and range.
 * Each encode call computes a subinterval and passes it to renormalize, which rescales range to 16
 * bits and flushes whole bytes, carrying into bytes already written. finish flushes the remaining
 * bits and returns the bytes.
 */
package com.daldevo.it.codec;

import java.util.Arrays;

/**
 * 多符号区间编码器。
 */
public final class RangeEncoder {
    public static final int RENORM_SHIFT = 6;
    public static final int MIN_SHIFT = 4;
    public static final int HALF_RANGE = 32768;

    private byte[] buffer;
    private int bufPos;
    private long low;
    private int range;
    private int bitCount;

    public RangeEncoder(int capacity) {
        this.buffer = new byte[Math.max(16, capacity)];
        this.reset();
    }

    public void reset() {
        this.bufPos = 0;
        this.low = 0;
        this.range = HALF_RANGE;
        this.bitCount = -9;
    }

    private static int bitLength(int value) {
        return 32 - Integer.numberOfLeadingZeros(value);
    }

    private void renormalize(long lo, int rng) {
        long newLow = lo;
        int cnt = this.bitCount;
        // shift brings the top bit of rng to bit 15; for rng 16380 the bit length is 14, so shift
        // is 2.
        int shift = 16 - bitLength(rng);
        cnt += shift;
        if (cnt >= 40) {
            // 累积的比特足够多时写出若干字节
            if (bufPos + 8 > buffer.length) {
                buffer = Arrays.copyOf(buffer, 2 * buffer.length + 8);
            }
            // For bitCount 38 and shift 2, cnt is 40, carry is 6 bytes, off is 14 and cnt ends at
            // -8; bit carry*8 of hi is the carry into earlier bytes.
            int carry = (cnt >> 3) + 1;
            int off = this.bitCount + (24 - (carry << 3));
            long hi = newLow >>> off;
            newLow &= (1L << off) - 1;
            long mask = 1L << (carry << 3);
            writeBytes(hi & (mask - 1), hi & mask, carry);
            cnt = off + shift - 24;
        }
        this.low = newLow << shift;
        this.range = rng << shift;
        this.bitCount = cnt;
    }

    private void writeBytes(long carryBytes, long zero, int carry) {
        // All 8 bytes are stored, but bufPos advances by carry only, so the surplus is overwritten
        // by the next write.
        long val = carryBytes << ((8 - carry) << 3);
        for (int i = 0; i < 8; i++) {
            buffer[bufPos + i] = (byte) (val >>> (56 - 8 * i));
        }
        if (zero != 0) {
            propagateCarry(bufPos - 1);
        }
        bufPos += carry;
    }

    private void propagateCarry(int idx) {
        int i = idx;
        while (true) {
            int v = (buffer[i] & 0xFF) + 1;
            buffer[i--] = (byte) v;
            if ((v >> 8) == 0) {
                break;
            }
        }
    }

    /**
     * 按累积概率区间编码一个符号。
     *
     * @param fl 区间上界对应的反向累积概率，首个符号为 HALF_RANGE
     * @param fh 区间下界对应的反向累积概率
     * @param nr 符号序号
     * @param n  符号总数
     */
    public void encodeSplit(int fl, int fh, int nr, int n) {
        long lo = low;
        int rng = range;
        int e1;
        if (fl < HALF_RANGE) {
            // a and b scale fl and fh by rng, each plus MIN_SHIFT per later symbol; when fl >= fh
            // the slice a - b is at least MIN_SHIFT and starts rng - a above low.
            int a = ((rng >>> 8) * (fl >>> 6) >>> 1) + MIN_SHIFT * (n - 1 - (nr - 1));
            int b = ((rng >>> 8) * (fh >>> 6) >>> 1) + MIN_SHIFT * (n - 1 - nr);
            lo += rng - a;
            e1 = a - b;
        } else {
            int b = ((rng >>> 8) * (fh >>> 6) >>> 1) + MIN_SHIFT * (n - 1 - nr);
            // The first symbol keeps low: with rng 32768, fh 16384, n 2 and nr 0, b is 16384 + 4
            // and the slice is 16380.
            e1 = rng - b;
        }
        renormalize(lo, e1);
    }

    /**
     * 二元符号编码。
     *
     * @param val  二元符号比特
     * @param prob 概率值
     */
    public void encodeBool(int val, int prob) {
        long lo = low;
        int rng = range;
        // A nonzero val takes the top part of the interval and zero keeps the rest; with rng 32768
        // and prob 16384, part is 16388.
        int part = ((rng >>> 8) * (prob >>> 6) >>> 1) + MIN_SHIFT;
        if (val != 0) {
            lo += rng - part;
        }
        renormalize(lo, val != 0 ? part : rng - part);
    }

    /**
     * 按累积分布表编码一个符号。
     */
    public void encodeSymbol(int symbol, int[] cdf, int off, int n) {
        int fl = symbol > 0 ? cdf[off + symbol - 1] : HALF_RANGE;
        encodeSplit(fl, cdf[off + symbol], symbol, n);
    }

    /**
     * 结束编码，返回生成的字节。
     */
    public byte[] finish() {
        long lo = low;
        int cnt = bitCount;
        int bitOffs = 10 + cnt;
        long mask = 16383L;
        // Rounds low up to a multiple of mask + 1 and sets that bit, then emits ceil(bitOffs / 8)
        // bytes of end.
        long end = (lo + mask) & ~mask | (mask + 1);
        int bytes = Math.max((bitOffs + 7) >> 3, 0);

        if (bufPos + bytes > buffer.length) {
            buffer = Arrays.copyOf(buffer, bufPos + bytes);
        }
        if (bitOffs > 0) {
            long m = (1L << (cnt + 16)) - 1;
            while (true) {
                int c = (int) (end >>> (cnt + 16)) & 0xFFFF;
                buffer[bufPos] = (byte) c;
                // Bit 8 of c is a carry out of this byte and is pushed into bytes already written.
                if ((c & 0x100) != 0) {
                    propagateCarry(bufPos - 1);
                }
                bufPos++;
                end &= m;
                bitOffs -= 8;
                cnt -= 8;
                m >>>= 8;
                if (bitOffs <= 0) {
                    break;
                }
            }
        }
        return Arrays.copyOf(buffer, bufPos);
    }

    /**
     * 当前已用的比特数。
     */
    public int bitsUsed() {
        return bitCount + 10 + bufPos * 8;
    }
}
