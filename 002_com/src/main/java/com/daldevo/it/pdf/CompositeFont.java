/*
 * CompositeFont reads a composite, CID-keyed font dictionary and answers per-code queries about
 * Unicode text, glyph ids, widths, vertical metrics and glyph boxes. isValid must run first,
 * because it fills the fields that every lookup reads: cmap, ordering, orderingUnicodeMap, widths,
 * verticalWidths and cidToGidStream. A code goes through the CMap to a CID, and from there to a
 * glyph id in one of three ways: through a CIDToGIDMap stream, as the CID itself, or through
 * Unicode and the font program's selected char map, with optional vertical substitution. Char-map
 * selection on the font source is done while holding a lock on fontSource.asObject(). A dictionary
 * whose Subtype is TrueType is treated as a GBK-encoded font with GB1 ordering.
 */
package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.List;
import xss.it.freetype.CharEncoding;

/**
 * isComposite always answers true, and the class is final, so every subclass behaviour lives in
 * the overrides below.
 */
public final class CompositeFont extends PdfFontBase {
	/**
	 * Dictionary keys looked up in the top-level font dictionary or in its single descendant
	 * dictionary.
	 */
	private static final PdfKey descendantFontsName = PdfKey.of("DescendantFonts");
	private static final PdfKey baseFontName2 = PdfKey.of("BaseFont");
	private static final PdfKey encodingName = PdfKey.of("Encoding");
	private static final PdfKey subtypeName = PdfKey.of("Subtype");
	private static final PdfKey cidFontType0Name = PdfKey.of("CIDFontType0");
	private static final PdfKey fontDescriptorName = PdfKey.of("FontDescriptor");
	private static final PdfKey dwName = PdfKey.of("DW");
	private static final PdfKey wName = PdfKey.of("W");
	private static final PdfKey dw2Name = PdfKey.of("DW2");
	private static final PdfKey w2Name = PdfKey.of("W2");
	private static final PdfKey cidToGidMapName = PdfKey.of("CIDToGIDMap");
	private static final PdfKey identityName = PdfKey.of("Identity");
	private static final PdfKey cidSystemInfoName = PdfKey.of("CIDSystemInfo");
	private static final PdfKey orderingName = PdfKey.of("Ordering");

	/**
	 * Set in isValid: a descendant Subtype of CIDFontType0 gives TYPE1, and any other or missing
	 * subtype gives TRUE_TYPE.
	 */
	enum FontProgramType {
		TYPE1, TRUE_TYPE
	}

	/**
	 * Only passes arguments to the base class; no parsing happens until isValid is called.
	 */
	public CompositeFont(CoreDocument owner, PdfDictionary fontDict) {
		super(owner, fontDict);
	}

	@Override
	public boolean isComposite() {
		return true;
	}

