package com.daldevo.it.pdf;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import xss.it.imgcodecs.filter.Brotli;
import xss.it.imgcodecs.filter.FilterResult;
import xss.it.imgcodecs.filter.Flate;
import xss.it.imgcodecs.filter.Lzw;
import xss.it.imgcodecs.filter.Predictor;

/**
 * Stream filter pipelines and the text encodings of PDF strings.
 *
 * <p>Decoding: {@link #steps} reads a stream dictionary's /Filter and /DecodeParms into
 * {@link FilterStep}s, and {@link #runFilters} / {@link #apply} run them in order. The general
 * filters (Flate, LZW, ASCIIHex, ASCII85, RunLength, Brotli) are applied here; an image filter
 * (DCT, JPX, JBIG2, CCITT fax or any unknown name) ends the run and is reported with its
 * parameters, so the image decoder applies it. In image access mode a final Flate or
 * RunLength step is left pending the same way. Crypt steps are skipped: decryption happens
 * when the object is loaded.</p>
 *
 * <p>Text: PDF text strings are PDFDocEncoding or UTF-16BE with a byte order mark.</p>
 */
public final class FilterChain {
    private FilterChain() {
    }

    private static final PdfKey FILTER_KEY = PdfKey.of("Filter");
    private static final PdfKey DECODE_PARMS_KEY = PdfKey.of("DecodeParms");
    private static final PdfKey PREDICTOR_KEY = PdfKey.of("Predictor");
    private static final PdfKey COLORS_KEY = PdfKey.of("Colors");
    private static final PdfKey BPC_KEY = PdfKey.of("BitsPerComponent");
    private static final PdfKey COLUMNS_KEY = PdfKey.of("Columns");
    private static final PdfKey EARLY_CHANGE_KEY = PdfKey.of("EarlyChange");

    private static final PdfKey FLATE = PdfKey.of("FlateDecode");
    private static final PdfKey FLATE_SHORT = PdfKey.of("Fl");
    private static final PdfKey LZW = PdfKey.of("LZWDecode");
    private static final PdfKey LZW_SHORT = PdfKey.of("LZW");
    private static final PdfKey ASCII_HEX = PdfKey.of("ASCIIHexDecode");
    private static final PdfKey ASCII_HEX_SHORT = PdfKey.of("AHx");
    private static final PdfKey ASCII_85 = PdfKey.of("ASCII85Decode");
    private static final PdfKey ASCII_85_SHORT = PdfKey.of("A85");
    private static final PdfKey RUN_LENGTH = PdfKey.of("RunLengthDecode");
    private static final PdfKey RUN_LENGTH_SHORT = PdfKey.of("RL");
    private static final PdfKey BROTLI = PdfKey.of("BrotliDecode");
    private static final PdfKey CRYPT = PdfKey.of("Crypt");
    private static final PdfKey DCT = PdfKey.of("DCTDecode");
    private static final PdfKey DCT_SHORT = PdfKey.of("DCT");
    private static final PdfKey CCITT = PdfKey.of("CCITTFaxDecode");
    private static final PdfKey CCITT_SHORT = PdfKey.of("CCF");

    /** One filter of a pipeline: its name and its /DecodeParms dictionary (or null). */
    public record FilterStep(PdfKey name, PdfDictionary params) {
    }

    /**
     * Result of {@link #runFilters}: the decoded bytes, and the image filter that ended the run
     * with its parameters (empty key and null when every filter was applied).
     */
    public static final class Result {
        public final byte[] data;
        public final PdfKey filterKey;
        public final PdfDictionary params;

        Result(byte[] data, PdfKey filterKey, PdfDictionary params) {
            this.data = data;
            this.filterKey = filterKey;
            this.params = params;
        }
    }

    /**
     * Result of {@link #apply}: the decoded bytes, and the name of the filter that was not
     * applied (null when every filter was applied).
     */
    public static final class Output {
        public final byte[] output;
        public final PdfKey unsupported;

        Output(byte[] output, PdfKey unsupported) {
            this.output = output;
            this.unsupported = unsupported;
        }
    }

    // ── pipelines ───────────────────────────────────────────────────

