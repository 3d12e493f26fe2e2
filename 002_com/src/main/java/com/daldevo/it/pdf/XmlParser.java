/*
 * Parses XML text from a SpanFilter into an XmlDocument tree with a single-pass state machine over
 * a sliding character window. The constructor fixes the code page and chunk size; parse creates
 * the document and runs parseContent, which reads chunks, examines one character per step and
 * switches ParseState. Names, text, attribute values and instruction data all collect in the
 * shared buffer, which takeText drains, while appendChar decodes entity references as characters
 * arrive. current is the node that receives new children: it moves down on a start tag and back up
 * on an end tag. Any malformed construct makes parse return null.
 */
package com.daldevo.it.pdf;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Objects;
import java.util.OptionalInt;

public final class XmlParser {

    /**
     * Starts at the document root, descends into each opened element or kept instruction, and
     * returns to its parent when that node closes.
     */
    private XmlNode current;
    private final SeekableStreamProxy reader;
    /**
     * Shared accumulator for the token being read. Every collecting state appends here and
     * takeText empties it, so it holds at most one token at a time.
     */
    private final WideStringBuilder buffer = new WideStringBuilder(128);
    private final int chunkSize;

    public XmlParser(SpanFilter source) {
        Objects.requireNonNull(source, "source");
        SeekableStreamProxy proxy = new SeekableStreamProxy(source);
        Codepage cp = proxy.getCodePage();

        if (cp != Codepage.UTF16LE && cp != Codepage.UTF16BE && cp != Codepage.UTF8) {
            proxy.setCodePage(Codepage.UTF8);
        }

        this.reader = proxy;
        // The chunk size is 1024, or the whole input when that is shorter. An empty source gives
        // 0, which makes parseContent fail at once, so parse returns null.
        this.chunkSize = (int) Math.min(1024L, this.reader.length());
    }

    public XmlDocument parse() {
        XmlDocument doc = new XmlDocument();
        current = doc.getRoot();
        return !parseContent() ? null : doc;
    }

