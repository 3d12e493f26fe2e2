package com.daldevo.it.codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * The Brotli static dictionary.
 *
 * <p>122784 bytes ({@code dictionary.bin}) holding the words of length 4–24 that can be reached
 * with a static-dictionary distance. Word length {@code L}'s slice starts at {@code wordOffsets[L]}
 * and holds {@code 1<<wordIndexBits[L]} words stored back-to-back.
 */
final class BrotliDictionary {

    static final int MIN_WORD_LENGTH = 4;
    static final int MAX_WORD_LENGTH = 24;

    private BrotliDictionary() {
    }

    /** Bit width of the index field that selects a word within each length bucket. */
    static final int[] wordIndexBits = {
            0, 0, 0, 0, 10, 10, 11, 11,
            10, 10, 10, 10, 10, 9, 9, 8,
            7, 7, 8, 7, 7, 6, 6, 5,
            5, 0, 0, 0, 0, 0, 0, 0,
    };

    /** Data offset of each length bucket; the final entry is the total dictionary size (sentinel). */
    static final int[] wordOffsets = {
            0, 0, 0, 0, 0, 4096, 9216, 21504,
            35840, 44032, 53248, 63488, 74752, 87040, 93696, 100864,
            104704, 106752, 108928, 113536, 115968, 118528, 119872, 121280,
            122016, 122784, 122784, 122784, 122784, 122784, 122784, 122784,
    };

    static final int DICTIONARY_SIZE = 122784;

    private static final byte[] dictionary = loadDictionary();

    private static byte[] loadDictionary() {
        try (InputStream in = BrotliDictionary.class.getResourceAsStream("dictionary.bin")) {
            if (in == null) {
                throw new UncheckedIOException(new IOException("missing resource: dictionary.bin"));
            }
            byte[] data = in.readAllBytes();
            if (data.length != DICTIONARY_SIZE) {
                throw new UncheckedIOException(
                        new IOException("dictionary.bin is " + data.length + " bytes, expected " + DICTIONARY_SIZE));
            }
            // Each bucket's offset must agree with the size bits of the bucket before it.
            for (int length = 0; length < 31; length++) {
                int rangeBytes = wordIndexBits[length] == 0 ? 0 : length << wordIndexBits[length];
                if (wordOffsets[length + 1] != wordOffsets[length] + rangeBytes) {
                    throw new UncheckedIOException(
                            new IOException("dictionary offsets disagree with the size bits at length " + length));
                }
            }
            if (wordOffsets[31] != DICTIONARY_SIZE) {
                throw new UncheckedIOException(
                        new IOException("dictionary offsets do not end at the data size"));
            }
            return data;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static byte[] getDictionary() {
        return dictionary;
    }

    /** Number of distinct words of the given length available for distance-addressed copies. */
    static int wordIndexRange(int length) {
        int bits = wordIndexBits[length];
        return bits == 0 ? 0 : 1 << bits;
    }

    /** Byte offset of the word with the given index inside its length bucket. */
    static int wordOffset(int length, int index) {
        return wordOffsets[length] + index * length;
    }
}
