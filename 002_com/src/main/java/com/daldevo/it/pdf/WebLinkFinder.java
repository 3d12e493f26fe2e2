/*
 * Finds web and e-mail links in a text layout's glyphs. findLinks cuts the glyph text into tokens
 * at spaces, generated glyphs and the last glyph, strips trailing punctuation, and tries matchUrl
 * before matchEmail on each token. Results go into a list that findLinks clears and refills, and
 * the index-based getters read only that list, so they reflect the latest findLinks call and
 * report nothing before the first one. A hyphen followed by line-break glyphs keeps a token open,
 * so a link split across lines can match as one.
 */
package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

/// Find links in text layout.
public final class WebLinkFinder {
    /// Byte range in text layout.
    public record Range(int start, int end) {}
    /// Link text with location.
    public record LinkMatch(int start, int end, Chars text) {}

    /**
     * The prefixes are lowercase ASCII, and matchUrl searches a lowercased copy of the token, so
     * URL prefixes match regardless of case.
     */
    private static final Chars httpPrefix = makePrefix("http");
    private static final Chars wwwPrefix = makePrefix("www.");
    private static final Chars mailtoPrefix = makePrefix("mailto:");

    private static Chars makePrefix(String s) {
        return Chars.fromAscii(PdfKey.of(s).view());
    }

    private final TextLayout source;
    private final List<LinkMatch> matches = new ArrayList<>();

    /// Links finder that uses given text layout as input.
    public WebLinkFinder(TextLayout source) {
        this.source = source;
    }

    /// Number of links found.
    public int getCount() {
        return matches.size();
    }

    /// Link text or empty string.
    public Chars getLink(int index) {
        // An out-of-range index yields Chars.EMPTY rather than throwing; getSpan and getTokens use
        // the same bounds test.
        return (index >= 0 && index < matches.size()) ? matches.get(index).text() : Chars.EMPTY;
    }

    /// Text layout area occupied by link.
    public Optional<Range> getSpan(int index) {
        if (index >= 0 && index < matches.size()) {
            LinkMatch m = matches.get(index);
            // For matches stored by findLinks, the second component holds the match length counted
            // from its start, not a last index.
            return Optional.of(new Range(m.start(), m.end()));
        }
        return Optional.empty();
    }

    /// Extract glyph bounding boxes for link denoted by index.
    public List<FloatRect2> getTokens(int index) {
        if (index >= 0 && index < matches.size() && source != null) {
            LinkMatch m = matches.get(index);
            // glyphBoxes receives the stored start and length unchanged; a null source gives an
            // empty list.
            return source.glyphBoxes(m.start(), m.end());
        }
        return new ArrayList<>();
    }

    /// Find links in text layout.
    public void findLinks() {
        // Earlier results are dropped first, so repeated calls never accumulate duplicates.
        matches.clear();
        if (source == null) {
            return;
        }
        // hasPreHyphen records whether the latest non-delimiter glyph was a hyphen. joinedLines
        // marks a token that was carried over a line break and still holds CR or LF characters.
        boolean hasPreHyphen = false;
        boolean joinedLines = false;
        int lineStart = 0;
        int glyphsCount = source.glyphCount();
        Chars glyphsText = source.getGlyphs();
        for (int i = 0; i < glyphsCount; ++i) {
            TextLayout.Glyph glyph = source.glyph(i);
            // A token ends at a generated glyph, at a space or at the final glyph. All other
            // glyphs only update hasPreHyphen.
            if (glyph.kind() == TextLayout.GlyphType.GENERATED || glyph.unicode() == ' ' || i == glyphsCount - 1) {
                int lineLength = i - lineStart;
                // The final glyph has no delimiter after it, so it is counted into the token, even
                // when it is a space.
                if (i == glyphsCount - 1) { // The last character.
                    lineLength++;
                } else if (hasPreHyphen && (glyph.unicode() == '\n' || glyph.unicode() == '\r')) {
                    // lineStart is not reset here, so the token goes on across the break. Because
                    // delimiters never clear hasPreHyphen, consecutive generated CR and LF glyphs
                    // after a hyphen are all skipped.
                    joinedLines = true;
                    continue;
                }
                Chars candidate = glyphsText.substring(lineStart, lineLength);
                if (joinedLines) {
                    // Both line-break characters are removed, so the URL text reads as one piece.
                    candidate = removeChar(removeChar(candidate, '\n'), '\r');
                    joinedLines = false;
                }
                // Each U+FFFE in the token becomes '-' before matching, so the link text carries a
                // hyphen at those places.
                candidate = replaceChar(candidate, '\ufffe', '-');
                // Tokens of five characters or fewer are never checked.
                if (candidate.length() > 5) {
                    // Trim trailing punctuation (commas, periods, closing brackets) that isn't part of the link
                    while (candidate.length() > 0) {
                        char lastCh = candidate.last();
                        if (lastCh == ')' || lastCh == '>' || lastCh == ',' || lastCh == '.') {
                            candidate = candidate.head(candidate.length() - 1);
                            // lineLength shrinks with each stripped character. The test below
                            // therefore checks the trimmed length, and an e-mail span leaves those
                            // characters out.
                            --lineLength;
                        } else {
                            break;
                        }
                    }
                    if (lineLength > 5) {
                        Optional<LinkMatch> linkMatch = matchUrl(candidate);
                        if (linkMatch.isPresent()) {
                            LinkMatch m = linkMatch.get();
                            // matchUrl returns positions relative to the token, so lineStart is
                            // added to map them to layout indices.
                            matches.add(new LinkMatch(m.start() + lineStart, m.end(), m.text()));
                        } else {
                            Optional<Chars> emailLink = matchEmail(candidate);
                            if (emailLink.isPresent()) {
                                // An e-mail match records the span of the whole trimmed token,
                                // even if matchEmail cut text from either side.
                                matches.add(new LinkMatch(lineStart, lineLength, emailLink.get()));
                            }
                        }
                    }
                }
                // The next token starts just after the delimiter glyph.
                lineStart = i + 1;
            } else {
                hasPreHyphen = (glyph.kind() == TextLayout.GlyphType.HYPHEN || (glyph.kind() == TextLayout.GlyphType.NORMAL && glyph.unicode() == '-'));
            }
        }
    }

