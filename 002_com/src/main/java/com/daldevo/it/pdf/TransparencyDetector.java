/*
 * Reports whether a PDF dictionary, such as a page, draws anything transparent. Its Resources,
 * found directly or through Parent links, are searched for non-opaque graphics states and
 * soft-masked images, and recursively through the resources of form XObjects, Type3 fonts and
 * patterns. One identity set shared by the whole search stops any dictionary or XObject stream
 * from being visited twice, and a depth limit bounds nesting. The search returns at the first
 * transparent item it finds.
 */
package com.daldevo.it.pdf;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public final class TransparencyDetector {

    private static final PdfKey RESOURCES = PdfKey.of("Resources");
    private static final PdfKey XOBJECT = PdfKey.of("XObject");
    private static final PdfKey FONT = PdfKey.of("Font");
    private static final PdfKey PROPERTIES = PdfKey.of("Properties");
    private static final PdfKey SUBTYPE = PdfKey.of("Subtype");

    public static boolean hasTransparency(PdfDictionary dict) {
        PdfDictionary resources = findResources(dict);
        return hasTransparencyIn(resources, Collections.newSetFromMap(new IdentityHashMap<>()), 0);
    }

    /**
     * Checks graphics states, then XObjects, fonts and patterns, and returns at the first hit.
     * visited compares by identity and is shared across the whole search, so a resource dictionary
     * reached again through a cycle or a shared reference is not searched twice. depth starts at 0
     * for the top level, and anything deeper than 16 returns false.
     */
    private static boolean hasTransparencyIn(PdfDictionary resources, Set<Object> visited, int depth) {
        if (resources == null || depth > 16 || !visited.add(resources)) {
            return false;
        }

        PdfDictionary gsDict = resources.getDictionary(PdfKey.of("ExtGState"));
        if (gsDict != null) {
            for (PdfKey name : gsDict.keys()) {
                PdfDictionary gs = gsDict.getDictionary(name);
                if (gs != null && isTransparentState(gs)) {
                    return true;
                }
            }
        }

        PdfDictionary xObject = resources.getDictionary(XOBJECT);
        if (xObject != null) {
            for (PdfKey name : xObject.keys()) {
                // Adding the stream to visited means that an XObject reached under several names
                // or resource dictionaries is examined only once.
                if (xObject.getDirectValue(name) instanceof PdfStream stream && visited.add(stream)) {
                    PdfDictionary xdict = stream.getDictionary();
                    String subtype = ObjectRuleChecker.asString(ObjectRuleChecker.nameBytesOf(xdict, SUBTYPE));
                    // An image counts as transparent when it has a soft-mask stream or an
                    // SMaskInData value above 0. A form is searched through its own resources.
                    if ("Image".equals(subtype)) {
                        boolean hasSMask = xdict.getDirectValue(PdfKey.of("SMask")) instanceof PdfStream;
                        if (hasSMask || xdict.getIntOr(PdfKey.of("SMaskInData"), 0) > 0) {
                            return true;
                        }
                    } else if ("Form".equals(subtype)) {
                        PdfDictionary formResources = xdict.getDictionary(RESOURCES);
                        if (hasTransparencyIn(formResources, visited, depth + 1)) {
                            return true;
                        }
                    }
                }
            }
        }

        PdfDictionary font = resources.getDictionary(FONT);
        if (font != null) {
            for (PdfKey name : font.keys()) {
                if (font.getDirectValue(name) instanceof PdfDictionary fontDict) {
                    String subtype = ObjectRuleChecker.asString(ObjectRuleChecker.nameBytesOf(fontDict, SUBTYPE));
                    // Type3 glyphs are drawn with the font's own resources, so those resources are
                    // searched; other font subtypes are skipped.
                    if ("Type3".equals(subtype)) {
                        PdfDictionary t3Resources = fontDict.getDictionary(RESOURCES);
                        if (hasTransparencyIn(t3Resources, visited, depth + 1)) {
                            return true;
                        }
                    }
                }
            }
        }

        PdfDictionary pattern = resources.getDictionary(PdfKey.of("Pattern"));
        if (pattern != null) {
            for (PdfKey name : pattern.keys()) {
                PdfObject patternObj = pattern.getDirectValue(name);
                // A tiling pattern is a stream and a shading pattern is a plain dictionary. Either
                // one yields the dictionary whose ExtGState and resources are checked; any other
                // value is skipped.
                PdfDictionary patDict = patternObj instanceof PdfStream stream
                        ? stream.getDictionary()
                        : null;
                if (patDict == null) {
                    if (patternObj instanceof PdfDictionary dictValue) {
                        patDict = dictValue;
                    } else {
                        continue;
                    }
                }

                // In a pattern, ExtGState is a single graphics state dictionary rather than a map
                // of named ones, so it is tested directly.
                PdfDictionary patGs = patDict.getDictionary(PdfKey.of("ExtGState"));
                if (patGs != null && isTransparentState(patGs)) {
                    return true;
                }

                PdfDictionary patResources = patDict.getDictionary(RESOURCES);
                if (hasTransparencyIn(patResources, visited, depth + 1)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Example: ca 0.5 differs from 1 by 0.5 and returns true, while CA 1.0 with BM Normal and
     * SMask None returns false. Missing keys count as opaque, and an alpha within 1e-6 of 1 is
     * also treated as opaque.
     */
    static boolean isTransparentState(PdfDictionary dict) {
        for (String alphaKey : new String[]{"CA", "ca"}) {
            if (dict.hasKey(PdfKey.of(alphaKey))) {
                float alpha = dict.getFloat(PdfKey.of(alphaKey));
                if (Math.abs(alpha - 1.0f) > 1.0e-6f) {
                    return true;
                }
            }
        }

        // BM: only blend modes other than /Normal and /Compatible make a graphics state
        // transparent. A direct name or the first name of an array is checked.
        PdfObject bmObj = dict.getDirectValue(PdfKey.of("BM"));
        String bmName = null;
        if (bmObj instanceof PdfName name) {
            bmName = ObjectRuleChecker.asString(name.getBytes());
        } else if (bmObj instanceof PdfArray arr && arr.size() > 0 && arr.get(0) instanceof PdfName first) {
            bmName = ObjectRuleChecker.asString(first.getBytes());
        }

        if (bmName != null && !bmName.equals("Normal") && !bmName.equals("Compatible")) {
            return true;
        }

        // Any soft mask other than the name None, for example a mask dictionary, makes the state
        // transparent.
        PdfObject smask = dict.getDirectValue(PdfKey.of("SMask"));
        if (smask != null) {
            if (smask instanceof PdfName name) {
                if (!"None".equals(ObjectRuleChecker.asString(name.getBytes()))) {
                    return true;
                }
            } else {
                return true;
            }
        }

        return false;
    }

    /**
     * Walks from dict up its Parent links and returns the first Resources dictionary it finds, so
     * a page inherits resources from its page-tree ancestors. The walk gives up after 64 levels,
     * which also ends a Parent cycle, and then returns null.
     */
    static PdfDictionary findResources(PdfDictionary dict) {
        PdfDictionary current = dict;
        int depth = 0;
        while (current != null && depth < 64) {
            PdfDictionary res = current.getDictionary(RESOURCES);
            if (res != null) {
                return res;
            }
            current = current.getDictionary(PdfKey.of("Parent"));
            depth++;
        }
        return null;
    }

    private static final java.util.Set<String> CONTENT_OPERATORS = java.util.Set.of(
            "BT", "ET", "Tf", "Tc", "Tw", "Tz", "TL", "Ts",
            "Td", "TD", "Tm", "T*", "Tj", "TJ", "'", "\"",
            "cm", "q", "Q", "w", "J", "j", "M", "d",
            "m", "l", "c", "v", "y", "h", "re",
            "W", "W*", "n",
            "BMC", "BDC", "EMC", "MP", "DP", "BX", "EX");

    private static final java.util.Set<String> PAINT_OPERATORS = java.util.Set.of(
            "f", "F", "f*", "S", "s", "B", "B*", "b", "b*");
}
