/*
 * Builds, once at class initialization, a 65,536-entry table that packs two facts about every char
 * into one short: where the char sits in a sorted copy of BRACKET_PAIRS, if it appears there at
 * all, and a bidi class derived from Character.getDirectionality. loadPairData walks every char
 * value and asks bidiClass for the low five bits of each entry. Callers can then read a char's
 * data with a single array index instead of searching.
 */
package com.daldevo.it.pdf;

/**
 * Paired bracket tables.
 */
final class BracketTables {
    // Mirrored bracket pairs, each closing character followed by its opening counterpart.
    static final char[] BRACKET_PAIRS = {')', '(', '>', '<', ']', '[', '}', '{', '\u00bb', '\u00ab', '\u0f3b', '\u0f3a', '\u0f3d',
            '\u0f3c', '\u169c', '\u169b', '\u2019', '\u2018', '\u201d', '\u201c', '\u203a', '\u2039', '\u2046',
            '\u2045', '\u207e', '\u207d', '\u208e', '\u208d', '\u220b', '\u220c', '\u220d', '\u2208', '\u2209',
            '\u220a', '\u29f5', '\u223d', '\u223c', '\u22cd', '\u2253', '\u2252', '\u2255', '\u2254', '\u2265',
            '\u2264', '\u2267', '\u2266', '\u2269', '\u2268', '\u226b', '\u226a', '\u226f', '\u226e', '\u2271',
            '\u2270', '\u2273', '\u2272', '\u2275', '\u2274', '\u2277', '\u2276', '\u2279', '\u2278', '\u227b',
            '\u227a', '\u227d', '\u227c', '\u227f', '\u227e', '\u2281', '\u2280', '\u2283', '\u2282', '\u2285',
            '\u2284', '\u2287', '\u2286', '\u2289', '\u2288', '\u228b', '\u228a', '\u2290', '\u228f', '\u2292',
            '\u2291', '\u29b8', '\u22a3', '\u22a2', '\u2ade', '\u2ae4', '\u2ae3', '\u2ae5', '\u22b1', '\u22b0',
            '\u22b3', '\u22b2', '\u22b5', '\u22b4', '\u22b7', '\u22b6', '\u22ca', '\u22c9', '\u22cc', '\u22cb',
            '\u2243', '\u22d1', '\u22d0', '\u22d7', '\u22d6', '\u22d9', '\u22d8', '\u22db', '\u22da', '\u22dd',
            '\u22dc', '\u22df', '\u22de', '\u22e1', '\u22e0', '\u22e3', '\u22e2', '\u22e5', '\u22e4', '\u22e7',
            '\u22e6', '\u22e9', '\u22e8', '\u22eb', '\u22ea', '\u22ed', '\u22ec', '\u22f1', '\u22f0', '\u22fa',
            '\u22fb', '\u22fc', '\u22fd', '\u22fe', '\u22f2', '\u22f3', '\u22f4', '\u22f6', '\u22f7', '\u2309',
            '\u2308', '\u230b', '\u230a', '\u232a', '\u2329', '\u2769', '\u2768', '\u276b', '\u276a', '\u276d',
            '\u276c', '\u276f', '\u276e', '\u2771', '\u2770', '\u2773', '\u2772', '\u2775', '\u2774', '\u27c4',
            '\u27c3', '\u27c6', '\u27c5', '\u27c9', '\u27c8', '\u27d6', '\u27d5', '\u27de', '\u27dd', '\u27e3',
            '\u27e2', '\u27e5', '\u27e4', '\u27e7', '\u27e6', '\u27e9', '\u27e8', '\u27eb', '\u27ea', '\u27ed',
            '\u27ec', '\u27ef', '\u27ee', '\u2984', '\u2983', '\u2986', '\u2985', '\u2988', '\u2987', '\u298a',
            '\u2989', '\u298c', '\u298b', '\u2990', '\u298f', '\u298e', '\u298d', '\u2992', '\u2991', '\u2994',
            '\u2993', '\u2996', '\u2995', '\u2998', '\u2997', '\u2298', '\u29c1', '\u29c0', '\u29c5', '\u29c4',
            '\u29d0', '\u29cf', '\u29d2', '\u29d1', '\u29d5', '\u29d4', '\u29d9', '\u29d8', '\u29db', '\u29da',
            '\u2215', '\u29f9', '\u29f8', '\u29fd', '\u29fc', '\u2a2c', '\u2a2b', '\u2a2e', '\u2a2d', '\u2a35',
            '\u2a34', '\u2a3d', '\u2a3c', '\u2a65', '\u2a64', '\u2a7a', '\u2a79', '\u2a7e', '\u2a7d', '\u2a80',
            '\u2a7f', '\u2a82', '\u2a81', '\u2a84', '\u2a83', '\u2a8c', '\u2a8b', '\u2a92', '\u2a91', '\u2a94',
            '\u2a93', '\u2a96', '\u2a95', '\u2a98', '\u2a97', '\u2a9a', '\u2a99', '\u2a9c', '\u2a9b', '\u2aa2',
            '\u2aa1', '\u2aa7', '\u2aa6', '\u2aa9', '\u2aa8', '\u2aab', '\u2aaa', '\u2aad', '\u2aac', '\u2ab0',
            '\u2aaf', '\u2ab4', '\u2ab3', '\u2abc', '\u2abb', '\u2abe', '\u2abd', '\u2ac0', '\u2abf', '\u2ac2',
            '\u2ac1', '\u2ac4', '\u2ac3', '\u2ac6', '\u2ac5', '\u2ace', '\u2acd', '\u2ad0', '\u2acf', '\u2ad2',
            '\u2ad1', '\u2ad4', '\u2ad3', '\u2ad6', '\u2ad5', '\u22a6', '\u22a9', '\u22a8', '\u22ab', '\u2aed',
            '\u2aec', '\u2af8', '\u2af7', '\u2afa', '\u2af9', '\u2e03', '\u2e02', '\u2e05', '\u2e04', '\u2e0a',
            '\u2e09', '\u2e0d', '\u2e0c', '\u2e1d', '\u2e1c', '\u2e21', '\u2e20', '\u2e23', '\u2e22', '\u2e25',
            '\u2e24', '\u2e27', '\u2e26', '\u2e29', '\u2e28', '\u3009', '\u3008', '\u300b', '\u300a', '\u300d',
            '\u300c', '\u300f', '\u300e', '\u3011', '\u3010', '\u3015', '\u3014', '\u3017', '\u3016', '\u3019',
            '\u3018', '\u301b', '\u301a', '\ufe5a', '\ufe59', '\ufe5c', '\ufe5b', '\ufe5e', '\ufe5d', '\ufe65',
            '\ufe64', '\uff09', '\uff08', '\uff1e', '\uff1c', '\uff3d', '\uff3b', '\uff5d', '\uff5b', '\uff60',
            '\uff5f', '\uff63', '\uff62'};

