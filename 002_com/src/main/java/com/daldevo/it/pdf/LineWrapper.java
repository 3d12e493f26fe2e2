package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

/// Searches the text of a text layout for a phrase.
public final class LineWrapper {
    /// Obtain a search iterator.
    /// @param layout         Text layout of the whole document.
    /// @param text           The text to search for.
    /// @param options        Search options.
    /// @param startIndex     If set, the position to start searching from.
    /// @return A new search iterator ready to be used.
    public static LineWrapper create(TextLayout layout, Chars text, WrapOptions options, OptionalInt startIndex) {
        // The layout text is normalized the same way in the constructor, so both sides share case.
        List<Chars> words = splitWords(normalize(text, options.preserveCase()));
        LineWrapper wrapper = new LineWrapper(layout, words, options, startIndex);
        wrapper.isEmpty();
        return wrapper;
    }

    /// Special characteristics of the search string.
    /// These properties provide additional parameters to locate the search string in the source.
    /// @param preserveCase The search string carries case information. By default, it is uncased (lower case).
    /// @param wholeWord The search string should be a standalone word.
    /// @param reversed Search the provided string backwards.
    public record WrapOptions(boolean preserveCase, boolean wholeWord, boolean reversed) {}

    private final TextLayout source;
    private final WrapOptions options;
    private final List<Chars> words;
    private OptionalInt start;
    private OptionalInt end;
    private final Chars text;
    private int startOffset;
    private int lastEnd = -1;

    private int mapOffset(int offset) {
        // Maps a position in the searched text to the text layout's index.
        return source.checkIndex(offset);
    }

    private boolean isEmpty() {
        return text.isEmpty() || !words.isEmpty();
    }

    private LineWrapper(TextLayout source, List<Chars> words, WrapOptions options, OptionalInt startIndex) {
        this.source = source;
        this.text = normalize(source.getGlyphs(), options.preserveCase());
        this.words = words;
        this.options = options;
        if (!text.isEmpty()) {
            // An empty startIndex starts the search at the beginning of the text.
            start = startIndex.isPresent() ? startIndex : OptionalInt.of(0);
            end = startIndex.isPresent() ? startIndex : OptionalInt.of(text.length() - 1);
        } else {
            start = OptionalInt.empty();
            end = OptionalInt.empty();
        }
    }

