/*
 * Turns ASCII number text into int, float or double, and encodes UTF-16 text as UTF-8. Byte names
 * and UTF-16 views both funnel through helpers that take a length and an index-to-char function,
 * so the two overloads of each parser behave alike. Integer parsing and decimal scanning both
 * start at skipSpacesAndSign; the scanner copies only the recognized prefix, which
 * Float.parseFloat or Double.parseDouble then converts, so trailing text never reaches them.
 */
package com.daldevo.it.pdf;

import java.util.Objects;
import java.util.function.IntUnaryOperator;

/** Parses PDF numeric strings into int32 / float / double. Reads ASCII digit/sign/dot only. */
public final class NumberParser {

    /** Packs 4 bytes into a big-endian 32-bit value: (a<<24)|(b<<16)|(c<<8)|d. */
    public static int packBigEndian(int a, int b, int c, int d) {
        // Only the low 8 bits of each argument are kept; for example (1, 2, 3, 0x1FF) gives
        // 0x010203FF.
        return (a & 0xFF) << 24 | (b & 0xFF) << 16 | (c & 0xFF) << 8 | (d & 0xFF);
    }

    /** Encodes a UTF-16 StringView to UTF-8 PdfKey. */
    public static PdfKey encodeUtf8(StringView str) {
        Objects.requireNonNull(str, "str");
        if (str.isEmpty()) {
            return PdfKey.EMPTY;
        }

        PdfStringBuilder out = new PdfStringBuilder(str.length());
        CodePointSequence.CodePointIterator currentIter = new CodePointSequence(str).iterator();
        while (currentIter.hasNext()) {
            writeUtf8Char(currentIter.next(), out);
        }
        return out.toByteString();
    }

    /** Appends one code point's UTF-8 encoding to {@code output}; values above U+10FFFF are skipped. */
    private static void writeUtf8Char(int unicode, PdfStringBuilder output) {
        final int FXCRT_MIN_LEAD_BITS = 2;
        final int FXCRT_BITS_PER_BYTE = 6;
        int num_bytes;
        if (unicode > 0x10FFFF) {
            return;
        } else if (unicode < 0x80) {
            output.appendByte(unicode);
            return;
        } else if (unicode < 0x800) {
            num_bytes = 2;
        } else if (unicode < 0x10000) {
            num_bytes = 3;
        } else {
            num_bytes = 4;
        }
        final int kLeadMask[] = {0xC0, 0xE0, 0xF0};
        // div is 64 to the power num_bytes - 1, so unicode / div gives the lead byte's payload.
        // Example U+00E9: two bytes, div 64, lead 0xC0 | 3 = 0xC3; the loop then takes 233 % 64 =
        // 41 with div 1, giving 0xA9.
        int div = 1 << (FXCRT_BITS_PER_BYTE * (num_bytes - 1));
        // The mask index is num_bytes - 2, so 2, 3 and 4 bytes use 0xC0, 0xE0 and 0xF0.
        output.appendByte(kLeadMask[num_bytes - FXCRT_MIN_LEAD_BITS] | unicode / div);
        int cur = unicode;
        for (int i = 0; i < num_bytes - 1; i++) {
            cur %= div;
            div >>= FXCRT_BITS_PER_BYTE;
            output.appendByte(0x80 | (cur / div));
        }
    }

    /** Signed 32-bit integer from "[ws][+|-]digits"; saturates to int min/max on overflow. */
    public static int parseInt(PdfName str) {
        Objects.requireNonNull(str, "str");

        return parseIntDigits(str.length(), str::byteAt);
    }

    /** Signed 32-bit integer from a UTF-16 PDF string; see {@link #parseInt(PdfName)}. */
    public static int parseInt(StringView str) {
        Objects.requireNonNull(str, "str");

        return parseIntDigits(str.length(), str::charAt);
    }

    /** Float from "[ws][sign]digits[.digits][Ee[+-]digits]"; 0 when there are no digits. */
    public static float parseFloat(PdfName str) {
        Objects.requireNonNull(str, "str");

        String cleaned = scanNumberText(str.length(), str::byteAt);
        return cleaned.isEmpty() ? 0f : Float.parseFloat(cleaned);
    }

    /** Float from a UTF-16 PDF string; see {@link #parseFloat(PdfName)}. */
    public static float parseFloat(StringView str) {
        Objects.requireNonNull(str, "str");

        String cleaned = scanNumberText(str.length(), str::charAt);
        return cleaned.isEmpty() ? 0f : Float.parseFloat(cleaned);
    }

