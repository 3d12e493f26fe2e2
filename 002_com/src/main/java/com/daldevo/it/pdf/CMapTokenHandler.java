/*
 * Interprets the tokens of an embedded CMap one at a time and records what it finds in the CMap it
 * was built for; the CMap byte-array constructor feeds it every token and then calls finish.
 * Keyword tokens switch a small state machine, and the following tokens are read as CID mappings,
 * code-space ranges, the ordering or the writing mode. Mappings whose end code fits in 16 bits go
 * straight into the CMap's direct table, while wider ones are collected and handed over by finish.
 */
package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.List;

public final class CMapTokenHandler {
    enum State { START, CID_CHAR, CID_RANGE, REGISTRY, ORDERING, SUPPLEMENT, WMODE, CODE_SPACE_RANGE }

    private static final PdfName beginCidCharToken = PdfName.ofAscii("begincidchar");
    private static final PdfName beginCidRangeToken = PdfName.ofAscii("begincidrange");
    private static final PdfName endCidRangeToken = PdfName.ofAscii("endcidrange");
    private static final PdfName endCidCharToken = PdfName.ofAscii("endcidchar");
    private static final PdfName wModeToken = PdfName.ofAscii("/WMode");
    private static final PdfName registryToken = PdfName.ofAscii("/Registry");
    private static final PdfName orderingToken = PdfName.ofAscii("/Ordering");
    private static final PdfName supplementToken = PdfName.ofAscii("/Supplement");
    private static final PdfName beginCodeSpaceToken = PdfName.ofAscii("begincodespacerange");
    private static final PdfName endCodeSpaceToken = PdfName.ofAscii("endcodespacerange");
    private static final PdfName useCMapToken = PdfName.ofAscii("usecmap");
    private static final PdfName emptyToken = PdfName.ofAscii("");

    private final CMap cmap;
    private State state = State.START;
    private int valueCount;
    private final int[] values = new int[4]; // start code, end code and CID of the entry being read
    private final List<CMap.CidRange> cidEntries = new ArrayList<>();
    private final List<CMap.CodeSpaceRange> codeRanges = new ArrayList<>();
    private final List<CMap.CodeSpaceRange> pendingCodeRanges = new ArrayList<>();
    private PdfName lastToken = emptyToken;

    public CMapTokenHandler(CMap cmap) {
        this.cmap = cmap;
    }

    private static PdfKey parseName(PdfName token) {
        if (token.length() <= 2) return PdfKey.EMPTY;
        return PdfKey.of(token.dropFirst(2));
    }

    /**
     * Keyword checks come before the state checks, so a keyword met inside a block always switches
     * state. REGISTRY and SUPPLEMENT consume the next token without using it.
     */
    public void handleToken(PdfName token) {
        if (token.equals(beginCidCharToken)) {
            state = State.CID_CHAR;
            valueCount = 0;
        } else if (token.equals(beginCidRangeToken)) {
            state = State.CID_RANGE;
            valueCount = 0;
        } else if (token.equals(endCidRangeToken) || token.equals(endCidCharToken)) {
            state = State.START;
        } else if (token.equals(wModeToken)) {
            state = State.WMODE;
        } else if (token.equals(registryToken)) {
            state = State.REGISTRY;
        } else if (token.equals(orderingToken)) {
            state = State.ORDERING;
        } else if (token.equals(supplementToken)) {
            state = State.SUPPLEMENT;
        } else if (token.equals(beginCodeSpaceToken)) {
            state = State.CODE_SPACE_RANGE;
            valueCount = 0;
        } else if (token.equals(useCMapToken)) {
            // usecmap is ignored
        } else if (state == State.CID_CHAR || state == State.CID_RANGE) {
            addCidMapping(token);
        } else if (state == State.REGISTRY) {
            state = State.START;
        } else if (state == State.ORDERING) {
            cmap.setOrdering(CMap.orderingOf(parseName(token)));
            state = State.START;
        } else if (state == State.SUPPLEMENT) {
            state = State.START;
        } else if (state == State.WMODE) {
            cmap.setVertical(parseCode(token) != 0);
            state = State.START;
        }
        else if (state == State.CODE_SPACE_RANGE) {
            handleCodeSpaceToken(token);
        }
        lastToken = token;
    }

    /**
     * Must run after the last token; the CMap keeps the collected wide ranges only when its code
     * length is MIXED_FOUR_BYTES.
     */
    public void finish() {
        cmap.setCidRanges(cidEntries);
        cmap.setCodeSpaceRanges(codeRanges);
    }

