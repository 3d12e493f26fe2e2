/*
 * Builds PDF font objects from font dictionaries and holds what they share. A factory picks a
 * concrete subclass by the Subtype entry. The base class reads the font descriptor, the embedded
 * font program and a ToUnicode CMap that is loaded lazily under a lock. Character codes go from
 * readCode to a glyph id and then through layoutGlyphs, which turns each code into a PlacedGlyph
 * with width, origin and matrix. When the font's own program cannot resolve a code, a substitute
 * face from the process-wide FontMatcher is opened once per font and reached through metricsList.
 * deriveMissingMetrics reads the box, ascent, descent and font source that readFontDescriptor
 * stores, and replaces only values still at zero.
 */
package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import xss.it.freetype.CharEncoding;

public abstract class PdfFontBase {

    private static final PdfKey SUBTYPE_KEY = PdfKey.of("Subtype");
    private static final PdfKey BASE_FONT_KEY = PdfKey.of("BaseFont");
    private static final PdfKey TRUE_TYPE_KEY = PdfKey.of("TrueType");
    private static final PdfKey TYPE1_KEY = PdfKey.of("Type1");
    private static final PdfKey MM_TYPE1_KEY = PdfKey.of("MMType1");
    private static final PdfKey TYPE0_KEY = PdfKey.of("Type0");
    private static final PdfKey TYPE3_KEY = PdfKey.of("Type3");
    protected static final PdfKey FLAGS_KEY = PdfKey.of("Flags");
    private static final PdfKey ITALIC_ANGLE_KEY = PdfKey.of("ItalicAngle");
    private static final PdfKey STEM_V_KEY = PdfKey.of("StemV");
    private static final PdfKey ASCENT_KEY = PdfKey.of("Ascent");
    private static final PdfKey DESCENT_KEY = PdfKey.of("Descent");
    private static final PdfKey CAP_HEIGHT_KEY = PdfKey.of("CapHeight");
    private static final PdfKey FONT_BBOX_KEY = PdfKey.of("FontBBox");
    private static final PdfKey FONT_FILE_KEY = PdfKey.of("FontFile");
    private static final PdfKey FONT_FILE2_KEY = PdfKey.of("FontFile2");
    private static final PdfKey FONT_FILE3_KEY = PdfKey.of("FontFile3");
    private static final PdfKey TO_UNICODE_KEY = PdfKey.of("ToUnicode");
    protected final CoreDocument document;
    protected final PdfDictionary fontDict;
    protected final FontFacade metrics = new FontFacade();
    protected StreamDecoder fontProgram;
    /**
     * Holds the parsed ToUnicode map, or null when the dictionary has no ToUnicode stream. It is
     * written before the volatile toUnicodeLoaded flag is set, so a thread that sees the flag as
     * true also sees the map.
     */
    private volatile ToUnicodeCMap toUnicodeMap;
    /**
     * Set to true after the first load attempt, even when no stream exists, so a missing ToUnicode
     * is never looked up again.
     */
    private volatile boolean toUnicodeLoaded;
    private final Object toUnicodeLock = new Object();
    /**
     * All four values are -1. The base getGlyphBBox returns it for every code, and because its
     * left equals its right, deriveMissingMetrics skips it.
     */
    protected static final Rect DEFAULT_BBOX = new Rect(-1, -1, -1, -1);

    /**
     * Lazy holder: the JVM initializes this class on the first call to getDefaults, so one
     * EngineHolder is created without explicit locking.
     */
    static final class DefaultsHolder {
        static final EngineHolder defaults=new EngineHolder();
    }

    protected static EngineHolder getDefaults() {
        return DefaultsHolder.defaults;
    }

    /**
     * Uses the same holder pattern. The first getSharedCache call builds a matcher over the font
     * registry wrapped with substitutions, and it initializes DefaultsHolder first because the
     * matcher is built from its defaults.
     */
    static final class CacheHolder {
        static final FontMatcher cache = createCache();

        private static FontMatcher createCache() {
            FontMatcher instance = new FontMatcher(DefaultsHolder.defaults);
            instance.setSource(FontDirectories.wrapWithSubstitutions(FontDirectories.loadFontRegistry()));
            return instance;
        }
    }

