package com.daldevo.it.pdf;

import java.nio.charset.StandardCharsets;

/** PDF/A output intent checks and ICC profile validation. */
final class OutputIntentChecker {

    /**
     * The {@code /N} of the first GTS_PDFA1 output intent's
     * {@code /DestOutputProfile} stream; 0 when that intent has no profile,
     * 3 when no GTS_PDFA1 intent exists.
     */
    static int outputIntentVersion(CoreDocument doc) {
        PdfDictionary root = doc.getRootDictionary();
        PdfArray array = root == null ? null : root.getArray(PdfKey.of("OutputIntents"));
        // A missing catalog or /OutputIntents array also gives 3, the same as having no GTS_PDFA1
        // intent.
        if (array == null) {
            return 3;
        }
        for (int idx = 0; idx < array.size(); idx++) {
            PdfDictionary intent = array.getDictionary(idx);
            // Only the first GTS_PDFA1 intent is consulted; later ones are ignored.
            if (intent != null
                    && "GTS_PDFA1".equals(ObjectRuleChecker.asString(ObjectRuleChecker.lookup(intent, PdfKey.of("S"))))) {
                PdfStream icc = intent.getIndirect(PdfKey.of("DestOutputProfile"));
                // A profile without /N also yields 0.
                return icc == null ? 0 : icc.getDictionary().getIntOr(PdfKey.of("N"), 0);
            }
        }
        return 3;
    }

    /**
     * Describes what is wrong with the ICC profile in {@code stream} for
     * PDF/A part {@code n}, or returns {@code null} when nothing is.
     */
    static String iccProfileProblem(PdfStream stream, int n) {
        byte[] profile;
        try {
            StreamDecoder decoder = new StreamDecoder(stream);
            decoder.decode();
            profile = decoder.output().toArray();
        } catch (RuntimeException e) {
            return "its ICC profile cannot be read";
        }
        // A profile header is 128 bytes plus the tag count, with the 'acsp' signature at 36.
        if (profile.length < 132
                || profile[36] != 'a'
                || profile[37] != 'c'
                || profile[38] != 's'
                || profile[39] != 'p') {
            return "its ICC profile is not a valid profile";
        }
        // ISO-8859-1 maps each byte to one char, so the 4-byte colour-space field at offset 16
        // becomes a 4-char string for the cases below.
        String signature = new String(profile, 16, 4, StandardCharsets.ISO_8859_1);
        int expected;
        switch (signature) {
            case "GRAY" -> {
                expected = 1;
            }
            case "RGB ", "Lab ", "XYZ ", "Luv ", "YCbr", "Yxy ", "HSV ", "HLS " -> {
                expected = 3;
            }
            case "CMYK", "CMY " -> {
                // CMY has three components, CMYK four.
                expected = signature.equals("CMY ") ? 3 : 4;
            }
            default -> {
                // "nCLR" spaces carry their component count as one hex digit.
                expected = signature.length() == 4 && signature.endsWith("CLR")
                        ? Character.digit(signature.charAt(0), 16)
                        : -1;
            }
        }
        int dictionaryN = stream.getDictionary().getIntOr(PdfKey.of("N"), 0);
        // Components are checked only for part 1. An expected value of -1 skips the check, as for
        // an unknown space or a non-hex digit before CLR: "FCLR" expects 15, "XCLR" is skipped.
        if (n == 1 && expected > 0 && dictionaryN != expected) {
            return "its /N is " + dictionaryN + " but its ICC profile has " + expected + " components";
        }
        // Byte 8 is the profile's major version. Version 4 is refused for part 1 but accepted for
        // later parts.
        int version = profile[8] & 0xFF;
        if (n == 1 ? version >= 4 : version > 4) {
            return "its ICC profile is version " + version + ", which PDF/A-" + n + " does not accept";
        }
        return null;
    }

    /** Whether any output intent has the subtype GTS_PDFA1. */
    static boolean hasPdfaOutputIntent(CoreDocument doc) {
        PdfDictionary root = doc.getRootDictionary();
        PdfArray array = root == null ? null : root.getArray(PdfKey.of("OutputIntents"));
        if (array == null) {
            return false;
        }
        for (int idx = 0; idx < array.size(); idx++) {
            PdfDictionary intent = array.getDictionary(idx);
            if (intent != null
                    && "GTS_PDFA1".equals(ObjectRuleChecker.asString(ObjectRuleChecker.lookup(intent, PdfKey.of("S"))))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the output intents are consistent for PDF/A part {@code n}: every
     * GTS_PDFA1 intent must carry the same profile, and every profile present
     * must be a valid device profile.
     */
    static boolean outputIntentsValid(CoreDocument doc, int n) {
        PdfDictionary root = doc.getRootDictionary();
        PdfArray array = root == null ? null : root.getArray(PdfKey.of("OutputIntents"));
        if (array == null) {
            return true;
        }
        PdfStream pdfa = null;
        for (int idx = 0; idx < array.size(); idx++) {
            PdfDictionary intent = array.getDictionary(idx);
            if (intent == null) {
                continue;
            }
            PdfStream profile = intent.getIndirect(
                    PdfKey.of("DestOutputProfile"));
            if ("GTS_PDFA1".equals(ObjectRuleChecker.asString(ObjectRuleChecker.lookup(intent, PdfKey.of("S"))))) {
                // A GTS_PDFA1 intent without a profile fails the whole check.
                if (profile == null) {
                    return false;
                }
                // Profiles are compared by reference, not content, so two distinct streams with
                // identical bytes still fail.
                if (pdfa != null && pdfa != profile) {
                    return false;
                }
                pdfa = profile;
            } else if (profile != null && !isValidIccProfile(profile, n)) {
                return false;
            }
        }
        return pdfa == null || isValidIccProfile(pdfa, n);
    }

    /**
     * Only a readable printer or monitor profile in RGB, CMYK or Gray whose
     * component count matches {@code /N} is accepted.
     */
    private static boolean isValidIccProfile(PdfStream profile, int n) {
        byte[] bytes;
        try {
            StreamDecoder decoder = new StreamDecoder(profile);
            decoder.decode();
            bytes = decoder.output().toArray();
        } catch (RuntimeException e) {
            return false;
        }
        // The header must be complete before offsets 8, 12 and 16 are read.
        if (bytes.length < 132) {
            return false;
        }
        // Offset 12 holds the device class; only the printer and monitor classes pass below.
        String klass = new String(bytes, 12, 4, StandardCharsets.ISO_8859_1);
        String space = new String(bytes, 16, 4, StandardCharsets.ISO_8859_1);
        // A missing /N reads as 0, which never matches a channel count.
        int dictionaryN = profile.getDictionary().getIntOr(PdfKey.of("N"), 0);
        int channels;
        // This is narrower than iccProfileProblem: Lab, CMY and nCLR spaces are all rejected here.
        switch (space) {
            case "RGB " -> {
                channels = 3;
            }
            case "CMYK" -> {
                channels = 4;
            }
            case "GRAY" -> {
                channels = 1;
            }
            default -> {
                channels = -1;
            }
        }
        if (!klass.equals("prtr") && !klass.equals("mntr")) {
            return false;
        }
        if (channels < 0 || dictionaryN != channels) {
            return false;
        }
        // PDF/A-1 requires a major version below 4; later parts accept up to 4.
        int version = bytes[8] & 0xFF;
        return n == 1 ? version < 4 : version <= 4;
    }
}