    /// Find the next occurrence of the search string.
    /// @return `true` if found; the match is then available from `getStart()` and `getLength()`.
    public boolean advance()
    // Iterative search from the previous stop position.
    {
        // Words are found in order by indexOf from pos. Only blanks ('\n', ' ', '\r', 0xa0) may
        // lie between them, and a blank is required unless a wide character sits at the join. On
        // failure the search restarts from word 0.
        if (!text.isEmpty() && !start.isEmpty()) {
            final int textLen = text.length();
            int pos = start.getAsInt();
            // Once a forward search passes the end of the text, every further call returns false.
            if (pos >= textLen) {
                return false;
            }
            boolean hasPreSpace = false;
            int wordPos = 0;
            final int wordsCount = words.size();
            for (int wordIndex = 0; wordIndex < wordsCount; ++wordIndex) {
                Chars word = words.get(wordIndex);
                if (word.isEmpty()) {
                    if (wordIndex == wordsCount - 1) {
                        // A trailing empty word requires a blank after the match.
                        if (pos >= textLen) {
                            return false;
                        }
                        char ch = text.charAtChecked(pos);
                        if (ch == '\n' || ch == ' ' || ch == '\r' || ch == 0xa0) {
                            wordPos = pos + 1;
                            break;
                        }
                        // Restart from word 0.
                        wordIndex = -1;
                    } else if (wordIndex == 0) {
                        // A leading empty word sets hasPreSpace, so the next real word needs a
                        // blank before it.
                        hasPreSpace = true;
                    }
                    continue;
                }
                // Check the string itself, starting from pos.
                OptionalInt getWordPos = text.indexOf(word.view(), pos);
                if (getWordPos.isEmpty()) {
                    return false;
                }
                wordPos = getWordPos.getAsInt();
                // Inclusive index of the word's last character.
                int wordLastPos = wordPos + word.length() - 1;
                if (wordIndex == 0) {
                    startOffset = wordPos;
                }
                // skipReplace stays true while the current word is accepted.
                boolean skipReplace = true;
                if (wordIndex == 0 || hasPreSpace) {
                    // A leading space in the search string requires a blank before the match.
                    if (hasPreSpace && wordPos > 0) {
                        char ch = text.charAtChecked(wordPos - 1);
                        if (ch == '\n' || ch == ' ' || ch == '\r' || ch == 0xa0) {
                            startOffset = wordPos - 1;
                        } else {
                            startOffset = wordPos;
                            skipReplace = false;
                        }
                    }
                } else {
                    char ch = word.charAtChecked(0);
                    char lastChars = words.get(wordIndex - 1).last();
                    // A gap must consist only of blanks. With no gap, only a wide character on
                    // either side lets words abut.
                    if (pos != wordPos || isWideChar(lastChars) || isWideChar(ch)) {
                        // Check that between chars there are only blanks.
                        for (int posI = pos; posI < wordPos; ++posI) {
                            ch = text.charAtChecked(posI);
                            if (ch == '\n' || ch == ' ' || ch == '\r' || ch == 0xa0) {
                                continue;
                            }
                            skipReplace = false;
                            break;
                        }
                    } else {
                        // Adjacent words of non-wide characters must be separated by a blank.
                        skipReplace = false;
                    }
                }
                if (options.wholeWord() && skipReplace) {
                    skipReplace = isIsolated(text, wordPos, wordLastPos);
                }
                if (skipReplace) {
                    pos = wordLastPos + 1;
                } else {
                    // Resumes past the first real word's occurrence; when hasPreSpace is set, word
                    // 0 is empty and word 1 is used for the length.
                    pos = startOffset + words.get(hasPreSpace ? 1 : 0).length();
                    // Restart from word 0.
                    wordIndex = -1;
                }
            }
            // Inclusive index of the match's last character. With a trailing empty word, wordPos
            // is one past the blank, so lastEnd lands on the blank and the match includes it.
            lastEnd = wordPos + words.get(words.size() - 1).length() - 1;
            // Forward searching resumes after lastEnd, so matches do not overlap; reversed
            // searching resumes one past startOffset.
            if (options.reversed()) {
                start = OptionalInt.of(startOffset + 1);
                end = OptionalInt.of(lastEnd - 1);
            } else {
                start = OptionalInt.of(lastEnd + 1);
                end = OptionalInt.of(startOffset - 1);
            }
            return true;
        }
        return false;
    }

    /// Get the search result start, access it only if `advance()` returned `true`.
    /// @return The index of the found string.
    public int getStart() {
        // Valid only after advance() returned true.
        return mapOffset(startOffset);
    }

    /// Return the length of the found search string.
    /// @return The string length.
    public int getLength() {
        // Measured in layout positions, because mapped offsets need not be contiguous. Example:
        // first 10, last 14 gives 5.
        int first = mapOffset(startOffset);
        int last = mapOffset(lastEnd);
        return last - first + 1;
    }

    /**
     * Codes from 255 upward count as wide, except the Arabic and Cyrillic blocks, General
     * Punctuation and the one listed code. Wide characters may abut neighbouring words.
     */
    private static boolean isWideChar(final int ch) {
        return (ch >= 255
                && !(ch >= 1536 && ch <= 1791)
                && !(ch >= 65136 && ch <= 65279)
                && !(ch >= 64336 && ch <= 65023)
                && !(ch >= 1024 && ch <= 1279)
                && !(ch >= 1280 && ch <= 1327)
                && !(ch >= 42560 && ch <= 42655)
                && !(ch >= 11744 && ch <= 11775)
                && ch != 8467
                && !(ch >= 0x2000 && ch <= 0x206f)
        );
    }