    public static FontMatcher getSharedCache() {
        return CacheHolder.cache;
    }

    protected PdfFontBase(CoreDocument document, PdfDictionary fontDict) {
        this.document = document;
        this.fontDict = fontDict;
        this.baseFontName = fontDict.getName(BASE_FONT_KEY);
    }

    /**
     * Serves as the key passed to document.getCache. The map it returns caches standard fonts by
     * their NameIndex position, separately for each document.
     */
    private static final Object cacheLock = new Object();

    /**
     * Builds a standard font from a name alone and returns null for names NameIndex does not know.
     * It makes a Type1 dictionary with WinAnsiEncoding, and BaseFont is the name stored at the
     * found index. The cache is keyed by that index rather than by the requested name, and only
     * non-null results are stored.
     */
    public static PdfFontBase loadFont(CoreDocument document,PdfKey name) {
        int fontIndex = NameIndex.indexOf(name);
        if (fontIndex == -1) {
            return null;
        }
        PdfKey baseName = NameIndex.nameAt(fontIndex);
        Map cache = document !=null ? document.getCache(cacheLock) : null;
        if (cache != null) {
            PdfFontBase cached = (PdfFontBase) cache.get(fontIndex);
            if (cached != null) {
                return cached;
            }
        }
        var dict = new PdfDictionary();
        dict.put(PdfKey.of("Type"), new PdfName(PdfKey.of("Font")));
        dict.put(SUBTYPE_KEY, new PdfName(TYPE1_KEY));
        dict.put(BASE_FONT_KEY, new PdfName(baseName));
        dict.put(PdfKey.of("Encoding"), new PdfName(PdfKey.of("WinAnsiEncoding")));
        PdfFontBase font = createFont(null,dict);
        if (cache != null && font != null) {
            cache.put(fontIndex, font);
        }
        return font;
    }

    /**
     * TrueType goes to TrueTypeFont, or to CompositeFont when isOpenTypeFont says so. Type1 and
     * MMType1 both go to Type1Font, Type0 to CompositeFont and Type3 to Type3Font. Any other or
     * missing subtype gives null, and so does a built font whose isValid is false.
     */
    public static PdfFontBase createFont(CoreDocument document,PdfDictionary dict) {
        if (dict == null) {
            return null;
        }
        PdfKey subtype = dict.getNameObject(SUBTYPE_KEY);
        PdfFontBase font;
        if (TRUE_TYPE_KEY.equals(subtype)) {
            font = isOpenTypeFont(dict) ?  new CompositeFont(document,dict)  : new TrueTypeFont(document,dict);
        } else if (TYPE1_KEY.equals(subtype) || MM_TYPE1_KEY.equals(subtype)) {
            font = new Type1Font(document,dict);
        } else if(TYPE0_KEY.equals(subtype) ) {
            font = new CompositeFont(document,dict);
        } else  if(TYPE3_KEY.equals(subtype) ) {
            font = new Type3Font(document,dict);
        }else
            return null;
        return font.isValid() ? font : null;
    }

    /**
     * Each row is four bytes compared against the start of BaseFont in isOpenTypeFont.
     */
    private static final byte[][] SIGNATURES = {new byte[]{(byte) 0xCB, (byte) 0xCE, (byte) 0xCC, (byte) 0xE5}, new byte[]{(byte) 0xBF, (byte) 0xAC, (byte) 0xCC, (byte) 0xE5}, new byte[]{(byte) 0xBA, (byte) 0xDA, (byte) 0xCC, (byte) 0xE5},
            new byte[]{(byte) 0xB7, (byte) 0xC2, (byte) 0xCB, (byte) 0xCE}, new byte[]{(byte) 0xD0, (byte) 0xC2, (byte) 0xCB, (byte) 0xCE}};

    /**
     * A TrueType dictionary whose BaseFont starts with one of the SIGNATURES rows is built as
     * composite, unless its descriptor embeds FontFile2. A name shorter than four bytes is
     * compared by its whole length.
     */
    private static boolean isOpenTypeFont(PdfDictionary dict) {
        PdfKey baseFont = dict.getName(BASE_FONT_KEY);
        PdfKey prefix = baseFont.takeFirst(Math.min(4, baseFont.length()));
        for (byte[] signature : SIGNATURES) {
            if (prefix.equals(PdfKey.of(signature))) {
                PdfDictionary descriptor = dict.getDictionary(FONT_DESCRIPTOR_KEY);
                return descriptor == null || !descriptor.hasKey(FONT_FILE2_NAME_KEY);
            }
        }
        return false;
    }

