package com.daldevo.it.codec;

import java.util.Arrays;

/**
 * The LZW decompressor for GIF image data, behind a pull API.
 *
 * <p>It keeps a 4096-entry table of prefix-linked strings above the colour-index codes and the clear and end codes.
 * Each code's string is traced back onto a stack and drained by {@link #popStack} into whatever output space the
 * caller gives, the stack's contents carrying across calls.
 *
 * <p>A code outside the table or the colour table, a bit-buffer overflow, or a code width above 12 is an error.
 */
public final class LzwDecoder {

    static final int MAX_CODE_BITS = 12;
    static final int TABLE_SIZE = 1 << MAX_CODE_BITS;

    /** The "no previous code" sentinel, the value of {@code prevCode} after a reset. */
    private static final int NO_CODE = 0xFFFF;

    /** The minimum code size; the code width after a reset is one more. */
    private final int minCodeSize;

    /** The current code width in bits. */
    private int codeBits;

    /** The number of colour-index codes, {@code 2 << colorBits}; a string's root must be below it. */
    private final int maxCode;

    /** The clear code, {@code 2^minCodeSize}. */
    private final int clearCode;

    /** The end-of-information code, one above the clear code. */
    private final int endCode;

    /** The next code to assign in the table. */
    private int nextCode;

    /** The first byte of the last expanded string. */
    private int lastByte;

    /** The expanded string, its last byte at the bottom; drained from the top. */
    private byte[] stack = new byte[0];

    /** The usable length of {@link #stack}, which may be below the array's length. */
    private int stackCapacity;

    /** The number of bytes on the stack not yet output. */
    private int stackSize;

    /** The previous code, or {@code NO_CODE} after a reset. */
    private int prevCode;

    private byte[] input = new byte[0];
    private int inputPos;
    private int inputRemaining;
    private int bitCount;
    /** The pending input bits, never wider than 32 bits. */
    private long bitBuffer;

    /** The table's entries: each code's prefix code and final byte. */
    private final int[] prefixTable = new int[TABLE_SIZE];
    private final int[] suffixTable = new int[TABLE_SIZE];

    /** The result of {@link #decode}. */
    public enum DecodeStatus {
        ERROR, SUCCESS, UNFINISHED, INSUFFICIENT_DEST_SIZE
    }

    private LzwDecoder(int lzwMinCode, int min) {
        minCodeSize = min;
        // Parsed as (1 << (lzwMinCode + 1)) & 0xFFFF, as + binds tighter than << and << tighter
        // than &: colour bits 7 give 256. create keeps lzwMinCode at 11 or below, so the mask
        // changes nothing.
        maxCode = 1 << lzwMinCode + 1 & 0xFFFF;
        // A minimum code size of 8 gives clear code 256 and end code 257.
        clearCode = 1 << min & 0xFFFF;
        endCode = ((1 << min) + 1) & 0xFFFF;
        reset();
    }

    /**
     * Creates a decoder.
     *
     * @param colorBits   the colour table's bit width, the table holding {@code 2 << colorBits} entries
     * @param minCodeSize the minimum code size, in [{@code colorBits + 1}, 12]
     * @return the decoder, or {@code null} when a parameter is out of range
     */
    public static LzwDecoder create(int colorBits, int minCodeSize) {
        // Masking to 0..255 turns a negative argument into a large one, which the range check then
        // rejects.
        int cb = colorBits & 0xFF, min = minCodeSize & 0xFF;
        // min >= cb + 1 keeps every colour-index code below the clear code, as maxCode <=
        // clearCode.
        return min <= MAX_CODE_BITS && min >= cb + 1 ? new LzwDecoder(cb, min) : null;
    }

    /**
     * Sets the input buffer of this decoder and its range.
     *
     * @param input  the compressed stream
     * @param offset the stream's starting position
     * @param len    the stream's length in bytes
     */
    public void setInput(byte[] input, int offset, int len) {
        // The array is held, not copied; decode reads it in place.
        this.input = input;
        inputPos = offset;
        inputRemaining = len;
    }

    /**
     * Sets the input buffer of this decoder.
     *
     * @see #setInput(byte[], int, int)
     */
    public void setInput(byte[] buffer) {
        this.setInput(buffer, 0, buffer.length);
    }

