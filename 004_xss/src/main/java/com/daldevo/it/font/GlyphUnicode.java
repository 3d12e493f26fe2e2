/*
 * Maps a glyph name to its Unicode value as PostScript fonts name glyphs: "uniXXXX" (four
 * uppercase hex digits), "uXXXX" to "uXXXXXX", or a name of the Adobe Glyph List (GlyphNameData).
 * A suffix after a dot ("a.sc") names a variant of the same character; the value then carries
 * the high bit, which callers strip. 0 means no value.
 */
package com.daldevo.it.font;

public final class GlyphUnicode {
    private static final int VARIANT_BIT = 0x80000000;

    private GlyphUnicode() {
    }

    public static int valueOf(String name) {
        if (name == null || name.isEmpty()) {
            return 0;
        }
        if (name.startsWith("uni") && name.length() >= 7) {
            int value = hex(name, 3, 7);
            if (value >= 0 && name.length() == 7) {
                return value;
            }
            if (value >= 0 && name.charAt(7) == '.') {
                return value | VARIANT_BIT;
            }
        }
        if (name.startsWith("u")) {
            int end = 1;
            while (end < name.length() && end < 8 && hex(name, end, end + 1) >= 0) {
                end++;
            }
            if (end >= 5 && end <= 7 && (end == name.length() || name.charAt(end) == '.')) {
                int value = hex(name, 1, end);
                return end == name.length() ? value : value | VARIANT_BIT;
            }
        }
        int dot = name.indexOf('.', 1);
        return dot < 0 ? lookup(name) : lookup(name.substring(0, dot)) | VARIANT_BIT;
    }

    /** @return the value of the uppercase hex digits in [start, end), or -1 */
    private static int hex(String name, int start, int end) {
        int value = 0;
        for (int i = start; i < end; i++) {
            char c = name.charAt(i);
            int digit = c >= '0' && c <= '9' ? c - '0' : c >= 'A' && c <= 'F' ? c - 'A' + 10 : -1;
            if (digit < 0) {
                return -1;
            }
            value = value << 4 | digit;
        }
        return value;
    }

    /** Walks the Adobe Glyph List tree; 0 when the name is not in it. */
    private static int lookup(String name) {
        byte[] t = GlyphNameData.data;
        int node = child(t, 2, t[1] & 0xFF, name.charAt(0));
        int pos = 0;
        while (node >= 0) {
            int p = node;
            do {
                if (pos >= name.length() || (t[p] & 0x7F) != name.charAt(pos)) {
                    return 0;
                }
                pos++;
            } while ((t[p++] & 0x80) != 0);
            int children = t[p] & 0x7F;
            boolean hasValue = (t[p] & 0x80) != 0;
            p++;
            if (pos == name.length()) {
                return hasValue ? read16(t, p) : 0;
            }
            if (hasValue) {
                p += 2;
            }
            node = child(t, p, children, name.charAt(pos));
        }
        return 0;
    }

    /** @return the node, among the count offsets listed at offsets, whose first character is c; -1 if none */
    private static int child(byte[] t, int offsets, int count, char c) {
        for (int i = 0; i < count; i++) {
            int offset = read16(t, offsets + 2 * i);
            if ((t[offset] & 0x7F) == c) {
                return offset;
            }
        }
        return -1;
    }

    private static int read16(byte[] t, int offset) {
        return (t[offset] & 0xFF) << 8 | t[offset + 1] & 0xFF;
    }
}
