/*
 * Turns a page's text objects into text blocks. Each visible, non-blank text object with a font
 * and codes becomes a chunk with page-space bounds, a baseline and a height. Upright chunks are
 * merged into lines by baseline and horizontal gap, then lines into blocks by spacing, overlap and
 * height. Each non-upright chunk becomes its own one-line block. Blocks are sorted by their first
 * line and turned into PdfTextBlock values, with runs built per line through separator insertion
 * and bidi reordering, plus a median line pitch and an alignment.
 */
package xss.it.pdf.content;

import com.daldevo.it.pdf.BidiRunTracker;
import com.daldevo.it.pdf.BidiRuns;
import com.daldevo.it.pdf.CharMirror;
import com.daldevo.it.pdf.Chars;
import com.daldevo.it.pdf.CompositeFont;
import com.daldevo.it.pdf.Matrix;
import com.daldevo.it.pdf.MatrixProvider;
import com.daldevo.it.pdf.PointF;
import com.daldevo.it.pdf.TextLayout;
import com.daldevo.it.pdf.TextObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import xss.it.pdf.geom.PdfRect;

/**
 * Groups the text objects of a {@code PdfContentObject} list into lines and blocks.
 */
final class TextBlockBuilder {

    /** A single text object with its geometry in page space. */
    static final class TextChunk {
        final PdfTextObject text;
        final TextObject state;
        final float left;
        final float right;
        final float bottom;
        final float top;
        /**
         * Page-space y of the text-space origin; line grouping compares these values.
         */
        final float baseline;
        /**
         * Font size times the length of the transformed unit y vector, replaced by 1 when not
         * positive, so the height ratios and gap tolerances below never work with zero.
         */
        final float height;
        final boolean upright;

        TextChunk(PdfTextObject text, TextObject state, float left, float right, float bottom,
                  float top, float baseline, float height, boolean upright) {
            this.text = text;
            this.state = state;
            this.left = left;
            this.right = right;
            this.bottom = bottom;
            this.top = top;
            this.baseline = baseline;
            this.height = height;
            this.upright = upright;
        }
    }

    /** A line of chunks sharing a baseline, |items| left-to-right. */
    static final class TextLine {
        /**
         * Filled in ascending left order by groupIntoLines, so the list reads left to right.
         */
        final List<TextChunk> items = new ArrayList<>();
        /**
         * Fixed by the first chunk added; later chunks never move it, so line matching always
         * compares against that first baseline.
         */
        float baseline;
        /**
         * Bounds start at the infinities so the first add replaces them outright.
         */
        float left = Float.POSITIVE_INFINITY;
        float right = Float.NEGATIVE_INFINITY;
        float bottom = Float.POSITIVE_INFINITY;
        float top = Float.NEGATIVE_INFINITY;
        float maxHeight;

        void add(TextChunk chunk) {
            if (items.isEmpty()) {
                baseline = chunk.baseline;
            }
            items.add(chunk);
            left = Math.min(left, chunk.left);
            right = Math.max(right, chunk.right);
            bottom = Math.min(bottom, chunk.bottom);
            top = Math.max(top, chunk.top);
            maxHeight = Math.max(maxHeight, chunk.height);
        }
    }

    /** One output glyph; {@code glyphCode == -1} is a synthesized separator space. */
    record Glyph(int itemIndex, int glyphCode, String text) {
        /**
         * True for synthesized separators and for glyphs whose mapped text is exactly one space.
         */
        boolean isSpace() {
            return glyphCode == -1 || " ".equals(text);
        }
    }

    /** An item in display order, flagged when it belongs to a right-to-left run. */
    record BidiEntry<T>(T item, boolean reversed) {
    }

