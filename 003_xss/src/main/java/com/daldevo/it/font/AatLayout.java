/*
 * Lists the feature types and selectors of a face's AAT 'feat' table through HarfBuzz. A selector
 * record is four ints: name id, enable value, disable value and a reserved word.
 */
package com.daldevo.it.font;

import org.lwjgl.system.MemoryUtil;

import static org.lwjgl.util.harfbuzz.AAT.nhb_aat_layout_feature_type_get_selector_infos;
import static org.lwjgl.util.harfbuzz.AAT.nhb_aat_layout_get_feature_types;

/**
 * AAT feature queries.
 */
public final class AatLayout {

    private AatLayout() {
    }

    /** The feature types; with a null count only the total is returned. */
    public static int featureTypes(HbFace source, int start, int[] count, int[] types) {
        return HbFace.list(count, types, 1, (countAddress, arrayAddress) ->
                nhb_aat_layout_get_feature_types(source.face, start, countAddress, arrayAddress));
    }

    /**
     * The selector records of a feature type; defaultIndex, when given, receives the index of the
     * default selector.
     */
    public static int featureSelectorInfos(HbFace source, int featureType, int start, int[] count,
            int[] selectors, int[] defaultIndex) {
        long defaultAddress = MemoryUtil.nmemAlloc(4);
        try {
            int total = HbFace.list(count, selectors, 4, (countAddress, arrayAddress) ->
                    nhb_aat_layout_feature_type_get_selector_infos(source.face, featureType, start, countAddress,
                            arrayAddress, defaultAddress));
            if (defaultIndex != null) {
                defaultIndex[0] = MemoryUtil.memGetInt(defaultAddress);
            }
            return total;
        } finally {
            MemoryUtil.nmemFree(defaultAddress);
        }
    }
}
