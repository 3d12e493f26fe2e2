/*
 * Builds a two-way mapping between source codes and Unicode text from the bytes of a CMap stream.
 * The constructor runs parse once. parse walks the tokens and hands the reader to parseBfchar or
 * parseBfrange at each block start. Those methods read the entry count from the token before the
 * block, buffer the entries, and store them through putMapping and putCodeMapping only if the
 * whole block checks out. A result longer than one UTF-16 unit goes into multiTexts, and the code
 * map holds a synthetic value pointing to it, which getUnicode decodes. A collection name seen
 * anywhere in the stream selects a CidToUnicode fallback once parsing ends.
 */
package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses a PDF ToUnicode CMap stream into code/Unicode maps.
 *
 * <p>The parser understands {@code beginbfchar}/{@code endbfchar} and
 * {@code beginbfrange}/{@code endbfrange} blocks. Results of a single UTF-16
 * unit are stored directly; longer results are appended to an overflow list
 * and stored as {@code (index << 16) | 0xFFFF}.
 *
 * <p>If the stream names a predefined Adobe UCS2 collection, that collection
 * is consulted for codes the blocks do not map.
 */
public final class ToUnicodeCMap {
    private static final PdfName KOREA1_ORDERING = PdfName.ofAscii("/Adobe-Korea1-UCS2");
    private static final PdfName JAPAN1_ORDERING = PdfName.ofAscii("/Adobe-Japan1-UCS2");
    private static final PdfName CNS1_ORDERING = PdfName.ofAscii("/Adobe-CNS1-UCS2");
    private static final PdfName GB1_ORDERING = PdfName.ofAscii("/Adobe-GB1-UCS2");

    private static final PdfName BEGIN_BFCHAR = PdfName.ofAscii("beginbfchar");
    private static final PdfName END_BFCHAR = PdfName.ofAscii("endbfchar");
    private static final PdfName BEGIN_BFRANGE = PdfName.ofAscii("beginbfrange");
    private static final PdfName END_BFRANGE = PdfName.ofAscii("endbfrange");

    /**
     * A declared block count above this cap, or below zero, makes the whole block ignored, though
     * its tokens are still consumed.
     */
    private static final int MAX_CMAP_COUNT = 160_000;
    private static final PdfName ARRAY_START = PdfName.ofAscii("[");
    private static final PdfName ARRAY_END = PdfName.ofAscii("]");

    /**
     * Each value is either one UTF-16 unit or a synthetic (index << 16) | 0xFFFF. When a code is
     * repeated, the smaller value by unsigned comparison is kept.
     */
    private final Map<Integer, Integer> codeToUnicode = new HashMap<>();
    /**
     * Keys include synthetic values as well as real UTF-16 units, because putCodeMapping records
     * both directions for every entry.
     */
    private final Map<Integer, Integer> unicodeToCode = new HashMap<>();
    /**
     * The position of each entry equals the high 16 bits of the synthetic value made for it.
     * nextSyntheticCode reads the size before the add, so the two steps must stay in that order.
     */
    private final List<Chars> multiTexts = new ArrayList<>();
    /**
     * This stays null unless one of the four collection names appeared in the token stream.
     */
    private CidToUnicode predefinedCMap;

    /**
     * Constructs a ToUnicode CMap by parsing the given CMap stream data.
     *
     * @param data the raw CMap stream bytes
     */
    public ToUnicodeCMap(byte[] data) {
        parse(data);
    }

    /**
     * Returns the code mapped to a Unicode value, or 0 if none is known.
     *
     * @param unicode the Unicode value
     * @return the code, or 0
     */
    public int getCode(int unicode) {
        // The reverse map keeps the smallest code for a repeated Unicode value. A lookup that
        // finds nothing gives 0, the same as a real mapping to code 0.
        Integer code = unicodeToCode.get(unicode);
        return code != null ? code : 0;
    }

    /**
     * Returns the Unicode string for a source code.
     *
     * <p>Stored values whose low 16 bits are {@code 0xFFFF} index into the
     * overflow list with their high 16 bits. If the code is unmapped and a
     * predefined CMap is available, the predefined mapping is consulted.
     *
     * @param code the source character code
     * @return the Unicode text, or empty if none is found
     */
    public Chars getUnicode(int code) {
        Integer text = codeToUnicode.get(code);
        if (text == null) {
            if (predefinedCMap != null && predefinedCMap.hasMap()) {
                // Only the low 16 bits reach the fallback, so code 0x10041 is looked up as 0x0041.
                // A fallback result of 0 means no mapping.
                int unicodeValue = predefinedCMap.toUnicode(code & 0xFFFF);
                return unicodeValue != 0 ? Chars.ofChar((char) unicodeValue) : Chars.EMPTY;
            }
            return Chars.EMPTY;
        }
        // Example: stored 0x00000041 gives "A", while stored 0x0002FFFF has low bits 0xFFFF and
        // selects multiTexts entry 2.
        int low = text & 0xFFFF;
        if (low != 0xFFFF) {
            return Chars.ofChar((char) low);
        }
        int index = text >>> 16;
        return index < multiTexts.size() ? multiTexts.get(index) : Chars.EMPTY;
    }

