/*
 * Collects the glyph closure of a buffer's text through HarfBuzz: every glyph the font's
 * substitutions can reach from the text's characters under the given features.
 */
package com.daldevo.it.font;

import org.lwjgl.util.harfbuzz.hb_feature_t;

import java.lang.ref.Reference;

import static org.lwjgl.util.harfbuzz.OpenType.nhb_ot_shape_glyphs_closure;

/**
 * Glyph closure.
 */
public final class ClosureFuncs {

    private ClosureFuncs() {
    }

    /** Adds the closure's glyph ids to the set. */
    public static void collectClosure(HbFont font, ShapeBuffer buffer, FeatureRecord[] features, int count,
            CodepointSet glyphs) {
        try {
            hb_feature_t.Buffer records = ShapeFuncs.toNative(features, count);
            try {
                glyphs.addAll(closure ->
                        nhb_ot_shape_glyphs_closure(font.font, buffer.buffer, records.address(), count, closure));
            } finally {
                records.free();
            }
        } finally {
            Reference.reachabilityFence(font);
        }
    }
}