    /**
     * Returns true when the input runs out and false at the first malformed construct. Each case
     * either consumes the character (index++) or changes state without consuming it, so the same
     * character is examined again under the new state. Most cases jump to OUTER, so the refill
     * check runs before the next character.
     */
    private boolean parseContent() {
        if (chunkSize <= 0) {
            return false;
        }

        int index = 0;
        int end = 0;
        // The window is refilled from `chunk` once fewer than 7 unread chars remain, keeping those
        // chars ahead of the new chunk. `index` and `end` bound the unread part.
        char[] window = new char[chunkSize + 7];
        char[] chunk = new char[chunkSize];
        // Closers of the brackets and quotes open inside a skipped declaration, innermost on top.
        Deque<Character> delimiters = new ArrayDeque<>();
        // Kinds of node opened by start tags and instructions, innermost on top. An end tag or a
        // closing ?> pops one entry.
        Deque<XmlNode.NodeType> openNodes = new ArrayDeque<>();
        Chars attrName = Chars.EMPTY;
        ParseState state = ParseState.TEXT;
        // The quote character of the attribute value or instruction token being read, or 0 when
        // outside quotes.
        char quote = (char) 0;
        // The closer awaited by the innermost open delimiter of a skipped declaration; it always
        // equals delimiters.peek().
        char closer = (char) 0;
        OUTER:
        while (true) {
            // Refilling once fewer than 7 characters remain keeps the lookahead of matchesAt,
            // whose longest pattern, [CDATA[, has 7 characters, inside the window. This is also
            // why the window is chunkSize + 7 long.
            if (index >= end || (end - index < 7 && !reader.isAtEnd())) {
                if (reader.isAtEnd()) {
                    return true;
                }

                int n = reader.read(chunk);
                if (n == 0 && index >= end) {
                    return true;
                }

                int kept = end - index;
                System.arraycopy(window, index, window, 0, kept);
                System.arraycopy(chunk, 0, window, kept, n);
                index = 0;
                end = kept + n;
                // Zeroing the tail past end means matchesAt, which reads up to window.length, sees
                // 0 rather than stale characters, so a pattern cut off at the end of input never
                // matches.
                Arrays.fill(window, end, window.length, (char) 0);
            }

            while (index < end) {
                char ch = window[index];
                switch (state) {
                    // A '<' first flushes any buffered text as a TextNode without consuming the
                    // '<', so the next pass finds the buffer empty and enters NODE. Outside every
                    // element only whitespace or NUL characters are allowed; any other character
                    // fails.
                    case TEXT: {
                        if (ch == '<') {
                            if (buffer.length() != 0) {
                                current.appendChild(new TextNode(takeText()));
                                continue OUTER;
                            }
                            index++;
                            state = ParseState.NODE;
                            continue OUTER;
                        }

                        if (openNodes.isEmpty() && ch != 0 && !CharUtil.isSpace(ch)) {
                            return false;
                        }

                        appendChar(ch);
                        index++;
                        continue OUTER;
                    }
                    // The character after '<' picks the construct. For a start tag it is left
                    // unconsumed so that it becomes the first character of the tag name.
                    case NODE: {
                        if (ch == '!') {
                            index++;
                            state = ParseState.SKIP_COMMENT_OR_DECL;
                            continue OUTER;
                        }

                        if (ch == '/') {
                            index++;
                            state = ParseState.CLOSE_ELEMENT;
                            continue OUTER;
                        }

                        if (ch == '?') {
                            openNodes.push(XmlNode.NodeType.INSTRUCTION);
                            index++;
                            state = ParseState.TARGET;
                            continue OUTER;
                        }

                        openNodes.push(XmlNode.NodeType.ELEMENT);
                        state = ParseState.TAG;
                        continue OUTER;
                    }
                    // After '<!', two dashes start a comment and [CDATA[ in any letter case starts
                    // a CDATA section. Anything else, such as a DOCTYPE, is skipped as a
                    // declaration, with its closing '>' already pushed.
                    case SKIP_COMMENT_OR_DECL: {
                        if (matchesAt(window, index, "--", false)) {
                            index += 2;
                            state = ParseState.SKIP_COMMENT;
                            continue OUTER;
                        }

                        if (matchesAt(window, index, "[CDATA[", true)) {
                            index += 7;
                            state = ParseState.SKIP_CDATA;
                            continue OUTER;
                        }

                        state = ParseState.SKIP_DECL_NODE;
                        closer = '>';
                        delimiters.push('>');
                        continue OUTER;
                    }
                    // On the comment end, index moves 2 here and 1 below, which steps past all
                    // three characters. Comment text is discarded.
                    case SKIP_COMMENT: {
                        if (matchesAt(window, index, "-->", false)) {
                            index += 2;
                            state = ParseState.TEXT;
                        }
                        index++;
                        continue OUTER;
                    }
                    // CDATA characters go straight into the buffer, bypassing appendChar, so '&'
                    // stays literal; on ]]> the collected text becomes a CharDataNode. The buffer
                    // is empty on entry because TEXT flushed it before the '<'.
                    case SKIP_CDATA: {
                        if (matchesAt(window, index, "]]>", false)) {
                            index += 3;
                            state = ParseState.TEXT;
                            current.appendChild(new CharDataNode(takeText()));
                            continue OUTER;
                        }
                        buffer.append(ch);
                        index++;
                        continue OUTER;
                    }
                    // Skips a declaration by matching nested brackets, parentheses, angle brackets
                    // and quotes, and returns to TEXT when the outer '>' closes. Inside quotes
                    // only the matching quote counts. Example: <!DOCTYPE d [ <!ENTITY e "a>"> ]>
                    // pushes '>' at the start, then ']', '>' and '"'. The quoted '>' is ignored,
                    // and the closing '"', '>', ']' and '>' pop in turn until the stack is empty.
                    case SKIP_DECL_NODE: {
                        if (closer == '"' || closer == '\'') {
                            index++;
                            if (ch == closer) {
                                delimiters.pop();
                                if (delimiters.isEmpty()) {
                                    state = ParseState.TEXT;
                                } else {
                                    closer = delimiters.peek();
                                }
                            }
                            continue OUTER;
                        }

                        switch (ch) {
                            case '[' -> { closer = ']'; delimiters.push(']'); }
                            case '(' -> { closer = ')'; delimiters.push(')'); }
                            case '"' -> { closer = '"'; delimiters.push('"'); }
                            case '<' -> { closer = '>'; delimiters.push('>'); }
                            case '\'' -> { closer = '\''; delimiters.push('\''); }
                            default -> {
                                if (ch == closer) {
                                    delimiters.pop();
                                    if (delimiters.isEmpty()) {
                                        state = ParseState.TEXT;
                                    } else {
                                        closer = delimiters.peek();
                                    }
                                }
                            }
                        }

                        index++;
                        continue OUTER;
                    }
                    // Collects the element name; an empty name, as in <> or < a>, fails. The first
                    // non-name character creates the ElementNode, makes it current and is left
                    // unconsumed for ATTRI_NAME.
                    case TAG: {
                        if (!isNameChar(ch, buffer.length() == 0)) {
                            if (buffer.length() == 0) {
                                return false;
                            }

                            state = ParseState.ATTRI_NAME;
                            ElementNode element = new ElementNode(takeText());
                            current.appendChild(element);
                            current = element;
                            continue OUTER;
                        }

                        buffer.append(ch);
                        index++;
                        continue OUTER;
                    }
                    // Collects the instruction target. For any other target, such as xml in an XML
                    // declaration, no node is created and current stays put. Their data is
                    // therefore dropped by flushText, which only adds to an instruction at
                    // current, while the INSTRUCTION entry on openNodes still balances the closing
                    // ?>.
                    case TARGET: {
                        if (!isNameChar(ch, buffer.length() == 0)) {
                            if (buffer.length() == 0) {
                                return false;
                            }

                            state = ParseState.TARGET_DATA;
                            Chars target = takeText();
                            // Only XFA or Acrobat instructions become nodes
                            if (target.startsWith(PdfName.ofAscii("originalXFAVersion")) || target.startsWith(PdfName.ofAscii("acrobat"))) {
                                InstructionNode node = new InstructionNode(target);
                                current.appendChild(node);
                                current = node;
                            }
                            continue OUTER;
                        }

                        buffer.append(ch);
                        index++;
                        continue OUTER;
                    }
                    // Splits instruction data into tokens. Unquoted whitespace ends a token, and a
                    // double-quoted run, spaces included, becomes one token without its quotes;
                    // flushText adds each token. A '?' moves to CLOSE_INSTRUCTION even inside
                    // quotes.
                    case TARGET_DATA: {
                        if (isWhitespace(ch)) {
                            if (buffer.length() == 0) {
                                index++;
                                continue OUTER;
                            }
                            if (quote == 0) {
                                index++;
                                flushText();
                                continue OUTER;
                            }
                        }
                        if (ch == '?') {
                            state = ParseState.CLOSE_INSTRUCTION;
                            index++;
                            continue OUTER;
                        }
                        if (ch == '"') {
                            if (quote == 0) {
                                quote = ch;
                                index++;
                                continue OUTER;
                            }
                            if (ch == quote) {
                                quote = 0;
                                index++;
                                flushText();
                                continue OUTER;
                            }
                            return false;
                        }
                        buffer.append(ch);
                        index++;
                        continue;
                    }
                    // Reads an end-tag name and closes current on '>'. An empty name, from a
                    // self-closing /> reached through BREAK_ELEMENT, closes current without a name
                    // check; a non-empty name must equal current's qualified name. Whitespace is
                    // allowed before and after the name, as in </a >.
                    case CLOSE_ELEMENT: {
                        if (!isNameChar(ch, buffer.length() == 0)) {
                            if (ch == '>') {
                                if (openNodes.isEmpty()) {
                                    return false;
                                }

                                openNodes.pop();
                                state = ParseState.TEXT;
                                ElementNode element = ElementNode.asElement(current);
                                if (element == null) {
                                    return false;
                                }
                                Chars name = takeText();
                                if (name.length() > 0 && !name.equals(element.getQName())) {
                                    return false;
                                }
                                current = current.parent();
                            } else if (!isWhitespace(ch)) {
                                return false;
                            }
                        } else {
                            buffer.append(ch);
                        }

                        index++;
                        continue OUTER;
                    }
                    // Skips whitespace between attributes and collects an attribute name. When no
                    // name has started, '>' or '/' ends the start tag through BREAK_ELEMENT and is
                    // left unconsumed. A name followed by a non-name character moves to
                    // ATTRI_EQUAL_SIGN.
                    case ATTRI_NAME: {
                        if (buffer.length() == 0 && isWhitespace(ch)) {
                            index++;
                            continue OUTER;
                        }

                        if (!isNameChar(ch, buffer.length() == 0)) {
                            if (buffer.length() == 0) {
                                if (openNodes.peek() == XmlNode.NodeType.ELEMENT) {
                                    if (ch == '>' || ch == '/') {
                                        state = ParseState.BREAK_ELEMENT;
                                        continue OUTER;
                                    }
                                } else if (openNodes.peek() == XmlNode.NodeType.INSTRUCTION) {
                                    if (ch == '?') {
                                        state = ParseState.CLOSE_INSTRUCTION;
                                        index++;
                                        continue OUTER;
                                    }
                                    state = ParseState.TARGET_DATA;
                                    continue OUTER;
                                }
                                return false;
                            }

                            if (openNodes.peek() == XmlNode.NodeType.INSTRUCTION
                                    && ch != '=' && !isWhitespace(ch)) {
                                state = ParseState.TARGET_DATA;
                                continue OUTER;
                            }

                            state = ParseState.ATTRI_EQUAL_SIGN;
                            attrName = takeText();
                            continue OUTER;
                        }

                        buffer.append(ch);
                        index++;
                        continue OUTER;
                    }
                    // Whitespace may surround '='. For an element a bare name fails: in <a
                    // checked>, the '>' arrives here in place of '='.
                    case ATTRI_EQUAL_SIGN: {
                        if (isWhitespace(ch)) {
                            index++;
                            continue OUTER;
                        }

                        if (ch != '=') {
                            if (openNodes.peek() == XmlNode.NodeType.INSTRUCTION) {
                                state = ParseState.TARGET_DATA;
                                continue OUTER;
                            }
                            return false;
                        }

                        state = ParseState.ATTRI_QUOTATION;
                        index++;
                        continue OUTER;
                    }
                    // The opening quote is remembered so that the other kind of quote may appear
                    // inside the value.
                    case ATTRI_QUOTATION: {
                        if (isWhitespace(ch)) {
                            index++;
                            continue OUTER;
                        }

                        if (ch != '"' && ch != '\'') {
                            return false;
                        }

                        quote = ch;
                        state = ParseState.ATTRI_VALUE;
                        index++;
                        continue OUTER;
                    }
                    // Value characters pass through appendChar, so entity references are decoded.
                    // A closing quote that arrives while an '&' still awaits its ';', as in "a &
                    // b", fails. The attribute is set only when current is an element.
                    case ATTRI_VALUE: {
                        if (ch != quote) {
                            appendChar(ch);
                            index++;
                            continue OUTER;
                        }

                        if (pendingEntity.isPresent()) {
                            return false;
                        }

                        quote = 0;
                        index++;
                        state = ParseState.ATTRI_NAME;
                        ElementNode element = ElementNode.asElement(current);
                        if (element != null) {
                            element.setAttribute(attrName, takeText());
                        }
                        attrName = Chars.EMPTY;
                        continue OUTER;
                    }
                    // '>' ends the start tag, leaving the new element as current. '/' makes the
                    // element self-closing by entering CLOSE_ELEMENT with an empty buffer.
                    case BREAK_ELEMENT: {
                        if (ch == '>') {
                            state = ParseState.TEXT;
                        } else if (ch == '/') {
                            state = ParseState.CLOSE_ELEMENT;
                        } else {
                            return false;
                        }

                        index++;
                        continue OUTER;
                    }
                    // A '?' not followed by '>' was data, so it is put back into the buffer and
                    // the character is reread under TARGET_DATA. On '>', pending data is flushed
                    // first without consuming the '>'. current moves up only if it is an
                    // instruction, because a dropped target never became current.
                    case CLOSE_INSTRUCTION: {
                        if (ch != '>') {
                            buffer.append('?');
                            state = ParseState.TARGET_DATA;
                            continue OUTER;
                        }

                        if (buffer.length() != 0) {
                            flushText();
                            continue OUTER;
                        }

                        index++;
                        if (openNodes.isEmpty()) {
                            return false;
                        }

                        openNodes.pop();
                        state = ParseState.TEXT;
                        if (current != null && current.self() == XmlNode.NodeType.INSTRUCTION) {
                            current = current.parent();
                        }
                        continue OUTER;
                    }
                    default:
                        throw new AssertionError("unhandled state: " + state);
                }
            }
        }
    }

