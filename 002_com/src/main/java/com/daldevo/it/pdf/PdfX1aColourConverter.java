/*
 * Converts the colour in a loaded PDF document so that only DeviceCMYK and DeviceGray remain, as
 * PDF/X-1a requires, using the ICC output profile passed to the constructor as the CMYK target.
 * convertDocument drives five passes through the ObjectRuleChecker. Content streams from pages,
 * unreached forms and tiling patterns, and Type 3 glyph procedures have their colour operators and
 * inline images rewritten; ColorSpace resource entries are replaced; image XObjects are relabelled
 * or decoded and re-encoded; shadings get new colour spaces, resampled functions or rewritten mesh
 * data. Classifications, replacement objects, visited sets and per-space transforms are
 * identity-keyed state shared across the passes. Order matters: content rewriting reads the
 * Default colour spaces that the resource pass later deletes, and classify registers the
 * transforms that later conversions look up.
 */
package com.daldevo.it.pdf;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import xss.it.imgcodecs.icc.ColorProfile;
import xss.it.imgcodecs.icc.IccProfiles;

final class PdfX1aColourConverter {

    private static final PdfKey COLOR_SPACE = PdfKey.of("ColorSpace");

    private static final PdfKey RESOURCES = PdfKey.of("Resources");

    private static final PdfKey SUBTYPE = PdfKey.of("Subtype");
    private static final PdfKey FILTER = PdfKey.of("Filter");
    private static final PdfKey DECODE_PARMS = PdfKey.of("DecodeParms");
    private static final PdfKey FUNCTION = PdfKey.of("Function");

    /**
     * Names written into converted objects; PATTERN heads the rebuilt [/Pattern base] arrays made
     * by replacePattern.
     */
    private static final PdfKey DEVICE_CMYK = PdfKey.of("DeviceCMYK");
    private static final PdfKey DEVICE_GRAY = PdfKey.of("DeviceGray");
    private static final PdfKey DEVICE_RGB = PdfKey.of("DeviceRGB");
    private static final PdfKey PATTERN = PdfKey.of("Pattern");

    /**
     * What must happen to a colour space: kept as is, renamed to a device space with values
     * unchanged, values recomputed, array rebuilt around a converted base, handled as a pattern,
     * or reported as unreadable.
     */
    enum ColourMode {

        /**
         * Device gray or CMYK, or an Indexed, Separation or DeviceN space whose base is itself
         * kept; nothing is rewritten.
         */
        KEEP,

        /**
         * CalGray or one-component ICCBased; replacementFor swaps in the DeviceGray name and the
         * component values stay valid.
         */
        GRAY,

        /**
         * Four-component ICCBased; replaced by the DeviceCMYK name with values untouched.
         */
        CMYK,

        /**
         * DeviceRGB, CalRGB, Lab or three-component ICCBased; every colour value must be
         * recomputed into CMYK.
         */
        CONVERT,

        /**
         * Indexed, Separation or DeviceN over a base that is not kept; the array is rebuilt by
         * replaceSpecial.
         */
        REDEFINE,

        PATTERN,

        UNKNOWN
    }

    /**
     * Result of classify, cached per unwrapped colour space object; KEEP_SPACE and PATTERN_SPACE
     * are shared instances, so code tests kind rather than identity.
     */
    static final class ColourSpaceInfo {

        final ColourMode kind;

        /**
         * Parsed colour space used for component counts, decode ranges, toRgb and as the key into
         * transforms; null for kept and bare Pattern spaces and whenever parsing failed.
         */
        final ColorSpace profile;

        /**
         * For REDEFINE the classification of the Indexed base or the Separation/DeviceN alternate;
         * for PATTERN the underlying colour space of [/Pattern base], or null for the bare
         * /Pattern name.
         */
        final ColourSpaceInfo base;

        ColourSpaceInfo(ColourMode kind, ColorSpace profile, ColourSpaceInfo base) {
            this.kind = kind;
            this.profile = profile;
            this.base = base;
        }

        /**
         * True when operands of sc/scn are colour values that must be recomputed: a CONVERT space,
         * or a pattern space whose underlying base is CONVERT. REDEFINE spaces return false
         * because their rebuilt array keeps the tint values valid.
         */
        boolean needsConversion() {
            return kind == ColourMode.CONVERT || kind == ColourMode.PATTERN && base != null && base.kind == ColourMode.CONVERT;
        }
    }

    /**
     * Maps source component values to CIE XYZ for outputProfile.fromXyz; the ICC path scales to
     * the D50 white and the calibrated path adapts to D50, so both feed the same output
     * conversion.
     */
    interface PcsFunction {

        float[] toPcs(float[] tint);
    }

    /**
     * Also the starting fill and stroke space of every GraphicsState, so colour operands seen
     * before any cs/CS are never rewritten.
     */
    static final ColourSpaceInfo KEEP_SPACE = new ColourSpaceInfo(ColourMode.KEEP, null, null);

    /**
     * The bare /Pattern name; its null base makes needsConversion false, so a following scn only
     * triggers processPattern.
     */
    private static final ColourSpaceInfo PATTERN_SPACE = new ColourSpaceInfo(ColourMode.PATTERN, null, null);

    private final ObjectRuleChecker checker;

    private final CoreDocument document;

    private final PdfResourceCache resourceCache;

    private final ColorProfile srgbProfile;

    private final ColorProfile outputProfile;

    /**
     * Keyed by object identity, not equality: two separately stored but identical arrays are
     * classified twice, while every reference unwrapping to one object shares a single result.
     */
    private final Map<PdfObject, ColourSpaceInfo> spaceInfos = new IdentityHashMap<>();

    /**
     * Keyed by the unwrapped original so every user of a shared colour space gets the same
     * replacement object, and an Indexed lookup or sampled tint function is built once per source
     * space; failed replacements are not stored.
     */
    private final Map<PdfObject, PdfObject> replacements = new IdentityHashMap<>();

    /**
     * Each content stream is rewritten at most once; this also stops cycles in form, pattern and
     * Type 3 recursion, and means the resources and graphics state of the first visitor are the
     * ones used.
     */
    private final Set<PdfStream> visitedContent = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Guards convertImage and convertShading so an object reported more than once by forEachObject
     * is not converted again, which would decode already rewritten data with the new dictionary.
     */
    private final Set<PdfObject> visitedImages = Collections.newSetFromMap(new IdentityHashMap<>());

    private final Set<PdfObject> visitedShadings = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Lazily built 33x33x33 grid mapping 8-bit RGB to CMYK through the sRGB profile, shared by
     * every image that has no registered transform.
     */
    private float[] rgbLut;

    /**
     * Both profiles are parsed up front; orElseThrow makes construction fail when the output
     * profile bytes cannot be parsed, so later conversions can assume outputProfile exists.
     */
    PdfX1aColourConverter(ObjectRuleChecker checker, byte[] outputProfileData) {
        this.checker = checker;
        this.document = checker.getDocument();
        this.resourceCache = PdfResourceCache.forDocument(this.document);
        this.srgbProfile = ColorProfile.parse(IccProfiles.srgb2014()).orElseThrow();
        this.outputProfile = ColorProfile.parse(outputProfileData).orElseThrow();
    }

    /**
     * Entry point; each forEachObject pass runs to completion before the next starts, and the
     * passes rely on this order as described in the overview.
     */
    void convertDocument() {
        int pages = this.document.getPageCount();
        for (int i = 0; i < pages; i++) {
            PdfDictionary page = this.document.getPage(i);
            if (page == null) {
                continue;
            }

            // Resources may sit on a Pages tree ancestor; findInherited walks Parent links for the
            // nearest one.
            PdfDictionary resources = findInherited(page, RESOURCES);
            PdfObject contents = page.getDirectValue(PdfKey.of("Contents"));
            // One GraphicsState serves all parts of a Contents array, because the parts form a
            // single content stream and a colour space set in one part stays current in the next.
            GraphicsState state = new GraphicsState();
            if (contents instanceof PdfStream stream) {
                this.processContentStream(stream, resources, state, 0);
            } else if (contents instanceof PdfArray array) {
                for (int j = 0; j < array.size(); j++) {
                    if (array.getItem(j) instanceof PdfStream stream) {
                        this.processContentStream(stream, resources, state, 0);
                    }
                }
            }
        }

        // Catches forms and tiling patterns (PatternType 1) not reached from any page; they start
        // from a fresh state and their own Resources, and streams already rewritten are skipped
        // through visitedContent.
        this.checker.forEachObject((dictionary, stream) -> {
            if (stream != null && !this.visitedContent.contains(stream)) {
                if ("Form".equals(ObjectRuleChecker.nameOf(ObjectRuleChecker.nameEntry(dictionary, SUBTYPE)))
                        || dictionary.getIntOr(PdfKey.of("PatternType"), 0) == 1) {

                    this.processContentStream(stream, dictionary.getDictionary(RESOURCES), new GraphicsState(), 0);
                }
            }
        });

        // Type 3 fonts are plain dictionaries, hence stream == null; their glyph procedures are
        // processed with the font's own Resources, which may be null, and lookupResource tolerates
        // that.
        this.checker.forEachObject((dictionary, stream) -> {
            if (stream == null && "Type3".equals(ObjectRuleChecker.nameOf(ObjectRuleChecker.nameEntry(dictionary, SUBTYPE)))) {
                this.processType3Font(dictionary, dictionary.getDictionary(RESOURCES), 0);
            }
        });

        // Picks dictionaries whose ColorSpace entry is a dictionary, that is Resources
        // dictionaries; an array-valued ColorSpace is a single colour space definition and is
        // skipped, as are streams, whose ColorSpace belongs to images and shadings.
        this.checker.forEachObject((dictionary, stream) -> {

            PdfDictionary resources = stream == null ? dictionary.getDictionary(COLOR_SPACE) : null;
            if (resources != null && !(dictionary.getDirectValue(COLOR_SPACE) instanceof PdfArray)) {
                this.convertColourSpaceResources(resources);
            }
        });

        // Image XObjects are streams with Subtype Image; stencil masks come through here too and
        // are handled inside convertImage.
        this.checker.forEachObject((dictionary, stream) -> {
            if (stream != null && "Image".equals(ObjectRuleChecker.nameOf(ObjectRuleChecker.nameEntry(dictionary, SUBTYPE)))) {
                this.convertImage(stream);
            }
        });

        // Any object with ShadingType, either a plain dictionary or, for mesh shadings, a stream
        // that convertShading must rewrite.
        this.checker.forEachObject((dictionary, stream) -> {
            if (dictionary.hasKey(PdfKey.of("ShadingType"))) {
                this.convertShading(dictionary, stream);
            }
        });
    }

    /**
     * Returns null for a null value or one that unwraps to null; callers treat null as no colour
     * space at all, which differs from UNKNOWN.
     */
    ColourSpaceInfo classify(PdfObject colourSpace) {
        if (colourSpace == null) {
            return null;
        }

        PdfObject out = colourSpace.unwrap();
        if (out == null) {
            return null;
        }

        ColourSpaceInfo cached = this.spaceInfos.get(out);
        if (cached != null) {
            return cached;
        }

        ColourSpaceInfo info = this.classifyUncached(out);

        this.spaceInfos.put(out, info);
        return info;
    }

