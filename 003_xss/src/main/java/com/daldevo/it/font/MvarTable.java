/*
 * Validates a table of tagged metric records and looks up one metric's delta. Records start right
 * after the 12-byte header and are recordSize bytes each, holding a 4-byte tag first and a 4-byte
 * index at +4. getMetricDelta binary-searches them by tag and passes the index and the store to
 * VariationData.delta. PARSER bundles the tag, header size and validator for TableParser.
 */
package com.daldevo.it.font;

/** Metrics variations table  */
public final class MvarTable {
    private MvarTable() {
    }

    public static final int MVAR_TAG = Unicode.tag(77,86,65,82);

    public static final int HEADER_SIZE = 12;
    static final int OFFSET_VALUE_COUNT = 8;

    static final int OFFSET_VERSION = 0;
    static final int OFFSET_RECORD_SIZE = 6;
    static final int OFFSET_RECORD_COUNT = 8;
    static final int OFFSET_STORE = 10;
    static final int OFFSET_END = 12;


    private static boolean isValidStore(FontBuffer buffer, int offset) {
        return ItemVariations.VariationData.validate(buffer, offset);
    }


    public static boolean isValidMvar(FontBuffer buffer, int offset) {
        byte[] data = buffer.bytes;
        // The version is checked on four bytes before the full header is required; a recordSize
        // below 8 is rejected because each record's tag and index take 8 bytes.
        return buffer.hasRange(offset,4) &&
            FontDataUtils.readUint16(data, offset+MvarTable.OFFSET_VERSION)==1 &&
            buffer.hasRange(offset, MvarTable.HEADER_SIZE) &&
            FontDataUtils.readUint16(data, offset+MvarTable.OFFSET_RECORD_SIZE) >= 8 &&
            FontDataUtils.validateOffset(buffer, offset+MvarTable.OFFSET_STORE, 2, offset, true,
                    MvarTable::isValidStore) &&
            buffer.hasRecords(offset+MvarTable.OFFSET_END, FontDataUtils.readUint16(data, offset+MvarTable.OFFSET_RECORD_COUNT),
                    FontDataUtils.readUint16(data, offset+MvarTable.OFFSET_RECORD_SIZE));
    }


    public static final TableParser.Spec PARSER =
            new TableParser.Spec(MVAR_TAG, HEADER_SIZE, 256,  MvarTable::isValidMvar);



    // |mvarOffset| is the offset into |data| where the MVAR table starts.
    public static float getMetricDelta(byte[] data, int mvarOffset, int tag, int[] coords, int coordLen) {
        int recordCount = FontDataUtils.readUint16(data, mvarOffset+MvarTable.OFFSET_RECORD_COUNT);
        int recordSize = FontDataUtils.readUint16(data, mvarOffset+MvarTable.OFFSET_RECORD_SIZE);
        int recordsStart = mvarOffset+MvarTable.OFFSET_END;

        int[] index = new int[1];
        // Binary search needs records sorted by tag as unsigned 32-bit values; index[0] receives
        // the match.
        if (!IntOps.find(index, recordCount, (idx) ->
                Integer.compareUnsigned(tag, FontDataUtils.readInt32(data, recordsStart+idx*recordSize)))) {
            // Not found, return zero value delta.
            return 0;
        }

        int recordStart = recordsStart+index[0]*recordSize;

        // The store offset is 16-bit and relative to mvarOffset; zero selects
        // ReaderDefaults.nullOffset.
        int storeOffset = FontDataUtils.readUint16(data, mvarOffset+MvarTable.OFFSET_STORE);
        // The coordinate type is passed as null.
        return ItemVariations.VariationData.delta(data,
                storeOffset == 0 ? ReaderDefaults.nullOffset(data) :
                FontDataUtils.addChecked(mvarOffset, storeOffset),
                FontDataUtils.readInt32(data, recordStart+4),
                coords, coordLen, null);
    }
}