    private void addCidMapping(PdfName token) {
        boolean single = state == State.CID_CHAR;
        // Values accumulate until an entry is complete: two for cidchar (code, CID) and three for
        // cidrange (start, end, CID), e.g. <20> <7E> 1 maps codes 0x20 through 0x7E to CIDs 1
        // through 95.
        values[valueCount++] = parseCode(token);
        int needed = single ? 2 : 3;
        if (valueCount < needed) return;
        int start, end, cid;
        start = values[0];
        if (single) {
            end = start;
            cid = values[1] & 0xFFFF;
        } else {
            end = values[1];
            cid = values[2] & 0xFFFF;
        }
        // The end code is compared unsigned, so a parsed value at or above 2^31, negative as an
        // int, still goes to the range list.
        if (Integer.compareUnsigned(end, 65536) < 0) {
            cmap.mapRange(start, end, cid);
        } else {
            CMap.CidRange entry = new CMap.CidRange();
            entry.startCode = start;
            entry.endCode = end;
            entry.cid = cid;
            cidEntries.add(entry);
        }
        valueCount = 0;
    }

    private void handleCodeSpaceToken(PdfName token) {
        if (token.equals(endCodeSpaceToken)) {
            // A single range only sets the code length: two bytes gives TWO_BYTES, any other width
            // ONE_BYTE. Several ranges give MIXED_FOUR_BYTES and join codeRanges for finish.
            int total = codeRanges.size() + pendingCodeRanges.size();
            if (total == 1) {
                CMap.CodeSpaceRange r = codeRanges.isEmpty()
                        ? pendingCodeRanges.get(0) : codeRanges.get(0);
                cmap.setCodeLength(r.byteCount == 2
                        ? CMap.CodeLength.TWO_BYTES : CMap.CodeLength.ONE_BYTE);
            } else if (total > 1) {
                cmap.setCodeLength(CMap.CodeLength.MIXED_FOUR_BYTES);
                codeRanges.addAll(pendingCodeRanges);
                pendingCodeRanges.clear();
            }
            state = State.START;
            return;
        }
        // Only hex tokens count; each odd-numbered one, counting from zero, is a high bound paired
        // with the token before it as the low bound.
        if (token.length() == 0 || token.byteAt(0) != '<') return;
        if (valueCount % 2 == 1) {
            CMap.CodeSpaceRange range = parseCodeRange(lastToken, token);
            if (range != null) pendingCodeRanges.add(range);
        }
        valueCount++;
    }

    static int parseCode(PdfName token) {
        // Hex tokens read digits after '<' up to the first non-hex byte, e.g. <0102> gives 258;
        // other tokens read leading decimal digits. A value past 32 bits gives 0.
        if (token.length() == 0) return 0;
        long code = 0;
        if (token.byteAt(0) == '<') {
            for (int i = 1; i < token.length() && CharUtil.isHexDigit(token.byteAt(i)); i++) {
                code = code * 16 + CharUtil.hexValue(token.byteAt(i));
                if (code > 0xFFFFFFFFL) return 0;
            }
            return (int) code;
        }
        for (int i = 0; i < token.length() && isDigit(token.byteAt(i)); i++) {
            code = code * 10 + (token.byteAt(i) - '0');
            if (code > 0xFFFFFFFFL) return 0;
        }
        return (int) code;
    }

    static CMap.CodeSpaceRange parseCodeRange(PdfName low, PdfName high) {
        if (low.length() == 0 || low.byteAt(0) != '<') return null;
        int i;
        for (i = 1; i < low.length() && low.byteAt(i) != '>'; i++) {}
        // The width comes from the characters between '<' and '>', e.g. <8140> stops at index 5
        // and gives (5 - 1) / 2 = 2 bytes.
        int byteCount = (i - 1) / 2;
        if (byteCount > 4) return null;
        CMap.CodeSpaceRange range = new CMap.CodeSpaceRange();
        range.byteCount = byteCount;
        for (int j = 0; j < byteCount; j++) {
            int hi = low.byteAt(2 * j + 1);
            int lo = low.byteAt(2 * j + 2);
            range.lowBounds[j] = CharUtil.hexValue(hi) * 16 + CharUtil.hexValue(lo);
        }
        int highLength = high.length();
        for (int j = 0; j < byteCount; j++) {
            int idx1 = 2 * j + 1, idx2 = idx1 + 1;
            // The high token is read at the same offsets as the low one, and characters past its
            // end count as '0'.
            int hi = idx1 < highLength ? high.byteAt(idx1) : '0';
            int lo = idx2 < highLength ? high.byteAt(idx2) : '0';
            range.highBounds[j] = CharUtil.hexValue(hi) * 16 + CharUtil.hexValue(lo);
        }
        return range;
    }

    private static boolean isDigit(int c) { return c >= '0' && c <= '9'; }
}
