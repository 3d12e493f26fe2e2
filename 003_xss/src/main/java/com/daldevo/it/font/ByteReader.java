/*
 * Decodes and encodes big- and little-endian integers, fixed-point numbers, floats and a
 * prefix-coded varint in raw byte arrays. It builds on these to locate and bounds-check offsets,
 * counted arrays, search headers, sentinel-terminated record tables, offset-indexed subtables and
 * run-length encoded value streams. The read methods take a byte array and an absolute offset and
 * check no bounds, so a read past the array end throws. The can, validate and is methods take a
 * FontBuffer, confirm the bytes exist through its range checks, and can then pass each element's
 * absolute position to a ValueSanitizer. A lookup that fails returns whatever
 * ReaderDefaults.defaultValue gives for the caller's reference instead of an offset.
 */
package com.daldevo.it.font;

public final class ByteReader {

    /**
     * Returned by addChecked when base plus offset leaves the non-negative int range, so callers
     * get a negative position rather than a wrapped one.
     */
    public static final int NEGATIVE_SENTINEL = 0x8000_0001; // large negative number
    public static final int MINUS_ONE = -1;

    public static final int ZERO = 0;
    public static final int ONE = 1;
    public static final int TWO = 2;
    public static final int EIGHT = 8;
    /**
     * Value that every compared 16-bit word of a final record must hold for that record to count
     * as a terminating sentinel.
     */
    public static final int MAX_UINT16 = 0xFFFF;
    public static final int INVALID_OFFSET = -1;
    /**
     * Size of the header before the records of sentinel-terminated tables: record size at +0,
     * record count at +2, records from +10.
     */
    public static final int HEADER_SIZE = 10;

    private ByteReader() {
        // Utility class, prevent instantiation
    }

    /**
     * Read UInt8 from byte array.
     */
    public static int readUint8(byte[] data, int offset) {
        // Masking with 0xFF undoes Java's sign extension, so byte 0xFF yields 255 rather than -1.
        return data[offset] & 0xFF;
    }

    public static int readInt8(byte[] data, int offset) {
        // The byte is returned sign-extended, so 0xFF yields -1.
        return data[offset];
    }

    public static int readUint16(byte[] data, int offset) {
        // Big-endian, so the first byte is the high byte: bytes 0x01 0x2C give 300, and the result
        // always lies in 0..65535.
        return (data[offset] & 0xFF) << 8 | (data[offset + 1] & 0xFF);
    }

    public static int readInt16(byte[] data, int offset) {
        // The cast to short sign-extends bit 15, so bytes 0xFF 0xFE give -2 instead of 65534.
        return (short) ((data[offset] & 0xFF) << 8 | (data[offset + 1] & 0xFF));
    }

