/*
 * Runs the PDF/A and PDF/X object rules over one document and collects what breaks them. A static
 * check entry point builds a checker. The PDF/A path checks the catalog first; the PDF/X path runs
 * the colour converter first. Either path then walks every dictionary through forEachObject and
 * visit, and checkObject or checkFont picks the rules for each dictionary by its /Type, /Subtype
 * and keys. Findings go into three insertion-ordered maps that drop repeats. At the end, result
 * copies the maps into lists in the order each finding was first reported.
 */
package com.daldevo.it.pdf;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

/**
 * The object-level rules of PDF/A and PDF/X: fonts, colour, images, graphics states, annotations
 * and actions, checked over every object of a private copy of a document. Each rule reports a
 * clause and what is wrong; findings that a conversion mends are reported as fixes.
 */
public final class ObjectRuleChecker {

    /**
     * The findings, each a pair of clause and message: what a conversion would fix, what it could
     * not, and what only level A forbids.
     */
    public record Result(List<String[]> fixable, List<String[]> violations, List<String[]> levelAViolations) {
        /** The findings no conversion mends; same as {@link #violations()}. */
        public List<String[]> unfixable() {
            // Gives back the very list held as violations, so both accessors see the same
            // findings.
            return violations;
        }
    }

    private static final PdfKey TYPE = PdfKey.of("Type");
    private static final PdfKey SUBTYPE = PdfKey.of("Subtype");
    private static final PdfKey S = PdfKey.of("S");
    /**
     * The date fields nest, so each pair of digits is allowed only after the pair before it; for
     * example "D:" followed by seven digits fails because the last digit has no partner. The
     * optional zone is Z, z, + or -, with hours and minutes each optionally followed by an
     * apostrophe.
     */
    private static final Pattern PDF_DATE = Pattern.compile(
        "D:\\d{4}(\\d{2}(\\d{2}(\\d{2}(\\d{2}(\\d{2})?)?)?)?)?([Zz+-](\\d{2}'?(\\d{2}'?)?)?)?");
    /**
     * Action kinds that checkAction reports under part 1.
     */
    private static final Set<String> FORBIDDEN_ACTIONS_1 =
        Set.of("Launch", "Sound", "Movie", "ResetForm", "ImportData", "JavaScript");
    /**
     * The part 2 and 3 list: the part 1 kinds plus Hide, SetOCGState, Rendition, Trans and
     * GoTo3DView.
     */
    private static final Set<String> FORBIDDEN_ACTIONS_2 = Set.of("Launch", "Sound", "Movie",
        "ResetForm", "ImportData", "JavaScript", "Hide", "SetOCGState", "Rendition", "Trans", "GoTo3DView");
    /**
     * The only /N values a Named action may carry; any other value, including a missing one, is
     * reported.
     */
    private static final Set<String> NAMED_ACTIONS = Set.of("NextPage", "PrevPage", "FirstPage", "LastPage");
    /**
     * Serves two purposes: it lets a dictionary without /Type but with /Rect and a listed subtype
     * be taken as an annotation, and checkAnnotation rejects any subtype missing from it.
     */
    private static final Set<String> ANNOTATION_TYPES = Set.of("Text", "Link", "FreeText", "Line",
        "Square", "Circle", "Polygon", "PolyLine", "Highlight", "Underline", "Squiggly", "StrikeOut",
        "Stamp", "Caret", "Ink", "Popup", "FileAttachment", "Sound", "Movie", "Widget", "Screen",
        "PrinterMark", "TrapNet", "Watermark", "3D", "Redact", "RichMedia");

    private final CoreDocument document;
    /**
     * The keys are clause and message joined by a NUL, so an identical pair is stored once.
     * LinkedHashMap keeps the order in which findings were first reported.
     */
    private final Map<String, String[]> fixes = new LinkedHashMap<>();
    private final Map<String, String[]> issues = new LinkedHashMap<>();
    private final Map<String, String[]> levelAIssues = new LinkedHashMap<>();

    ObjectRuleChecker(CoreDocument document) {
        this.document = document;
    }

    CoreDocument getDocument() {
        return document;
    }

