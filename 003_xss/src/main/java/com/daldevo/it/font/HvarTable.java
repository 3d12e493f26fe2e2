/*
 * Checks and reads a metrics-variation table used under both the HVAR and VVAR tags. The
 * validators require version 1 and check that each offset field leads to a structure that passes
 * its validator. Each lookup resolves a mapping offset, gets the glyph's variation index from
 * ItemVariations.VariationStore.lookup, and passes that index with the store at
 * OFFSET_VARIATION_STORE to VariationData.delta.
 */
package com.daldevo.it.font;

public final class HvarTable {
    private HvarTable() {
    }

    public static final int HVAR_TAG = Unicode.tag(72,86,65,82);
    public static final int VVAR_TAG = Unicode.tag(86,86,65,82);

    public static final int ADVANCE_OFFSET = 20;
    public static final int LSB_OFFSET = 24;

    static final int VERSION_OFFSET = 0;
    static final int OFFSET_VARIATION_STORE = 4;
    static final int OFFSET_ADVANCE_MAP = 8;
    static final int OFFSET_LSB_MAP = 12;
    static final int OFFSET_ENTRY = 16;
    static final int OFFSET_END = 20;

    public static boolean hasVariationStore(byte[] hvarData, int offset) {
        // A nonzero first 16-bit field means the table has content; a zeroed table reads as
        // absent.
        return FontDataUtils.readUint16(hvarData, offset+VERSION_OFFSET) != 0;
    }

    private static boolean isValidStore(FontBuffer buffer, int offset) {
        return ItemVariations.VariationStore.validate(buffer, offset);
    }

    private static boolean isValidMap(FontBuffer buffer, int offset) {
        return ItemVariations.VariationData.validate(buffer, offset);
    }

    // Used for both HVAR and VVAR.
    public static boolean isValidHvar(FontBuffer buffer, int offset) {
        // Only four bytes are range-checked up front; each four-byte offset at positions 4 to 16
        // is checked by validateOffset against its own validator.
        return buffer.hasRange(offset, 4)&&
            FontDataUtils.readUint16(buffer.bytes, offset+VERSION_OFFSET) == 1 &&
            FontDataUtils.validateOffset(buffer, offset+OFFSET_VARIATION_STORE, 4,
                    offset, true, HvarTable::isValidMap) &&
            FontDataUtils.validateOffset(buffer, offset+OFFSET_ADVANCE_MAP, 4,
                    offset, true, HvarTable::isValidStore) &&
            FontDataUtils.validateOffset(buffer, offset+OFFSET_LSB_MAP, 4,
                    offset, true, HvarTable::isValidStore) &&
            FontDataUtils.validateOffset(buffer, offset+OFFSET_ENTRY, 4,
                    offset, true, HvarTable::isValidStore);
    }

    // VVAR specifics.
    public static boolean isValidVvar(FontBuffer buffer, int offset) {
        // Adds a check of the field at OFFSET_END, which is checked only on this path.
        return HvarTable.isValidHvar(buffer, offset) &&
            FontDataUtils.validateOffset(buffer, offset+OFFSET_END, 4,
                offset, true, HvarTable::isValidStore);
    }

    // The supplied offset is a relative offset in table.
    static int readOffset(byte[] hvarData, int hvarStart, int tableOffset) {
        // Offsets are unsigned 32-bit values relative to hvarStart; zero maps to
        // ReaderDefaults.nullOffset, others are summed with addChecked.
        long offset = FontDataUtils.readInt32(hvarData, hvarStart+tableOffset)&0xFFFFFFFFL;
        return offset == 0 ? ReaderDefaults.nullOffset(hvarData) :
                FontDataUtils.addChecked(hvarStart, offset);
    }

    public static int readVariationStoreOffset(byte[] hvarData, int hvarOffset) {
        return HvarTable.readOffset(hvarData, hvarOffset, OFFSET_VARIATION_STORE);
    }

    // Returns the change in advance of |gid| at the point |coords| in design space.
    public static float getAdvanceDelta(byte[] hvarData, int hvarOffset, int gid, int[] coords, int coordLen,
               ItemVariations.Coords coordType) {
        // The variation index comes from the map at OFFSET_ADVANCE_MAP.
        int varIndex = ItemVariations.VariationStore.lookup(hvarData, HvarTable.readOffset(hvarData, hvarOffset, OFFSET_ADVANCE_MAP), gid);
        return ItemVariations.VariationData.delta(hvarData, HvarTable.readVariationStoreOffset(hvarData, hvarOffset),
                varIndex, coords, coordLen, coordType);
    }

    // Returns the delta of |gid| at the point |coords| in design space from the map at OFFSET_END,
    // or 0 if the table has no such map.
    public static float getLsbDelta(byte[] hvarData, int hvarOffset, int gid, int[] coords, int coordLen,
            ItemVariations.Coords coordType) {
        // A zero OFFSET_END field returns a delta of 0 without reading any map.
        if (FontDataUtils.readInt32(hvarData, hvarOffset+OFFSET_END) == 0) {
            return (float)0;
        }

        int varIndex = ItemVariations.VariationStore.lookup(hvarData, HvarTable.readOffset(hvarData, hvarOffset, OFFSET_END), gid);
        return ItemVariations.VariationData.delta(hvarData, HvarTable.readVariationStoreOffset(hvarData, hvarOffset),
            varIndex, coords, coordLen, coordType);
    }
}