    /**
     * A letter or digit touching either end rejects the match. A neighbour beyond the text is
     * '\0', which counts as a boundary.
     */
    private static boolean isIsolated(Chars text, int wordPos, int endPos) {
        if (wordPos > endPos) {
            return false;
        }
        char prevCh = '\0';
        char nextCh = '\0';
        int strLen = endPos - wordPos + 1;
        if (strLen == 0) {
            return false;
        }
        if (strLen == 1 && text.charAtChecked(wordPos) > 0xff) {
            return true;
        }
        if (wordPos >= 1) {
            prevCh = text.charAtChecked(wordPos - 1);
        }
        if (wordPos + strLen < text.length()) {
            nextCh = text.charAtChecked(wordPos + strLen);
        }
        if ((prevCh > 'A' && prevCh < 'a') || (prevCh > 'a' && prevCh < 'z') ||
                (prevCh > 'ﬀ' && prevCh < 'ﬆ') || CharUtil.isDigit(prevCh) ||
                (nextCh > 'A' && nextCh < 'a') || (nextCh > 'a' && nextCh < 'z') ||
                (nextCh > 'ﬀ' && nextCh < 'ﬆ') || CharUtil.isDigit(nextCh)) {
            return false;
        }
        if (('A' <= prevCh && prevCh <= 'Z') || ('a' <= prevCh && prevCh <= 'z') ||
                ('A' <= nextCh && nextCh <= 'Z') || ('a' <= nextCh && nextCh <= 'z')) {
            return false;
        }
        if (strLen > 0) {
            if (CharUtil.isDigit(prevCh) && CharUtil.isDigit(text.charAtChecked(wordPos))) {
                return false;
            }
            if (CharUtil.isDigit(nextCh) && CharUtil.isDigit(text.charAtChecked(endPos))) {
                return false;
            }
        }
        return true;
    }

    private static Chars normalize(Chars text, boolean caseSensitive) {
        return caseSensitive ? text : text.changeCaseLower();
    }

    /**
     * Returns the index-th space-separated word. Empty words occur only at the ends. Example: " ab
     * cd " gives "", "ab", "cd", "".
     */
    private static Optional<Chars> nthWord(Chars src, int index) {
        int startPos = 0;
        int length = src.length();
        while (index-- > 0) {
            OptionalInt getEnd = src.indexOf(' ', startPos);
            if (getEnd.isEmpty()) {
                // No enough words.
                return Optional.empty();
            }
            startPos = getEnd.getAsInt() + 1;
            while (startPos < length && src.charAtChecked(startPos) == ' ') {
                ++startPos;
            }
        }
        int wordLen;
        OptionalInt getSpace = src.indexOf(' ', startPos);
        if (getSpace.isPresent()) {
            wordLen = getSpace.getAsInt() - startPos;
        } else {
            wordLen = length - startPos;
        }
        if (wordLen < 0) {
            return Optional.empty();
        }
        return Optional.of(src.substring(startPos, wordLen));
    }

    private static List<Chars> splitWords(Chars text) {
        List<Chars> result = new ArrayList<>();
        int len = text.length();
        int i = 0;
        while (i < len && text.charAtChecked(i) == ' ') {
            ++i;
        }
        // Empty or all-space text becomes a single word holding the text itself.
        if (i == len) {
            result.add(text);
            return result;
        }
        int wordIndex = 0;
        while (true) {
            Optional<Chars> nthWord = nthWord(text, wordIndex);
            if (nthWord.isEmpty()) {
                return result;
            }
            Chars word = nthWord.get();
            if (word.isEmpty()) {
                result.add(Chars.EMPTY);
                ++wordIndex;
                continue;
            }
            // Wide characters become words of their own.
            i = 0;
            while (i < word.length()) {
                Chars next = word.substring(i, 1);
                char ch = word.charAtChecked(i);
                if (!isWideChar(ch)) {
                    ++i;
                    continue;
                }
                if (i > 0 && ch == '’') {
                    // A right single quotation mark inside a word stays in the word.
                    ++i;
                    continue;
                }
                // Each wide character becomes its own word. Example: "ab中cd" gives "ab", "中",
                // "cd".
                if (i > 0) {
                    result.add(word.head(i));
                }
                result.add(next);
                if (i == word.length() - 1) {
                    word = Chars.EMPTY;
                    break;
                }
                word = word.trimHead(word.length() - i - 1);
                i = 0;
            }
            if (!word.isEmpty()) {
                result.add(word);
            }
            ++wordIndex;
        }
    }

}