	/**
	 * Returns false when DescendantFonts does not hold exactly one dictionary, or when Encoding is
	 * missing or is neither a name nor a stream. Otherwise it fills the parsing fields and returns
	 * true.
	 */
	@Override
	protected boolean isValid() {
		// A TrueType subtype skips DescendantFonts entirely and is always accepted, using the
		// fixed GBK setup.
		if (trueTypeName.equals(fontDict.getNameObject(trueTypeSubtypeName))) {
			initTrueTypeGbkFont();
			return true;
		}

		PdfArray descendantFonts = fontDict.getArray(descendantFontsName);
		// Exactly one descendant is required, so an empty array or a two-element array makes the
		// font invalid.
		if (descendantFonts == null || descendantFonts.size() != 1)
			return false;

		PdfDictionary descendant = descendantFonts.getDictionary(0);
		if (descendant == null)
			return false;

		// The descendant's BaseFont replaces the inherited baseFontName only when it is present.
		PdfKey baseFont = descendant.getNameObject(baseFontName2);
		if (baseFont != null)
			baseFontName = baseFont;
		// courierSubstitute is set only when no program is embedded. It later routes codes that
		// have no Unicode value to lookupStandardEncoding.
		if ((courierStdName.equals(baseFontName)
				|| courierStdBoldName.equals(baseFontName)
				|| courierStdBoldObliqueName.equals(baseFontName)
				|| courierStdObliqueName.equals(baseFontName))
				&& !hasEmbeddedProgram()) {
			courierSubstitute = true;
		}

		// A failure here returns false even though baseFontName and courierSubstitute may already
		// have been changed.
		PdfObject encoding = fontDict.getDirectValue(encodingName);
		if (encoding == null)
			return false;

		PdfKey subtype = descendant.getNameObject(subtypeName);
		fontType = cidFontType0Name.equals(subtype) ? FontProgramType.TYPE1 : FontProgramType.TRUE_TYPE;

		// A named CMap is built from the name's bytes. An embedded CMap stream is decoded first
		// and its decoded bytes are parsed.
		if (encoding.isName()) {
			cmap = new CMap(encoding.getBytes());
		} else if (encoding.isStream()) {
			PdfStream encStream = encoding.asStream();
			StreamDecoder decoder = new StreamDecoder(encStream);
			decoder.decode();
			cmap = new CMap(decoder.decodedArray());
		} else {
			return false;
		}

		// Ordering comes from the CMap first, and from the descendant's CIDSystemInfo only when
		// the CMap reports UNKNOWN. If it is still unknown, orderingUnicodeMap stays null, and
		// every Unicode path checks for that.
		ordering = cmap.getOrdering();
		if (ordering == CidOrdering.UNKNOWN) {
			PdfDictionary cidSystemInfoDict = descendant.getDictionary(cidSystemInfoName);
			if (cidSystemInfoDict != null) {
				ordering = CMap.orderingOf(cidSystemInfoDict.getName(orderingName));
			}
		}
		if (ordering != CidOrdering.UNKNOWN) {
			orderingUnicodeMap = CidToUnicode.forOrdering(ordering);
		}

		PdfDictionary fontDesc = descendant.getDictionary(fontDescriptorName);
		if (fontDesc != null) {
			readFontDescriptor(fontDesc);
		}

		// DW falls back to 1000 when it is absent.
		defaultWidth = descendant.getIntOr(dwName, DEF_WIDTH);

		// W is flattened into triples {first, last, width}. For example, [1 [500 600]] becomes
		// 1,1,500,2,2,600.
		PdfArray widthArray = descendant.getArray(wName);
		if (widthArray != null) {
			List<Integer> list = new ArrayList<>();
			collectWidths(widthArray, list, 1);
			widths = new int[list.size()];
			for (int i = 0; i < widths.length; ++i)
				widths[i] = list.get(i);
		}

		// registerFontMetrics reads cmap and fontType, so it must follow their assignment above.
		if (!hasEmbeddedProgram()) {
			registerFontMetrics();
		}

		// Selecting a char map changes the font source's current map. lookupGlyphId later reads
		// that map with getCurrentCharMap under the same lock.
		FontSource fontSource = metrics.getFontProgram();
		if (fontSource != null) {
			synchronized (fontSource.asObject()) {
				if (fontType == FontProgramType.TYPE1) {
					fontSource.selectCharMap(CharEncoding.UNICODE);
				} else {
					CMap.CMapType cmapType = cmap != null ? cmap.getType() : CMap.CMapType.UNKNOWN;
					selectCmapEncoding(fontSource, cmapType);
				}
			}
		}

		// A stream is decoded once and kept for lookupGlyphId. An Identity name only sets a flag,
		// and only when fontProgram is non-null.
		PdfObject cidToGidMap = descendant.getDirectValue(cidToGidMapName);
		if (cidToGidMap != null) {
			PdfStream cidToGidStm = cidToGidMap.asStream();
			if (cidToGidStm != null) {
				cidToGidStream = new StreamDecoder(cidToGidStm);
				cidToGidStream.decode();
			} else if (fontProgram != null && cidToGidMap.isName() && identityName.equals(cidToGidMap.getBytes())) {
				hasCidToGidIdentity = true;
			}
		}

		// Runs after the font descriptor and the metrics registration, so both are in place when
		// missing values are derived.
		deriveMissingMetrics();

		// W2 and DW2 are read only for vertical CMaps. Each W2 run holds five ints: first, last,
		// and three values.
		if (isVertical()) {
			PdfArray verticalWidthArray = descendant.getArray(w2Name);
			if (verticalWidthArray != null) {
				List<Integer> list = new ArrayList<>();
				collectWidths(verticalWidthArray, list, 3);
				verticalWidths = new int[list.size()];
				for (int i = 0; i < verticalWidths.length; ++i)
					verticalWidths[i] = list.get(i);
			}
			PdfArray dw2Array = descendant.getArray(dw2Name);
			if (dw2Array != null) {
				defaultVerticalOriginY = dw2Array.getInt(0);
				defaultVerticalAdvance = dw2Array.getInt(1);
			}
		}

		return true;
	}

	/**
	 * Defaults used when DW or DW2 is absent.
	 */
	private static final int DEF_WIDTH = 1000;
	private static final int DEF_VERTICAL_ADVANCE = -1000;
	private static final int DEF_VORG_Y = 880;

	private CMap cmap;
	private StreamDecoder cidToGidStream;
	private FontProgramType fontType = FontProgramType.TRUE_TYPE;
	private int defaultWidth = DEF_WIDTH;
	/**
	 * Both arrays start empty, so the lookup loops fall straight to the defaults until W or W2 is
	 * read.
	 */
	private int[] widths = new int[0];
	private int[] verticalWidths = new int[0];
	private int defaultVerticalOriginY = DEF_VORG_Y;
	private int defaultVerticalAdvance = DEF_VERTICAL_ADVANCE;
	private boolean hasCidToGidIdentity;

	/**
	 * Caches bounding boxes for codes 0 to 255 only. Results are stored even when they are
	 * Rect.EMPTY.
	 */
	private final Rect[] glyphCache = new Rect[256];

	/**
	 * Scans the five-int runs and uses the first run whose range holds the CID. For example, with
	 * the run {10,12,-1000,500,880}, CID 11 gives -1000.
	 */
	public int getVerticalAdvance(int cid) {
		for (int i = 0; i + 4 < verticalWidths.length; i += 5) {
			if (cid >= verticalWidths[i] && cid <= verticalWidths[i + 1])
				return (short) verticalWidths[i + 2];
		}
		return defaultVerticalAdvance;
	}