    /**
     * Uses window.length rather than the unread end as its bound, relying on the zero-filled tail
     * to stop matches past end. Only the CDATA check ignores case.
     */
    private static boolean matchesAt(char[] window, int index, String expected, boolean ignoreCase) {
        if (index + expected.length() > window.length) {
            return false;
        }

        for (int k = 0; k < expected.length(); k++) {
            char ch = window[index + k];
            char expectedCh = expected.charAt(k);
            if (ignoreCase) {
                ch = Character.toLowerCase(ch);
                expectedCh = Character.toLowerCase(expectedCh);
            }

            if (ch != expectedCh) {
                return false;
            }
        }

        return true;
    }

    /**
     * Clearing pendingEntity keeps an unterminated '&' in one token from being resolved against
     * the next token.
     */
    private Chars takeText() {
        Chars text = buffer.toText();
        buffer.clear();
        buffer.setLength(128);
        pendingEntity = OptionalInt.empty();
        return text;
    }

    /**
     * Appends ch and resolves an entity reference once its ';' arrives; pendingEntity holds the
     * buffer index of the '&'. Example: the buffer x&lt; has length 5 and start 1, so the name is
     * the 2 characters from index 2, lt. The reference is cut, leaving x, and '<' is appended.
     * Names match by prefix, so &ltx; also gives '<', and an unknown or empty name is removed with
     * nothing added.
     */
    private void appendChar(char ch) {

        buffer.append(ch);

        if (pendingEntity.isPresent() && ch == ';') {

            int start = pendingEntity.getAsInt();
            // Cut the entity reference that began at the pending '&' and resolve its name
            Chars name = Chars.fromView(buffer.view().subView(start + 1, buffer.length() - start - 2));
            buffer.delete(start, buffer.length() - start);

            int nameLen = name.length();

            if (nameLen > 0) {
                if (name.charAt(0) == '#') {

                    // Digits are read up to the first non-digit, so &#x41; and &#65; both give 65,
                    // the letter A. A value beyond Character.MAX_CODE_POINT, including one turned
                    // negative by int overflow, which compareUnsigned sees as huge, becomes a
                    // space.
                    int codePoint = 0;

                    if (nameLen > 1 && name.charAt(1) == 'x') {

                        for (int k = 2; k < nameLen && CharUtil.isHexDigit(name.charAt(k)); k++) {
                            codePoint = (codePoint << 4) + CharUtil.hexValue(name.charAt(k));
                        }
                    } else {
                        for (int k = 1; k < nameLen && CharUtil.isDigit(name.charAt(k)); k++) {
                            codePoint = codePoint * 10 + CharUtil.digitValue(name.charAt(k));
                        }
                    }

                    if (Integer.compareUnsigned(codePoint, Character.MAX_CODE_POINT) > 0) {
                        codePoint = 32;
                    }

                    // Supplementary code points become a surrogate pair, and a result of 0 appends
                    // nothing.
                    if (Character.isSupplementaryCodePoint(codePoint)) {
                        buffer.append(Character.highSurrogate(codePoint));
                        buffer.append(Character.lowSurrogate(codePoint));
                    } else {
                        char decoded = (char) codePoint;
                        if (decoded != 0) {
                            buffer.append(decoded);
                        }
                    }
                } else if (name.startsWith(PdfName.ofAscii("amp"))) {
                    buffer.append('&');
                } else if (name.startsWith(PdfName.ofAscii("lt"))) {
                    buffer.append('<');
                } else if (name.startsWith(PdfName.ofAscii("gt"))) {
                    buffer.append('>');
                } else if (name.startsWith(PdfName.ofAscii("apos"))) {
                    buffer.append('\'');
                } else if (name.startsWith(PdfName.ofAscii("quot"))) {
                    buffer.append('"');
                }
            }

            pendingEntity = OptionalInt.empty();
        } else if (pendingEntity.isEmpty() && ch == '&') {
            pendingEntity = OptionalInt.of(buffer.length() - 1);
        }
    }

