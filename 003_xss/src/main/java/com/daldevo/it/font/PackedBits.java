/*
 * Reads and writes fields inside records of five consecutive ints that start at a given offset in
 * a shared int array. Word 1 carries three flag bits, and words 3 and 4 store up to eight bytes or
 * four shorts. Callers own the array and must keep offset + 4 in bounds.
 */
package com.daldevo.it.font;

/**
 * Helpers for five-word int records. The low three bits of word 1 hold flags;
 * bytes and shorts are packed little-end first from word 3 onward.
 */
public final class PackedBits {

    // -- Type values

    public static final int MAX_TYPE = 5;
    /**
     * MAX_TYPE is one past the highest type value, which is the number of values from TYPE_NONE to
     * TYPE_FOUR.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;
    public static final int TYPE_THREE = 3;
    public static final int TYPE_FOUR = 4;

    // -- Flag bits

    public static final int FLAG_LOW = 1 << 0;
    public static final int FLAG_MID = 1 << 1;
    public static final int FLAG_HIGH = 1 << 2;
    /**
     * Equals FLAG_LOW | FLAG_MID | FLAG_HIGH.
     */
    public static final int FLAG_MASK = 0x7;

    // -- Constructors

    private PackedBits() {}

    // -- Flags

    public static int getFlags(int[] data, int offset) {
        // Bits above the low three of word 1 are ignored.
        return data[offset + 1] & FLAG_MASK;
    }

    // -- Record operations

    public static void copyRecord(int[] data, int offset, int[] target, int targetOffset) {
        target[targetOffset] = data[offset];
        target[targetOffset + 1] = data[offset + 1];
        target[targetOffset + 2] = data[offset + 2];
        target[targetOffset + 3] = data[offset + 3];
        target[targetOffset + 4] = data[offset + 4];
    }

    public static void clearRecord(int[] data, int offset) {
        data[offset] = 0;
        data[offset + 1] = 0;
        data[offset + 2] = 0;
        data[offset + 3] = 0;
        data[offset + 4] = 0;
    }

    // -- Accessors

    public static int getByte(int[] data, int offset, int index) {
        // Byte indices 0 to 7 stay inside the record; for example, index 5 reads word offset + 4
        // shifted right by 8. Index 8 and above run past word 4.
        return (data[offset + 3 + (index >>> 2)]
                >>> ((index & 3) << 3)) & 0xFF;
    }

    public static void setByte(int[] data, int offset, int index, int value) {
        int wordIndex = offset + 3 + (index >>> 2);
        int shift = (index & 3) << 3;
        // Clears the byte's 8 bits, then ORs in the low 8 bits of value; for example, 0x1FF stores
        // 0xFF.
        data[wordIndex] = (data[wordIndex] & ~(0xFF << shift)) |
                ((value & 0xFF) << shift);
    }

    public static int getSignedByte(int[] data, int offset, int index) {
        // The narrowing cast sign-extends, so a stored 0xFF reads as -1.
        return (byte) getByte(data, offset, index);
    }

    public static int getShort(int[] data, int offset, int index) {
        // Short indices 0 to 3 stay inside the record; for example, index 3 reads the high half of
        // word offset + 4.
        return (data[offset + 3 + (index >>> 1)]
                >>> ((index & 1) << 4)) & 0xFFFF;
    }

    public static void setShort(int[] data, int offset, int index, int value) {
        int wordIndex = offset + 3 + (index >>> 1);
        int shift = (index & 1) << 4;
        // Only the low 16 bits of value are kept, and the other half of the word is left
        // unchanged.
        data[wordIndex] = (data[wordIndex] & ~(0xFFFF << shift)) |
                ((value & 0xFFFF) << shift);
    }

    public static int getSignedShort(int[] data, int offset, int index) {
        // The cast sign-extends, so 0x8000 reads as -32768.
        return (short) getShort(data, offset, index);
    }
}