	/**
	 * With no W2 run for the CID, falls back to half the horizontal width and the DW2 origin. For
	 * example, a width of 1000 gives (500, 880) when DW2 is absent.
	 */
	public ShortPair getVerticalMetrics(int cid) {
		for (int i = 0; i + 4 < verticalWidths.length; i += 5) {
			if (cid >= verticalWidths[i] && cid <= verticalWidths[i + 1]) {
				return new ShortPair((short) verticalWidths[i + 3], (short) verticalWidths[i + 4]);
			}
		}

		int width = defaultWidth;
		for (int i = 0; i + 2 < widths.length; i += 3) {
			if (cid >= widths[i] && cid <= widths[i + 1]) {
				width = widths[i + 2];
				break;
			}
		}
		return new ShortPair((short) (width / 2), (short) defaultVerticalOriginY);
	}

	/**
	 * The base class's mapping wins. The CMap-derived code point is used only when that mapping is
	 * empty, and a code point of 0 means no text.
	 */
	@Override
	public Chars getCharMapping(int code) {
		Chars chars = super.getCharMapping(code);
		if (!chars.isEmpty())
			return chars;

		int unicode = toUnicodeCodePoint(code);
		if (unicode == 0) {
			return Chars.EMPTY;
		}
		// Supplementary code points become a surrogate pair. For example, 0x20000 becomes the two
		// chars 0xD840 and 0xDC00.
		return unicode > 0xFFFF
				? Chars.ofString(new String(Character.toChars(unicode)))
				: Chars.ofChar((char) unicode);
	}

	/**
	 * Returns 0 for no mapping. For UCS2 and UTF16 CMaps, a code that fits in 16 bits is its own
	 * code point, and a 32-bit code made of surrogate halves is combined: 0xD840DC00 gives
	 * 0x20000.
	 */
	private int toUnicodeCodePoint(int code) {
		switch (cmap.getType()) {
			case UCS2:
			case UTF16: {
				if (code >>> 16 == 0) {
					return code;
				}
				int high = (code >>> 16) & 0xFFFF;
				int low = code & 0xFFFF;
				if (Character.isHighSurrogate((char) high) && Character.isLowSurrogate((char) low)) {
					return Character.toCodePoint((char) high, (char) low);
				}
				break;
			}
			// CID CMaps send only the low 16 bits of the code through the ordering map.
			case CID:
				return orderingUnicodeMap != null && orderingUnicodeMap.hasMap() ? orderingUnicodeMap.toUnicode(code & 0xFFFF) : 0;
			default:
				break;
		}
		// Any other case, including a UCS2 or UTF16 code that is not a surrogate pair, goes
		// through the CID, and only for predefined CMaps.
		if (orderingUnicodeMap != null && orderingUnicodeMap.hasMap() && cmap.isPredefined()) {
			return orderingUnicodeMap.toUnicode(mapCodeToCid(code));
		}
		return 0;
	}

	@Override
	public void writeCode(PdfStringBuilder writer, int code) {
		// Without a CMap, the base class decides how a code is written as bytes.
		if (cmap == null) {
			super.writeCode(writer, code);
			return;
		}
		cmap.writeCode(writer, code);
	}

	public int mapCodeToCid(int code) {
		// Without a CMap, the code is truncated to 16 bits. For example, 0x12345 gives 0x2345.
		return cmap != null ? cmap.toCid(code) : code & 0xFFFF;
	}

	@Override
	public Rect getGlyphBBox(int code) {
		// A cached box is returned as is, so callers share the same Rect instance.
		if (code >= 0 && code < 256 && glyphCache[code] != null) {
			return glyphCache[code];
		}

		Rect result = Rect.EMPTY;

		boolean[] substituted = new boolean[1];
		// substituted[0] reports whether substituteGlyph replaced the glyph. The Japan1 transform
		// below is skipped in that case, so the two are not both applied.
		int gid = lookupGlyphId(code, substituted);
		if (gid >= 0) {
			Rect bbox = metrics.getGlyphBounds(code, gid);
			if (bbox != null) {
				result = bbox;
			}
		}

		if (fontProgram == null && ordering == CidOrdering.JAPAN1) {
			int cid = mapCodeToCid(code);
			int[] metric = findVerticalSubstitution(cid);
			if (metric != null && !substituted[0]) {
				// The six table values are decoded by TO_FLOAT. The two translation terms are
				// scaled by 1000, and the transformed box is rounded outward.
				Matrix matrix = new Matrix(TO_FLOAT(metric[1]), TO_FLOAT(metric[2]), TO_FLOAT(metric[3]), TO_FLOAT(metric[4]),
						TO_FLOAT(metric[5]) * 1e3f, TO_FLOAT(metric[6]) * 1e3f);

				result = matrix.transformRect(FloatRect2.fromIntRect(result)).roundOut();
			}
		}

		if (code >= 0 && code < 256) {
			glyphCache[code] = result;
		}
		return result;
	}

	@Override
	public boolean usesEncoding() {
		// True for a predefined CMap with an ordering map, and otherwise for any CMap of known
		// type.
		if (orderingUnicodeMap != null && orderingUnicodeMap.hasMap() && cmap != null && cmap.isPredefined()) {
			return true;
		}
		return cmap != null && cmap.getType() != CMap.CMapType.UNKNOWN;
	}

