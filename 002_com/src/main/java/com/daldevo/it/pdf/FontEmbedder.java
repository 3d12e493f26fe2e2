package com.daldevo.it.pdf;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

import xss.it.freetype.FontContainers;
import xss.it.freetype.CharEncoding;

/**
 * Embeds a font into the chunk object table.
 *
 * <p>The embedding is a Type0 (Identity-H) composite font:
 * a CID font with its font file and descriptor, whose character codes are glyph ids
 * (2 bytes), a {@code W} advance array, a {@code ToUnicode} CMap, and, for TrueType outlines, an
 * {@code Identity} {@code CIDToGIDMap}.
 *
 * <p>One embedder may be installed into successive chunk object tables. The first install appends a
 * fresh object set; a later install into the <em>same</em> table reuses the set when no new glyphs
 * were used, and otherwise rebuilds it under the same Type0 object id.
 *
 * <p>When the embedded program is smaller than the source font it is named as a subset.
 */
public final class FontEmbedder {

    private final byte[] fontData;
    private final int faceIndex;
    /** Font engine; {@code null} when the engine could not open the font. */
    private final FontFacade fontProgram;
    /**
     * Glyph count read from the font's {@code maxp} for a font the engine could not open; 0
     * otherwise.
     */
    private final int glyphCount;
    /** Whether a font the engine cannot open may still be accepted by its glyph count. */
    private final boolean subsetAllowed;
    private final String fontName;
    /** glyphId (also the CMap char code) -> primary unicode. */
    private final TreeMap<Integer, Integer> glyphToUnicode = new TreeMap<>();
    /** glyphId -> unicode sequence written to the CMap instead of the primary unicode. */
    private final HashMap<Integer, int[]> glyphComponents = new HashMap<>();
    private final HashMap<Integer, Integer> glyphUsage = new HashMap<>();
    /** Per chunk table → its embedded object set. */
    private final Map<ObjectTable, ObjectRecord> fontObjects = new WeakHashMap<>();

    /** One chunk's embedded object set and the state needed to re-emit it in place. */
    private static final class ObjectRecord {

        /**
         * Type0 object id; it stays the same across in-place rebuilds.
         */
        final int objectId;
        /** {@link #glyphToUnicode} size the chunk's {@code ToUnicode} CMap was emitted for. */
        int glyphCountSeen;
        /** Four objects: font file, descriptor, CID font, ToUnicode CMap. */
        int[] objectIds;
        /** Whether the object set was re-emitted in place. */
        boolean rebuilt;

        ObjectRecord(int objectId, int glyphCountSeen, int[] objectIds) {
            this.objectId = objectId;
            this.glyphCountSeen = glyphCountSeen;
            this.objectIds = objectIds;
        }
    }

    /** Object ids one embedded font occupies (font file + descriptor + CID font + ToUnicode). */
    record EmbeddedFontRefs(String baseFontName, int cidFontId, int toUnicodeId, int[] objectIds) {

    }

    /** A procedure font (Type3) source of glyph metrics. */
    public interface FontSource {

        /** Glyph-space units per em; advances scale against it. */
        int unitsPerEm();

        /** Horizontal advance in glyph-space units. */
        float advanceWidth(int codePoint);
    }

    private FontSource type3Source;
    private final Map<ObjectTable, Map<Integer, Integer>> widthCache = new WeakHashMap<>();
    private final java.util.Set<Integer> usedCodes = new java.util.HashSet<>();
    private final Map<ObjectTable, Map<Integer, Object>> docCacheA = new java.util.WeakHashMap<>();

    private final Map<ObjectTable, Map<Integer, Object>> docCacheB = new java.util.WeakHashMap<>();
    private boolean useFloatWidths;

