package com.daldevo.it.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import xss.it.imgcodecs.icc.ColorProfile;

/**
 * PDF/X-1a:2001 checks: the document identification entries, encryption, the trailer
 * {@code /ID}, and the {@code GTS_PDFX} output intent with its destination profile.
 */
public final class PdfXChecker {

    /** The {@code /Info} key {@code GTS_PDFXVersion}. */
    private static final PdfKey pdfxVersionKey = PdfKey.of("GTS_PDFXVersion");
    /** The {@code /Info} key {@code GTS_PDFXConformance}. */
    private static final PdfKey pdfxConformanceKey = PdfKey.of("GTS_PDFXConformance");
    /** The {@code /Info} key {@code Trapped}. */
    private static final PdfKey trappedKey = PdfKey.of("Trapped");
    /** The catalog key {@code OutputIntents}. */
    private static final PdfKey outputIntentsKey = PdfKey.of("OutputIntents");

    private PdfXChecker() {
    }

    /**
     * Loads the bundled CMYK output profile ({@code GRACoL2006_Coated1v2.icc}).
     *
     * @return the profile's bytes
     */
    public static byte[] loadCmykProfile() {
        // The name resolves relative to this class's package.
        try (InputStream stream = PdfXChecker.class.getResourceAsStream("GRACoL2006_Coated1v2.icc")) {
            if (stream == null) {
                throw new IllegalStateException("the bundled CMYK profile is missing from the build");
            }
            return stream.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Decides whether {@code profile} can serve a PDF/X-1a:2001 output intent: an ICC version 2
     * CMYK output profile carrying {@code A2B1} whose tables this library can convert colour through.
     *
     * @param profile a whole ICC profile, or {@code null}
     * @return a reason when the profile cannot serve, {@code null} when it can
     */
    public static String validateProfile(byte[] profile) {
        // The ICC header is 128 bytes and the tag count follows it, so anything under 132 bytes
        // has no tag table; bytes 36 to 39 must hold the profile signature "acsp".
        if (profile == null || profile.length < 132
            || profile[36] != 'a' || profile[37] != 'c' || profile[38] != 's' || profile[39] != 'p') {
            return "it is not an ICC profile";
        }
        // byte 8 is the major version
        int major = profile[8] & 0xff;
        if (major != 2) {
            return "it is ICC version " + major + "; PDF/X-1a:2001 is PDF 1.3, which takes version 2 profiles";
        }
        // Header offset 12 holds the device class and offset 16 the colour space, each four ASCII
        // bytes.
        if (!"prtr".equals(new String(profile, 12, 4, StandardCharsets.ISO_8859_1))) {
            return "it is not an output (printer) profile";
        }
        if (!"CMYK".equals(new String(profile, 16, 4, StandardCharsets.ISO_8859_1))) {
            return "it does not describe CMYK; PDF/X-1a is restricted to CMYK printing conditions";
        }
        if (!hasTag(profile, "A2B1")) {
            return "it has no A2B1 tag, which a PDF/X output intent's profile must carry";
        }
        // Full parsing runs last, so cheaper header checks give a more specific reason first.
        Optional<ColorProfile> parsed = ColorProfile.parse(profile);
        if (parsed.isEmpty() || !parsed.get().convertsFromXyz()) {
            return "its tables are in a form this library cannot convert colour through";
        }
        return null;
    }

    /** Whether the profile's tag table carries {@code tag}. */
    private static boolean hasTag(byte[] profile, String tag) {
        int count = readBigEndianInt(profile, 128);
        byte[] wanted = tag.getBytes(StandardCharsets.ISO_8859_1);
        // Each tag entry is 12 bytes (signature, offset, size) starting at 132; the length bound
        // stops at a truncated table whatever the stored count says, and a negative count means no
        // entries are read.
        for (int i = 0; i < count && 132 + i * 12 + 12 <= profile.length; i++) {
            int entry = 132 + i * 12;
            if (profile[entry] == wanted[0] && profile[entry + 1] == wanted[1] && profile[entry + 2] == wanted[2] && profile[entry + 3] == wanted[3]) {
                return true;
            }
        }
        return false;
    }

    /** A four-byte big-endian integer at {@code offset}. */
    private static int readBigEndianInt(byte[] profile, int offset) {
        // Masking with 0xff stops sign extension of bytes above 0x7f; for example bytes 00 00 00
        // 0A give 10.
        return (profile[offset] & 0xff) << 24 | (profile[offset + 1] & 0xff) << 16
            | (profile[offset + 2] & 0xff) << 8 | (profile[offset + 3] & 0xff);
    }

    /**
     * The PDF/X-1a document checks.
     *
     * @param document the parsed document
     * @return the failures, each a pair of what was checked and why it fails; empty when satisfied
     */
    public static List<String[]> checkDocument(CoreDocument document) {
        List<String[]> violations = new ArrayList<>();
        PdfDictionary info = document.getInfoDict();
        // Only an exact, direct, non-empty string matches; an indirect reference fails.
        if (!"PDF/X-1:2001".equals(getStringValue(info, pdfxVersionKey))) {
            violations.add(new String[]{"Identification", "/Info has no GTS_PDFXVersion (PDF/X-1:2001)"});
        }
        if (!"PDF/X-1a:2001".equals(getStringValue(info, pdfxConformanceKey))) {
            violations.add(new String[]{"Identification", "/Info has no GTS_PDFXConformance (PDF/X-1a:2001)"});
        }
        // /Trapped must be the name /True or /False
        String trapped = info == null ? null
            : info.getDirectValue(trappedKey) instanceof PdfName name ? ObjectRuleChecker.toText(name.getBytes()) : null;
        if (!"True".equals(trapped) && !"False".equals(trapped)) {
            violations.add(new String[]{"Identification", "/Info /Trapped is not the name /True or /False"});
        }
        if (getStringValue(info, PdfKey.of("Title")) == null) {
            violations.add(new String[]{"Identification", "/Info has no Title"});
        }
        // Each missing or non-date key adds its own violation.
        for (String key : new String[]{"CreationDate", "ModDate"}) {
            if (!hasDateValue(info, PdfKey.of(key))) {
                violations.add(new String[]{"Identification", "/Info has no " + key + " that is a date"});
            }
        }
        if (document.getDecryptor() != null) {
            violations.add(new String[]{"Security", "the document is encrypted"});
        }
        PdfDictionary trailerDict = document.getTrailerDict();
        if (trailerDict == null || trailerDict.getArray(PdfKey.of("ID")) == null) {
            violations.add(new String[]{"File identification", "the trailer has no /ID"});
        }
        violations.addAll(checkOutputIntents(document));
        return violations;
    }

    /**
     * The {@code /OutputIntents} checks: exactly one {@code GTS_PDFX} intent, a condition
     * identifier, and a destination profile that can serve (or a registered printing condition).
     *
     * @param document the parsed document
     * @return the failures, each a pair of what was checked and why it fails; empty when satisfied
     */
    private static List<String[]> checkOutputIntents(CoreDocument document) {
        List<String[]> violations = new ArrayList<>();
        PdfDictionary catalog = document.getRootDictionary();
        PdfArray intents = catalog == null ? null : catalog.getArray(outputIntentsKey);
        PdfDictionary pdfxIntent = null;
        int pdfxCount = 0;
        // A missing catalog or OutputIntents array leaves the loop unrun; with several GTS_PDFX
        // intents the last is checked and the count records the duplicates.
        for (int i = 0; intents != null && i < intents.size(); i++) {
            PdfDictionary intent = intents.getDictionary(i);
            if (intent != null && "GTS_PDFX".equals(ObjectRuleChecker.toText(ObjectRuleChecker.getEntry(intent, PdfKey.of("S"))))) {
                pdfxIntent = intent;
                pdfxCount++;
            }
        }
        if (pdfxIntent == null) {
            violations.add(new String[]{"Output intent", "there is no GTS_PDFX output intent"});
            // Without an intent the remaining checks have nothing to inspect, so they are skipped.
            return violations;
        }
        if (pdfxCount > 1) {
            violations.add(new String[]{"Output intent", "there is more than one GTS_PDFX output intent"});
        }
        // The identifier must be a direct PdfHexString; an indirect reference fails here.
        if (!(pdfxIntent.getDirectValue(PdfKey.of("OutputConditionIdentifier")) instanceof PdfHexString)) {
            violations.add(new String[]{"Output intent", "the output intent has no OutputConditionIdentifier"});
        }
        PdfStream destination = pdfxIntent.getIndirect(PdfKey.of("DestOutputProfile"));
        if (destination == null) {
            // without a profile, the intent must name a registered printing condition
            String registry = getStringValue(pdfxIntent, PdfKey.of("RegistryName"));
            // Any RegistryName containing the substring "color.org" is accepted.
            if (registry == null || !registry.contains("color.org")) {
                violations.add(new String[]{"Output intent", "the output intent has no DestOutputProfile and names no registered printing condition"});
            }
            return violations;
        }
        // a profile stream that cannot be decoded is reported as not an ICC profile
        byte[] destinationData;
        // Any RuntimeException while decoding becomes a null profile, which validateProfile
        // reports as not an ICC profile.
        try {
            StreamDecoder decoder = new StreamDecoder(destination);
            decoder.decode();
            destinationData = decoder.decodedArray();
        } catch (RuntimeException e) {
            destinationData = null;
        }
        String reason = validateProfile(destinationData);
        // This test depends on the wording of the table-form reason in validateProfile: a profile
        // that fails only there is not reported, so a rewording there changes this check.
        if (reason != null && !reason.startsWith("its tables")) {
            violations.add(new String[]{"Output intent", "the output profile cannot serve: " + reason});
        }
        return violations;
    }

    /** Whether the property is a string holding a date. */
    private static boolean hasDateValue(PdfDictionary dict, PdfKey key) {
        String value = getStringValue(dict, key);
        return value != null && ObjectRuleChecker.isDate(value);
    }

    /** A property read as a string: non-empty text of a direct {@link PdfHexString}, else {@code null}. */
    private static String getStringValue(PdfDictionary dict, PdfKey key) {
        if (dict == null || !(dict.getDirectValue(key) instanceof PdfHexString)) {
            return null;
        }
        // An empty string is treated like an absent entry.
        String value = dict.getString(key).toString();
        return value.isEmpty() ? null : value;
    }
}