	@Override
	public int getGlyphId(int code) {
		return lookupGlyphId(code, null);
	}

	/**
	 * Returns -1 when metrics has no font program or no glyph is found. When both fontProgram and
	 * the CIDToGIDMap stream are absent, the Unicode route is tried first, and Integer.MIN_VALUE
	 * from it means fall through to the CID route.
	 */
	public int lookupGlyphId(int code, boolean[] substituted) {
		if (substituted != null)
			substituted[0] = false;

		if (metrics.getFontProgram() == null)
			return -1;

		if (fontProgram == null && cidToGidStream == null) {
			int viaMap = lookupViaUnicodeMap(code, substituted);
			if (viaMap != Integer.MIN_VALUE) {
				return viaMap;
			}
		}

		int cid = mapCodeToCid(code);
		if (cidToGidStream == null) {
			// Without a CIDToGIDMap stream, the CID itself is used as the glyph id for TYPE1
			// programs, identity CMaps with a program, unknown CMap types, and a font source with
			// no char map selected.
			if (fontType == FontProgramType.TYPE1) {
				return cid;
			}

			if (fontProgram != null && cmap.isIdentity()) {
				return cid;
			}

			CMap.CMapType type = cmap.getType();
			if (type == CMap.CMapType.UNKNOWN) {
				return cid;
			}

			FontSource fontSource = metrics.getFontProgram();
			if (fontSource == null) {
				return cid;
			}

			synchronized (fontSource.asObject()) {
				CharEncoding encoding = fontSource.getCurrentCharMap();
				if (encoding == CharEncoding.NONE) {
					return cid;
				}

				// A Unicode char map is queried with the first UTF-16 unit of the code's text.
				// Other char maps, such as those chosen by selectCmapEncoding, receive the raw
				// code.
				int finalCode = code;
				if (encoding == CharEncoding.UNICODE) {
					Chars unicode = getCharMapping(code);
					if (unicode.isEmpty()) {
						return -1;
					}
					finalCode = unicode.charAtChecked(0);
				}

				return substituteGlyph(finalCode, substituted);
			}
		}

		// CIDToGIDMap stream: two bytes (big-endian) per CID
		int index = cid * 2;
		// Each CID needs two bytes. CID 5 reads bytes 10 and 11, so the stream must be at least 12
		// bytes long, otherwise -1 is returned. Bytes 0x01 0x02 give glyph 258.
		if (index + 2 > cidToGidStream.decodedLength()) {
			return -1;
		}
		byte[] decoded = cidToGidStream.decodedArray();
		return (decoded[index] & 0xFF) * 256 + (decoded[index + 1] & 0xFF);
	}

	@Override
	public int getGlyphWidth(int code) {
		// GBK fonts give single-byte codes fixed widths: 500 for codes 32 to 126, and 0 for the
		// rest below 128.
		if (code < 128 && gbkEncodingUsed) {
			return code >= 32 && code < 127 ? 500 : 0;
		}
		int cid = mapCodeToCid(code);
		// The first W triple whose range holds the CID wins. With W [1 [500 600]], CID 2 gets 600,
		// and an uncovered CID gets defaultWidth.
		for (int i = 0; i + 2 < widths.length; i += 3) {
			if (cid >= widths[i] && cid <= widths[i + 1])
				return widths[i + 2];
		}
		return defaultWidth;
	}

	@Override
	public int readCode(byte[] buff, int[] bytes) {
		// The CMap decides how many bytes from buff form one code. Without one, the base class
		// reads it.
		return cmap != null ? cmap.readCode(buff, bytes) : super.readCode(buff, bytes);
	}

	private static final PdfKey courierStdName = PdfKey.of("CourierStd");
	private static final PdfKey courierStdBoldName = PdfKey.of("CourierStd-Bold");
	private static final PdfKey courierStdBoldObliqueName = PdfKey.of("CourierStd-BoldOblique");
	private static final PdfKey courierStdObliqueName = PdfKey.of("CourierStd-Oblique");

	/**
	 * Null when the ordering is unknown. It is set in isValid or initTrueTypeGbkFont.
	 */
	private CidToUnicode orderingUnicodeMap;
	private CidOrdering ordering = CidOrdering.UNKNOWN;
	private boolean courierSubstitute;