    static List<PdfTextBlock> buildBlocks(List<PdfContentObject> contents, MatrixProvider provider) {
        Matrix page = provider.getMatrix();
        List<TextChunk> upright = new ArrayList<>();
        List<TextChunk> obliques = new ArrayList<>();
        for (PdfContentObject co : contents) {
            if (!(co instanceof PdfTextObject text)) continue;
            if (!(co.context() instanceof TextObject st)) continue;
            // Skips hidden objects, objects without a font and objects with no codes; createChunk
            // and buildRuns index the codes and use the font.
            if (!st.visible || st.font == null || st.codes.length == 0) continue;
            // Render modes 3 and above and whitespace-only text produce no chunk.
            if (st.renderMode >= 3 || text.text().isBlank()) continue;
            TextChunk chunk = createChunk(text, st, page);
            (chunk.upright ? upright : obliques).add(chunk);
        }

        // Only upright chunks take part in line and block grouping; each oblique chunk becomes a
        // block of one line with one chunk.
        List<List<TextLine>> blocks = groupIntoBlocks(groupIntoLines(upright));
        for (TextChunk chunk : obliques) {
            TextLine single = new TextLine();
            single.add(chunk);
            blocks.add(new ArrayList<>(List.of(single)));
        }
        // Orders blocks by the bottom of their first line, ascending, with ties broken by that
        // line's left edge.
        blocks.sort(Comparator.comparingDouble((List<TextLine> b) -> b.get(0).bottom)
                .thenComparingDouble(b -> b.get(0).left));

        List<PdfTextBlock> out = new ArrayList<>(blocks.size());
        for (List<TextLine> block : blocks) {
            out.add(createBlock(block, provider));
        }
        return out;
    }

    /* ========== chunk geometry ========== */

    private static TextChunk createChunk(PdfTextObject text, TextObject st, Matrix page) {
        // tm maps text space straight into page space.
        Matrix tm = st.baseMatrix.multiply(page);
        // With a negative font size the probe vectors are flipped, so direction tests see the
        // effective axis orientation.
        float sign = st.fontSize < 0 ? -1 : 1;
        PointF origX = transformVector(tm, sign, 0);
        PointF origY = transformVector(tm, 0, sign);
        // Example: font size 12 and a tm that maps (0,1) to (0,-1) give a vector length of 1 and a
        // height of 12.
        float height = Math.abs(st.fontSize) * (float) Math.hypot(origY.getX(), origY.getY());
        // Horizontal text needs an x axis pointing right with a slope of at most 1 percent: (1,
        // 0.005) passes but (1, 0.02) fails.
        boolean upright = !(st.font instanceof CompositeFont comp && comp.isVertical())
                && origX.getX() > 0 && Math.abs(origX.getY()) <= 0.01f * origX.getX() // anchor leftToRight and no rotated glyphs.
                && origY.getY() < 0; // anchor top to bottom(from top of page to bottom)

        // bounds from the glyph positions when available, else from the object bounds.
        PdfRect bounds = text.bounds();
        float left = bounds.x();
        float right = bounds.x() + bounds.width();
        // Glyph-based bounds are used only when every code has an x position.
        if (upright && st.xPositions.length == st.codes.length) {
            // Scales text-space positions by the font size and then maps them into page space.
            Matrix flatten = new Matrix(st.fontSize, 0, 0, st.fontSize, 0, 0).multiply(tm);
            int last = st.codes.length - 1;
            // Glyph widths are divided by 1000 to give text-space units: a last position of 5.0
            // and a width of 500 give endX 5.5.
            float endX = st.xPositions[last] + st.font.getGlyphWidth(st.codes[last]) / 1000f;
            left = flatten.transformPoint(new PointF(st.xPositions[0], 0)).getX();
            right = flatten.transformPoint(new PointF(endX, 0)).getX();
        }
        // the origin of text space gives the baseline.
        PointF origLeft = tm.transformPoint(new PointF(0, 0));
        // min and max keep left no greater than right even when the transform mirrors x.
        return new TextChunk(text, st, Math.min(left, right), Math.max(left, right), bounds.y(),
                bounds.y() + bounds.height(), origLeft.getY(), height > 0 ? height : 1, upright);
    }

