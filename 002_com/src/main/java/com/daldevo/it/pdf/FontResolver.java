package com.daldevo.it.pdf;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import xss.it.pdf.font.PdfFontResolution;

/**
 * Resolves fallback fonts for text that a font cannot map. Candidate faces from the
 * system font registry are tried in order; a face covering every unmapped character
 * is subset-embedded into the document and registered as a {@code /Font} resource
 * under a {@code /FB…} name. Embedded fonts are cached per document.
 */
public final class FontResolver {
    public static record ResolvedFont(PdfFontBase font, PdfKey resourceName) {
    }
    /**
     * LOCK also serves as the key of the per-document cache returned by getCache. Lookups and
     * stores must pass the same object.
     */
    private static final Object LOCK = new Object();
    private static FontRegistry fallbackFont;

    /**
     * Find a fallback font for the characters of the text that the given font cannot
     * map, embedding it into the document when needed and registering it in the
     * resources.
     *
     * @param edit      the document being edited, used to build the font object
     * @param resources the resources the run is registered in, or {@code null}
     * @param text      the text of the run
     * @param fontLike the run's font, or {@code null} when it has none
     * @return the resolved font, or {@code null} when every character is mapped or no
     *         fallback font covers them
     */
    public static ResolvedFont find(CoreDocument edit, PdfDictionary resources, Chars text,
            PdfFontBase fontLike) {
        // A null document or empty text returns null without scanning the font registry.
        if (edit != null && text != null && text.length() != 0) {
            Set<Integer> codes = collectUnmappedCodes(text, fontLike);
            return codes.isEmpty() ? null : resolveFont(edit, resources, codes);
        }
        return null;
    }

    private static Set<Integer> collectUnmappedCodes(Chars text, PdfFontBase fontLike) {
        // The LinkedHashSet drops duplicates and keeps first-seen order. Each UTF-16 char is
        // tested on its own, so both halves of a surrogate pair are checked separately. Whitespace
        // never asks for a fallback.
        Set<Integer> codes = new LinkedHashSet<>();
        for (int index = 0; index < text.length(); index++) {
            char code = text.charAt(index);
            if (!Character.isWhitespace(code)
                    && (fontLike == null || fontLike.getCharCode(code) == -1)) {
                codes.add((int) code);
            }
        }
        return codes;
    }

    private static ResolvedFont resolveFont(CoreDocument edit, PdfDictionary resources,
            Set<Integer> codes) {
        FontRegistry fallback = defaultFont();
        for (FontRegistry.FontEntry entry : fallback.getFonts()) {
            PdfKey name = entry.getName();
            // A cached face is reused only when it maps every code. Otherwise the same face is
            // embedded anew, and the new embedding replaces the cache entry.
            ResolvedFont cached = cachedFont(edit, name);
            if (cached != null && fontSupportsAll(cached, codes)) {
                addFontToResources(resources, cached, edit);
                return cached;
            }
            FontProgram program = loadProgram(fallback, name);
            if (program == null) {
                continue;
            }
            FontEmbedder embedder;
            try {
                embedder = new FontEmbedder(program.data(), program.index());
            }
            catch (RuntimeException notEmbeddable) {
                continue;
            }
            // An encode result of 0 counts as unsupported. A face is used only when it covers all
            // codes.
            if (!supportsAllCodes(embedder, codes)) {
                continue;
            }
            for (int code : codes) {
                embedder.encode(code);
            }
            ResolvedFont resolved = createFontRef(edit, embedder, name);
            if (resolved == null) {
                continue;
            }
            edit.getCache(LOCK).put(name, resolved);
            addFontToResources(resources, resolved, edit);
            return resolved;
        }
        return null;
    }

    private static boolean supportsAllCodes(FontEmbedder embedder, Set<Integer> codes) {
        for (int code : codes) {
            if (embedder.encode(code) == 0) {
                return false;
            }
        }
        return true;
    }

    private static boolean fontSupportsAll(ResolvedFont cached, Set<Integer> codes) {
        for (int code : codes) {
            if (cached.font().getCharCode(code) == -1) {
                return false;
            }
        }
        return true;
    }

    private static ResolvedFont cachedFont(CoreDocument edit, PdfKey name) {
        Map<PdfKey, ResolvedFont> cache = edit.getCache(LOCK);
        ResolvedFont cached = cache.get(name);
        if (cached == null) {
            return null;
        }
        PdfDictionary fontDict = cached.font().getFontDict();
        // A cache entry stays valid only while the object store still holds that same dictionary
        // under its object number. Otherwise it is evicted and the face is rebuilt.
        if (fontDict == null || edit.getObjectStore().getObject(fontDict.getObjectNumber()) != fontDict) {
            cache.remove(name);
            return null;
        }
        return cached;
    }