    private ColourSpaceInfo classifyUncached(PdfObject colourSpace) {
        if (colourSpace instanceof PdfName name) {
            return switch (ObjectRuleChecker.nameOf(name.value())) {
                case "DeviceGray", "G" -> KEEP_SPACE;
                case "DeviceCMYK", "CMYK" -> KEEP_SPACE;
                // A new info each call, but classify caches it per object; no transform is
                // registered for DeviceRGB, so its values go through toRgb and the sRGB profile.
                case "DeviceRGB", "RGB" ->
                    new ColourSpaceInfo(ColourMode.CONVERT, ColorSpace.forType(ColorSpace.ColorSpaceType.DEVICE_RGB),
                            null);
                case "Pattern" -> PATTERN_SPACE;
                // Any other name, such as a resource name that was not resolved, is unreadable
                // here.
                default -> new ColourSpaceInfo(ColourMode.UNKNOWN, null, null);
            };
        }

        // Dictionaries, numbers or an empty array cannot be colour spaces.
        if (!(colourSpace instanceof PdfArray array) || array.size() == 0) {
            return new ColourSpaceInfo(ColourMode.UNKNOWN, null, null);
        }

        String family = ObjectRuleChecker.nameOf(array.getNameAt(0));

        // Parsed before choosing the family so every case can use it; a parse failure gives null,
        // which several families turn into UNKNOWN.
        ColorSpace space = this.loadColorSpace(colourSpace);

        return switch (family) {
            // Array forms such as [/DeviceRGB] are treated like the bare names.
            case "DeviceGray", "G" -> KEEP_SPACE;
            case "DeviceCMYK", "CMYK" -> KEEP_SPACE;
            case "DeviceRGB", "RGB" ->
                new ColourSpaceInfo(ColourMode.CONVERT, ColorSpace.forType(ColorSpace.ColorSpaceType.DEVICE_RGB), null);
            // CalGray becomes GRAY even when parsing failed, since only the name is swapped and
            // the gray values stay.
            case "CalGray" -> new ColourSpaceInfo(ColourMode.GRAY, space, null);
            // CalRGB and Lab need a parsed space and register a transform built from the parameter
            // dictionary at index 1, which convertWithSpace and the image and shading paths later
            // look up.
            case "CalRGB", "Lab" -> {
                if (space == null) {
                    yield new ColourSpaceInfo(ColourMode.UNKNOWN, null, null);
                }

                this.registerCalibratedTransform(space, family.equals("Lab"), array.getDictionary(1));
                yield new ColourSpaceInfo(ColourMode.CONVERT, space, null);
            }
            // The component count comes from N in the profile stream dictionary and is 0 when the
            // stream or N is missing. N of 1 or 4 is classified even without a parsed space
            // because only the name changes; N of 3 needs a parsed space and registers the ICC
            // transform; any other N is UNKNOWN.
            case "ICCBased" -> {
                PdfStream stream = array.getStreamAt(1);
                int components = stream == null ? 0 : stream.getDictionary().getIntOr(PdfKey.of("N"), 0);
                if (components == 1) {
                    yield new ColourSpaceInfo(ColourMode.GRAY, space, null);
                }
                if (components == 4) {
                    yield new ColourSpaceInfo(ColourMode.CMYK, space, null);
                }
                if (space == null || components != 3) {
                    yield new ColourSpaceInfo(ColourMode.UNKNOWN, space, null);
                }

                this.registerIccTransform(space, stream);
                yield new ColourSpaceInfo(ColourMode.CONVERT, space, null);
            }
            // [/Indexed base hival lookup]: a kept base keeps the whole space, otherwise REDEFINE
            // carries the base so replaceSpecial can rebuild the lookup or swap the base.
            case "Indexed", "I" -> {
                ColourSpaceInfo base = array.size() > 1 ? this.classify(array.get(1)) : null;
                if (base == null || space == null) {
                    yield new ColourSpaceInfo(ColourMode.UNKNOWN, space, null);
                }

                yield base.kind == ColourMode.KEEP ? KEEP_SPACE
                        : new ColourSpaceInfo(ColourMode.REDEFINE, space, base);
            }
            // The alternate space sits at index 2 in both [/Separation name alt tint] and
            // [/DeviceN names alt tint].
            case "Separation", "DeviceN" -> {
                ColourSpaceInfo base = array.size() > 2 ? this.classify(array.get(2)) : null;
                if (base == null || space == null) {
                    yield new ColourSpaceInfo(ColourMode.UNKNOWN, space, null);
                }

                if (base.kind == ColourMode.KEEP) {
                    yield KEEP_SPACE;
                }

                yield new ColourSpaceInfo(ColourMode.REDEFINE, space, base);
            }
            // [/Pattern base] keeps the classified base so scn operands of an uncoloured pattern
            // can be converted; a one-element array gives a null base.
            case "Pattern" ->
                new ColourSpaceInfo(ColourMode.PATTERN, null, array.size() > 1 ? this.classify(array.get(1)) : null);
            default -> new ColourSpaceInfo(ColourMode.UNKNOWN, space, null);
        };
    }

