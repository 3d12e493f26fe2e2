package com.daldevo.it.pdf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks the file-structure clauses on the raw bytes of the document: the file header (6.1.2), the
 * file trailer (6.1.3), the cross-reference table (6.1.4), and the framing of indirect objects and
 * streams (6.1.7, and 6.1.8 or 6.1.9 by part).
 *
 * <p>A cross-reference structure that cannot be read ends the cross-reference and object checks
 * quietly rather than reporting.
 */
final class PdfStructureChecker {

    private final byte[] data;
    private final int part;
    private final ComplianceChecker.ViolationSink reporter;

    private PdfStructureChecker(byte[] data, int part, ComplianceChecker.ViolationSink reporter) {
        this.data = data;
        this.part = part;
        this.reporter = reporter;
    }

    /** Runs every structural check over the file. */
    static void validate(byte[] data, int part, ComplianceChecker.ViolationSink reporter) {
        PdfStructureChecker checker = new PdfStructureChecker(data, part, reporter);
        checker.checkHeader();
        checker.checkTrailer();
        // Only the cross-reference walk is guarded. Header and trailer violations are always
        // reported, while a runtime failure such as an overlong offset in Long.parseLong ends the
        // remaining checks without a report.
        try {
            checker.checkCrossReferences();
        } catch (RuntimeException malformed) {
            // A malformed cross-reference structure ends these checks quietly.
        }
    }

    private String pickByPart(String ed1, String ed2) {
        return part == 1 ? ed1 : ed2;
    }

    // --- 6.1.2 File header -----------------------------------------------------------------

    private void checkHeader() {
        String clause = "6.1.2 File header";
        boolean validVersion = data.length >= 8 && data[0] == '%' && data[1] == 'P' && data[2] == 'D'
                && data[3] == 'F' && data[4] == '-' && isDigit(data[5]) && data[6] == '.' && isDigit(data[7]);
        // In parts above 1 the major digit must be 1 and the minor digit at most 7. For example,
        // "%PDF-1.8" and "%PDF-2.0" are both reported.
        if (!validVersion || (part > 1 && (data[5] != '1' || data[7] > '7'))) {
            reporter.violation(clause, part == 1
                    ? "the file does not begin with %PDF-n.m"
                    : "the file does not begin with %PDF-1.0 to %PDF-1.7");
            return;
        }
        int pos = 8;
        // A file that ends right after the version passes this test.
        if (pos < data.length && data[pos] != '\r' && data[pos] != '\n') {
            reporter.violation(clause, "the header line has more after the version than an end of line");
            return;
        }
        pos = skipEol(pos);
        // The '%' and the four bytes after it must all lie inside the data.
        if (pos + 4 >= data.length || data[pos] != '%') {
            reporter.violation(clause, "the header is not followed by a comment line of binary bytes");
            return;
        }
        for (int i = pos + 1; i <= pos + 4; ++i) {
            // Masking with 0xFF is needed because Java bytes are signed. Without it every byte
            // above 127 would be negative and so always fail this test.
            if ((data[i] & 0xFF) <= 127) {
                reporter.violation(clause, "the comment after the header does not open with four bytes above 127");
                return;
            }
        }
    }

    // --- 6.1.3 File trailer ----------------------------------------------------------------

    private void checkTrailer() {
        byte[] eofMarker = "%%EOF".getBytes(StandardCharsets.ISO_8859_1);
        // indexOfBytes finds the last occurrence, so only the final %%EOF is checked and earlier
        // ones are ignored.
        int index = indexOfBytes(data, eofMarker);
        if (index < 0) {
            reporter.violation("6.1.3 File trailer", "the file has no %%EOF marker");
            return;
        }
        // The clause allows the %%EOF to be followed by one EOL marker and then nothing at all.
        boolean fine = false;
        // The accepted tails are nothing, a lone CR or LF, or CR LF. LF CR, or any further byte,
        // is reported.
        int remaining = data.length - (index + 5);
        if (remaining == 0) {
            fine = true;
        } else if (remaining == 1 && (data[index + 5] == '\n' || data[index + 5] == '\r')) {
            fine = true;
        } else if (remaining == 2 && data[index + 5] == '\r' && data[index + 6] == '\n') {
            fine = true;
        }
        if (!fine) {
            reporter.violation("6.1.3 File trailer", "data follows the last %%EOF marker");
        }
    }

    // --- 6.1.4 Cross reference table -------------------------------------------------------