    /**
     * lastToken holds the token before the current one, so a block parser can read its count from
     * text such as "2 beginbfchar". After a block, token is the end marker that the block parser
     * returned, so that marker becomes lastToken.
     */
    private void parse(byte[] data) {
        TokenReader reader = new TokenReader(data);
        PdfName token = PdfName.EMPTY, lastToken = PdfName.EMPTY;
        CidOrdering collection = CidOrdering.UNKNOWN;
        for (;;) {
            token = reader.nextToken();
            // An empty token marks the end of the data.
            if (token.length() == 0) {
                break;
            }
            if (token.equals(BEGIN_BFCHAR)) {
                token = parseBfchar(reader, lastToken);
            } else if (token.equals(BEGIN_BFRANGE)) {
                token = parseBfrange(reader, lastToken);
            } else {
                // Any token can name a collection. If several appear, the last one wins.
                CidOrdering detected = collectionOf(token);
                if (detected != CidOrdering.UNKNOWN) {
                    collection = detected;
                }
            }
            lastToken = token;
        }
        // The fallback is chosen only after all tokens are read, so a collection name placed after
        // the blocks still applies.
        if (collection != CidOrdering.UNKNOWN) {
            predefinedCMap = CidToUnicode.forOrdering(collection);
        }
    }

    private static CidOrdering collectionOf(PdfName name) {
        if (name.equals(KOREA1_ORDERING)) return CidOrdering.KOREA1;
        if (name.equals(JAPAN1_ORDERING)) return CidOrdering.JAPAN1;
        if (name.equals(CNS1_ORDERING)) return CidOrdering.CNS1;
        if (name.equals(GB1_ORDERING)) return CidOrdering.GB1;
        return CidOrdering.UNKNOWN;
    }

    record CharMapping(int code, Chars text) {}

    private PdfName parseBfchar(TokenReader reader, PdfName lastToken) {
        List<CharMapping> mappings = new ArrayList<>();
        // The count comes from the previous token. A non-numeric token such as a name parses as 0,
        // so only an empty block is then accepted.
        int count = parseDecimal(lastToken);
        boolean valid = count >= 0 && count <= MAX_CMAP_COUNT;
        int maxCount = valid ? count : 0;

        for (;;) {
            lastToken = reader.nextToken();
            if (lastToken.length() == 0 || lastToken.equals(END_BFCHAR)) {
                break;
            }
            // Once the block is invalid, the remaining tokens up to endbfchar are read and
            // dropped.
            if (!valid) {
                continue;
            }
            long code = parseHexCode(lastToken);
            // Codes must fit in 16 bits: "<0041>" passes, "<10000>" gives 0x10000 and invalidates
            // the block.
            if (code < 0 || code > 0xFFFF) {
                valid = false;
                continue;
            }
            // The value token is always consumed with its code. A malformed value parses to empty
            // text, which putMapping later skips.
            PdfName value = reader.nextToken();
            mappings.add(new CharMapping((int) code, parseHexText(value)));
            if (mappings.size() > maxCount) {
                valid = false;
            }
        }

        // The block is stored all or nothing. For example, "2 beginbfchar" followed by a single
        // pair stores nothing, because 1 differs from 2.
        if (valid && mappings.size() == maxCount) {
            for (CharMapping m : mappings) {
                putMapping(m.code(), m.text());
            }
        }
        // The end token is handed back so parse keeps it as lastToken.
        return lastToken;
    }

    /**
     * These records are buffered bfrange entries. An array form has one text per code, an expanded
     * form has precomputed multi-unit texts, and a sequential form has one unit that is
     * incremented per code.
     */
    record ArrayRangeMapping(int start, List<Chars> texts) {}
    record ExpandedRangeMapping(int start, List<Chars> texts) {}
    record SequentialRangeMapping(int start, int end, int text) {}