    /**
     * Prefers the document's resource cache when there is one; any RuntimeException while parsing
     * gives null, so a bad definition becomes UNKNOWN instead of aborting the conversion.
     */
    private ColorSpace loadColorSpace(PdfObject value) {
        try {
            return this.resourceCache != null ? this.resourceCache.loadColorSpace(value, null) : ColorSpace.parse(value);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Returns the object to store in place of a colour space, or null to leave it. GRAY becomes
     * /DeviceGray, CONVERT and CMYK become /DeviceCMYK, and special and pattern arrays are
     * rebuilt. For CONVERT only the name changes here; callers that hold colour values must
     * convert those themselves.
     */
    PdfObject replacementFor(PdfObject value) {
        ColourSpaceInfo info = this.classify(value);
        if (info == null || info.kind == ColourMode.KEEP) {
            return null;
        }

        PdfObject original = value.unwrap();
        PdfObject replaced = this.replacements.get(original);
        if (replaced != null) {
            return replaced;
        }

        PdfObject out = switch (info.kind) {
            case GRAY -> new PdfName(PdfX1aColourConverter.DEVICE_GRAY);
            case CONVERT, CMYK -> new PdfName(PdfX1aColourConverter.DEVICE_CMYK);
            case REDEFINE -> this.replaceSpecial((PdfArray) original, info);
            // A bare /Pattern name is not an array, so null is passed and replacePattern leaves it
            // unchanged.
            case PATTERN -> this.replacePattern((PdfArray) (original instanceof PdfArray ? original : null), info);
            default -> null;
        };

        // Only UNKNOWN is reported here; REDEFINE failures report their own reason inside
        // replaceSpecial.
        if (out == null && info.kind == ColourMode.UNKNOWN) {
            this.checker.reportIssue("Colour", "a colour space could not be read, so it could not be converted");
        }

        // Null results are not stored, so a space that cannot be replaced is retried, and
        // re-reported, each time it is asked for.
        if (out != null) {
            this.replacements.put(original, out);
        }

        return out;
    }

    /**
     * Rebuilds [/Pattern base] with the replacement of the base; when the base needs no
     * replacement the original array is kept by returning null.
     */
    private PdfObject replacePattern(PdfArray array, ColourSpaceInfo info) {
        if (array == null || info.base == null) {
            return null;
        }

        PdfObject base = this.replacementFor(array.get(1));
        if (base == null) {
            return null;
        }

        PdfArray out = new PdfArray();
        out.add(new PdfName(PdfX1aColourConverter.PATTERN));
        out.add(base);
        return out;
    }

    /**
     * Handles Indexed arrays in the first branch and Separation/DeviceN arrays after it; info.base
     * is never null here because classifyUncached only makes REDEFINE with a base.
     */
    private PdfObject replaceSpecial(PdfArray array, ColourSpaceInfo info) {
        String family = ObjectRuleChecker.nameOf(array.getNameAt(0));
        if (family.equals("Indexed") || family.equals("I")) {
            int hival = array.getIntAt(2);
            ColourSpaceInfo base = info.base;
            PdfArray out = new PdfArray();
            out.add(new PdfName(PdfKey.of("Indexed")));
            // A CONVERT base cannot simply be renamed, because the lookup bytes hold its
            // components; a new DeviceCMYK lookup of four bytes per entry is computed instead.
            // Indices are 8-bit, so hival must be 0 to 255.
            if (base.kind == ColourMode.CONVERT) {
                if (hival < 0 || hival > 255) {
                    this.checker.reportIssue("Colour", "an Indexed colour space has a highest index outside 0 to 255");
                    return null;
                }

                // For example hival 255 gives 256 entries and a 1024-byte table.
                byte[] lookup = new byte[(hival + 1) * 4];
                // The original lookup bytes are read only for bases with a registered transform
                // (CalRGB, Lab, three-component ICC); a DeviceRGB base has none, so its entries
                // take the toRgb branch.
                byte[] sourceData = this.transforms.containsKey(base.profile) ? readStreamBytes(array.getItem(3)) : null;
                int n = base.profile == null ? 0 : base.profile.getComponentCount();
                for (int i = 0; i <= hival; i++) {
                    float[] cmyk;
                    // The long product avoids int overflow; entry i uses bytes i*n to i*n+n-1, and
                    // a lookup too short for an entry falls back to the toRgb branch for that
                    // entry.
                    if (sourceData != null && (long) (i + 1) * n <= sourceData.length) {
                        float[] tint = new float[n];
                        for (int j = 0; j < n; j++) {
                            float[] range = base.profile.getDecodeRange(j);
                            // Each byte is scaled into the component's decode range, so for a Lab
                            // a component with range -128 to 127, byte 0 gives -128 and byte 255
                            // gives 127.
                            tint[j] = range[0] + (range[1] - range[0]) * (sourceData[i * n + j] & 0xFF) / 255.0f;
                        }

                        cmyk = this.convertWithSpace(base.profile, tint);
                    } else {
                        // Fallback: the Indexed space itself maps the index to RGB, which then
                        // goes through the sRGB profile; a null result becomes black.
                        float[] rgb = info.profile.toRgb(new float[]{i});
                        cmyk = this.convertSrgbColour(rgb == null ? new float[3] : rgb);
                    }

                    for (int j = 0; j < 4; j++) {
                        // Each CMYK fraction becomes a byte, for example 0.5 gives round(127.5) =
                        // 128.
                        lookup[i * 4 + j] = (byte) Math.round(cmyk[j] * 255.0f);
                    }
                }

                out.add(new PdfName(PdfX1aColourConverter.DEVICE_CMYK));
                out.add(new PdfNumber(hival));
                out.add(new PdfHexString(lookup, true));
            } else {
                // Gray, CMYK, special or pattern bases keep their component count, so hival and
                // the lookup are copied and only the base is replaced, or copied as is when it
                // needs no replacement.
                PdfObject baseSpace = this.replacementFor(array.get(1));
                out.add(baseSpace == null ? array.get(1).copy() : baseSpace);
                out.add(new PdfNumber(hival));
                out.add(array.get(3).copy());
            }

            return out;
        }

        boolean separation = family.equals("Separation");
        ColourSpaceInfo base = info.base;
        PdfObject alternate;
        PdfObject tintFunction;
        // When the alternate's values would need recomputing, or it cannot be read, the alternate
        // becomes DeviceCMYK and the tint transform is replaced by a sampled function built from
        // the whole space.
        if (base.kind == ColourMode.CONVERT || base.kind == ColourMode.REDEFINE || base.kind == ColourMode.PATTERN
                || base.kind == ColourMode.UNKNOWN) {
            int n = info.profile.getComponentCount();
            tintFunction = this.sampleTintTransform(info.profile, n, base, array.getItem(3));
            if (tintFunction == null) {
                this.checker.reportIssue("Colour", "a " + family + " colour space with " + n + " colorants could not be given a CMYK alternate");
                return null;
            }

            alternate = new PdfName(PdfX1aColourConverter.DEVICE_CMYK);
        } else {
            PdfObject baseAlternate = this.replacementFor(array.get(2));
            alternate = baseAlternate == null ? array.get(2).copy() : baseAlternate;
            tintFunction = array.get(3).copy();
        }

        PdfArray out = new PdfArray();
        out.add(new PdfName(PdfKey.of(separation ? "Separation" : "DeviceN")));
        // The colorant name or names are copied so separations keep their identity.
        out.add(array.get(1).copy());
        out.add(alternate);
        out.add(tintFunction);
        return out;
    }

    /**
     * Grid sizes keep the sampled table small for each input count: 256, 64x64 = 4096, 17^3 =
     * 4913, 9^4 = 6561, 6^5 = 7776 and 4^6 = 4096 points; more than six colorants returns null and
     * the caller reports it. Every input axis runs over 0 to 1.
     */
    private PdfObject sampleTintTransform(ColorSpace profile, int n, ColourSpaceInfo base, PdfObject alternateFunction) {
        int samples;
        switch (n) {
            case 1 ->
                    samples = 256;
            case 2 ->
                    samples = 64;
            case 3 ->
                    samples = 17;
            case 4 ->
                    samples = 9;
            case 5 ->
                    samples = 6;
            case 6 ->
                    samples = 4;
            default ->
                    samples = 0;
        }
        if (samples == 0) {
            return null;
        }

        float[] domain = new float[n * 2];
        for (int i = 0; i < n; i++) {
            domain[i * 2 + 1] = 1.0f;
        }

        // The original tint transform is evaluated only when the alternate is a CONVERT space with
        // a registered transform; otherwise each sample is converted through the toRgb of the
        // Separation or DeviceN space.
        PdfFunction alternate = base.kind == ColourMode.CONVERT && this.transforms.containsKey(base.profile)
                && alternateFunction != null ? PdfFunction.create(alternateFunction) : null;

        return this.sampleToStream(domain, samples, input -> {
            if (alternate != null) {
                // The output buffer holds at least 16 values whatever the function reports; a
                // result of 0 or less from evaluate falls through to the toRgb path.
                float[] altOut = new float[Math.max(alternate.getOutputCount(), 16)];
                float[] altIn = Arrays.copyOf(input, n);
                if (alternate.evaluate(altIn, altOut) > 0) {
                    return this.convertWithSpace(base.profile, altOut);
                }
            }

            float[] rgb = profile.toRgb(input);
            return this.convertSrgbColour(rgb == null ? new float[3] : rgb);
        });
    }

    /**
     * An Indexed lookup may be a string or a stream: a non-stream yields the bytes of its value, a
     * stream is decoded through its filters, and a decode failure returns null so the caller
     * converts each entry by the fallback path.
     */
    private static byte[] readStreamBytes(PdfObject value) {
        if (value == null) {
            return null;
        }

        PdfStream stream = value.asStream();
        if (stream == null) {
            return value.value().toBytes();
        }

        try {
            StreamDecoder decoder = new StreamDecoder(stream);
            decoder.decode();
            return decoder.decodedArray();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Builds a Type 0 sampled function with 16-bit samples and four outputs, stores it as a new
     * indirect object and returns a reference to it. The first input axis varies fastest: with 2
     * inputs and 64 samples, sample 65 gives idx {1, 1} and position {1/63, 1/63}.
     */
    private PdfReference sampleToStream(float[] domain, int samples, Sampler sampler) {
        int dim = domain.length / 2;

        int total = 1;
        for (int i = 0; i < dim; i++) {
            total *= samples;
        }

        // Four outputs of two bytes each per sample, so 9^4 = 6561 samples take 52488 bytes.
        byte[] data = new byte[total * 4 * 2];

        int[] idx = new int[dim];
        float[] pos = new float[dim];
        for (int sample = 0; sample < total; sample++) {
            int rest = sample;
            for (int axis = 0; axis < dim; axis++) {
                idx[axis] = rest % samples;
                rest /= samples;
                // A single sample per axis would divide by zero, so it sits at the domain start.
                float t = samples == 1 ? 0.0f : idx[axis] / (float) (samples - 1);
                pos[axis] = domain[axis * 2] + t * (domain[axis * 2 + 1] - domain[axis * 2]);
            }

            // The sampler gets its own copy of the position, since pos is reused for the next
            // sample.
            float[] value = sampler.sample(pos.clone());
            for (int i = 0; i < 4; i++) {
                // Each output is clamped to 0 to 1 and written big-endian, for example 0.5 gives
                // 32768, bytes 0x80 0x00.
                int v = Math.round(Math.max(0, Math.min(1, value[i])) * 65535.0f);
                data[(sample * 4 + i) * 2] = (byte) (v >> 8);
                data[(sample * 4 + i) * 2 + 1] = (byte) v;
            }
        }

        PdfDictionary dict = new PdfDictionary();
        dict.put(PdfKey.of("FunctionType"), new PdfNumber(0));
        dict.put(PdfKey.of("Domain"), floatArray(domain));
        dict.put(PdfKey.of("Range"), floatArray(new float[]{0, 1, 0, 1, 0, 1, 0, 1}));
        PdfArray size = new PdfArray();
        for (int i = 0; i < dim; i++) {
            size.add(new PdfNumber(samples));
        }
        dict.put(PdfKey.of("Size"), size);
        dict.put(PdfKey.of("BitsPerSample"), new PdfNumber(16));
        // The stream holds already encoded bytes, so the data is deflated first and FlateDecode is
        // then declared to match.
        PdfStream stream = new PdfStream(ObjectRuleChecker.deflate(data), dict);
        dict.put(PdfX1aColourConverter.FILTER, new PdfName(PdfKey.of("FlateDecode")));
        int number = this.document.getObjectStore().addIndirect(stream);
        return new PdfReference(this.document.getObjectStore(), number);
    }

    /**
     * Integral values are written as integers, so 1.0 appears as 1 while 0.25 stays a real.
     */
    private static PdfArray floatArray(float[] values) {
        PdfArray array = new PdfArray();
        for (float value : values) {
            array.add(value == Math.rint(value) ? new PdfNumber((int) value) : new PdfNumber(value));
        }
        return array;
    }

    /**
     * Iterates over a copy of the keys because entries are removed or replaced while looping. The
     * Default spaces are deleted outright; every other entry is swapped for its replacement and
     * the dictionary is marked changed.
     */
    private void convertColourSpaceResources(PdfDictionary resources) {
        for (PdfKey key : new ArrayList<>(resources.keys())) {
            String name = ObjectRuleChecker.nameOf(key);
            if (name.equals("DefaultRGB") || name.equals("DefaultGray") || name.equals("DefaultCMYK")) {
                resources.remove(key);
                this.checker.reportFix("Colour", "removed DefaultRGB, DefaultGray and DefaultCMYK colour spaces");
                continue;
            }

            PdfObject value = resources.getValue(key);
            if (value == null) {
                continue;
            }

            PdfObject replaced = this.replacementFor(value);
            if (replaced == null) {
                continue;
            }

            resources.put(key, replaced);
            this.checker.markChanged(resources);
            this.checker.reportFix("Colour", "converted colour spaces PDF/X-1a does not allow to DeviceCMYK or DeviceGray");
        }
    }

    /**
     * Inputs are clamped to 0 to 1, taken to XYZ through the built-in sRGB profile and then to the
     * output profile; callers read four values from the result.
     */
    float[] convertSrgbColour(float[] rgb) {
        float[] in = new float[]{clamp(rgb[0]), clamp(rgb[1]), clamp(rgb[2])};
        float[] xyz = this.srgbProfile.toXyz(in);
        return this.outputProfile.fromXyz(xyz);
    }

    /**
     * Uses the registered transform for the space when there is one, passing the values in their
     * own ranges; otherwise goes through the space's toRgb and the sRGB path, where a null result
     * becomes black.
     */
    float[] convertWithSpace(ColorSpace profile, float[] tint) {
        ProfileTransform transform = this.transforms.get(profile);
        if (transform != null) {
            return this.transformColour(transform, tint);
        }

        float[] rgb = profile.toRgb(tint);
        return this.convertSrgbColour(rgb == null ? new float[3] : rgb);
    }

    /**
     * Registers a transform only for a parsed ICC space whose decoded profile stream also parses
     * with three components; any failure leaves no transform and convertWithSpace then uses toRgb.
     */
    private void registerIccTransform(ColorSpace profile, PdfStream stream) {
        if (!(profile instanceof IccColorSpace) || stream == null) {
            return;
        }

        byte[] data;
        try {
            StreamDecoder decoder = new StreamDecoder(stream);
            decoder.decode();
            data = decoder.decodedArray();
        } catch (RuntimeException e) {
            return;
        }

        ColorProfile iccProfile = ColorProfile.parse(data).orElse(null);
        if (iccProfile == null || iccProfile.componentCount() != 3) {
            return;
        }

        // Black point compensation: out = white * (xyz - black) / (white - black), so the
        // profile's black maps to 0 and white stays at the D50 white; with a black Y of 0.01, a Y
        // of 0.01 becomes 0 and a Y of 1.0 stays 1.0. Negative results are clamped to 0.
        double[] blackPoint = iccProfile.perceptualBlackPoint();
        double[] wpt = PdfX1aColourConverter.D50_WHITE;
        // black point compensation towards the D50 white of the PCS
        PcsFunction toPcs = values -> {
            float[] rgb = new float[3];
            for (int i = 0; i < 3; i++) {
                rgb[i] = clamp(i < values.length ? values[i] : 0.0f);
            }
            float[] xyz = iccProfile.toXyz(rgb);
            float[] out = new float[3];
            for (int i = 0; i < 3; i++) {
                out[i] = (float) Math.max(0, wpt[i] * (xyz[i] - blackPoint[i]) / (wpt[i] - blackPoint[i]));
            }
            return out;
        };
        // Components were clamped to 0 to 1 above, so the transform's input range is 0 to 1 on
        // every axis.
        this.transforms.put(profile, new ProfileTransform(toPcs, new float[]{0, 0, 0}, new float[]{1, 1, 1}));
    }

    /**
     * Skips when there is no parameter dictionary or the space already has a transform; a
     * WhitePoint of at least three numbers is required, otherwise no transform is registered.
     */
    private void registerCalibratedTransform(ColorSpace profile, boolean lab, PdfDictionary parameters) {
        if (parameters == null || this.transforms.containsKey(profile)) {
            return;
        }

        PdfArray whiteArray = parameters.getArray(PdfKey.of("WhitePoint"));
        if (whiteArray == null || whiteArray.size() < 3) {
            return;
        }

        double[] wpt = {whiteArray.floatAt(0), whiteArray.floatAt(1), whiteArray.floatAt(2)};
        // Adapts XYZ relative to the space's white point to the D50 white used by the output
        // conversion.
        double[] adaptation = adaptationMatrix(wpt);

        // The decode ranges serve both to clamp Lab a and b and, as the transform's min and max,
        // to map LUT grid positions back to source values.
        float[] rangeMin = new float[3];
        float[] rangeMax = new float[3];
        for (int i = 0; i < 3; i++) {
            float[] range = profile.getDecodeRange(i);
            rangeMin[i] = range[0];
            rangeMax[i] = range[1];
        }

        PcsFunction toPcs;
        if (lab) {
            // L is clamped to 0 to 100 and a, b to their ranges; then fy = (L + 16) / 116 and each
            // axis scales the inverse companding by the white point. For L = 100, a = b = 0: fy =
            // 1 and labInverse(1) = 1, so the result equals the white point.
            toPcs = values -> {
                double l = Math.max(0, Math.min(100, values[0]));
                double a = Math.max(rangeMin[1], Math.min(rangeMax[1], values[1]));
                double bb = Math.max(rangeMin[2], Math.min(rangeMax[2], values[2]));
                double fy = (l + 16) / 116;
                return new float[]{(float) (wpt[0] * labInverse(fy + a / 500)), (float) (wpt[1] * labInverse(fy)), (float) (wpt[2] * labInverse(fy - bb / 200))};
            };
        } else {
            // Gamma and Matrix are optional: without Gamma the components stay linear, without
            // Matrix they are used as XYZ directly. The matrix is read column-major, so X = m0*A +
            // m3*B + m6*C.
            PdfArray gammaArray = parameters.getArray(PdfKey.of("Gamma"));
            PdfArray matrixArray = parameters.getArray(PdfKey.of("Matrix"));
            float[] gamma = gammaArray == null ? null : new float[]{gammaArray.floatAt(0), gammaArray.floatAt(1), gammaArray.floatAt(2)};
            float[] rm = null;
            if (matrixArray != null) {
                rm = new float[9];
                for (int i = 0; i < 9; i++) {
                    rm[i] = matrixArray.floatAt(i);
                }
            }
            float[] matrix = rm;
            toPcs = values -> {
                double[] c = new double[3];
                for (int i = 0; i < 3; i++) {
                    c[i] = clamp(i < values.length ? values[i] : 0);
                    if (gamma != null) {
                        c[i] = Math.pow(c[i], gamma[i]);
                    }
                }
                if (matrix == null) {
                    return new float[]{(float) c[0], (float) c[1], (float) c[2]};
                }
                return new float[]{(float) (matrix[0] * c[0] + matrix[3] * c[1] + matrix[6] * c[2]), (float) (matrix[1] * c[0] + matrix[4] * c[1] + matrix[7] * c[2]), (float) (matrix[2] * c[0] + matrix[5] * c[1] + matrix[8] * c[2])};
            };
        }

        // Every calibrated transform applies the Bradford adaptation after its XYZ step and clamps
        // negative results to 0.
        PcsFunction calibrated = values -> {
            float[] xyz = toPcs.toPcs(values);
            float[] out = new float[3];
            for (int i = 0; i < 3; i++) {
                out[i] = (float) Math.max(0,
                        adaptation[i * 3] * xyz[0] + adaptation[i * 3 + 1] * xyz[1] + adaptation[i * 3 + 2] * xyz[2]);
            }
            return out;
        };

        this.transforms.put(profile, new ProfileTransform(calibrated, rangeMin, rangeMax));
    }

    // inverse of the CIE L*a*b* companding function
    private static double labInverse(double t) {
        double delta = 6.0 / 29.0;
        return t > delta ? t * t * t : 3 * delta * delta * (t - 4.0 / 29);
    }

    // Bradford chromatic adaptation from the given white point to D50
    private static double[] adaptationMatrix(double[] whitePoint) {
        double[] source = multiply(PdfX1aColourConverter.BRADFORD, whitePoint);
        double[] destination = multiply(PdfX1aColourConverter.BRADFORD, PdfX1aColourConverter.D50_WHITE);

        double[] diagonal = new double[9];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                diagonal[i * 3 + j] = PdfX1aColourConverter.BRADFORD[i * 3 + j] * destination[i] / source[i];
            }
        }

        double[] inverse = invert(PdfX1aColourConverter.BRADFORD);
        double[] result = new double[9];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                double sum = 0;
                for (int k = 0; k < 3; k++) {
                    sum += inverse[i * 3 + k] * diagonal[k * 3 + j];
                }
                result[i * 3 + j] = sum;
            }
        }
        return result;
    }