	/**
	 * Tries the Unicode sources in order: the ordering map by CID (skipped for CID 0), then
	 * toUnicodeCodePoint, then the first unit of the base class's mapping. With none found, it
	 * returns the raw code, or -1 for code 0, or the standard-encoding lookup when
	 * courierSubstitute is set.
	 */
	private int lookupViaUnicodeMap(int code, boolean[] substituted) {
		int cid = mapCodeToCid(code);
		int unicode = cid != 0 && orderingUnicodeMap != null && orderingUnicodeMap.hasMap() ? orderingUnicodeMap.toUnicode(cid) : 0;
		if (unicode == 0) {
			unicode = toUnicodeCodePoint(code);
		}
		if (unicode == 0) {
			Chars chars = super.getCharMapping(code);
			if (!chars.isEmpty()) {
				unicode = chars.charAtChecked(0);
			}
		}
		if (unicode == 0) {
			if (!courierSubstitute) {
				return code != 0 ? code : -1;
			} else {
				return lookupStandardEncoding(code);
			}
		}

		// For Japan1, a code whose Unicode is 0x5C looks up the glyph for 0x2F, and 0xA5 looks up
		// 0x5C.
		if (ordering == CidOrdering.JAPAN1) {
			if (unicode == 0x5C) {
				unicode = 0x2F;
			} else if (unicode == 0xA5) {
				unicode = 0x5C;
			}
		}

		FontSource fontSource = metrics.getFontProgram();
		if (fontSource == null) {
			return Integer.MIN_VALUE;
		}
		synchronized (fontSource.asObject()) {
			// Switching to the Unicode char map changes shared font-source state that later
			// lookupGlyphId calls read. A glyph id of 0 is reported as -1.
			fontSource.selectCharMap(CharEncoding.UNICODE);
			int gid = substituteGlyph(unicode, substituted);
			if (gid != 0) {
				return gid;
			}
			return -1;
		}
	}

	/**
	 * The code is shifted by 31 first, so code 2 is looked up as 33. Every fallback returns that
	 * shifted value, or -1 when it is 0.
	 */
	private int lookupStandardEncoding(int code) {
		code += 31;

		FontSource fontSource = metrics.getFontProgram();
		if (fontSource == null) {
			return code != 0 ? code : -1;
		}
		synchronized (fontSource.asObject()) {
			// WIN_ANSI is used when selectCmap succeeds. Otherwise MAC_ROMAN is used when a (1, 0)
			// map exists, and STANDARD when neither does.
			boolean hasWin31cmap = selectCmap(fontSource);
			boolean hasMacCmap = !hasWin31cmap && hasMappingFor(fontSource, 1, 0);

			FontEncoding.EncodingType encoding = FontEncoding.EncodingType.STANDARD;
			if (hasWin31cmap) {
				encoding = FontEncoding.EncodingType.WIN_ANSI;
			} else if (hasMacCmap) {
				encoding = FontEncoding.EncodingType.MAC_ROMAN;
			}

			String glyphName = lookupGlyphName(encoding, null, code);
			if (glyphName == null) {
				return code != 0 ? code : -1;
			}

			char unicode = FontParser.glyphNameToChar(glyphName);
			if (unicode == 0) {
				return code != 0 ? code : -1;
			}

			if (encoding == FontEncoding.EncodingType.STANDARD) {
				// The STANDARD branch returns the index directly, without the 0 and 0xFFFF check
				// below.
				return metrics.getGlyphIndex(unicode);
			}

			int gid;
			if (encoding == FontEncoding.EncodingType.WIN_ANSI) {
				gid = metrics.getGlyphIndex(unicode);
			} else {
				int mapped = FontEncoding.encodeChar(FontEncoding.EncodingType.MAC_ROMAN, unicode);
				// For MAC_ROMAN, the character is re-encoded first. When it has no Mac code, the
				// glyph is looked up by name instead.
				gid = mapped != 0 ? metrics.getGlyphIndex(mapped) : metrics.getGlyphIndexByName(glyphName);
			}

			// Both 0 and 0xFFFF count as a missing glyph.
			if (gid == 0 || gid == 0xFFFF) {
				return code != 0 ? code : -1;
			}
			return gid;
		}
	}

	/**
	 * Returns the plain glyph index unless the font is vertical, the glyph exists, and the code is
	 * not 0x2502. Only then is the substitution map consulted.
	 */
	private int substituteGlyph(int code, boolean[] substituted) {
		if (substituted != null) {
			substituted[0] = false;
		}

		int gid = metrics.getGlyphIndex(code);

		// U+2502 is never substituted; substitutions only apply to vertical fonts
		if (code == 0x2502 || gid == 0 || !isVertical()) {
			return gid;
		}

		// Double-checked loading: the volatile flag is set even when getGsubTable returns null, so
		// the table is fetched at most once. Locks are taken in the order font source, then
		// substitutionLock.
		if (!cidSubstitutionsLoaded) {
			FontSource fontSource = metrics.getFontProgram();
			if (fontSource == null) {
				return gid;
			}
			synchronized (fontSource.asObject()) {
				synchronized (substitutionLock) {
					if (!cidSubstitutionsLoaded) {
						cidSubstitutions = metrics.getGsubTable();
						cidSubstitutionsLoaded = true;
					}
				}
			}
		}

		// The volatile field is read once into a local, so the null check and the lookup see the
		// same map.
		VerticalGlyphMap map = cidSubstitutions;
		if (map == null) {
			return gid;
		}

		int subst = map.substitute(gid);
		// A substitute of 0 means none, and the original glyph is kept.
		if (subst == 0) {
			return gid;
		}

		if (substituted != null) {
			substituted[0] = true;
		}

		return subst;
	}

	public int getCodespaceLength(int code) {
		// Requires a CMap; isValid sets one before returning true.
		return cmap.byteLengthOf(code);
	}

