/*
 * Splits text on '.' one part per call. After the last part, and at an empty segment such as
 * between two dots or before a leading dot, next returns an empty view; for a.b it returns a, b,
 * then empty on every further call.
 */
package com.daldevo.it.pdf;

final class PathTokenizer {

    private final Chars text;
    private int pos;

    PathTokenizer(Chars text) {
        this.text = text;
    }

    StringView next() {
        int start = pos;
        while (pos < text.length() && text.charAtChecked(pos) != '.') {
            pos++;
        }
        int length = pos - start;
        if (pos < text.length() && text.charAtChecked(pos) == '.') {
            pos++;
        }
        return text.view().subView(start, length);
    }
}