    protected abstract boolean isValid();

    public abstract int getGlyphId(int code);

    public abstract boolean usesEncoding();

    public abstract int getGlyphWidth(int code);

    /**
     * Nonzero only for fonts with neither an embedded program nor composite codes, matching glyphWidth
     * in layoutGlyphs.
     */
    public int getDisplayWidth(int code) {
        return (!hasEmbeddedProgram() && !isComposite()) ? getGlyphWidth(code) : 0;
    }

    /**
     * pos is a one-element cursor shared with the caller and moved forward by the bytes consumed.
     * Here each code is one byte, and the mask removes the sign, so the byte 0xC8 gives 200 rather
     * than -56.
     */
    public int readCode(byte[] bytes, int[] pos) {
        int code = bytes[pos[0]] & 0xFF;
        pos[0]++;
        return code;
    }

    /**
     * Returns 0 when the font has no ToUnicode map. SimpleFont2 reads this 0 as "not found" and
     * falls back to its encoding.
     */
    public int getCharCode(int unicode) {
        ensureToUnicodeLoaded();
        return toUnicodeMap != null ? toUnicodeMap.getCode(unicode) : 0;
    }

    /**
     * Returns Chars.EMPTY rather than null when there is no map, so callers can test isEmpty
     * directly.
     */
    public Chars getCharMapping(int code) {
        ensureToUnicodeLoaded();
        return toUnicodeMap != null ? toUnicodeMap.getUnicode(code) :  Chars.EMPTY;
    }

    /**
     * Double-checked locking. The fast path reads the volatile flag without locking, and the check
     * inside the lock makes sure only one thread decodes the stream.
     */
    private void ensureToUnicodeLoaded() {
        if (toUnicodeLoaded) {
            return;
        }
        synchronized (toUnicodeLock) {
            if (toUnicodeLoaded) {
                return;
            }
            PdfStream toUnicodeStream = fontDict.getIndirect(TO_UNICODE_KEY);
            if (toUnicodeStream != null) {
                StreamDecoder decoder = new StreamDecoder(toUnicodeStream);
                decoder.decode();
                toUnicodeMap = new ToUnicodeCMap(decoder.decodedArray());
            }
            toUnicodeLoaded = true;
        }
    }

    /**
     * Codes outside 0-255 give null. A non-empty name from Differences wins over the base table. A
     * BUILTIN type has no table here, so without a Differences name the result is null.
     */
    protected static String lookupGlyphName(FontEncoding.EncodingType type,String[] names, int code) {
        if (code < 0 || code >= 256) {
            return null;
        }
        if (names != null && names[code] != null && !names[code].isEmpty()) {
            return names[code];
        }
        if (type == FontEncoding.EncodingType.BUILTIN) {
            return null;
        }
        return FontEncoding.glyphName(type, code);
    }

    public Rect getGlyphBBox(int code) {
        return DEFAULT_BBOX;
    }

    public boolean isComposite() {
        return false;
    }

    /**
     * Writes only the low 8 bits, so code 0x141 is written as 0x41. This mirrors the single-byte
     * readCode.
     */
    public void writeCode(PdfStringBuilder out,int code) {
        out.appendByte(code & 0xFF);
    }

    public boolean isType1() {
        return false;
    }

    /**
     * False for a font other than Type 1 or when a program is already decoded. Any subclass that reports
     * isType1 must be a Type1Font, because of the cast.
     */
    public boolean canUseFontProgram() {
        if (!isType1()) {
            return false;
        }
        if (fontProgram != null) {
            return false;
        }
        return ((Type1Font) this).isStandardFont();
    }

    public FontCharset getFontProgram() {
        FontOptions options = metrics.getOptions();
        return options != null ? options.getCharset() : null;
    }

    public boolean isType3() {
        return false;
    }

    public boolean hasEmbeddedProgram() {
        return fontProgram != null;
    }

