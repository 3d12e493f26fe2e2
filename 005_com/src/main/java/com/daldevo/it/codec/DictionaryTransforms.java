package com.daldevo.it.codec;

/**
 * The 121 static-dictionary word transforms of RFC 7932 Appendix B: a prefix, an operation on
 * the word and a suffix.
 */
final class DictionaryTransforms {

    static final int transformCount = 121;

    /** Operation ids: 0 identity, 1..9 omit the last 1..9 bytes, then these two, then omit-first. */
    private static final int UPPERCASE_FIRST = 10;
    private static final int UPPERCASE_ALL = 11;
    private static final int OMIT_FIRST_BASE = 11;

    /** Prefix and suffix of each transform, in id order; U+00C2 U+00A0 stand for those bytes. */
    private static final String[] AFFIXES = {
            "", "", "", " ", " ", " ", "", "",
            "", " ", "", " the ", " ", "", "s ", " ",
            "", " of ", "", "", "", " and ", "", "",
            "", "", ", ", " ", "", ", ", " ", " ",
            "", " in ", "", " to ", "e ", " ", "", "\"",
            "", ".", "", "\">", "", "\n", "", "",
            "", "]", "", " for ", "", "", "", "",
            "", " a ", "", " that ", " ", "", "", ". ",
            ".", "", " ", ", ", "", "", "", " with ",
            "", "'", "", " from ", "", " by ", "", "",
            "", "", " the ", "", "", "", "", ". The ",
            "", "", "", " on ", "", " as ", "", " is ",
            "", "", "", "ing ", "", "\n\t", "", ":",
            " ", ". ", "", "ed ", "", "", "", "",
            "", "", "", "(", "", ", ", "", "",
            "", " at ", "", "ly ", " the ", " of ", "", "",
            "", "", " ", ", ", "", "\"", ".", "(",
            "", " ", "", "\">", "", "=\"", " ", ".",
            ".com/", "", " the ", " of the ", "", "'", "", ". This ",
            "", ",", ".", " ", "", "(", "", ".",
            "", " not ", " ", "=\"", "", "er ", " ", " ",
            "", "al ", " ", "", "", "='", "", "\"",
            "", ". ", " ", "(", "", "ful ", " ", ". ",
            "", "ive ", "", "less ", "", "'", "", "est ",
            " ", ".", "", "\">", " ", "='", "", ",",
            "", "ize ", "", ".", "\u00c2\u00a0", "", " ", ",",
            "", "=\"", "", "=\"", "", "ous ", "", ", ",
            "", "='", " ", ",", " ", "=\"", " ", ", ",
            "", ",", "", "(", "", ". ", " ", ".",
            "", "='", " ", ". ", " ", "=\"", " ", "='",
            " ", "='"
    };

    private static final int[] OPERATIONS = {
            0, 0, 0, 12, 10, 0, 0, 0, 0, 10, 0, 13, 1, 0, 0, 10, 0, 0, 0, 0,
            0, 0, 0, 3, 0, 0, 14, 2, 0, 0, 10, 0, 0, 0, 15, 0, 0, 0, 0, 16,
            17, 0, 4, 0, 11, 0, 0, 0, 7, 1, 0, 0, 0, 0, 20, 18, 6, 0, 10, 8,
            0, 0, 0, 5, 9, 10, 10, 0, 11, 10, 0, 0, 0, 0, 10, 0, 0, 0, 10, 10,
            0, 0, 0, 11, 0, 11, 0, 11, 10, 0, 0, 10, 0, 0, 11, 0, 10, 11, 0, 10,
            0, 11, 0, 0, 10, 11, 0, 11, 10, 10, 11, 11, 11, 11, 11, 11, 11, 11, 10, 11,
            10
    };

    private DictionaryTransforms() {
    }

    /**
     * Writes the transformed word to {@code out} at {@code pos}.
     *
     * @return the bytes written
     */
    static int apply(byte[] out, int pos, byte[] dict, int wordOff, int len, int transformId) {
        int start = pos;
        pos = copyAffix(AFFIXES[2 * transformId], out, pos);
        int operation = OPERATIONS[transformId];
        int skip = operation > OMIT_FIRST_BASE ? Math.min(operation - OMIT_FIRST_BASE, len) : 0;
        int keep = operation <= 9 ? Math.max(len - operation, 0) : len - skip;
        int word = pos;
        System.arraycopy(dict, wordOff + skip, out, pos, keep);
        pos += keep;
        if (operation == UPPERCASE_FIRST) {
            uppercase(out, word, pos);
        } else if (operation == UPPERCASE_ALL) {
            // Each step uppercases one UTF-8 character and moves past it.
            while (word < pos) {
                word += uppercase(out, word, pos);
            }
        }
        pos = copyAffix(AFFIXES[2 * transformId + 1], out, pos);
        return pos - start;
    }

    private static int copyAffix(String affix, byte[] out, int pos) {
        for (int i = 0; i < affix.length(); i++) {
            out[pos++] = (byte) affix.charAt(i);
        }
        return pos;
    }

    /**
     * Uppercases the UTF-8 character at {@code at} the RFC's way and returns its byte length:
     * ASCII a-z flip bit 5, a two-byte character flips bit 5 of its second byte, a longer one
     * XORs its third byte with 5.
     */
    private static int uppercase(byte[] out, int at, int end) {
        int lead = out[at] & 0xFF;
        if (lead < 0xC0) {
            if (lead >= 'a' && lead <= 'z') {
                out[at] ^= 32;
            }
            return 1;
        }
        if (lead < 0xE0) {
            if (at + 1 < end) {
                out[at + 1] ^= 32;
            }
            return 2;
        }
        if (at + 2 < end) {
            out[at + 2] ^= 5;
        }
        return 3;
    }
}
