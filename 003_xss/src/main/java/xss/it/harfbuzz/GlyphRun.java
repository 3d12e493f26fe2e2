/*
 * Snapshots a shaping buffer into parallel per-glyph arrays when constructed. Each index i
 * addresses the same glyph across all seven arrays, and every indexed getter validates i through
 * checkIndex first. The array getters hand out clones, so callers cannot alter the snapshot. The
 * buffer and font are kept only for serialize, which reads the live buffer rather than the copies
 * and locks on it while doing so.
 */
package xss.it.harfbuzz;

import com.daldevo.it.font.HbFont;
import com.daldevo.it.font.GlyphSerializer;
import com.daldevo.it.font.PackedBits;
import com.daldevo.it.font.ShapeBuffer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The shaped output: per-glyph ids, clusters, flags, advances and offsets,
 * copied out of the shaping buffer, plus the buffer's direction, script and
 * language.
 */
public final class GlyphRun {

    /* Flag bits of a glyph's info mask. */
    private static final int FLAG_UNSAFE_TO_BREAK = 0x01;
    private static final int FLAG_UNSAFE_TO_CONCAT = 0x02;
    private static final int FLAG_SAFE_TO_INSERT_TATWEEL = 0x04;

    private final int[] glyphIds;
    private final int[] clusterIds;
    private final int[] flags;
    private final int[] xAdvanceValues;
    private final int[] yAdvanceValues;
    private final int[] xOffsetValues;
    private final int[] yOffsetValues;
    private final Direction direction;
    private final Script script;
    private final Language language;
    /**
     * Kept only so serialize can read the live buffer; the shaped arrays above do not depend on it
     * after construction.
     */
    private final ShapeBuffer buffer;
    private final HbFont font;

    GlyphRun(ShapeBuffer buffer, HbFont font) {
        // One-element array used as an out parameter; getGlyphInfos writes the glyph count into
        // count[0].
        int[] count = {0};
        int[] info = ShapeBuffer.getGlyphInfos(buffer, count);
        // Passes null for the count, so n is taken from the info call alone and both arrays are
        // assumed to describe the same number of glyphs.
        int[] pos = ShapeBuffer.getGlyphPositions(buffer, null);
        int n = count[0];
        this.glyphIds = new int[n];
        this.clusterIds = new int[n];
        this.flags = new int[n];
        this.xAdvanceValues = new int[n];
        this.yAdvanceValues = new int[n];
        this.xOffsetValues = new int[n];
        this.yOffsetValues = new int[n];
        for (int i = 0; i < n; i++) {
            // Both arrays use a stride of five ints per glyph; e.g. glyph 2 reads info[10] for its
            // id, info[12] for its cluster, and pos[10] to pos[13] for advances and offsets.
            int ii = i * 5;
            int pi = i * 5;
            glyphIds[i] = info[ii + 0];
            clusterIds[i] = info[ii + 2];
            // The flag bits are extracted from the info record starting at ii by PackedBits rather
            // than read from a fixed slot.
            flags[i] = PackedBits.getFlags(info, ii);
            xAdvanceValues[i] = pos[pi + 0];
            yAdvanceValues[i] = pos[pi + 1];
            xOffsetValues[i] = pos[pi + 2];
            yOffsetValues[i] = pos[pi + 3];
        }
        // A direction value with no matching enum constant falls back to LTR instead of failing.
        this.direction = Direction.fromValue(ShapeBuffer.getDirection(buffer)).orElse(Direction.LTR);
        this.script = Script.lookup(ShapeBuffer.getScript(buffer));
        // A buffer without a language yields a null language here, which language() then returns
        // as is.
        this.language = (ShapeBuffer.getLanguage(buffer) == null) ? null
                : Language.wrap(ShapeBuffer.getLanguage(buffer));
        this.buffer = buffer;
        this.font = font;
    }

    /** The number of shaped glyphs. */
    public int size() {
        return glyphIds.length;
    }

    public boolean isEmpty() {
        return glyphIds.length == 0;
    }

    /** The glyph id of shaped glyph {@code index}. */
    public int glyph(int index) {
        // checkIndex throws for an out-of-range index before the array is touched, so callers get
        // a ShapingArgumentException rather than an ArrayIndexOutOfBoundsException.
        return glyphIds[checkIndex(index)];
    }

    /** The cluster glyph {@code index} maps to. */
    public int cluster(int index) {
        return clusterIds[checkIndex(index)];
    }

    /** Glyph {@code index}'s horizontal advance. */
    public int xAdvance(int index) {
        return xAdvanceValues[checkIndex(index)];
    }

    /** Glyph {@code index}'s vertical advance. */
    public int yAdvance(int index) {
        return yAdvanceValues[checkIndex(index)];
    }

    /** Glyph {@code index}'s horizontal offset. */
    public int xOffset(int index) {
        return xOffsetValues[checkIndex(index)];
    }

    /** Glyph {@code index}'s vertical offset. */
    public int yOffset(int index) {
        return yOffsetValues[checkIndex(index)];
    }

    /** Whether glyph {@code index} is unsafe to break before. */
    public boolean isUnsafeToBreak(int index) {
        return (flags[checkIndex(index)] & FLAG_UNSAFE_TO_BREAK) != 0;
    }