    /**
     * Decodes codes from the input into {@code buffer} from {@code offset}, writing at most {@code len[0]} bytes. A
     * string that does not fit stays on the stack for the next call.
     *
     * @param buffer the output
     * @param offset the position to start writing in the buffer
     * @param len    {@code len[0]}: on entry the space available, on a {@code SUCCESS} or {@code UNFINISHED} return
     *               the number of bytes written
     * @return {@code SUCCESS} at the end code, {@code UNFINISHED} when the input runs out,
     *         {@code INSUFFICIENT_DEST_SIZE} when the output is full, {@code ERROR} on a malformed stream or a
     *         {@code null} argument
     */
    public DecodeStatus decode(byte[] buffer, int offset, int[] len) {

        if (buffer == null || len == null) {
            return DecodeStatus.ERROR;
        } else if (inputRemaining == 0 && stackSize == 0 && bitCount < codeBits) {
            len[0] = 0;
            return DecodeStatus.UNFINISHED;
        }
        long n = len[0] & 0xFFFF_FFFFL;
        if (n == 0) {
            return DecodeStatus.INSUFFICIENT_DEST_SIZE;
        }

        long out = 0;
        int o = offset;

        // copy any bytes of a previous string left on the stack first
        if (stackSize != 0) {
            int i = popStack(buffer, o, (int) n);
            // The leftover still did not fit; the rest waits for the next call.
            if (stackSize != 0) {
                return DecodeStatus.INSUFFICIENT_DEST_SIZE;
            }
            o+= i; out += i;
        }

        // The loop also runs when out equals n, so a clear or end code right after the last byte
        // is still read; a further data code then returns INSUFFICIENT_DEST_SIZE with its string
        // held on the stack.
        while (out <= n) {
            // The input is used up and the buffered bits make no whole code, which ends in
            // UNFINISHED below.
            if (inputRemaining == 0 && bitCount < codeBits) {
                break;
            }

            if (codeBits > MAX_CODE_BITS) {
                return DecodeStatus.ERROR;
            }

            // take the next input byte; the bit buffer must stay within 32 bits
            if (inputRemaining != 0) {
                if (bitCount > 31) {
                    return DecodeStatus.ERROR;
                }
                long bits = (long) (input[inputPos] & 0xFF) << bitCount | bitBuffer;
                if (bits > 0xFFFF_FFFFL) {
                    return DecodeStatus.ERROR;
                }
                bitBuffer = bits;
                inputPos++;

                inputRemaining -= 1;

                bitCount += Byte.SIZE;
            }

            // take as many codes as the buffered bits hold
            while (bitCount >= codeBits) {
                // Only the low codeBits bits form the code: width 9 takes bits 0..8, and the rest
                // stay buffered.
                int clear, end, code = (int) (bitBuffer & 0xFFFF) & ((1 << codeBits) - 1);
                bitBuffer >>>= codeBits;
                bitCount -= codeBits;

                clear = clearCode;
                if (code == clear) {
                    // The clear code writes nothing and leaves no previous code for the next one.
                    reset();
                    continue;
                }

                end = endCode;
                if (code == end) {
                    // Any input after the end code is left unread.
                    len[0] = (int) out;
                    return DecodeStatus.SUCCESS;
                }

                // The first code after a reset adds no entry, as there is no previous string.
                if (prevCode != NO_CODE) {
                    if (nextCode < TABLE_SIZE) {
                        if (code == nextCode) {
                            // the next free code is the previous string followed by its own first byte
                            addEntry(prevCode, lastByte);
                            // The entry is added before expansion so the new code resolves; after
                            // the string ab it expands to aba.
                            if (!expandCode(code)) {
                                return DecodeStatus.ERROR;
                            }
                        } else if (code <= nextCode) {
                            if (!expandCode(code)) {
                                return DecodeStatus.ERROR;
                            } else {
                                // the new entry is the previous string followed by this string's first byte
                                int first = stack[stackSize - 1] & 0xFF;
                                addEntry(prevCode, first);
                            }

                        } else {
                            return DecodeStatus.ERROR;
                        }
                    } else if (!expandCode(code)) {
                        // a full table takes no new entries until the next clear code
                        return DecodeStatus.ERROR;
                    }
                } else if (!expandCode(code)) {
                    return DecodeStatus.ERROR;

                }
                // Set before draining, so a string cut short by the output still counts as the
                // previous code on the next call.
                prevCode = code;

                // The stack's top holds the string's first byte, so popping writes the string in
                // order.
                int i = popStack(buffer, o, (int) (n - out));
                if (stackSize != 0) {
                    return DecodeStatus.INSUFFICIENT_DEST_SIZE;
                }
                o+= i; out += i;
            }
        }

        if (inputRemaining != 0) {
            return DecodeStatus.ERROR;
        }
        // The input ran out before an end code; the count written so far is reported.
        len[0] = (int) out;
        return DecodeStatus.UNFINISHED;
    }

