/*
 * A read-only range of bytes held by HarfBuzz (an hb_blob_t): a whole font file, one of its tables,
 * a meta entry, an SVG document or a PNG image. Bytes handed in from Java are copied once into
 * native memory that the blob frees when HarfBuzz drops it, and the Java object drops its blob
 * reference when it becomes unreachable. data copies the range back out into a fresh array that
 * starts at the range itself, so offset is always 0.
 */
package com.daldevo.it.font;

import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.harfbuzz.hb_destroy_func_t;

import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_blob_destroy;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_blob_get_length;
import static org.lwjgl.util.harfbuzz.HarfBuzz.nhb_blob_create;
import static org.lwjgl.util.harfbuzz.HarfBuzz.nhb_blob_get_data;

/**
 * A HarfBuzz blob: a byte range that the engine reads fonts and tables from.
 */
public final class HbBlob {

    /** Frees the native copy made by fromBytes once HarfBuzz releases the blob. */
    private static final hb_destroy_func_t FREE_COPY = hb_destroy_func_t.create(MemoryUtil::nmemFree);

    /** The native hb_blob_t; this object owns one reference to it. */
    final long blob;

    private HbBlob(long blob) {
        this.blob = blob;
        HbFont.CLEANER.register(this, () -> hb_blob_destroy(blob));
    }

    /**
     * Takes over a blob reference returned by a HarfBuzz call; a null pointer stands for the empty
     * blob.
     */
    static HbBlob wrap(long blob) {
        return new HbBlob(blob);
    }

    /**
     * Copies the first {@code length} bytes of {@code data} into native memory and wraps them in a
     * blob with the given HarfBuzz memory mode.
     */
    public static HbBlob fromBytes(byte[] data, int length, int mode) {
        long copy = MemoryUtil.nmemAlloc(Math.max(length, 1));
        MemoryUtil.memByteBuffer(copy, length).put(data, 0, length);
        // An empty range gives HarfBuzz's empty blob, and HarfBuzz then frees the copy at once.
        return new HbBlob(nhb_blob_create(copy, length, mode, copy, FREE_COPY.address()));
    }

    /** The number of bytes in the range. */
    public static int length(HbBlob blob) {
        return hb_blob_get_length(blob.blob);
    }

    public static int getLength(HbBlob blob) {
        return length(blob);
    }

    /**
     * The bytes of the range, copied into a new array; {@code length}, when given, receives their
     * count.
     */
    public static byte[] data(HbBlob blob, int[] length) {
        int size = hb_blob_get_length(blob.blob);
        byte[] bytes = new byte[size];
        if (size > 0) {
            MemoryUtil.memByteBuffer(nhb_blob_get_data(blob.blob, MemoryUtil.NULL), size).get(bytes);
        }
        if (length != null) {
            length[0] = size;
        }
        return bytes;
    }

    public static byte[] getData(HbBlob blob, int[] length) {
        return data(blob, length);
    }

    /** Where the range starts in the array that data returns. */
    public int offset() {
        return 0;
    }

    public int getOffset() {
        return offset();
    }
}