    /** Whether glyph {@code index} is unsafe to concatenate before. */
    public boolean isUnsafeToConcat(int index) {
        return (flags[checkIndex(index)] & FLAG_UNSAFE_TO_CONCAT) != 0;
    }

    /** Whether glyph {@code index} is safe to insert a tatweel glyph before. */
    public boolean isSafeToInsertTatweel(int index) {
        return (flags[checkIndex(index)] & FLAG_SAFE_TO_INSERT_TATWEEL) != 0;
    }

    /** A copy of the glyph ids. */
    public int[] glyphs() {
        // Returns a clone so that changes made by the caller never reach this run's arrays.
        return glyphIds.clone();
    }

    /** A copy of the per-glyph cluster ids. */
    public int[] clusters() {
        return clusterIds.clone();
    }

    /** A copy of the per-glyph horizontal advances. */
    public int[] xAdvances() {
        return xAdvanceValues.clone();
    }

    /** A copy of the per-glyph vertical advances. */
    public int[] yAdvances() {
        return yAdvanceValues.clone();
    }

    /** A copy of the per-glyph horizontal offsets. */
    public int[] xOffsets() {
        return xOffsetValues.clone();
    }

    /** A copy of the per-glyph vertical offsets. */
    public int[] yOffsets() {
        return yOffsetValues.clone();
    }

    /** Sum of horizontal advances, summed as {@code long}. */
    public long totalXAdvance() {
        // Summing into a long keeps large runs exact; e.g. two advances of 2,000,000,000 total
        // 4,000,000,000, which would overflow an int.
        long total = 0;
        for (int advance : xAdvanceValues) {
            total += advance;
        }
        return total;
    }

    /** Sum of vertical advances, summed as {@code long}. */
    public long totalYAdvance() {
        long total = 0;
        for (int advance : yAdvanceValues) {
            total += advance;
        }
        return total;
    }

    public Direction direction() {
        return direction;
    }

    public Script script() {
        return script;
    }

    /** The buffer's language, or null when it had none. */
    public Language language() {
        return language;
    }

    /** The shaped run in text serialization, with glyph names, clusters,
     *  positions and advances. */
    public String serialize() {
        return serialize(true, true, true, true);
    }

    /** The shaped run in text serialization; each selector turns one part of the
     *  output on or off. */
    public String serialize(boolean glyphNames, boolean clusters, boolean positions,
                            boolean advances) {
        // Each disabled selector sets one bit; e.g. serialize(false, true, true, true) yields
        // flags 4, and turning everything off yields 4|1|2|0x20 = 0x27.
        int flags = 0;
        if (!glyphNames) {
            flags |= 4;
        }
        if (!clusters) {
            flags |= 1;
        }
        if (!positions) {
            flags |= 2;
        }
        if (!advances) {
            flags |= 0x20;
        }
        StringBuilder sb = new StringBuilder();
        // Scratch buffer reused for every chunk; its 8 KiB size only limits how much one call can
        // write, not the total output.
        byte[] buf = new byte[8 * 1024];
        int[] consumed = {0};
        int start = 0;
        int n = glyphIds.length;
        /* Serializes chunk by chunk into the scratch buffer, advancing the start
           cursor by the glyphs each call wrote; the lock keeps the buffer from
           concurrent use during the loop. */
        synchronized (buffer) {
            while (start < n) {
                // serializeChunk returns how many glyphs it handled and writes the byte count into
                // consumed[0]; start advances by the glyph count until it reaches n.
                start += GlyphSerializer.serializeChunk(buffer, start, n, buf, buf.length, consumed, font,
                        GlyphSerializer.DEFAULT_FLAGS, flags);
                // Stops when a call writes nothing, so the loop cannot spin forever if no progress
                // is made.
                if (consumed[0] == 0) {
                    break;
                }
                sb.append(new String(buf, 0, consumed[0], StandardCharsets.UTF_8));
            }
        }
        return sb.toString();
    }

    /**
     * Returns the index it was given so it can be used inline as an array subscript.
     */
    private int checkIndex(int index) {
        if (index < 0 || index >= glyphIds.length) {
            throw new ShapingArgumentException("glyph index " + index + " out of range [0, " + glyphIds.length + ")");
        }
        return index;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof GlyphRun that)) {
            return false;
        }
        // Compares the glyph arrays, direction and script; the language, buffer and font do not
        // take part.
        return Arrays.equals(glyphIds, that.glyphIds)
                && Arrays.equals(clusterIds, that.clusterIds)
                && Arrays.equals(flags, that.flags)
                && Arrays.equals(xAdvanceValues, that.xAdvanceValues)
                && Arrays.equals(yAdvanceValues, that.yAdvanceValues)
                && Arrays.equals(xOffsetValues, that.xOffsetValues)
                && Arrays.equals(yOffsetValues, that.yOffsetValues)
                && direction == that.direction
                && script.equals(that.script);
    }

    @Override
    public int hashCode() {
        // Uses only the glyph and cluster arrays, which equals also compares, so equal runs always
        // hash alike.
        return Arrays.hashCode(glyphIds) * 31 + Arrays.hashCode(clusterIds);
    }

    @Override
    public String toString() {
        // Omits glyph names from the embedded serialization by passing false for that selector.
        return "GlyphRun[" + direction + ", " + script + ", "
                + glyphIds.length + " glyphs: " + serialize(false, true, true, true) + "]";
    }
}