    public static int readUint24(byte[] data, int offset) {
        // Three big-endian bytes give 0..0xFFFFFF with no sign extension.
        return (data[offset] & 0xFF) << 16 | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF);
    }

    public static int readInt32(byte[] data, int offset) {
        // Big-endian 32-bit read. A set top bit makes the int negative, so callers that need an
        // unsigned value mask it with 0xFFFFFFFFL.
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16
                | (data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF);
    }

    public static int readFixed32(byte[] data, int offset) {
        // The 16.16 value comes back as its raw 32-bit pattern; readFixed16Dot16 does the
        // conversion to float.
        return readInt32(data, offset);
    }

    public static long readInt64(byte[] data, int offset) {
        // The low word is masked to unsigned before the OR. Without the mask, a low word with its
        // top bit set would sign-extend and fill the high 32 bits with ones.
        return (long) readInt32(data, offset) << 32 | (readInt32(data, offset + 4) & 0xFFFFFFFFL);
    }

    public static long readInt64Value(byte[] data, int offset) {
        return readInt64(data, offset);
    }

    public static int readUint16Le(byte[] data, int offset) {
        // Little-endian, so bytes 0x2C 0x01 give 300.
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    public static int readInt16Le(byte[] data, int offset) {
        // Narrowing to short sign-extends, as in readInt16.
        return (short) readUint16Le(data, offset);
    }

    public static int readInt32Le(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8) |
               ((data[offset + 2] & 0xFF) << 16) | ((data[offset + 3] & 0xFF) << 24);
    }

    public static int readFixed32Le(byte[] data, int offset) {
        return readInt32Le(data, offset);
    }

    public static long readInt64Le(byte[] data, int offset) {
        // Same masking as readInt64, applied to the first word because little-endian order puts
        // the low word first.
        return (long) readInt32Le(data, offset) & 0xFFFFFFFFL |
                ((long) readInt32Le(data, offset + 4) << 32);
    }

    public static long readFixed64Le(byte[] data, int offset) {
        return readInt64Le(data, offset);
    }

    public static float readFloat32(byte[] data, int offset) {
        // Reinterprets the 32 bits as an IEEE 754 single; no numeric conversion takes place.
        return Float.intBitsToFloat(readInt32(data, offset));
    }

    public static double readFloat64(byte[] data, int offset) {
        return Double.longBitsToDouble(readInt64(data, offset));
    }

    public static float readFloat32Le(byte[] data, int offset) {
        return Float.intBitsToFloat(readInt32Le(data, offset));
    }

    public static double readFloat64Le(byte[] data, int offset) {
        return Double.longBitsToDouble(readInt64Le(data, offset));
    }

    /**
     * Only the low 8 bits of value are stored; higher bits are dropped without notice.
     */
    public static void writeUint8(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
    }

    public static void writeUint16(byte[] data, int offset, int value) {
        // Stores the low 16 bits with the high byte first, so value 0x12345 writes 0x23 0x45.
        data[offset] = (byte) (value >>> 8);
        data[offset + 1] = (byte) value;
    }

    public static void writeUint24(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >>> 16);
        data[offset + 1] = (byte) (value >>> 8);
        data[offset + 2] = (byte) value;
    }

    public static void writeUint32(byte[] data, int offset, int value) {
        // Negative ints are accepted and written as their two's-complement bytes.
        data[offset] = (byte) (value >>> 24);
        data[offset + 1] = (byte) (value >>> 16);
        data[offset + 2] = (byte) (value >>> 8);
        data[offset + 3] = (byte) value;
    }

    // Unsigned integer operations

    public static int compareUnsigned(int a, int b) {
        return Integer.compareUnsigned(b, a) > 0 ? 1 : (Integer.compareUnsigned(b, a) < 0 ? -1 : 0);
    }

    public static int compareSigned(int a, int b) {
        return (b > a ? 1 : 0) - (b < a ? 1 : 0);
    }

    /**
     * Thin delegates to FontBuffer, so table code can check ranges through this class.
     */
    public static boolean canReadRange(FontBuffer fb, int offset, int length) {
        return fb.canRead(offset, length);
    }

    /**
     * Variable-length integer support.
     * Determines encoded byte length based on leading byte prefix.
     */
    public static int encodedLengthAt(byte[] data, int offset) {
        // The high bits of the first byte give the total length: 0xxxxxxx is one byte, 10xxxxxx
        // two, 110xxxxx three, 1110xxxx four and 1111xxxx five.
        int firstByte = data[offset] & 0xFF;
        if (firstByte < 0x80) return 1;
        if (firstByte < 0xC0) return 2;
        if (firstByte < 0xE0) return 3;
        return firstByte < 0xF0 ? 4 : 5;
    }

    public static int encodedLengthOf(int value) {
        // Picks the shortest form whose payload bits hold the value, 7, 14, 21 and 28 bits for one
        // to four bytes. Comparing unsigned sends negative ints to the five-byte form.
        if (Integer.compareUnsigned(value, 0x80) < 0) return 1;
        if (Integer.compareUnsigned(value, 0x4000) < 0) return 2;
        if (Integer.compareUnsigned(value, 0x200000) < 0) return 3;
        return Integer.compareUnsigned(value, 0x10000000) < 0 ? 4 : 5;
    }

    public static boolean hasValidVarint(FontBuffer fb, int offset) {
        // First confirms the prefix byte itself is in range, because encodedLengthAt must read it,
        // then checks the full encoded length.
        return fb.inRange(offset, 1) && fb.inRange(offset, encodedLengthAt(fb.data, offset));
    }

    public static int readVarint(byte[] data, int offset) {
        // Payload bits come from the first byte with its prefix stripped, then from the remaining
        // bytes in big-endian order: bytes 0x81 0x02 give (1 << 8) | 2 = 258. The five-byte form
        // ignores the first byte's low bits and takes a full 32-bit value from the next four
        // bytes.
        int firstByte = readUint8(data, offset);
        if (firstByte < 0x80) return firstByte;
        if (firstByte < 0xC0) return ((firstByte & 0x3F) << 8) | readUint8(data, offset + 1);
        if (firstByte < 0xE0) return ((firstByte & 0x1F) << 16) | (readUint8(data, offset + 1) << 8) | readUint8(data, offset + 2);
        return firstByte < 0xF0 ? ((firstByte & 0x0F) << 24) | (readUint8(data, offset + 1) << 16) 
                               | (readUint8(data, offset + 2) << 8) | readUint8(data, offset + 3)
                                : (readUint8(data, offset + 1) << 24) | (readUint8(data, offset + 2) << 16) 
                               | (readUint8(data, offset + 3) << 8) | readUint8(data, offset + 4);
    }

    // Fixed-point operations

    public static float fixedToFloat(int value, int fracBits, float bias) {
        // Divides by 2^fracBits by multiplying with the reciprocal; raw 0x6000 with 14 fraction
        // bits gives 24576 / 16384 = 1.5.
        return (value + bias) * (1.0f / (1 << fracBits));
    }

    public static float readFixed2Dot14(byte[] data, int offset) {
        // The raw value is read signed so negative numbers work: 0xC000 gives -16384 / 16384 =
        // -1.0.
        return fixedToFloat(readInt16(data, offset), 14, 0.0f);
    }

    public static float readFixed4Dot12(byte[] data, int offset) {
        return fixedToFloat(readInt16(data, offset), 12, 0.0f);
    }

    public static float readFixed6Dot10(byte[] data, int offset) {
        return fixedToFloat(readInt16(data, offset), 10, 0.0f);
    }

    public static float readFixed16Dot16(byte[] data, int offset) {
        // All 32 bits are used as a signed value, so 0x00018000 gives 98304 / 65536 = 1.5.
        // Precision is limited by float's 24-bit mantissa.
        return fixedToFloat(readFixed32(data, offset), 16, 0.0f);
    }

    public static boolean canReadInt64(FontBuffer fb, int offset) {
        return fb.canRead(offset, 8);
    }

    public static int readVersion32(byte[] data, int offset) {
        // Major version goes in the high 16 bits and minor in the low 16. The result equals the
        // big-endian 32-bit word, so bytes 00 01 00 00 read as 65536.
        return (readUint16(data, offset) << 16) + readUint16(data, offset + 2);
    }

    public static int readVersion16(byte[] data, int offset) {
        // Same layout for a two-byte version: major byte high, minor byte low.
        return (readUint8(data, offset) << 8) + readUint8(data, offset + 1);
    }

    public static boolean canReadInt32(FontBuffer fb, int offset) {
        return fb.canRead(offset, 4);
    }

    public static boolean canReadInt16(FontBuffer fb, int offset) {
        return fb.canRead(offset, 2);
    }

    /** TrueType checksum: sum all uint32BE values. */
    public static int calculateChecksum(byte[] data, int offset, int length) {
        // Sums big-endian 32-bit words and lets int overflow wrap, which gives the total mod 2^32.
        int sum = 0;
        // Rounds length down to whole words, so a trailing 1 to 3 bytes are not summed; length 10
        // sums two words covering bytes 0..7.
        int end = offset + (length >>> 2) * 4; // align to 4-byte boundary
        for (int i = offset; i < end; i += 4) {
            sum += readInt32(data, i);
        }
        return sum;
    }

    // Offset operations

    public static int addChecked(int max, long value) {
        // The sum is done in long so it can't wrap. Base 100 and offset 20 give 120; a sum above
        // Integer.MAX_VALUE or a negative base yields NEGATIVE_SENTINEL.
        value += max;
        return (value > Integer.MAX_VALUE || value < 0 || max < 0)
               ? NEGATIVE_SENTINEL
               : (int) value;
    }

    public static long readUnsignedSized(byte[] data, int offset, int entrySize) {
        // Reads 2-, 3- or 4-byte unsigned fields. Any other size falls to the 4-byte case, which
        // is masked so a set top bit stays positive.
        return switch (entrySize) {
            case 2 -> readUint16(data, offset);
            case 3 -> readUint24(data, offset);
            default -> readInt32(data, offset) & 0xFFFFFFFFL;
        };
    }

    // Offset family builder

    public static int readOffset(byte[] data, int base, int offpos, int entrySize, boolean skipZero, int defaultRef) {
        // With skipZero set, a zero field means there is no target and maps to the default for
        // defaultRef. Otherwise the field is added to base through addChecked, so a zero offset
        // yields base itself.
        long value = readUnsignedSized(data, offpos, entrySize);
        return (skipZero && value == 0) ? ReaderDefaults.defaultValue(data, defaultRef) : addChecked(base, value);
    }

    /**
     * These short forms fix the field width at 2, 3 or 4 bytes and choose whether zero counts as
     * absent; the Unchecked variants add even a zero offset to base.
     */
    public static int readOffsetShort(byte[] data, int base, int offpos) {
        return readOffset(data, base, offpos, 2, true, 0x100);
    }

    public static int readOffsetWithDefault(byte[] data, int base, int offpos, int defaultRef) {
        return readOffset(data, base, offpos, 2, true, defaultRef);
    }

    public static int readOffset24(byte[] data, int base, int offpos) {
        return readOffset(data, base, offpos, 3, true, 0x100);
    }

    public static int readOffset32(byte[] data, int base, int offpos) {
        return readOffset(data, base, offpos, 4, true, 0x100);
    }

    public static int readOffset32WithDefault(byte[] data, int base, int offpos, int defaultRef) {
        return readOffset(data, base, offpos, 4, true, defaultRef);
    }

    public static int readOffset16Unchecked(byte[] data, int base, int offpos) {
        return readOffset(data, base, offpos, 2, false, 0x100);
    }

    public static int readOffset24Unchecked(byte[] data, int base, int offpos) {
        return readOffset(data, base, offpos, 3, false, 0x100);
    }

    public static int readOffset32Unchecked(byte[] data, int base, int offpos) {
        return readOffset(data, base, offpos, 4, false, 0x100);
    }

    public static int readSizedInt(byte[] data, int offset, int entrySize) {
        // Unlike readUnsignedSized, this accepts 1-byte fields and returns the 4-byte case as a
        // plain int. A count above Integer.MAX_VALUE therefore comes back negative, which is why
        // callers compare counts with Integer.compareUnsigned.
        return switch(entrySize) {
            case 1 -> readUint8(data, offset);
            case 2 -> readUint16(data, offset);
            case 3 -> readUint24(data, offset);
            default -> readInt32(data, offset);
        };
    }

    public static boolean isZeroOffset(byte[] data, int offpos, int entrySize, boolean skipZero) {
        // True only when zero skipping is on and the field is zero.
        return skipZero && readUnsignedSized(data, offpos, entrySize) == 0;
    }

    // Sanitize operations

    public static boolean isOffsetInRange(FontBuffer fb, int offpos, int entrySize, int base) {
        // Confirms the offset field itself is readable; the target it points to is checked by the
        // sanitizer in validateOffset.
        return fb.canRead(offpos, entrySize) && (base + readUnsignedSized(fb.data, offpos, entrySize) >= base);
    }

    public static boolean validateOffset(FontBuffer fb, int offpos, int entrySize, int base, boolean skipZero, FontBuffer.ValueSanitizer sanitizer) {
        if (!isOffsetInRange(fb, offpos, entrySize, base)) return false;
        long value = readUnsignedSized(fb.data, offpos, entrySize);
        // With skipZero set, a zero offset passes without calling the sanitizer. Otherwise the
        // sanitizer gets the absolute target, so it must not be null on this path.
        return (skipZero && value == 0) || sanitizer.sanitize(fb, addChecked(base, value));
    }

    public static boolean validateArray(FontBuffer fb, int array, int count, int recSize, FontBuffer.ValueSanitizer sanitizer) {
        // The whole count * recSize block is range-checked before any element is visited, so the
        // sanitizer only ever sees in-range starts.
        if (!isArrayRange(fb, array, count, recSize)) return false;
        if (sanitizer == null) return true;
        // The unsigned loop compare treats a count above Integer.MAX_VALUE, read from a 4-byte
        // field, as large rather than negative.
        for (int i = 0; Integer.compareUnsigned(i, count) < 0; i++) {
            if (!sanitizer.sanitize(fb, array + i * recSize)) return false;
        }
        return true;
    }

    public static int arrayElementOffset(int base, int index, int recSize) {
        return base + index * recSize;
    }

    public static long widenOffset(int offset, int wordSize) {
        // The offset is masked to its unsigned value before scaling by wordSize, so a negative int
        // counts as a large offset.
        return IntOps.scaleUnsigned((long) offset & 0xFFFFFFFFL, wordSize);
    }

    public static boolean isArrayRange(FontBuffer fb, int offset, int count, int recSize) {
        return fb.canReadArray(offset, count, recSize);
    }

    public static int readArrayOffset(byte[] data, int base, int index, int recSize, boolean skipZero, int defaultRef) {
        // The entry position is computed in long with the index taken as unsigned, so base 10,
        // index 3 and recSize 4 give 22. A result beyond int range returns the default instead of
        // reading.
        long adjusted = (long) base + ((long) index & 0xFFFFFFFFL) * recSize;
        if (adjusted > Integer.MAX_VALUE) return ReaderDefaults.defaultValue(data, defaultRef);
        // The offset read from that entry is relative to base, not to the entry's own position.
        return readOffset(data, base, (int) adjusted, recSize, skipZero, defaultRef);
    }

    public static boolean validateArrayOffsets(FontBuffer fb, int array, int count, int recSize, boolean skipZero, FontBuffer.ValueSanitizer sanitizer) {
        if (!isArrayRange(fb, array, count, recSize)) return false;
        for (int i = 0; Integer.compareUnsigned(i, count) < 0; i++) {
            int entryOffset = array + i * recSize;
            // Offsets in this array are resolved against the array start itself.
            if (!validateOffset(fb, entryOffset, recSize, array, skipZero, sanitizer)) return false;
        }
        return true;
    }

    // Indexed offsets

    public static int readIndexedOffset(byte[] data, int base, int countSize, int recSize, int entry, int defaultRef) {
        // entry is compared unsigned, so a negative index counts as huge and is rejected along
        // with any index at or past count.
        if (Integer.compareUnsigned(entry, readSizedInt(data, base, countSize)) >= 0) {
            return ReaderDefaults.defaultValue(data, defaultRef);
        }
        // Elements start right after the count field: countSize 2, recSize 4 and entry 3 give base
        // + 2 + 12 = base + 14.
        return base + countSize + entry * recSize;
    }

    public static long widenSizedCount(byte[] data, int offset, int intSize, int recSize) {
        return IntOps.scaleUnsignedBy(readSizedInt(data, offset, intSize) & 0xFFFFFFFFL, recSize, intSize);
    }

    public static boolean isCountedArrayRange(FontBuffer fb, int offset, int intSize, int recSize) {
        // The count is read only after its own bytes are confirmed readable, and the array starts
        // right after the count field.
        return fb.canRead(offset, intSize) &&
                fb.canReadArrayOf(offset + intSize, readSizedInt(fb.data, offset, intSize), intSize, recSize);
    }

    public static boolean validateCountedArray(FontBuffer fb, int offset, int intSize, int recSize, FontBuffer.ValueSanitizer sanitizer) {
        if (!isCountedArrayRange(fb, offset, intSize, recSize)) return false;
        if (sanitizer == null) return true;
        int count = readSizedInt(fb.data, offset, intSize);
        int array  = offset + intSize;
        for (int i = 0; Integer.compareUnsigned(i, count) < 0; i++) {
            if (!sanitizer.sanitize(fb, array + i * recSize)) return false;
        }
        return true;
    }

    public static boolean validateCountedArrayOffsets(FontBuffer fb, int offset, int intSize, int recSize, int base, boolean skipZero, FontBuffer.ValueSanitizer sanitizer) {
        if (!isCountedArrayRange(fb, offset, intSize, recSize)) return false;
        int count = readSizedInt(fb.data, offset, intSize);
        int array  = offset + intSize;
        for (int i = 0; Integer.compareUnsigned(i, count) < 0; i++) {
            int entryOffset = array + i * recSize;
            // Unlike validateArrayOffsets, these offsets resolve against the caller's base rather
            // than the array start.
            if (!validateOffset(fb, entryOffset, recSize, base, skipZero, sanitizer)) return false;
        }
        return true;
    }

    public static int readIndexedSubtableOffset(byte[] data, int base, int recSize, int subtable, int defaultRef) {
        // The count is always a 2-byte field, and each record is recSize bytes holding a
        // recSize-wide offset relative to base.
        if (Integer.compareUnsigned(subtable, readUint16(data, base)) >= 0) {
            return ReaderDefaults.defaultValue(data, defaultRef);
        }
        // Zero offsets count as absent and give the default.
        return readOffset(data, base, base + 2 + subtable * recSize, recSize, true, defaultRef);
    }

    public static boolean validateIndexedTable(FontBuffer fb, int table, int recSize, FontBuffer.ValueSanitizer sanitizer) {
        // Expects a 2-byte count at table, followed by offsets relative to table itself, with zero
        // offsets skipped.
        return validateCountedArrayOffsets(fb, table, 2, recSize, table, true, sanitizer);
    }

    // Search operations

    public static boolean searchIndex(int count, IntOps.GlyphComparator cmp, int[] index, int probe, int forwardOffset) {
        // Linear scan that stops at the first entry the comparator reports as equal and stores its
        // index.
        int i = 0;
        while (Integer.compareUnsigned(i, count) < 0) {
            if (cmp.compare(i) == 0) {
                if (index != null) index[0] = i;
                return true;
            }
            i++;
        }
        if (index != null) {
            // On a miss, probe chooses what index receives: 1 stores forwardOffset, 2 stores
            // count, and any other value leaves it unchanged.
            switch (probe) {
                case 1 -> index[0] = forwardOffset;
                case 2 -> index[0] = count;
            }
        }
        return false;
    }

    public static boolean binarySearchIndex(int count, IntOps.GlyphComparator cmp, int[] index, int probe, int forwardOffset) {
        int[] result = new int[1];
        // IntOps.search reports the match position through its one-element array.
        if (com.daldevo.it.font.IntOps.search(result, count, cmp)) {
            if (index != null) index[0] = result[0];
            return true;
        }
        if (index != null) {
            // Same probe rules as searchIndex, except that probe 2 stores whatever position search
            // left in its result slot.
            switch (probe) {
                case 1 -> index[0] = forwardOffset;
                case 2 -> index[0] = result[0];
            }
        }
        return false;
    }

    public static int binarySearchOffset(byte[] data, int base, int intSize, int recSize, IntOps.GlyphComparator cmp, int defaultRef) {
        int[] result = new int[1];
        if (com.daldevo.it.font.IntOps.search(result, readSizedInt(data, base, intSize), cmp)) {
            // A hit is turned from an index into the record's absolute position past the count
            // field.
            return base + intSize + result[0] * recSize;
        }
        return ReaderDefaults.defaultValue(data, defaultRef);
    }

    // Last-entry indexed operations

    public static int readLastIndex(byte[] data, int base, int intSize) {
        int count = readSizedInt(data, base, intSize);
        // An empty array yields 0, not -1, so this value alone doesn't tell an empty array from
        // one with a single entry.
        return count != 0 ? count - 1 : 0;
    }

    public static int readPreviousElementOffset(byte[] data, int base, int intSize, int recSize, int entry, int defaultRef) {
        // Valid for entries 1 through count - 1, since entry 0 has no predecessor and gives the
        // default. With count 4, entry 2 returns the record at index 1.
        if (Integer.compareUnsigned(entry, readSizedInt(data, base, intSize)) < 0 && entry != 0) {
            return base + intSize + (entry - 1) * recSize;
        }
        return ReaderDefaults.defaultValue(data, defaultRef);
    }

    public static long widenLastIndex(byte[] data, int offset, int intSize, int recSize) {
        // widenLastIndex and widenCountPlusOne pass count - 1 (0 when empty) and count + 1,
        // matching the record counts their validators check.
        return IntOps.scaleUnsignedBy(readLastIndex(data, offset, intSize) & 0xFFFFFFFFL, recSize, intSize);
    }

    public static boolean validateLastIndexed(FontBuffer fb, int offset, int intSize, int recSize, FontBuffer.ValueSanitizer sanitizer) {
        if (!fb.canRead(offset, intSize)) return false;
        int count = readSizedInt(fb.data, offset, intSize);
        // Only count - 1 records must be present; an empty array needs nothing beyond the count
        // field.
        if (count != 0 && !fb.canReadArrayOf(offset + intSize, count - 1, intSize, recSize)) return false;
        if (sanitizer == null) return true;
        int count2= readLastIndex(fb.data, offset, intSize);
        for (int i = 0; Integer.compareUnsigned(i, count2) < 0; i++) {
            if (!sanitizer.sanitize(fb, offset + intSize + i * recSize)) return false;
        }
        return true;
    }

    // Arrays holding count + 1 entries

    public static int readElementOffset(byte[] data, int base, int intSize, int recSize, int entry, int defaultRef) {
        // These arrays hold count + 1 records, so an entry equal to count is still accepted. With
        // count 3, entries 0 to 3 are valid and 4 gives the default.
        if (Integer.compareUnsigned(entry, readSizedInt(data, base, intSize)) > 0) {
            return ReaderDefaults.defaultValue(data, defaultRef);
        }
        return base + intSize + entry * recSize;
    }

    public static long widenCountPlusOne(byte[] data, int offset, int intSize, int recSize) {
        return IntOps.scaleUnsignedBy((readSizedInt(data, offset, intSize) + 1) & 0xFFFFFFFFL, recSize, intSize);
    }

    public static boolean validateCountPlusOne(FontBuffer fb, int offset, int intSize, int recSize, FontBuffer.ValueSanitizer sanitizer) {
        if (!fb.canRead(offset, intSize)) return false;
        // Adds one for the extra trailing record before the range check.
        int actual = readSizedInt(fb.data, offset, intSize) + 1;
        if (!fb.canReadArrayOf(offset + intSize, actual, intSize, recSize)) return false;
        if (sanitizer == null) return true;
        for (int i = 0; Integer.compareUnsigned(i, actual) < 0; i++) {
            if (!sanitizer.sanitize(fb, offset + intSize + i * recSize)) return false;
        }
        return true;
    }

    public static int wordIndexToByteOffset(int wordSize) {
        // Four fields of wordSize bytes each, matching the header writeSearchHeader emits;
        // wordSize 2 gives 8.
        return wordSize << 2;
    }

    public static int readScaledElementOffset(byte[] data, int base, int intSize, int recSize, int entry, int defaultRef) {
        if (Integer.compareUnsigned(entry, readSizedInt(data, base, intSize)) >= 0) {
            return ReaderDefaults.defaultValue(data, defaultRef);
        }
        // Records follow the four-field header, so intSize 2, recSize 6 and entry 1 give base + 8
        // + 6 = base + 14.
        return base + wordIndexToByteOffset(intSize) + entry * recSize;
    }

    public static boolean validateScaledArray(FontBuffer fb, int offset, int wordSize, int recSize) {
        int headerSize = wordIndexToByteOffset(wordSize);
        // The four-field header must be readable. The count comes from its first field, and the
        // records follow the whole header.
        return fb.canRead(offset, headerSize) &&
                fb.canReadArrayOf(offset + headerSize, readSizedInt(fb.data, offset, wordSize), headerSize, recSize);
    }

    // Write operations

    public static void writeSearchHeader(byte[] data, int base, int intSize, int count) {
        // maxPower is one less than the floor log of count and never below zero, and searchRange
        // is 16 << maxPower. For count 10, a floor log of 3 gives maxPower 2, searchRange 64 and
        // rangeShift 160 - 64 = 96.
        int maxPower = Math.max(ONE, IntOps.floorLog2(count)) - 1;
        int searchRange = (1 << maxPower) << 4;
        // rangeShift is clamped to zero when count * 16 doesn't exceed searchRange, and the
        // comparison is unsigned.
        int rangeShift = Integer.compareUnsigned(count * 16, searchRange) > 0 ? count * 16 - searchRange : 0;

        // Writes count, searchRange, maxPower and rangeShift as four consecutive intSize-wide
        // fields.
        writeUintSized(data, base, intSize, count);
        writeUintSized(data, base + intSize, intSize, searchRange);
        writeUintSized(data, base + 2 * intSize, intSize, maxPower);
        writeUintSized(data, base + 3 * intSize, intSize, rangeShift);
    }

    private static void writeUintSized(byte[] data, int offset, int intSize, int value) {
        switch (intSize) {
            // Sizes other than 1, 2 and 3 write a full 4-byte field.
            case ONE -> writeUint8(data, offset, value);
            case TWO -> writeUint16(data, offset, value);
            case 3 -> writeUint24(data, offset, value);
            default -> writeUint32(data, offset, value);
        }
    }

    // Terminated table readers

    public static int readEntryCount(byte[] data, int offset) {
        return readUint16(data, offset + TWO);
    }

    public static int readEntrySize(byte[] data, int offset) {
        return readUint16(data, offset);
    }

    public static boolean hasSentinelEntry(byte[] data, int offset, int entrySize) {
        int numRecords = readEntryCount(data, offset);
        // A table with no records can't have a sentinel.
        if (numRecords == ZERO) return false;
        // Finds the last record using the declared record size. Here entrySize is the number of
        // leading 16-bit words compared, not the record's byte size.
        int lastEntryCount = offset + HEADER_SIZE + (numRecords - ONE) * readEntrySize(data, offset);
        for (int i = ZERO; i < entrySize; i++) {
            // Every compared word must be 0xFFFF; any other word means the last record is real
            // data.
            if (readUint16(data, lastEntryCount + TWO * i + ZERO) != MAX_UINT16) return false;
        }
        return true;
    }

    public static int readRealEntryCount(byte[] data, int offset, int entrySize) {
        // The sentinel, when present, is left out so lookups and validation see only real records.
        return readEntryCount(data, offset) - (hasSentinelEntry(data, offset, entrySize) ? ONE : ZERO);
    }

    public static int readEntryOffset(byte[] data, int offset, int entrySize, int entry, int defaultRef) {
        // Indexes at or past the real count, including the sentinel's own slot, give the default.
        if (Integer.compareUnsigned(entry, readRealEntryCount(data, offset, entrySize)) >= 0) {
            return ReaderDefaults.defaultValue(data, defaultRef);
        }
        return offset + HEADER_SIZE + entry * readEntrySize(data, offset);
    }

    public static long computeTableLength(byte[] data, int offset) {
        // Count, record size and the fixed header size are passed to IntOps.computeTotal as
        // long values.
        return IntOps.computeTotal((long) readEntryCount(data, offset), (long) readEntrySize(data, offset), (long) HEADER_SIZE);
    }

    public static boolean validateEntries(FontBuffer fb, int offset, int requiredEntrySize, int entrySize, FontBuffer.ValueSanitizer sanitizer) {
        if (!fb.canRead(offset, HEADER_SIZE)) return false;
        // Rejects tables whose declared record size is smaller than what the caller will read from
        // each record.
        if (requiredEntrySize > readEntrySize(fb.data, offset)) return false;
        // All declared records, the sentinel included, must be in range before any is sanitized.
        if (!fb.inRangeArray(offset + HEADER_SIZE, readEntryCount(fb.data, offset), readEntrySize(fb.data, offset))) return false;
        if (sanitizer == null) return true;
        int count = readRealEntryCount(fb.data, offset, entrySize);
        for (int i = ZERO; i < count; i++) {
            // Entries are visited by absolute position. i always stays below the real count, so
            // the default path is never reached here.
            if (!sanitizer.sanitize(fb, readEntryOffset(fb.data, offset, entrySize, i, 0x100))) return false;
        }
        return true;
    }

    public static int findEntryOffset(byte[] data, int offset, int entrySize, IntOps.GlyphComparator cmp) {
        int[] result = new int[1];
        // Only real records are searched, so a sentinel is never returned as a match.
        if (com.daldevo.it.font.IntOps.search(result, readRealEntryCount(data, offset, entrySize), cmp)) {
            return offset + HEADER_SIZE + result[ZERO] * readEntrySize(data, offset);
        }
        // Returns -1 when nothing matches, rather than a default value.
        return -1;
    }

    // Subtable run decoding

    public static int readCount(byte[] data, int base, int intSize) {
        return readSizedInt(data, base, intSize);
    }

    public static int readFormatAt(byte[] data, int base, int intSize) {
        return readUint8(data, base + intSize);
    }

    public static int computeSubtableSize(byte[] data, int base, int intSize) {
        // Total bytes of the offset array: count + 1 offsets, each format bytes wide. Count 3 with
        // 2-byte offsets needs 8 bytes.
        return readFormatAt(data, base, intSize) * (readCount(data, base, intSize) + ONE);
    }

    public static int readValueByFormat(byte[] data, int base, int intSize, int wordSize) {
        // Offsets start after the count field and the one-byte width field. wordSize here is the
        // offset's index, scaled by the width.
        int pos = base + intSize + ONE;
        // A width outside 1 to 4 reads nothing and yields 0.
        return switch (readFormatAt(data, base, intSize)) {
            case ONE -> readUint8(data, pos + wordSize);
            case TWO -> readUint16(data, pos + (wordSize  * 2));
            case 3 -> readUint24(data, pos + (wordSize * 3));
            case 4 -> readInt32(data, pos + (wordSize * 4));
            default -> ZERO;
        };
    }

    public static int subtableEnd(byte[] data, int base, int intSize) {
        // Position of the byte just before the data, because each stored offset treats 1 as the
        // first data byte.
        return base + intSize + ONE - ONE + computeSubtableSize(data, base, intSize);
    }

    public static void readCoverageRange(byte[] data, int base, int intSize, int gly, int[] result) {
        int count = readCount(data, base, intSize);
        // The item index is checked unsigned against count, so a negative index is rejected.
        if (Integer.compareUnsigned(gly, count) >= 0) {
            result[ZERO] = -1;
            result[ONE] = ZERO;
            return;
        }
        // An item runs from its own offset to the next one, which is why a count of n needs n + 1
        // offsets.
        int start = readValueByFormat(data, base, intSize, gly);
        int end = readValueByFormat(data, base, intSize, gly + ONE);
        // Descending offsets, or an end past the last offset, mark a malformed item; each failure
        // sets the start to -1 and the length to 0.
        if (Integer.compareUnsigned(end, start) < 0) {
            result[ZERO] = -1;
            result[ONE] = ZERO;
            return;
        }
        if (Integer.compareUnsigned(end, readValueByFormat(data, base, intSize, count)) > 0) {
            result[ZERO] = -1;
            result[ONE] = ZERO;
            return;
        }
        // result[0] gets the absolute start of the item's data and result[1] its length. Offsets 1
        // and 5 give subtableEnd + 1 and length 4.
        result[ZERO] = subtableEnd(data, base, intSize) + start;
        result[ONE] = end - start;
    }

    public static long computeLongEnd(byte[] data, int base, int intSize) {
        // An empty table is just its count field. Otherwise the total is count field, width byte,
        // offset array and data, where the data length is the last offset minus 1.
        return readCount(data, base, intSize) == ZERO ? intSize :
                IntOps.addUnsigned(IntOps.addUnsigned(IntOps.addUnsigned(
                        intSize, 1L), computeSubtableSize(data, base, intSize) & 0xFFFFFFFFL),
                        (readValueByFormat(data, base, intSize, readCount(data, base, intSize)) - ONE) & 0xFFFFFFFFL);
    }

    public static boolean isValidStructure(FontBuffer fb, int offset, int intSize) {
        byte[] data = fb.data;
        if (!fb.canRead(offset, intSize)) return false;
        int count = readCount(data, offset, intSize);
        if (count == ZERO) return true;
        // count + 1 wraps only when a 4-byte field holds 0xFFFFFFFF, and such a table is refused.
        if (Integer.compareUnsigned(count, count + ONE) >= 0) return false;
        if (!fb.canRead(offset + intSize, 1)) return false;
        int format = readFormatAt(data, offset, intSize);
        // The width must be 1 to 4, all count + 1 offsets must be readable, and the data extent
        // given by the last offset must fit after the offset array.
        return format >= ONE && format <= 4 &&
                fb.canReadRecord(offset + intSize + 1, format, count + 1, 1) &&
                fb.inRange(subtableEnd(data, offset, intSize), readValueByFormat(data, offset, intSize, count));
    }

    // Run-based encoding

    /** Maps the top two bits of a run header to the element size in bytes. */
    static int classifyEncoding(int header) {
        return switch (header & 0xC0) {
            case 0x80 -> 0;        // zeros — no data bytes
            case 0x00 -> ONE;        // 1-byte values
            case 0x40 -> TWO;        // 2-byte values
            default          -> 4;        // 4-byte values (0xC0)
        };
    }

    public static int circularIndex(int index, int bits, int bufSize) {
        return index - (bufSize - bits) & (index - 1);
    }

    // RunIterator

    public static final class RunIterator {
        /**
         * Walks run-length encoded signed values one at a time. Each run starts with a header
         * byte: its low six bits plus one give 1 to 64 values, and its top two bits pick their
         * width through classifyEncoding. Header 0x42 means three 2-byte values in 6 bytes; header
         * 0x85 means six zeros with no data bytes.
         */
        private final byte[] data;
        private int offset;
        private final int end;
        /**
         * Value the iterator is positioned on; set to 0 once fetch finds no further readable run.
         */
        private int current = 0;
        /**
         * Values left in the current run, counting the current one.
         */
        private int bits = 0;
        /**
         * Byte width of each value in the current run, or 0 for a zero run.
         */
        private int entry = 0;

        public RunIterator(byte[] data, int start, int length) {
            this.data = data;
            this.offset = start;
            this.end = start + length;
            // Loads the first run header and decodes its first value, so currentValue is ready
            // right after construction when data is present.
            if (fetch()) decode();
        }

        private boolean fetch() {
            // Stays in the current run while any of its values remain.
            if (this.bits > ZERO) return true;
            if (offset >= this.end) { this.bits = ZERO; this.current = ZERO; return false; }

            int header = readUint8(this.data, this.offset);
            this.offset++;
            this.bits = (header & 0x3F) + ONE;
            this.entry = classifyEncoding(header);

            // A run whose values would pass end is dropped and iteration stops. The product is
            // computed in long so it can't overflow.
            if (this.offset + (long) this.bits * this.entry > this.end) {
                this.bits = ZERO;
                this.current = ZERO;
                return false;
            }
            return true;
        }

        private void decode() {
            switch (this.entry) {
                case ZERO  -> this.current = ZERO;
                case ONE -> this.current = readInt8(this.data, this.offset);
                case TWO -> this.current = readInt16(this.data, this.offset);
                case 4 -> this.current = readFixed32(this.data, this.offset);
            }
            // Moves the offset past the value just read; zero runs don't advance it.
            this.offset += this.entry;
        }

        public int currentValue() {
            return this.current;
        }

        public boolean hasMore() {
            return this.bits != ZERO || this.offset < this.end;
        }

        public void next() {
            // Consumes the current value first. fetch loads the next run only once this one is
            // used up, and decode then reads the new current value.
            this.bits--;
            if (!fetch()) return;
            decode();
        }
    }

    // RunReader

    public static final class RunReader {
        /**
         * Reads the same run encoding as RunIterator, but skips or accumulates many values at
         * once. It decodes nothing on construction, so the first header is fetched on the first
         * call.
         */
        private final byte[] data;
        private int offset;
        private final int end;
        private int bits = 0;
        private int entry = 0;

        public RunReader(byte[] data, int start, int length) {
            this.data = data;
            this.offset = start;
            this.end = start + length;
        }

        private boolean fetch() {
            if (this.bits > ZERO) return true;
            if (offset >= this.end) { this.bits = ZERO; return false; }

            int header = readUint8(this.data, this.offset);
            this.offset++;
            this.bits = (header & 0x3F) + ONE;
            this.entry = classifyEncoding(header);

            if (this.offset + (long) this.bits * this.entry > this.end) {
                this.bits = ZERO;
                return false;
            }
            return true;
        }

        public void skip(int i) {
            // Skips i values across as many runs as needed, advancing s * entry bytes per run. It
            // stops early, without notice, when the data ends or a run is truncated.
            while (i != ZERO) {
                if (!fetch()) return;
                int s = Math.min(i, this.bits);
                this.bits -= s;
                i -= s;
                this.offset += s * this.entry;
            }
        }

        public void accumulateScaled(float[] dstAcc, int i, float factor) {
            // Adds factor times each of the next i values into dstAcc[0..i-1], so dstAcc needs at
            // least i slots. Zero runs only advance the destination index, because adding zero
            // changes nothing.
            int dst = ZERO;
            for (int src = ZERO; src < i;) {
                // If the data ends early the method returns and leaves the remaining dstAcc slots
                // unchanged.
                if (!fetch()) return;
                // Takes as many values as the current run holds, up to the number still requested.
                int s = Math.min(i - src, this.bits);
                switch (this.entry) {
                    case ZERO -> dst += s;
                    case ONE -> {
                        for (int j = 0; j < s; j++) {
                            dstAcc[dst++] += readInt8(this.data, this.offset) * factor;
                            this.offset++;
                        }
                    }
                    case TWO -> {
                        for (int j = ZERO; j < s; j++) {
                            dstAcc[dst++] += readInt16(this.data, this.offset) * factor;
                            this.offset += 2;
                        }
                    }
                    case 4 -> {
                        for (int j = 0; j < s; j++) {
                            // Four-byte values are added as their raw 32-bit integers times
                            // factor, with no 16.16 scaling.
                            dstAcc[dst++] += readFixed32(this.data, this.offset) * factor;
                            this.offset += 4;
                        }
                    }
                }
                src += s;
                this.bits -= s;
            }
        }
    }
}
