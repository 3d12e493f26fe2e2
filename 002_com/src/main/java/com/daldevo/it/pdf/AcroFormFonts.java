/*
 * Builds, for one form field, an ordered list of fonts that can draw its text, starting from the
 * font named by the field's /DA Tf operator and adding fonts on demand. The constructor looks up
 * the /DA font in the field's /AP /N resources, then in /AcroForm /DR, and puts it at index 0; it
 * adds Helvetica unless the default charset ends up ANSI. findFontIndex does the per-character
 * lookup: the given index or index 0, then a charset font from /DR or loaded by name, then Arial
 * Unicode MS. Each newly loaded font is appended and also written into the appearance stream's
 * /Resources /Font. setText must run before any non-built-in font is loaded, because such loads
 * return the fallback chosen there.
 */
package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Font resolution state used while writing AcroForm field values.
 */
public final class AcroFormFonts implements FontProvider {

  /**
   * Turns the default codepage into a charset; fontNameFor and loadSystemFont use it in place of
   * DEFAULT.
   */
  public static FontCharset defaultEncoding() {
    return CharsetMap.charsetOf(CharsetMap.defaultCodepage());
  }
  private static final PdfKey SUBTYPE_KEY = PdfKey.of("Subtype");
  private static final PdfKey ACRO_FORM_KEY = PdfKey.of("AcroForm");
  private static final PdfKey DR_KEY = PdfKey.of("DR");
  private static final PdfKey DA_KEY = PdfKey.of("DA");
  private static final PdfKey AP_KEY = PdfKey.of("AP");
  private static final PdfKey N_KEY = PdfKey.of("N");
  private static final PdfKey RESOURCES_KEY = PdfKey.of("Resources");
  private static final PdfKey FONT_KEY = PdfKey.of("Font");
  private static final PdfKey WIDGET_KEY = PdfKey.of("Widget");
  private static final PdfKey ZAPF_DINGBATS = PdfKey.of("ZapfDingbats");

  /**
   * The position of an entry in fonts is the font index handed to callers. The font may be null,
   * because findOrLoadFont appends an entry even when loading failed; getGlyphCode returns -1 for
   * such entries.
   */
  record FontEntry(FontCharset charset, PdfFontBase font, PdfKey name) {
  }
  /**
   * Memo of the default font name chosen per charset; only non-empty names are stored.
   */
  record FontNameEntry(FontCharset charset, PdfKey name) {
  }

  private final List<FontEntry> fonts = new ArrayList<>();
  private final List<FontNameEntry> fontNames = new ArrayList<>();
  private final CoreDocument document;
  private final PdfDictionary fieldDict;
  private final PdfFontBase defaultFont;
  private final PdfKey fontName;
  private final PdfKey appearanceState;
  /**
   * Set by setText and returned by resolveFallbackFont for every non-built-in font load.
   */
  private PdfFontBase fallbackFont;

  public AcroFormFonts(CoreDocument document, PdfDictionary fieldDict, PdfKey appearanceState) {
    this.document = document;
    this.fieldDict = fieldDict;
    this.appearanceState = appearanceState;

    FontCharset defaultCharset = FontCharset.DEFAULT;
    // Single-element array used as an out parameter; resolveDaFont writes the Tf font name into
    // it.
    PdfKey[] daFontName = new PdfKey[] { PdfKey.EMPTY };
    defaultFont = resolveDaFont(daFontName);
    fontName = daFontName[0];
    if (defaultFont != null) {
      // The font's own charset wins; without one, the four symbol-style names get SYMBOL and every
      // other name gets ANSI.
      FontCharset fontCharset = defaultFont.getFontProgram();
      if (fontCharset != null) {
        defaultCharset = fontCharset;
      } else if (fontName.equals(PdfKey.of("Wingdings"))
          || fontName.equals(PdfKey.of("Wingdings2"))
          || fontName.equals(PdfKey.of("Wingdings3"))
          || fontName.equals(PdfKey.of("Webdings"))) {
        defaultCharset = FontCharset.SYMBOL;
      } else {
        defaultCharset = FontCharset.ANSI;
      }
      // The list is still empty here, so the /DA font always becomes index 0.
      addFont(defaultFont, fontName, defaultCharset);
      registerFontResource(defaultFont, fontName);
    }

    // With no /DA font, defaultCharset stays DEFAULT, so Helvetica is loaded and becomes index 0.
    if (defaultCharset != FontCharset.ANSI) {
      findOrLoadFont(PdfKey.of("Helvetica"), FontCharset.ANSI, false);
    }
  }

  public void setText(Chars text) {
    // The lookup is seeded with the font at index 0; a null result clears any earlier fallback.
    FontResolver.ResolvedFont resolved = FontResolver.find(document, null, text, getFont(0));
    fallbackFont = resolved != null ? resolved.font() : null;
  }