    /** Advance width scaled to 1000 units per em; 0 when no font is loaded. */
    public synchronized float getWidth(int glyphId) {
        if (type3Source != null) {
            int upem = type3Source.unitsPerEm();
            float a = type3Source.advanceWidth(glyphId);
            // Example: an advance of 1024 at 2048 units per em is 500.
            return upem == 1000 ? a : a * 1000f / upem;
        }
        if (fontProgram == null) {
            return 0f;
        }
        // The advance getters below read the glyph loaded here, so this call comes first.
        fontProgram.getFontProgram().loadGlyph(glyphId, false);
        if (!useFloatWidths) {
            return fontProgram.getFontProgram().getGlyphAdvance();
        }
        int upem = fontProgram.getFontProgram().getUnitsPerEm();
        float a = fontProgram.getFontProgram().getGlyphAdvanceRaw();
        return upem == 1000 ? a : a * 1000f / upem;
    }

    /** Creates an embedder for the face itself or one face of a collection. */
    public FontEmbedder(byte[] ttf, int faceIndex) {
        this(ttf, faceIndex, false);
    }

    /**
     * Creates an embedder.
     *
     * @param subset    when the engine cannot open the font, accept it anyway if its {@code maxp}
     *     table counts glyphs
     */
    public FontEmbedder(byte[] ttf, int faceIndex, boolean subset) {
        // The array is cloned before unwrapping, so later changes to the caller's array never
        // reach the embedded program.
        this.fontData = FontContainers.unwrap(ttf.clone());
        this.faceIndex = faceIndex;
        this.subsetAllowed = subset;

        var engine = new FontFacade();
        // When the engine cannot open the font, it is accepted only if subset embedding is allowed
        // and the maxp table gives a positive glyph count; otherwise construction fails with
        // IllegalArgumentException.
        if (!engine.loadSourceAt(new EngineHolder(), fontData, faceIndex)) {
            int glyphs = subset ? readGlyphCount(fontData, faceIndex) : 0;
            if (glyphs <= 0) {
                throw new IllegalArgumentException("could not open the font");
            }
            fontProgram = null;
            glyphCount = glyphs;
            String named = readPostScriptName(fontData, faceIndex);
            // The fallback name is the PostScript name, or "Type3" when none is found; both are
            // sanitized like an engine name.
            fontName = sanitizeName(named != null ? named : "Type3");
            return;
        }
        fontProgram = engine;
        glyphCount = 0;
        // Selecting the Unicode cmap makes encode map code points, not platform codes, to glyph
        // ids.
        fontProgram.getFontProgram().selectCharMap(CharEncoding.UNICODE);
        fontName = sanitizeName(fontProgram.getDisplayName());
    }

    /** Offset of a face's table directory, TTC-aware; -1 when absent. */
    private static int findFaceOffset(byte[] data, int faceIndex) {
        if (data.length < 12) {
            return -1;
        }
        // A collection starts with the "ttcf" tag; a plain font has only face 0 at offset 0.
        if (data[0] == 't' && data[1] == 't' && data[2] == 'c' && data[3] == 'f') {
            // TTC: numFonts at 8, offset table at 12.
            long count = readUInt32(data, 8);
            int entry = 12 + faceIndex * 4;
            // The index must be below numFonts and its 4-byte offset entry must lie within the
            // data.
            if (faceIndex >= count || entry + 4 > data.length) {
                return -1;
            }
            long off = readUInt32(data, entry);
            // The face's 12-byte offset table header must fit inside the data.
            return (off + 12 <= data.length) ? (int) off : -1;
        }
        return faceIndex == 0 ? 0 : -1;
    }

    /** Locates an SFNT table, returning {@code {offset, length}} or {@code null} when absent. */
    private static int[] findTable(byte[] data, int faceIndex, String tag) {
        int face = findFaceOffset(data, faceIndex);
        if (face < 0) {
            return null;
        }
        int numTables = readUInt16(data, face + 4);
        for (int i = 0; i < numTables; i++) {
            // Table records are 16 bytes each, following the 12-byte offset table: tag, checksum,
            // offset, length.
            int rec = face + 12 + i * 16;
            if (rec + 16 > data.length) {
                return null;
            }
            if (data[rec] == tag.charAt(0) && data[rec + 1] == tag.charAt(1)
                    && data[rec + 2] == tag.charAt(2) && data[rec + 3] == tag.charAt(3)) {
                long tOff = readUInt32(data, rec + 8);
                long tLen = readUInt32(data, rec + 12);
                // Offset and length are summed as longs, so large values cannot wrap past the
                // bounds check.
                if (tOff + tLen > data.length) {
                    return null;
                }
                return new int[]{(int) tOff, (int) tLen};
            }
        }
        return null;
    }

