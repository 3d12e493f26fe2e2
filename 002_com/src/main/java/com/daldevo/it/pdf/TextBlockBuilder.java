/*
 * Turns styled characters, taken in the given order, into single-line text blocks. buildTextBlocks
 * adds each kept glyph to a TextLineBuilder while canAppend accepts it, and otherwise flushes that
 * builder into a TextLine and starts a new one. canAppend compares the glyph with the builder's
 * last glyph on vertical overlap, bottom alignment and horizontal gap, and rejects it when a
 * vertical ruling lies between them. attachRules works on finished lines: it marks each line that
 * has a thin horizontal ruling just under it, and removes that ruling from the caller's list.
 */
package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.List;

import xss.it.pdf.text.PdfStyledChar;
import xss.it.pdf.text.PdfTextChar;
import xss.it.pdf.text.PdfTextStyle;

public final class TextBlockBuilder {

    public static List<TextLine> buildTextBlocks(List<PdfStyledChar> styledTextChars, List<PageContent.Ruling> rulings) {
        List<TextLine> blocks = new ArrayList<>();
        TextLineBuilder currentBlock = null;
        // Set by whitespace seen since the last kept glyph and cleared after each glyph, so a run
        // of whitespace counts once.
        boolean pendingSpace = false;

        for (PdfStyledChar styledChar : styledTextChars) {
            PdfTextChar textChar = styledChar.ch();
            PdfTextStyle textStyle = styledChar.style();
            int unicode = textChar.unicode();
            // With no style, a newline or carriage return closes the current line, and any other
            // char only marks a pending space.
            if (textStyle == null) {
                if (unicode == '\n' || unicode == '\r') {
                    currentBlock = flushLine(currentBlock, blocks);
                } else {
                    pendingSpace = true;
                }
                continue;
            }
            // Character.isWhitespace excludes the no-break space, so it is tested separately.
            if (Character.isWhitespace(unicode) || unicode == 0x00A0) {
                pendingSpace = true;
                continue;
            }
            // Code point 0x0002 becomes a hyphen with the same geometry.
            if (unicode == 0x0002) {
                textChar = new PdfTextChar(
                    '-',
                    textChar.x(),
                    textChar.y(),
                    textChar.width(),
                    textChar.height(),
                    textChar.inkX(),
                    textChar.inkY(),
                    textChar.inkWidth(),
                    textChar.inkHeight());
                unicode = '-';
            }
            // Other control chars and zero-height glyphs are skipped before pendingSpace is
            // cleared, so a space seen before them still applies to the next glyph.
            if (unicode < ' ' || textChar.height() <= 0F) {
                continue;
            }
            if (currentBlock != null && canAppend(currentBlock, textChar, textStyle, rulings)) {
                float fontSize = Math.max(currentBlock.lastStyle.fontSize(), textStyle.fontSize());
                float advance = horizontalGap(currentBlock, textChar);
                // && binds before ||; at font size 10 a pending space needs a gap over 0.5, while
                // with no pending space the gap must exceed 1.8.
                boolean addSpace = pendingSpace && advance > fontSize * 0.05F || advance > fontSize * 0.18F;
                currentBlock.appendChar(textChar, textStyle, addSpace);
            } else {
                // flushLine always returns null, so this only clears the builder before the new
                // line starts.
                currentBlock = flushLine(currentBlock, blocks);
                currentBlock = new TextLineBuilder(textChar, textStyle);
            }
            pendingSpace = false;
        }
        // Emits the last open line; the returned null is not needed.
        flushLine(currentBlock, blocks);
        return blocks;
    }

    /**
     * Lines whose runs trim to nothing are dropped.
     */
    private static TextLineBuilder flushLine(TextLineBuilder currentBlock, List<TextLine> blocks) {
        if (currentBlock != null) {
            TextLine textLine = currentBlock.toBlock();
            if (textLine != null) {
                blocks.add(textLine);
            }
        }
        return null;
    }

    /**
     * Bounds are the union of all glyph boxes, while the last* fields hold only the latest glyph,
     * which canAppend and horizontalGap compare against.
     */
    static final class TextLineBuilder {
        final List<TextLine.TextRun> words = new ArrayList<>();
        float left;
        float top;
        float right;
        float bottom;
        float lastLeft;
        float lastRight;
        float lastTop;
        float lastBottom;
        int lastUnicode;
        /**
         * Largest font size of any appended glyph, unlike lastStyle, which holds only the latest
         * style.
         */
        float fontSize;
        PdfTextStyle lastStyle;

        TextLineBuilder(PdfTextChar textChar, PdfTextStyle textStyle) {
            this.left = textChar.x();
            this.top = textChar.y();
            this.right = textChar.x() + textChar.width();
            this.bottom = textChar.y() + textChar.height();
            this.fontSize = textStyle.fontSize();
            TextLine.appendRun(words, new String(Character.toChars(textChar.unicode())), textStyle);
            setLastChar(textChar, textStyle);
        }

        void setLastChar(PdfTextChar textChar, PdfTextStyle textStyle) {
            this.lastUnicode = textChar.unicode();
            this.lastLeft = textChar.x();
            this.lastRight = textChar.x() + textChar.width();
            this.lastTop = textChar.y();
            this.lastBottom = textChar.y() + textChar.height();
            this.lastStyle = textStyle;
        }

        void appendChar(PdfTextChar textChar, PdfTextStyle textStyle, boolean addSpace) {
            if (addSpace) {
                // The inserted space takes the previous glyph's style.
                TextLine.appendRun(words, " ", lastStyle);
            }
            TextLine.appendRun(words, new String(Character.toChars(textChar.unicode())), textStyle);
            left = Math.min(left, textChar.x());
            top = Math.min(top, textChar.y());
            right = Math.max(right, textChar.x() + textChar.width());
            bottom = Math.max(bottom, textChar.y() + textChar.height());
            fontSize = Math.max(fontSize, textStyle.fontSize());
            setLastChar(textChar, textStyle);
        }