  @Override
  public PdfFontBase getFont(int fontIndex) {
    return isValidIndex(fontIndex) ? fonts.get(fontIndex).font() : null;
  }

  @Override
  public PdfKey getFontName(int fontIndex) {
    return isValidIndex(fontIndex) ? fonts.get(fontIndex).name() : PdfKey.EMPTY;
  }

  @Override
  public int findFontIndex(char ch, FontCharset charset, int fontIndex) {
    // A positive index checks only that font. Zero or a negative index checks font 0, accepted
    // when the charset is DEFAULT, font 0 is SYMBOL, or the charsets match.
    if (fontIndex > 0) {
      if (hasGlyphAt(fontIndex, ch)) {
        return fontIndex;
      }
    } else if (!fonts.isEmpty()) {
      FontEntry entry = fonts.get(0);
      if ((charset == FontCharset.DEFAULT
              || entry.charset() == FontCharset.SYMBOL
              || charset == entry.charset())
          && hasGlyphAt(0, ch)) {
        return 0;
      }
    }

    // cachedFontName may return EMPTY, and findOrLoadFont still tries a /DR font and then a load
    // by name.
    int acroFontIndex = findOrLoadFont(cachedFontName(charset), charset, true);
    if (acroFontIndex >= 0 && hasGlyphAt(acroFontIndex, ch)) {
      return acroFontIndex;
    }

    // Last resort, never taken from /DR; -1 means no candidate has a glyph for ch.
    int arialIndex = findOrLoadFont(PdfKey.of("Arial Unicode MS"), FontCharset.DEFAULT, false);
    if (arialIndex >= 0 && hasGlyphAt(arialIndex, ch)) {
      return arialIndex;
    }

    return -1;
  }

  @Override
  public int getGlyphCode(int fontIndex, char ch) {
    if (!isValidIndex(fontIndex)) {
      return -1;
    }

    FontEntry entry = fonts.get(fontIndex);
    if (entry.font() == null) {
      return -1;
    }
    // Fonts with an encoding map through getCharCode. Other fonts use the character code itself,
    // and only for codes below 0xFF.
    if (entry.font().usesEncoding()) {
      return entry.font().getCharCode(ch);
    }
    // For example, 'é' (0xE9) yields 0xE9, while 0xFF itself and 'Ā' (0x100) yield -1.
    return ch < 0xFF ? ch : -1;
  }

  @Override
  public FontCharset encodingFor(char ch, FontCharset charset) {
    // Characters below 0x7F are always ANSI; above that, an explicit charset is kept and DEFAULT
    // is replaced by detection from the character.
    if (ch < 0x7F) {
      return FontCharset.ANSI;
    }
    return charset != FontCharset.DEFAULT ? charset : FontFacade.detectEncoding(ch);
  }

  private PdfFontBase resolveDaFont(PdfKey[] resolvedFontName) {
    PdfDictionary acroForm = null;
    // Only widget dictionaries consult /AcroForm; for other dictionaries only the field's own /DA
    // and /AP are searched.
    boolean isField = WIDGET_KEY.equals(fieldDict.getNameObject(SUBTYPE_KEY));
    if (isField) {
      PdfDictionary root = document.getRootDictionary();
      if (root != null) {
        acroForm = root.getDictionary(ACRO_FORM_KEY);
      }
    }
    PdfKey da = PdfKey.EMPTY;
    PdfObject daObj = FormField.findAttribute(fieldDict, DA_KEY);
    if (daObj != null) {
      da = daObj.getBytes();
    }
    // The form-wide /DA is used only when the field's own value, found through findAttribute, is
    // empty.
    if (isField && da.isEmpty()) {
      PdfObject acroDa = FormField.findAttribute(acroForm, DA_KEY);
      da = acroDa != null ? acroDa.getBytes() : PdfKey.EMPTY;
    }
    if (da.isEmpty()) {
      return null;
    }
    // With no Tf operator the name is left empty.
    DefaultAppearance.FontAndSize fontData = new DefaultAppearance(da).parseFont();
    resolvedFontName[0] =
        fontData != null ? fontData.getFontName() : PdfKey.EMPTY;
    PdfDictionary fontDict = null;
    // The appearance stream's own resources take precedence over /AcroForm /DR.
    PdfDictionary ap = fieldDict.getDictionary(AP_KEY);
    if (ap != null) {
      PdfDictionary stream = ap.getDictionary(N_KEY);
      if (stream != null) {
        PdfDictionary resources = stream.getDictionary(RESOURCES_KEY);
        if (resources != null) {
          PdfDictionary fonts = resources.getDictionary(FONT_KEY);
          if (fonts != null) {
            fontDict = fonts.getDictionary(resolvedFontName[0]);
          }
        }
      }
    }
    if (isField && fontDict == null && acroForm != null) {
      PdfDictionary dr = acroForm.getDictionary(DR_KEY);
      if (dr != null) {
        PdfDictionary fonts = dr.getDictionary(FONT_KEY);
        if (fonts != null) {
          fontDict = fonts.getDictionary(resolvedFontName[0]);
        }
      }
    }
    if (fontDict == null) {
      return null;
    }
    PdfResourceCache resourceCache = PdfResourceCache.forDocument(document);
    return resourceCache.loadFont(fontDict);
  }