    public FontFacade getMetrics() {
        return metrics;
    }

    private final List<FontFacade> metricsList = new ArrayList<>();

    /**
     * -1 always means no glyph. A font with an embedded program, and any font that is not
     * TrueType, accept every other value, including 0. A TrueType font without a program rejects 0
     * unless treatZeroAsNotdef is set, and layoutGlyphs sets it when a ToUnicode stream exists.
     */
    public boolean isValidCode(int code, boolean treatZeroAsNotdef) {
        if (code == -1) {
            return false;
        }
        if (hasEmbeddedProgram()) {
            return true;
        }
        if (!(this instanceof TrueTypeFont)) {
            return true;
        }
        return code != 0 || treatZeroAsNotdef;
    }

    /**
     * The substitute face is opened only on the first call, under the metricsList monitor. It is
     * requested as Arial with the font's flags, italic angle and vertical mode, and with weight
     * stemV*5 (StemV 80 gives 400). The weight falls back to 400 when the product leaves int
     * range. The returned index is 0 in every case.
     */
    public int ensureMetricsLoaded(int code) {
        synchronized (metricsList) {
            if (metricsList.isEmpty()) {
                FontFacade metrics = new  FontFacade();
                long weightLong = stemV * 5L;
                int weight = (weightLong >= Integer.MIN_VALUE && weightLong <= Integer.MAX_VALUE) ?(int) weightLong : 400;
                metrics.openWithOptions(getSharedCache(),PdfKey.of("Arial"),this instanceof TrueTypeFont,flags, weight, italicAngle, Codepage.DEF_ANSI, isVertical());
                metricsList.add(metrics);
            }
        }
        return 0;
    }

    /**
     * Finds the glyph in the face at index through Unicode: the first character of the code's
     * mapping, or the raw code when the mapping is empty. A missing face and glyph 0 both give -1.
     */
    public int getGlyphIndex(int index, int code) {
        FontFacade metrics = getMetricsAt(index);
        if (metrics == null) {
            return -1;
        }
        Chars mapping = getCharMapping(code);
        int glyphCode = metrics.getGlyphIndex((!mapping.isEmpty()) ? (int)mapping.first() : code);
        return glyphCode == 0 ? -1 : glyphCode;
    }

    /**
     * Synchronized so that a read cannot race with the add in ensureMetricsLoaded.
     */
    public FontFacade getMetricsAt(int index) {
        synchronized (metricsList) {
            return (index >= 0 && index < metricsList.size()) ? metricsList.get(index) : null;
        }
    }

    public boolean isVertical() {
        return false;
    }

    protected boolean allowsFallback() {
        return true;
    }

    private boolean needsWidthCorrection(FontFacade metrics, boolean hasCidMap) {
        // Only a substituted face for a non-standard, non-embedded font gets its widths adjusted
        if (hasCidMap || hasEmbeddedProgram() || !allowsFallback()) {
            return false;
        }
        // Names found in NameIndex, compared in lower case, are standard fonts and need no
        // correction. A missing or fallback substitute is also left alone. Otherwise the
        // correction applies only when the substitute face does not carry the font's own name.
        PdfKey normalizedName = getBaseFontName().toLowerCase();
        if (NameIndex.indexOf(normalizedName) != -1) {
            return false;
        }
        FontOptions options = metrics != null ? metrics.getOptions() : null;
        if (options == null || options.isFallback()) {
            return false;
        }
        return !options.hasName(normalizedName);
    }

