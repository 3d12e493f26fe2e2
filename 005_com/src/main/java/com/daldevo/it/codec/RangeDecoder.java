/*
 * Decodes bits from a byte stream. The constructor loads the first bytes into code. Each decodeBit
 * subtracts the model's step from range, compares range with the top of code, and takes the bit
 * from the model. normalize then shifts range and code left, calling refill for a new byte
 * whenever bitsLeft reaches zero. finished turns true once the reader reports no more bytes.
 */
package com.daldevo.it.codec;

/**
 * A binary adaptive range decoder reading its bytes from a
 * {@link BitStreamReader}.
 */
public final class RangeDecoder {

    private static final int TOP = 1 << 15;

    private final BitStreamReader input;

    private int lastByte;
    private int code;
    private int range;
    private int bitsLeft;
    private boolean finished;

    public RangeDecoder(BitStreamReader input) {
        this.input = input;
        this.lastByte = input.currentByte();
        this.code = (lastByte ^ 0xFF) << 16;
        refill();
        this.code <<= 7;
        this.bitsLeft -= 7;
        this.range = TOP;
    }

    /** Decodes one bit against the given adaptive model. */
    public int decodeBit(BitModel prob) {
        Check.checkLt(prob.kindIndex(), BitModel.KINDS.length);
        BitModel.ModelKind model = BitModel.KINDS[prob.kindIndex()];
        range -= model.step();
        int bit;

        if ((code >>> 16) < range) {
            // While range still has its top bit set, no renormalization is needed, so this path
            // returns early through the no-argument mpsValue and skips normalize.
            if ((range & TOP) != 0) {
                return prob.mpsValue();
            }

            bit = range < model.step() ? prob.lpsValue(model) : prob.mpsValue(model);
        } else {
            // In the upper interval, code drops by the lower part and range shrinks to the step.
            // Whether the bit counts as most or least probable depends on whether the remaining
            // range fell below the step.
            code -= range << 16;
            bit = range < model.step() ? prob.mpsValue(model) : prob.lpsValue(model);
            range = model.step();
        }

        normalize();
        return bit;
    }

    public boolean isFinished() {
        return finished;
    }

    private void refill() {
        // After 0xFF, a following byte above 0x8F is left unread; otherwise it supplies only 7 bits.
        if (lastByte == 0xFF) {
            int next = input.nextByte();

            if (next > 0x8F) {
                bitsLeft = 8;
            } else {
                input.skipByte();
                lastByte = next;
                code += 0xFE00 - (lastByte << 9);
                bitsLeft = 7;
            }
        } else {
            input.skipByte();
            lastByte = input.currentByte();
            code += 0xFF00 - (lastByte << 8);
            bitsLeft = 8;
        }

        if (!input.hasMore()) {
            finished = true;
        }
    }

    private void normalize() {
        do {
            if (bitsLeft == 0) {
                refill();
            }

            // Doubling repeats until the TOP bit is set again. For example, a range of 0x2000 is
            // shifted twice to reach 0x8000.
            range <<= 1;
            code <<= 1;
            --bitsLeft;
        } while ((range & TOP) == 0);
    }
}