    private static final Pattern subsectionPattern = Pattern.compile("(\\d+)( +)(\\d+)");
    private static final Pattern startxrefPattern = Pattern.compile("startxref\\s+(\\d+)");
    private static final Pattern prevPattern = Pattern.compile("/Prev\\s+(\\d+)");

    /**
     * Reads the cross-reference tables (following {@code /Prev}) to locate the in-use indirect
     * objects, then checks each. Stops quietly on a structure it cannot read.
     */
    private void checkCrossReferences() {
        // ISO-8859-1 maps each byte to exactly one char, so string indices equal byte offsets. The
        // offsets found in text are used directly on data.
        String text = new String(data, StandardCharsets.ISO_8859_1);
        // 6.1.3: the first-page trailer of a linearized file needs an /ID.
        int head = Math.min(text.length(), 1024);
        if (text.substring(0, head).contains("/Linearized")) {
            int firstTrailer = text.indexOf("trailer");
            int startxrefAfter = firstTrailer < 0 ? -1 : text.indexOf("startxref", firstTrailer);
            if (firstTrailer >= 0 && startxrefAfter > firstTrailer
                    && !text.substring(firstTrailer, startxrefAfter).contains("/ID")) {
                reporter.violation("6.1.3 File trailer",
                        "the first-page trailer of a linearized file has no /ID");
            }
        }
        // Start from the last startxref.
        Matcher matcher = startxrefPattern.matcher(text);
        int lastStartxref = -1;
        // Keeps the start of the last match, then matches again from there to read its offset.
        while (matcher.find()) {
            lastStartxref = matcher.start();
        }
        if (lastStartxref < 0) {
            return;
        }
        matcher = startxrefPattern.matcher(text);
        if (!matcher.find(lastStartxref)) {
            return;
        }
        long offset = Long.parseLong(matcher.group(1));
        List<Long> candidates = new ArrayList<>();
        Set<Long> seenOffsets = new HashSet<>();
        boolean newestSection = true;
        // seenOffsets.add returns false for a repeated offset, so a /Prev chain that loops ends.
        // An offset outside the data also ends the walk.
        while (offset >= 0 && offset < data.length && seenOffsets.add(offset)) {
            int pos = (int) offset;
            // When the offset points at anything other than an "xref" keyword, the checks end
            // quietly and no object is checked.
            if (!text.startsWith("xref", pos)) {
                return;
            }
            int trailerPos = readXrefSection(text, pos, candidates);
            if (trailerPos < 0) {
                return;
            }
            int nextStartxref = text.indexOf("startxref", trailerPos);
            // The trailer text runs to the next startxref, or to at most 4096 chars when there is
            // none.
            String trailer = text.substring(trailerPos,
                    nextStartxref < 0 ? Math.min(text.length(), trailerPos + 4096) : nextStartxref);
            // Only the first section read, the one the last startxref points to, must carry /ID.
            if (newestSection && !trailer.contains("/ID")) {
                reporter.violation("6.1.3 File trailer", "the last trailer has no /ID");
            }
            // A PDF/A-1 file shall not use a cross-reference stream, and a trailer carrying
            // /XRefStm points at one (the file is then a hybrid-reference file).
            if (part == 1 && trailer.contains("/XRefStm")) {
                reporter.violation("6.1.4 Cross reference table",
                        "the trailer points to a cross-reference stream (a hybrid file); "
                                + "PDF/A-1 allows only cross-reference tables");
            }
            newestSection = false;
            Matcher prev = prevPattern.matcher(trailer);
            offset = prev.find() ? Long.parseLong(prev.group(1)) : -1;
        }
        Set<Long> checked = new HashSet<>();
        for (long objectOffset : candidates) {
            // Offset 0 is never an object, and an object listed in several sections is checked
            // only once.
            if (objectOffset <= 0 || objectOffset >= data.length || !checked.add(objectOffset)) {
                continue;
            }
            checkObject((int) objectOffset);
        }
    }