    /**
     * Drains the buffer. Non-empty text becomes instruction data when current is an instruction
     * and is discarded otherwise.
     */
    private void flushText() {
        Chars text = takeText();
        if (text.isEmpty()) {
            return;
        }
        InstructionNode instruction = InstructionNode.asInstruction(current);
        if (instruction != null) {
            instruction.addData(text);
        }
    }

    /**
     * Only the four XML whitespace characters count here; TEXT uses CharUtil.isSpace instead.
     */
    private static boolean isWhitespace(char ch) {
        return ch == ' ' || ch == '\n' || ch == '\r' || ch == '\t';
    }

    /**
     * Buffer index of an '&' whose ';' has not been seen yet, or empty when there is none.
     */
    private OptionalInt pendingEntity = OptionalInt.empty();

    enum ParseState {
        TEXT,
        NODE,
        TARGET,
        TAG,
        ATTRI_NAME,
        ATTRI_EQUAL_SIGN,
        ATTRI_QUOTATION,
        ATTRI_VALUE,
        CLOSE_INSTRUCTION,
        BREAK_ELEMENT,
        CLOSE_ELEMENT,
        SKIP_DECL_NODE,
        SKIP_COMMENT,
        SKIP_COMMENT_OR_DECL,
        SKIP_CDATA,
        TARGET_DATA
    }