    /**
     * Row-major 3x3 matrix times a vector.
     */
    private static double[] multiply(double[] m, double[] xyz) {
        return new double[]{m[0] * xyz[0] + m[1] * xyz[1] + m[2] * xyz[2],
                m[3] * xyz[0] + m[4] * xyz[1] + m[5] * xyz[2],
                m[6] * xyz[0] + m[7] * xyz[1] + m[8] * xyz[2]};
    }

    /**
     * Inverse through the cofactors divided by the determinant.
     */
    private static double[] invert(double[] m) {
        double det = m[0] * (m[4] * m[8] - m[5] * m[7]) - m[1] * (m[3] * m[8] - m[5] * m[6])
                + m[2] * (m[3] * m[7] - m[4] * m[6]);
        return new double[]{(m[4] * m[8] - m[5] * m[7]) / det, (m[2] * m[7] - m[1] * m[8]) / det, (m[1] * m[5] - m[2] * m[4]) / det,
                (m[5] * m[6] - m[3] * m[8]) / det, (m[0] * m[8] - m[2] * m[6]) / det, (m[2] * m[3] - m[0] * m[5]) / det,
                (m[3] * m[7] - m[4] * m[6]) / det, (m[1] * m[6] - m[0] * m[7]) / det, (m[0] * m[4] - m[1] * m[3]) / det};
    }

    /**
     * The transform yields XYZ relative to D50, which the output profile turns into its colorants.
     */
    private float[] transformColour(ProfileTransform transform, float[] pcs) {
        return this.outputProfile.fromXyz(transform.transform().toPcs(pcs));
    }