    private static int readGlyphCount(byte[] data, int faceIndex) {
        int[] maxp = findTable(data, faceIndex, "maxp");
        // numGlyphs is the uint16 at offset 4 of maxp, so the table needs at least 6 bytes.
        return (maxp == null || maxp[1] < 6) ? 0 : readUInt16(data, maxp[0] + 4);
    }

    /** nameID 6 (PostScript name); {@code null} when absent. */
    private static String readPostScriptName(byte[] data, int faceIndex) {
        return readNameString(data, faceIndex, 6);
    }

    /** First non-empty name-table string with the given nameID; {@code null} if absent. */
    private static String readNameString(byte[] data, int faceIndex, int wantedId) {
        int[] name = findTable(data, faceIndex, "name");
        if (name == null || name[1] < 6) {
            return null;
        }
        int off = name[0];
        // The name header holds count at offset 2 and the string storage offset at offset 4.
        int count = readUInt16(data, off + 2);
        int storage = off + readUInt16(data, off + 4);
        for (int i = 0; i < count; i++) {
            // Name records are 12 bytes: platform, encoding, language, nameID, length, offset.
            int r = off + 6 + i * 12;
            if (r + 12 > off + name[1]) {
                break;
            }
            int platformId = readUInt16(data, r);
            int nameId = readUInt16(data, r + 6);
            int len = readUInt16(data, r + 8);
            int pos = storage + readUInt16(data, r + 10);
            if (nameId != wantedId || pos + len > data.length) {
                continue;
            }
            StringBuilder sb = new StringBuilder();
            if (platformId == 3 || platformId == 0) {
                // Platforms 0 and 3 store UTF-16BE; each 16-bit unit becomes one char and an odd
                // trailing byte is ignored.
                for (int i2 = 0; i2 + 1 < len; i2 += 2) {
                    sb.append((char) readUInt16(data, pos + i2));
                }
            } else if (platformId == 1) {
                // Platform 1 strings are read one byte per char.
                for (int i2 = 0; i2 < len; i2++) {
                    sb.append((char) (data[pos + i2] & 0xFF));
                }
            } else {
                continue;
            }
            // An empty string does not end the search; a later record with the same nameID may
            // still match.
            if (sb.length() > 0) {
                return sb.toString();
            }
        }
        return null;
    }

    private static int readUInt16(byte[] data, int pos) {
        return ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
    }

    private static long readUInt32(byte[] data, int pos) {
        // The result is a long, so values of 2^31 and above stay positive.
        return ((long) (data[pos] & 0xFF) << 24) | ((long) (data[pos + 1] & 0xFF) << 16)
                | ((long) (data[pos + 2] & 0xFF) << 8) | (long) (data[pos + 3] & 0xFF);
    }

    /** Returns the glyph id for a unicode codepoint and records the glyph->unicode mapping. */
    public int encode(int unicode) {
        int glyphId = lookupGlyph(unicode);
        if (glyphId != 0) {
            synchronized (this) {
                Integer existing = glyphToUnicode.get(glyphId);
                // The first real code point wins; only a missing, -1 or 0 entry is overwritten.
                // Glyph 0 is never recorded.
                if (existing == null || existing == -1 || existing == 0) {
                    glyphToUnicode.put(glyphId, unicode);
                }
            }
        }
        return glyphId;
    }

    private int lookupGlyph(int codepoint) {
        return fontProgram != null ? fontProgram.getGlyphIndex(codepoint) : 0;
    }