    /**
     * Resets this decoder to its starting state with {@code minCodeSize + 1} bits.
     */
    private void reset() {
        codeBits = this.minCodeSize + 1;
        // The first free code is clearCode + 2, past the clear and end codes.
        nextCode = endCode + 1;
        prevCode = NO_CODE;
        Arrays.fill(prefixTable, 0);
        Arrays.fill(suffixTable, 0);
        // Each code below the clear code stands for the single byte of its own value.
        for (int i = 0; i < clearCode; i++) {
            suffixTable[i] = i & 0xFF;
        }
        // nextCode - clearCode + 1 exceeds the longest string the table can hold, since each entry
        // added after a reset is at most one byte longer than any before it.
        ensureStackCapacity(nextCode - clearCode + 1);
        stackSize = 0;
    }

    /**
     * Defines a new table entry {@code prefix + next}, widening the code width when the next code needs it.
     *
     * @param prefix the entry's prefix code
     * @param next   the entry's final byte
     */
    private void addEntry(int prefix, int next) {
        // A full table ignores new entries until the next clear code.
        if (nextCode == TABLE_SIZE) {
            return;
        }
        prefixTable[nextCode] = prefix;
        suffixTable[nextCode] = next & 0xFF;
        nextCode += 1;
        // The width grows once the next code needs one more bit: at width 9, nextCode reaching 512
        // makes it 10. nextCode reaching 4096 does not widen, so it stays at 12.
        if (nextCode < TABLE_SIZE && (nextCode >> codeBits) != 0) {
            codeBits += 1;
        }
    }

    /**
     * Expands a code's string onto the {@link #stack}, last byte first, and sets {@link #lastByte} to its first byte.
     *
     * @param code the code to expand
     * @return {@code false} if the chain loops, overflows the stack or ends outside the colour table
     */
    private boolean expandCode(int code) {
        ensureStackCapacity(nextCode - clearCode + 1);
        stackSize = 0;

        while (code >= clearCode && code < nextCode) {

            // A code that is its own prefix would loop forever.
            if (code == prefixTable[code]) {
                return false;
            }
            // Longer cycles hit the stack bound, which a valid string never reaches.
            if (stackSize >= stackCapacity) {
                return false;
            }
            stack[stackSize++] = (byte) suffixTable[code];
            code = prefixTable[code];
        }
        // The chain must end at a colour index: with a 16-colour table, codes from 16 up to the
        // clear code are rejected.
        if (code >= maxCode) {
            return false;
        }
        stack[stackSize++] = (byte) code;
        lastByte = code & 0xFF;
        return true;
    }

    /**
     * Moves up to {@code n} bytes from the top of the stack to {@code buffer} at {@code position}, returning how many.
     */
    private int popStack(byte[] buffer, int position, int n) {
        if (n == 0) {
            return 0;
        }
        int i = Math.min(n, stackSize);
        // Copies from the top down: with stack [c, b, a] and n = 2, a and b are written and c
        // stays.
        for (int pos = position, start = stackSize - 1, end = start - i; start > end; start--, pos++) {
            buffer[pos] = stack[start];
        }
        stackSize -= i;
        return i;
    }

    private void ensureStackCapacity(int capacity) {
        if (capacity > stack.length) {
            stack = Arrays.copyOf(stack, capacity);
        }
        // The array only grows, while the usable length follows the latest request.
        stackCapacity = capacity;
    }

    /**
     * Reads up to {@code len} bytes of the last expanded string into {@code buffer}, and returns the number of bytes
     * written.
     *
     * @param buffer the array to copy to
     * @param off    the offset in array where the data starts
     * @param len    the maximum amount of bytes to read
     * @return the number of bytes written
     */
    int readOutput(byte[] buffer, int off, int len) {
        return popStack(buffer, off, len);
    }

    /**
     * Replaces the stack with a copy of {@code bytes}.
     *
     * @param bytes the stack contents
     */
    void loadState(byte[] bytes) {
        // The loaded length becomes the usable capacity; the stack size is set separately with
        // setStackSize.
        stack = bytes.clone();
        stackCapacity = bytes.length;
    }

    /**
     * Returns a copy of the stack's usable length.
     */
    byte[] saveState() {
        // Bytes beyond the usable length are left out.
        return Arrays.copyOf(stack, stackCapacity);
    }

    /**
     * Returns the stack size.
     */
    int getStackSize() {
        return stackSize;
    }

    /**
     * Sets the stack size.
     */
    void setStackSize(int size) {
        stackSize = size;
    }

}