    private static float clamp(float v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    /**
     * Takes 8-bit RGB and writes four CMYK bytes at offset, building the shared grid on first use.
     */
    private void convertRgbPixel(int r, int g, int b, byte[] out, int offset) {
        if (this.rgbLut == null) {
            this.rgbLut = buildLut(this::convertSrgbColour);
        }

        interpolateLut(this.rgbLut, r, g, b, out, offset);
    }

    /**
     * One grid per transform, built on first use: each grid coordinate from 0 to 1 is stretched
     * into the transform's min to max range before transforming, so a Lab a axis of -128 to 127 at
     * grid 0.5 gets -0.5.
     */
    private void convertPixelWithTransform(ProfileTransform transform, int r, int g, int b, byte[] out, int offset) {
        float[] lut = this.transformLuts.get(transform);
        if (lut == null) {
            lut = buildLut(pcs -> {
                float[] toPcs = new float[3];
                for (int i = 0; i < 3; i++) {
                    toPcs[i] = transform.min()[i] + (transform.max()[i] - transform.min()[i]) * pcs[i];
                }
                return this.transformColour(transform, toPcs);
            });

            this.transformLuts.put(transform, lut);
        }

        interpolateLut(lut, r, g, b, out, offset);
    }

    // 33x33x33 grid of CMYK values over the unit RGB cube
    private static float[] buildLut(Sampler sampler) {
        int n = 33;
        float[] lut = new float[n * n * n * 4];
        for (int r = 0; r < n; r++) {
            for (int g = 0; g < n; g++) {
                for (int b = 0; b < n; b++) {
                    float[] rgb = sampler.sample(new float[]{r / 32.0f, g / 32.0f, b / 32.0f});
                    System.arraycopy(rgb, 0, lut, ((r * n + g) * n + b) * 4, 4);
                }
            }
        }
        return lut;
    }

    // trilinear interpolation in the grid built by buildLut
    private static void interpolateLut(float[] lut, int r, int g, int b, byte[] out, int offset) {
        // An 8-bit value maps to a grid coordinate from 0 to 32: 128 gives 16.06, so the cell
        // starts at 16 with fraction 0.06. The cell start is capped at 31 so the +1 neighbours
        // stay inside the grid: 255 gives 32, start 31 and fraction 1, which lands exactly on the
        // last plane.
        float ri = r * 32.0f / 255;
        float gi = g * 32.0f / 255;
        float bi = b * 32.0f / 255;
        int r0 = Math.min((int) ri, 31);
        int g0 = Math.min((int) gi, 31);
        int b0 = Math.min((int) bi, 31);
        float fr = ri - r0;
        float fg = gi - g0;
        float fb = bi - b0;
        int n = 33;
        for (int i = 0; i < 4; i++) {
            float c000 = lut[((r0 * n + g0) * n + b0) * 4 + i];
            float c001 = lut[((r0 * n + g0) * n + b0 + 1) * 4 + i];
            float c010 = lut[((r0 * n + g0 + 1) * n + b0) * 4 + i];
            float c011 = lut[((r0 * n + g0 + 1) * n + b0 + 1) * 4 + i];
            float c100 = lut[(((r0 + 1) * n + g0) * n + b0) * 4 + i];
            float c101 = lut[(((r0 + 1) * n + g0) * n + b0 + 1) * 4 + i];
            float c110 = lut[(((r0 + 1) * n + g0 + 1) * n + b0) * 4 + i];
            float c111 = lut[(((r0 + 1) * n + g0 + 1) * n + b0 + 1) * 4 + i];
            float c00 = c000 + (c001 - c000) * fb;
            float c01 = c010 + (c011 - c010) * fb;
            float c10 = c100 + (c101 - c100) * fb;
            float c11 = c110 + (c111 - c110) * fb;
            float c0 = c00 + (c01 - c00) * fg;
            float c1 = c10 + (c11 - c10) * fg;
            out[offset + i] = (byte) Math.round(clamp(c0 + (c1 - c0) * fr) * 255);
        }
    }

    /**
     * Current fill and stroke colour space classifications while a content stream is walked;
     * copy() snapshots them for q and for form XObjects so changes inside do not leak out.
     */
    static final class GraphicsState {

        ColourSpaceInfo fill = PdfX1aColourConverter.KEEP_SPACE;

        ColourSpaceInfo stroke = PdfX1aColourConverter.KEEP_SPACE;

        GraphicsState copy() {
            GraphicsState state = new GraphicsState();
            state.fill = this.fill;
            state.stroke = this.stroke;
            return state;
        }
    }

    /**
     * Recursion stops past depth 32 and at any stream already visited. An undecodable stream is
     * reported and left alone; when nothing changed the stream keeps its original bytes and
     * filter, otherwise it is replaced by the deflated rewrite.
     */
    private void processContentStream(PdfStream stream, PdfDictionary resources, GraphicsState state, int depth) {
        if (stream == null || depth > 32 || !this.visitedContent.add(stream)) {
            return;
        }

        byte[] content;
        try {
            StreamDecoder decoder = new StreamDecoder(stream);
            decoder.decode();
            content = decoder.decodedArray();
        } catch (RuntimeException e) {
            this.checker.reportIssue("Colour", "a content stream could not be decoded, so its colours could not be checked");
            return;
        }

        byte[] converted = this.rewriteContent(content, resources, state, depth);
        if (converted == null) {
            return;
        }

        stream.setRawData(ObjectRuleChecker.deflate(converted));
        stream.getDictionary().put(PdfX1aColourConverter.FILTER, new PdfName(PdfKey.of("FlateDecode")));
        this.checker.markChanged(stream);
    }

    /**
     * Tokenizes the content and keeps the bytes between rewritten operators as they were. A
     * rewrite replaces everything from the first operand of an operator to its end: for "q 1 0 0
     * rg", the bytes "q " are copied, then a space and the CMYK values followed by " k". Returns
     * null when no operator was rewritten.
     */
    private byte[] rewriteContent(byte[] content, PdfDictionary resources, GraphicsState state, int depth) {
        ContentLexer lexer = new ContentLexer(content);
        ByteArrayOutputStream out = new ByteArrayOutputStream(content.length + 64);
        int copyFrom = 0;
        boolean changed = false;

        List<Object> operands = new ArrayList<>();
        int operandStart = 0;
        ArrayDeque<GraphicsState> stack = new ArrayDeque<>();

        while (true) {
            int tokenStart = lexer.position();
            ContentLexer.TokenType token = lexer.nextType();
            if (token == ContentLexer.TokenType.END_OF_DATA) {
                break;
            }

            if (token != ContentLexer.TokenType.KEYWORD) {
                // Remembers where the current operand run begins so a replacement can cover all
                // its operands.
                if (operands.isEmpty()) {
                    operandStart = tokenStart;
                }

                switch (token) {
                    // Numbers are kept as Float and names as keys without the slash; other
                    // operands are parsed objects, which readNumbers rejects.
                    case NUMBER ->
                            operands.add(new PdfNumber(lexer.read()).getFloat());
                    case NAME ->
                            operands.add(PdfKey.of(lexer.read().dropFirst(1)));
                    default ->
                            operands.add(lexer.readObject());
                }

                continue;
            }

            String operator = ObjectRuleChecker.nameOf(PdfKey.of(lexer.read()));
            // An operator with no operands is replaced starting at the operator itself.
            int operatorStart = operands.isEmpty() ? tokenStart : operandStart;
            int operatorEnd = lexer.position();
            String replacement = null;

            switch (operator) {
                // q pushes a snapshot; Q restores the latest one and is ignored when no q is
                // pending.
                case "q" ->
                    stack.push(state.copy());
                case "Q" -> {
                    if (!stack.isEmpty()) {
                        GraphicsState popped = stack.pop();
                        state.fill = popped.fill;
                        state.stroke = popped.stroke;
                    }
                }
                // Device gray and CMYK operators set the space to a kept one, so later sc/scn
                // values are not converted.
                case "g", "G", "k", "K" -> {
                    if (operator.equals("g") || operator.equals("k")) {
                        state.fill = PdfX1aColourConverter.KEEP_SPACE;
                    } else {
                        state.stroke = PdfX1aColourConverter.KEEP_SPACE;
                    }
                }
                // rg/RG becomes k/K with the converted values; the state becomes kept since the
                // replacement sets a CMYK colour. When the operands are not three numbers nothing
                // is rewritten but the state still changes.
                case "rg", "RG" -> {
                    float[] rgb = readNumbers(operands, 3);
                    if (rgb != null) {
                        replacement = formatNumbers(this.convertSrgbColour(rgb))
                                + (operator.equals("rg") ? " k" : " K");
                    }

                    if (operator.equals("rg")) {
                        state.fill = PdfX1aColourConverter.KEEP_SPACE;
                    } else {
                        state.stroke = PdfX1aColourConverter.KEEP_SPACE;
                    }
                }
                // A name that cannot be resolved is treated as kept, so the colour values that
                // follow are left untouched.
                case "cs", "CS" -> {
                    ColourSpaceInfo info = operands.isEmpty() || !(operands.get(0) instanceof PdfKey resourceName)
                            ? null : this.resolveColourSpace(resourceName, resources);
                    if (info == null) {
                        info = PdfX1aColourConverter.KEEP_SPACE;
                    }

                    if (operator.equals("cs")) {
                        state.fill = info;
                    } else {
                        state.stroke = info;
                    }

                    // Only literal device names are rewritten here: /DeviceRGB always becomes
                    // /DeviceCMYK, and /DeviceGray or /DeviceCMYK change only when a Default space
                    // made them non-kept. Named resources keep their name because the resource
                    // pass replaces their definitions.
                    if (!operands.isEmpty() && operands.get(0) instanceof PdfKey key) {
                        String nm = ObjectRuleChecker.nameOf(key);
                        if (nm.equals("DeviceRGB")) {
                            replacement = "/DeviceCMYK " + operator;
                        } else if (nm.equals("DeviceGray") || nm.equals("DeviceCMYK")) {
                            if (info.kind != ColourMode.KEEP) {
                                String u = "/" + (info.kind == ColourMode.GRAY ? "DeviceGray" : "DeviceCMYK");
                                replacement = u + " " + operator;
                            }
                        }
                    }
                }
                // Lowercase operators set the fill colour. For a space needing conversion the
                // first n numbers are replaced by the converted values; a trailing pattern name of
                // an uncoloured pattern is re-encoded and its pattern processed. For example with
                // a CalRGB fill, "0.2 0.4 0.6 scn" becomes four values followed by scn.
                case "sc", "scn", "SC", "SCN" -> {
                    boolean fill = operator.startsWith("s");
                    ColourSpaceInfo info = fill ? state.fill : state.stroke;
                    if (info.needsConversion()) {
                        ColorSpace profile = info.kind == ColourMode.PATTERN ? info.base.profile : info.profile;
                        int n = profile.getComponentCount();
                        float[] values = readNumbers(operands, n);
                        if (values != null) {
                            StringBuilder sb = new StringBuilder(formatNumbers(this.convertWithSpace(profile, values)));
                            if (operands.size() > n && operands.get(n) instanceof PdfKey patternName) {
                                sb.append(' ').append(encodeName(patternName));
                                this.processPattern(patternName, resources, state, depth);
                            }
                            sb.append(' ').append(operator);
                            replacement = sb.toString();
                        }
                    } else if (info.kind == ColourMode.PATTERN && !operands.isEmpty()
                            && operands.get(operands.size() - 1) instanceof PdfKey patternName) {

                        this.processPattern(patternName, resources, state, depth);
                    }
                }
                // Form XObjects are rewritten in place with their own Resources, or the caller's
                // when they have none, and with a copy of the current colour spaces; images drawn
                // here are converted in the image pass instead.
                case "Do" -> {
                    if (!operands.isEmpty() && operands.get(0) instanceof PdfKey xObjectName) {
                        PdfObject xObject = lookupResource(resources, "XObject", xObjectName);
                        if (xObject instanceof PdfStream form && "Form".equals(ObjectRuleChecker
                                .nameOf(ObjectRuleChecker.nameEntry(form.getDictionary(), SUBTYPE)))) {
                            PdfDictionary formResources = form.getDictionary().getDictionary(RESOURCES);
                            this.processContentStream(form, formResources != null ? formResources : resources, state.copy(),
                                    depth + 1);
                        }
                    }
                }
                // Type 3 glyph procedures are processed when the font is first selected, using the
                // font's Resources or else the current ones.
                case "Tf" -> {
                    if (!operands.isEmpty() && operands.get(0) instanceof PdfKey fontName) {
                        PdfObject font = lookupResource(resources, "Font", fontName);
                        if (font instanceof PdfDictionary fontDictionary && "Type3".equals(ObjectRuleChecker
                                .nameOf(ObjectRuleChecker.nameEntry(fontDictionary, SUBTYPE)))) {
                            PdfDictionary fontResources = fontDictionary.getDictionary(RESOURCES);
                            this.processType3Font(fontDictionary, fontResources != null ? fontResources : resources,
                                    depth + 1);
                        }
                    }
                }
                // convertInlineImage consumes the image through EI, so operatorEnd moves past it
                // and a rebuilt image replaces the whole BI to EI span.
                case "BI" -> {
                    byte[] rebuilt = this.convertInlineImage(lexer, resources);
                    if (rebuilt != null) {
                        replacement = new String(rebuilt, StandardCharsets.ISO_8859_1);
                    }

                    operatorEnd = lexer.position();
                }
            }

            // Copies the unchanged bytes up to the operands, then a separating space and the
            // replacement text.
            if (replacement != null) {
                out.write(content, copyFrom, operatorStart - copyFrom);
                out.write(' ');
                out.writeBytes(replacement.getBytes(StandardCharsets.ISO_8859_1));
                copyFrom = operatorEnd;
                changed = true;
            }

            // Operands belong only to the operator that follows them, so they are discarded after
            // every operator, whether handled or not.
            operands.clear();
        }

        if (!changed) {
            return null;
        }

        out.write(content, copyFrom, content.length - copyFrom);
        this.checker.reportFix("Colour", "converted RGB, calibrated and ICC-based colour in content to DeviceCMYK");
        return out.toByteArray();
    }

    /**
     * /Pattern is the bare pattern space. A device name is first redirected through the
     * DefaultGray, DefaultRGB or DefaultCMYK resource when that resource classifies as anything
     * but UNKNOWN; for example /DeviceRGB with a CalRGB DefaultRGB yields a CONVERT space with
     * that transform. Other names are looked up in the ColorSpace resources, giving null when
     * missing.
     */
    private ColourSpaceInfo resolveColourSpace(PdfKey name, PdfDictionary resources) {
        String nm = ObjectRuleChecker.nameOf(name);
        if (nm.equals("Pattern")) {
            return PdfX1aColourConverter.PATTERN_SPACE;
        }

        if (nm.equals("DeviceGray") || nm.equals("DeviceRGB") || nm.equals("DeviceCMYK")) {
            PdfObject defaultSpace = lookupResource(resources, "ColorSpace",
                    PdfKey.of(nm.equals("DeviceGray") ? "DefaultGray" : nm.equals("DeviceRGB") ? "DefaultRGB" : "DefaultCMYK"));
            if (defaultSpace != null) {
                ColourSpaceInfo info = this.classify(defaultSpace);
                if (info != null && info.kind != ColourMode.UNKNOWN) {
                    return info;
                }
            }

            return this.classify(new PdfName(name));
        }

        PdfObject value = lookupResource(resources, "ColorSpace", name);
        return value == null ? null : this.classify(value);
    }

    /**
     * Only tiling patterns have content; shading patterns are converted in the shading pass. Each
     * pattern cell starts from a fresh graphics state.
     */
    private void processPattern(PdfKey patternName, PdfDictionary resources, GraphicsState state, int depth) {
        PdfObject pattern = lookupResource(resources, "Pattern", patternName);
        if (pattern instanceof PdfStream stream && stream.getDictionary().getIntOr(PdfKey.of("PatternType"), 0) == 1) {
            PdfDictionary patternResources = stream.getDictionary().getDictionary(RESOURCES);
            this.processContentStream(stream, patternResources != null ? patternResources : resources, new GraphicsState(),
                    depth + 1);
        }
    }

    /**
     * Every glyph procedure of the font is processed with a fresh state; a font without CharProcs
     * has nothing to do.
     */
    private void processType3Font(PdfDictionary type3Font, PdfDictionary resources, int depth) {
        PdfDictionary charProcs = type3Font.getDictionary(PdfKey.of("CharProcs"));
        if (charProcs == null) {
            return;
        }

        for (PdfKey key : charProcs.keys()) {
            if (charProcs.getDirectValue(key) instanceof PdfStream procedure) {
                this.processContentStream(procedure, resources, new GraphicsState(), depth + 1);
            }
        }
    }

    /**
     * Two-level lookup such as Resources/ColorSpace/CS0 that returns null at any missing level.
     */
    private static PdfObject lookupResource(PdfDictionary resources, String category, PdfKey name) {
        PdfDictionary dictionary = resources == null ? null : resources.getDictionary(PdfKey.of(category));
        return dictionary == null ? null : dictionary.getDirectValue(name);
    }

    /**
     * The first needed operands must all be numbers; extra operands, such as a trailing pattern
     * name, are ignored.
     */
    private static float[] readNumbers(List<Object> operands, int needed) {
        if (operands.size() < needed) {
            return null;
        }

        float[] values = new float[needed];
        for (int i = 0; i < needed; i++) {
            if (!(operands.get(i) instanceof Float value)) {
                return null;
            }
            values[i] = value;
        }

        return values;
    }

    static String formatNumbers(float[] values) {
        StringBuilder sb = new StringBuilder();
        for (float v : values) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(formatNumber(v));
        }
        return sb.toString();
    }

    /**
     * Rounds to four decimals, writes integral results as integers and otherwise drops trailing
     * zeros and the leading zero: 0.25 gives ".25", -0.5 gives "-.5" and 1.23456 gives "1.2346".
     */
    private static String formatNumber(float value) {
        float rounded = Math.round(value * 10000) / 10000.0f;
        if (rounded == Math.rint(rounded)) {
            return Integer.toString((int) rounded);
        }

        String text = String.format(Locale.ROOT, "%.4f", rounded);
        while (text.endsWith("0")) {
            text = text.substring(0, text.length() - 1);
        }

        if (text.startsWith("0.")) {
            text = text.substring(1);
        } else if (text.startsWith("-0.")) {
            text = "-" + text.substring(2);
        }

        return text;
    }