    /**
     * The filters of {@code dict} in order, with their parameters. No /Filter gives an empty
     * list; a /Filter that is not a name or an array of names gives null.
     */
    public static List<FilterStep> steps(PdfDictionary dict) {
        List<FilterStep> out = new ArrayList<>();
        PdfObject filter = dict.getDirectValue(FILTER_KEY);
        if (filter == null) {
            return out;
        }
        PdfObject parms = dict.getDirectValue(DECODE_PARMS_KEY);
        PdfArray filters = filter.asArray();
        if (filters == null) {
            if (!filter.isName()) {
                return null;
            }
            out.add(new FilterStep(filter.getBytes(), parms != null ? parms.getDictionary() : null));
            return out;
        }
        PdfArray parmsArray = parms != null ? parms.asArray() : null;
        for (int i = 0; i < filters.size(); i++) {
            PdfObject name = filters.getObject(i);
            if (name == null || !name.isName()) {
                return null;
            }
            PdfDictionary p = parmsArray != null ? parmsArray.getDictionary(i) : null;
            out.add(new FilterStep(name.getBytes(), p));
        }
        return out;
    }

    /** Same as {@link #steps}. */
    public static List<FilterStep> parse(PdfDictionary dict) {
        return steps(dict);
    }

    /**
     * Runs {@code filters} over {@code input}. {@code estimatedSize} is a hint for the output
     * size; with {@code imageAccess} set, a final Flate or RunLength step is left for the image
     * decoder. Returns null when a filter fails.
     */
    public static Result runFilters(ByteSpan input, int estimatedSize, boolean imageAccess,
            List<FilterStep> filters) {
        byte[] current = input.toArray();
        for (int i = 0; i < filters.size(); i++) {
            FilterStep step = filters.get(i);
            PdfKey name = step.name();
            PdfDictionary params = step.params();
            boolean last = i == filters.size() - 1;
            if (name.equals(CRYPT)) {
                continue;
            }
            byte[] next;
            if (name.equals(FLATE) || name.equals(FLATE_SHORT)) {
                if (imageAccess && last) {
                    return new Result(current, FLATE, params);
                }
                next = succeeded(Flate.decode(current, 0, current.length, predictor(params), estimatedSize));
            } else if (name.equals(LZW) || name.equals(LZW_SHORT)) {
                boolean earlyChange = params == null || params.getIntOr(EARLY_CHANGE_KEY, 1) != 0;
                next = succeeded(Lzw.decode(current, 0, current.length, earlyChange, predictor(params),
                        estimatedSize));
            } else if (name.equals(ASCII_HEX) || name.equals(ASCII_HEX_SHORT)) {
                // Hex digit pairs up to '>', other bytes skipped and an odd last digit padded: the
                // body of a hex string, which the object reader decodes.
                next = new ObjectStreamReader(ReadOnlySpanStream.of(current)).readHexString();
            } else if (name.equals(ASCII_85) || name.equals(ASCII_85_SHORT)) {
                next = decodeAscii85(current);
            } else if (name.equals(RUN_LENGTH) || name.equals(RUN_LENGTH_SHORT)) {
                if (imageAccess && last) {
                    return new Result(current, RUN_LENGTH, params);
                }
                next = decodeRunLength(current);
            } else if (name.equals(BROTLI)) {
                next = succeeded(Brotli.decode(current, 0, current.length, estimatedSize));
            } else {
                // An image filter (or an unknown one) is left to the image decoder, under its
                // full name.
                PdfKey full = name.equals(DCT_SHORT) ? DCT : name.equals(CCITT_SHORT) ? CCITT : name;
                return new Result(current, full, params);
            }
            if (next == null) {
                return null;
            }
            current = next;
        }
        return new Result(current, PdfKey.EMPTY, null);
    }

    /**
     * Same run as {@link #runFilters}, reporting the filter that was left unapplied by name.
     */
    public static Output apply(ByteSpan input, int estimatedSize, boolean imageAccess,
            List<FilterStep> filters) {
        Result result = runFilters(input, estimatedSize, imageAccess, filters);
        if (result == null) {
            return null;
        }
        return new Output(result.data, result.filterKey.isEmpty() ? null : result.filterKey);
    }

    private static Predictor predictor(PdfDictionary params) {
        if (params == null) {
            return Predictor.NONE;
        }
        return new Predictor(params.getIntOr(PREDICTOR_KEY, 1), params.getIntOr(COLORS_KEY, 1),
                params.getIntOr(BPC_KEY, 8), params.getIntOr(COLUMNS_KEY, 1));
    }