    /**
     * Subtracting the image of the origin removes the translation, leaving only the linear part
     * applied to (sx, sy).
     */
    private static PointF transformVector(Matrix matrix, float sx, float sy) {
        PointF origin = matrix.transformPoint(new PointF(0, 0));
        PointF tip = matrix.transformPoint(new PointF(sx, sy));
        return new PointF(tip.getX() - origin.getX(), tip.getY() - origin.getY());
    }

    /* ========== reading order grouping ========== */

    /**
     * Groups chunks into lines by baseline and horizontal gap, scanning left to right.
     */
    private static List<TextLine> groupIntoLines(List<TextChunk> chunks) {
        List<TextChunk> sorted = new ArrayList<>(chunks);
        // Sorting by left lets each line grow only rightward, so gaps are measured from a line's
        // current right edge.
        sorted.sort(Comparator.comparingDouble((TextChunk c) -> c.left)
                .thenComparingDouble(c -> c.baseline));
        List<TextLine> lines = new ArrayList<>();
        for (TextChunk c : sorted) {
            TextLine best = null;
            float bestGap = Float.MAX_VALUE;
            for (TextLine l : lines) {
                float ref = Math.max(l.maxHeight, c.height);
                // Example with ref 10: baselines 100 and 102.5 differ by 2.5, within the tolerance
                // of 3, so they can share a line.
                if (Math.abs(l.baseline - c.baseline) > 0.3f * ref) continue;
                float gap = c.left - l.right;
                // The gap may range from 3 units of overlap to 15 units of space with ref 10. For
                // a line ending at 50, a chunk at 58 joins and a chunk at 66 starts a new line.
                if (gap < -0.3f * ref) continue;
                if (gap > 1.5f * ref) continue;
                // Among the candidate lines, the one with the smallest absolute gap wins.
                if (Math.abs(gap) < bestGap) {
                    bestGap = Math.abs(gap);
                    best = l;
                }
            }
            if (best == null) {
                best = new TextLine();
                lines.add(best);
            }
            best.add(c);
        }
        return lines;
    }

    /**
     * Stacks lines into blocks of evenly spaced, horizontally overlapping lines, read top to bottom.
     */
    private static List<List<TextLine>> groupIntoBlocks(List<TextLine> lines) {
        List<TextLine> sorted = new ArrayList<>(lines);
        // Ascending baselines mean each block's last line is the most recently added one, so gaps
        // are always non-negative.
        sorted.sort(Comparator.comparingDouble((TextLine l) -> l.baseline)
                .thenComparingDouble(l -> l.left));
        List<List<TextLine>> blocks = new ArrayList<>();
        for (TextLine l : sorted) {
            List<TextLine> best = null;
            float bestGap = Float.MAX_VALUE;
            for (List<TextLine> block : blocks) {
                TextLine last = block.get(block.size() - 1);
                float ref = Math.max(last.maxHeight, l.maxHeight);
                float gap = l.baseline - last.baseline;
                // Accepted gaps lie above 0.5 and up to 2.2 times ref, so with ref 10 a gap must
                // be over 5 and at most 22.
                if (gap <= 0.5f * ref) continue; // too close
                if (gap > 2.2f * ref) continue; // too far apart
                // The line and the block's last line must overlap horizontally.
                if (Math.min(last.right, l.right) - Math.max(last.left, l.left) <= 0) continue;
                // Heights may differ by at most 25 percent: 10 and 12 give 1.2 and pass, 10 and 13
                // give 1.3 and fail.
                if (ref / Math.min(last.maxHeight, l.maxHeight) > 1.25f) continue;
                if (block.size() >= 2) {
                    float step = last.baseline - block.get(block.size() - 2).baseline;
                    // From the third line on, the new gap must be within 0.3 ref of the previous
                    // step: with a step of 14 and ref 10, a gap of 16 passes and 18 fails.
                    if (Math.abs(gap - step) > 0.3f * ref) continue; // even spacing
                }
                // The smallest gap wins; on a tie the earlier block keeps the line.
                if (gap >= bestGap) continue;
                bestGap = gap;
                best = block;
            }
            if (best == null) {
                best = new ArrayList<>();
                blocks.add(best);
            }
            best.add(l);
        }
        return blocks;
    }