    Optional<LinkMatch> matchUrl(Chars candidateText) {
        Chars candidate = candidateText.changeCaseLower();
        OptionalInt getPrefix = candidate.indexOf(httpPrefix.view());
        if (getPrefix.isPresent()) {
            int pos = getPrefix.getAsInt() + httpPrefix.length();
            if (candidate.length() > pos + 4) {
                if (candidate.charAtChecked(pos) == 's') {
                    ++pos;
                }
                if (candidate.charAtChecked(pos) == ':' && candidate.charAtChecked(pos + 1) == '/' && candidate.charAtChecked(pos + 2) == '/') {
                    pos += 3;
                    // findBalancedEnd first cuts the end back before a closer that matches an
                    // opener preceding the URL. findUrlEnd then trims hosts that have no path.
                    int end = findUrlEnd(candidate, pos, findBalancedEnd(candidate, getPrefix.getAsInt(), candidate.length() - 1));
                    if (end > pos) {
                        int start = getPrefix.getAsInt();
                        int length = end - start + 1;
                        // Positions come from the lowercased copy, but the text is cut from
                        // candidateText, so the original case is kept.
                        return Optional.of(new LinkMatch(start, length, candidateText.substring(start, length)));
                    }
                }
            }
        }
        OptionalInt getWWW = candidate.indexOf(wwwPrefix.view());
        if (getWWW.isPresent()) {
            int pos = getWWW.getAsInt() + wwwPrefix.length();
            if (candidate.length() > pos) {
                int end = findUrlEnd(candidate, getWWW.getAsInt(), findBalancedEnd(candidate, getWWW.getAsInt(), candidate.length() - 1));
                if (end > pos) {
                    int start = getWWW.getAsInt();
                    int length = end - start + 1;
                    WideStringBuilder builder = new WideStringBuilder();
                    builder.appendText("http://");
                    builder.appendString(candidateText.substring(start, length));
                    return Optional.of(new LinkMatch(start, length, builder.toText()));
                }
            }
        }
        return Optional.empty();
    }

    Optional<Chars> matchEmail(Chars candidateText) {
        Chars candidate = candidateText;
        OptionalInt atPos = candidate.indexOf('@');
        // An '@' at either end can never form an address.
        if (atPos.isEmpty() || atPos.getAsInt() == 0 || atPos.getAsInt() == candidate.length() - 1) {
            return Optional.empty();
        }
        int domainPos = atPos.getAsInt();
        for (int i = atPos.getAsInt(); i > 0; --i) {
            char c = candidate.charAtChecked(i - 1);
            if (c == '_' || c == '-' || CharUtil.isAlnum(c)) {
                continue;
            } else if (c == '.' && i != domainPos && i != 1) {
                domainPos = i - 1; // Check if it can be a sub-domain at the next iteration.
                continue;
            } else if (i != atPos.getAsInt()) {
                if (i == domainPos) {
                    // If the walk stopped just left of an accepted dot, that dot is cut off too.
                    ++i;
                }
                candidate = candidate.trimHead(candidate.length() - i);
                break;
            } else {
                return Optional.empty();
            }
        }
        atPos = candidate.indexOf('@');
        if (atPos.isEmpty() || atPos.getAsInt() == 0) {
            return Optional.empty();
        }
        // Trailing dots are removed before the domain is checked; the domain then needs a dot that
        // is not right after the '@'.
        candidate = trimTrailing(candidate, '.');
        OptionalInt dotPos = candidate.indexOf('.', atPos.getAsInt() + 1);
        if (dotPos.isEmpty() || dotPos.getAsInt() == atPos.getAsInt() + 1) {
            return Optional.empty();
        }
        final int len = candidate.length();
        int lastDotPos = 0;
        for (int i = atPos.getAsInt() + 1; i < len; ++i) {
            char c = candidate.charAtChecked(i);
            if (c == '-' || CharUtil.isAlnum(c)) {
                continue;
            } else if (c == '.' && i != lastDotPos + 1) {
                lastDotPos = i;
                continue;
            } else {
                int lastPos = i == lastDotPos + 1 ? i - 2 : i - 1;
                if (lastDotPos <= 0 || lastPos - atPos.getAsInt() < 3) {
                    return Optional.empty();
                }
                candidate = candidate.head(lastPos + 1);
                break;
            }
        }
        if (!candidate.contains(mailtoPrefix.view())) {
            WideStringBuilder builder = new WideStringBuilder();
            builder.appendText("mailto:");
            builder.appendString(candidate);
            candidate = builder.toText();
        }
        return Optional.of(candidate);
    }