  private PdfFontBase findAcroFormFont(PdfKey[] resolvedFontName, FontCharset charset) {
    // Only widgets look in /AcroForm /DR; any missing level yields null.
    if (!WIDGET_KEY.equals(fieldDict.getNameObject(SUBTYPE_KEY))) {
      return null;
    }
    PdfDictionary root = document.getRootDictionary();
    if (root == null) {
      return null;
    }
    PdfDictionary acroForm = root.getDictionary(ACRO_FORM_KEY);
    if (acroForm == null) {
      return null;
    }
    PdfDictionary dr = acroForm.getDictionary(DR_KEY);
    if (dr == null) {
      return null;
    }

    return findFontInResources(dr, resolvedFontName, charset);
  }

  private PdfFontBase findFontInResources(
      PdfDictionary resources, PdfKey[] resolvedFontName, FontCharset charset) {
    if (resources == null) {
      return null;
    }
    PdfDictionary fontsDict = resources.getDictionary(FONT_KEY);
    if (fontsDict == null) {
      return null;
    }

    PdfFontBase result = null;
    // The loop does not stop at a match, so the last matching key in iteration order wins and is
    // written to resolvedFontName[0]. Entries whose /Type is not Font, and fonts without a
    // charset, are skipped.
    for (PdfKey name : fontsDict.keys()) {
      PdfObject value = fontsDict.getValue(name);
      PdfObject unwrapped = value != null ? value.unwrap() : null;
      PdfDictionary fontDict = unwrapped != null ? unwrapped.asDictionary() : null;
      if (!ActionUtil.typeEquals(fontDict, FONT_KEY)) {
        continue;
      }

      PdfResourceCache resourceCache = PdfResourceCache.forDocument(document);
      PdfFontBase font = resourceCache.loadFont(fontDict);
      if (font == null) {
        continue;
      }

      FontCharset fontCharset = font.getFontProgram();
      if (fontCharset != null && fontCharset == charset) {
        resolvedFontName[0] = name;
        result = font;
      }
    }
    return result;
  }

  private void registerFontResource(PdfFontBase font, PdfKey name) {
    if (font == null) {
      return;
    }

    PdfDictionary ap = getOrCreateDict(fieldDict, AP_KEY);
    // When the state's /AP entry already converts to a dictionary through asDictionary, nothing is
    // registered.
    if (ap.getValue(appearanceState) != null && ap.getValue(appearanceState).asDictionary() != null) {
      return;
    }

    PdfStream appearance = ap.getIndirect(appearanceState);
    // A missing appearance stream is created as a new indirect object and referenced from /AP.
    if (appearance == null) {
      appearance = new PdfStream(new PdfDictionary());
      int number = document.getObjectStore().addNew(appearance);
      ap.put(appearanceState, new PdfReference(document.getObjectStore(), number));
    }

    PdfDictionary resources = getOrCreateDict(appearance.getDictionary(), RESOURCES_KEY);
    PdfDictionary fonts = resources.getDictionary(FONT_KEY);
    // A new /Font dictionary is stored as an indirect object, unlike /Resources, which
    // getOrCreateDict stores inline.
    if (fonts == null) {
      fonts = new PdfDictionary();
      int number = document.getObjectStore().addNew(fonts);
      resources.put(FONT_KEY, new PdfReference(document.getObjectStore(), number));
    }

    // An existing name is left as is; unnumbered font dictionaries are copied inline and numbered
    // ones are referenced.
    if (!fonts.hasKey(name)) {
      PdfDictionary fontDict = font.getFontDict();
      fonts.put(name, fontDict.isUnnumbered() ? fontDict.copy() : fontDict.toReference(document.getObjectStore()));
    }
  }

  private boolean hasGlyphAt(int fontIndex, char ch) {
    return isValidIndex(fontIndex) && getGlyphCode(fontIndex, ch) >= 0;
  }