    /* ========== block materialization ========== */

    private static PdfTextBlock createBlock(List<TextLine> lines, MatrixProvider provider) {
        // blockLeft and blockRight come from the line bounds (glyph-based where available), while
        // itemLeft and itemRight come from the raw object bounds.
        float blockLeft = Float.POSITIVE_INFINITY;
        float blockRight = Float.NEGATIVE_INFINITY;
        float itemLeft = Float.POSITIVE_INFINITY;
        float itemRight = Float.NEGATIVE_INFINITY;
        float bottom = Float.POSITIVE_INFINITY;
        float top = Float.NEGATIVE_INFINITY;
        float maxHeight = 0;
        boolean upright = true;

        List<PdfTextLine> textLines = new ArrayList<>(lines.size());
        for (int ln = 0; ln < lines.size(); ln++) {
            TextLine line = lines.get(ln);
            blockLeft = Math.min(blockLeft, line.left);
            blockRight = Math.max(blockRight, line.right);
            bottom = Math.min(bottom, line.bottom);
            top = Math.max(top, line.top);
            maxHeight = Math.max(maxHeight, line.maxHeight);

            float left = Float.POSITIVE_INFINITY;
            float right = Float.NEGATIVE_INFINITY;
            for (TextChunk c : line.items) {
                // The block is upright only if every chunk is, so a single-chunk oblique block
                // reports false.
                upright &= c.upright;
                PdfRect r = c.text.bounds();
                left = Math.min(left, r.x());
                right = Math.max(right, r.x() + r.width());
            }

            // The last-line flag stops buildRuns from appending a trailing separator.
            List<PdfTextRun> runs = buildRuns(line, ln == lines.size() - 1, provider);
            itemLeft = Math.min(itemLeft, left);
            itemRight = Math.max(itemRight, right);
            // The line rectangle spans the object bounds horizontally and the line's own bottom
            // and top vertically.
            textLines.add(new PdfTextLine(line.baseline,
                    new PdfRect(left, line.bottom, right - left, line.top - line.bottom), runs));
        }

        float observedPitch;
        if (lines.size() < 2) {
            // A single line has no observed spacing, so the pitch is 1.2 times the tallest height:
            // 10 gives 12.
            observedPitch = 1.2f * maxHeight;
        } else {
            float[] deltas = new float[lines.size() - 1];
            for (int i = 1; i < lines.size(); i++) {
                deltas[i - 1] = lines.get(i).baseline - lines.get(i - 1).baseline;
            }
            Arrays.sort(deltas);
            // Median of the baseline steps: [12, 14, 30] gives 14; with an even count the upper
            // middle is taken, so [12, 14] gives 14.
            observedPitch = deltas[deltas.length / 2];// median offset
        }

        return new PdfTextBlock(new PdfRect(itemLeft, bottom, itemRight - itemLeft, top - bottom), textLines,
                detectAlignment(lines, maxHeight), observedPitch, provider,
                blockLeft, blockRight - blockLeft, upright);
    }