	// Japan1 CIDs with a glyph transform: {cid, a, b, c, d, e, f}, each value decoded by TO_FLOAT
	private static final int[][] verticalGlyphTable = {
			{0x61, 0x81, 0x0, 0x0, 0x7F, 0x37, 0x0},
			{0x1ECF, 0x7F, 0x0, 0x0, 0x7F, 0x4C, 0x59},
			{0x1ED0, 0x7F, 0x0, 0x0, 0x7F, 0x4F, 0x5E},
			{0x1ED1, 0x0, 0x81, 0x7F, 0x0, 0x11, 0x7F},
			{0x1ED2, 0x0, 0x81, 0x7F, 0x0, 0x11, 0x7F},
			{0x1ED3, 0x0, 0x81, 0x7F, 0x0, 0x11, 0x7F},
			{0x1ED4, 0x0, 0x81, 0x7F, 0x0, 0x11, 0x7F},
			{0x1ED5, 0x0, 0x81, 0x7F, 0x0, 0x11, 0x7F},
			{0x1ED6, 0x0, 0x81, 0x7F, 0x0, 0x11, 0x7F},
			{0x1ED7, 0x0, 0x81, 0x7F, 0x0, 0x11, 0x7F},
			{0x1ED8, 0x0, 0x81, 0x7F, 0x0, 0x11, 0x7F},
			{0x1ED9, 0x0, 0x81, 0x7F, 0x0, 0x11, 0x7F},
			{0x1EDA, 0x0, 0x81, 0x7F, 0x0, 0x11, 0x7F},
			{0x1EDB, 0x0, 0x81, 0x7F, 0x0, 0x11, 0x68},
			{0x1EDC, 0x0, 0x81, 0x7F, 0x0, 0x11, 0x7F},
			{0x1EDD, 0x0, 0x81, 0x7F, 0x0, 0x11, 0x68},
			{0x1EDE, 0x0, 0x81, 0x7F, 0x0, 0x11, 0x7F},
			{0x1EDF, 0x0, 0x81, 0x7F, 0x0, 0x11, 0x7F},
			{0x1EE0, 0x0, 0x81, 0x7F, 0x0, 0x11, 0x7F},
			{0x1EE1, 0x0, 0x81, 0x7F, 0x0, 0x11, 0x72},
			{0x1EE2, 0x0, 0x81, 0x7F, 0x0, 0x11, 0x7F},
			{0x1EE3, 0x0, 0x81, 0x7F, 0x0, 0x11, 0x7F},
			{0x1EE4, 0x0, 0x81, 0x7F, 0x0, 0x11, 0x7F},
			{0x1EE5, 0x0, 0x81, 0x7F, 0x0, 0x11, 0x7F},
			{0x1EE6, 0x0, 0x81, 0x7F, 0x0, 0x11, 0x7F},
			{0x1EE7, 0x0, 0x81, 0x7F, 0x0, 0x11, 0x7F},
			{0x1EE8, 0x0, 0x81, 0x7F, 0x0, 0x11, 0x7F},
			{0x1EE9, 0x0, 0x81, 0x7F, 0x0, 0x11, 0x7F},
			{0x1EEA, 0x0, 0x81, 0x7F, 0x0, 0x11, 0x7F},
			{0x1EEB, 0x0, 0x81, 0x7F, 0x0, 0x11, 0x72},
			{0x1EEC, 0x0, 0x81, 0x7F, 0x0, 0x11, 0x7F},
			{0x1EED, 0x0, 0x81, 0x7F, 0x0, 0x11, 0x7F},
			{0x1EEE, 0x7F, 0x0, 0x0, 0x7F, 0x12, 0x19},
			{0x1EEF, 0x7F, 0x0, 0x0, 0x7F, 0x12, 0x19},
			{0x1EF0, 0x7F, 0x0, 0x0, 0x7F, 0x12, 0x19},
			{0x1EF1, 0x7F, 0x0, 0x0, 0x7F, 0x12, 0x19},
			{0x1EF2, 0x7F, 0x0, 0x0, 0x7F, 0x12, 0x19},
			{0x1EF3, 0x7F, 0x0, 0x0, 0x7F, 0x12, 0x19},
			{0x1EF4, 0x7F, 0x0, 0x0, 0x7F, 0x12, 0x19},
			{0x1EF5, 0x7F, 0x0, 0x0, 0x7F, 0x12, 0x19},
			{0x1EF6, 0x7F, 0x0, 0x0, 0x7F, 0x12, 0x19},
			{0x1EF7, 0x7F, 0x0, 0x0, 0x7F, 0x12, 0x19},
			{0x1EF8, 0x7F, 0x0, 0x0, 0x7F, 0x12, 0x19},
			{0x1EF9, 0x7F, 0x0, 0x0, 0x7F, 0x12, 0x19},
			{0x1EFA, 0x7F, 0x0, 0x0, 0x7F, 0x12, 0x19},
			{0x1EFB, 0x7F, 0x0, 0x0, 0x7F, 0x12, 0x19},
			{0x1EFC, 0x7F, 0x0, 0x0, 0x7F, 0x12, 0x19},
			{0x1EFD, 0x7F, 0x0, 0x0, 0x7F, 0x12, 0x19},
			{0x1EFE, 0x7F, 0x0, 0x0, 0x7F, 0x12, 0x19},
			{0x1EFF, 0x7F, 0x0, 0x0, 0x7F, 0x12, 0x19},
			{0x1F00, 0x7F, 0x0, 0x0, 0x7F, 0x12, 0x19},
			{0x1F01, 0x7F, 0x0, 0x0, 0x7F, 0x12, 0x19},
			{0x1F02, 0x7F, 0x0, 0x0, 0x7F, 0x12, 0x19},
			{0x1F03, 0x7F, 0x0, 0x0, 0x7F, 0x12, 0x19},
			{0x2210, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x2211, 0x0, 0x81, 0x7F, 0x0, 0xD, 0x7F},
			{0x2212, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x6C},
			{0x2213, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x2214, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x2215, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x2216, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x2217, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x2218, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x72},
			{0x2219, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x72},
			{0x221A, 0x0, 0x81, 0x7F, 0x0, 0x26, 0x6C},
			{0x221B, 0x0, 0x81, 0x7F, 0x0, 0xD, 0x6C},
			{0x221C, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x6C},
			{0x221D, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x6C},
			{0x221E, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x6C},
			{0x221F, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x6C},
			{0x2220, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x2221, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x2222, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x2223, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x2224, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x2225, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x2226, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x2227, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x2228, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x2229, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x222A, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x72},
			{0x222B, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x72},
			{0x222C, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x222D, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x222E, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x222F, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x2230, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x2231, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x2232, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x2233, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x2234, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x2235, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x2236, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x2237, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x2238, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x2239, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x223A, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x223B, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x223C, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x223D, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x223E, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x223F, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x2240, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x2241, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x2242, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x2243, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x2244, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x2245, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x2246, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x2247, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x2248, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x2249, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x224A, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x224B, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x72},
			{0x224C, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x6C},
			{0x224D, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x72},
			{0x224E, 0x0, 0x81, 0x7F, 0x0, 0xD, 0x72},
			{0x224F, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x6C},
			{0x2250, 0x0, 0x81, 0x7F, 0x0, 0xD, 0x72},
			{0x2251, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x6C},
			{0x2252, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x6C},
			{0x2253, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x6C},
			{0x2254, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x6C},
			{0x2255, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x6C},
			{0x2256, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x6C},
			{0x2257, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x6C},
			{0x2258, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x6C},
			{0x2259, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x6C},
			{0x225A, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x6C},
			{0x225B, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x6C},
			{0x225C, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x6C},
			{0x225D, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x6C},
			{0x225E, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x6C},
			{0x225F, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x6C},
			{0x2260, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x6C},
			{0x2261, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x6C},
			{0x2262, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x6C},
			{0x2263, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x6C},
			{0x2264, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x6C},
			{0x2265, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x6C},
			{0x2266, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x6C},
			{0x2267, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x6C},
			{0x2268, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x6C},
			{0x2269, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x6C},
			{0x226A, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x6C},
			{0x226B, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x72},
			{0x226C, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x66},
			{0x226D, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x72},
			{0x226E, 0x0, 0x81, 0x7F, 0x0, 0x4C, 0x66},
			{0x226F, 0x0, 0x81, 0x7F, 0x0, 0xD, 0x79},
			{0x2270, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x72},
			{0x2271, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x7F},
			{0x2272, 0x0, 0x81, 0x7F, 0x0, 0x13, 0x72},
			{0x2273, 0x0, 0x81, 0x7F, 0x0, 0xDA, 0x6C}
	};

