package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public final class TextLayout {

    public enum GlyphType {
        NORMAL,
        NOT_UNICODE,
        GENERATED,
        HYPHEN,
        PIECE
    }

    public record Glyph(
            int glyphId,
            int unicode,
            PointF origin,
            FloatRect2 box,
            FloatRect2 adjustedBox,
            Matrix matrix,
            GlyphType kind,
            TextObject run,
            int runIndex) {
    }

    enum Direction {
        UNKNOWN, HORIZONTAL, VERTICAL
    }

    enum ChunkAction {
        PASS, DONE, DELAY
    }

    enum Separator {
        NONE,
        SPACE,
        LINE_BREAK,
        HYPHEN
    }

    static final class LayoutState {
        final StringBuilder text = new StringBuilder();
        TextObject lastRun;
        FloatRect2 lastBox = FloatRect2.EMPTY;
        Direction direction = Direction.UNKNOWN;
        Matrix matrix = Matrix.IDENTITY;
    }

    private final List<Glyph> glyphs = new ArrayList<>();

    private final List<Glyph> pendingGlyphs = new ArrayList<>();
    private final StringBuilder pendingText = new StringBuilder();
    private final String text;
    private final float pageWidth;
    private final float pageHeight;
    private final Matrix baseMatrix;
    private final boolean reorder;

    public TextLayout(List<PageObject> objects, CorePage pageHolder) {
        this(objects, pageHolder, false);
    }

    public TextLayout(List<PageObject> objects, CorePage pageHolder, boolean reorder) {
        this.reorder = reorder;
        this.pageWidth = pageHolder != null ? pageHolder.getWidth() : 0;
        this.pageHeight = pageHolder != null ? pageHolder.getHeight() : 0;
        this.baseMatrix = pageHolder != null
                ? pageHolder.getDefaultTransform()
                : new Matrix(1, 0, 0, -1, 0, 0);
        LayoutState st = new LayoutState();
        st.direction = detectPageDirection(objects);
        for (int i = 0; i < objects.size(); i++) {
            if (objects.get(i) instanceof TextObject run) {
                if (overlapsPrevious(run, objects, i)) continue;
                layoutRun(run, st);
            } else if (objects.get(i) instanceof FormObject form) {
                layoutFormContent(form, Matrix.IDENTITY, st);
            }
        }
        flushLine(st);
        this.text = st.text.toString();
    }

    private void layoutFormContent(FormObject form, Matrix outer, LayoutState st) {
        FormXObject fp = form.getForm();
        if (fp == null) return;
        Matrix formMatrix = form.getTransform().multiply(outer);
        List<PageObject> objs = fp.getObjects();
        Matrix savedMatrix = st.matrix;
        for (int j = 0; j < objs.size(); j++) {
            if (objs.get(j) instanceof TextObject nested) {
                if (overlapsPrevious(nested, objs, j)) continue;
                st.matrix = formMatrix;
                layoutRun(nested, st);
                st.matrix = savedMatrix;
            } else if (objs.get(j) instanceof FormObject nestedForm) {
                layoutFormContent(nestedForm, formMatrix, st);
            }
        }
    }

    private void flushLine(LayoutState st) {
        if (pendingGlyphs.isEmpty()) return;
        int prevHit = 0;
        for (int i = 0; i < pendingText.length(); i++) {
            char c = pendingText.charAt(i);
            if (c != ' ') { prevHit = 0; continue; }
            if (prevHit != 0 ) {
                pendingText.deleteCharAt(i);
                pendingGlyphs.remove(i);
                i--;
            }
            prevHit = 1;
        }
        final BidiRuns bidiString = new BidiRuns(Chars.of(pendingText.toString().toCharArray()));
        if (reorder) {
            bidiString.makeRightToLeft();
        }
        BidiRunTracker.Direction prevDir = bidiString.direction();
        for (final BidiRunTracker.Run run : bidiString) {
            if (run.direction() == BidiRunTracker.Direction.RIGHT
                    || run.direction() == BidiRunTracker.Direction.NEUTRAL
                            && prevDir == BidiRunTracker.Direction.RIGHT) {
                prevDir = BidiRunTracker.Direction.RIGHT;
                for (int i = run.length(); i > 0; --i) {
                    final int index = run.start() + i - 1;
                    emitGlyph(st, pendingText.charAt(index), pendingGlyphs.get(index), true);
                }
                continue;
            }

            if (run.direction() != BidiRunTracker.Direction.LEFT_WEAK) {
                prevDir = BidiRunTracker.Direction.LEFT;
            }

            for (int i = 0; i < run.length(); ++i) {
                final int index = run.start() + i;
                emitGlyph(st, pendingText.charAt(index), pendingGlyphs.get(index), false);
            }
        }
        pendingGlyphs.clear();
        pendingText.setLength(0);
    }

    private void emitGlyph(LayoutState st, char c, Glyph glyph, final boolean mirror) {
        c = mirror ? CharMirror.mirror(c) : c;
        // mirrored characters and the Latin ligatures U+FB00..U+FB06 are split into pieces
        if (mirror || (c >= '\ufb00' && c <= '\ufb06')) {
            char[] decomposed = TextLayout.decompose(c);
            for (char d : decomposed) {
                glyphs.add(new Glyph(glyph.glyphId(), d, glyph.origin(), glyph.box(), glyph.adjustedBox(),
                                    glyph.matrix(), GlyphType.PIECE,
                                    glyph.run(), glyph.runIndex()));
                st.text.append(d);
            }
            return;
        }
        glyphs.add(new Glyph(glyph.glyphId(), glyph.unicode(), glyph.origin(), glyph
                .box(), glyph.adjustedBox(), glyph.matrix(), glyph.kind(), glyph
                .run(), glyph.runIndex()));
        st.text.append(c);
    }

    public static char[] decompose(char c) {
        final int i = EncodedStrings.largeTable[c & 0xffff] & 0xffff;
        if (i == 0) {
            return new char[] {c};
        }
        if (i >= 0x8000) {
            return new char[] {(char) (EncodedStrings.smallTable[i - 0x8000] & 0xffff)};
        }
        int offset = i & 0xfff;
        int count = i >> 12;
        short[] table;
        switch (count) {
            case 2:
                table = EncodedStrings.shortTable;
                break;
            case 3:
                table = EncodedStrings.indexTable;
                break;
            default:
                table = EncodedStrings.codeTable;
                break;
        }
        int len = count;
        // longer sequences store their length in front of the characters
        if (count == 4) {
            len = table[offset] & 0xffff;
            offset++;
        }
        final char[] chars = new char[len];
        for (int k = 0; k < len; k++) {
            chars[k] = (char) (table[offset + k] & 0xffff);
        }
        return chars;
    }

    private boolean overlapsPrevious(TextObject run, List<PageObject> siblings, int i) {
        int scan = 0;
        for (int j = i; j > 0 && scan < 5; ) {
            --j;
            final PageObject pj = siblings.get(j);
            if (pj == run) {
                continue;
            }
            if (pj instanceof TextObject prev) {
                if (isContinuation(prev, run)) {
                    return true;
                }
                scan++;
            }
        }
        return false;
    }

    private boolean isContinuation(TextObject before, TextObject run1) {
        if (before == null || run1 == null) return false;
        FloatRect2 a = run1.getBBox();
        FloatRect2 b = before.getBBox();
        if (a.isEmpty() && b.isEmpty()) {
            float before_x = Math.abs(a.getLeft() - b.getLeft());
            int count = glyphs.size();
            if (count >= 2) {
                float box_w = glyphs.get(count-2).box().getWidth();
                if (before_x > box_w) {
                    return false;
                }
            }
        }
        if (!a.isEmpty() || !b.isEmpty()) {
            FloatRect2 common_box = a.intersect(b);
            if (common_box.isEmpty()) {
                return false;
            } else if (Math.abs(common_box.getWidth()-b.getWidth()) > b.getWidth()/2) {
                return false;
            } else if (run1.fontSize != before.fontSize) {
                return false;
            }
            a = common_box;
        }
        int codeCount = run1.codes.length;
        if (codeCount != before.codes.length) {
            return false;
        }

        if (codeCount == 0) return true;
        for (int i = 0; i < codeCount; i++) {
            if (before.codes[i] != run1.codes[i]) {
                return false;
            }
        }
        PointF s = before.matrix.transformPoint(PointF.ORIGIN);
        PointF e = run1.matrix.transformPoint(PointF.ORIGIN);
        float dx = s.getX() - e.getX();
        float dy = s.getY() - e.getY();

        float fs = run1.fontSize;
        int actv = glyphWidth(run1, run1.codes[codeCount - 1]);
        float actv_s = Math.max(Math.max(a.getHeight(), a.getWidth()), fs);
        double kratio = 0.9;
        return Math.abs(dx) <= (kratio * actv * fs) / 1000.0
                && Math.abs(dy) <= actv_s / 8;
    }

    private static int glyphWidth(TextObject run, int code) {
        return run.font != null ? fontCharWidth(run.font, code) : 0;
    }

    private static int fontCharWidth(PdfFontBase font, int codeByte) {
        int width = font.getGlyphWidth(codeByte);
        if (width > 0) return width;

        PdfStringBuilder out = new PdfStringBuilder();
        font.writeCode(out, codeByte);
        final int i = sumWidths(font, out.toByteString().toBytes());
        if (i > 0) return i;

        Rect box = font.getGlyphBBox(codeByte);
        width = 0;
        if (box != null && box.getLeft() != -1) {
            width = Math.max(box.getRight() - box.getLeft(), 0);
        }
        return width;
    }

    private static int sumWidths(PdfFontBase font, byte codeBytes[]) {
        int pos[] = new int[] {0};
        int w = 0;
        while (pos[0] < codeBytes.length) {
            int code = font.readCode(codeBytes, pos);
            w += font.getGlyphWidth(code);
        }
        return w;
    }

    private static Matrix effectiveMatrix(TextObject run, LayoutState st) {
        return st.matrix.isIdentity() ? run.matrix : run.matrix.multiply(st.matrix);
    }

    private static FloatRect2 effectiveBox(TextObject run, LayoutState st) {
        return st.matrix.isIdentity() ? run.getBBox()
                : st.matrix.transformRect(run.getBBox());
    }

    private void layoutRun(TextObject run, LayoutState st) {
        if (run.font == null) return;

        if (Math.abs(effectiveBox(run, st).getWidth()) < 0.01f) return;

        ChunkAction action = classifyRun(run, st);

        if (action == ChunkAction.DONE) {
            st.lastRun = run;
            return;
        }

        if (st.lastRun != null) {
            Separator md = separatorBefore(run, st);
            if (md == Separator.LINE_BREAK) {
                st.lastBox = effectiveBox(run, st);
            } else {
                FloatRect2 merged = st.lastBox.union(effectiveBox(run, st));
                st.lastBox = merged;
            }
            boolean flush = applySeparator(md, run, st);
            if (!flush) {
                return;
            }
        } else {
            st.lastBox = effectiveBox(run, st);
        }
        if (action == ChunkAction.DELAY) {
            emitActualText(run);
            st.lastRun = run;
            return;
        }
        st.lastRun = run;

        final boolean rtl = isRightToLeft(run);
        final Matrix runMatrix = effectiveMatrix(run, st);
        final boolean flip = rtl && runMatrix.getScaleX() * runMatrix.getScaleY()
                - runMatrix.getSkewY() * runMatrix.getSkewX() < 0;
        final int glyphStart = pendingGlyphs.size();
        final int textStart = pendingText.length();

        emitRun(run, st);

        if (flip) {
            reverseRange(glyphStart, textStart);
        }
    }

    public static boolean isFlipped(TextObject run) {
        if (run.font == null || run.codes.length == 0) return false;
        if (!isRightToLeft(run)) return false;
        Matrix c = run.matrix;
        return c.getScaleX() * c.getScaleY() - c.getSkewY() * c.getSkewX() < 0;
    }

    public static boolean[] wordBoundaries(TextObject run) {
        boolean[] boundaries = new boolean[run.codes.length];
        if (run.font == null) return boundaries;
        final float combinedIndent = indentOffset(run) + trailingOffset(run);
        float pendingFloat = 0f;
        boolean emittedSpace = false;
        for (int i = 0; i < run.codes.length; i++) {
            int code = run.codes[i];
            if (i > 0 && i - 1 < run.adjustments.length
                    && run.adjustments[i - 1] != 0f && !emittedSpace) {
                pendingFloat = -run.unitSize * run.adjustments[i - 1] / 1000f;
            }
            final float limit = pendingFloat - combinedIndent;
            if (limit != 0f && i > 0) {
                float threshold = spaceWidth(run, code);
                if (threshold != 0f && limit >= threshold) {
                    boundaries[i] = true;
                    emittedSpace = true;
                }
            }
            pendingFloat = 0f;
            Chars mapped = run.font.getCharMapping(code);
            if (mapped != null && !mapped.isEmpty()) {
                emittedSpace = mapped.charAtChecked(mapped.length() - 1) == ' ';
            } else if (code != 0) {
                emittedSpace = code == 32;
            }
        }
        return boundaries;

    }

    private void emitRun(TextObject run, LayoutState st) {
        final float combinedIndent = indentOffset(run) + trailingOffset(run);
        final Matrix spaceMatrix = scaledMatrix(run);
        float pendingFloat = 0;

        for (int i = 0; i < run.codes.length; i++) {
            int code = run.codes[i];

            if (i > 0 && i - 1 < run.adjustments.length
                    && run.adjustments[i - 1] != 0) {
                final CharSequence buf = pendingText.length() != 0 ? pendingText : st.text;
                if (buf.length() != 0 && buf.charAt(buf.length() - 1) != ' ') {
                    pendingFloat = -run.unitSize * run.adjustments[i - 1] / 1000f;
                }
            }
            final float limit = pendingFloat - combinedIndent;
            if (limit != 0f && i > 0) {
                float threshold = spaceWidth(run, code);
                if (threshold != 0f && limit >= threshold) {
                    final PointF localOrigin = new PointF(run.xPositions[i], run.yOffset(i));
                    final Matrix compose = effectiveMatrix(run, st);
                    final PointF origin = compose.transformPoint(localOrigin);
                    final FloatRect2 box = new FloatRect2(origin.getX(), origin.getY(),
                            origin.getX(), origin.getY());
                    pendingGlyphs.add(newGlyph(-1, ' ', origin, box, Matrix.IDENTITY,
                            GlyphType.GENERATED, run, -1));
                    pendingText.append(' ');
                }
            }
            pendingFloat = 0;

            Chars uni = run.font.getCharMapping(code);
            GlyphType kind = GlyphType.NORMAL;
            if (uni.isEmpty() && code != 0) {
                final char ch = (char) code;
                uni = Chars.ofChar(ch);
                kind = GlyphType.NOT_UNICODE;
            }
            if (uni.isEmpty()) continue;
            final float xPosition = run.xPositions[i];
            float yOffset = run.yOffset(i);
            final Matrix compose = effectiveMatrix(run, st);
            final PointF z = compose.transformPoint(new PointF(xPosition, yOffset));
            final FloatRect2 e = glyphBox(run, code, xPosition, yOffset, st);
            if (isDuplicateGlyph(run, code, z, spaceMatrix)) {
                if (i == 0 && pendingText.length() != 0 && pendingText.charAt(pendingText.length()-1) == ' ') {
                    pendingText.deleteCharAt(pendingText.length() - 1);
                    pendingGlyphs.remove(pendingGlyphs.size() - 1);
                }
                continue;
            }
            for (int uniIt = 0; uniIt < uni.length(); uniIt++) {
                char u6 = uni.charAtChecked(uniIt);
                pendingGlyphs.add(newGlyph(code, (u6), z, e, spaceMatrix,
                        kind, run, i));
                pendingText.append(u6);
            }
        }
    }

    private static FloatRect2 glyphBox(TextObject run, int code, float xPosition, float yOffset, LayoutState st) {
        float gleft, gbottom, gright, gtop;
        Rect gbList = run.font.getGlyphBBox(code);
        gleft = xPosition + gbList.getLeft() / 1000f;
        gbottom = yOffset + gbList.getBottom() / 1000f;
        gright = xPosition + gbList.getRight() / 1000f;
        gtop = yOffset + gbList.getTop() / 1000f;
        if (Math.abs(gtop - gbottom) < 0.01f) {
            gtop = gbottom + 0.001f;
        }
        if (Math.abs(gright - gleft) < 0.01f) {
            gright = gleft + run.font.getGlyphWidth(code) / 1000f;
        }
        final Matrix matrix = effectiveMatrix(run, st);
        return matrix.transformRect(
                new FloatRect2(gleft, gbottom, gright, gtop));
    }

    private boolean isDuplicateGlyph(
            TextObject run, int code, PointF z, Matrix spaceMatrix) {
        float widthTolerance = 0.07f;
        float tolerance = widthTolerance * run.fontSize;
        tolerance = spaceMatrix.scaledXLength(tolerance);
        int count = Math.min(pendingGlyphs.size(), 7);
        for (int i = pendingGlyphs.size(); i > pendingGlyphs.size()-count; i--) {
            final Glyph pg = pendingGlyphs.get(i-1);
            if (pg.run() == null || pg.run().font != run.font) {
                continue;
            }

            float dx = pg.origin().getX() - z.getX();
            float dy = pg.origin().getY() - z.getY();

            if (pg.glyphId() == code && Math.abs(dx) < tolerance && Math.abs(dy) < tolerance) {
                return true;
            }
        }
        return false;
    }

    private static final PdfKey actualTextKey = PdfKey.of("ActualText");

    private ChunkAction classifyRun(TextObject run, LayoutState st) {
        MarkedContentList markedContent = run.markedContent;
        int mcCount = markedContent == null ? 0 : markedContent.size();
        if (mcCount == 0) {
            return ChunkAction.PASS;
        }

        Chars text = Chars.EMPTY;
        boolean findText = false;
        PdfDictionary properties = null;
        for (int i = 0; i < mcCount; i++) {
            properties = markedContent.getEntry(i).getDictionary();
            if (properties != null) {
                final PdfHexString actText = properties.getDirectValue(TextLayout.actualTextKey) instanceof PdfHexString s ? s : null;
                if (actText != null) {
                    findText = true;
                    text = actText.getRange();
                }
            }
        }

        if (!findText) return ChunkAction.PASS;

        if (st.lastRun != null && st.lastRun.markedContent != null) {
            MarkedContentList lastMarkedContent = st.lastRun.markedContent;
            int lastMcCount = lastMarkedContent.size();
            if (lastMcCount == mcCount
                    && lastMarkedContent.getEntry(lastMcCount - 1)
                    .getDictionary() == properties) {
                return ChunkAction.DONE;
            }
        }

        if (text.isEmpty()) return ChunkAction.PASS;
        boolean emit = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAtChecked(i);
            if (0x0080 < ch && ch < 0xfffd
                    || 0x0080 >= ch && isPrintableAscii(ch)) {
                emit = true;
                break;
            }
        }
        if (!emit) {
            return ChunkAction.DONE;
        }
        return ChunkAction.DELAY;
    }

    private void emitActualText(TextObject run) {
        MarkedContentList markedContent = run.markedContent;
        int mcCount = markedContent == null ? 0 : markedContent.size();

        Chars text = Chars.EMPTY;
        final int n = mcCount;
        for (int i = 0; i < n; i++) {
            PdfDictionary properties = markedContent.getEntry(i).getDictionary();
            if (properties != null) {
                final PdfHexString actText = properties.getDirectValue(TextLayout.actualTextKey) instanceof PdfHexString s ? s : null;
                if (actText != null) {
                    text = actText.getRange();
                }
            }
        }

        if (text.isEmpty()) return;

        final boolean rtl = isRightToLeft(run);
        final Matrix spaceMatrix = scaledMatrix(run);
        FloatRect2 box = run.getBBox();
        float dirAdj = 0;
        FloatRect2 slot;
        int len = text.length();
        if (rtl) {
            slot = new FloatRect2(box.getRight() - box.getWidth() / len, box.getBottom(),
                    box.getRight(), box.getTop());
            dirAdj = -slot.getWidth();
        } else {
            slot = new FloatRect2(box.getLeft(), box.getBottom(),
                    box.getLeft() + box.getWidth() / len, box.getTop());
            dirAdj = slot.getWidth();
        }

        final PointF sp = originOf(run);
        for (int i = 0; i < len; i++) {
            char ch = text.charAtChecked(i);
            if (ch <= '\u0080' && !isPrintableAscii(ch)) {
                ch = ' ';
            }
            if (ch >= 0xfffd) {
                continue;
            }
            final FloatRect2 glyphBox = slot.translate(dirAdj * i, 0);
            pendingText.append(ch);
            pendingGlyphs.add(newGlyph(-1, ch, sp, glyphBox, spaceMatrix,
                    GlyphType.PIECE, run, -1));
        }
    }

    private static boolean isPrintableAscii(char ch) {
        return '\u0020' <= ch && ch < '\u007f';
    }

    private Separator separatorBefore(TextObject run, LayoutState st) {
        syncLastRun(st);
        Direction direction = detectDirection(run, st);
        if (direction == Direction.UNKNOWN) {
            direction = detectDirection(st.lastRun, st);
        }
        TextObject prevClip = st.lastRun;
        int lastCharIndex = prevClip.codes.length - 1;
        if (lastCharIndex < 0) return Separator.NONE;
        if (run.codes.length == 0) return Separator.NONE;
        int prevCharCode = prevClip.codes[lastCharIndex];
        int charcode = run.codes[0];
        FloatRect2 bbox = run.getBBox();
        FloatRect2 prevClipBbox = prevClip.getBBox();
        Chars mch = run.font.getCharMapping(charcode);
        if (mch.isEmpty()) mch = Chars.ofChar((char) charcode);

        char ch0 = mch.isEmpty() ? '\u0000' : mch.charAtChecked(0);

        if (direction == Direction.HORIZONTAL) {
            if (sameLine(bbox, prevClipBbox)) {
                return needsHyphen(st, ch0) ? Separator.HYPHEN : Separator.LINE_BREAK;
            }
        } else if (direction == Direction.VERTICAL) {
            if (sameColumn(bbox, prevClipBbox, st.lastBox, run.fontSize, prevClip.fontSize)) {
                return needsHyphen(st, ch0) ? Separator.HYPHEN : Separator.LINE_BREAK;
            }
        }

        float prevAdv = glyphAdvance(prevClip, lastCharIndex);
        int pcw = glyphWidth(prevClip, prevCharCode);
        float prevCharWidth = Math.abs(pcw * prevClip.fontSize / 1000f);
        int cw = glyphWidth(run, charcode);
        float currCharWidth = Math.abs(cw * run.fontSize / 1000f);

        float eps = Math.max(prevCharWidth, currCharWidth) / 4.0f;
        final Matrix metricMatrix = scaledMatrix(prevClip);
        final Matrix inverse = metricMatrix.invert();
        PointF gap = inverse.transformPoint(originOf(run));

        if (prevCharWidth < currCharWidth) {
            eps = inverse.averageScaledLength(eps);
        }
        boolean lineChange = false;
        if (direction == Direction.HORIZONTAL) {
            FloatRect2 bounds = prevClip.getBBox();
            float height = bounds.getHeight();
            FloatRect2 prevClipBoxNormalized = bounds.normalize();

            if (prevClipBoxNormalized.isEmpty() && height > 5
                    || (gap.getY() > eps * 2 || gap.getY() < -3 * eps)
                        && (!(Math.abs(gap.getY()) < 1 )
                            || Math.abs(gap.getY()) > Math.abs(gap.getX()))) {
                lineChange = true;
                if (prevClip.codes.length > 1) {
                    final float prevAdvance = glyphAdvance(prevClip, 0);
                    final Matrix scaledMatrix = scaledMatrix(prevClip);
                    if (prevAdv > prevAdvance && baseMatrix.getScaleX() > 0.9
                            && baseMatrix.getSkewY() < 0.1 && baseMatrix.getSkewX() < 0.1
                            && baseMatrix.getScaleY() < -0.9
                            && scaledMatrix.getSkewY() < 0.1
                            && scaledMatrix.getSkewX() < 0.1) {
                        FloatRect2 prevBand = new FloatRect2(0, prevClip.getBBox().getBottom(), 1000, prevClip.getBBox().getTop());
                        if (prevBand.contains(originOf(run))) {
                            lineChange = false;
                        } else {
                            FloatRect2 currBand = new FloatRect2(0, run.getBBox().getBottom(), 1000, run.getBBox().getTop());
                            if (currBand.contains(originOf(prevClip))) {
                                lineChange = false;
                            }
                        }
                    }
                }
            }
        }

        if (lineChange) {
            return needsHyphen(st, ch0) ? Separator.HYPHEN : Separator.LINE_BREAK;
        }

        if (run.codes.length == 1 && isHyphen(ch0) && needsHyphen(st, ch0)) {
            return Separator.HYPHEN;
        }

        if (ch0 == ' ') return Separator.NONE;

        Chars prevMapping = prevClip.font.getCharMapping(prevCharCode);
        char lastInMapping = prevMapping.isEmpty() ? 0 : prevMapping.charAtChecked(prevMapping.length() - 1);
        if (lastInMapping == ' ') return Separator.NONE;

        float adv = spaceFactor(Math.max(pcw, cw), 400, 700, 800);
        if (pcw >= cw) {
            adv = adv * Math.abs(prevClip.fontSize);
        } else {
            adv = adv * Math.abs(run.fontSize);
            adv = inverse.averageScaledLength(
                    scaledMatrix(run).averageScaledLength(adv));
        }
        float currentCharSpacing = adv / 1000;
        if (currentCharSpacing < 1.4881 && currentCharSpacing > 1.4879
                || currentCharSpacing < 1.39001 && currentCharSpacing > 1.38999) {
            currentCharSpacing *= 1.5f;
        }
        boolean glyphSpace = isSpaceGap(gap, prevAdv, currCharWidth, prevCharWidth, currentCharSpacing);
        return glyphSpace
                ? Separator.SPACE
                : Separator.NONE;
    }

    private boolean applySeparator(Separator md, TextObject run, LayoutState st) {
        switch (md) {
            case NONE:
                return true;
            case SPACE:
                appendChar(' ', true, st);
                return true;
            case LINE_BREAK:
                flushLine(st);
                if (st.text.length() != 0) {
                    appendChar('\n', false, st);
                }
                return true;
            case HYPHEN:
                if (run.codes.length == 1) {
                    Chars ch = run.font.getCharMapping(run.codes[0]);
                    if (ch.isEmpty()) ch = Chars.ofChar((char) run.codes[0]);
                    if (!ch.isEmpty() && isHyphen(ch.charAtChecked(0))) return false;
                }

                breakWithHyphen();
                return true;
        }
        return true;
    }

    private void syncLastRun(LayoutState st) {
        Glyph last = lastGlyph();
        if (last == null) return;
        if (last.run() != null && last.run() != st.lastRun) {
            st.lastRun = last.run();
        }
    }

    private Direction detectDirection(TextObject run, LayoutState st) {
        if (run == null) return st.direction;
        final int n = run.codes.length;
        final int chars = n  ;
        if (chars <= 1) {
            return st.direction;
        }
        PointF first = run.matrix.transformPoint(new PointF(run.xPositions [0], run.yOffset(0)));
        PointF last = run.matrix.transformPoint(new PointF(run.xPositions [chars - 1], run.yOffset(chars - 1)));
        float dx = Math.abs(last.getX() - first.getX());
        float dy = Math.abs(last.getY() - first.getY());
        if (dx <= 0.0001f && dy <= 0.0001f) {
            return Direction.UNKNOWN;
        }
        float DIRECTION_TOLERANCE = 0.0872f;
        float norm = (float) Math.hypot(dx, dy);
        float u2 = norm != 0 ? dx / norm : 0;
        float v2 = norm != 0 ? dy / norm : 0;
        boolean isHorizontal = u2 <= DIRECTION_TOLERANCE;
        boolean isVertical = v2 <= DIRECTION_TOLERANCE;
        if (isVertical) {
            return isHorizontal ? st.direction : Direction.HORIZONTAL;
        }
        return isHorizontal ? Direction.VERTICAL : st.direction;
    }

    private Direction detectPageDirection(List<PageObject> objects) {
        int pageWidth = (int) this.pageWidth;
        int pageHeight = (int) this.pageHeight;
        if (pageWidth <= 0 || pageHeight <= 0) return Direction.UNKNOWN;
        boolean[] horizontal = new boolean[pageWidth];
        boolean[] vertical = new boolean[pageHeight];
        float firstHeight = 0;
        int minX = pageWidth;
        int maxX = 0;
        int minY = pageHeight;
        int maxY = 0;
        for (PageObject b : objects) {
            if (!(b instanceof TextObject)) continue;
            final FloatRect2 bounds = b.getBBox();
            int left = (int) clamp(bounds.getLeft(), 0, pageWidth);
            int right = (int) clamp(bounds.getRight(), 0, pageWidth);
            int bottom = (int) clamp(bounds.getBottom(), 0, pageHeight);
            int top = (int) clamp(bounds.getTop(), 0, pageHeight);
            if (left >= right || bottom >= top) continue;
            for (int xIt = left; xIt < right; xIt++) horizontal[xIt] = true;
            for (int yIt = bottom; yIt < top; yIt++) vertical[yIt] = true;
            minX = Math.min(minX, left);
            maxX = Math.max(maxX, right);
            minY = Math.min(minY, bottom);
            maxY = Math.max(maxY, top);
            if (firstHeight <= 0) {
                firstHeight = bounds.getHeight();
            }
        }
        final float minPt = 2.0f * firstHeight;
        final int minColMin = (int) minPt;
        if (maxY - minY < minColMin) return Direction.HORIZONTAL;
        if (maxX - minX < minColMin) return Direction.VERTICAL;
        final float hs = occupancyRatio(horizontal, minX, maxX);
        if (hs > .8f) return Direction.HORIZONTAL;
        float vs = occupancyRatio(vertical, minY, maxY);
        if (hs > vs) return Direction.HORIZONTAL;
        if (hs < vs) return Direction.VERTICAL;
        return Direction.UNKNOWN;
    }

    private static float occupancyRatio(boolean[] a, int min, int max) {
        if (min >= max) return 0;
        int count = 0;
        for (int i = min; i < max && i < a.length; i++) {
            if (a[i]) count++;
        }
        return (float) count / (max - min);
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    private static boolean sameLine(FloatRect2 before, FloatRect2 context) {
        boolean empty = before.getHeight() <= 4.5 || context.getHeight() <= 4.5;
        if (empty) return false;
        float bottomInt = Math.min(before.getTop(), context.getTop());
        float topInt = Math.max(before.getBottom(), context.getBottom());
        float overlap = bottomInt - topInt;
        // no vertical overlap means the runs sit on different lines
        return overlap <= 0;
    }

    private static boolean sameColumn(FloatRect2 after, FloatRect2 before, FloatRect2 lastBox, float currentCharHeight, float prevCharHeight) {
        boolean empty = after.getWidth() <= currentCharHeight * 0.1f
                || before.getWidth() <= prevCharHeight * 0.1f;
        if (empty) return false;
        float leftbase = Math.max(after.getLeft(), lastBox.getLeft());
        float leftAdd = Math.min(after.getRight(), lastBox.getRight());
        return leftAdd <= leftbase;
    }

    private static boolean isSpaceGap(PointF endPos, float endBox, float currCharWidth, float prevCharWidth, float threshold) {
        if (Math.abs(endBox + prevCharWidth - endPos.getX()) <= threshold) {
            return false;
        }
        float spaceBox = threshold + prevCharWidth;
        float offset = endPos.getX() - endBox;
        if (Math.abs(offset) > spaceBox) {
            return true;
        }
        if (endPos.getX() < 0 && -spaceBox > offset) {
            return true;
        }
        return offset > currCharWidth + prevCharWidth;
    }

    private static float spaceFactor(final float width, final int d1, final int d2, final int d3) {
        return width < d1 ? width / 2
                : (width < d2 ? width / 4
                : (width < d3 ? width / 5 : width / 6));
    }


    private static float spaceWidth(TextObject run, final int code) {
        float size = run.unitSize;
        int i = run.font.getCharCode(32);
        int j = i != -1 && i != 0
                ? run.font.getGlyphWidth(i) : 0;
        float hsw = size * j / 1000;
        if (hsw > (size / 3)) {
            hsw = 0;
        } else {
            hsw /= 2;
        }
        if (hsw == 0) {
            int cw  = glyphWidth(run, code);
            float imp_space = 300;
            float imp_target = 500;
            float imp_over = 700;
            hsw = size * spaceFactor(cw, (int) imp_space, (int) imp_target, (int) imp_over) / 1000;
        }
        return hsw;
    }

    private static float indentOffset(TextObject run) {
        int numGlyphs = run.codes.length;
        float charSpacing = run.charSpacing;
        if (charSpacing == 0f || numGlyphs < 2) return 0f;
        boolean sawAdjustment = false;
        float spacing = scaledMatrix(run).averageScaledLength(charSpacing);
        float amount = spacing;
        float ustFontSize = run.unitSize;
        for (float adj : run.adjustments) {
            if (adj != 0f) {
                amount = Math.min(amount, -ustFontSize * adj / 1000f + spacing);
                sawAdjustment = true;
            }
        }
        if (amount < 0 || numGlyphs == 2 && sawAdjustment) {
            amount = 0f;
        }
        return amount;
    }


    private static float trailingOffset(TextObject run) {
        float charSpacing = run.charSpacing;
        if (charSpacing > 0.001f) {
            return -scaledMatrix(run).averageScaledLength(charSpacing);
        }
        if (charSpacing < -0.001f) {
            return scaledMatrix(run).averageScaledLength(Math.abs(charSpacing));
        }
        return 0f;
    }

    private static Matrix scaledMatrix(TextObject run) {
        float fontSize = run.fontSize;
        if (fontSize == 0) return run.matrix;
        return new Matrix(1 / fontSize, 0, 0, 1 / fontSize, 0, 0)
                .multiply(run.matrix);
    }

    private static float glyphAdvance(TextObject run, int glyph) {
        return run.xPositions[glyph] * run.fontSize;
    }

    private static PointF originOf(TextObject run) {
        float c = run.xPositions.length > 0
                ? run.xPositions[0]
                : 0f;
        return run.matrix.transformPoint(new PointF(c, run.yOffset(0)));
    }

    private void reverseRange(int glyphStart, int textStart) {
        for (int pendingGlyphIt = glyphStart, pendingGlyphEnd = pendingGlyphs.size() - 1; pendingGlyphIt < pendingGlyphEnd; pendingGlyphIt++, pendingGlyphEnd
                --) {
            Glyph swap = pendingGlyphs.get(pendingGlyphIt);
            pendingGlyphs.set(pendingGlyphIt, pendingGlyphs.get(pendingGlyphEnd));
            pendingGlyphs.set(pendingGlyphEnd, swap);
        }
        String fwd = pendingText.substring(textStart);
        pendingText.setLength(textStart);
        pendingText.append(new StringBuilder(fwd).reverse());
    }

    private static boolean isRightToLeft(TextObject run) {
        StringBuilder buf = new StringBuilder(run.codes.length);
        for (int code : run.codes) {
            Chars mapping = run.font.getCharMapping(code);
            char ch = mapping.isEmpty() ? 0 : mapping.charAtChecked(0);
            if (ch == 0) ch = (char) code;
            if (ch != 0) buf.append(ch);
        }
        final BidiRuns bidi = new BidiRuns(Chars.of(buf.toString().toCharArray()));
        return bidi.direction() == BidiRunTracker.Direction.RIGHT;
    }

    private void appendChar(char c, boolean pending, LayoutState st) {
        Glyph g = makeGeneratedGlyph(c);
        if (g == null) return;
        if (pending) {
            pendingGlyphs.add(g);
            pendingText.append(c);
        } else {
            glyphs.add(g);
            st.text.append(c);
        }
    }

    private Glyph makeGeneratedGlyph(char unicode) {
        Glyph last = lastGlyph();
        if (last == null) return null;
        int glyphId = -1;
        int advCode = 0;
        if (last.run() != null && last.glyphId() != -1) {
            advCode = glyphWidth(last.run(), last.glyphId());
        }
        final float eps = last.run() != null ? last.run().fontSize : last.box().getHeight();
        float eps2 = eps == 0f ? 1f : eps;
        float adv = advCode * eps2 / 1000f;
        final PointF genOrigin = new PointF(last.origin().getX() + adv, last.origin().getY());
        final FloatRect2 genBox = new FloatRect2(genOrigin.getX(), genOrigin.getY(),
                genOrigin.getX(), genOrigin.getY());
        return newGlyph(glyphId, unicode, genOrigin, genBox, Matrix.IDENTITY,
                GlyphType.GENERATED, null, -1);
    }

    private static Glyph newGlyph(final int glyphId, final int unicode, final PointF origin,
            final FloatRect2 box, final Matrix mtx, final GlyphType kind, final TextObject run,
            final int runIndex) {
        FloatRect2 adjustedBox = adjustedBoxFor(glyphId, origin, box, mtx, run);
        return new Glyph(glyphId, unicode, origin, box, adjustedBox, mtx, kind, run, runIndex);
    }

    private static FloatRect2 adjustedBoxFor(int glyphCode, PointF origin, FloatRect2 fullBox,
            Matrix textBasisMtx, TextObject run) {
        if (fullBox.isEmpty()) return fullBox;

        float fsize = run != null && run.font != null ? run.fontSize : 1;
        if (run == null || fsize == 0 || glyphCode == -1) {
            return fullBox;
        }
        PdfFontBase font = run.font;
        int _ascent = font.getAscent();
        int _descent = font.getDescent();
        Rect fb = font.getFontBBox();
        if (fb.getTop() > fb.getBottom()) {
            _ascent = Math.min(_ascent, fb.getTop());
            _descent = Math.max(_descent, fb.getBottom());
        }
        if (_ascent == _descent) {
            return fullBox;
        }
        float glyphWidth = font.getGlyphWidth(glyphCode) * fsize / 1000f;
        PointF originInFontUnits = textBasisMtx.invert().transformPoint(origin);
        float left = originInFontUnits.getX();
        float right = originInFontUnits.getX() + glyphWidth;
        float top = originInFontUnits.getY() + _descent * fsize / 1000f;
        float bottom = originInFontUnits.getY() + _ascent * fsize / 1000f;
        FloatRect2 bbox = textBasisMtx.transformRect(new FloatRect2(left, top, right, bottom));
        return bbox.union(fullBox);
    }

    private boolean needsHyphen(LayoutState st, char c) {
        CharSequence buf = pendingText.length() != 0 ? pendingText : st.text;
        if (buf.length() == 0) {
            return false;
        }
        int i = buf.length() - 1;
        while (i > 0 && buf.charAt(i) == ' ') i--;
        if (!isHyphen(buf.charAt(i))) {
            return false;
        }
        if (i > 0 && Character.isLetter(buf.charAt(i - 1)) && Character.isLetterOrDigit(c)) {
            return true;
        }
        Glyph last = lastGlyph();
        if (last != null && last.kind() == GlyphType.HYPHEN
                && isHyphen((char) last.unicode())) {
            return true;
        }
        return false;
    }

    private Glyph lastGlyph() {
        if (!pendingGlyphs.isEmpty()) {
            return pendingGlyphs.get(pendingGlyphs.size() - 1);
        }
        return glyphs.isEmpty() ? null : glyphs.get(glyphs.size() - 1);
    }

    private static boolean isHyphen(char ch) {
        return ch == '-' || ch == '\u00AD';
    }

    private void breakWithHyphen() {
        while (pendingText.length() > 0 && pendingText.charAt(pendingText.length() - 1) == ' ') {
            pendingText.deleteCharAt(pendingText.length() - 1);
            pendingGlyphs.remove(pendingGlyphs.size() - 1);
        }
        if (pendingGlyphs.isEmpty()) return;
        // the last pending glyph becomes a line-break hyphen marker
        int last = pendingGlyphs.size() - 1;
        Glyph g = pendingGlyphs.get(last);
        Glyph marked = new Glyph(g.glyphId(), 2, g.origin(),
                g.box(), g.adjustedBox(), g.matrix(), GlyphType.HYPHEN, g.run(), g.runIndex());
        pendingGlyphs.set(last, marked);
        pendingText.setCharAt(pendingText.length() - 1, '\ufffe');
    }


    public String getText() {
        return text;
    }

    public int glyphCount() {
        return glyphs.size();
    }

    public Glyph glyph(int i) {
        return glyphs.get(i);
    }

    public float glyphFontSize(int i) {
        TextObject run = glyphs.get(i).run();
        return run != null && run.font != null ? run.fontSize : 1f;
    }

    public Chars getGlyphs() {
        return Chars.of(text.toCharArray());
    }

    public int checkIndex(int i) {
        return i >= 0 && i < glyphs.size() ? i : -1;
    }

    public String textWhere(Predicate<Glyph> inside) {
        float baseline = 0f;
        boolean matched = false;
        boolean sawMiss = false;
        StringBuilder out = new StringBuilder();
        for (Glyph g : glyphs) {
            if (inside.test(g)) {
                if (Math.abs(baseline - g.origin().getY()) > 0 && !matched && sawMiss) {
                    baseline = g.origin().getY();
                    if (out.length() != 0) {
                        out.append("\r\n");
                    }
                }
                matched = true;
                sawMiss = false;
                if (g.unicode() != 0) {
                    out.append((char) g.unicode());
                }
            } else if (g.unicode() == ' ') {
                if (matched) {
                    out.append(' ');
                    sawMiss = false;
                    matched = false;
                }
            } else {
                matched = false;
                sawMiss = true;
            }
        }
        return out.toString();
    }

    public String textIn(FloatRect2 rect) {
        return textWhere(g -> intersects(rect, g.box()));
    }

    private static boolean intersects(FloatRect2 a, FloatRect2 b) {
        return !a.intersect(b).isEmpty();
    }

    public List<FloatRect2> glyphBoxes(int start, int n) {
        List<FloatRect2> out = new ArrayList<>();
        if (start < 0 || n == 0) return out;
        int count = glyphs.size();
        if (start >= count) return out;
        if (n < 0 || start + n > count) n = count - start;
        TextObject run = null;
        FloatRect2 box = FloatRect2.EMPTY;
        int idx = start;
        boolean empty = true;
        while (n-- > 0) {
            Glyph g = glyphs.get(idx++);
            if (g.kind() == GlyphType.GENERATED) {
                continue;
            }
            if (g.box().getWidth() < 0.01f
                    || g.box().getHeight() < 0.01f ) continue;
            if (run == null) run = g.run();
            if (run != g.run()) {
                out.add(box);
                run = g.run();
                empty = true;
            }
            if (empty) {
                empty = false;
                box = g.box().normalize();
            } else {
                box = box.union(g.box());
            }
        }
        out.add(box);
        return out;
    }

    public int nearestGlyph(PointF loc, float distX, float distY) {
        int ps = -1;
        double bDistX = 5000;
        double bDistY = 5000;
        double curX, curY;
        int i = 0, count = glyphs.size();
        for (; i < count; ++i) {
            FloatRect2 glyphBox = glyphs.get(i).box();
            if (glyphBox.contains(loc)) {
                break;
            }
            if (distX > 0 || distY > 0) {
                FloatRect2 nb = glyphBox.normalize();
                FloatRect2 expanded = new FloatRect2(
                        nb.getLeft() - distX / 2f, nb.getBottom() - distY / 2f,
                        nb.getRight() + distX / 2f, nb.getTop() + distY / 2f);
                if (expanded.contains(loc)) {
                    curX = Math.min(Math.abs(loc.getX() - nb.getLeft()),
                                    Math.abs(loc.getX() - nb.getRight()));
                    curY = Math.min(Math.abs(loc.getY() - nb.getBottom()),
                                    Math.abs(loc.getY() - nb.getTop()));
                    if ((curX + curY) < bDistX + bDistY) {
                        bDistX = curX;
                        bDistY = curY;
                        ps = i;
                    }
                }
            }
        }
        return i < count ? i : ps;
    }

}