    /**
     * Reads one cross-reference section starting at its keyword, adding the offsets of in-use
     * entries and returning the position of its trailer keyword, or -1 on a structure that cannot
     * be read.
     */
    private int readXrefSection(String text, int start, List<Long> offsets) {
        String clause = "6.1.4 Cross reference table";
        int pos = skipEol(start + 4);
        // Reports when "xref" is not directly followed by CR, LF or CR LF.
        if (pos == start + 4 || pos - (start + 4) > 2 || (pos - (start + 4) == 2
                && (data[start + 4] != '\r' || data[start + 5] != '\n'))) {
            reporter.violation(clause, "the xref keyword is not followed by a single end-of-line marker");
        }
        while (pos < data.length) {
            // Spaces and end-of-line bytes between subsections and before "trailer" are skipped.
            while (pos < data.length && (data[pos] == ' ' || data[pos] == '\r' || data[pos] == '\n')) {
                pos++;
            }
            if (text.startsWith("trailer", pos)) {
                return pos;
            }
            int lineStart = pos;
            while (pos < data.length && data[pos] != '\r' && data[pos] != '\n') {
                pos++;
            }
            String header = text.substring(lineStart, pos).stripTrailing();
            Matcher sub = subsectionPattern.matcher(header);
            // Any line that is not "first count" makes the section unreadable; the caller then
            // stops quietly.
            if (!sub.matches()) {
                return -1;
            }
            if (sub.group(2).length() != 1) {
                reporter.violation(clause, "a cross-reference subsection header separates its numbers by more than one space");
            }
            // Long.parseLong can throw on an overlong count; validate swallows that.
            int count = Integer.parseInt(sub.group(3));
            pos = skipEol(pos);
            // Each entry is 20 bytes: a 10-digit offset, a space, a 5-digit generation, a space,
            // the type and a two-byte EOL. In "0000000017 00000 n" the type 'n' sits at index 17.
            // Only 18 bytes are needed, so a final entry without its full EOL is still read.
            for (int i = 0; i < count && pos + 18 <= data.length; ++i) {
                String entry = text.substring(pos, pos + 18);
                // Free ('f') entries are not collected.
                if (entry.charAt(17) == 'n') {
                    try {
                        offsets.add(Long.parseLong(entry.substring(0, 10).trim()));
                    } catch (NumberFormatException malformed) {
                        return -1;
                    }
                }
                pos += 20;
            }
        }
        return -1;
    }

    // --- 6.1.8 Indirect objects (body) -----------------------------------------------------

    private static final Pattern objectHeaderPattern = Pattern.compile("(\\d+)(\\s+)(\\d+)(\\s+)obj");

    /**
     * Checks the separation of the object header and end keywords and the stream framing of one
     * indirect object starting at its object number.
     */
    private void checkObject(int offset) {
        String clause = pickByPart("6.1.8 Indirect objects", "6.1.9 Indirect objects");
        // The header is matched only against the first 64 bytes at the offset. An offset that does
        // not start "N G obj" is skipped silently.
        String head = new String(data, offset, Math.min(data.length - offset, 64), StandardCharsets.ISO_8859_1);
        Matcher header = objectHeaderPattern.matcher(head);
        if (!header.lookingAt()) {
            return;
        }
        if (!" ".equals(header.group(2)) || !" ".equals(header.group(4))) {
            reporter.violation(clause, "an object header does not separate its numbers and obj by single spaces");
        }
        // offset > 0 keeps the look-behind inside the array.
        if (offset > 0 && data[offset - 1] != '\r' && data[offset - 1] != '\n') {
            reporter.violation(clause, "an object number is not preceded by an end-of-line marker");
        }
        int bodyStart = offset + header.end();
        if (bodyStart < data.length && data[bodyStart] != '\r' && data[bodyStart] != '\n') {
            reporter.violation(clause, "the obj keyword is not followed by an end-of-line marker");
        }
        // A one-element array serves as an out parameter for the position of the stream keyword.
        int[] streamKeyword = {-1};
        int endobjStart = findObjectEnd(bodyStart, streamKeyword);
        if (endobjStart < 0) {
            return;
        }
        if (streamKeyword[0] >= 0) {
            checkStream(streamKeyword[0], endobjStart, bodyStart);
        }
        if (data[endobjStart - 1] != '\r' && data[endobjStart - 1] != '\n') {
            reporter.violation(clause, "an endobj keyword is not preceded by an end-of-line marker");
        }
        int afterEnd = endobjStart + "endobj".length();
        if (afterEnd < data.length && data[afterEnd] != '\r' && data[afterEnd] != '\n') {
            reporter.violation(clause, "an endobj keyword is not followed by an end-of-line marker");
        }
    }

