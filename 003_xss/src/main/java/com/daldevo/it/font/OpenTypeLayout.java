/*
 * Queries a face's OpenType layout tables (GSUB, GPOS, GDEF) through HarfBuzz: presence, and the
 * script, language system and feature tags. The table argument is the table's tag, and a language
 * index of 0xFFFF selects a script's default language system.
 */
package com.daldevo.it.font;

import org.lwjgl.system.MemoryUtil;

import static org.lwjgl.util.harfbuzz.OpenType.hb_ot_layout_has_glyph_classes;
import static org.lwjgl.util.harfbuzz.OpenType.hb_ot_layout_has_positioning;
import static org.lwjgl.util.harfbuzz.OpenType.hb_ot_layout_has_substitution;
import static org.lwjgl.util.harfbuzz.OpenType.nhb_ot_layout_language_get_feature_tags;
import static org.lwjgl.util.harfbuzz.OpenType.nhb_ot_layout_script_get_language_tags;
import static org.lwjgl.util.harfbuzz.OpenType.nhb_ot_layout_table_find_script;
import static org.lwjgl.util.harfbuzz.OpenType.nhb_ot_layout_table_get_feature_tags;
import static org.lwjgl.util.harfbuzz.OpenType.nhb_ot_layout_table_get_script_tags;

/**
 * OpenType layout table queries.
 */
public final class OpenTypeLayout {

    private OpenTypeLayout() {
    }

    public static boolean hasSubstitution(HbFace source) {
        return hb_ot_layout_has_substitution(source.face);
    }

    public static boolean hasPositioning(HbFace source) {
        return hb_ot_layout_has_positioning(source.face);
    }

    public static boolean hasGlyphClasses(HbFace source) {
        return hb_ot_layout_has_glyph_classes(source.face);
    }

    /** The table's script tags; see HbFace.list for the count protocol. */
    public static int scriptTags(HbFace source, int table, int start, int[] count, int[] tags) {
        return HbFace.list(count, tags, 1, (countAddress, arrayAddress) ->
                nhb_ot_layout_table_get_script_tags(source.face, table, start, countAddress, arrayAddress));
    }

    /** Whether the table has the script; its index goes to index[0]. */
    public static boolean findScript(HbFace source, int table, int scriptTag, int[] index) {
        long indexAddress = MemoryUtil.nmemAlloc(4);
        try {
            boolean found = nhb_ot_layout_table_find_script(source.face, table, scriptTag, indexAddress) != 0;
            index[0] = MemoryUtil.memGetInt(indexAddress);
            return found;
        } finally {
            MemoryUtil.nmemFree(indexAddress);
        }
    }

    /** The language system tags of the script at scriptIndex. */
    public static int languageTags(HbFace source, int table, int scriptIndex, int start, int[] count, int[] tags) {
        return HbFace.list(count, tags, 1, (countAddress, arrayAddress) ->
                nhb_ot_layout_script_get_language_tags(source.face, table, scriptIndex, start, countAddress,
                        arrayAddress));
    }

    /** The feature tags of the whole table. */
    public static int featureTags(HbFace source, int table, int start, int[] count, int[] tags) {
        return HbFace.list(count, tags, 1, (countAddress, arrayAddress) ->
                nhb_ot_layout_table_get_feature_tags(source.face, table, start, countAddress, arrayAddress));
    }

    /** The feature tags of one language system of one script. */
    public static int languageFeatureTags(HbFace source, int table, int scriptIndex, int languageIndex,
            int start, int[] count, int[] tags) {
        return HbFace.list(count, tags, 1, (countAddress, arrayAddress) ->
                nhb_ot_layout_language_get_feature_tags(source.face, table, scriptIndex, languageIndex, start,
                        countAddress, arrayAddress));
    }
}