    /**
     * Installs the embedded-font object set into the chunk object table and returns the Type0 font
     * object id. A repeated install returns the same id and rebuilds the set only when new glyphs
     * were used.
     */
    public synchronized int install(ObjectTable table) {
        // A Type3 source has no font program to embed here.
        if (type3Source != null) {
            throw new IllegalStateException("a Type3 font installs per chunk: installType3");
        }
        var record = fontObjects.get(table);
        if (record != null) {
            // Equal sizes mean no glyph was added since the last install into this table, so the
            // emitted set still covers every used glyph.
            if (record.glyphCountSeen == glyphToUnicode.size()) {
                return record.objectId;
            }
            // The Type0 dictionary is refilled in place, so its object id, and any reference
            // already made to it, stays valid. The previous four objects are discarded only after
            // it points at their replacements. If the stored object is not a dictionary, a fresh
            // set with a new Type0 id replaces the record.
            if (table.getObject(record.objectId) instanceof PdfDictionary t0) {
                var refs = buildFontObjects(table);
                fillType0Dict(t0, table, refs);
                for (int id : record.objectIds) {
                    table.discard(id);
                }
                record.objectIds = refs.objectIds();
                record.glyphCountSeen = glyphToUnicode.size();
                record.rebuilt = true;
                return record.objectId;
            }
        }

        var refs = buildFontObjects(table);
        var t0dict = new PdfDictionary();
        fillType0Dict(t0dict, table, refs);
        int t0Id = table.addNew(t0dict);
        fontObjects.put(table, new ObjectRecord(t0Id, glyphToUnicode.size(), refs.objectIds()));
        return t0Id;
    }

    private static void appendBfCharBlocks(StringBuilder cmap, java.util.List<String> entries) {
        // A bfchar block may hold at most 100 entries, so 250 entries are written as blocks of
        // 100, 100 and 50; no entries write no block.
        final int perBlock = 100;
        for (int start = 0; start < entries.size(); start += perBlock) {
            int end = Math.min(entries.size(), start + perBlock);
            cmap.append(end - start).append(" beginbfchar\n");
            for (int i = start; i < end; i++) {
                cmap.append(entries.get(i)).append('\n');
            }
            cmap.append("endbfchar\n");
        }
    }