    /**
     * Finds the {@code endobj} keyword of the object body starting at the given position, stepping
     * over strings, comments and names so their content is not mistaken for the keyword. Records the
     * position of a {@code stream} keyword introducing the object's stream data: only a keyword
     * that directly follows a closing dictionary counts. Returns -1 when the keyword is missing.
     */
    private int findObjectEnd(int bodyStart, int[] streamKeyword) {
        int pos = bodyStart;
        while (pos < data.length) {
            byte b = data[pos];
            if (b == '(') {
                pos = skipLiteralString(pos);
            } else if (b == '<' && pos + 1 < data.length && data[pos + 1] == '<') {
                pos += 2;
            } else if (b == '<') {
                while (pos < data.length && data[pos] != '>') {
                    pos++;
                }
                pos++;
            } else if (b == '%') {
                while (pos < data.length && data[pos] != '\r' && data[pos] != '\n') {
                    pos++;
                }
            } else if (b == '/') {
                // Names are skipped whole, so "/endobj" or "/stream" is never taken for a keyword.
                pos++;
                while (pos < data.length && isRegularByte(data[pos])) {
                    pos++;
                }
            } else if (isRegularByte(b)) {
                int begin = pos;
                while (pos < data.length && isRegularByte(data[pos])) {
                    pos++;
                }
                String word = new String(data, begin, pos - begin, StandardCharsets.ISO_8859_1);
                if ("endobj".equals(word)) {
                    return begin;
                }
                if ("stream".equals(word) && streamKeyword[0] < 0 && isAfterDictionary(begin, bodyStart)) {
                    streamKeyword[0] = begin;
                    // Step over the stream data so that its bytes are not read as keywords.
                    int end = findStreamEnd(begin, bodyStart);
                    if (end < 0) {
                        return -1;
                    }
                    pos = end;
                }
            } else {
                pos++;
            }
        }
        return -1;
    }

    /** Whether a {@code stream} keyword at the given position directly follows the closing of a
     *  dictionary in the body. */
    private boolean isAfterDictionary(int keywordStart, int bodyStart) {
        int pos = keywordStart - 1;
        while (pos > bodyStart && (data[pos] == ' ' || data[pos] == '\r' || data[pos] == '\n'
                || data[pos] == '\t')) {
            pos--;
        }
        // pos > bodyStart keeps pos - 1 inside the body.
        return pos > bodyStart && data[pos] == '>' && data[pos - 1] == '>';
    }

    /**
     * Finds the position right after the {@code endstream} keyword that ends the stream introduced
     * by the {@code stream} keyword at the given position, or -1 when there is none. Uses the
     * body's direct {@code /Length} when it is safe to do so, falling back to scanning.
     */
    private int findStreamEnd(int keywordStart, int bodyStart) {
        int pos = keywordStart + "stream".length();
        // This assumes a CR is followed by LF; any other single byte counts as a one-byte EOL.
        int dataStart = (pos < data.length && data[pos] == '\r') ? pos + 2 : pos + 1;
        String dict = new String(data, bodyStart, keywordStart - bodyStart, StandardCharsets.ISO_8859_1);
        Matcher length = lengthPattern.matcher(dict);
        int dataEnd = dataStart;
        // A null group 2 means a direct length rather than an "N G R" reference.
        if (length.find() && length.group(2) == null) {
            long len = Long.parseLong(length.group(1));
            if (len >= 0 && dataStart + len <= data.length) {
                dataEnd = (int) (dataStart + len);
            }
        }
        // The search for endstream starts at the declared end of the data. When none is found
        // there, it searches again from the data start.
        int end = indexOfString(data, "endstream", dataEnd);
        if (end < 0 && dataEnd > dataStart) {
            end = indexOfString(data, "endstream", dataStart);
        }
        return end < 0 ? -1 : end + "endstream".length();
    }

    /** Skips a literal string opening at the given parenthesis, handling nesting and escapes. */
    private int skipLiteralString(int open) {
        // depth starts at 0 and the opening parenthesis is counted on the first pass. A backslash
        // skips the next byte, so "\)" never closes the string. An unterminated string runs to the
        // end of the data.
        int depth = 0;
        int pos = open;
        while (pos < data.length) {
            byte b = data[pos];
            if (b == '\\') {
                pos += 2;
                continue;
            }
            if (b == '(') {
                depth++;
            } else if (b == ')') {
                depth--;
                if (depth == 0) {
                    return pos + 1;
                }
            }
            pos++;
        }
        return pos;
    }

