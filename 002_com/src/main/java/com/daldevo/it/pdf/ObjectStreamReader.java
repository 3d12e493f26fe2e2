/*
 * Parses PDF syntax from a source wrapped in a ReadTracker. readByte refetches a byte window on
 * demand, readToken scans tokens into one shared buffer, and parseObject builds numbers,
 * references, booleans, nulls, strings, names, arrays, dictionaries and streams by recursive
 * descent. pos is relative to the base offset, while the window start and end bound are absolute,
 * so every read adds offset to pos. A stream body uses its Length only when a following endstream
 * token confirms it; otherwise the reader searches forward for endstream or endobj. parseIndirect
 * wraps one "N G obj" parse in a tracker checkpoint and drops the result if the tracker reports
 * dirty.
 */
package com.daldevo.it.pdf;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Generic PDF object parser — reads tokens, objects and values from a buffered source.
 *
 * <p>Reads go through a window of bytes fetched from the source; positions are relative
 * to the base offset given at construction.</p>
 */
public final class ObjectStreamReader {

    // ── Construction & configuration ────────────────────────────────────

    /**
     * When true, streams whose data was found keep a reference to the source range
     * instead of a copy of their bytes.
     */
    private boolean deferStreamData;

    /**
     * readStream reads this flag when it builds each stream, so it only affects streams parsed
     * after the call.
     */
    public void setDeferStreamData(boolean defer) { this.deferStreamData = defer; }

    /** A lexical token: token text plus whether it looks numeric. */
    public record Token(PdfKey text, boolean numeric) { }

    // ── Token keys (built from ASCII literals to avoid encoding issues) ─