  private int findOrLoadFont(PdfKey name, FontCharset charset, boolean tryAcroForm) {
    // Reuses an entry already loaded under the suffixed name for this charset, or any charset when
    // it is DEFAULT.
    int loadedFontIndex = findFontEntry(suffixedName(name, charset), charset);
    if (loadedFontIndex >= 0) {
      return loadedFontIndex;
    }

    PdfKey[] resolvedFontName = new PdfKey[] { PdfKey.EMPTY };
    PdfFontBase font = tryAcroForm ? findAcroFormFont(resolvedFontName, charset) : null;
    // When /DR gives nothing, the font is loaded by name and recorded under the suffixed name.
    if (font == null) {
      font = loadFontByName(name, charset);
      resolvedFontName[0] = suffixedName(name, charset);
    }
    registerFontResource(font, resolvedFontName[0]);
    // Appended even when font is null, so the returned index is valid but hasGlyphAt will reject
    // it.
    return addFont(font, resolvedFontName[0], charset);
  }

  private int addFont(PdfFontBase font, PdfKey resolvedFontName, FontCharset charset) {
    fonts.add(new FontEntry(charset, font, resolvedFontName));
    return fonts.size() - 1;
  }

  /**
   * Returns the first match: DEFAULT matches any charset and an empty name matches any name; -1
   * when none matches.
   */
  private int findFontEntry(PdfKey name, FontCharset charset) {
    int index = 0;
    for (FontEntry entry : fonts) {
      if ((charset == FontCharset.DEFAULT || charset == entry.charset())
          && (name.isEmpty() || entry.name().equals(name))) {
        return index;
      }
      index++;
    }
    return -1;
  }

  private PdfKey fontNameFor(FontCharset charset) {
    FontCharset selectedCharset = charset == FontCharset.DEFAULT ? defaultEncoding() : charset;
    PdfKey selectedName = FontFacade.defaultFontFor(selectedCharset);
    // EMPTY when the font-cache lookup in isAvailable does not report the default font for the
    // charset.
    return isAvailable(selectedName) ? selectedName : PdfKey.EMPTY;
  }

  private PdfKey cachedFontName(FontCharset charset) {
    for (FontNameEntry entry : fontNames) {
      if (entry != null && entry.charset() == charset) {
        return entry.name();
      }
    }
    // A miss that yields EMPTY is not cached, so it is computed again on the next call.
    PdfKey name = fontNameFor(charset);
    if (name.isEmpty()) {
      return PdfKey.EMPTY;
    }
    fontNames.add(new FontNameEntry(charset, name));
    return name;
  }

  private PdfFontBase loadFontByName(PdfKey name, FontCharset charset) {
    return NameIndex.isBuiltIn(name) ? loadStandardFont(name) : loadSystemFont(name, charset);
  }

  private PdfFontBase loadStandardFont(PdfKey name) {
    PdfResourceCache resourceCache = PdfResourceCache.forDocument(document);
    // ZapfDingbats is requested without an encoding; other standard fonts are requested with
    // WinAnsi.
    if (name.equals(ZAPF_DINGBATS)) {
      return resourceCache.findFont(name, null);
    }
    return resourceCache.findFont(name, new FontEncoding(FontEncoding.EncodingType.WIN_ANSI));
  }

  private PdfFontBase loadSystemFont(PdfKey name, FontCharset charset) {
    if (name.isEmpty()) {
      name = fontNameFor(charset);
    }
    // DEFAULT is replaced by the codepage charset before the call.
    FontCharset selectedCharset = charset == FontCharset.DEFAULT ? defaultEncoding() : charset;
    return resolveFallbackFont(document, name, selectedCharset);
  }

  private PdfFontBase resolveFallbackFont(
      CoreDocument document, PdfKey name, FontCharset charset) {
    // Name and charset are not used; the fallback font chosen in setText is returned.
    return document == null ? null : fallbackFont;
  }

  private static boolean isAvailable(PdfKey name) {
    FontMatcher resolver = PdfFontBase.getSharedCache();
    // The shared cache is loaded before it is queried.
    resolver.ensureLoaded();
    return resolver.wasRequested(name) || resolver.hasFallback(name);
  }

  /**
   * Strips spaces and appends "_" plus the charset value in uppercase hex, at least two digits:
   * "Arial Unicode MS" with value 0 becomes "ArialUnicodeMS_00".
   */
  private static PdfKey suffixedName(PdfKey name, FontCharset charset) {
    PdfStringBuilder suffixed = new PdfStringBuilder(name);
    suffixed.removeByte(' ');
    suffixed.appendAscii(String.format(Locale.ROOT, "_%02X", charset.getValue()));
    return suffixed.toByteString();
  }

  private boolean isValidIndex(int fontIndex) {
    return fontIndex >= 0 && fontIndex < fonts.size();
  }

  /**
   * A missing dictionary is created and stored inline under key, then returned.
   */
  private static PdfDictionary getOrCreateDict(PdfDictionary parent, PdfKey key) {
    PdfDictionary dict = parent.getDictionary(key);
    if (dict != null) {
      return dict;
    }
    dict = new PdfDictionary();
    parent.put(key, dict);
    return dict;
  }
}