    /** Double from a UTF-16 PDF string; see {@link #parseFloat(PdfName)}. */
    public static double parseDouble(StringView str) {
        Objects.requireNonNull(str, "str");

        String cleaned = scanNumberText(str.length(), str::charAt);
        return cleaned.isEmpty() ? 0.0 : Double.parseDouble(cleaned);
    }

    /* skip leading ' ', '+', '-'; steps back onto a final '-' so it is read as the sign */
    private static int skipSpacesAndSign(int size, IntUnaryOperator charAt) {
        int i;
        // Only spaces count as leading blanks; a tab or newline stops the skip.
        for (i = 0; i < size; i++) {
            int ch = charAt.applyAsInt(i);
            if (ch != ' ' && ch != '+' && ch != '-') {
                break;
            }
        }

        // Only the last skipped character matters: "+-5" stops at index 1 and reads as -5, while
        // "-+5" stops at index 2 and reads as 5.
        if (i > 0 && charAt.applyAsInt(i - 1) == '-') {
            i--;
        }

        return i;
    }

    /* saturates to Integer.MIN_VALUE / Integer.MAX_VALUE on overflow */
    private static int parseIntDigits(int size, IntUnaryOperator charAt) {
        int cur_pos = skipSpacesAndSign(size, charAt);
        if (cur_pos >= size) {
            return 0;
        }

        boolean negative;
        if (charAt.applyAsInt(cur_pos) == '-') {
            negative = true;
            cur_pos++;
        } else if (charAt.applyAsInt(cur_pos) == '+') {
            negative = false;
            cur_pos++;
        } else {
            negative = false;
        }

        int limit = Integer.MAX_VALUE;
        int num = 0;
        while (cur_pos < size && isDigit(charAt.applyAsInt(cur_pos))) {
            int digit = charAt.applyAsInt(cur_pos) - '0';
            // Checks before multiplying so num never overflows: "2147483647" passes (num
            // 214748364, digit 7, bound 214748364), while "2147483648" fails (bound 214748363) and
            // returns MAX_VALUE. The bound is the positive one for both signs, so "-2147483648"
            // also saturates, which equals its true value.
            if (num > (limit - digit) / 10) {
                return negative ? Integer.MIN_VALUE : Integer.MAX_VALUE;
            }

            num = num * 10 + digit;
            cur_pos++;
        }
        // Parsing stops at the first non-digit, so "12abc" gives 12 and text with no digits gives
        // 0.
        return negative ? -num : num;
    }

    /* base: [ws][-]digits[.digits][Ee[+-]digits] */
    private static String scanNumberText(int size, IntUnaryOperator charAt) {
        int cur_pos = skipSpacesAndSign(size, charAt);
        // start may sit on a '-', which is then kept in the copied text; a leading '+' is already
        // skipped and never copied.
        int start = cur_pos;
        if (cur_pos < size && charAt.applyAsInt(cur_pos) == '-') {
            cur_pos++;
        }

        int int_len = 0;
        while (cur_pos < size && isDigit(charAt.applyAsInt(cur_pos))) {
            cur_pos++;
            int_len++;
        }

        int frac_len = 0;
        if (cur_pos < size && charAt.applyAsInt(cur_pos) == '.') {
            cur_pos++;
            while (cur_pos < size && isDigit(charAt.applyAsInt(cur_pos))) {
                cur_pos++;
                frac_len++;
            }
        }

        // Text such as "-", "." or "abc" has no digits and yields the empty string, which the
        // callers turn into 0.
        if (int_len == 0 && frac_len == 0) {
            return "";
        }

        if (cur_pos < size) {
            int ch = charAt.applyAsInt(cur_pos);
            if (ch == 'e' || ch == 'E') {
                int exp_pos = cur_pos + 1;
                if (exp_pos < size) {
                    int adjust_ch = charAt.applyAsInt(exp_pos);
                    if (adjust_ch == '+' || adjust_ch == '-') {
                        exp_pos++;
                    }
                }
                // The exponent is taken only when a digit follows 'e' and its optional sign; "1e+"
                // stays "1", while "2.5E-3" is copied whole and parses as 0.0025.
                if (exp_pos < size && isDigit(charAt.applyAsInt(exp_pos))) {
                    cur_pos = exp_pos;
                    while (cur_pos < size && isDigit(charAt.applyAsInt(cur_pos))) {
                        cur_pos++;
                    }
                }
            }
        }

        StringBuilder tmpByteStr = new StringBuilder(cur_pos - start);
        for (int i = start; i < cur_pos; i++) {
            tmpByteStr.append((char) charAt.applyAsInt(i));
        }

        return tmpByteStr.toString();
    }

    private static boolean isDigit(int c) {
        return c >= '0' && c <= '9';
    }
}