    /**
     * Bytes outside 0x21 to 0x7E, delimiters, % and # are written as #XX, so a space becomes #20.
     */
    private static String encodeName(PdfKey name) {
        StringBuilder out = new StringBuilder("/");
        for (int i = 0; i < name.length(); i++) {
            int c = name.byteAt(i) & 0xFF;
            boolean plain = c > 0x20 && c < 0x7F && "()<>[]{}/%#".indexOf(c) < 0;
            if (plain) {
                out.append((char) c);
                continue;
            }

            out.append('#').append(String.format(Locale.ROOT, "%02X", c));
        }
        return out.toString();
    }

    /**
     * Called just after BI: reads key/value pairs up to ID and then the image data through EI,
     * returning replacement text or null. A keyword other than ID before the data seeks back to
     * the start and returns null, so the caller keeps tokenizing from there.
     */
    private byte[] convertInlineImage(ContentLexer lexer, PdfDictionary resources) {
        int start = lexer.position();
        PdfDictionary dict = new PdfDictionary();
        while (true) {
            ContentLexer.TokenType type = lexer.nextType();
            if (type == ContentLexer.TokenType.KEYWORD && !lexer.read().equals(PdfName.of("ID"))) {
                lexer.seek(start);
                return null;
            }

            // ID, or any token that is not a key, ends the image dictionary
            if (type != ContentLexer.TokenType.NAME) {
                break;
            }

            dict.put(PdfKey.of(lexer.read().dropFirst(1)), lexer.readValue(false, false, 0));
        }

        // Abbreviations are expanded so the ColorSpace lookup below can use the full key.
        ContentStreamProcessor2.expandInlineAbbreviations(dict);
        PdfObject cs = dict.getDirectValue(PdfX1aColourConverter.COLOR_SPACE);
        // Arrays and the three device names are classified directly; any other name refers to a
        // ColorSpace resource.
        boolean directName = cs != null && (!(cs instanceof PdfName csName) || PdfX1aColourConverter.DEVICE_RGB.equals(csName.value())
                || PdfX1aColourConverter.DEVICE_GRAY.equals(csName.value())
                || PdfX1aColourConverter.DEVICE_CMYK.equals(csName.value()));
        ColourSpaceInfo info = directName ? this.classify(cs) : null;
        PdfObject resolved = cs;
        // An inline image that names a ColorSpace resource gets info here only when that resource
        // needs its colour values converted. The copied definition is used to decode the image bytes.
        if (cs instanceof PdfName csName && !directName) {
            resolved = lookupResource(resources, "ColorSpace", csName.value());
            if (resolved != null && !(resolved instanceof PdfStream)) {
                dict.put(PdfX1aColourConverter.COLOR_SPACE, resolved.copy());
            }
            ColourSpaceInfo named = this.classify(resolved);
            if (named != null && named.kind == ColourMode.CONVERT) {
                info = named;
            }
        }
        // Marks the dictionary as an image for readInlineImage and the decoder.
        dict.put(PdfX1aColourConverter.SUBTYPE, new PdfName(PdfKey.of("Image")));

        PdfStream image = lexer.readInlineImage(this.document, dict, resolved);

        ContentLexer.TokenType end;
        // Skips to the EI keyword, or the end of data, so the caller resumes after the image.
        do {
            end = lexer.nextType();
        } while (end != ContentLexer.TokenType.END_OF_DATA && (end != ContentLexer.TokenType.KEYWORD || !lexer.read().equals(PdfName.of("EI"))));

        // Device gray and CMYK images, unreadable data, and images named through resources that
        // need no conversion are all left byte for byte as they were.
        if (info == null || info.kind == ColourMode.KEEP || image == null) {
            return null;
        }

        if (info.kind == ColourMode.UNKNOWN) {
            this.checker.reportIssue("Colour", "an inline image has a colour space that could not be read");
            return null;
        }

        ConvertedImage converted = this.decodeImage(image, info);
        if (converted == null) {
            this.checker.reportIssue("Colour", "an inline image could not be decoded to convert its colours");
            return null;
        }

        // The rebuilt image has only W, H, an 8-bit component depth, a gray or CMYK space and
        // Flate; other keys such as Decode or DecodeParms are left out because they described the
        // old data. Image masks are returned unchanged.
        StringBuilder header = new StringBuilder("BI /W ").append(converted.width()).append(" /H ").append(converted.height())
                .append(" /BPC 8 /CS /").append(converted.components() == 1 ? "G" : "CMYK")
                .append(" /F /Fl");
        if (dict.getBoolean(PdfKey.of("ImageMask"), false)) {
            return null;
        }

        header.append(" ID\n");
        ByteArrayOutputStream inline = new ByteArrayOutputStream();
        inline.writeBytes(header.toString().getBytes(StandardCharsets.ISO_8859_1));
        // The deflated pixels go directly between ID and EI as binary data.
        inline.writeBytes(ObjectRuleChecker.deflate(converted.pixels()));
        inline.writeBytes("\nEI".getBytes(StandardCharsets.ISO_8859_1));
        this.checker.reportFix("Colour", "converted inline images to DeviceCMYK");
        return inline.toByteArray();
    }

    /**
     * Pixels are 8 bits per component, row by row; mask has one bit per pixel, rows padded to
     * whole bytes, with a bit set where alpha is zero, and is null when the bitmap has no alpha.
     */
    record ConvertedImage(int width, int height, int components, byte[] pixels, byte[] mask) {

    }

    /**
     * Chooses between relabelling the colour space, reducing 16-bit samples in place, and a full
     * decode and re-encode as 8-bit Flate gray or CMYK.
     */
    private void convertImage(PdfStream image) {
        if (!this.visitedImages.add(image)) {
            return;
        }

        PdfDictionary dict = image.getDictionary();
        boolean mask = dict.getBoolean(PdfKey.of("ImageMask"), false);
        List<String> filters = filterNames(dict);
        // JPEG 2000, JBIG2 and 16-bit samples must always be re-encoded, whatever the colour
        // space.
        boolean jpx = filters.contains("JPXDecode");
        boolean jbig2 = filters.contains("JBIG2Decode");
        boolean sixteenBit = dict.getIntOr(PdfKey.of("BitsPerComponent"), 8) == 16;

        // Stencil masks have no colour space; only JBIG2-encoded ones are re-encoded.
        if (mask) {
            if (jbig2) {
                this.reencodeJbig2Mask(image);
            }

            return;
        }

        PdfObject cs = dict.getValue(PdfX1aColourConverter.COLOR_SPACE);
        // A JPEG 2000 image without ColorSpace takes its colour from the codestream, so it is
        // treated as needing conversion with no profile; decodeImage then decides gray or CMYK
        // from the pixels.
        ColourSpaceInfo info = jpx && cs == null ? new ColourSpaceInfo(ColourMode.CONVERT, null, null) : this.classify(cs);
        if (info == null) {
            this.checker.reportIssue("Colour", "an image has no colour space");
            return;
        }

        if (info.kind == ColourMode.UNKNOWN) {
            this.checker.reportIssue("Colour", "an image has a colour space that could not be read");
            return;
        }

        // When nothing forces a re-encode and the values stay valid, as for GRAY, CMYK, REDEFINE
        // or PATTERN, only the ColorSpace entry is swapped; KEEP spaces have no replacement and
        // are left alone.
        boolean rebuild = jpx || jbig2 || sixteenBit;
        if (!rebuild && info.kind != ColourMode.CONVERT) {
            PdfObject replaced = this.replacementFor(cs);
            if (replaced != null) {
                dict.put(PdfX1aColourConverter.COLOR_SPACE, replaced);
                this.checker.markChanged(image);
                this.checker.reportFix("Colour", "converted image colour spaces to DeviceCMYK or DeviceGray");
            }

            return;
        }

        // A 16-bit image whose values stay valid is first reduced cheaply by keeping high bytes;
        // when its filters cannot be handled it falls through to the full decode.
        if (sixteenBit && !jpx && !jbig2 && info.kind != ColourMode.CONVERT) {
            if (this.reduceSixteenBit(image, info)) {
                return;
            }
        }

        ConvertedImage converted = this.decodeImage(image, info);
        if (converted == null) {
            this.checker.reportIssue("Colour", "an image could not be decoded to convert it for PDF/X-1a");
            return;
        }

        // A colour-key Mask lists ranges of source values that no longer exist after conversion,
        // so it is replaced by an explicit 1-bit mask built from the decoded alpha.
        if (dict.getDirectValue(PdfKey.of("Mask")) instanceof PdfArray) {
            if (converted.mask() == null) {
                this.checker.reportIssue("Colour", "an image's colour-key mask could not be carried over");
                return;
            }

            PdfDictionary maskDict = new PdfDictionary();
            maskDict.put(PdfKey.of("Type"), new PdfName(PdfKey.of("XObject")));
            maskDict.put(PdfX1aColourConverter.SUBTYPE, new PdfName(PdfKey.of("Image")));
            maskDict.put(PdfKey.of("Width"), new PdfNumber(converted.width()));
            maskDict.put(PdfKey.of("Height"), new PdfNumber(converted.height()));
            maskDict.put(PdfKey.of("ImageMask"), new PdfBoolean(true));
            maskDict.put(PdfKey.of("BitsPerComponent"), new PdfNumber(1));

            PdfStream maskStream = new PdfStream(ObjectRuleChecker.deflate(converted.mask()), maskDict);
            maskDict.put(PdfX1aColourConverter.FILTER, new PdfName(PdfKey.of("FlateDecode")));
            int number = this.document.getObjectStore().addIndirect(maskStream);
            dict.put(PdfKey.of("Mask"), new PdfReference(this.document.getObjectStore(), number));
        }

        // The dictionary is rewritten for the new data; Decode, DecodeParms and SMaskInData
        // described the old encoding and are removed.
        dict.put(PdfKey.of("Width"), new PdfNumber(converted.width()));
        dict.put(PdfKey.of("Height"), new PdfNumber(converted.height()));
        dict.put(PdfKey.of("BitsPerComponent"), new PdfNumber(8));
        dict.put(PdfX1aColourConverter.COLOR_SPACE, new PdfName(converted.components() == 1 ? PdfX1aColourConverter.DEVICE_GRAY : PdfX1aColourConverter.DEVICE_CMYK));
        dict.remove(PdfKey.of("Decode"));
        dict.remove(PdfX1aColourConverter.DECODE_PARMS);
        dict.remove(PdfKey.of("SMaskInData"));
        image.setRawData(ObjectRuleChecker.deflate(converted.pixels()));
        dict.put(PdfX1aColourConverter.FILTER, new PdfName(PdfKey.of("FlateDecode")));
        this.checker.markChanged(image);
        if (jpx || jbig2) {
            this.checker.reportFix("Filters", "re-encoded JPEG 2000 and JBIG2 images, which PDF 1.3 does not have, as Flate");
        }

        if (sixteenBit) {
            this.checker.reportFix("Images", "reduced 16-bit images to 8 bits, which PDF 1.3 is limited to");
        }

        if (info.kind == ColourMode.CONVERT) {
            this.checker.reportFix("Colour", "converted RGB, calibrated and ICC-based images to DeviceCMYK");
        }
    }