        TextLine toBlock() {
            // Trimming changes only the runs; the box still covers every appended glyph.
            var trimmed = TextLine.trimmed(words);
            if (trimmed.isEmpty()) {
                return null;
            }
            return new TextLine(left, top, right - left, bottom - top, trimmed, fontSize, false);
        }
    }

    private static float horizontalGap(TextLineBuilder currentBlock, PdfTextChar textChar) {
        // Gap after the last glyph suits left-to-right text and gap before it suits right-to-left,
        // and the smaller magnitude wins; e.g. last glyph at 100..105 and next at x=107, width 5,
        // give 2 and -12, so 2 is returned.
        float gapAfter = textChar.x() - currentBlock.lastRight;
        float gapBefore = currentBlock.lastLeft - (textChar.x() + textChar.width());
        return Math.abs(gapAfter) <= Math.abs(gapBefore) ? gapAfter : gapBefore;
    }

    private static boolean canAppend(TextLineBuilder currentBlock, PdfTextChar textChar, PdfTextStyle textStyle,
            List<PageContent.Ruling> rulings) {
        float charTop = textChar.y();
        float charBottom = textChar.y() + textChar.height();
        float overlap = Math.min(charBottom, currentBlock.lastBottom) - Math.max(charTop, currentBlock.lastTop);
        float lineHeight = currentBlock.lastBottom - currentBlock.lastTop;
        // Needs vertical overlap of at least half the shorter height, e.g. 5 for two 10-high
        // glyphs.
        if (overlap < 0.5F * Math.min(textChar.height(), lineHeight)) {
            return false;
        }
        // Bottoms may differ by at most 0.45 of the taller height, 4.5 at height 10.
        if (Math.abs(charBottom - currentBlock.lastBottom) > 0.45F * Math.max(textChar.height(), lineHeight)) {
            return false;
        }
        // A glyph lying within the last glyph's horizontal extent (±0.5) is accepted before the
        // gap and ruling checks.
        if (textChar.x() >= currentBlock.lastLeft - 0.5F
                && textChar.x() + textChar.width() <= currentBlock.lastRight + 0.5F) {
            return true;
        }
        float fontSize = Math.max(currentBlock.lastStyle.fontSize(), textStyle.fontSize());
        float horizontalGap = horizontalGap(currentBlock, textChar);
        // At font size 10 the gap must be within -6..20.
        if (horizontalGap < -0.6F * fontSize || horizontalGap > 2F * fontSize) {
            return false;
        }
        // Gaps over 0.8 font size continue the line only after listed punctuation, after ')'
        // before a lowercase letter, or between a letter and a lowercase letter.
        if (horizontalGap > 0.8F * fontSize) {
            boolean sentenceBoundary = ".!?:;,".indexOf(currentBlock.lastUnicode) >= 0
                    || currentBlock.lastUnicode == ')' && Character.isLowerCase(textChar.unicode());
            boolean continued = Character.isLetter(currentBlock.lastUnicode)
                    && Character.isLowerCase(textChar.unicode());
            if (!sentenceBoundary && !continued) {
                return false;
            }
        }
        // Span between the glyphs: from the last glyph's right edge to the new left edge, or, when
        // the new glyph lies left of the last one, from its right edge to the last glyph's left
        // edge.
        float minX = Math.min(currentBlock.lastRight, textChar.x());
        float maxX = Math.max(currentBlock.lastRight, textChar.x());
        if (textChar.x() < currentBlock.lastLeft) {
            minX = Math.min(textChar.x() + textChar.width(), currentBlock.lastLeft);
            maxX = Math.max(textChar.x() + textChar.width(), currentBlock.lastLeft);
        }
        float lineMiddle = (charTop + charBottom) / 2F;
        // A vertical ruling whose position falls in that span (±0.5) and whose start..end reaches the
        // glyph's mid-height splits the line.
        for (PageContent.Ruling ruling : rulings) {
            if (!ruling.isHorizontal() && ruling.position() > minX - 0.5F && ruling.position() < maxX + 0.5F) {
                if (ruling.start() <= lineMiddle && ruling.end() >= lineMiddle) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A line claims the first horizontal ruling at most 1.5 thick that lies near its bottom, stays
     * within its x-range (±2) and covers at least 60% of its width. Blocks are scanned in order,
     * so an earlier line wins a shared ruling.
     */
    public static List<TextLine> attachRules(List<TextLine> blocks, List<PageContent.Ruling> rulings) {
        List<TextLine> result = new ArrayList<>(blocks.size());
        for (TextLine block : blocks) {
            PageContent.Ruling rule = null;
            for (PageContent.Ruling candidate : rulings) {
                if (!candidate.isHorizontal() || candidate.thickness() > 1.5F) {
                    continue;
                }
                // With font size 10 and bottom 100, the ruling must sit between 96 and 101.5.
                boolean atRightEnd = candidate.position() >= block.getBottom() - 0.4F * block.getFontSize()
                        && candidate.position() <= block.getBottom() + 1.5F;
                boolean sameRow = candidate.start() >= block.getX() - 2F
                        && candidate.end() <= block.getRight() + 2F
                        && candidate.length() >= 0.6F * block.getWidth();
                if (atRightEnd && sameRow) {
                    rule = candidate;
                    break;
                }
            }
            if (rule != null) {
                // Removed so no later line can claim it, which needs a mutable rulings list.
                rulings.remove(rule);
                result.add(block.markEndOfLine());
            } else {
                result.add(block);
            }
        }
        return result;
    }
}