    /**
     * One range of name characters; nameStart marks ranges that are also allowed as a name's first
     * character.
     */
    record NameCharRange(char start, char end, boolean nameStart) {
    }

    /**
     * The ranges must stay sorted ascending and non-overlapping, because isNameChar
     * binary-searches them by end. Ranges marked false, such as '-', '.', digits and ':', are
     * allowed only after the first character.
     */
    private static final NameCharRange[] NAME_CHAR_RANGES = {
            new NameCharRange('-', '.', false),
            new NameCharRange('0', '9', false),
            new NameCharRange(':', ':', false),

            new NameCharRange('A', 'Z', true),
            new NameCharRange('_', '_', true),
            new NameCharRange('a', 'z', true),
            new NameCharRange('\u00B7', '\u00B7', false),
            new NameCharRange('\u00C0', '\u00D6', true),
            new NameCharRange('\u00D8', '\u00F6', true),
            new NameCharRange('\u00F8', '\u02FF', true),
            new NameCharRange('\u0300', '\u036F', false),
            new NameCharRange('\u0370', '\u037D', true),
            new NameCharRange('\u037F', '\u1FFF', true),
            new NameCharRange('\u200C', '\u200D', true),
            new NameCharRange('\u203F', '\u2040', false),
            new NameCharRange('\u2070', '\u218F', true),
            new NameCharRange('\u2C00', '\u2FEF', true),
            new NameCharRange('\u3001', '\uD7FF', true),
            new NameCharRange('\uF900', '\uFDCF', true),
            new NameCharRange('\uFDF0', '\uFFFD', true)

    };

    /**
     * Finds the first range whose end is at least ch, then checks that ch is not below that
     * range's start. Example: '/' lands on the '0' to '9' range but lies below '0', so it is
     * rejected; '5' is accepted only when nameStart is false.
     */
    public static boolean isNameChar(char ch, boolean nameStart) {

        int low = 0;
        int length = NAME_CHAR_RANGES.length;

        while (low < length) {
            int mid = (low + length) >>> 1;
            if (NAME_CHAR_RANGES[mid].end < ch)
                low = mid + 1;
            else length = mid;
        }

        return low < NAME_CHAR_RANGES.length && ch >= NAME_CHAR_RANGES[low].start
                && (!nameStart || NAME_CHAR_RANGES[low].nameStart);
    }
}