    /**
     * Reduces 16-bit samples to 8 bits by keeping the high byte of each, without touching colour;
     * returns false, leaving the image for the full path, when any filter is not one of those
     * listed or decoding fails.
     */
    private boolean reduceSixteenBit(PdfStream image, ColourSpaceInfo info) {
        PdfDictionary dict = image.getDictionary();
        for (String filter : filterNames(dict)) {
            if (!filter.equals("FlateDecode") && !filter.equals("Fl") && !filter.equals("LZWDecode")
                    && !filter.equals("ASCIIHexDecode") && !filter.equals("ASCII85Decode")
                    && !filter.equals("RunLengthDecode")) {
                return false;
            }
        }

        byte[] pixels;
        try {
            StreamDecoder decoder = new StreamDecoder(image);
            decoder.decode();
            pixels = decoder.decodedArray();
        } catch (RuntimeException e) {
            return false;
        }

        // keep the high byte of every 16-bit sample
        byte[] high = new byte[pixels.length / 2];
        // Samples are big-endian, so the high byte comes first: 0x12 0x34 becomes 0x12, and each
        // row halves exactly because 16-bit rows take two bytes per sample.
        for (int i = 0; i < high.length; i++) {
            high[i] = pixels[i * 2];
        }

        // A kept, gray or CMYK space may still need its name swapped, as in the relabel path.
        PdfObject replaced = this.replacementFor(dict.getValue(PdfX1aColourConverter.COLOR_SPACE));
        if (replaced != null) {
            dict.put(PdfX1aColourConverter.COLOR_SPACE, replaced);
        }

        dict.put(PdfKey.of("BitsPerComponent"), new PdfNumber(8));
        // DecodeParms described the old data and would not match the new Flate stream.
        dict.remove(PdfX1aColourConverter.DECODE_PARMS);
        image.setRawData(ObjectRuleChecker.deflate(high));
        dict.put(PdfX1aColourConverter.FILTER, new PdfName(PdfKey.of("FlateDecode")));
        this.checker.markChanged(image);
        this.checker.reportFix("Images", "reduced 16-bit images to 8 bits, which PDF 1.3 is limited to");
        return true;
    }