    private static byte[] succeeded(FilterResult result) {
        return result != null && result.succeeded() ? result.data() : null;
    }

    /**
     * Base-85 groups up to "~>"; 'z' stands for four zero bytes, white space is skipped and a
     * final partial group of n characters gives n - 1 bytes. Other bytes fail the decode.
     */
    private static byte[] decodeAscii85(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(in.length);
        long tuple = 0;
        int count = 0;
        for (byte b : in) {
            int c = b & 0xFF;
            if (c == '~') {
                break;
            }
            if (ActionUtil.isWhitespace(c)) {
                continue;
            }
            if (c == 'z' && count == 0) {
                out.write(0);
                out.write(0);
                out.write(0);
                out.write(0);
                continue;
            }
            if (c < '!' || c > 'u') {
                return null;
            }
            tuple = tuple * 85 + (c - '!');
            if (++count == 5) {
                for (int shift = 24; shift >= 0; shift -= 8) {
                    out.write((int) (tuple >> shift));
                }
                tuple = 0;
                count = 0;
            }
        }
        if (count > 1) {
            for (int i = count; i < 5; i++) {
                tuple = tuple * 85 + 84;
            }
            for (int i = 0, shift = 24; i < count - 1; i++, shift -= 8) {
                out.write((int) (tuple >> shift));
            }
        }
        return out.toByteArray();
    }

    /** Runs of length byte n: n + 1 literal bytes for n < 128, 257 - n copies for n > 128. */
    private static byte[] decodeRunLength(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(in.length * 2);
        int i = 0;
        while (i < in.length) {
            int n = in[i++] & 0xFF;
            if (n == 128) {
                break;
            }
            if (n < 128) {
                int len = Math.min(n + 1, in.length - i);
                out.write(in, i, len);
                i += len;
            } else if (i < in.length) {
                int value = in[i++] & 0xFF;
                for (int k = 0; k < 257 - n; k++) {
                    out.write(value);
                }
            }
        }
        return out.toByteArray();
    }

    // ── text strings ────────────────────────────────────────────────

    /** PDFDocEncoding codes 0x18..0x1F and 0x80..0xAD where they differ from Latin-1. */
    private static final char[] PDF_DOC_18 = {
        '\u02D8', '\u02C7', '\u02C6', '\u02D9', '\u02DD', '\u02DB', '\u02DA', '\u02DC'};
    private static final char[] PDF_DOC_80 = {
        '\u2022', '\u2020', '\u2021', '\u2026', '\u2014', '\u2013', '\u0192', '\u2044',
        '\u2039', '\u203A', '\u2212', '\u2030', '\u201E', '\u201C', '\u201D', '\u2018',
        '\u2019', '\u201A', '\u2122', '\uFB01', '\uFB02', '\u0141', '\u0152', '\u0160',
        '\u0178', '\u017D', '\u0131', '\u0142', '\u0153', '\u0161', '\u017E', '\uFFFD',
        '\u20AC'};

    private static char pdfDocChar(int b) {
        if (b >= 0x18 && b < 0x20) {
            return PDF_DOC_18[b - 0x18];
        }
        if (b >= 0x80 && b <= 0xA0) {
            return PDF_DOC_80[b - 0x80];
        }
        return b == 0xAD ? '\uFFFD' : (char) b;
    }

    private static int pdfDocCode(char ch) {
        if (ch < 0x18 || (ch >= 0x20 && ch < 0x80) || (ch >= 0xA1 && ch <= 0xFF && ch != 0xAD)) {
            return ch;
        }
        for (int i = 0; i < PDF_DOC_18.length; i++) {
            if (PDF_DOC_18[i] == ch) return 0x18 + i;
        }
        for (int i = 0; i < PDF_DOC_80.length; i++) {
            if (PDF_DOC_80[i] == ch && ch != '\uFFFD') return 0x80 + i;
        }
        return -1;
    }