    /**
     * A '/' at or after start means the URL has a path, and defaultEnd is kept as it is.
     */
    private static int findUrlEnd(Chars candidate, int start, int defaultEnd) {
        if (candidate.indexOf('/', start).isPresent()) {
            return defaultEnd;
        }
        int end = defaultEnd;
        char start0 = candidate.charAtChecked(start);
        if (start0 == '[') {
            // Maybe IPv6, find closing bracket and port number.
            OptionalInt closePos = candidate.indexOf(']', start + 1);
            if (closePos.isPresent()) {
                end = closePos.getAsInt();
                // Check the optional port.
                if (end > start + 1) {
                    final int len = candidate.length();
                    if (end + 1 < len && candidate.charAtChecked(end + 1) == ':') {
                        start = end + 2;
                        while (start < len && CharUtil.isDigit(candidate.charAtChecked(start))) {
                            ++start;
                        }
                        if (start > end + 2 && start <= len) {
                            end = start - 1;
                        }
                    }
                }
            }
        } else {
            // Step back over trailing ASCII characters that cannot end a host name; stop at non-ASCII.
            while (end > start && candidate.charAtChecked(end) < 0x80) {
                char ch = candidate.charAtChecked(end);
                if (CharUtil.isDigit(ch) || ch >= 'a' && ch <= 'z' || ch == '.') {
                    break;
                }
                --end;
            }
        }
        return end;
    }

    private static int findClosing(Chars candidate, char closeChar, int start, int end) {
        for (int i = end; i >= start; --i) {
            if (candidate.charAtChecked(i) == closeChar) {
                // Returns the index just before the last closer found between start and end. If
                // there is none, end comes back unchanged.
                return i - 1;
            }
        }
        return end;
    }

    private static int findBalancedEnd(Chars candidate, int start, int end) {
        for (int i = 0; i < start; ++i) {
            switch (candidate.charAtChecked(i)) {
                case '(':
                    end = findClosing(candidate, ')', start, end);
                    break;
                case '\'':
                    end = findClosing(candidate, '\'', start, end);
                    break;
                case '"':
                    end = findClosing(candidate, '"', start, end);
                    break;
                case '[':
                    end = findClosing(candidate, ']', start, end);
                    break;
                case '{':
                    end = findClosing(candidate, '}', start, end);
                    break;
                case '<':
                    end = findClosing(candidate, '>', start, end);
                    break;
            }
        }
        return end;
    }

    private static Chars trimTrailing(Chars text, char trim) {
        int endPos = text.length();
        while (endPos > 0 && text.charAtChecked(endPos - 1) == trim) {
            --endPos;
        }
        // When there is nothing to trim, the same instance is returned.
        if (endPos == text.length()) {
            return text;
        }
        return text.head(endPos);
    }

    private static Chars removeChar(Chars source, char chToRemove) {
        OptionalInt p = source.indexOf(chToRemove);
        // When the character is absent, the source is returned as it is, with no copy made.
        if (p.isEmpty()) {
            return source;
        }
        WideStringBuilder builder = new WideStringBuilder();
        for (int i = 0; i < source.length(); ++i) {
            char ch = source.charAtChecked(i);
            if (ch != chToRemove) {
                builder.append(ch);
            }
        }
        return builder.toText();
    }

    private static Chars replaceChar(Chars source, char chCode, char newChar) {
        OptionalInt p = source.indexOf(chCode);
        // When the character is absent, the source is returned as it is; otherwise a copy is built
        // with every occurrence replaced.
        if (p.isEmpty()) {
            return source;
        }
        WideStringBuilder builder = new WideStringBuilder();
        for (int i = 0; i < source.length(); ++i) {
            char ch = source.charAtChecked(i);
            if (ch == chCode) {
                ch = newChar;
            }
            builder.append(ch);
        }
        return builder.toText();
    }
}