    private EmbeddedFontRefs buildFontObjects(ObjectTable table) {
        byte[] program = TrueTypeSubsetter.subset(fontData, faceIndex, glyphToUnicode.keySet());
        // A program smaller than the source font is a subset and carries a tag prefix; a whole
        // font keeps its name.
        String subsetBaseFont = program.length < fontData.length ? makeSubsetTag() + "+" + fontName : fontName;
        boolean ttOutlines = TrueTypeSubsetter.isSupportedFont(
                program, program == fontData ? faceIndex : 0);

        PdfDictionary fileDict = new PdfDictionary();
        if (ttOutlines) {
            // FontFile2 streams carry the uncompressed program length as Length1; non-TrueType
            // outlines go to FontFile3 with subtype OpenType.
            fileDict.put(PdfKey.of("Length1"), new PdfNumber(program.length));
        } else {
            fileDict.put(PdfKey.of("Subtype"), new PdfName(PdfKey.of("OpenType")));
        }
        int fontFileId = table.addNew(new PdfStream(program, fileDict));

        PdfDictionary descriptor = new PdfDictionary();
        descriptor.put(PdfKey.of("Type"), new PdfName(PdfKey.of("FontDescriptor")));
        descriptor.put(PdfKey.of("FontName"), new PdfName(PdfKey.of(subsetBaseFont)));
        descriptor.put(PdfKey.of("Flags"), new PdfNumber(getFontFlags()));
        int ascent = fontProgram != null ? fontProgram.getAscent() : 0;
        int descent = fontProgram != null ? fontProgram.getDescent() : 0;
        // The box spans 0 to 1000 horizontally and descent to ascent vertically.
        PdfArray fontBBox = new PdfArray();
        fontBBox.add(new PdfNumber(0));
        fontBBox.add(new PdfNumber(descent));
        fontBBox.add(new PdfNumber(1000));
        fontBBox.add(new PdfNumber(ascent));
        descriptor.put(PdfKey.of("FontBBox"), fontBBox);
        descriptor.put(PdfKey.of("ItalicAngle"), new PdfNumber(0));
        descriptor.put(PdfKey.of("Ascent"), new PdfNumber(ascent));
        descriptor.put(PdfKey.of("Descent"), new PdfNumber(descent));
        descriptor.put(PdfKey.of("CapHeight"), new PdfNumber(ascent));
        descriptor.put(PdfKey.of("StemV"), new PdfNumber(80));
        descriptor.put(PdfKey.of(ttOutlines ? "FontFile2" : "FontFile3"),
                new PdfReference(table, fontFileId));
        int descriptorId = table.addNew(descriptor);

        PdfDictionary cid = new PdfDictionary();
        cid.put(PdfKey.of("Type"), new PdfName(PdfKey.of("Font")));
        cid.put(PdfKey.of("Subtype"), new PdfName(PdfKey.of(
                ttOutlines ? "CIDFontType2" : "CIDFontType0")));
        cid.put(PdfKey.of("BaseFont"), new PdfName(PdfKey.of(subsetBaseFont)));
        PdfDictionary cidSysInfo = new PdfDictionary();
        cidSysInfo.put(PdfKey.of("Registry"), new PdfHexString(PdfKey.of("Adobe")));
        cidSysInfo.put(PdfKey.of("Ordering"), new PdfHexString(PdfKey.of("Identity")));
        cidSysInfo.put(PdfKey.of("Supplement"), new PdfNumber(0));
        cid.put(PdfKey.of("CIDSystemInfo"), cidSysInfo);
        cid.put(PdfKey.of("FontDescriptor"), new PdfReference(table, descriptorId));
        cid.put(PdfKey.of("DW"), new PdfNumber(1000));
        cid.put(PdfKey.of("W"), buildWidthArray());
        if (ttOutlines) {
            // With Identity-H the CID equals the glyph id, so an Identity map is emitted for
            // TrueType outlines only.
            cid.put(PdfKey.of("CIDToGIDMap"), new PdfName(PdfKey.of("Identity")));
        }
        int cidId = table.addNew(cid);

        // The four ids are listed in the order the record documents: font file, descriptor, CID
        // font, ToUnicode.
        int toUnicodeId = table.addNew(new PdfStream(buildToUnicodeCMap()));
        return new EmbeddedFontRefs(subsetBaseFont, cidId, toUnicodeId,
                new int[]{fontFileId, descriptorId, cidId, toUnicodeId});
    }

    private static void fillType0Dict(PdfDictionary t0, ObjectTable table, EmbeddedFontRefs refs) {
        t0.put(PdfKey.of("Type"), new PdfName(PdfKey.of("Font")));
        t0.put(PdfKey.of("Subtype"), new PdfName(PdfKey.of("Type0")));
        t0.put(PdfKey.of("BaseFont"), new PdfName(PdfKey.of(refs.baseFontName())));
        t0.put(PdfKey.of("Encoding"), new PdfName(PdfKey.of("Identity-H")));
        PdfArray desc = new PdfArray();
        desc.add(new PdfReference(table, refs.cidFontId()));
        t0.put(PdfKey.of("DescendantFonts"), desc);
        t0.put(PdfKey.of("ToUnicode"), new PdfReference(table, refs.toUnicodeId()));
    }

    /** PDF font descriptor flags for the loaded font. */
    private int getFontFlags() {
        // Bits: 1 fixed pitch, 1<<5 nonsymbolic, 1<<6 italic, 1<<18 force bold.
        int flags = PdfFontBase.FLAG_NONSYMBOLIC;
        com.daldevo.it.pdf.FontSource program = fontProgram != null ? fontProgram.getFontProgram() : null;
        if (program == null) {
            return flags;
        }
        if (program.isFixedWidth()) {
            flags |= 1;
        }
        if (program.isItalic()) {
            flags |= PdfFontBase.FLAG_ITALIC;
        }
        if (program.isBold()) {
            flags |= 1 << 18; // ForceBold
        }
        return flags;
    }