    /**
     * Decodes a JBIG2 stencil mask and writes it back as 1-bit Flate data, setting a bit for every
     * pixel whose first channel is below 128.
     */
    private void reencodeJbig2Mask(PdfStream mask) {
        Bitmap bitmap;
        try {
            bitmap = new PdfImageDecoder(mask).decode();
        } catch (RuntimeException e) {
            bitmap = null;
        }

        if (bitmap == null) {
            this.checker.reportIssue("Filters", "a JBIG2 image mask could not be decoded to re-encode it");
            return;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Rows are padded to whole bytes: width 10 gives 2 bytes per row, and pixel 9 sets bit
        // 0x40 of the second byte.
        int rowBytes = (width + 7) / 8;
        byte[] rows = new byte[rowBytes * height];
        for (int y = 0; y < height; y++) {
            ByteSpan scan = bitmap.getRow(y);
            for (int x = 0; x < width; x++) {
                int gray = samplePixel(bitmap, scan, x, 0);
                if (gray < 128) {
                    rows[y * rowBytes + x / 8] |= (byte) (0x80 >> x % 8);
                }
            }
        }

        PdfDictionary dict = mask.getDictionary();
        dict.remove(PdfKey.of("Decode"));
        dict.remove(PdfX1aColourConverter.DECODE_PARMS);
        dict.put(PdfKey.of("BitsPerComponent"), new PdfNumber(1));
        mask.setRawData(ObjectRuleChecker.deflate(rows));
        dict.put(PdfX1aColourConverter.FILTER, new PdfName(PdfKey.of("FlateDecode")));
        this.checker.markChanged(mask);
        this.checker.reportFix("Filters", "re-encoded JPEG 2000 and JBIG2 images, which PDF 1.3 does not have, as Flate");
    }

    /**
     * Decodes an image to 8-bit pixels and converts them to gray or CMYK. A registered transform
     * is used only for a CONVERT space and not when the image has a Decode array while the space's
     * ranges differ from 0 to 1; otherwise the decoder's own conversion output goes through the
     * sRGB path.
     */
    private ConvertedImage decodeImage(PdfStream image, ColourSpaceInfo info) {
        ProfileTransform transform = info.kind != ColourMode.CONVERT || info.profile == null ? null
                : this.transforms.get(info.profile);
        if (transform != null && !isIdentityRange(info.profile)
                && image.getDictionary().hasKey(PdfKey.of("Decode"))) {

            transform = null;
        }

        Bitmap bitmap;
        try {
            if (transform != null) {
                // decode the raw components as if they were RGB; the transform is applied afterwards
                PdfStream temp = (PdfStream) image.copy();
                // Declaring DeviceRGB on a copy makes the decoder hand back the raw three
                // components, leaving the original dictionary as it was.
                temp.getDictionary().put(PdfX1aColourConverter.COLOR_SPACE, new PdfName(PdfX1aColourConverter.DEVICE_RGB));
                bitmap = new PdfImageDecoder(temp).decode();
            } else {
                bitmap = new PdfImageDecoder(image).decode();
            }
        } catch (RuntimeException e) {
            return null;
        }

        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return null;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // The result is gray for GRAY spaces, for kept DeviceGray images, and for profile-less
        // JPEG 2000 images whose pixels are all gray; every other image becomes CMYK.
        boolean grey = info.kind == ColourMode.GRAY
                || info.kind == ColourMode.KEEP && this.isGrayImage(image)
                || info.kind == ColourMode.CONVERT && info.profile == null && isGreyPixels(bitmap);
        int components = grey ? 1 : 4;
        byte[] pixels = new byte[width * height * components];
        // Alpha is collected only when the decoded bitmap reports premultiplied data, with rows
        // padded to whole bytes.
        byte[] alpha = bitmap.isPremultiplied() ? new byte[(width + 7) / 8 * height] : null;
        int alphaRowBytes = (width + 7) / 8;

        for (int y = 0; y < height; y++) {
            ByteSpan scan = bitmap.getRow(y);
            for (int x = 0; x < width; x++) {
                // decoded pixels are stored in blue, green, red order
                int blue = samplePixel(bitmap, scan, x, 0);
                int green = samplePixel(bitmap, scan, x, 1);
                int red = samplePixel(bitmap, scan, x, 2);
                int offset = (y * width + x) * components;
                if (grey) {
                    // In a gray result the three channels carry the same value, so red stands for
                    // all.
                    pixels[offset] = (byte) red;
                } else if (transform != null) {
                    this.convertPixelWithTransform(transform, red, green, blue, pixels, offset);
                } else {
                    this.convertRgbPixel(red, green, blue, pixels, offset);
                }

                if (alpha != null && samplePixel(bitmap, scan, x, 3) == 0) {
                    alpha[y * alphaRowBytes + x / 8] |= (byte) (0x80 >> x % 8);
                }
            }
        }

        return new ConvertedImage(width, height, components, pixels, alpha);
    }

    /**
     * True when every component's decode range is exactly 0 to 1.
     */
    private static boolean isIdentityRange(ColorSpace profile) {
        for (int i = 0; i < profile.getComponentCount(); i++) {
            float[] range = profile.getDecodeRange(i);
            if (range[0] != 0 || range[1] != 1) {
                return false;
            }
        }

        return true;
    }

    /**
     * Stops at the first pixel whose three channels differ; 1-bit and 8-bit bitmaps always pass
     * because samplePixel returns the same value for every colour channel.
     */
    private static boolean isGreyPixels(Bitmap bitmap) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            ByteSpan scan = bitmap.getRow(y);
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int first = samplePixel(bitmap, scan, x, 0);
                if (first != samplePixel(bitmap, scan, x, 1) || first != samplePixel(bitmap, scan, x, 2)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Only a direct DeviceGray or G name counts; arrays and references do not.
     */
    private boolean isGrayImage(PdfStream stream) {
        return stream.getDictionary().getDirectValue(PdfX1aColourConverter.COLOR_SPACE) instanceof PdfName name
                && (PdfX1aColourConverter.DEVICE_GRAY.equals(name.value())
                || "G".equals(ObjectRuleChecker.nameOf(name.value())));
    }

    /**
     * 1-bit rows are read most significant bit first and scaled to 0 or 255; 8-bit rows give the
     * same byte for every colour channel. Wider pixels take bits/8 bytes, so 24 bits at x = 2,
     * channel 1 reads byte 7; alpha is byte 3 for BGRA and 255 otherwise.
     */
    private static int samplePixel(Bitmap bitmap, ByteSpan scan, int x, int channel) {
        PixelFormat format = bitmap.getFormat();
        int bits = bitmap.getBitsPerPixel();

        if (bits == 1) {
            int bit = scan.byteAt(x / 8) >> 7 - x % 8 & 1;
            return channel == 3 ? 255 : bit * 255;
        }

        if (bits == 8) {
            return channel == 3 ? 255 : scan.byteAt(x) & 0xFF;
        }

        int bytes = bits / 8;
        if (channel == 3) {
            return format == PixelFormat.BGRA ? scan.byteAt(x * bytes + 3) & 0xFF : 255;
        }

        return scan.byteAt(x * bytes + channel) & 0xFF;
    }

    /**
     * A single name or an array of names; anything else gives an empty list.
     */
    private static List<String> filterNames(PdfDictionary dictionary) {
        List<String> names = new ArrayList<>();
        PdfObject filter = dictionary.getDirectValue(PdfX1aColourConverter.FILTER);
        if (filter instanceof PdfName name) {
            names.add(ObjectRuleChecker.nameOf(name.value()));
        } else if (filter instanceof PdfArray array) {
            for (int i = 0; i < array.size(); i++) {
                names.add(ObjectRuleChecker.nameOf(array.getNameAt(i)));
            }
        }

        return names;
    }

    /**
     * Relabels shadings whose values stay valid; for CONVERT spaces it either rewrites mesh vertex
     * colours, when there is no Function, or replaces the functions with one sampled CMYK
     * function. Streams are marked changed in place of their dictionary.
     */
    private void convertShading(PdfDictionary shading, PdfStream stream) {
        if (!this.visitedShadings.add(shading)) {
            return;
        }

        PdfObject cs = shading.getValue(PdfX1aColourConverter.COLOR_SPACE);
        ColourSpaceInfo info = this.classify(cs);
        if (info == null || info.kind == ColourMode.KEEP) {
            return;
        }

        if (info.kind == ColourMode.UNKNOWN) {
            this.checker.reportIssue("Colour", "a shading has a colour space that could not be read");
            return;
        }

        if (info.kind != ColourMode.CONVERT) {
            PdfObject replaced = this.replacementFor(cs);
            if (replaced != null) {
                shading.put(PdfX1aColourConverter.COLOR_SPACE, replaced);
                this.checker.markChanged(stream != null ? stream : shading);
                this.checker.reportFix("Colour", "converted shading colour spaces to DeviceCMYK or DeviceGray");
            }

            return;
        }

        int shadingType = shading.getIntOr(PdfKey.of("ShadingType"), 0);
        PdfObject functionValue = shading.getDirectValue(PdfX1aColourConverter.FUNCTION);
        if (functionValue == null) {
            // Only mesh types 4 to 7 carry colours in stream data; without a parsed profile the
            // colours cannot be converted.
            if (shadingType >= 4 && shadingType <= 7 && stream != null && info.profile != null
                    && this.convertMeshShading(shading, stream, info.profile, shadingType)) {

                this.convertBackground(shading, info.profile);
                this.checker.markChanged(stream);
                this.checker.reportFix("Colour", "converted RGB, calibrated and ICC-based mesh shadings to DeviceCMYK");
            } else {
                this.checker.reportIssue("Colour", "a mesh shading's vertex colours could not be read to convert them");
            }

            return;
        }

        List<PdfFunction> functions = new ArrayList<>();
        if (functionValue instanceof PdfArray array) {
            for (int i = 0; i < array.size(); i++) {
                functions.add(PdfFunction.create(array.getItem(i)));
            }
        } else {
            functions.add(PdfFunction.create(functionValue));
        }

        for (PdfFunction function : functions) {
            if (function == null) {
                this.checker.reportIssue("Colour", "a shading's function could not be read");
                return;
            }
        }

        float[] domain;
        // Type 1 shadings have a two-dimensional domain, defaulting to 0 to 1 on each axis; axial
        // and radial ones have a one-dimensional domain. Other types use the first function's
        // domain.
        if (shadingType == 1) {
            PdfArray domainArray = shading.getArray(PdfKey.of("Domain"));
            domain = domainArray == null || domainArray.size() < 4
                    ? new float[]{0, 1, 0, 1}
                    : new float[]{domainArray.floatAt(0), domainArray.floatAt(1), domainArray.floatAt(2),
                    domainArray.floatAt(3)};
        } else if (shadingType == 2 || shadingType == 3) {
            PdfArray domainArray = shading.getArray(PdfKey.of("Domain"));
            domain = domainArray == null || domainArray.size() < 2
                    ? new float[]{0, 1}
                    : new float[]{domainArray.floatAt(0), domainArray.floatAt(1)};
        } else {
            PdfFunction first = functions.get(0);
            domain = new float[]{first.getDomainValue(0), first.getDomainValue(1)};
        }

        ColorSpace profile = info.profile;
        int n = profile.getComponentCount();
        // A one-dimensional domain is sampled at 256 points and a two-dimensional one at 33x33.
        // For an axial shading over 0 to 1, each of the 256 t values goes through the functions to
        // n tints and then to CMYK.
        PdfReference tableRef = this.sampleToStream(domain, domain.length == 2 ? 256 : 33, input -> {
            float[] tint = new float[n];
            // One function supplies all n components; an array supplies one function per
            // component, each taking its first output.
            if (functions.size() == 1) {
                float[] outputs = new float[Math.max(n, functions.get(0).getOutputCount())];
                functions.get(0).evaluate(input, outputs);
                System.arraycopy(outputs, 0, tint, 0, n);
            } else {
                for (int i = 0; i < functions.size() && i < n; i++) {
                    float[] outputs = new float[Math.max(1, functions.get(i).getOutputCount())];
                    functions.get(i).evaluate(input, outputs);
                    tint[i] = outputs[0];
                }
            }

            return this.convertWithSpace(profile, tint);
        });

        // The sampled function now yields CMYK directly, so the colour space becomes DeviceCMYK
        // and Background is converted with the old profile.
        shading.put(PdfX1aColourConverter.FUNCTION, tableRef);
        shading.put(PdfX1aColourConverter.COLOR_SPACE, new PdfName(PdfX1aColourConverter.DEVICE_CMYK));
        this.convertBackground(shading, profile);
        this.checker.markChanged(stream != null ? stream : shading);
        this.checker.reportFix("Colour", "converted RGB, calibrated and ICC-based shadings to DeviceCMYK");
    }

    /**
     * Packs values most significant bit first into bytes; current holds the bits of the byte in
     * progress and count how many there are.
     */
    static final class BitWriter {

        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        private int current;

        private int count;

        /**
         * Writes the low bits of value from high to low, so write(5, 3) appends 1, 0, 1.
         */
        void write(long value, int bits) {
            for (int i = bits - 1; i >= 0; i--) {
                this.current = this.current << 1 | (int) (value >>> i & 1);
                if (++this.count == 8) {
                    this.buffer.write(this.current);
                    this.current = 0;
                    this.count = 0;
                }
            }
        }

        /**
         * Pads the byte in progress with zeros, so 3 pending bits get 5 zero bits.
         */
        void align() {
            if (this.count > 0) {
                this.write(0, 8 - this.count);
            }
        }

        /**
         * Aligns first so a partly filled last byte is not lost.
         */
        byte[] toByteArray() {
            this.align();
            return this.buffer.toByteArray();
        }
    }

    /**
     * Copies flags and coordinates bit for bit and converts each vertex colour to four CMYK values
     * of the same bit width. Invalid sizes, a Decode array not holding 4 + 2n numbers, or
     * undecodable data return false and leave the shading as it was.
     */
    private boolean convertMeshShading(PdfDictionary shading, PdfStream stream, ColorSpace profile, int shadingType) {
        int bpcoord = shading.getIntOr(PdfKey.of("BitsPerCoordinate"), 0);
        int bpcomp = shading.getIntOr(PdfKey.of("BitsPerComponent"), 0);
        int bpflag = shading.getIntOr(PdfKey.of("BitsPerFlag"), 0);
        int n = profile.getComponentCount();
        PdfArray decode = shading.getArray(PdfKey.of("Decode"));
        if (bpcoord < 1 || bpcoord > 32 || bpcomp < 1 || bpcomp > 16 || n < 1 || n > 8
                || decode == null || decode.size() != 4 + n * 2
                || shadingType != 5 && (bpflag < 2 || bpflag > 8)) {
            return false;
        }

        byte[] input;
        try {
            StreamDecoder decoder = new StreamDecoder(stream);
            decoder.decode();
            input = decoder.decodedArray();
        } catch (RuntimeException e) {
            return false;
        }

        BitReader in = new BitReader(ByteSpan.of(input));
        BitWriter out = new BitWriter();
        // The largest component code, for example 255 for 8-bit components.
        long componentMax = (1L << bpcomp) - 1;

        float[] rangeMin = new float[n];
        float[] rangeMax = new float[n];
        for (int i = 0; i < n; i++) {
            rangeMin[i] = decode.floatAt(4 + i * 2);
            rangeMax[i] = decode.floatAt(5 + i * 2);
        }

        // Bits per vertex in the input: for type 4 with 8-bit flags, 16-bit coordinates and three
        // 8-bit components, 8 + 32 + 24 = 64.
        long vertexBits = 2L * bpcoord + (long) n * bpcomp + (shadingType == 5 ? 0 : bpflag);

        // Triangle meshes: type 4 vertices carry a flag while lattice type 5 has none; each vertex
        // is byte-aligned on both sides, and reading stops when a whole vertex no longer fits.
        if (shadingType == 4 || shadingType == 5) {
            while (in.bitsRemaining() >= vertexBits) {
                if (shadingType == 4) {
                    out.write(Integer.toUnsignedLong(in.readBits(bpflag)), bpflag);
                }

                copyCoordinates(in, out, bpcoord, 1);
                this.convertVertexColour(in, out, profile, bpcomp, componentMax, rangeMin, rangeMax);
                in.alignToByte();
                out.align();
            }
        } else {
            // patch meshes: a flag of 0 starts a new patch, others share an edge with the previous one
            int patchPoints = shadingType == 7 ? 16 : 12;
            // Only the two low flag bits count. A new patch has 12 points for type 6 or 16 for
            // type 7 and four colours; a continuing patch shares an edge, so it has four points
            // fewer and two colours: a type 6 patch with flag 1 has 8 points and 2 colours.
            while (in.bitsRemaining() >= bpflag) {
                int flag = in.readBits(bpflag) & 3;
                int points = flag == 0 ? patchPoints : patchPoints - 4;
                int colours = flag == 0 ? 4 : 2;
                if (in.bitsRemaining() < (long) points * 2 * bpcoord + (long) colours * n * bpcomp) {
                    break;
                }

                out.write(flag, bpflag);
                copyCoordinates(in, out, bpcoord, points);

                for (int v = 0; v < colours; v++) {
                    this.convertVertexColour(in, out, profile, bpcomp, componentMax, rangeMin, rangeMax);
                }
            }
        }

        // The x and y ranges are copied, followed by four 0 to 1 pairs that match how
        // convertVertexColour scales CMYK values onto the component codes.
        PdfArray newDecode = new PdfArray();
        for (int i = 0; i < 4; i++) {
            newDecode.add(decode.get(i).copy());
        }

        for (int i = 0; i < 4; i++) {
            newDecode.add(new PdfNumber(0));
            newDecode.add(new PdfNumber(1));
        }

        shading.put(PdfKey.of("Decode"), newDecode);
        shading.put(PdfX1aColourConverter.COLOR_SPACE, new PdfName(PdfX1aColourConverter.DEVICE_CMYK));
        shading.remove(PdfX1aColourConverter.DECODE_PARMS);
        stream.setRawData(ObjectRuleChecker.deflate(out.toByteArray()));
        shading.put(PdfX1aColourConverter.FILTER, new PdfName(PdfKey.of("FlateDecode")));
        return true;
    }

    /**
     * Copies count points, each an x and a y of the same bit width.
     */
    private static void copyCoordinates(BitReader in, BitWriter out, int bits, int count) {
        for (int v = 0; v < count * 2; v++) {
            out.write(Integer.toUnsignedLong(in.readBits(bits)), bits);
        }
    }

    /**
     * Decodes each component into its Decode range, so an 8-bit code of 128 over 0 to 1 gives
     * about 0.502, then writes every converted channel, clamped to 0 to 1, at the same bit width:
     * 0.5 becomes round(127.5) = 128.
     */
    private void convertVertexColour(BitReader in, BitWriter out, ColorSpace profile, int bits, long maxValue,
                                     float[] rangeMin, float[] rangeMax) {
        float[] tint = new float[rangeMin.length];
        for (int i = 0; i < tint.length; i++) {
            long value = Integer.toUnsignedLong(in.readBits(bits));
            tint[i] = rangeMin[i] + value * (rangeMax[i] - rangeMin[i]) / maxValue;
        }

        float[] cmyk = this.convertWithSpace(profile, tint);
        for (float channel : cmyk) {
            out.write(Math.round(clamp(channel) * maxValue), bits);
        }
    }

    /**
     * Background holds the source components; it is replaced with converted values and skipped
     * when missing or shorter than n.
     */
    private void convertBackground(PdfDictionary shading, ColorSpace profile) {
        int n = profile.getComponentCount();
        PdfArray background = shading.getArray(PdfKey.of("Background"));
        if (background != null && background.size() >= n) {
            float[] tint = new float[n];
            for (int i = 0; i < n; i++) {
                tint[i] = background.floatAt(i);
            }

            shading.put(PdfKey.of("Background"), floatArray(this.convertWithSpace(profile, tint)));
        }
    }

    /**
     * Returns the nearest dictionary value for the key on the node or its Parent chain, giving up
     * after 64 levels so a looping chain cannot spin forever.
     */
    private static PdfDictionary findInherited(PdfDictionary dictionary, PdfKey key) {
        int guard = 0;
        PdfDictionary current = dictionary;
        while (current != null && guard < 64) {
            PdfDictionary node = current.getDictionary(key);
            if (node != null) {
                return node;
            }

            current = current.getDictionary(PdfKey.of("Parent"));
            guard++;
        }

        return null;
    }

    /**
     * Maps a point to at least four output values; used both for sampled functions and for the RGB
     * grids.
     */
    interface Sampler {

        float[] sample(float[] input);
    }

    /**
     * min and max give each input component's range, into which the LUT grid coordinates are
     * stretched.
     */
    record ProfileTransform(PcsFunction transform, float[] min, float[] max) {

    }

    /**
     * XYZ of the D50 white, the white point that the ICC scaling and the Bradford adaptation
     * target.
     */
    private static final double[] D50_WHITE = {0.9642, 1.0, 0.8249};


    /**
     * Bradford cone response matrix, row-major, used by adaptationMatrix.
     */
    private static final double[] BRADFORD = {0.8951, 0.2664, -0.1614, -0.7502, 1.7135, 0.0367,
            0.0389, -0.0685, 1.0296};

    /**
     * Filled while classifying and keyed by the identity of the parsed colour space, so a space
     * only gets its transform after classify has seen it.
     */
    private final Map<ColorSpace, ProfileTransform> transforms = new IdentityHashMap<>();

    /**
     * One RGB-style grid per transform, built the first time an image uses it.
     */
    private final Map<ProfileTransform, float[]> transformLuts = new IdentityHashMap<>();
}