    /**
     * A code of -1 produces no entry, so the result can be shorter than codes and its indices may
     * not line up with codes. xPos must be at least as long as codes, while a short yPos gives y =
     * 0.
     */
    public List<PlacedGlyph> layoutGlyphs(int[] codes, float[] xPos, float[] yPos) {
        List<PlacedGlyph> list = new ArrayList<>(codes.length);
        CompositeFont composite = (this instanceof CompositeFont) ? (CompositeFont) this : null;
        // True only for vertical composite fonts, and it turns off width correction for every
        // glyph.
        boolean hasCidMap = composite != null && composite.isVertical();
        // Whether code 0 is accepted in isValidCode depends on a ToUnicode stream being present,
        // not on whether it parses.
        boolean hasToUnicode = getFontDict() != null && getFontDict().getIndirect(TO_UNICODE_KEY) != null;
        for (int i = 0; i < codes.length; i++) {
            int code = codes[i];
            if (code == -1) {
                continue;
            }
            PlacedGlyph state = new PlacedGlyph();
            list.add(state);

            state.composite = composite != null;

            Chars mapped = getCharMapping(code);
            state.unicode = !mapped.isEmpty() ? (int)mapped.first() : code;
            boolean[] wasFound = new boolean[1];
            state.glyphId = (composite != null) ? composite.lookupGlyphId(code, wasFound) : getGlyphId(code);

            FontFacade renderMetrics;
            // fontIndex is -1 when the font's own metrics are used. Otherwise it holds the fallback
            // face index, and the glyph id is re-resolved through Unicode.
            if (isValidCode(state.glyphId, hasToUnicode)) {
                renderMetrics = getMetrics();
                state.fontIndex = -1;
            } else {
                int idx = ensureMetricsLoaded(code);
                renderMetrics = getMetricsAt(idx);
                state.fontIndex = idx;
                state.glyphId = getGlyphIndex(idx, code);
            }
            state.glyphWidth = (!hasEmbeddedProgram() && !isComposite()) ? getGlyphWidth(code) : 0;
            state.origin = new PointF(xPos[i], i < yPos.length ? yPos[i] : 0);
            state.useMatrix = false;

            float widthScale = 1.0f;
            // Example: with PDF width 600 and substitute width 500, the glyph is shifted right by
            // (600-500)/2000 = 0.05 and not scaled. With PDF width 400 and substitute width 500,
            // the matrix scales x by 0.8. With 501 against 500, neither branch runs, because 501
            // is not greater than 500+1.
            if (needsWidthCorrection(renderMetrics, hasCidMap)) {
                int pdfGlyphWidth = getGlyphWidth(code);
                int m = renderMetrics.measureChar(state.glyphId);
                if(m!=0&&pdfGlyphWidth>m+1){
                    state.origin=new PointF(state.origin.getX() + (pdfGlyphWidth - m) / 2000f, state.origin.getY());
                } else if(pdfGlyphWidth!=0&& m != 0&& pdfGlyphWidth < m) {
                    widthScale = (float)pdfGlyphWidth / m;
                    state.matrix[0] = widthScale;
                    state.matrix[1] = 0; state.matrix[2] = 0; state.matrix[3] = 1;
                    state.useMatrix = true;
                }
            }

            if (composite != null) {
                // Vertical metrics are looked up by CID rather than by raw code. Entries 1-4 of
                // the result form the matrix and entries 5-6 the origin offset, each converted
                // through TO_FLOAT.
                int cid = composite.mapCodeToCid(code);
                int[] vMetric = composite.findVerticalSubstitution(cid);
                // Vertical metrics override the matrix and origin unless the lookup flagged the glyph
                if (vMetric != null && !wasFound[0]) {
                    // The first row is multiplied by widthScale so that a squeeze from width
                    // correction is kept.
                    state.matrix[0] = CompositeFont.TO_FLOAT(vMetric[1]) * widthScale; state.matrix[1] = CompositeFont.TO_FLOAT(vMetric[2]) * widthScale;
                    state.matrix[2] = CompositeFont.TO_FLOAT(vMetric[3]); state.matrix[3] = CompositeFont.TO_FLOAT(vMetric[4]);
                    state.origin = new PointF(state.origin.getX() + CompositeFont.TO_FLOAT(vMetric[5]), state.origin.getY() + CompositeFont.TO_FLOAT(vMetric[6]));
                    state.useMatrix = true;
                }
            }
        }
        return list;
    }

    /**  BaseFont. */
    public PdfKey getBaseFontName() {
        return baseFontName;
    }
    /**
     * Field initializers run before the constructor body, so the BaseFont value read there
     * replaces this default.
     */
    protected PdfKey baseFontName = PdfKey.of("");

    public int getFlags() {
        return flags;
    }

    public PdfDictionary getFontDict() {
        return fontDict;
    }

    public Rect getFontBBox() {
        return fontBBox;
    }