    /**
     * Builds the runs of a line: word boundaries and gaps between chunks become spaces,
     * glyphs are put in display order, and right-to-left runs are reversed with mirrored characters.
     */
    private static List<PdfTextRun> buildRuns(TextLine line, boolean lastLine, MatrixProvider provider) {
        List<Glyph> g = new ArrayList<>();
        for (int ci = 0; ci < line.items.size(); ci++) {
            TextChunk c = line.items.get(ci);
            TextObject st = c.state;
            // One flag per code marks where a new word starts within this chunk.
            boolean[] boundary = TextLayout.wordBoundaries(st);
            int from = g.size();
            for (int i = 0; i < st.codes.length; i++) {
                Chars ch = st.font.getCharMapping(st.codes[i]);
                String text = ch == null ? "" : ch.toString();
                boolean actualSpace = " ".equals(text);
                // Inserts a separator before a word start unless the previous glyph is already a
                // space from this same chunk. A trailing space from the previous chunk does not
                // count.
                if (!actualSpace && boundary[i] && (g.isEmpty()
                        || !(g.get(g.size() - 1).itemIndex() == ci && g.get(g.size() - 1).isSpace()))) {
                    g.add(new Glyph(ci, -1, " "));
                }
                g.add(new Glyph(ci, st.codes[i], text));
            }
            // Glyphs of a flipped chunk, including the separators just added, are reversed in
            // place.
            if (TextLayout.isFlipped(st)) { // backward script
                Collections.reverse(g.subList(from, g.size()));
            }
            // Adds a gap separator only if a next chunk exists, neither side already has a break,
            // and the horizontal gap exceeds 15 percent of the height: height 10 needs more than
            // 1.5.
            if (ci < line.items.size() - 1 && !endsWithBreak(c.text.text())
                    && !startsWithSpace(line.items.get(ci + 1).text.text())
                    && line.items.get(ci + 1).left - c.right > 0.15f * Math.max(c.height, 1)) {
                g.add(new Glyph(ci, -1, " "));
            }
        }

        // One character per glyph feeds the bidi classifier: ' ' for spaces, U+FFFC for glyphs
        // with no mapping, otherwise the first char of the mapped text.
        char[] ch = new char[g.size()];
        for (int i = 0; i < ch.length; i++) {
            ch[i] = glyphChar(g.get(i).isSpace(), g.get(i).text());
        }

        List<BidiEntry<Glyph>> order = reorderBidi(g, ch);
        List<PdfTextRun> runs = new ArrayList<>();
        int i = 0;
        while (i < order.size()) {
            // Consecutive display-order glyphs from the same chunk form one run, so a chunk split
            // up by reordering yields several runs.
            int ci = order.get(i).item().itemIndex();
            StringBuilder text = new StringBuilder();
            List<Integer> codes = new ArrayList<>();
            while (i < order.size() && order.get(i).item().itemIndex() == ci) {
                Glyph gl = order.get(i).item();
                // Only real glyphs in reversed runs are mirrored and reversed; synthesized
                // separators stay as they are.
                text.append(order.get(i).reversed() && gl.glyphCode() != -1
                        ? mirrorReverse(gl.text()) : gl.text());
                codes.add(gl.glyphCode());
                i++;
            }
            // keep the last word of the line apart from the next line.
            if (i == order.size() && !lastLine && !endsWithBreak(text.toString())) {
                text.append(' ');
                codes.add(-1);
            }
            int[] code = new int[codes.size()];
            for (int k = 0; k < code.length; k++) {
                code[k] = codes.get(k);
            }
            TextChunk c = line.items.get(ci);
            runs.add(PdfTextRun.fromTextObject(c.text, c.state, c.height, text.toString(), text.toString(), code,  provider));
        }
        return runs;
    }

    private static char glyphChar(boolean space, String decomposed) {
        return space ? ' ' : decomposed.isEmpty() ? '\uFFFC' : decomposed.charAt(0);
    }

