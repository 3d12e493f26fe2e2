package com.daldevo.it.pdf;

/** Text as the bytes of a PDF text string. */
public final class TextEncoding {

    private TextEncoding() {
    }

    /** PDFDocEncoding where every character has a code there, else UTF-16BE with a byte order mark. */
    public static PdfKey encode(String text) {
        return FilterChain.toKey(Chars.ofString(text).view());
    }
}