    /** Records a finding that cannot be mended. Repeated findings are kept once. */
    void reportIssue(String clause, String message) {
        // The NUL separator keeps pairs such as clause "a" with message "bc" apart from clause
        // "ab" with message "c".
        issues.putIfAbsent(clause + "\0" + message, new String[] {clause, message});
    }

    /** Records a finding that a conversion mends. Repeated findings are kept once. */
    void reportFix(String clause, String message) {
        fixes.putIfAbsent(clause + "\0" + message, new String[] {clause, message});
    }

    private void reportLevelA(String clause, String message) {
        levelAIssues.putIfAbsent(clause + "\0" + message, new String[] {clause, message});
    }

    /** A changed stream gets a /Length that matches its new data. */
    void markChanged(PdfObject object) {
        // Only streams are touched; any other object passes through unchanged.
        if (object instanceof PdfStream stream) {
            stream.updateLength();
        }
    }

    /**
     * Visits every dictionary of the document once: each indirect object and the direct
     * dictionaries inside it. A stream is visited with its dictionary, other dictionaries with a
     * null stream.
     */
    void forEachObject(BiConsumer<PdfDictionary, PdfStream> visitor) {
        ObjectTable store = document.getObjectStore();
        // Takes the larger of the two counts so that object numbers beyond either one are still
        // tried.
        int limit = Math.max(document.getObjectCount(), store.getMaxId());
        // Identity-based and shared by the whole walk, so each object instance is visited at most
        // once, even when several objects reach it.
        Set<PdfObject> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int number = 1; number <= limit; number++) {
            PdfObject object;
            try {
                object = store.getOrLoad(number);
            } catch (RuntimeException unreadable) {
                // An object that fails to load is skipped, so the walk goes on over the remaining
                // numbers.
                continue;
            }
            visit(object, visitor, seen, 0);
        }
    }

    private static void visit(PdfObject object, BiConsumer<PdfDictionary, PdfStream> visitor,
            Set<PdfObject> seen, int depth) {
        // References are not followed here, because the numbered loop in forEachObject reaches
        // indirect objects on its own. The depth cap of 32 bounds recursion on deeply nested
        // direct objects.
        if (object == null || object.isReference() || depth > 32 || !seen.add(object)) {
            return;
        }
        if (object.isStream() || object.isDictionary()) {
            PdfStream stream = object.isStream() ? object.getStream() : null;
            PdfDictionary dict = stream != null ? stream.getDictionary() : object.asDictionary();
            // The stream's dictionary is also marked as seen, so reaching that same dictionary
            // again does not visit it a second time.
            if (stream != null && !seen.add(dict)) {
                return;
            }
            // The visitor runs before the children are walked, so a parent is always reported
            // before the objects nested in it.
            visitor.accept(dict, stream);
            for (PdfKey key : dict.keys()) {
                visit(dict.getValue(key), visitor, seen, depth + 1);
            }
        } else if (object.isArray()) {
            for (int i = 0; i < object.asArray().size(); i++) {
                visit(object.asArray().get(i), visitor, seen, depth + 1);
            }
        }
    }

    // ── PDF/X ───────────────────────────────────────────────────────

    /**
     * The PDF/X-1a object rules on a private copy: colour is converted to the CMYK of
     * {@code outputProfile} (what converts is fixable), and fonts must be embedded.
     */
    public static Result check(CoreDocument document, byte[] outputProfile) {
        ObjectRuleChecker checker = new ObjectRuleChecker(document);
        new PdfX1aColourConverter(checker, outputProfile).convertDocument();
        // checkFont returns at once for dictionaries that are not fonts, so this walk only reports
        // unembedded simple and CID fonts under the clause "Fonts".
        checker.forEachObject((dict, stream) -> checker.checkFont(dict, "Fonts"));
        return checker.result();
    }

    // ── PDF/A ───────────────────────────────────────────────────────

    /**
     * The PDF/A object rules of part {@code part} (1, 2 or 3) on a private copy.
     *
     * @param levelA whether the rules of conformance level A are checked too
     */
    public static Result check(CoreDocument document, int part, boolean levelA) {
        ObjectRuleChecker checker = new ObjectRuleChecker(document);
        // Runs before the object walk, so catalog findings come first in each result list.
        checker.checkCatalog(part);
        checker.forEachObject((dict, stream) -> checker.checkObject(dict, stream, part, levelA));
        return checker.result();
    }

    private Result result() {
        return new Result(List.copyOf(fixes.values()), List.copyOf(issues.values()),
            List.copyOf(levelAIssues.values()));
    }

    /**
     * Part 1 takes the first text; parts 2 and 3, and any other number, take the second.
     */
    private static String clause(int part, String part1, String part2) {
        return part == 1 ? part1 : part2;
    }

    private void checkCatalog(int part) {
        PdfDictionary catalog = document.getRootDictionary();
        if (catalog == null) {
            return;
        }
        // Optional content is reported only for part 1.
        if (part == 1 && catalog.hasKey(PdfKey.of("OCProperties"))) {
            reportIssue("6.1.13 Optional content", "the document has optional content, which PDF/A-1 forbids");
        }
        if (!OutputIntentChecker.outputIntentsValid(document, part)) {
            reportIssue(clause(part, "6.2.2 Output intent", "6.2.3 Output intent"),
                "the output intents do not share one valid destination profile");
        }
        PdfDictionary acroForm = catalog.getDictionary(PdfKey.of("AcroForm"));
        // A missing NeedAppearances counts as false and reports nothing.
        if (acroForm != null && acroForm.getBoolean(PdfKey.of("NeedAppearances"), false)) {
            reportFix(clause(part, "6.9 Interactive forms", "6.4.1 Interactive forms"),
                "the form sets NeedAppearances, so its fields have no fixed appearance");
        }
    }

    private void checkObject(PdfDictionary dict, PdfStream stream, int part, boolean levelA) {
        // nameEntry gives an empty key rather than null when the entry is missing, so nameOf
        // returns a string and the equals calls on subtype below need no null check.
        String type = nameOf(nameEntry(dict, TYPE));
        String subtype = nameOf(nameEntry(dict, SUBTYPE));
        if ("Font".equals(type)) {
            checkFont(dict, clause(part, "6.3.4 Embedded font programs", "6.2.11.4.1 Embedding"));
            // Level A wants a ToUnicode map on Type1, TrueType and Type0 fonts only; other
            // subtypes are not checked here.
            if (levelA && (subtype.equals("Type1") || subtype.equals("TrueType") || subtype.equals("Type0"))
                    && !dict.hasKey(PdfKey.of("ToUnicode"))) {
                reportLevelA(clause(part, "6.3.8 Unicode character maps", "6.2.11.7.2 Unicode character maps"),
                    "the font " + nameOf(nameEntry(dict, PdfKey.of("BaseFont"))) + " has no ToUnicode map");
            }
        }
        if (stream != null && "Image".equals(subtype)) {
            checkImage(dict, part);
        }
        // A PostScript XObject is recognised by /Subtype PS or by /Subtype2 PS.
        if (stream != null && ("PS".equals(subtype) || "PS".equals(nameOf(nameEntry(dict, PdfKey.of("Subtype2")))))) {
            reportIssue(clause(part, "6.2.7 PostScript XObjects", "6.2.9 XObjects"), "the document has a PostScript XObject");
        }
        if (stream != null && "Form".equals(subtype) && dict.hasKey(PdfKey.of("OPI"))) {
            reportFix(clause(part, "6.2.5 Form XObjects", "6.2.9 XObjects"), "a form XObject has an OPI entry");
        }
        // Dictionaries with TR or TR2 are checked even without /Type ExtGState.
        if ("ExtGState".equals(type) || dict.hasKey(PdfKey.of("TR")) || dict.hasKey(PdfKey.of("TR2"))) {
            checkGraphicsState(dict, part);
        }
        PdfDictionary group = dict.getDictionary(PdfKey.of("Group"));
        if (part == 1 && group != null && "Transparency".equals(nameOf(nameEntry(group, S)))) {
            reportIssue("6.4 Transparency", "a page or form is a transparency group, which PDF/A-1 forbids");
        }
        // && binds tighter than ||, so the test reads (not a stream, has /Rect, known subtype) or
        // /Type Annot. An Annot with an unknown subtype is still checked, and checkAnnotation
        // reports that subtype.
        if (stream == null && dict.hasKey(PdfKey.of("Rect")) && ANNOTATION_TYPES.contains(subtype)
                || "Annot".equals(type)) {
            checkAnnotation(dict, subtype, part);
        }
        // An action is any non-stream dictionary with /S whose /Type is Action or absent.
        if (stream == null && dict.hasKey(S) && ("Action".equals(type) || !dict.hasKey(TYPE))) {
            checkAction(dict, part);
        }
        if (dict.hasKey(PdfKey.of("AA")) && ("Catalog".equals(type) || "Page".equals(type)
                || dict.hasKey(PdfKey.of("FT")) || "Widget".equals(subtype))) {
            reportFix(clause(part, "6.6.2 Trigger events", "6.5.2 Trigger events"),
                "the catalog, a page or a field has additional actions");
        }
        // /ColorSpace may be a single space given as an array, a resource dictionary of named
        // spaces, or a bare device name. All three forms lead to checkColourSpace or
        // checkDeviceColour.
        PdfObject colourSpace = dict.getDirectValue(PdfKey.of("ColorSpace"));
        if (colourSpace != null && colourSpace.isArray()) {
            checkColourSpace(colourSpace.asArray(), part);
        } else if (colourSpace != null && colourSpace.isDictionary()) {
            for (PdfKey key : colourSpace.asDictionary().keys()) {
                PdfObject value = colourSpace.asDictionary().getDirectValue(key);
                if (value != null && value.isArray()) {
                    checkColourSpace(value.asArray(), part);
                } else if (value != null && value.isName()) {
                    checkDeviceColour(nameOf(value.getBytes()), part);
                }
            }
        }
        if (colourSpace != null && colourSpace.isName()) {
            checkDeviceColour(nameOf(colourSpace.getBytes()), part);
        }
    }

    /** Simple and CID fonts need an embedded font program (Type 3 and composite fonts have none). */
    private void checkFont(PdfDictionary dict, String clause) {
        String subtype = nameOf(nameEntry(dict, SUBTYPE));
        // Type3 and Type0 fonts are skipped. Any one of FontFile, FontFile2 or FontFile3 in the
        // descriptor counts as embedded.
        if (!"Font".equals(nameOf(nameEntry(dict, TYPE))) || subtype.equals("Type3") || subtype.equals("Type0")) {
            return;
        }
        PdfDictionary descriptor = dict.getDictionary(PdfKey.of("FontDescriptor"));
        boolean embedded = descriptor != null && (descriptor.hasKey(PdfKey.of("FontFile"))
            || descriptor.hasKey(PdfKey.of("FontFile2")) || descriptor.hasKey(PdfKey.of("FontFile3")));
        if (!embedded) {
            reportIssue(clause, "the font " + nameOf(nameEntry(dict, PdfKey.of("BaseFont"))) + " is not embedded");
        }
    }

    private void checkImage(PdfDictionary dict, int part) {
        String clause = clause(part, "6.2.4 Images", "6.2.8 Image dictionaries");
        if (dict.hasKey(PdfKey.of("Alternates"))) {
            reportFix(clause, "an image has alternates");
        }
        if (dict.hasKey(PdfKey.of("OPI"))) {
            reportFix(clause, "an image has an OPI entry");
        }
        if (dict.getBoolean(PdfKey.of("Interpolate"), false)) {
            reportFix(clause, "an image asks for interpolation");
        }
        if (part == 1 && dict.hasKey(PdfKey.of("SMask"))) {
            reportIssue("6.4 Transparency", "an image has a soft mask, which PDF/A-1 forbids");
        }
    }

    private void checkGraphicsState(PdfDictionary dict, int part) {
        String clause = clause(part, "6.2.8 Extended graphics state", "6.2.5 Extended graphics state");
        if (dict.hasKey(PdfKey.of("TR"))) {
            reportFix(clause, "a graphics state has a transfer function (TR)");
        }
        PdfObject tr2 = dict.getDirectValue(PdfKey.of("TR2"));
        // Only the name Default is accepted; any other value reports a fix, including a Default
        // given as a string.
        if (tr2 != null && !(tr2.isName() && "Default".equals(nameOf(tr2.getBytes())))) {
            reportFix(clause, "a graphics state has a TR2 other than Default");
        }
        if (part == 1 && TransparencyDetector.isTransparentState(dict)) {
            reportIssue("6.4 Transparency", "a graphics state uses transparency, which PDF/A-1 forbids");
        }
    }

    private void checkAnnotation(PdfDictionary dict, String subtype, int part) {
        String types = clause(part, "6.5.2 Annotation types", "6.3.1 Annotation types");
        // Whether a subtype is allowed depends on the part. For example, FileAttachment is
        // rejected only for part 1, while Screen and 3D are rejected only for parts 2 and 3.
        // Sound, Movie and unlisted subtypes are rejected for every part.
        if (!ANNOTATION_TYPES.contains(subtype)
                || subtype.equals("Sound") || subtype.equals("Movie")
                || part == 1 && subtype.equals("FileAttachment")
                || part > 1 && (subtype.equals("Screen") || subtype.equals("3D"))) {
            reportIssue(types, "a " + subtype + " annotation is not permitted");
        }
        String dictionaryClause = clause(part, "6.5.3 Annotation dictionaries", "6.3.2 Annotation dictionaries");
        // An annotation without CA passes; one with CA 0.5 is reported.
        if (dict.hasKey(PdfKey.of("CA")) && dict.getFloat(PdfKey.of("CA")) != 1f) {
            reportIssue(dictionaryClause, "an annotation has a CA other than 1.0");
        }
        // The Print flag (0x4) must be set, and Invisible (0x1), Hidden (0x2), NoView (0x20) and
        // ToggleNoView (0x100) must be clear. For example, F=4 passes, F=6 fails on Hidden, and
        // F=0 on a Popup passes in part 2 but fails in part 1.
        int flags = dict.getInt(PdfKey.of("F"));
        boolean popup = subtype.equals("Popup");
        if ((flags & 0x4) == 0 && !(part > 1 && popup) || (flags & (0x1 | 0x2 | 0x20 | 0x100)) != 0) {
            reportFix(dictionaryClause, "an annotation is not set to print, or is hidden");
        }
        PdfDictionary appearance = dict.getDictionary(PdfKey.of("AP"));
        // Only R and D are looked for; an appearance dictionary with just N passes.
        if (appearance != null && (appearance.hasKey(PdfKey.of("R")) || appearance.hasKey(PdfKey.of("D")))) {
            reportIssue(clause(part, "6.5.3 Annotation dictionaries", "6.3.3 Annotation appearances"),
                "an appearance dictionary has entries other than N");
        }
    }

    private void checkAction(PdfDictionary dict, int part) {
        String kind = nameOf(nameEntry(dict, S));
        Set<String> forbidden = part == 1 ? FORBIDDEN_ACTIONS_1 : FORBIDDEN_ACTIONS_2;
        String clause = clause(part, "6.6.1 Actions", "6.5.1 Actions");
        // A forbidden kind is reported before the Named test, and an action with no /S name gives
        // an empty kind that matches neither test.
        if (forbidden.contains(kind)) {
            reportFix(clause, "a " + kind + " action is not permitted");
        } else if (kind.equals("Named") && !NAMED_ACTIONS.contains(nameOf(nameEntry(dict, PdfKey.of("N"))))) {
            reportFix(clause, "a named action other than NextPage, PrevPage, FirstPage or LastPage");
        }
    }

    private void checkColourSpace(PdfArray space, int part) {
        String family = nameOf(space.getNameAt(0));
        // The profile is checked only when the second element is a stream; any other value leaves
        // the space unchecked.
        if (family.equals("ICCBased") && space.getObject(1) instanceof PdfStream profile) {
            String problem = OutputIntentChecker.iccProfileProblem(profile, part);
            if (problem != null) {
                reportIssue(clause(part, "6.2.3.3 ICCBased colour spaces", "6.2.4.2 ICCBased colour spaces"),
                    "an ICCBased colour space: " + problem);
            }
        } else if (family.equals("Indexed") || family.equals("Separation") || family.equals("DeviceN")) {
            // The base space of Indexed sits at index 1, and that of Separation and DeviceN at
            // index 2. A base given as an array is checked recursively, so nested spaces such as
            // Indexed over ICCBased are covered.
            PdfObject base = space.getObject(family.equals("Indexed") ? 1 : 2);
            if (base != null && base.isName()) {
                checkDeviceColour(nameOf(base.getBytes()), part);
            } else if (base != null && base.isArray()) {
                checkColourSpace(base.asArray(), part);
            }
        }
    }

    /** Device RGB and CMYK need an output intent of the same kind. */
    private void checkDeviceColour(String family, int part) {
        // Maps DeviceRGB to 3 and DeviceCMYK to 4 so that it can be compared with
        // outputIntentVersion; every other family returns without a finding.
        int components = family.equals("DeviceRGB") ? 3 : family.equals("DeviceCMYK") ? 4 : 0;
        if (components == 0) {
            return;
        }
        boolean intent = OutputIntentChecker.hasPdfaOutputIntent(document);
        // With no PDF/A output intent at all, the finding is reported as fixable. With an intent
        // whose version differs from the component count, for example DeviceRGB (3) against a
        // version of 4, it is reported as an issue that cannot be mended.
        if (!intent || OutputIntentChecker.outputIntentVersion(document) != components) {
            String clause = clause(part, "6.2.3.3 Uncalibrated colour spaces", "6.2.4.3 Device colour spaces");
            String message = "the document uses " + family + " without a matching output intent";
            if (intent) {
                reportIssue(clause, message);
            } else {
                reportFix(clause, message);
            }
        }
    }

    // ── Shared helpers of the checkers ──────────────────────────────

    /** Flate-compresses data. */
    static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        // Sized for half the input, but at least 64 bytes, so that small inputs still get room.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, data.length / 2));
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            // Each deflate call fills at most one 8192-byte buffer, so the loop runs until the
            // deflater reports that all input has been compressed.
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        // end releases the deflater's native memory, which would otherwise be held until the
        // object is garbage-collected.
        deflater.end();
        return out.toByteArray();
    }

    /** A name or string as text, byte for byte; null stays null. */
    static String nameOf(PdfKey name) {
        // ISO-8859-1 maps each byte to exactly one char, so the text keeps the bytes one for one.
        return name == null ? null : new String(name.toBytes(), StandardCharsets.ISO_8859_1);
    }

    /** Same as {@link #nameOf}. */
    static String asString(PdfKey name) {
        return nameOf(name);
    }

    /** Same as {@link #nameOf}. */
    static String toText(PdfKey name) {
        return nameOf(name);
    }

    /** The bytes of the name or string under {@code key}, references resolved; empty when absent. */
    static PdfKey nameEntry(PdfDictionary dict, PdfKey key) {
        PdfObject value = dict != null ? dict.getDirectValue(key) : null;
        // Only names and hex strings count; any other kind of value, or a missing entry, gives
        // PdfKey.EMPTY rather than null.
        return value != null && (value.isName() || value.isHexString()) ? value.getBytes() : PdfKey.EMPTY;
    }

    /** Same as {@link #nameEntry}. */
    static PdfKey lookup(PdfDictionary dict, PdfKey key) {
        return nameEntry(dict, key);
    }

    /** Same as {@link #nameEntry}. */
    static PdfKey nameBytesOf(PdfDictionary dict, PdfKey key) {
        return nameEntry(dict, key);
    }

    /** Same as {@link #nameEntry}. */
    static PdfKey getEntry(PdfDictionary dict, PdfKey key) {
        return nameEntry(dict, key);
    }

    /** Whether {@code text} is a date in the PDF form {@code D:YYYYMMDDHHmmSSOHH'mm'}. */
    static boolean isDate(String text) {
        // matches requires the whole text to fit the pattern, so trailing characters after a valid
        // date make it fail.
        return PDF_DATE.matcher(text).matches();
    }

    /** A dictionary key of ASCII text. */
    public static PdfKey toKey(String key) {
        return PdfKey.of(key);
    }
}