    /**
     * Static and synchronized, so the registry is scanned only once per process, on the first
     * call. The platform's directories follow any configured ones, so the standard fonts'
     * programs and the sans face are found whatever directories were configured.
     */
    static synchronized FontRegistry defaultFont() {
        if (fallbackFont == null) {
            FontRegistry registry = FontDirectories.loadFontRegistry(true);
            registry.scan();
            fallbackFont = registry;
        }
        return fallbackFont;
    }

    static record FontProgram(byte[] data, int index) {
    }
    private static FontProgram loadProgram(FontLookup source, PdfKey name) {
        Object entry = source.loadFont(name);
        if (entry == null) {
            return null;
        }
        // Tag 0 yields a standalone font file. Failing that, the face is looked up inside a
        // collection.
        byte[] standalone = source.getTable(entry, 0);
        if (standalone != null) {
            return new FontProgram(standalone, 0);
        }
        byte[] container = source.getTable(entry, FontLookup.TTCF_TAG);
        if (container != null && entry instanceof FontRegistry.FontEntry fontEntry) {
            int index = findFaceIndex(container, fontEntry.getOffset());
            return (index < 0) ? null : new FontProgram(container, index);
        }
        return null;
    }

    /** Finds the face of a TrueType collection ("ttcf" header) whose table directory starts at the given offset. */
    private static int findFaceIndex(byte[] container, int faceOffset) {
        // Data without a collection header is accepted only for face offset 0.
        if (container.length < 16 || readBigEndianInt(container, 0) != 0x74746366) {
            return (faceOffset == 0) ? 0 : -1;
        }
        int faceCount = readBigEndianInt(container, 8);
        // Uses long arithmetic so a huge face count cannot overflow. The offset table needs 12 + 4
        // × count bytes; for example, 3 faces need 24.
        if (faceCount <= 0 || 12L + (long) faceCount * 4 > container.length) {
            return -1;
        }
        for (int index = 0; index < faceCount; index++) {
            // Face offsets are read at 12 + 4 × index.
            if (readBigEndianInt(container, 12 + index * 4) == faceOffset) {
                return index;
            }
        }
        return -1;
    }

    private static int readBigEndianInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    private static ResolvedFont createFontRef(CoreDocument edit, FontEmbedder embedder,
            PdfKey fontName) {
        int objectNumber = embedder.install(edit.getObjectStore());
        if (edit.getObjectStore().getObject(objectNumber) instanceof PdfDictionary fontDict) {
            PdfFontBase font = PdfResourceCache.forDocument(edit).loadFont(fontDict);
            if (font == null) {
                return null;
            }
            // The mask keeps the low 16 bits, so hash 0x1234ABCD gives /FBabcd. Different names
            // can therefore share one resource name.
            PdfKey resourceName = PdfKey.of("FB" + Integer.toHexString(fontName.hashCode() & 0xFFFF));
            return new ResolvedFont(font, resourceName);
        }
        return null;
    }

    /**
     * Register a resolved font under its {@code /Font} resource name, replacing any
     * entry already held under that name.
     *
     * @param resources the resources to register the font in
     * @param resolved  the resolved font
     * @param edit      the document owning the font object
     */
    public static void addFontToResources(PdfDictionary resources, ResolvedFont resolved,
            CoreDocument edit) {
        if (resolved == null) {
            return;
        }
        if (resources == null) {
            return;
        }
        PdfDictionary fontDict = resources.getDictionary(PdfKey.of("Font"));
        if (fontDict == null) {
            fontDict = new PdfDictionary();
            resources.put(PdfKey.of("Font"), fontDict);
        }
        PdfDictionary dict = resolved.font().getFontDict();
        // A name that is already present is pointed at the resolved font's object.
        if (dict != null) {
            fontDict.put(resolved.resourceName(), new PdfReference(edit.getObjectStore(), dict.getObjectNumber()));
        }
    }

    /**
     * Resolves a font dictionary to a {@link PdfFontResolution}.
     *
     * @param document document
     * @param fontDict font dictionary if any
     * @return resolved font data
     */
    public static PdfFontResolution resolve(CoreDocument document, PdfDictionary fontDict) {
        // A missing document or font dictionary gives an unresolved result rather than an exception.
        if (document == null || fontDict == null) {
            return PdfFontResolution.unresolved();
        }
        PdfFontBase font;
        try {
            // Any runtime failure while building the font is treated as unresolved, so callers never see
            // it.
            font = PdfFontBase.createFont(document, fontDict);
        } catch (RuntimeException ignored) {
            return PdfFontResolution.unresolved();
        }
        // Only fonts without an embedded program are resolved here.
        if (font == null || font.hasEmbeddedProgram()) {
            return PdfFontResolution.unresolved();
        }
        FontFacade metrics = font.getMetrics();
        if (metrics == null) {
            return PdfFontResolution.unresolved();
        }
        FontOptions options = metrics.getOptions();
        String name = metrics.getFamilyName();
        // Resolution succeeds only when options exist; a null family name becomes an empty string.
        return new PdfFontResolution(options != null, name == null ? "" : name);
    }
}
