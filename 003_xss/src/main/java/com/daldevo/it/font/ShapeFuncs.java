/*
 * Shapes a buffer with a font and a list of features through HarfBuzz: the text's characters
 * become positioned glyphs in place.
 */
package com.daldevo.it.font;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.PointerBuffer;
import org.lwjgl.util.harfbuzz.hb_feature_t;

import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_buffer_allocation_successful;
import static org.lwjgl.util.harfbuzz.HarfBuzz.nhb_shape_full;

/**
 * Shaping.
 */
public final class ShapeFuncs {

    private ShapeFuncs() {
    }

    /**
     * Shapes the buffer with the first {@code count} features, trying the named shapers in order
     * (null for HarfBuzz's own list), and returns whether a shaper succeeded.
     */
    public static boolean run(HbFont font, ShapeBuffer buffer, FeatureRecord[] features, int count,
            String[] shapers) {
        hb_feature_t.Buffer records = toNative(features, count);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            long shaperList = MemoryUtil.NULL;
            if (shapers != null) {
                PointerBuffer names = stack.mallocPointer(shapers.length + 1);
                for (String shaper : shapers) {
                    names.put(stack.UTF8(shaper));
                }
                shaperList = names.put(MemoryUtil.NULL).address0();
            }
            boolean shaped = nhb_shape_full(font.font, buffer.buffer, records.address(), count, shaperList) != 0;
            buffer.ok = hb_buffer_allocation_successful(buffer.buffer);
            return shaped;
        } finally {
            records.free();
        }
    }

    /** The features as native records. */
    static hb_feature_t.Buffer toNative(FeatureRecord[] features, int count) {
        hb_feature_t.Buffer records = hb_feature_t.calloc(Math.max(count, 1));
        for (int i = 0; i < count; i++) {
            FeatureRecord feature = features[i];
            records.get(i).set(feature.tag, feature.value, feature.start, feature.end);
        }
        return records;
    }
}