	@Override
	public boolean isVertical() {
		// Vertical mode depends only on the CMap, so this is false until isValid has set one.
		return cmap != null && cmap.isVertical();
	}

	public int[] findVerticalSubstitution(int cid) {
		// Applies only to Japan1 fonts without fontProgram. The binary search finds the first row
		// whose CID is not below the target, so the table must stay sorted by its first column.
		if (ordering == CidOrdering.JAPAN1 && fontProgram == null) {
			// binary search on the first column
			int low = 0;
			int high = verticalGlyphTable.length;
			while (low < high) {
				int mid = (low + high) >>> 1;
				if (verticalGlyphTable[mid][0] < cid) {
					low = mid + 1;
				} else {
					high = mid;
				}
			}
			// Returns the shared row itself, and callers must not change it. For example, CID
			// 0x1ED0 finds its row, while 0x62 lands on row 1 (0x1ECF) and gives null.
			return low < verticalGlyphTable.length && verticalGlyphTable[low][0] == cid ? verticalGlyphTable[low] : null;
		}

		return null;
	}

	// Decodes a byte-sized table value to the range -1..1
	public static float TO_FLOAT(int a) {
		// Bytes from 128 up count as negative. For example, 64 gives about 0.504, 192 gives -64
		// and about -0.504, and 0 gives 0.
		return (a < 128 ? a : a - 256) * 0.007874016F;
	}

	/**
	 * The flag and the map are volatile so that threads outside the lock see a completed load.
	 */
	private volatile boolean cidSubstitutionsLoaded;
	private volatile VerticalGlyphMap cidSubstitutions;
	private final Object substitutionLock = new Object();

	/**
	 * Indexed by CMapType ordinal in registerFontMetrics, so reordering that enum changes which
	 * codepage each type gets. Ordinals past the end use DEF_ANSI.
	 */
	private static final Codepage[] cmapOrderings = {
			Codepage.DEF_ANSI,
			Codepage.CHINESE_SIMPLIFIED,
			Codepage.CHINESE_TRADITIONAL,
			Codepage.SHIFT_JIS,
			Codepage.HANGUL,
			Codepage.UTF16LE
	};