    private PdfName parseBfrange(TokenReader reader, PdfName lastToken) {
        List<Object> ranges = new ArrayList<>();
        int count = parseDecimal(lastToken);
        boolean valid = count >= 0 && count <= MAX_CMAP_COUNT;
        int maxCount = valid ? count : 0;

        for (;;) {
            lastToken = reader.nextToken();
            if (lastToken.length() == 0 || lastToken.equals(END_BFRANGE)) {
                break;
            }
            if (!valid) {
                continue;
            }
            long start = parseHexCode(lastToken);
            if (start < 0) {
                valid = false;
                continue;
            }
            long endCode = parseHexCode(reader.nextToken());
            if (endCode < 0) {
                valid = false;
                continue;
            }
            int firstCode = (int) (start);
            // The last code keeps the high bytes of the start and takes only the low byte of the
            // end. Example: start 0x0120 with end 0x02FF gives 0x01FF. Start 0x01F0 with end
            // 0x0105 gives 0x0105, which is below the start and rejected just after.
            int lastCode = (int) ((start & 0xFFFFFF00L) | (endCode & 0xFF));
            if ((firstCode & 0xFFFFFFFFL) > 0xFFFF || (lastCode & 0xFFFFFFFFL) > 0xFFFF || Integer.compareUnsigned(firstCode, lastCode) > 0) {
                valid = false;
                continue;
            }

            PdfName token = reader.nextToken();
            // The array form reads exactly lastCode - firstCode + 1 value tokens, then requires
            // "]". For example, codes 0x20..0x22 read three tokens.
            if (token.equals(ARRAY_START)) {
                List<Chars> texts = new ArrayList<>();
                for (int j = firstCode; j <= lastCode; j++) {
                    texts.add(parseHexText(reader.nextToken()));
                }
                ranges.add(new ArrayRangeMapping(firstCode, texts));
                if (ranges.size() > maxCount) {
                    valid = false;
                } else {
                    PdfName closeToken = reader.nextToken();
                    if (!closeToken.equals(ARRAY_END)) {
                        valid = false;
                    }
                }
            } else {
                Chars text = parseHexText(token);
                // A single-unit destination becomes a sequential range: "<0041>" over codes
                // 0x20..0x22 yields A, B and C. A longer destination is expanded here, with each
                // text being the previous one with its last unit incremented, so "<00660066>"
                // gives "ff", then "fg".
                if (text.length() == 1) {
                    ranges.add(new SequentialRangeMapping(firstCode, lastCode, text.first()));
                } else {
                    List<Chars> texts = new ArrayList<>();
                    texts.add(text);
                    for (int j = firstCode + 1; j <= lastCode; j++) {
                        texts.add(incrementText(texts.get(texts.size() - 1)));
                    }
                    ranges.add(new ExpandedRangeMapping(firstCode, texts));
                }
                if (ranges.size() > maxCount) {
                    valid = false;
                }
            }
        }

        // As with bfchar, the ranges are stored only when the block stayed valid and held exactly
        // the declared number of entries.
        if (valid && ranges.size() == maxCount) {
            for (Object range : ranges) {
                applyRange(range);
            }
        }
        return lastToken;
    }

    private void applyRange(Object range) {
        if (range instanceof ArrayRangeMapping a) {
            int code = a.start();
            for (Chars text : a.texts()) {
                putMapping(code, text);
                code++;
            }
        } else if (range instanceof SequentialRangeMapping s) {
            // Sequential values go straight to putCodeMapping, one higher per code, and never
            // touch multiTexts.
            int next = s.text();
            for (int c = s.start(); c <= s.end(); c++) {
                putCodeMapping(c, next++);
            }
        } else if (range instanceof ExpandedRangeMapping e) {
            int code = e.start();
            for (Chars text : e.texts()) {
                // The synthetic value is taken before the add, so its index matches the position
                // the text lands at.
                putCodeMapping(code, nextSyntheticCode());
                multiTexts.add(text);
                code++;
            }
        }
    }

    private int nextSyntheticCode() {
        // Example: with two texts already stored, the result is (2 << 16) + 0xFFFF = 0x2FFFF.
        long code = ((long) multiTexts.size() << 16) + 0xFFFF;
        // Once the list holds 65536 texts, the value would exceed 32 bits, so 0 is returned
        // instead.
        return code > 0xFFFFFFFFL ? 0 : (int) code;
    }

    private void putMapping(int code, Chars text) {
        int n = text.length();
        // Empty text, which is how malformed hex values arrive, adds no mapping.
        if (n == 0) {
            return;
        }
        if (n == 1) {
            putCodeMapping(code, text.first());
        } else {
            putCodeMapping(code, nextSyntheticCode());
            multiTexts.add(text);
        }
    }

