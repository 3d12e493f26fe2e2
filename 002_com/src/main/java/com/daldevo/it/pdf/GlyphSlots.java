/*
 * Holds, for one transform, the built glyph images by character code and two short lists of
 * snapped edge coordinates. indicesFor snaps its two values against separate lists, so the first
 * and second values never share a slot.
 */
package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class GlyphSlots {

    private final Map<Integer, GlyphImage> images = new HashMap<>();
    private final List<Integer> xs = new ArrayList<>();
    private final List<Integer> ys = new ArrayList<>();

    int[] indicesFor(float x, float y) {
        return new int[]{
                slotFor(x, xs),
                slotFor(y, ys)
        };
    }

    /**
     * Returns the closest stored value strictly within 0.8 of the input; otherwise returns the
     * rounded input and stores it while the list has fewer than 16 values. Example: with 10
     * stored, 10.6 gives 10, while 10.9 gives 11, which is then stored.
     */
    private static int slotFor(float value, List<Integer> slots) {
        float best = 1_000_000.0F;
        int index = -1;
        for (int count = 0; count < slots.size(); count++) {
            float diff = Math.abs(value - slots.get(count));
            if (diff < Math.min(0.8F, best)) {
                best = diff;
                index = count;
            }
        }
        if (index >= 0) {
            return slots.get(index);
        }
        int rounded = Numbers.roundToInt(value);
        if (slots.size() < 16) {
            slots.add(rounded);
        }
        return rounded;
    }

    GlyphImage image(int key) {
        return images.get(key);
    }

    void put(int key, GlyphImage image) {
        images.put(key, image);
    }
}
