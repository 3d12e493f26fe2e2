package com.daldevo.it.pdf;

/**
 * Reads a content stream token by token. Strings, arrays, dictionaries, booleans and null are
 * reported as OBJECT without being consumed, so readObject can read them whole.
 */
public final class ContentLexer {

    public enum TokenType {
        KEYWORD,
        NAME,
        NUMBER,
        OBJECT,
        END_OF_DATA
    }

    private static final PdfName TRUE = PdfName.ofAscii("true");
    private static final PdfName FALSE = PdfName.ofAscii("false");
    private static final PdfName NULL = PdfName.ofAscii("null");
    private static final PdfName DICT_CLOSE = PdfName.ofAscii(">>");
    private static final PdfKey FILTER_KEY = PdfKey.of("Filter");
    private static final PdfKey WIDTH_KEY = PdfKey.of("Width");
    private static final PdfKey HEIGHT_KEY = PdfKey.of("Height");
    private static final PdfKey BPC_KEY = PdfKey.of("BitsPerComponent");
    private static final PdfKey IMAGE_MASK_KEY = PdfKey.of("ImageMask");

    private final byte[] data;
    private final TokenReader words;
    private final ObjectStreamReader objects;
    private PdfName token = PdfName.EMPTY;

    public ContentLexer(byte[] data) {
        this.data = data;
        this.words = new TokenReader(data);
        this.objects = new ObjectStreamReader(ReadOnlySpanStream.of(data));
    }

    public TokenType nextToken() {
        int start = words.getPosition();
        token = words.nextToken();
        if (token.isEmpty()) {
            return TokenType.END_OF_DATA;
        }
        int first = token.byteAt(0);
        if (first == '/') {
            return TokenType.NAME;
        }
        if (first == '(' || first == '[' || first == '<' && !token.equals(DICT_CLOSE)
                || token.equals(TRUE) || token.equals(FALSE) || token.equals(NULL)) {
            words.setPosition(start);
            return TokenType.OBJECT;
        }
        for (int i = 0; i < token.length(); i++) {
            if (!ActionUtil.isNumeric(token.byteAt(i))) {
                return TokenType.KEYWORD;
            }
        }
        return TokenType.NUMBER;
    }

    /** The text of the last token, a name with its '/'. */
    public PdfName getToken() {
        return token;
    }

    public int getPosition() {
        return words.getPosition();
    }

    public void setPosition(int position) {
        words.setPosition(position);
    }

    /** Reads the object at the position, nested arrays and dictionaries included; null if none. */
    public PdfObject readObject() {
        return parseObject(true, false, 0);
    }

    /**
     * Reads one object at the position. The flags and depth are the callers' form; the object
     * reader limits nesting itself.
     */
    public PdfObject parseObject(boolean allowNested, boolean inArray, int depth) {
        objects.seek(words.getPosition());
        PdfObject object = objects.parseObject(null);
        words.setPosition((int) objects.getPosition());
        return object;
    }

    /**
     * Reads the data of an inline image that starts after the ID keyword, and leaves the position
     * at its end. Unfiltered data has the length its size, components and bits give; filtered
     * data runs to the EI keyword.
     */
    public PdfStream readInlineImage(CoreDocument document, PdfDictionary dict, PdfObject colorSpace) {
        int start = words.getPosition();
        // A single white-space byte separates ID from the data.
        if (start < data.length && ActionUtil.isWhitespace(data[start] & 0xFF)) {
            start++;
        }
        int end;
        if (!dict.hasKey(FILTER_KEY)) {
            int components = 1;
            int bits = 1;
            if (!dict.getBoolean(IMAGE_MASK_KEY, false)) {
                PdfResourceCache cache = PdfResourceCache.forDocument(document);
                ColorSpace space = colorSpace == null ? null
                        : cache != null ? cache.loadColorSpace(colorSpace, null) : ColorSpace.parse(colorSpace);
                if (space == null) {
                    return null;
                }
                components = space.getComponentCount();
                bits = dict.getInt(BPC_KEY);
            }
            long rowBytes = ((long) dict.getInt(WIDTH_KEY) * components * bits + 7) / 8;
            long size = rowBytes * dict.getInt(HEIGHT_KEY);
            if (size <= 0 || size > data.length - start) {
                return null;
            }
            end = start + (int) size;
        } else {
            end = findEndImage(start);
            if (end < 0) {
                return null;
            }
        }
        byte[] bytes = new byte[end - start];
        System.arraycopy(data, start, bytes, 0, bytes.length);
        words.setPosition(end);
        return new PdfStream(bytes, dict);
    }

    /** The offset of the white space before an EI keyword that stands alone, or -1. */
    private int findEndImage(int from) {
        for (int i = from; i + 2 < data.length; i++) {
            if (ActionUtil.isWhitespace(data[i] & 0xFF) && data[i + 1] == 'E' && data[i + 2] == 'I'
                    && (i + 3 == data.length || ActionUtil.isWhitespace(data[i + 3] & 0xFF)
                    || ActionUtil.isDelimiter(data[i + 3] & 0xFF))) {
                return i;
            }
        }
        return -1;
    }

    /** Same as nextToken. */
    public TokenType nextType() {
        return nextToken();
    }

    /** Same as getToken. */
    public PdfName read() {
        return token;
    }

    /** Same as getPosition. */
    public int position() {
        return getPosition();
    }

    /** Same as setPosition. */
    public void seek(int position) {
        setPosition(position);
    }

    /** Same as parseObject. */
    public PdfObject readValue(boolean allowNested, boolean inArray, int depth) {
        return parseObject(allowNested, inArray, depth);
    }
}
