package xss.it.pdf.text;

/**
 * Both values are stored as given; nothing here checks their range or sign.
 */
public record PdfTextMatch(int startChar, int charCount) {

    /** Index of the first matched character. */
    public int startChar() {
        return startChar;
    }

    /** Number of characters the match spans. */
    public int charCount() {
        return charCount;
    }
}
