/*
 * Holds fixed lookup tables between font charsets and codepages, built once in the static
 * initializer and only read afterwards by the static queries. Each register call fills the forward
 * table, and fills the reverse table only when that codepage has no entry yet, so registration
 * order decides reverse lookups. Also narrows UTF-16 text to single bytes and widens byte strings
 * to chars, both writing into a caller buffer and returning the full length, so truncation shows
 * when that length exceeds the buffer size.
 */
package com.daldevo.it.pdf;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** Bidirectional charset/codepage mapping. */
public final class CharsetMap {

    /**
     * Forward table; put overwrites, so registering a charset twice would keep its last codepage.
     */
    private static final Map<FontCharset, Codepage> charsetToCodepage;
    private static final Map<Codepage, FontCharset> codepageToCharset;
    /**
     * Keyed by each charset's getValue() and filled for every enum constant, not only the
     * registered ones.
     */
    private static final Map<Integer, FontCharset> signatureToCharset;

    static {
        // EnumMap keys must be constants of the named enum and cannot be null.
        charsetToCodepage = new EnumMap<>(FontCharset.class);
        codepageToCharset = new EnumMap<>(Codepage.class);
        signatureToCharset = new HashMap<>();

        // Order matters here: for a codepage listed more than once, the earliest line is what
        // charsetOf returns.
        register(FontCharset.ANSI, Codepage.MSWIN_WESTERN_EUROPEAN);
        register(FontCharset.DEFAULT, Codepage.DEF_ANSI);
        register(FontCharset.SYMBOL, Codepage.SYMBOL);
        register(FontCharset.MAC_ROMAN, Codepage.MAC_ROMAN);
        register(FontCharset.MAC_SHIFT_JIS, Codepage.MAC_SHIFT_JIS);
        register(FontCharset.MAC_KOREAN, Codepage.MAC_KOREAN);
        register(FontCharset.MAC_CHINESE_SIMPLIFIED, Codepage.MAC_CHINESE_SIMPLIFIED);
        register(FontCharset.MAC_CHINESE_TRADITIONAL, Codepage.MAC_CHINESE_TRADITIONAL);
        register(FontCharset.MAC_HEBREW, Codepage.MAC_HEBREW);
        register(FontCharset.MAC_ARABIC, Codepage.MAC_ARABIC);
        register(FontCharset.MAC_GREEK, Codepage.MAC_GREEK);
        register(FontCharset.MAC_TURKISH, Codepage.MAC_TURKISH);
        register(FontCharset.MAC_THAI, Codepage.MAC_THAI);
        register(FontCharset.MAC_EASTERN_EUROPEAN, Codepage.MAC_EASTERN_EUROPEAN);
        register(FontCharset.MAC_CYRILLIC, Codepage.MAC_CYRILLIC);
        register(FontCharset.SHIFT_JIS, Codepage.SHIFT_JIS);
        register(FontCharset.HANGUL, Codepage.HANGUL);
        register(FontCharset.JOHAB, Codepage.JOHAB);
        register(FontCharset.CHINESE_SIMPLIFIED, Codepage.CHINESE_SIMPLIFIED);
        register(FontCharset.CHINESE_TRADITIONAL, Codepage.CHINESE_TRADITIONAL);
        register(FontCharset.MSWIN_GREEK, Codepage.MSWIN_GREEK);
        register(FontCharset.MSWIN_TURKISH, Codepage.MSWIN_TURKISH);
        register(FontCharset.MSWIN_VIETNAMESE, Codepage.MSWIN_VIETNAMESE);
        register(FontCharset.MSWIN_HEBREW, Codepage.MSWIN_HEBREW);
        register(FontCharset.MSWIN_ARABIC, Codepage.MSWIN_ARABIC);
        register(FontCharset.MSWIN_BALTIC, Codepage.MSWIN_BALTIC);
        register(FontCharset.MSWIN_CYRILLIC, Codepage.MSWIN_CYRILLIC);
        register(FontCharset.THAI, Codepage.MSDOS_THAI);
        register(FontCharset.MSWIN_EASTERN_EUROPEAN, Codepage.MSWIN_EASTERN_EUROPEAN);
        register(FontCharset.US, Codepage.MSDOS_US);
        register(FontCharset.OEM, Codepage.MSDOS_WESTERN_EUROPEAN);

        // A later charset with the same value replaces an earlier one.
        for (FontCharset c : FontCharset.values()) {
            signatureToCharset.put(c.getValue(), c);
        }
    }

    /** First registration wins the reverse mapping for a codepage. */
    private static void register(FontCharset charset, Codepage codepage) {
        charsetToCodepage.put(charset, codepage);
        codepageToCharset.putIfAbsent(codepage, charset);
    }

    /** The default codepage: the platform ANSI encoding. */
    public static Codepage defaultCodepage() {
        // Fixed; it does not consult any of the tables above.
        return Codepage.DEF_ANSI;
    }

    /** The charset for {@code codepage}; ANSI if unknown. */
    public static FontCharset charsetOf(Codepage codepage) {
        Objects.requireNonNull(codepage, "codepage");
        // A codepage absent from the reverse table, for example one never passed to register,
        // falls back to ANSI rather than null.
        return codepageToCharset.getOrDefault(codepage, FontCharset.ANSI);
    }

    /** True for the multi-byte East-Asian charsets. */
    public static boolean isDoubleByte(FontCharset charset) {
        Objects.requireNonNull(charset, "charset");
        return charset == FontCharset.CHINESE_SIMPLIFIED
                || charset == FontCharset.CHINESE_TRADITIONAL
                || charset == FontCharset.HANGUL
                || charset == FontCharset.SHIFT_JIS;
    }

    /** Narrows a wide string to one byte per character, keeping only chars {@code <
     *  0x100}; exactly min(count of those, buf.length()) bytes are written. Returns
     *  the count of narrow-able characters. */
    public static int narrowInto(Codepage codepage, StringView wstr, MutableByteSpan buf) {
        Objects.requireNonNull(codepage, "codepage");
        Objects.requireNonNull(wstr, "wstr");
        Objects.requireNonNull(buf, "buf");

        // count includes characters that no longer fit, so a result above buf.length() signals
        // truncation. Example: "Aé€B" into a 2-byte buffer writes 0x41 and 0xE9, skips the euro
        // sign because 0x20AC is not below 0x100, counts B without writing it, and returns 3.
        int count = 0;
        for (int i = 0; i < wstr.length(); i++) {
            if (wstr.charAt(i) < 0x100) {
                if (count < buf.length()) {
                    buf.setByte(count, wstr.charAt(i));
                }
                count++;
            }
        }
        return count;
    }

    /** Copies bytes (widened to chars) into {@code buf}; stores min(len, buf.length) chars. Returns {@code bstr.length()}. */
    public static int copyBytesToChars(Codepage codepage, PdfName bstr, char[] buf) {
        Objects.requireNonNull(codepage, "codepage");
        Objects.requireNonNull(bstr, "bstr");
        Objects.requireNonNull(buf, "buf");

        // As in narrowInto, counting goes on past the buffer end; a 5-byte name copied into a
        // 3-char array fills 3 slots and returns 5.
        int count = 0;
        for (int i = 0; i < bstr.length(); i++) {
            if (count < buf.length) {
                buf[count] = (char) bstr.byteAt(i);
            }
            count++;
        }
        return count;
    }
}