    /**
     * Runs once, when the class is first initialized. Static fields are set in the order they
     * appear, so this field stays below BRACKET_PAIRS, which loadPairData reads. An exception
     * thrown here fails class initialization, and every later use of BracketTables then fails as
     * well.
     */
    static final short[] PAIR_DATA = loadPairData();

    /**
     * One entry per char: the index in BRACKET_PAIRS of its mirror above bit 5 (0x1FF for none),
     * its bidi class in the low 5 bits. The chars that have a mirror are the values of
     * BRACKET_PAIRS, and the table lists their mirrors in the order of those chars.
     */
    private static short[] loadPairData() {
        // One slot per possible char value, 0 through 0xFFFF, so indexing with any char stays in
        // range.
        short[] data = new short[0x10000];
        // Sorting a clone leaves BRACKET_PAIRS in its closing-then-opening order. The sorted copy
        // exists so that binarySearch, which needs ascending input, can be used on it.
        char[] mirrored = BRACKET_PAIRS.clone();
        java.util.Arrays.sort(mirrored);
        // Each char value is looked up on its own, so every entry depends only on its own char and
        // not on the order of the loop.
        for (int ch = 0; ch < data.length; ch++) {
            // binarySearch returns a negative insertion point when the char is absent, and the
            // test below turns that case into 0x1FF.
            int index = java.util.Arrays.binarySearch(mirrored, (char) ch);
            // Bits 5 and up hold the index and the low 5 bits the ordinal, which has to stay below
            // 32 or it would spill into the index bits. For example, '(' is the smallest char in
            // the list, so its index is 0 and its entry is just the ordinal. ')' comes next,
            // giving 1 << 5 = 32 plus the ordinal. A char such as 'a' that is not listed gets
            // 0x1FF << 5 = 0x3FE0 plus the ordinal. The largest possible value, 0x3FFF, fits in a
            // short without turning negative.
            data[ch] = (short) ((index >= 0 ? index : 0x1FF) << 5 | bidiClass(ch).ordinal());
        }
        return data;
    }