    private String makeSubsetTag() {
        int hash = fontName.hashCode();
        for (Integer g : glyphToUnicode.keySet()) {
            hash = hash * 31 + g;
        }
        var sb = new StringBuilder(6);
        // Masking clears the sign bit so each remainder is 0..25 and yields 'A'..'Z'. Example: v =
        // 27 gives 'B', then v = 1 gives 'B', then four 'A's, so the tag is "BBAAAA".
        int v = hash & 0x7FFFFFFF;
        for (int i = 0; i < 6; i++) {
            sb.append((char) ('A' + (v % 26)));
            v /= 26;
        }
        return sb.toString();
    }

    private PdfArray buildWidthArray() {
        PdfArray w = new PdfArray();
        // Glyph ids come out ascending because the map is sorted; each is written as "gid
        // [width]", and unlisted glyphs take DW.
        for (int gid : glyphToUnicode.keySet()) {
            w.add(new PdfNumber(gid));
            PdfArray widthArr = new PdfArray();
            widthArr.add(useFloatWidths ? new PdfNumber(getWidth(gid)) : new PdfNumber((int) getWidth(gid)));
            w.add(widthArr);
        }
        return w;
    }

    private byte[] buildToUnicodeCMap() {
        var sb = new StringBuilder();
        sb.append("/CIDInit /ProcSet findresource begin\n");
        sb.append("12 dict begin\nbegincmap\n");
        sb.append("/CIDSystemInfo << /Registry (Adobe) /Ordering (UCS) /Supplement 0 >> def\n");
        sb.append("/CMapName /Adobe-Identity-UCS def\n/CMapType 2 def\n");
        sb.append("1 begincodespacerange <0000> <FFFF> endcodespacerange\n");
        var entries = new java.util.ArrayList<String>();
        for (var e : glyphToUnicode.entrySet()) {
            // A glyph whose unicode is -1 gets no CMap entry.
            if (e.getValue() == -1) {
                continue;
            }
            // A component sequence replaces the primary unicode, so one glyph can map to several
            // characters.
            int[] parts = glyphComponents.get(e.getKey());
            var target = new StringBuilder();
            if (parts == null) {
                target.append(toUtf16Hex(e.getValue()));
            } else {
                for (int p : parts) {
                    target.append(toUtf16Hex(p));
                }
            }
            entries.add("<" + toHex4(e.getKey()) + "> <" + target + ">");
        }
        appendBfCharBlocks(sb, entries);
        sb.append("endcmap\nCMapName currentdict /CMap defineresource pop\nend\nend\n");
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static String toHex4(int codepoint) {
        // Character codes are two bytes, so the value is masked to stay four hex digits within the
        // 0000 to FFFF code space.
        return String.format(Locale.ROOT, "%04X", codepoint & 0xFFFF);
    }

    private static String toUtf16Hex(int codepoint) {
        if (codepoint <= 0xFFFF) {
            return toHex4(codepoint);
        }
        // Code points above the BMP become a surrogate pair. Example: U+1F600 gives v = 0xF600,
        // high 0xD800 + 0x3D = D83D and low 0xDC00 + 0x200 = DE00, so "D83DDE00".
        int v = codepoint - 0x10000;
        return toHex4(0xD800 + (v >> 10)) + toHex4(0xDC00 + (v & 0x3FF));
    }

    private static String sanitizeName(String name) {
        if (name == null) {
            return "EmbeddedFont";
        }
        var sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Only ASCII letters, digits, '-' and '+' survive. Example: "My Font Bold" becomes
            // "MyFontBold"; a name with none of these falls back to "EmbeddedFont".
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9') || c == '-' || c == '+') {
                sb.append(c);
            }
        }
        return sb.length() == 0 ? "EmbeddedFont" : sb.toString();
    }
}
