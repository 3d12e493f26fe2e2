/*
 * Caches fonts and color spaces built from a document's resource objects, so repeated lookups of
 * the same key return one shared instance. The caches are concurrent maps filled with putIfAbsent;
 * when two threads build the same entry, both get the instance stored first. Fonts can also be
 * found by base name, either reusing a matching cached font or synthesizing a new Type1
 * dictionary. Color spaces are resolved from names or arrays through the resource ColorSpace
 * dictionary and the DefaultRGB/DefaultGray/DefaultCMYK overrides, with identity sets stopping
 * reference loops.
 */
package com.daldevo.it.pdf;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class PdfResourceCache {

    private final CoreDocument document;
    private final Map<PdfDictionary, PdfFontBase> fonts = new ConcurrentHashMap<>();
    private final Map<PdfArray, ColorSpace> colorSpaces = new ConcurrentHashMap<>();
    private final Map<PdfStream, StreamDecoder> patterns = new ConcurrentHashMap<>();

    public PdfResourceCache(CoreDocument document) {
        this.document = document;
    }

    /**
     * Null-tolerant accessor: no document means no cache.
     */
    public static PdfResourceCache forDocument(CoreDocument document) {
        return document != null ? document.getPdfResourceCache() : null;
    }

    public PdfFontBase loadFont(PdfDictionary fontDict) {
        if (fontDict == null) {
            return null;
        }
        // A font that fails to build is not cached, so the next call for that dictionary tries
        // again.
        PdfFontBase cached = fonts.get(fontDict);
        if (cached != null) {
            return cached;
        }
        PdfFontBase font = PdfFontBase.createFont(document, fontDict);
        if (font == null) {
            return null;
        }
        // Another thread may have stored a font for the same dictionary in the meantime; returning
        // that one keeps a single shared instance.
        PdfFontBase existing = fonts.putIfAbsent(fontDict, font);
        return existing != null ? existing : font;
    }

    public void removeFont(PdfDictionary fontDict) {
        if (fontDict != null) {
            fonts.remove(fontDict);
        }
    }

    public PdfFontBase findFont(PdfKey baseFontName, FontEncoding decodeOptions) {
        // A name unknown to NameIndex returns null; otherwise the search continues with the key
        // NameIndex holds at that index.
        int index = NameIndex.indexOf(baseFontName);
        if (index == -1) {
            return null;
        }
        return findOrCreateFont(NameIndex.nameAt(index), decodeOptions);
    }

    /**
     * Reuses a cached font only when its base name matches, it has no embedded program, it is a
     * Type 1 font and its dictionary lacks Widths. With options given, a simple font must also have
     * a compatible encoding; other font kinds match on name alone.
     */
    public PdfFontBase findOrCreateFont(PdfKey baseFontName, FontEncoding options) {
        if (baseFontName == null || baseFontName.length() == 0) {
            return null;
        }
        for (PdfFontBase font : fonts.values()) {
            if (font == null || !baseFontName.equals(font.getBaseFontName()) || font.hasEmbeddedProgram()
                    || !font.isType1() || font.getFontDict().hasKey(widthsKey)) {
                continue;
            }
            // With no options, or with a font that is not a SimpleFont2, the name match alone is
            // enough.
            if (options == null || !(font instanceof SimpleFont2 simple)
                    || simple.getEncoding().isCompatible(options)) {
                return font;
            }
        }
        if (document == null) {
            return null;
        }
        // No reusable font found: build a Type1 font dictionary for the base font name
        PdfDictionary dict = new PdfDictionary();
        dict.putAndReturn(typeKey, new PdfName(fontKey));
        dict.putAndReturn(subtypeKey, new PdfName(type1Key));
        dict.putAndReturn(baseFontKey, new PdfName(baseFontName));
        if (options != null) {
            PdfObject encoding = options.toEncoding();
            if (encoding != null) {
                dict.put(encodingKey, encoding);
            }
        }
        // The new dictionary is registered in the document's object store before the font is built
        // from it, and it serves as the cache key afterwards.
        document.getObjectStore().addIndirect(dict);
        PdfFontBase font = PdfFontBase.createFont(document, dict);
        if (font == null) {
            return null;
        }
        fonts.put(dict, font);
        return font;
    }

    public ColorSpace loadColorSpace(PdfObject obj, PdfDictionary resources) {
        return loadColorSpaceChecked(obj, resources, newIdentitySet());
    }

    /**
     * stack is handed on to ColorSpace.fromArray, while a fresh visited set tracks only this
     * call's own chain of names and arrays.
     */
    public ColorSpace loadColorSpaceChecked(PdfObject obj, PdfDictionary resources, Set<PdfObject> stack) {
        return resolveColorSpace(obj, resources, stack, newIdentitySet());
    }

    private ColorSpace resolveColorSpace(PdfObject obj, PdfDictionary resources, Set<PdfObject> stack, Set<PdfObject> visited) {
        // An object already on the current chain returns null instead of recursing forever.
        if (obj == null || visited.contains(obj)) {
            return null;
        }
        visited.add(obj);
        try {
            if (obj.isName()) {
                return resolveNamedColorSpace(obj, resources, stack, visited);
            }
            PdfArray array = obj.asArray();
            if (array == null || array.size() == 0) {
                return null;
            }
            // A one-element array is treated as its single entry; e.g. [/DeviceGray] resolves like
            // /DeviceGray.
            if (array.size() == 1) {
                return resolveColorSpace(array.get(0), resources, stack, visited);
            }
            // Only arrays with two or more entries reach the cache, keyed by the array.
            ColorSpace cached = colorSpaces.get(array);
            if (cached != null) {
                return cached;
            }
            ColorSpace colorSpace = ColorSpace.fromArray(array, stack);
            if (colorSpace == null) {
                return null;
            }
            ColorSpace existing = colorSpaces.putIfAbsent(array, colorSpace);
            return existing != null ? existing : colorSpace;
        } finally {
            visited.remove(obj);
        }
    }

    private ColorSpace resolveNamedColorSpace(PdfObject obj, PdfDictionary resources, Set<PdfObject> stack, Set<PdfObject> visited) {
        PdfKey name = obj.getBytes();
        ColorSpace builtIn = ColorSpace.forName(name);
        // A name that is not built in is looked up in the resource ColorSpace dictionary and
        // resolved without resources, so a name found there resolves only to a built-in space. A
        // missing dictionary or entry gives null.
        if (builtIn == null && resources != null) {
            PdfDictionary colorSpaces = resources.getDictionary(colorSpaceKey);
            if (colorSpaces != null) {
                return resolveColorSpace(colorSpaces.getDirectValue(name), null, stack, visited);
            }
        }
        if (builtIn == null || resources == null) {
            return builtIn;
        }
        PdfDictionary colorSpaces = resources.getDictionary(colorSpaceKey);
        if (colorSpaces == null) {
            return builtIn;
        }
        // Device color spaces may be overridden by DefaultRGB/DefaultGray/DefaultCMYK resources
        PdfObject defaultEntry = switch (builtIn.getType()) {
            case DEVICE_RGB -> colorSpaces.getDirectValue(defaultRgbKey);
            case DEVICE_GRAY -> colorSpaces.getDirectValue(defaultGrayKey);
            case DEVICE_CMYK -> colorSpaces.getDirectValue(defaultCmykKey);
            default -> null;
        };
        if (defaultEntry == null) {
            return builtIn;
        }
        return resolveColorSpace(defaultEntry, null, stack, visited);
    }

    private static Set<PdfObject> newIdentitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }

    private static final PdfKey colorSpaceKey = PdfKey.of("ColorSpace");

    private static final PdfKey defaultRgbKey = PdfKey.of("DefaultRGB");

    private static final PdfKey defaultGrayKey = PdfKey.of("DefaultGray");

    private static final PdfKey defaultCmykKey = PdfKey.of("DefaultCMYK");

    private static final PdfKey length1Key = PdfKey.of("Length1");

    private static final PdfKey length2Key = PdfKey.of("Length2");

    private static final PdfKey length3Key = PdfKey.of("Length3");

    private static final PdfKey typeKey = PdfKey.of("Type");

    private static final PdfKey subtypeKey = PdfKey.of("Subtype");

    private static final PdfKey baseFontKey = PdfKey.of("BaseFont");

    private static final PdfKey encodingKey = PdfKey.of("Encoding");

    private static final PdfKey widthsKey = PdfKey.of("Widths");

    private static final PdfKey fontKey = PdfKey.of("Font");

    private static final PdfKey type1Key = PdfKey.of("Type1");
}
