/*
 * Scans a parsed page's objects in index order, skipping null or invisible ones, and reports the
 * first whose type-specific data would leave it impossible to write back, such as a missing
 * resource name, a pattern with no resource, missing geometry or a dropped image stream.
 * findProblem drives the scan and attaches the object's index, while describeProblem holds the
 * per-type rules and reads only the object it is given. Object types other than 1 to 5 are never
 * reported.
 */
package com.daldevo.it.pdf;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Finds the first visible object of a parsed {@link PageBase} that cannot
 * be written back, and describes it.
 */
public final class ContentProblemFinder {
    private static final PdfKey CONTENTS = PdfKey.of("Contents");

    private static final PdfKey RESOURCES = PdfKey.of("Resources");
    private static final PdfKey LENGTH = PdfKey.of("Length");
    private static final PdfKey TYPE = PdfKey.of("Type");
    private static final PdfKey EXT_GSTATE = PdfKey.of("ExtGState");
    private static final PdfKey XOBJECT = PdfKey.of("XObject");
    private static final PdfKey XOBJECT_ALT = PdfKey.of("XObject");
    private static final PdfKey SUBTYPE = PdfKey.of("Subtype");
    private static final PdfKey IMAGE = PdfKey.of("Image");
    private static final PdfKey CA_LOWER = PdfKey.of("ca");
    private static final PdfKey CA_UPPER = PdfKey.of("CA");
    private static final PdfKey AIS = PdfKey.of("AIS");
    private static final PdfKey BLEND_MODE = PdfKey.of("BM");
    private static final PdfKey SMASK = PdfKey.of("SMask");
    private static final PdfKey COLOR_SPACE = PdfKey.of("ColorSpace");
    private static final PdfKey PATTERN = PdfKey.of("Pattern");
    private static final PdfKey DEVICE_RGB = PdfKey.of("DeviceRGB");

    private final PageBase document;
    private final Map<Object, String> names = new LinkedHashMap<>();
    private final Map<PdfStream, PdfKey> nameByRef = new LinkedHashMap<>();
    private final Map<PdfKey, Set<String>> usedNamesByType = new HashMap<>();

    public ContentProblemFinder(final PageBase cs) {
        this.document = cs;
    }

    /**
     * Reports the first problem found among the visible objects, if any.
     *
     * @return a description of the problem and the object's index, or
     * {@code null} when there is none
     */
    public String findProblem() {
        for (int i = 0; i < document.getObjectCount(); i++) {
            final PageObject o = document.getObject(i);
            if (o == null || !o.visible) {
                continue;
            }
            final String kind = describeProblem(o);
            if (kind != null) {
                // For example, a form object with a null resource name at index 3 yields "a form
                // with no resource name (object 3)".
                return kind + " (object " + i + ')';
            }
        }
        return null;
    }

    /**
     * Describes what is wrong with {@code o}, or returns {@code null}.
     */
    private static String describeProblem(final PageObject o) {
        return switch (o.getObjectType()) {
            case 1 -> {
                final TextObject t = (TextObject) o;
                // Fill is wired when neither a fill nor a stroke pattern name is set, or when a
                // fill pattern reference exists; a stroke pattern name with no fill pattern
                // reference fails here.
                final boolean fillWired = (t.fillPatternName == null
                        && t.strokePatternName == null) || t.fillPatternRef != null;
                // The same rule for shadings: any shading name needs a shading reference.
                final boolean strokeWired = (t.fillShadingName == null
                        && t.strokeShadingName == null) || t.shadingRef != null;
                // The pattern check is tested first, so a text object that also lacks a font
                // resource name reports only the pattern problem.
                yield !(fillWired & strokeWired)
                        ? "text painted with a pattern that named no resource"
                        : t.resourceName == null ? "text drawn with a font that has no resource name" : null;
            }
            case 2 -> {
                final PathObject p = (PathObject) o;
                // A path with no tiling or shading on either side is checked only for geometry.
                final boolean tiled = p.fillTiling != null || p.strokeTiling != null
                        || p.fillShading != null || p.strokeShading != null;
                if (!tiled) {
                    yield p.path == null ? "a path with no geometry" : null;
                }
                // The fill side passes when it has no tiling or shading, or when it has a fill
                // pattern name; the stroke side below follows the same rule with the stroke
                // pattern name.
                final boolean colored = (p.fillTiling == null && p.fillShading == null) || p.fillPatternName != null;
                final boolean uncolored = (p.strokeTiling == null && p.strokeShading == null) || p.strokePatternName != null;
                // A missing pattern name outranks missing geometry: a path failing both reports
                // the pattern problem.
                yield colored & uncolored
                        ? (p.path == null ? "a path with no geometry" : null)
                        : "a path painted with a pattern that named no resource";
            }
            // An image object fails only when its stream is null.
            case 3 -> ((ImageObject) o).stream == null
                    ? "an image whose stream was not retained" : null;
            // Shadings and forms need only a resource name.
            case 4 -> o.resourceName == null ? "a shading with no resource name" : null;
            case 5 -> o.resourceName == null ? "a form with no resource name" : null;
            default -> null;
        };
    }

    private static final PdfKey[] PROPERTY_KEYS = {PdfKey.of("ActualText"), PdfKey.of("Alt"), PdfKey.of("E")};
}
