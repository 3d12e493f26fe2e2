package com.daldevo.it.pdf;

/**
 * Splits content-stream style text (a /DA string, a CMap) into words. Each word is returned as
 * written: a name keeps its '/', a hex string its {@code <...>}, a literal string its
 * {@code (...)}; {@code <<}, {@code >>}, {@code [}, {@code ]}, {@code {}} and {@code }} are
 * words of their own. White space and {@code %} comments are skipped, and an empty word marks
 * the end.
 */
public final class TokenReader {
    private final byte[] data;
    private int position;

    public TokenReader(byte[] data) {
        this.data = data;
    }

    public int getPosition() { return position; }

    public void setPosition(int position) { this.position = Math.max(0, Math.min(position, data.length)); }

    /** The next word, viewing the data; empty at the end. */
    public PdfName nextToken() {
        skipSpaceAndComments();
        if (position >= data.length) {
            return PdfName.EMPTY;
        }
        int start = position;
        int c = data[position++] & 0xFF;
        if (c == '/') {
            while (position < data.length && isRegular(data[position] & 0xFF)) {
                position++;
            }
        } else if (c == '<') {
            if (position < data.length && data[position] == '<') {
                position++;
            } else {
                while (position < data.length && data[position++] != '>') {
                    // hex digits up to '>'
                }
            }
        } else if (c == '>') {
            if (position < data.length && data[position] == '>') {
                position++;
            }
        } else if (c == '(') {
            int nesting = 1;
            while (position < data.length && nesting > 0) {
                int b = data[position++] & 0xFF;
                if (b == '\\') {
                    position = Math.min(position + 1, data.length);
                } else if (b == '(') {
                    nesting++;
                } else if (b == ')') {
                    nesting--;
                }
            }
        } else if (!ActionUtil.isDelimiter(c)) {
            while (position < data.length && isRegular(data[position] & 0xFF)) {
                position++;
            }
        }
        return PdfName.of(data, start, position - start);
    }

    private static boolean isRegular(int c) {
        return !ActionUtil.isWhitespace(c) && !ActionUtil.isDelimiter(c);
    }

    private void skipSpaceAndComments() {
        while (position < data.length) {
            int c = data[position] & 0xFF;
            if (ActionUtil.isWhitespace(c)) {
                position++;
            } else if (c == '%') {
                while (position < data.length && !ActionUtil.isEol(data[position] & 0xFF)) {
                    position++;
                }
            } else {
                return;
            }
        }
    }
}