    public int getAscent() {
        return ascent;
    }

    public int getDescent() {
        return descent;
    }

    public boolean hasMetricsTable() {
        return metrics.getFontProgram() != null;
    }

    protected boolean isSymbolic() {
        return (flags & FLAG_SYMBOLIC) != 0;
    }

    protected boolean isNonsymbolic() {
        return (flags & FLAG_NONSYMBOLIC) != 0;
    }

    /**
     * Selects the first cmap with exactly this platform and encoding pair and returns whether the
     * selection succeeded. It returns false when no cmap matches.
     */
    protected static boolean hasMappingFor(FontSource font, int platformId, int encodingId) {
        for (int i = 0; i < font.getCharMapCount(); i++) {
            if (font.getCharMapPlatformId(i) == platformId && font.getCharMapEncodingId(i) == encodingId) {
                return font.selectCharMapIndex(i);
            }
        }
        return false;
    }

    /**
     * A Windows Unicode cmap (3,1) is selected at once. Otherwise the first cmap with a Unicode
     * encoding is used, but only when no (3,0) cmap exists. For example, a font with a Unicode
     * cmap and a (3,0) cmap gets no selection and returns false.
     */
    protected static boolean selectCmap(FontSource font) {
        boolean fallbackUnicode = false;
        int unicodeIndex = 0;
        boolean hasMsSymbol = false;
        for (int i = 0; i < font.getCharMapCount(); i++) {
            int platformId = font.getCharMapPlatformId(i);
            int encodingId = font.getCharMapEncodingId(i);
            if (platformId == 3 && encodingId == 1) {
                return font.selectCharMapIndex(i);
            }
            if (platformId == 3 && encodingId == 0) {
                hasMsSymbol = true;
                continue;
            }
            if (!fallbackUnicode && font.getCharMapEncoding(i) == CharEncoding.UNICODE) {
                fallbackUnicode = true;
                unicodeIndex = i;
            }
        }
        if (fallbackUnicode && !hasMsSymbol) {
            return font.selectCharMapIndex(unicodeIndex);
        }
        return false;
    }

    /**
     * Keys that are absent keep the current field values. ItalicAngle is applied only when
     * negative, which also sets FLAG_ITALIC. A zero or positive angle changes neither italicAngle
     * nor flags.
     */
    protected void readFontDescriptor(PdfDictionary descriptor) {
        flags = descriptor.getIntOr(FLAGS_KEY, DEF_FLAGS);
        boolean absItalic = descriptor.hasKey(ITALIC_ANGLE_KEY);
        if (absItalic) {
            int ia = descriptor.getInt(ITALIC_ANGLE_KEY);
            if (ia < 0) {
                flags |= FLAG_ITALIC;
                italicAngle = ia;
            }
        }

        boolean absStem = descriptor.hasKey(STEM_V_KEY);
        if (absStem) {
            stemV = descriptor.getInt(STEM_V_KEY);
        }

        boolean absAscent = descriptor.hasKey(ASCENT_KEY);
        if (absAscent) {
            ascent = descriptor.getInt(ASCENT_KEY);
        }

        boolean absDescent = descriptor.hasKey(DESCENT_KEY);
        if (absDescent) {
            descent = descriptor.getInt(DESCENT_KEY);
        }
        // Marks a descriptor that supplies all of the main metrics
        if (absItalic && absAscent &&descriptor.hasKey(CAP_HEIGHT_KEY) && absDescent && absStem) {
            flags |= 0x80000;
        }

        // A positive descent above 10 is flipped, so 200 becomes -200. Values from 1 to 10 are
        // kept as they are.
        if (descent > 10) {
            descent = -descent;
        }
        PdfArray bbox = descriptor.getArray(FONT_BBOX_KEY);
        if (bbox != null) {
            // FontBBox [llx lly urx ury] is stored as Rect(llx, ury, urx, lly). This is the same
            // left, top, right, bottom order used for the glyph union in deriveMissingMetrics.
            fontBBox = new Rect(bbox.getIntAt(0),  bbox.getIntAt(3), bbox.getIntAt(2), bbox.getIntAt(1));
        }
        // Only the first of FontFile, FontFile2 and FontFile3 that is present is used.
        PdfStream fontFile = descriptor.getIndirect(FONT_FILE_KEY);
        if (fontFile == null) {
            fontFile = descriptor.getIndirect(FONT_FILE2_KEY);
        }
        if (fontFile == null) {
            fontFile = descriptor.getIndirect(FONT_FILE3_KEY);
        }
        if (fontFile == null) {
            return;
        }
        StreamDecoder decoder = new StreamDecoder(fontFile);
        decoder.decode();
        this.fontProgram = decoder;
        // If the decoded bytes cannot be loaded, fontProgram is cleared. hasEmbeddedProgram then
        // reports false, and glyphs may take the substitute-face path.
        boolean loaded = metrics.loadSource(getDefaults(), decoder.decodedArray());
        if (!loaded) {
            this.fontProgram = null;
        }
    }