    /**
     * Decodes a text string: UTF-16BE or UTF-16LE after their byte order mark, UTF-8 after its
     * mark, else PDFDocEncoding.
     */
    public static Chars fromSpan(ByteSpan span) {
        int n = span.length();
        if (n >= 2 && span.byteAt(0) == 0xFE && span.byteAt(1) == 0xFF) {
            return Chars.fromUtf16Be(span.dropFirst(2));
        }
        if (n >= 2 && span.byteAt(0) == 0xFF && span.byteAt(1) == 0xFE) {
            return Chars.fromUtf16Le(span.dropFirst(2));
        }
        if (n >= 3 && span.byteAt(0) == 0xEF && span.byteAt(1) == 0xBB && span.byteAt(2) == 0xBF) {
            return Chars.fromUtf8(PdfName.of(span.dropFirst(3)));
        }
        char[] chars = new char[n];
        for (int i = 0; i < n; i++) {
            chars[i] = pdfDocChar(span.byteAt(i));
        }
        return Chars.of(chars);
    }

    /** Same as {@link #fromSpan}. */
    public static Chars toByteString(ByteSpan span) {
        return fromSpan(span);
    }

    /** Same as {@link #fromSpan}. */
    public static Chars decodeText(ByteSpan span) {
        return fromSpan(span);
    }

    /**
     * Encodes text as a text string: PDFDocEncoding when every character has a code there, else
     * UTF-16BE with a byte order mark.
     */
    public static PdfKey toKey(StringView text) {
        int n = text.length();
        byte[] doc = new byte[n];
        for (int i = 0; i < n; i++) {
            int code = pdfDocCode(text.charAt(i));
            if (code < 0) {
                byte[] utf16 = new byte[2 + 2 * n];
                utf16[0] = (byte) 0xFE;
                utf16[1] = (byte) 0xFF;
                for (int j = 0; j < n; j++) {
                    utf16[2 + 2 * j] = (byte) (text.charAt(j) >> 8);
                    utf16[3 + 2 * j] = (byte) text.charAt(j);
                }
                return PdfKey.of(utf16);
            }
            doc[i] = (byte) code;
        }
        return PdfKey.of(doc);
    }

    /** Same as {@link #toKey}. */
    public static PdfKey normalize(StringView text) {
        return toKey(text);
    }

    /** Same as {@link #toKey}: the bytes of a name made from text. */
    public static PdfKey toName(StringView text) {
        return toKey(text);
    }

    /**
     * The literal string form {@code (...)}: parentheses and backslashes are escaped, CR and LF
     * are written as {@code \r} and {@code \n}; other bytes are kept.
     */
    public static PdfKey fromName(PdfName bytes) {
        return literal(bytes, false);
    }

    /**
     * The literal string form of {@link #fromName}; with {@code octal}, bytes outside printable
     * ASCII are written as three-digit octal escapes.
     */
    private static PdfKey literal(PdfName bytes, boolean octal) {
        PdfStringBuilder out = new PdfStringBuilder(bytes.length() + 2);
        out.appendByte('(');
        for (int i = 0; i < bytes.length(); i++) {
            int c = bytes.byteAt(i);
            if (c == '(' || c == ')' || c == '\\') {
                out.appendByte('\\').appendByte(c);
            } else if (c == '\n') {
                out.appendAscii("\\n");
            } else if (c == '\r') {
                out.appendAscii("\\r");
            } else if (octal && (c < 0x20 || c > 0x7E)) {
                out.appendByte('\\').appendByte('0' + (c >> 6)).appendByte('0' + ((c >> 3) & 7))
                        .appendByte('0' + (c & 7));
            } else {
                out.appendByte(c);
            }
        }
        out.appendByte(')');
        return out.toByteString();
    }

    /** Same as {@link #fromName}. */
    public static PdfKey encodeText(PdfName bytes) {
        return fromName(bytes);
    }

    /** The hex string form {@code <...>}, two upper-case digits per byte. */
    public static PdfKey fromHexName(PdfName bytes) {
        PdfStringBuilder out = new PdfStringBuilder(bytes.length() * 2 + 2);
        out.appendByte('<');
        for (int i = 0; i < bytes.length(); i++) {
            int c = bytes.byteAt(i);
            out.appendByte(HEX_DIGITS[c >> 4]).appendByte(HEX_DIGITS[c & 15]);
        }
        out.appendByte('>');
        return out.toByteString();
    }

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * The literal string form as ASCII text: like {@link #fromName}, with bytes outside
     * printable ASCII written as three-digit octal escapes.
     */
    public static String escapeString(PdfName bytes) {
        return new String(literal(bytes, true).toBytes(), StandardCharsets.US_ASCII);
    }
}