    /**
     * Emits items in display order, one per position; ch must be parallel to items. The direction
     * level starts from the overall direction. RIGHT runs, and NEUTRAL runs while the level is
     * RIGHT, are emitted backward and flagged, and they set the level to RIGHT. Other runs go
     * forward, and every run except LEFT_WEAK resets the level to LEFT. Example: a RIGHT run over
     * items a, b, c yields c, b, a, all flagged.
     */
    static <T> List<BidiEntry<T>> reorderBidi(List<T> items, char[] ch) {
        List<BidiEntry<T>> out = new ArrayList<>(items.size());
        if (items.isEmpty()) return out;
        BidiRuns bidi = new BidiRuns(Chars.of(ch));
        BidiRunTracker.Direction level = bidi.direction();
        for (BidiRunTracker.Run run : bidi) {
            boolean reverse = run.direction() == BidiRunTracker.Direction.RIGHT
                    || (run.direction() == BidiRunTracker.Direction.NEUTRAL && level == BidiRunTracker.Direction.RIGHT);
            if (reverse) {
                level = BidiRunTracker.Direction.RIGHT;
                for (int i = run.length() - 1; i >= 0; i--) {
                    out.add(new BidiEntry<>(items.get(run.start() + i), true));
                }
            } else {
                if (run.direction() != BidiRunTracker.Direction.LEFT_WEAK) {
                    level = BidiRunTracker.Direction.LEFT;
                }
                for (int i = 0; i < run.length(); i++) {
                    out.add(new BidiEntry<>(items.get(run.start() + i), false));
                }
            }
        }
        return out;
    }

    /**
     * Walks code points from the end backward. Each BMP character goes through CharMirror.mirror
     * and then TextLayout.decompose, and supplementary characters are appended unchanged.
     */
    private static String mirrorReverse(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = text.length(); i > 0;) {
            int cp = text.codePointBefore(i);
            i -= Character.charCount(cp);
            if (Character.isBmpCodePoint(cp)) {
                out.append(TextLayout.decompose(CharMirror.mirror((char) cp)));
            } else {
                out.appendCodePoint(cp);
            }
        }
        return out.toString();
    }

    private static boolean endsWithBreak(String text) {
        // Empty text counts as a break, so no separator is added after it.
        if (text.isEmpty()) return true;
        char last = text.charAt(text.length() - 1);
        // Hyphen-minus, U+2010 and the soft hyphen count as breaks, so no space is inserted after
        // a hyphen.
        return Character.isWhitespace(last) || Character.isSpaceChar(last) || last == '-'
                || last == '\u2010' || last == '\u00AD';
    }

    private static boolean startsWithSpace(String text) {
        return !text.isEmpty() && (Character.isWhitespace(text.charAt(0)) || Character.isSpaceChar(text.charAt(0)));
    }

    /** Left alignment is the default. */
    private static PdfTextBlock.Alignment detectAlignment(List<TextLine> lines, float width) {
        if (lines.size() < 2) return PdfTextBlock.Alignment.LEFT;
        // The width argument here is the block's tallest line height; the tolerance is at least 2
        // units, and a height of 10 gives 3.
        float tol = Math.max(2f, 0.3f * width);
        TextLine first = lines.get(0);
        boolean left = true;
        boolean rightExceptLast = true;
        boolean rightAll = true;
        boolean center = true;
        float cx = (first.left + first.right) / 2;
        for (int i = 0; i < lines.size(); i++) {
            TextLine l = lines.get(i);
            left &= Math.abs(l.left - first.left) <= tol;
            rightAll &= Math.abs(l.right - first.right) <= tol;
            if (i < lines.size() - 1) rightExceptLast &= Math.abs(l.right - first.right) <= tol;
            center &= Math.abs((l.left + l.right) / 2 - cx) <= tol;
        }
        // With fewer than three lines, or when left edges or non-last right edges differ, the
        // checks go in order LEFT, RIGHT, CENTER and fall back to LEFT.
        if (!left || !rightExceptLast || lines.size() < 3) {
            return left ? PdfTextBlock.Alignment.LEFT : rightAll ? PdfTextBlock.Alignment.RIGHT
                    : center ? PdfTextBlock.Alignment.CENTER : PdfTextBlock.Alignment.LEFT;
        }
        // Left edges and all right edges within tolerance give LEFT; a last line that ends short
        // of the right edge gives JUSTIFIED.
        return rightAll ? PdfTextBlock.Alignment.LEFT : PdfTextBlock.Alignment.JUSTIFIED;
    }

}