    private static PdfKey asciiKey(String literal) {
        // Encoding as US-ASCII keeps keyword comparisons byte-for-byte, whatever the platform
        // charset is.
        return PdfKey.of(literal.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * These are compared with token text; the one- and two-byte delimiter keys match exactly the
     * short tokens that readToken emits for those characters.
     */
    private static final PdfKey KEY_R          = asciiKey("R");
    private static final PdfKey KEY_TRUE       = asciiKey("true");
    private static final PdfKey KEY_FALSE      = asciiKey("false");
    private static final PdfKey KEY_NULL       = asciiKey("null");
    private static final PdfKey KEY_LPAREN     = asciiKey("(");
    private static final PdfKey KEY_LT         = asciiKey("<");
    private static final PdfKey KEY_LBRACKET   = asciiKey("[");
    private static final PdfKey KEY_DICT_OPEN  = asciiKey("<<");
    private static final PdfKey KEY_DICT_CLOSE = asciiKey(">>");
    private static final PdfKey KEY_ENDOBJ     = asciiKey("endobj");
    private static final PdfKey KEY_STREAM     = asciiKey("stream");
    private static final PdfKey KEY_ENDSTREAM  = asciiKey("endstream");
    private static final PdfKey KEY_LENGTH     = asciiKey("Length");
    private static final PdfKey KEY_OBJ        = asciiKey("obj");

    // ── Parse context (source + position + buffer window) ──────────────

    private final ReadTracker tracker;
    /**
     * The absolute source position that relative pos 0 maps to.
     */
    private final long offset;
    /**
     * The absolute source length, taken once at construction; reads at or past it return -1.
     */
    private final long end;

    /** Read position, relative to {@code offset}. */
    private long pos;

    /**
     * The window starts empty, so the first read misses inBuffer and triggers fillBuffer.
     */
    private byte[] buffer = new byte[0];    // current window bytes
    private long bufferStart;               // absolute start of the window
    /**
     * A change only affects later refills; the current window keeps its length.
     */
    private int bufferSize = 4096;          // default window length

    /**
     * Nesting depth of parseObject calls; past 64 a nested array or dictionary yields null, which
     * bounds the recursion.
     */
    private int depth;

    /**
     * Every scan reuses this buffer. It stores at most 256 bytes, so longer tokens are consumed
     * but truncated. The array and stream checks inspect whatever the last scan left here.
     */
    private final byte[] tokenBuf = new byte[257];  // raw token bytes
    private int tokenLen;               // raw token length

    // ── Construction ━──────────────────────────────────────────────────

    public ObjectStreamReader(SpanFilter source) {
        // With base offset 0, relative and absolute positions are the same.
        this(source, 0L);
    }

    public ObjectStreamReader(SpanFilter source, long offset) {
        // A source that is already a ReadTracker is used directly, so its checkpoints and dirty
        // flag are the ones this reader consults; any other source gets wrapped.
        this.tracker = source instanceof ReadTracker t ? t : new ReadTracker(source, null);
        this.offset = offset;
        this.end = this.tracker.length();
    }

    // ── Positioning ──────────────────────────────────────────────────────

    /** Current read position. */
    public long getPosition() { return pos; }

    /** Same as {@link #getPosition}. */
    public long position() { return pos; }

    /** Move the read position (clamped to end). */
    public void seek(long newPos) { pos = Math.min(newPos, end); }

    // ── Buffering — internal byte-level access (private) ────────────────

    /** Set the length of windows fetched from the source. */
    public void setBufferSize(int size) { this.bufferSize = size; }

    /** Is this absolute position inside the current window? */
    private boolean inBuffer(long absPos) {
        // The window is half-open: it covers bufferStart up to, but not including, bufferStart +
        // buffer.length.
        return absPos >= bufferStart && absPos < bufferStart + buffer.length;
    }

    /** Read one byte at the current position; -1 for end / failure. */
    private int readByte() {
        // pos is relative and end is absolute, so the byte read is at pos + offset.
        long abs = pos + offset;
        if (abs >= end) {
            return -1;
        }
        if (!inBuffer(abs)) {
            if (!fillBuffer(abs)) {
                return -1;
            }
        }
        // Masking with 0xFF gives 0..255, which keeps -1 free to signal end or read failure. pos
        // advances only on success.
        int b = buffer[(int) (abs - bufferStart)] & 0xFF;
        pos++;
        return b;
    }

    /** Fill the window starting at the given absolute position; false if reading fails. */
    private boolean fillBuffer(long absPos) {
        if (absPos >= end) {
            return false;
        }
        // The window is cut short at the end of the source. Example: size 4096, end 10000, absPos
        // 8000 gives a 2000-byte window.
        long len = bufferSize;
        if (absPos + len > end) {
            len = end - absPos;
        }
        byte[] fill = new byte[(int) len];
        // On failure the window is emptied, so inBuffer misses and no stale bytes are served.
        if (!tracker.accepts(MutableByteSpan.wrap(fill), absPos)) {
            buffer = new byte[0];
            return false;
        }
        buffer = fill;
        bufferStart = absPos;
        return true;
    }

    // ── Lexical primitives ──────────────────────────────────────────────

    /** Skip to the next end-of-line (CR, LF or CRLF). */
    public void skipLine() {
        int c;
        while ((c = readByte()) >= 0) {
            // LF alone ends the line. At end of input the method just returns.
            if (c == 10) {
                return;
            }
            if (c == 13) {
                // For CRLF both bytes are consumed. A CR followed by anything else steps back one
                // byte, so that byte is read next.
                if ((c = readByte()) >= 0 && c != 10) {
                    pos--;
                }
                return;
            }
        }
    }

    /** Skip whitespace and "%…EOL" comments. */
    public void skipWhitespace() {
        int c = readByte();
        if (c < 0) {
            return;
        }
        while (true) {
            if (ActionUtil.isWhitespace(c)) {
                c = readByte();
                if (c < 0) {
                    return;
                }
            } else if (c == '%') {
                // A comment runs up to the first CR or LF. That byte then goes through the loop
                // again like any other byte.
                do {
                    c = readByte();
                    if (c < 0) {
                        return;
                    }
                } while (!ActionUtil.isEol(c));
            } else {
                // The first significant byte was already consumed, so step back to leave it for
                // the caller.
                pos--;
                return;
            }
        }
    }

    // ── Token scanning — internal (private) ─────────────────────────────

    /** Scan the next token into the reusable buffer and report whether it is numeric. */
    private boolean readToken() {
        tokenLen = 0;
        boolean numeric = true;
        skipWhitespace();
        int c = readByte();
        // At end of input the token is empty but still flagged numeric; callers check the text
        // length before trusting the flag.
        if (c < 0) {
            return numeric;
        }
        if (ActionUtil.isDelimiter(c)) {
            numeric = false;
            tokenBuf[tokenLen++] = (byte) c;
            // A name keeps its '/' and takes bytes until the first one that is neither regular nor
            // numeric. That byte is pushed back.
            if (c == '/') {
                while (true) {
                    c = readByte();
                    if (c < 0) {
                        return false;
                    }
                    if (!ActionUtil.isRegular(c) && !ActionUtil.isNumeric(c)) {
                        pos--;
                        break;
                    }
                    // overlong names are consumed but truncated
                    if (tokenLen < tokenBuf.length - 1) {
                        tokenBuf[tokenLen++] = (byte) c;
                    }
                }
            } else if (c == '<') {
                c = readByte();
                if (c < 0) {
                    return false;
                }
                // A second '<' forms the two-byte dictionary opener. Otherwise the byte is pushed
                // back, so readHexString starts on the first hex byte.
                if (c == '<') {
                    tokenBuf[tokenLen++] = (byte) c;
                } else {
                    pos--;
                }
            } else if (c == '>') {
                c = readByte();
                if (c < 0) {
                    return false;
                }
                // Same pairing for the dictionary closer; a lone '>' stays a one-byte token.
                if (c == '>') {
                    tokenBuf[tokenLen++] = (byte) c;
                } else {
                    pos--;
                }
            }
        } else {
            // Regular tokens are flagged numeric only if every byte is classed numeric. Bytes past
            // the 256-byte limit still count toward the flag.
            while (true) {
                if (tokenLen < tokenBuf.length - 1) {
                    tokenBuf[tokenLen++] = (byte) c;
                }
                if (!ActionUtil.isNumeric(c)) {
                    numeric = false;
                }
                c = readByte();
                if (c < 0) {
                    break;
                }
                // A delimiter or whitespace byte ends the token and is pushed back, so it starts
                // the next scan.
                if (ActionUtil.isDelimiter(c) || ActionUtil.isWhitespace(c)) {
                    pos--;
                    break;
                }
            }
        }
        return numeric;
    }

    /** Scan the next token, returning it with its numeric flag. */
    public Token nextToken() {
        boolean numeric = readToken();
        return new Token(PdfKey.ofRange(tokenBuf, 0, tokenLen), numeric);
    }

    /** Scan just the token text. */
    public PdfKey readKey() {
        return nextToken().text();
    }

    // ── Misc raw helpers ────────────────────────────────────────────────

    /** Bytes from the base offset to the end of the source. */
    public long available() {
        return end - offset;
    }

    /** Same as {@link #available}: the length of the source seen from the base offset. */
    public long length() {
        return available();
    }

    /** Scan the next token and parse it as an integer (0 if not numeric). */
    public int readInt() {
        Token t = nextToken();
        // A non-numeric token is still consumed, and the result is 0.
        return t.numeric() ? toInt(t.text()) : 0;
    }

    /** Fill the given array from the current position; false if the end is reached early. */
    public boolean readFully(byte[] target) {
        // On an early end the array keeps the bytes already read, and the remaining slots are left
        // as they were.
        for (int i = 0; i < target.length; i++) {
            int c = readByte();
            if (c < 0) {
                return false;
            }
            target[i] = (byte) c;
        }
        return true;
    }

    // ── Object parsing public API ───────────────────────────────────────

    public enum ParseMode { STRICT, LOOSE, }

    public PdfObject parseIndirect(ObjectTable table, ParseMode mode) {
        // The checkpoint spans the whole indirect-object parse, and the body checks isDirty before
        // the checkpoint closes.
        try (ReadTracker.Checkpoint ignored = tracker.new Checkpoint()) {
            return parseIndirectBody(table, mode);
        }
    }

    private PdfObject parseIndirectBody(ObjectTable table, ParseMode mode) {
        // The header must be two numeric tokens and then "obj", as in "12 0 obj". On any mismatch
        // pos goes back to where the header began and the result is null.
        long savePos = pos;
        Token t1 = nextToken();
        if (!t1.numeric() || t1.text().length() == 0) {
            pos = savePos;
            return null;
        }
        int objNum = toInt(t1.text());
        Token t2 = nextToken();
        if (!t2.numeric() || t2.text().length() == 0) {
            pos = savePos;
            return null;
        }
        int generation = toInt(t2.text());
        if (!readKey().equals(KEY_OBJ)) {
            pos = savePos;
            return null;
        }
        PdfObject obj = parseObject(table, mode);
        if (obj != null) {
            obj.setObjectNumber(objNum);
            obj.setGeneration(generation);
        }
        // A read failure anywhere in the body discards the object, even one that was built
        // successfully.
        if (tracker.isDirty()) {
            return null;
        }
        return obj;
    }

    // ── String & hex-string parsing ─────────────────────────────────────

    /** Read a literal {@code ( … )} string with full PDF escape decoding. */
    public PdfKey readLiteralString() {
        // The '(' was consumed as a token, so this is the first content byte. An exhausted source
        // gives an empty key.
        int c = readByte();
        if (c < 0) {
            return PdfKey.EMPTY;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int nesting = 0;
        int octalValue = 0;
        int state = 0; // 0 normal, 1 escape, 2 octal digit, 3 octal digit 2, 4 after escaped CR
        while (true) {
            switch (state) {
                case 0:
                    // Unescaped parentheses are balanced: an inner ')' closes an inner '(' and is
                    // kept as content. Only a ')' at nesting 0 ends the string, so (a(b)c) yields
                    // a(b)c.
                    if (c == ')') {
                        if (nesting == 0) {
                            return PdfKey.of(out.toByteArray());
                        }
                        nesting--;
                    } else if (c == '(') {
                        nesting++;
                    }
                    // An escaped byte is handled in state 1, so \( and \) never change the nesting
                    // count.
                    if (c == '\\') {
                        state = 1;
                        break;
                    }
                    out.write(c);
                    break;
                case 1:
                    // An octal escape takes up to three digits; for example \101 gives 65.
                    if (CharUtil.isOctalDigit(c)) {
                        octalValue = CharUtil.digitValue(c);
                        state = 2;
                        break;
                    } else {
                        // A backslash before a line end is a continuation. An LF is dropped here,
                        // while a CR moves to state 4 so that a following LF is also swallowed.
                        if (c == 13) {
                            state = 4;
                            break;
                        }
                        if (c == 'n') {
                            out.write(10);
                        } else if (c == 'r') {
                            out.write(13);
                        } else if (c == 't') {
                            out.write(9);
                        } else if (c == 'b') {
                            out.write(8);
                        } else if (c == 'f') {
                            out.write(12);
                        } else if (c != 10) {
                            out.write(c);
                        }
                        state = 0;
                        break;
                    }
                case 2:
                    if (CharUtil.isOctalDigit(c)) {
                        octalValue = octalValue * 8 + CharUtil.digitValue(c);
                        state = 3;
                        break;
                    } else {
                        // A non-digit ends the octal escape early. The value is written, and
                        // continue reprocesses the same byte in state 0 without reading; for
                        // example \12x gives 10 then x.
                        out.write(octalValue);
                        state = 0;
                        continue;
                    }
                case 3:
                    state = 0;
                    if (CharUtil.isOctalDigit(c)) {
                        octalValue = octalValue * 8 + CharUtil.digitValue(c);
                        // ByteArrayOutputStream.write keeps only the low 8 bits, so \777 (511) is
                        // stored as 0xFF.
                        out.write(octalValue);
                        break;
                    } else {
                        out.write(octalValue);
                        continue;
                    }
                // State 4 swallows the LF of an escaped CRLF; any other byte is reprocessed in
                // state 0.
                default:
                    state = 0;
                    if (c == 10) {
                        break;
                    }
                    continue;
            }
            c = readByte();
            // For an unterminated string, the bytes decoded so far are returned.
            if (c < 0) {
                readByte();
                return PdfKey.of(out.toByteArray());
            }
        }
    }

    /** Read a {@code < HEX >} hex string. */
    public byte[] readHexString() {
        // The '<' was consumed by the token scan. Bytes that are not hex digits are skipped until
        // '>' or the end.
        int c = readByte();
        if (c < 0) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean high = true;
        int value = 0;
        while (c != '>') {
            if (CharUtil.isHexDigit(c)) {
                int digit = CharUtil.hexValue(c);
                if (high) {
                    value = digit * 16;
                } else {
                    value += digit;
                    out.write(value);
                }
                high = !high;
            }
            c = readByte();
            if (c < 0) {
                break;
            }
        }
        // An odd digit count pads the last nibble with 0, so <ABC> gives bytes AB and C0.
        if (!high) {
            out.write(value);
        }
        return out.toByteArray();
    }

    public PdfObject parseObject(ObjectTable table) {
        // The public entry point always parses in LOOSE mode.
        return parseObject(table, ParseMode.LOOSE);
    }

    private PdfObject parseObject(ObjectTable table, ParseMode mode) {
        // The depth is decremented before the early return because the finally block below is not
        // reached from here.
        if (++depth > 64) {
            depth--;
            return null;
        }
        try {
            long tokenPos = pos;
            Token token = nextToken();
            PdfKey text = token.text();
            if (text.length() == 0) {
                return null;
            }
            if (token.numeric()) {
                // A reference needs two numeric tokens and then R, as in "12 0 R". In "[1 2 3]"
                // the token after 2 is not R, so pos rewinds to just after 1 and the number 1 is
                // returned.
                long afterNum = pos;
                Token generation = nextToken();
                if (!generation.numeric()) {
                    pos = afterNum;
                    return new PdfNumber(text.view());
                }
                Token keyword = nextToken();
                if (!keyword.text().equals(KEY_R)) {
                    pos = afterNum;
                    return new PdfNumber(text.view());
                }
                int objNum = toInt(text);
                // An object number that toInt reports as -1 gives null instead of a reference.
                return objNum == -1 ? null : new PdfReference(table, objNum);
            } else if (text.equals(KEY_TRUE) || text.equals(KEY_FALSE)) {
                return new PdfBoolean(text.equals(KEY_TRUE));
            } else if (text.equals(KEY_NULL)) {
                return new PdfNull();
            } else if (text.equals(KEY_LPAREN)) {
                return new PdfHexString(readLiteralString());
            } else if (text.equals(KEY_LT)) {
                return new PdfHexString(readHexString(), true);
            } else if (text.equals(KEY_LBRACKET)) {
                PdfArray array = new PdfArray();
                PdfObject element;
                // Elements are read until parseObject returns null, normally at the ']' token,
                // which matches no branch. Stream elements are dropped.
                while ((element = parseObject(table, ParseMode.LOOSE)) != null) {
                    if (!element.isStream()) {
                        array.add(element);
                    }
                }
                // STRICT keeps the array only if the last scanned token began with ']'; ending at
                // end of input or on an unknown token returns null.
                if (mode == ParseMode.LOOSE || tokenBuf[0] == ']') {
                    return array;
                }
                return null;
            } else if (text.byteAt(0) == '/') {
                // The name text is taken from tokenBuf without its leading '/' before #XX
                // decoding.
                PdfKey nameText = ActionUtil.decodeName(PdfKey.ofRange(tokenBuf, 1, tokenLen - 1).view());
                return new PdfName(nameText);
            } else if (text.equals(KEY_DICT_OPEN)) {
                return parseDictionary(table, mode);
            } else if (text.equals(KEY_DICT_CLOSE)) {
                // A ">>" rewinds to the token start, so the enclosing parseDictionary reads it
                // again as its terminator.
                pos = tokenPos;
                return null;
            }
            return null;
        } finally {
            depth--;
        }
    }

    private PdfObject parseDictionary(ObjectTable table, ParseMode mode) {
        PdfDictionary dict = new PdfDictionary();
        while (true) {
            PdfKey key = nextToken().text();
            // An empty key means input ran out before ">>", so the whole dictionary is null.
            if (key.length() == 0) {
                return null;
            }
            // The position where the key token starts, used to push back "endobj" for the caller.
            long keyPos = pos - key.length();
            if (key.equals(KEY_DICT_CLOSE)) {
                break;
            }
            if (key.equals(KEY_ENDOBJ)) {
                pos = keyPos;
                break;
            }
            // Tokens that are not names, such as stray values, are skipped.
            if (key.byteAt(0) != '/') {
                continue;
            }
            PdfKey name = ActionUtil.decodeName(key.view());
            if (name.length() == 0 && mode == ParseMode.LOOSE) {
                continue;
            }
            // Values are always parsed LOOSE. In "/A >>" the value is null because parseObject
            // rewinds to ">>", and the next iteration then ends the dictionary.
            PdfObject value = parseObject(table, ParseMode.LOOSE);
            if (value == null) {
                if (mode == ParseMode.LOOSE) {
                    continue;
                }
                // In STRICT mode a missing value skips the rest of the line and fails the whole
                // dictionary.
                skipLine();
                return null;
            }
            // the decoded name still starts with '/'
            if (name.length() > 1 && !value.isStream()) {
                // A bare '/' (length 1) is not stored, and neither is a stream value.
                dict.put(name.dropFirst(1), value);
            }
        }
        long afterDict = pos;
        // Only a following "stream" keyword turns the dictionary into a stream; otherwise pos is
        // restored.
        Token streamProbe = nextToken();
        if (!streamProbe.text().equals(KEY_STREAM)) {
            pos = afterDict;
            return dict;
        }
        return readStream(dict);
    }

    private PdfStream readStream(PdfDictionary dict) {
        PdfObject lengthObj = dict.getDirectValue(KEY_LENGTH);
        PdfNumber lengthConstant = lengthObj != null ? lengthObj.asNumber() : null;
        // If no direct number is obtained for Length, the length is -1 and the body is found by
        // scanning.
        long specifiedLength = lengthConstant != null ? lengthConstant.getInt() : -1;
        // Consumes the line end after the "stream" keyword, so dataStart is the first body byte.
        skipLine();
        long dataStart = pos;
        long maxLength = end - offset;
        long actualLength = specifiedLength;
        // A declared length that overflows or reaches the end of the source is discarded. Example:
        // dataStart 50, Length 100, 120 bytes available gives 150 >= 120, so the body is scanned
        // for.
        if (specifiedLength > 0 && (dataStart + specifiedLength < 0 || dataStart + specifiedLength >= maxLength)) {
            actualLength = -1;
        }
        byte[] rawBytes = null;
        if (actualLength > 0) {
            // The range is confirmed with the tracker before the array is allocated and filled.
            if (!tracker.ensureRange(offset + dataStart, actualLength)) {
                return null;
            }
            rawBytes = new byte[(int) actualLength];
            if (!tracker.accepts(MutableByteSpan.wrap(rawBytes), offset + dataStart)) {
                return null;
            }
            seek(dataStart + actualLength);
        }
        if (actualLength >= 0) {
            try (ReadTracker.Checkpoint readCheck = tracker.new Checkpoint()) {
                // The declared length is checked: after an optional line end, the next token must
                // start with "endstream". Read errors during this probe return null.
                pos += eolLength(pos);
                Arrays.fill(tokenBuf, 0, KEY_ENDSTREAM.length() + 1, (byte) 0);
                readToken();
                if (tracker.isDirty()) {
                    return null;
                }
            }
            // declared length does not end at "endstream": fall back to scanning
            if (!tokenStartsWith(KEY_ENDSTREAM)) {
                rawBytes = null;
                actualLength = -1;
                seek(dataStart);
            }
        }
        if (actualLength < 0) {
            // The end of the body is searched for from dataStart, since every fallback path leaves
            // pos there.
            long endMark = findEndOfStream();
            if (endMark < 0) {
                return null;
            }
            // endMark is relative and already excludes the line end before the keyword, so the
            // difference is the body length.
            actualLength = endMark - dataStart;
            if (actualLength > 0) {
                seek(dataStart);
                if (!tracker.ensureRange(offset + dataStart, actualLength)) {
                    return null;
                }
                rawBytes = new byte[(int) actualLength];
                if (!tracker.accepts(MutableByteSpan.wrap(rawBytes), offset + dataStart)) {
                    return null;
                }
                seek(dataStart + actualLength);
            }
        }
        PdfStream stream;
        // In deferred mode the stream records the source range rather than holding the bytes that
        // were read.
        if (rawBytes != null && deferStreamData && actualLength > 0) {
            stream = new PdfStream(dict);
            stream.setSource(tracker, offset + dataStart, (int) actualLength);
        } else {
            stream = rawBytes != null ? new PdfStream(rawBytes, dict) : new PdfStream(dict);
            if (rawBytes != null) {
                stream.updateLength();
            }
        }
        long saved = pos;
        // After the body, one token is read and then spaces up to a line end are skipped, to
        // decide where parsing continues.
        Arrays.fill(tokenBuf, 0, KEY_ENDOBJ.length() + 1, (byte) 0);
        readToken();
        int c;
        while ((c = readByte()) >= 0 && ActionUtil.isWhitespace(c) && !ActionUtil.isEol(c)) {
        }
        // Steps back onto the byte that stopped the loop, unless input ended.
        seek(c >= 0 ? pos - 1 : pos);
        int eolLen = eolLength(pos);
        // If that token was "endobj" and a line end follows it, pos goes back to before the token
        // so the caller reads "endobj" itself.
        if (tokenEquals(KEY_ENDOBJ) && eolLen != 0) {
            seek(saved);
        }
        return stream;
    }

    // ── Token comparison helpers ────────────────────────────────────────

    private boolean tokenStartsWith(PdfKey key) {
        // A prefix test, so a token that runs "endstream" together with following regular bytes
        // still confirms the declared length.
        if (tokenLen < key.length()) {
            return false;
        }
        for (int i = 0; i < key.length(); i++) {
            if (tokenBuf[i] != key.byteAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * An exact test: the token length and every byte must match.
     */
    private boolean tokenEquals(PdfKey key) {
        if (tokenLen != key.length()) {
            return false;
        }
        for (int i = 0; i < tokenLen; i++) {
            if (tokenBuf[i] != key.byteAt(i)) {
                return false;
            }
        }
        return true;
    }

    // ── Position probes ─────────────────────────────────────────────────

    private int peekAt(long position) {
        // Reads one byte at any relative position and restores pos. It may refetch the window, and
        // gives -1 past the end.
        long saved = pos;
        pos = position;
        int b = readByte();
        pos = saved;
        return b;
    }

    /**
     * Returns 2 for CRLF and 1 for a lone CR or LF. Otherwise, including at the end where peekAt
     * gives -1, it returns 0.
     */
    private int eolLength(long position) {
        int first = peekAt(position);
        int second = peekAt(position + 1);
        if (first == 13 && second == 10) {
            return 2;
        }
        if (first == 13 || first == 10) {
            return 1;
        }
        return 0;
    }

    /** Does the position satisfy the keyword's word-boundary rules? */
    private boolean isWordBoundary(long position, long limit, PdfKey key, boolean regular) {
        // Bounds are only checked on a side whose keyword byte is itself neither a delimiter nor
        // whitespace. On that side a neighbouring numeric or regular byte, or a delimiter when
        // regular is true, rejects the match.
        int len = key.length();
        boolean leftStrict = !ActionUtil.isDelimiter(key.byteAt(0)) && !ActionUtil.isWhitespace(key.byteAt(0));
        boolean rightStrict = !ActionUtil.isDelimiter(key.byteAt(len - 1)) && !ActionUtil.isWhitespace(key.byteAt(len - 1));
        if (rightStrict && position + len <= limit) {
            int after = peekAt(position + len);
            if (after >= 0 && (ActionUtil.isNumeric(after) || ActionUtil.isRegular(after) || (regular && ActionUtil.isDelimiter(after)))) {
                return false;
            }
        }
        if (leftStrict && position > 0) {
            int before = peekAt(position - 1);
            if (before >= 0 && (ActionUtil.isNumeric(before) || ActionUtil.isRegular(before) || (regular && ActionUtil.isDelimiter(before)))) {
                return false;
            }
        }
        return true;
    }

    // ── Forward scanning ────────────────────────────────────────────────

    private long scanForward(PdfKey key) {
        // A naive search: after a mismatch it restarts one byte past the attempted start. On a
        // match it leaves pos just after the key and returns the distance from the start, or -1 at
        // the end.
        long start = pos;
        while (true) {
            long matchStart = pos;
            int i = 0;
            while (i < key.length()) {
                int c = readByte();
                if (c < 0) {
                    return -1;
                }
                if (c != (key.byteAt(i) & 0xFF)) {
                    break;
                }
                i++;
            }
            if (i >= key.length()) {
                return matchStart - start;
            }
            // Restarting at matchStart + 1 lets overlapping candidates still be found.
            seek(matchStart + 1);
        }
    }

    private long findKeyBounded(PdfKey key) {
        long start = pos;
        try {
            long distance = scanForward(key);
            while (distance >= 0) {
                // Matches that fail the boundary rules, such as the keyword embedded in a longer
                // word, are skipped and the search continues.
                if (isWordBoundary(pos - key.length(), end, key, true)) {
                    return pos - key.length();
                }
                distance = scanForward(key);
            }
            return -1;
        } finally {
            // The finally block restores pos, so the search never moves the reader. The result is
            // a relative position or -1.
            pos = start;
        }
    }

    private long findEndOfStream() {
        // Both searches start from the same pos, so each result is the first bounded match from
        // dataStart.
        long endstreamPos = findKeyBounded(KEY_ENDSTREAM);
        long endobjPos = findKeyBounded(KEY_ENDOBJ);
        if (endstreamPos < 0 && endobjPos < 0) {
            return -1;
        }
        if (endstreamPos < 0) {
            // The earlier of the two keywords ends the body, so a missing endstream is covered by
            // endobj.
            endstreamPos = endobjPos;
        } else if (endobjPos >= 0 && endstreamPos > endobjPos) {
            endstreamPos = endobjPos;
        }
        // The line end before the keyword is not body data. Example: CRLF then "endstream" at 200
        // gives 198, while a lone LF at 199 gives 199.
        if (eolLength(endstreamPos - 2) == 2) {
            endstreamPos -= 2;
        } else if (eolLength(endstreamPos - 1) == 1) {
            endstreamPos -= 1;
        }
        // A keyword found before the body start, after the line end is removed, means there is no
        // usable body.
        if (endstreamPos < pos) {
            return -1;
        }
        return endstreamPos;
    }

    // ── Conversion helpers ──────────────────────────────────────────────

    /** Parse a token's bytes as an integer. */
    private static int toInt(PdfKey key) {
        // Used only on tokens flagged numeric, except in readInt, where the flag is also checked
        // first.
        return NumberParser.parseInt(key.view());
    }
}
