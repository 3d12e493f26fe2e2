/*
 * Builds document fonts by handing every request to one provider kept in a static field, which
 * setProvider replaces. createFont first makes sure a provider is present: when none is set, it
 * initialises the PdfFont class and then delegates the call. createFontFor turns collected font
 * information into the same call. It passes the resolution and the text filter as callbacks, so
 * that work happens only if the provider invokes them.
 */
package com.daldevo.it.pdf;

import xss.it.pdf.font.PdfDocumentFont;
import xss.it.pdf.font.PdfFont;
import xss.it.pdf.font.PdfFontResolution;

/**
 * Builds document fonts through an installed provider.
 */
public final class FontFactory {

    /**
     * Shared by all callers and null until a provider is installed; each setProvider call replaces
     * it.
     */
    private static FontProvider provider;

    public static void setProvider(FontProvider p) {
        provider = p;
    }

    /** Builds a font through the installed provider. */
    public static PdfDocumentFont createFont(String baseFont, String subtype, String encoding, int flags,
                                             String fontFileKey, String fontFileSubtype, byte[] fontData,
                                             java.util.function.Supplier<PdfFontResolution> resolution,
                                             int weight, java.util.function.Function<String, String> filter) {
        ensureProvider();
        return provider.create(baseFont, subtype, encoding, flags, fontFileKey, fontFileSubtype, fontData, resolution, weight, filter);
    }

    /**
     * Builds a font from collected font information; the resolution and the text
     * filter are derived from the font dictionary only when used.
     */
    public static PdfDocumentFont createFontFor(CoreDocument doc, FontCollector.FontInfo info) {
        return createFont(info.baseName(), info.subtype(), info.encoding(), info.flags(),
                info.fontFileKey(), info.fontFileSubtype(), info.fontData(),
                () -> FontResolver.resolve(doc, info.dictionary()), info.fontWeight(),
                text -> {
                    // Each filter call builds a new font from the dictionary, so repeated calls
                    // repeat this work.
                    PdfFontBase font = PdfFontBase.createFont(doc, info.dictionary());
                    // When no font can be built from the dictionary, the text is returned
                    // unchanged.
                    return font == null
                            ? text
                            : FontHelper.filterText(font, text);
                });
    }

    private static void ensureProvider() {
        if (provider == null) {
            // initialising PdfFont is expected to install the provider
            ClassInitializer.initializeClass(PdfFont.class);
        }
    }

    /**
     * Receives the arguments of createFont unchanged, including the two callbacks.
     */
    public interface FontProvider {
        PdfDocumentFont create(String baseFont, String subtype, String encoding, int flags,
                               String fontFileKey, String fontFileSubtype, byte[] fontData,
                               java.util.function.Supplier<PdfFontResolution> resolution,
                               int weight, java.util.function.Function<String, String> filter);
    }
}