	private static final PdfKey trueTypeName = PdfKey.of("TrueType");
	private static final PdfKey trueTypeSubtypeName = PdfKey.of("Subtype");

	/**
	 * Set only by initTrueTypeGbkFont. It enables the fixed single-byte widths in getGlyphWidth.
	 */
	private boolean gbkEncodingUsed;

	/**
	 * BaseFont is read from the top-level dictionary, and is EMPTY when missing. There is no W
	 * array, so multibyte codes get the default width of 1000.
	 */
	private void initTrueTypeGbkFont() {
		PdfKey baseFont = fontDict.getName(baseFontName2);
		baseFontName = baseFont != null ? baseFont : PdfKey.EMPTY;

		ordering = CidOrdering.GB1;
		// The CMap and ordering are fixed here rather than read from the dictionary, and they must
		// be set before registerFontMetrics reads the CMap type.
		cmap = new CMap(PdfKey.of("GBK-EUC-H"));
		orderingUnicodeMap = CidToUnicode.forOrdering(ordering);

		PdfDictionary fontDesc = fontDict.getDictionary(fontDescriptorName);
		if (fontDesc != null) {
			readFontDescriptor(fontDesc);
		}

		if (!hasEmbeddedProgram()) {
			registerFontMetrics();
		}

		deriveMissingMetrics();

		gbkEncodingUsed = true;
	}

	private void registerFontMetrics() {
		// The multiplication is done in long and clamped, so a large stemV cannot overflow. A
		// stemV of 100 gives 500, and a stemV of 0 or less gives 400.
		int stemV = (int) Math.min((long) this.stemV * 5, Integer.MAX_VALUE);
		if (stemV <= 0) {
			stemV = 400;
		}

		CMap.CMapType type = cmap != null ? cmap.getType() : CMap.CMapType.UNKNOWN;
		int ord = type.ordinal();
		Codepage encoding = ord < cmapOrderings.length ? cmapOrderings[ord] : Codepage.DEF_ANSI;
		// The codepage comes from the CMap type's ordinal, and the vertical flag comes from the
		// CMap.
		metrics.openWithOptions(getSharedCache(), baseFontName, fontType == FontProgramType.TRUE_TYPE, flags, stemV, italicAngle, encoding, isVertical());
	}

	private static void selectCmapEncoding(FontSource fontSource, CMap.CMapType cmapType) {
		CharEncoding encoding;
		// Maps the CMap type to a char map: GB to PRC, BIG5 to BIG5, JIS to SJIS, KOREA to JOHAB,
		// and any other type to UNICODE.
		switch (cmapType) {
			case GB:
				encoding = CharEncoding.PRC;
				break;
			case BIG5:
				encoding = CharEncoding.BIG5;
				break;
			case JIS:
				encoding = CharEncoding.SJIS;
				break;
			case KOREA:
				encoding = CharEncoding.JOHAB;
				break;
			default:
				encoding = CharEncoding.UNICODE;
				break;
		}
		// Falls back to the Unicode map, and then to the first char map, so a font source with at
		// least one map always ends up with a selection.
		boolean ok = fontSource.selectCharMap(encoding);
		if (!ok) {
			ok = fontSource.selectCharMap(CharEncoding.UNICODE);
		}
		if (!ok && fontSource.getCharMapCount() > 0)
			fontSource.selectCharMapIndex(0);
	}

	// Flattens a W/W2 array into runs of {first, last, values...}; "c [v...]" yields one run per CID
	private static void collectWidths(PdfArray wArray, List<Integer> widths, int count) {
		// State 0 expects a first CID. State 1 has a first CID and accepts either an array or a
		// last CID. State 2 collects count values for the range. With count 1, [1 [500 600] 10 20
		// 300] gives {1,1,500}, {2,2,600} and {10,20,300}.
		int state = 0;
		int x1 = 0, x2 = 0;
		int n = 0;
		l:
		for (int i = 0; i < wArray.size(); ++i) {
			PdfObject obj = wArray.getObject(i);
			// Null entries are skipped without changing the state.
			if (obj == null)
				continue;

			PdfArray subW = obj.asArray();
			if (subW != null) {
				// An array is accepted only right after a first CID. Each group of count values
				// gets a one-CID run, and x1 advances per group. An array in any other state ends
				// parsing.
				if (state == 1) {
					for (int j = 0; j < subW.size(); j += count) {
						widths.add(x1);
						widths.add(x1);
						for (int k = 0; k < count; ++k)
							widths.add(subW.getInt(j + k));
						++x1;
					}
				} else
					break l;

				state = 0;
				continue;
			}

			switch (state) {
				case 0:
					x1 = obj.getInt();
					state = 1;
					break;
				case 1:
					x2 = obj.getInt();
					state = 2;
					n = 0;
					break;
				case 2:
					// The range bounds are written once, before the first of the count values.
					if (n == 0) {
						widths.add(x1);
						widths.add(x2);
					}

					widths.add(obj.getInt());

					++n;
					// After count values the state goes back to 0, so a new first CID is expected
					// next.
					if (n == count) {
						state = 0;
					}
					break;
			}
		}
	}
}