    /**
     * Maps the directionality of a code point to a BidiClass constant. Every directionality value
     * reaches exactly one branch, so the switch always yields a result.
     */
    private static BidiClass bidiClass(int ch) {
        // Character.getDirectionality returns a byte, and each case label is one of Character's
        // DIRECTIONALITY byte constants.
        return switch (Character.getDirectionality(ch)) {
            case Character.DIRECTIONALITY_RIGHT_TO_LEFT -> BidiClass.R;
            case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC -> BidiClass.AL;
            case Character.DIRECTIONALITY_EUROPEAN_NUMBER -> BidiClass.EN;
            case Character.DIRECTIONALITY_EUROPEAN_NUMBER_SEPARATOR -> BidiClass.ES;
            case Character.DIRECTIONALITY_EUROPEAN_NUMBER_TERMINATOR -> BidiClass.ET;
            case Character.DIRECTIONALITY_ARABIC_NUMBER -> BidiClass.AN;
            case Character.DIRECTIONALITY_COMMON_NUMBER_SEPARATOR -> BidiClass.CS;
            case Character.DIRECTIONALITY_NONSPACING_MARK -> BidiClass.NSM;
            case Character.DIRECTIONALITY_BOUNDARY_NEUTRAL -> BidiClass.BN;
            case Character.DIRECTIONALITY_PARAGRAPH_SEPARATOR -> BidiClass.B;
            case Character.DIRECTIONALITY_SEGMENT_SEPARATOR -> BidiClass.S;
            case Character.DIRECTIONALITY_WHITESPACE -> BidiClass.WS;
            case Character.DIRECTIONALITY_OTHER_NEUTRALS -> BidiClass.ON;
            case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING -> BidiClass.LRE;
            case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE -> BidiClass.LRO;
            case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING -> BidiClass.RLE;
            case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE -> BidiClass.RLO;
            case Character.DIRECTIONALITY_POP_DIRECTIONAL_FORMAT -> BidiClass.PDF;
            // The four isolate directionalities map to the same constant as
            // DIRECTIONALITY_OTHER_NEUTRALS, so the table does not tell them apart from other
            // neutrals.
            case Character.DIRECTIONALITY_LEFT_TO_RIGHT_ISOLATE, Character.DIRECTIONALITY_RIGHT_TO_LEFT_ISOLATE,
                 Character.DIRECTIONALITY_FIRST_STRONG_ISOLATE, Character.DIRECTIONALITY_POP_DIRECTIONAL_ISOLATE -> BidiClass.ON;
            // Every directionality not named above lands here. That includes
            // DIRECTIONALITY_LEFT_TO_RIGHT, and DIRECTIONALITY_UNDEFINED, which getDirectionality
            // returns for unassigned code points.
            default -> BidiClass.L;
        };
    }
}
