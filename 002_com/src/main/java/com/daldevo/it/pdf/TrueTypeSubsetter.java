package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Reduces a TrueType font (a single sfnt, or a member of a {@code ttcf} collection) to the requested
 * glyphs plus the composite components they reference.
 *
 * <p>The glyph store ({@code glyf}) and the matching {@code loca} are rebuilt with every unused glyph
 * left empty, so glyph ids stay unchanged. In {@code head} the checkSumAdjustment is zeroed,
 * {@code post} is cut to format 3.0 (no glyph names), {@code cmap} is replaced by a minimal table,
 * the {@code hmtx} entries of unused glyphs are zeroed and the tables in
 * {@link #DROPPED_TABLE_TAGS} are left out. All other tables are copied unchanged.
 */
public final class TrueTypeSubsetter {
    private static final int HEAD_TAG = fourCC("head");
    private static final int MAXP_TAG = fourCC("maxp");
    private static final int LOCA_TAG = fourCC("loca");
    private static final int GLYF_TAG = fourCC("glyf");
    private static final int DSIG_TAG = fourCC("DSIG");
    private static final int POST_TAG = fourCC("post");
    private static final int CMAP_TAG = fourCC("cmap");
    private static final int HHEA_TAG = fourCC("hhea");
    private static final int HMTX_TAG = fourCC("hmtx");

    /**
     * The {@code cmap} written in place of the font's own: a single (3,1) format 4 subtable that
     * holds only the terminating 0xFFFF segment.
     */
    private static final byte[] MINIMAL_CMAP = {
            0, 0,            // version
            0, 1,            // numTables
            0, 3, 0, 1,      // (platform 3, encoding 1)
            0, 0, 0, 12,     // subtable offset
            0, 4, 0, 24,     // format 4, length 24
            0, 0,            // language
            0, 2,            // segCountX2
            0, 2,            // searchRange
            0, 0,            // entrySelector
            0, 0,            // rangeShift
            -1, -1,          // endCode[0] = 0xFFFF
            0, 0,            // reservedPad
            -1, -1,          // startCode[0] = 0xFFFF
            0, 1,            // idDelta[0]
            0, 0             // idRangeOffset[0]
    };

    // Tables left out of the subset.
    private static final Set<Integer> DROPPED_TABLE_TAGS = Set.of(
            DSIG_TAG, fourCC("GSUB"), fourCC("GPOS"), fourCC("GDEF"),
            fourCC("BASE"), fourCC("JSTF"), fourCC("morx"), fourCC("mort"), fourCC("feat"),
            fourCC("kern"),
            fourCC("LTSH"), fourCC("hdmx"), fourCC("VDMX"), fourCC("PCLT"));

    /**
     * Subsets one font. Returns a rebuilt sfnt containing only the needed glyphs, or {@code font}
     * unchanged when the structure cannot be walked safely. {@code fontIndex} selects the member of
     * a {@code ttcf} collection; for a single sfnt pass 0.
     */
    public static byte[] subset(byte[] font, int fontIndex, Set<Integer> glyphIds) {
        // A buffer shorter than the 12-byte sfnt header, or a null glyph set, comes back as given
        // and no subsetting is attempted.
        if (font == null || font.length < 12 || glyphIds == null) {
            return font;
        }
        // Malformed offsets surface as runtime exceptions, such as an index past the end of font.
        // Every such failure returns the original bytes rather than a partial font.
        try {
            return subsetFont(font, fontIndex, glyphIds);
        } catch (RuntimeException e) {
            return font;
        }
    }

    /** True when {@code fontIndex} names a TrueType ({@code glyf}) face in {@code font}. */
    public static boolean isSupportedFont(byte[] font, int fontIndex) {
        if (font == null || font.length < 12) {
            return false;
        }
        try {
            int offset = 0;
            if (readInt(font, 0) == fourCC("ttcf")) {
                int numFonts = readInt(font, 8);
                // A ttcf header keeps numFonts at byte 8 and one 4-byte member offset per font
                // from byte 12. The product is computed in long so a huge numFonts cannot wrap
                // past the length check.
                if (font.length < 16 || numFonts <= 0 || fontIndex < 0 || fontIndex >= numFonts
                        || 12L + (long) numFonts * 4L > font.length) {
                    return false;
                }
                offset = readInt(font, 12 + fontIndex * 4);
                if (offset < 0 || offset + 12 > font.length) {
                    return false;
                }
            } else if (fontIndex != 0) {
                return false;
            }
            int version = readInt(font, offset);
            // Only the 0x00010000 and 'true' flavors count, so an 'OTTO' face is reported as
            // unsupported.
            return version == 0x00010000 || version == fourCC("true");
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static byte[] subsetFont(byte[] font, int fontIndex, Set<Integer> glyphIds) {
        int offset = 0;
        // These are the same collection checks as isSupportedFont, but any mismatch here returns
        // the source untouched.
        if (readInt(font, 0) == fourCC("ttcf")) {
            int numFonts = readInt(font, 8);
            if (font.length < 16 || numFonts <= 0 || fontIndex < 0 || fontIndex >= numFonts
                    || 12L + (long) numFonts * 4L > font.length) {
                return font;
            }
            offset = readInt(font, 12 + fontIndex * 4);
            if (offset < 0 || offset + 12 > font.length) {
                return font;
            }
        } else if (fontIndex != 0) {
            return font;
        }
        int version = readInt(font, offset);
        if (version != 0x00010000 && version != fourCC("true")) {
            return font;   // CFF-wrapped ('OTTO') and other sfnt flavors are not glyf packages
        }
        // Table records are 16 bytes each (tag, checksum, offset, length) and start right after
        // the 12-byte offset table.
        int numTables = readUnsignedShort(font, offset + 4);
        Map<Integer, int[]> tables = new LinkedHashMap<>();
        for (int t = 0; t < numTables; t++) {
            int recordOffset = offset + 12 + t * 16;
            if (recordOffset + 16 > font.length) {
                return font;
            }
            int tag = readInt(font, recordOffset);
            int tableOffset = readInt(font, recordOffset + 8);
            int tableLength = readInt(font, recordOffset + 12);
            if (tableOffset < 0 || tableLength < 0
                    || tableOffset + tableLength > font.length) {
                return font;
            }
            // A repeated tag keeps the last record's range but the first record's position in
            // iteration order.
            tables.put(tag, new int[]{tableOffset, tableLength});
        }

        int[] head = tables.get(HEAD_TAG);
        int[] maxp = tables.get(MAXP_TAG);
        int[] loca = tables.get(LOCA_TAG);
        int[] glyf = tables.get(GLYF_TAG);
        if (head == null || maxp == null || loca == null || glyf == null) {
            return font;
        }
        // At head offset 50, indexToLocFormat 0 means short loca entries holding offset/2; any
        // other value is read as 32-bit offsets. At maxp offset 4 is numGlyphs.
        int indexToLocFormat = readShort(font, head[0] + 50);
        int numGlyphs = readUnsignedShort(font, maxp[0] + 4);
        int[] locaOffsets = readLocaOffsets(font, loca, indexToLocFormat, numGlyphs);
        if (locaOffsets == null) {
            return font;
        }

        // The reachable set always contains glyph 0 and only ids below numGlyphs.
        Set<Integer> reachable = collectReachableGlyphs(font, glyf[0], locaOffsets, numGlyphs, glyphIds);
        // The buffer is sized to the source glyf. Writing past it throws, and subset turns that
        // into returning the source.
        byte[] glyfData = new byte[glyf[1]];
        int[] newLoca = new int[numGlyphs + 1];
        int glyfLen = 0;
        for (int g = 0; g < numGlyphs; g++) {
            // Every glyph keeps its id. An unused glyph gets newLoca[g] == newLoca[g + 1], an
            // empty span.
            newLoca[g] = glyfLen;
            if (!reachable.contains(g)) {
                continue;   // a zero-length loca span: the glyph outlines as nothing
            }
            int start = locaOffsets[g];
            int len = locaOffsets[g + 1] - start;
            if (len <= 0) {
                continue;
            }
            System.arraycopy(font, glyf[0] + start, glyfData, glyfLen, len);
            glyfLen += len;
            // A 37-byte glyph at offset 0 moves glyfLen to 38, so the next loca entry is stored as
            // 19.
            if (indexToLocFormat == 0 && (glyfLen & 1) != 0) {
                glyfLen++;       // loca format 0 stores offset/2: keep every span word-aligned
            }
        }
        // The extra final entry closes the last glyph's span.
        newLoca[numGlyphs] = glyfLen;

        byte[] location = buildLoca(newLoca, indexToLocFormat);
        return assembleFont(font, offset, tables,
                Arrays.copyOf(glyfData, glyfLen), location, reachable, numGlyphs);
    }

    /** Needed glyphs closed under composite components (flags+index records after the 10-byte header). */
    private static Set<Integer> collectReachableGlyphs(byte[] font, int glyfOffset,
                                                       int[] locaOffsets, int numGlyphs, Set<Integer> glyphIds) {
        Set<Integer> reachable = new TreeSet<>();
        List<Integer> queue = new ArrayList<>();
        // Glyph 0 is seeded first so it is kept even when it was not requested.
        reachable.add(0);
        queue.add(0);
        for (int gid : glyphIds) {
            if (gid >= 0 && gid < numGlyphs && reachable.add(gid)) {
                queue.add(gid);
            }
        }
        // The queue grows while it is scanned, so every newly found component is visited in turn.
        // reachable.add stops a glyph from being queued twice, even in cyclic composites.
        for (int q = 0; q < queue.size(); q++) {
            int glyph = queue.get(q);
            int start = locaOffsets[glyph];
            int end = locaOffsets[glyph + 1];
            // A negative numberOfContours marks a composite. A span shorter than the 10-byte glyph
            // header is treated as having no components.
            if (end - start < 10 || readShort(font, glyfOffset + start) >= 0) {
                continue;        // simple glyph: no components to chase
            }
            // Each component record holds flags (2 bytes) and glyphIndex (2 bytes), then two
            // arguments of 2 or 4 bytes each, then an optional transform of 2, 4 or 8 bytes.
            int p = glyfOffset + start + 10;
            int flags;
            do {
                if (p + 4 > glyfOffset + end) {
                    break;       // truncated record: use the components found so far
                }
                flags = readUnsignedShort(font, p);
                int component = readUnsignedShort(font, p + 2);
                if (component < numGlyphs && reachable.add(component)) {
                    queue.add(component);
                }
                p += 4;
                p += (flags & 0x0001) != 0 ? 4 : 2;           // ARG_1_AND_2_ARE_WORDS
                if ((flags & 0x0008) != 0) {
                    p += 2;                                    // WE_HAVE_A_SCALE
                } else if ((flags & 0x0040) != 0) {
                    p += 4;                                    // X_AND_Y_SCALE
                } else if ((flags & 0x0080) != 0) {
                    p += 8;                                    // TWO_BY_TWO
                }
            } while ((flags & 0x0020) != 0);                   // MORE_COMPONENTS
        }
        return reachable;
    }

    /** {@code numGlyphs + 1} loca offsets, or {@code null} when the addressed format overruns the table. */
    private static int[] readLocaOffsets(byte[] font, int[] loca, int indexToLocFormat, int numGlyphs) {
        // For 100 glyphs, format 0 needs 202 bytes and format 1 needs 404. A shorter loca aborts
        // the subset.
        int required = indexToLocFormat == 0 ? (numGlyphs + 1) * 2 : (numGlyphs + 1) * 4;
        if (loca[1] < required) {
            return null;
        }
        int[] offsets = new int[numGlyphs + 1];
        for (int k = 0; k <= numGlyphs; k++) {
            offsets[k] = indexToLocFormat == 0
                    ? readUnsignedShort(font, loca[0] + k * 2) * 2
                    : readInt(font, loca[0] + k * 4);
        }
        return offsets;
    }

    private static byte[] buildLoca(int[] offsets, int indexToLocFormat) {
        byte[] loca = new byte[indexToLocFormat == 0 ? offsets.length * 2 : offsets.length * 4];
        for (int k = 0; k < offsets.length; k++) {
            if (indexToLocFormat == 0) {
                // Format 0 stores offset/2, which is why the glyf rebuild keeps every offset even.
                writeUnsignedShort(loca, k * 2, offsets[k] / 2);
            } else {
                writeInt(loca, k * 4, offsets[k]);
            }
        }
        return loca;
    }

    private static byte[] assembleFont(byte[] font, int fontOffset, Map<Integer, int[]> tables,
                                       byte[] glyfData, byte[] locaData,
                                       Set<Integer> reachable, int numGlyphs) {
        List<Integer> keptTags = new ArrayList<>();
        Map<Integer, byte[]> rebuilt = new LinkedHashMap<>();
        int numHMetrics = -1;
        int[] hhea = tables.get(HHEA_TAG);
        // numberOfHMetrics sits at hhea offset 34. The value -1 (no usable hhea) makes
        // zeroUnusedHmtx leave hmtx alone.
        if (hhea != null && hhea[1] >= 36) {
            numHMetrics = readUnsignedShort(font, hhea[0] + 34);
        }
        for (var entry : tables.entrySet()) {
            int tag = entry.getKey();
            // Dropped tables get no directory entry. glyf and loca are always swapped for the
            // rebuilt data.
            if (DROPPED_TABLE_TAGS.contains(tag)) {
                continue;
            }
            byte[] data;
            if (tag == GLYF_TAG) {
                data = glyfData;
            } else if (tag == LOCA_TAG) {
                data = locaData;
            } else {
                int[] range = entry.getValue();
                data = Arrays.copyOfRange(font, range[0], range[0] + range[1]);
                if (tag == HEAD_TAG && data.length >= 12) {
                    writeInt(data, 8, 0);    // checkSumAdjustment
                } else if (tag == POST_TAG && data.length > 32) {
                    data = Arrays.copyOf(data, 32);   // version 3.0: no glyph-name indexes
                    writeInt(data, 0, 0x00030000);
                } else if (tag == CMAP_TAG) {
                    // The lone 0xFFFF segment with idDelta 1 maps 0xFFFF to glyph 0 (0xFFFF + 1
                    // mod 65536), so no character reaches any other glyph.
                    data = MINIMAL_CMAP.clone();      // replaced wholesale by the minimal table
                } else if (tag == HMTX_TAG) {
                    zeroUnusedHmtx(data, numHMetrics, numGlyphs, reachable);
                }
            }
            keptTags.add(tag);
            rebuilt.put(tag, data);
        }
        int count = rebuilt.size();
        // Table data begins after the 12-byte offset table and 16 bytes per directory record.
        int dataStart = 12 + count * 16;
        int total = dataStart;
        for (byte[] table : rebuilt.values()) {
            // Each table is padded to a 4-byte boundary, so a 37-byte table takes 40 bytes.
            total += (table.length + 3) & ~3;
        }
        byte[] result = new byte[total];
        writeInt(result, 0, readInt(font, fontOffset));   // scaler type follows the source ('true' etc.)
        writeUnsignedShort(result, 4, count);
        // For 11 tables this gives entrySelector 3, searchRange 128 and rangeShift 176 - 128 = 48.
        int entrySelector = 31 - Integer.numberOfLeadingZeros(Math.max(1, count));
        int searchRange = 16 << entrySelector;
        writeUnsignedShort(result, 6, searchRange);
        writeUnsignedShort(result, 8, entrySelector);
        writeUnsignedShort(result, 10, count * 16 - searchRange);
        // Directory records are written in unsigned tag order.
        keptTags.sort(Integer::compareUnsigned);
        int dirPos = 12;
        int dataPos = dataStart;
        // Table bodies are laid out in the same sorted order as the directory, so data offsets
        // rise with the tag.
        for (int tag : keptTags) {
            byte[] data = rebuilt.get(tag);
            writeInt(result, dirPos, tag);
            // The checksum covers the unpadded bytes and zero-fills the final word itself, which
            // matches the zero padding left in result.
            writeInt(result, dirPos + 4, tableChecksum(data));
            writeInt(result, dirPos + 8, dataPos);
            writeInt(result, dirPos + 12, data.length);
            System.arraycopy(data, 0, result, dataPos, data.length);
            dataPos += (data.length + 3) & ~3;
            dirPos += 16;
        }
        return result;
    }

    /**
     * Zeroes the hmtx entries of glyphs outside the subset. The trailing side bearings (glyph ids
     * >= numHMetrics) of unused glyphs drop to zero; an unused full metric is zeroed entirely, except
     * the last one, which keeps its advance width while any glyph past numHMetrics is kept, since
     * those glyphs share it.
     */
    private static void zeroUnusedHmtx(byte[] hmtx, int numHMetrics, int numGlyphs, Set<Integer> reachable) {
        // If the table is smaller than numHMetrics and numGlyphs describe, hmtx is left unchanged.
        if (numHMetrics <= 0 || numHMetrics > numGlyphs
                || hmtx.length < numHMetrics * 4 + (numGlyphs - numHMetrics) * 2) {
            return;
        }
        boolean keepTail = false;
        for (int g = numHMetrics; g < numGlyphs; g++) {
            if (reachable.contains(g)) {
                keepTail = true;
            } else {
                // The trailing lsb for glyph g sits at numHMetrics * 4 + (g - numHMetrics) * 2.
                // With 3 metrics, glyph 5 is at byte 16.
                writeUnsignedShort(hmtx, numHMetrics * 4 + (g - numHMetrics) * 2, 0);
            }
        }
        // Trailing glyphs are scanned first so keepTail is settled before the last full metric is
        // visited.
        for (int g = 0; g < numHMetrics; g++) {
            if (!reachable.contains(g)) {
                if (g == numHMetrics - 1 && keepTail) {
                    writeUnsignedShort(hmtx, g * 4 + 2, 0);     // keep the shared advance, drop the lsb
                } else {
                    writeInt(hmtx, g * 4, 0);
                }
            }
        }
    }

    /**
     * This is the sum of big-endian 32-bit words with int wraparound. A 5-byte table adds its
     * fifth byte as the high byte of a zero-padded word.
     */
    private static int tableChecksum(byte[] data) {
        int sum = 0;
        for (int p = 0; p < data.length; p += 4) {
            int word = 0;
            for (int k = 0; k < 4; k++) {
                word = (word << 8) | (p + k < data.length ? data[p + k] & 0xFF : 0);
            }
            sum += word;
        }
        return sum;
    }

    private static int fourCC(String s) {
        return (s.charAt(0) << 24) | (s.charAt(1) << 16) | (s.charAt(2) << 8) | s.charAt(3);
    }

    private static int readInt(byte[] data, int pos) {
        return ((data[pos] & 0xFF) << 24) | ((data[pos + 1] & 0xFF) << 16)
                | ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
    }

    private static int readUnsignedShort(byte[] data, int pos) {
        return ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
    }

    /**
     * The value is sign-extended, so a numberOfContours of 0xFFFF reads as -1.
     */
    private static int readShort(byte[] data, int pos) {
        return (short) readUnsignedShort(data, pos);
    }

    private static void writeInt(byte[] buf, int pos, int value) {
        buf[pos] = (byte) (value >>> 24);
        buf[pos + 1] = (byte) (value >>> 16);
        buf[pos + 2] = (byte) (value >>> 8);
        buf[pos + 3] = (byte) value;
    }

    private static void writeUnsignedShort(byte[] buf, int pos, int value) {
        buf[pos] = (byte) (value >>> 8);
        buf[pos + 1] = (byte) value;
    }
}