    /** A byte that may be part of a keyword or number, as opposed to a delimiter or whitespace. */
    private static boolean isRegularByte(byte b) {
        // These bytes are NUL, tab, LF, form feed, CR and space, followed by the delimiter
        // characters.
        switch (b) {
        case 0:
        case 9:
        case 10:
        case 12:
        case 13:
        case 32:
        case '%':
        case '(':
        case ')':
        case '[':
        case ']':
        case '{':
        case '}':
        case '/':
        case '<':
        case '>':
            return false;
        default:
            return true;
        }
    }

    // --- 6.1.7 Stream objects --------------------------------------------------------------

    private static final Pattern lengthPattern = Pattern.compile("/Length\\s+(\\d+)(\\s+(\\d+)\\s+R)?");

    /**
     * Checks the framing of the stream introduced by the {@code stream} keyword: the single-EOL
     * rules around both keywords and the byte count against the {@code /Length} of the body's
     * leading dictionary (taken directly when it is a plain number).
     */
    private void checkStream(int keywordStart, int bodySearchEnd, int bodyStart) {
        String clause = pickByPart("6.1.7 Stream objects", "6.1.7.1 General");
        int pos = keywordStart + "stream".length();
        if (pos < data.length && data[pos] == '\r' && (pos + 1 >= data.length || data[pos + 1] != '\n')) {
            reporter.violation(clause, "the stream keyword is followed by a carriage return alone");
        } else if (pos < data.length && data[pos] != '\r' && data[pos] != '\n') {
            reporter.violation(clause, "the stream keyword is not followed by an end-of-line marker");
        }
        int dataStart = (pos < data.length && data[pos] == '\r') ? pos + 2 : pos + 1;
        // Takes the last endstream before endobj, so an "endstream" inside the stream data does
        // not end it early.
        int endstream = lastIndexOfBytes(data, "endstream".getBytes(StandardCharsets.ISO_8859_1), bodySearchEnd);
        if (endstream < dataStart) {
            return;
        }
        if (data[endstream - 1] != '\r' && data[endstream - 1] != '\n') {
            reporter.violation(clause, "an endstream keyword is not preceded by an end-of-line marker");
            return;
        }
        String dict = new String(data, bodyStart, keywordStart - bodyStart, StandardCharsets.ISO_8859_1);
        Matcher length = lengthPattern.matcher(dict);
        if (!length.find() || length.group(2) != null) {
            return; // an indirect length cannot be checked directly
        }
        long extents = Long.parseLong(length.group(1));
        // /Length may fall short of endstream only by whitespace. For example, with dataStart 100,
        // Length 50 and endstream at 152 where bytes 150-151 are CR LF, the stream matches. A
        // non-whitespace byte at 150, or endstream at 149, is reported.
        boolean matches = dataStart + extents <= endstream;
        for (long p = dataStart + extents; matches && p < endstream; ++p) {
            byte ch = data[(int) p];
            if (ch != '\r' && ch != '\n' && ch != ' ' && ch != '\t') {
                matches = false;
            }
        }
        if (!matches) {
            reporter.violation(clause, "a stream's /Length does not match the bytes between its keywords");
        }
    }

    // --- helpers ---------------------------------------------------------------------------

    private int skipEol(int pos) {
        // Consumes at most one end-of-line marker: CR, LF or CR LF.
        if (pos < data.length && data[pos] == '\r') {
            pos++;
        }
        if (pos < data.length && data[pos] == '\n') {
            pos++;
        }
        return pos;
    }

    private static boolean isDigit(byte b) {
        return b >= '0' && b <= '9';
    }

    private static int indexOfString(byte[] data, String text, int start) {
        outer:
        for (int i = Math.max(0, start); i <= data.length - text.length(); ++i) {
            for (int j = 0; j < text.length(); ++j) {
                if (data[i + j] != text.charAt(j)) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Index of the last occurrence of {@code needle} in {@code haystack}, or -1. */
    static int indexOfBytes(byte[] haystack, byte[] needle) {
        return lastIndexOfBytes(haystack, needle, haystack.length);
    }

    /**
     * Index of the last occurrence of {@code needle} in {@code haystack} starting before the given
     * position, or -1.
     */
    static int lastIndexOfBytes(byte[] haystack, byte[] needle, int from) {
        // from is exclusive and is clamped so the whole needle fits. An empty haystack, or a
        // needle longer than it, returns -1.
        for (int i = Math.min(haystack.length - needle.length, from - 1); i >= 0; --i) {
            boolean hit = true;
            for (int j = 0; j < needle.length; ++j) {
                if (haystack[i + j] != needle[j]) {
                    hit = false;
                    break;
                }
            }
            if (hit) {
                return i;
            }
        }
        return -1;
    }
}
