package com.daldevo.it.codec;

/**
 * The parsed data of one image: its dimensions, per-component states, slots and properties.
 */
public final class ImageHeader {

    /** The number of entries in the slot table. */
    public static final int SLOT_COUNT = 32;

    /** The picture width, in pixels. */
    public int width;

    /** The picture height, in pixels. */
    public int height;

    /** The number of bits per sample. */
    public int bitDepth;

    public int colorType;

    /** The per-component states, or {@code null}. */
    public CoderState[] transforms;

    /** Whether the image has an alpha plane. */
    public boolean hasAlpha;

    public int level;

    /** The slot table, allocated on first use by {@link #getSlot}. */
    private ItemData[] slots;

    public boolean active;

    /**
     * Returns one slot, allocating the table and the slot on first use.
     *
     * @param index the slot index, below {@link #SLOT_COUNT}
     * @return the slot
     */
    public ItemData getSlot(int index) {
        // The table is created lazily. An index of 32 or more, or below zero, throws
        // ArrayIndexOutOfBoundsException.
        if (slots == null) {
            slots = new ItemData[SLOT_COUNT];
        }
        if (slots[index] == null) {
            slots[index] = new ItemData();
        }
        return slots[index];
    }

    public byte[][] chunks = new byte[0][];

    public byte[] data;

    public int offset;

    public int length;

    /** The properties, looked up by {@link #findProperty}. */
    public SampleBuffer[] properties = new SampleBuffer[0];

    /** The references, each pointing at up to two of the properties above. */
    public DecodeParams[] references = new DecodeParams[0];

    /** The matrix values, or {@code null}. */
    public float[] matrix;

    /**
     * Finds a {@link #properties property} by {@link SampleBuffer#count count}.
     *
     * @param index the count index
     * @return the property, or {@code null}
     */
    public SampleBuffer findProperty(int index) {
        // Null entries are skipped. With duplicate counts, the first match wins.
        for (SampleBuffer property : properties) {
            if (property != null && property.count == index) {
                return property;
            }
        }
        return null;
    }

    /**
     * Finds a {@link #references reference} by {@link DecodeParams#mode mode}.
     *
     * @param mode the reference mode
     * @return the reference, or {@code null}
     */
    public DecodeParams findReference(int mode) {
        // Null entries are skipped. With duplicate modes, the first match wins.
        for (DecodeParams reference : references) {
            if (reference != null && reference.mode == mode) {
                return reference;
            }
        }
        return null;
    }

    /**
     * Returns a copy of this header.
     *
     * <p>The references of the copy point at the copied properties with the same count. The
     * chunk and data fields are not copied.
     *
     * @return the copy
     */
    public ImageHeader copy() {
        final ImageHeader copy = new ImageHeader();
        copy.width = width;
        copy.height = height;
        copy.bitDepth = bitDepth;
        copy.colorType = colorType;
        copy.hasAlpha = hasAlpha;
        copy.level = level;
        if (slots != null) {
            for (int i = 0; i < slots.length; i++) {
                if (slots[i] != null) {
                    // The copy gets fresh slot objects filled from the originals, so the two
                    // headers share no slot.
                    copy.getSlot(i).copyFrom(slots[i]);
                }
            }
        }

        if (transforms != null) {
            copy.transforms = new CoderState[transforms.length];
            for (int i = 0; i < transforms.length; i++) {
                // Null states become new default states, so the copy has no null entries.
                copy.transforms[i] = transforms[i] == null ? new CoderState() : transforms[i].copy();
            }
        }

        if (properties.length > 0) {
            copy.properties = new SampleBuffer[properties.length];
            for (int i = 0; i < properties.length; i++) {
                final SampleBuffer property = properties[i];
                if (property != null) {
                    final SampleBuffer duplicate = new SampleBuffer();
                    duplicate.count = property.count;
                    duplicate.stride = property.stride;
                    duplicate.type = property.type;
                    // Byte arrays are cloned, so changing the copy leaves the original untouched.
                    duplicate.bytes = property.bytes == null ? null : property.bytes.clone();
                    copy.properties[i] = duplicate;
                }
            }
        }

        if (references.length > 0) {
            copy.references = new DecodeParams[references.length];
            for (int i = 0; i < references.length; i++) {
                final DecodeParams reference = references[i];
                if (reference != null) {
                    final DecodeParams duplicate = new DecodeParams();
                    duplicate.mode = reference.mode;
                    duplicate.order = reference.order;
                    duplicate.enabled = reference.enabled;
                    // References are relinked by count, not by position. If two properties share a
                    // count, this points at the first one; if none matches, the link becomes null.
                    duplicate.primary = reference.primary == null ? null : copy.findProperty(reference.primary.count);
                    duplicate.secondary = reference.secondary == null ? null : copy.findProperty(reference.secondary.count);
                    copy.references[i] = duplicate;
                }
            }
        }

        // The matrix is cloned rather than shared.
        if (matrix != null) {
            copy.matrix = matrix.clone();
        }
        // active is not carried over and stays false in the copy.
        return copy;
    }
}