    /**
     * The box is replaced only when all four sides are zero, and ascent and descent only when both
     * are zero.
     */
    protected void deriveMissingMetrics() {
        if (fontBBox.getTop() == 0 && fontBBox.getBottom() == 0 &&fontBBox.getLeft() == 0 &&fontBBox.getRight() == 0) {
            FontSource fontSource=metrics.getFontProgram();
           if(fontSource!=null) {
                Rect ftBBox = fontSource.getBoundingBox();
                int upem = fontSource.getUnitsPerEm();
                // Box, ascent and descent are converted from font units per em to thousandths of
                // an em.
                fontBBox = new Rect(FontParser.scaleThousandths(ftBBox.getLeft(), upem),FontParser.scaleThousandths(ftBBox.getBottom(), upem),FontParser.scaleThousandths(ftBBox.getRight(), upem),FontParser.scaleThousandths(ftBBox.getTop(), upem));
                ascent = FontParser.scaleThousandths(fontSource.getAscender(), upem);
                descent = FontParser.scaleThousandths(fontSource.getDescender(), upem);
            } else {
                boolean hasRect=true;int l=0,t=0,r=0,b=0;
                // Takes the union of glyph boxes over all 256 codes, skipping boxes with left
                // equal to right. hasRect stays true until the first usable box seeds the union.
                // If no box is usable, fontBBox is left unchanged.
                for (int code = 0x00; code < 0x100; code++) {
                    Rect g = getGlyphBBox(code);
                    if (g.getLeft() == g.getRight()) {
                        continue;
                    }
                    if (hasRect) {
                        l = g.getLeft();t = g.getTop();
                        r =g.getRight();b = g.getBottom();
                        hasRect = false;
                    } else {
                        l = Math.min(l, g.getLeft());
                        t = Math.max(t, g.getTop());
                        r =Math.max(r, g.getRight());
                        b = Math.min(b, g.getBottom());
                    }
                }
                if (!hasRect) {fontBBox = new Rect(l, t, r, b);}
            }
        }
        // The top of 'A' gives the ascent and the bottom of 'g' gives the descent. A glyph box
        // with zero height falls back to the top or bottom of fontBBox.
        if (ascent == 0 && descent == 0) {
            Rect bmin = getGlyphBBox('A');
            ascent = (bmin.getBottom() == bmin.getTop()) ? fontBBox.getTop() : bmin.getTop();
            bmin = getGlyphBBox('g');
            descent = (bmin.getBottom() == bmin.getTop()) ? fontBBox.getBottom() : bmin.getBottom();
        }
    }

    /**
     * Bit values of the PDF font descriptor Flags entry: Symbolic is bit 3, Nonsymbolic bit 6 and
     * Italic bit 7.
     */
    public static final int FLAG_SYMBOLIC = 0x0004;
    public static final int FLAG_NONSYMBOLIC = 0x0020;
    public static final int FLAG_ITALIC = 0x0040;

    /**
     * Used when the descriptor has no Flags entry.
     */
    protected static final int DEF_FLAGS = FLAG_NONSYMBOLIC;
    protected int flags, stemV, ascent, descent, italicAngle;
    protected Rect fontBBox = Rect.EMPTY;
    private static final PdfKey FONT_DESCRIPTOR_KEY = PdfKey.of("FontDescriptor");
    private static final PdfKey FONT_FILE2_NAME_KEY = PdfKey.of("FontFile2");



}
