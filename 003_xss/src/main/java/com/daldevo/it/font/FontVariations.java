/*
 * Reads a face's variation axes and named instances ('fvar') through HarfBuzz.
 */
package com.daldevo.it.font;

import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.harfbuzz.hb_ot_var_axis_info_t;

import static org.lwjgl.util.harfbuzz.OpenType.hb_ot_var_get_axis_count;
import static org.lwjgl.util.harfbuzz.OpenType.hb_ot_var_get_named_instance_count;
import static org.lwjgl.util.harfbuzz.OpenType.hb_ot_var_has_data;
import static org.lwjgl.util.harfbuzz.OpenType.hb_ot_var_named_instance_get_postscript_name_id;
import static org.lwjgl.util.harfbuzz.OpenType.hb_ot_var_named_instance_get_subfamily_name_id;
import static org.lwjgl.util.harfbuzz.OpenType.nhb_ot_var_get_axis_infos;
import static org.lwjgl.util.harfbuzz.OpenType.nhb_ot_var_named_instance_get_design_coords;

/**
 * Variation axes and named instances.
 */
public final class FontVariations {

    private FontVariations() {
    }

    /** One variation axis. Bit 0 of flags marks a hidden axis. */
    public static final class AxisInfo {
        public int axisIndex;
        public int tag;
        public int nameId;
        public int flags;
        public float minValue;
        public float defaultValue;
        public float maxValue;
    }

    public static boolean hasData(HbFace source) {
        return hb_ot_var_has_data(source.face);
    }

    public static int axisCount(HbFace source) {
        return hb_ot_var_get_axis_count(source.face);
    }

    /**
     * Fills the records with the axes from {@code start} on, at most count[0] of them, sets
     * count[0] to how many were filled and returns the number of axes.
     */
    public static int axisInfos(HbFace source, int start, int[] count, AxisInfo[] infos) {
        int room = Math.min(count[0], infos.length);
        hb_ot_var_axis_info_t.Buffer axes = hb_ot_var_axis_info_t.calloc(Math.max(room, 1));
        long countAddress = MemoryUtil.nmemAlloc(4);
        try {
            MemoryUtil.memPutInt(countAddress, room);
            int total = nhb_ot_var_get_axis_infos(source.face, start, countAddress, axes.address());
            int written = MemoryUtil.memGetInt(countAddress);
            for (int i = 0; i < written; i++) {
                hb_ot_var_axis_info_t axis = axes.get(i);
                AxisInfo info = infos[i];
                info.axisIndex = axis.axis_index();
                info.tag = axis.tag();
                info.nameId = axis.name_id();
                info.flags = axis.flags();
                info.minValue = axis.min_value();
                info.defaultValue = axis.default_value();
                info.maxValue = axis.max_value();
            }
            count[0] = written;
            return total;
        } finally {
            MemoryUtil.nmemFree(countAddress);
            axes.free();
        }
    }

    public static int namedInstanceCount(HbFace source) {
        return hb_ot_var_get_named_instance_count(source.face);
    }

    /**
     * Writes the design coordinates of named instance {@code index}, at most count[0] of them, sets
     * count[0] to how many were written and returns the number of axes.
     */
    public static int namedInstanceCoords(HbFace source, int index, int[] count, float[] coords) {
        int room = Math.min(count[0], coords.length);
        long countAddress = MemoryUtil.nmemAlloc(4);
        long values = MemoryUtil.nmemAlloc(4L * Math.max(room, 1));
        try {
            MemoryUtil.memPutInt(countAddress, room);
            int total = nhb_ot_var_named_instance_get_design_coords(source.face, index, countAddress, values);
            int written = MemoryUtil.memGetInt(countAddress);
            MemoryUtil.memFloatBuffer(values, written).get(coords, 0, written);
            count[0] = written;
            return total;
        } finally {
            MemoryUtil.nmemFree(countAddress);
            MemoryUtil.nmemFree(values);
        }
    }

    public static int instanceSubfamilyNameId(HbFace source, int index) {
        return hb_ot_var_named_instance_get_subfamily_name_id(source.face, index);
    }

    public static int instancePostScriptNameId(HbFace source, int index) {
        return hb_ot_var_named_instance_get_postscript_name_id(source.face, index);
    }
}
