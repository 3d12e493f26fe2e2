package com.daldevo.it.pdf;

import java.text.Normalizer;

/**
 * The compatibility decompositions of the Basic Multilingual Plane: for each char that has no
 * canonical decomposition, its Unicode NFKC form when that differs (ligatures such as U+FB01 to
 * "fi", full-width forms, presentation forms, squared and circled signs). Built at class
 * initialization from the JDK's Unicode data.
 *
 * <p>largeTable holds one entry per char: 0 for none, 0x8000 + i for the single char
 * smallTable[i], else the char count above bit 12 and an offset below it, into shortTable (two
 * chars), indexTable (three chars) or codeTable (four or more, the length first).</p>
 */
final class EncodedStrings {

    static final short[] largeTable = new short[0x10000];
    static final short[] smallTable;
    static final short[] shortTable;
    static final short[] indexTable;
    static final short[] codeTable;

    private EncodedStrings() {
    }

    static {
        StringBuilder small = new StringBuilder();
        StringBuilder pairs = new StringBuilder();
        StringBuilder triples = new StringBuilder();
        StringBuilder longer = new StringBuilder();
        for (int c = 0; c < 0x10000; c++) {
            if (Character.isSurrogate((char) c) || !Character.isDefined(c)) {
                continue;
            }
            String ch = String.valueOf((char) c);
            String folded = Normalizer.normalize(ch, Normalizer.Form.NFKC);
            if (folded.equals(ch) || !Normalizer.normalize(ch, Normalizer.Form.NFD).equals(ch)) {
                continue;
            }
            int count = folded.length();
            StringBuilder table = count == 1 ? small : count == 2 ? pairs : count == 3 ? triples : longer;
            int offset = table.length();
            // Offsets must fit in 12 bits; a decomposition past that is left out.
            if (count > 1 && offset + count + 1 > 0x1000) {
                continue;
            }
            if (count == 1) {
                largeTable[c] = (short) (0x8000 + offset);
            } else {
                largeTable[c] = (short) (Math.min(count, 4) << 12 | offset);
                if (count >= 4) {
                    table.append((char) count);
                }
            }
            table.append(folded);
        }
        smallTable = toShorts(small);
        shortTable = toShorts(pairs);
        indexTable = toShorts(triples);
        codeTable = toShorts(longer);
    }

    private static short[] toShorts(CharSequence chars) {
        short[] out = new short[chars.length()];
        for (int i = 0; i < out.length; i++) {
            out[i] = (short) chars.charAt(i);
        }
        return out;
    }
}