    private void putCodeMapping(int code, int unicode) {
        // Both directions keep the smaller value on a clash. A single unit such as 0x41 therefore
        // beats any synthetic value, which is at least 0xFFFF.
        codeToUnicode.merge(code, unicode, ToUnicodeCMap::smaller);
        unicodeToCode.merge(unicode, code, ToUnicodeCMap::smaller);
    }

    private static int smaller(int a, int b) {
        // The comparison is unsigned, so synthetic values with index 0x8000 or more, which are
        // negative as an int, still rank as large.
        return Integer.compareUnsigned(a, b) <= 0 ? a : b;
    }

    /** Parses {@code <hex>} into a 32-bit code value, or -1 on error. */
    static long parseHexCode(PdfName token) {
        int len = token.length();
        // At least one byte must sit between the brackets. "<>" gives -1, while "< >" holds only
        // whitespace and gives 0.
        if (len <= 2 || token.byteAt(0) != '<' || token.byteAt(len - 1) != '>') {
            return -1;
        }
        long code = 0;
        for (int i = 1; i < len - 1; i++) {
            int ch = token.byteAt(i);
            if (isPdfWhitespace(ch)) {
                continue;
            }
            if (!CharUtil.isHexDigit(ch)) {
                return -1;
            }
            code = code * 16 + CharUtil.hexValue(ch);
            // Values above 32 bits are rejected as each digit is added.
            if (code > 0xFFFFFFFFL) {
                return -1;
            }
        }
        return code;
    }

    /** Parses {@code <hex>} bytes into UTF-16 {@link Chars} text. */
    static Chars parseHexText(PdfName token) {
        int len = token.length();
        if (len <= 2 || token.byteAt(0) != '<' || token.byteAt(len - 1) != '>') {
            return Chars.EMPTY;
        }
        // Every four hex digits make one UTF-16 unit, and 1 to 3 leftover digits are dropped:
        // "<00410>" gives "A", and "<00410042>" gives "AB". The first non-hex byte ends parsing
        // but keeps the units already built.
        StringBuilder sb = new StringBuilder();
        int unicodeCode = 0, digitCount = 0;
        for (int i = 1; i < len - 1; i++) {
            int ch = token.byteAt(i);
            if (isPdfWhitespace(ch)) {
                continue;
            }
            if (!CharUtil.isHexDigit(ch)) {
                break;
            }
            unicodeCode = unicodeCode * 16 + CharUtil.hexValue(ch);
            if (++digitCount == 4) {
                sb.append((char) unicodeCode);
                unicodeCode = 0;
                digitCount = 0;
            }
        }
        return Chars.ofString(sb.toString());
    }

    /**
     * Returns a copy of {@code text} with the last UTF-16 code unit incremented,
     * used to expand {@code beginbfrange} entries that supply a single
     * base mapping. Carries into higher positions on overflow.
     */
    private static Chars incrementText(Chars text) {
        StringBuilder sb = new StringBuilder();
        int carry = 1;
        for (int pos = text.length(); pos > 0; pos--) {
            char oldChar = text.charAtChecked(pos - 1);
            char newChar = (char) (oldChar + carry);
            if (newChar < oldChar) {
                sb.insert(0, '\0');
            } else {
                sb.insert(0, newChar);
                carry = 0;
            }
        }
        if (carry != 0) {
            sb.insert(0, (char) carry);
        }
        return Chars.ofString(sb.toString());
    }

    private static int parseDecimal(PdfName token) {
        // Leading whitespace and one sign are accepted, and digits are read up to the first
        // non-digit. No digits gives 0. Overflow clamps to Integer.MAX_VALUE or MIN_VALUE, and
        // both fail the count check.
        int i = 0, len = token.length();
        while (i < len && isPdfWhitespace(token.byteAt(i))) i++;
        boolean negative = false;
        if (i < len && (token.byteAt(i) == '-' || token.byteAt(i) == '+')) {
            negative = token.byteAt(i) == '-';
            i++;
        }
        long result = 0;
        while (i < len && token.byteAt(i) >= '0' && token.byteAt(i) <= '9') {
            result = result * 10 + (token.byteAt(i) - '0');
            if (result > Integer.MAX_VALUE) {
                return negative ? Integer.MIN_VALUE : Integer.MAX_VALUE;
            }
            i++;
        }
        return (int) (negative ? -result : result);
    }

    private static boolean isPdfWhitespace(int b) {
        // The six bytes tested are NUL, tab, line feed, form feed, carriage return and space.
        return b == 0 || b == '\t' || b == '\n' || b == '\f' || b == '\r' || b == ' ';
    }
}
