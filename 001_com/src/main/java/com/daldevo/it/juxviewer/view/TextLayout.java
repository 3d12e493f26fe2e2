/*
 * Builds a read-only text model for one page from its character boxes and answers hit-testing,
 * caret placement, word and line spans, copied text, highlight rectangles and search over it. The
 * constructor picks a quarter-turn rotation by majority vote among neighbouring glyphs, rotates
 * every box into that upright frame, then groups consecutive characters into lines by comparing
 * each glyph's vertical centre with a running band and by spotting large backward jumps. The
 * per-line arrays it fills are shared by every query. Points are rotated in before lookup, and
 * highlight boxes are rotated back out with the exact inverse. Copying and search share one
 * transcription step that reinserts line breaks and inter-word spaces.
 */
package com.daldevo.it.juxviewer.view;

import java.util.ArrayList;
import java.util.List;

/**
 * The per-page text model behind select-and-copy, search and hit-testing.
 *
 * <p>Glyph boxes are first turned by whole quarter turns into an <em>upright</em> frame, where
 * reading order is plain left-to-right, top-to-bottom. Lines are found and all hit-testing is
 * done in that frame; points are mapped into it on the way in, and boxes are mapped back out of
 * it on the way out.
 */
public final class TextLayout {

    /** Characters closer than this within a line are one word — as a fraction of the glyph height. */
    private static final double SPACE_GAP = 0.25;
    /** Hit-testing slop around glyph boxes, so thin strokes and baseline noise still grab. */
    private static final double HIT_SLACK = 1.0;

    /** An empty layout, shared instead of rebuilt for pages that have no text. */
    public static final TextLayout EMPTY = new TextLayout(List.of());

    /**
     * The rotated boxes, in the same order and count as the boxes passed in, so one index
     * addresses both lists.
     */
    private final List<TextChar> chars;
    /** The caller's boxes, untouched. */
    private final List<TextChar> original;
    /** The quarter turns that put the boxes upright. */
    private final int turn;
    /**
     * For each character index, the line it belongs to; filled while the line extents are
     * computed.
     */
    private final int[] lineOf;
    /**
     * Line l covers the half-open character range from lineStart[l] to lineEnd[l]; lines are
     * consecutive and together cover every index.
     */
    private final int[] lineStart;
    private final int[] lineEnd;
    /** Line bands in the upright frame. */
    private final double[] lineTop;
    private final double[] lineBottom;
    /**
     * Left and right reach come from every glyph on the line, including those with no height,
     * while top and bottom ignore them.
     */
    private final double[] lineLeft;
    private final double[] lineRight;

    /** @param chars the page's characters in order */
    public TextLayout(List<TextChar> chars) {
        this.original = List.copyOf(chars);
        // The rotation is decided from the unrotated boxes, before anything is laid out.
        this.turn = direction(original);

        List<TextChar> laid = new ArrayList<>(original.size());
        for (TextChar c : original) {
            double[] q = toUpright(turn, c.x(), c.y(), c.width(), c.height());
            laid.add(new TextChar(c.codePoint(), q[0], q[1], q[2], q[3]));
        }
        this.chars = List.copyOf(laid);

        int count = this.chars.size();
        this.lineOf = new int[count];

        // Each entry is a half-open {start, end} index pair; the loop only tracks a running band
        // and emits a pair when a line closes.
        List<int[]> bands = new ArrayList<>();
        int start = 0;
        double top = 0;
        double bottom = 0;
        double right = 0;
        for (int i = 0; i < count; i++) {
            TextChar c = this.chars.get(i);
            // Glyphs without height never decide where a line breaks and never move the band.
            boolean placed = c.height() > 0;
            // The first glyph of a band seeds it even without height, giving a zero-height band at
            // its y that the next glyph with height is compared against.
            if (i == start) {
                top = c.y();
                bottom = c.y() + Math.max(c.height(), 0);
                right = c.x() + c.width();
            } else if (placed && newLine(c, top, bottom, right)) {
                bands.add(new int[] {start, i});
                start = i;
                top = c.y();
                bottom = c.y() + c.height();
                right = c.x() + c.width();
            } else if (placed) {
                top = Math.min(top, c.y());
                bottom = Math.max(bottom, c.y() + c.height());
                // right follows the last placed glyph's right edge rather than the maximum, so a
                // backward jump is measured from the glyph just before.
                right = c.x() + c.width();
            }
        }
        // The final band is never closed inside the loop, so it is flushed here; an empty list
        // yields zero lines.
        if (count > 0) {
            bands.add(new int[] {start, count});
        }

        int lines = bands.size();
        this.lineStart = new int[lines];
        this.lineEnd = new int[lines];
        this.lineTop = new double[lines];
        this.lineBottom = new double[lines];
        this.lineLeft = new double[lines];
        this.lineRight = new double[lines];
        for (int l = 0; l < lines; l++) {
            int[] band = bands.get(l);
            lineStart[l] = band[0];
            lineEnd[l] = band[1];
            // Sentinels that stay in place when no glyph contributes, which the check below
            // detects for the vertical pair.
            double t = Double.MAX_VALUE;
            double b = -Double.MAX_VALUE;
            double lf = Double.MAX_VALUE;
            double rt = -Double.MAX_VALUE;
            for (int i = band[0]; i < band[1]; i++) {
                lineOf[i] = l;
                TextChar c = this.chars.get(i);
                // Only glyphs with height widen the band's vertical extent; every glyph widens
                // its horizontal reach.
                if (c.height() > 0) {
                    t = Math.min(t, c.y());
                    b = Math.max(b, c.y() + c.height());
                }
                lf = Math.min(lf, c.x());
                rt = Math.max(rt, c.x() + c.width());
            }
            if (t == Double.MAX_VALUE) {
                // A band with no glyph of any height: give it a zero-height band at its first
                // character's y.
                TextChar first = this.chars.get(band[0]);
                t = first.y();
                b = first.y();
            }
            lineTop[l] = t;
            lineBottom[l] = b;
            lineLeft[l] = lf;
            lineRight[l] = rt;
        }
    }

    /**
     * How many quarter turns reading order is away from upright, decided by majority among
     * adjacent characters: each measurable pair that sits close together votes for the direction
     * along which its centres are furthest apart.
     */
    private static int direction(List<TextChar> chars) {
        // Index 0 is left-to-right, 1 is downward, 2 is right-to-left and 3 is upward, matching
        // the turns applied by toUpright.
        int[] votes = new int[4];
        for (int i = 1; i < chars.size(); i++) {
            TextChar a = chars.get(i - 1);
            TextChar b = chars.get(i);
            double ink = Math.max(Math.max(a.width(), a.height()), Math.max(b.width(), b.height()));
            // Unmeasurable boxes cannot vote, and neither can a pair further apart than three times
            // the larger glyph's size.
            if (a.width() <= 0 || a.height() <= 0 || b.width() <= 0 || b.height() <= 0) {
                continue;
            }
            double dx = b.x() + b.width() / 2 - (a.x() + a.width() / 2);
            double dy = b.y() + b.height() / 2 - (a.y() + a.height() / 2);
            // Example: boxes 10 wide and 12 tall at x 0 and x 11 on the same y have centres 11
            // apart, within 3 times 12, so the pair votes for direction 0.
            if (Math.hypot(dx, dy) > 3 * ink || (dx == 0 && dy == 0)) {
                continue;
            }
            if (Math.abs(dx) >= Math.abs(dy)) {
                votes[dx > 0 ? 0 : 2]++;
            } else {
                votes[dy > 0 ? 1 : 3]++;
            }
        }
        // Ties go to the lower index, and with no votes at all the result is 0, leaving boxes
        // unrotated.
        int best = 0;
        for (int d = 1; d < 4; d++) {
            if (votes[d] > votes[best]) {
                best = d;
            }
        }
        return best;
    }

    /** Maps a box into the upright frame the layout works in. */
    private static double[] toUpright(int turn, double x, double y, double width, double height) {
        return switch (turn) {
            // For a downward-reading page, y becomes x, so moving down the page becomes moving
            // right in the upright frame.
            case 1 -> new double[] {y, -x - width, height, width};
            case 2 -> new double[] {-x - width, -y - height, width, height};
            case 3 -> new double[] {-y - height, x, height, width};
            default -> new double[] {x, y, width, height};
        };
    }

    /** Maps an upright-frame box back out. Exact inverses of {@link #toUpright}. */
    private double[] toDisplayed(double x, double y, double width, double height) {
        return switch (turn) {
            // Applying this to the result of toUpright for the same turn gives back the original
            // x, y, width and height; for turns 1 and 3 the two switches swap their formulas.
            case 1 -> new double[] {-y - height, x, height, width};
            case 2 -> new double[] {-x - width, -y - height, width, height};
            case 3 -> new double[] {y, -x - width, height, width};
            default -> new double[] {x, y, width, height};
        };
    }

    /** Maps a point into the upright frame. */
    private double[] pointUpright(double px, double py) {
        // A zero-sized box maps to the rotated point itself, so the box mapping serves for points
        // too.
        double[] u = toUpright(turn, px, py, 0, 0);
        return new double[] {u[0], u[1]};
    }

    /**
     * Whether {@code c} starts a fresh line rather than continuing the band
     * [bandTop, bandBottom] whose last glyph ended at {@code lineRight}.
     */
    private static boolean newLine(TextChar c, double bandTop, double bandBottom, double lineRight) {
        double cy = c.y() + c.height() / 2;
        double band = Math.max(bandBottom - bandTop, c.height());
        double bandMid = (bandTop + bandBottom) / 2;
        // Example: a band from 100 to 112 has its middle at 106; a glyph at y 114 with height 12
        // has its centre at 120, 14 away, more than half of 12, so it opens a new line.
        if (Math.abs(cy - bandMid) > band / 2) {
            return true;
        }
        // A jump back of more than three glyph heights also starts a new line.
        return c.x() + c.width() < lineRight - Math.max(c.height(), 1) * 3;
    }

    /** How many characters the page has; an index here is an index into {@link #chars()}. */
    public int size() {
        return chars.size();
    }

    /** The characters, in order, boxed as they were passed in. */
    public List<TextChar> chars() {
        // These are the boxes as passed in, not the rotated ones; indices line up with the rotated
        // list.
        return original;
    }

    public int lineCount() {
        return lineStart.length;
    }

    /** The line a character index is on. */
    public int lineOf(int index) {
        // Unlike wordAt and lineRange, this does not clamp, so an index outside the character
        // range throws.
        return lineOf[index];
    }

    /**
     * The index of the character under a point, or {@code -1} when no character is there. A point
     * in the {@linkplain #HIT_SLACK slack} band still counts as hitting a glyph.
     */
    public int charAt(double px, double py) {
        double[] p = pointUpright(px, py);
        double x = p[0];
        double y = p[1];
        for (int l = 0; l < lineStart.length; l++) {
            // The line's whole band, widened by the slack, is checked first, so glyphs are only
            // tested horizontally below.
            if (y < lineTop[l] - HIT_SLACK || y > lineBottom[l] + HIT_SLACK
                    || x < lineLeft[l] - HIT_SLACK || x > lineRight[l] + HIT_SLACK) {
                continue;
            }
            for (int i = lineStart[l]; i < lineEnd[l]; i++) {
                TextChar c = chars.get(i);
                // The first glyph in order whose slack-widened span holds x wins, so where
                // neighbouring slacks overlap the earlier index is returned, and earlier lines win
                // over later ones.
                if (x >= c.x() - HIT_SLACK && x <= c.x() + c.width() + HIT_SLACK) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Where a point lands in the text — a caret index from {@code 0} to {@link #size()}, never
     * {@code -1}. The point is assigned to its nearest line, then to the gap between the glyphs
     * whose midpoints surround it.
     */
    public int caretAt(double px, double py) {
        if (lineStart.length == 0) {
            return 0;
        }
        double[] p = pointUpright(px, py);
        double x = p[0];
        double y = p[1];
        int line = nearestLine(x, y);
        for (int i = lineStart[line]; i < lineEnd[line]; i++) {
            TextChar c = chars.get(i);
            // Example: glyphs at x 0 and x 10, each 10 wide, have midpoints 5 and 15; a point at x
            // 12 returns caret 1, and one at x 25 falls through to the line's end.
            if (x < c.x() + c.width() / 2) {
                return i;
            }
        }
        return lineEnd[line];
    }

    /**
     * The line a point belongs to. A line whose band the point is level with wins first, by
     * horizontal distance; otherwise the nearest band wins, with vertical distance weighted above
     * horizontal.
     */
    private int nearestLine(double x, double y) {
        int best = -1;
        double bestScore = Double.MAX_VALUE;
        // First, lines the point is level with: the horizontally nearest of them wins.
        for (int l = 0; l < lineStart.length; l++) {
            // Bands can overlap, and a point level with several lines takes the horizontally
            // nearest; equal distances keep the earlier line.
            if (y < lineTop[l] || y > lineBottom[l]) {
                continue;
            }
            double dx = x < lineLeft[l] ? lineLeft[l] - x : (x > lineRight[l] ? x - lineRight[l] : 0);
            if (dx < bestScore) {
                bestScore = dx;
                best = l;
            }
        }
        if (best >= 0) {
            return best;
        }
        // Off the text there is no line to be level with, so measure to the band — vertical distance
        // weighted well above horizontal, which keeps a sideways slip from carrying the point onto a
        // line it is merely near.
        bestScore = Double.MAX_VALUE;
        for (int l = 0; l < lineStart.length; l++) {
            // This pass runs only when the point is level with no line, so the point is strictly
            // above or below each band and v is positive.
            double v = y < lineTop[l] ? lineTop[l] - y : y - lineBottom[l];
            double h = x < lineLeft[l] ? lineLeft[l] - x : (x > lineRight[l] ? x - lineRight[l] : 0);
            double score = 4 * v + h;
            if (score < bestScore) {
                bestScore = score;
                best = l;
            }
        }
        return Math.max(best, 0);
    }

    /**
     * The {@code [from, to)} span of the word around a character index. A character that is not
     * part of a word is a span of its own.
     */
    public int[] wordAt(int index) {
        if (chars.isEmpty()) {
            return new int[] {0, 0};
        }
        // Out-of-range indices are clamped to the nearest character rather than rejected.
        int i = Math.max(0, Math.min(index, chars.size() - 1));
        if (!wordChar(chars.get(i).codePoint())) {
            return new int[] {i, i + 1};
        }
        int line = lineOf[i];
        int from = i;
        // A word stops at the line's ends, at a non-word character and at a drawn gap.
        while (from > lineStart[line] && wordChar(chars.get(from - 1).codePoint()) && !gapBefore(from)) {
            from--;
        }
        int to = i + 1;
        while (to < lineEnd[line] && wordChar(chars.get(to).codePoint()) && !gapBefore(to)) {
            to++;
        }
        return new int[] {from, to};
    }

    /** The {@code [from, to)} span of the whole line a character is on — triple-click. */
    public int[] lineRange(int index) {
        if (chars.isEmpty()) {
            return new int[] {0, 0};
        }
        int line = lineOf[Math.max(0, Math.min(index, chars.size() - 1))];
        return new int[] {lineStart[line], lineEnd[line]};
    }

    /**
     * The text between two character indices, with the whitespace that is drawn but encoded by no
     * glyph put back: a new line where the layout starts one, and a space where a line's gaps are
     * wide enough to be words. NUL, invalid and control characters other than tab are dropped.
     *
     * @param from inclusive, clamped to zero
     * @param to exclusive, clamped to {@link #size()}
     */
    public String text(int from, int to) {
        StringBuilder out = new StringBuilder();
        // null leaves out the position map that find needs.
        assemble(clamp(from), clamp(to), out, null);
        return out.toString();
    }

    /**
     * Writes the characters from, up to to, into out; when map is given it adds one entry per
     * appended char, the glyph index or -1 for an inserted separator, so map stays aligned with
     * out position by position.
     */
    private void assemble(int from, int to, StringBuilder out, List<Integer> map) {
        for (int i = from; i < to; i++) {
            if (i > from) {
                // The line break is inserted on a line change even when the glyph that follows is
                // dropped below.
                if (lineOf[i] != lineOf[i - 1]) {
                    out.append('\n');
                    if (map != null) {
                        map.add(-1);
                    }
                } else if (gapBefore(i) && !Character.isWhitespace(chars.get(i - 1).codePoint())
                        && !Character.isWhitespace(chars.get(i).codePoint())) {
                    out.append(' ');
                    if (map != null) {
                        map.add(-1);
                    }
                }
            }
            int cp = chars.get(i).codePoint();
            // NUL, invalid code points and control characters other than tab are not transcribed.
            if (cp <= 0 || !Character.isValidCodePoint(cp) || cp < 0x20 && cp != '\t') {
                continue;
            }
            // A supplementary code point appends two chars, and each one maps to the same glyph
            // index.
            for (char c : Character.toChars(cp)) {
                out.append(c);
                if (map != null) {
                    map.add(i);
                }
            }
        }
    }

    /** Whether a drawn gap of more than a quarter of a glyph height separates these two. */
    private boolean gapBefore(int i) {
        TextChar a = chars.get(i - 1);
        TextChar b = chars.get(i);
        // The height floor of 1 keeps the threshold positive when both glyphs have no height.
        double size = Math.max(Math.max(a.height(), b.height()), 1);
        // Example: a glyph at x 0, 10 wide, then one at x 14, both 12 tall: the gap of 4 exceeds
        // 12 times 0.25, which is 3, so a gap is drawn.
        return b.x() - (a.x() + a.width()) > size * SPACE_GAP;
    }

    /**
     * The character boxes covering a span, merged per line, as {@code [x, y, width, height]} in
     * the frame the characters were passed in — the rectangles a selection highlight is painted from.
     */
    public List<double[]> boxes(int from, int to) {
        int a = clamp(from);
        int b = clamp(to);
        List<double[]> out = new ArrayList<>();
        // An empty or reversed span gives no boxes.
        if (a >= b) {
            return out;
        }
        int line = lineOf[a];
        double left = Double.MAX_VALUE;
        double right = -Double.MAX_VALUE;
        for (int i = a; i < b; i++) {
            // On each line change the extent gathered so far is flushed as one rectangle and the
            // horizontal extent restarts.
            if (lineOf[i] != line) {
                addBox(out, line, left, right);
                line = lineOf[i];
                left = Double.MAX_VALUE;
                right = -Double.MAX_VALUE;
            }
            TextChar c = chars.get(i);
            left = Math.min(left, c.x());
            right = Math.max(right, c.x() + c.width());
        }
        addBox(out, line, left, right);
        return out;
    }

    private void addBox(List<double[]> out, int line, double left, double right) {
        // A zero-width extent yields no rectangle; the height is at least 1 so a zero-height line
        // still shows.
        if (right > left) {
            // Band vertical, glyph horizontal: the highlight is as tall as the line it covers.
            out.add(toDisplayed(left, lineTop[line], right - left, Math.max(lineBottom[line] - lineTop[line], 1)));
        }
    }

    /**
     * Every occurrence of a query, as {@code [from, to)} character spans in document order.
     *
     * <p>Matching runs over the <em>transcribed</em> text ({@link #text}). Whitespace, line breaks
     * included, is folded to single spaces on both sides, so a query can match across a line break.
     */
    public List<int[]> find(String query, boolean matchCase, boolean wholeWords) {
        List<int[]> out = new ArrayList<>();
        // The query gets the same folding as the page text, then loses its outer spaces, so a
        // match always starts and ends on a non-space char.
        String needle = normalise(query == null ? "" : query, matchCase, null, null).strip();
        if (needle.isEmpty() || chars.isEmpty()) {
            return out;
        }
        StringBuilder raw = new StringBuilder();
        List<Integer> mapRaw = new ArrayList<>();
        assemble(0, chars.size(), raw, mapRaw);
        List<Integer> mapNorm = new ArrayList<>();
        // mapNorm gives, for each char of hay, the glyph index it came from or -1 for a folded
        // space.
        String hay = normalise(raw.toString(), matchCase, mapRaw, mapNorm);

        int from = 0;
        while (true) {
            int at = hay.indexOf(needle, from);
            if (at < 0) {
                break;
            }
            int end = at + needle.length();
            // A rejected candidate resumes one char later, so overlapping candidates are still
            // tried.
            from = at + 1;
            // Whole-word boundaries are judged on the normalised text, where letters and digits
            // count as word characters.
            if (wholeWords && (at > 0 && Character.isLetterOrDigit(hay.charAt(at - 1))
                    || end < hay.length() && Character.isLetterOrDigit(hay.charAt(end)))) {
                continue;
            }
            int first = -1;
            // Scans inward past -1 entries to find the first and last glyph that the match covers.
            for (int k = at; k < end && first < 0; k++) {
                first = mapNorm.get(k);
            }
            int last = -1;
            for (int k = end - 1; k >= at && last < 0; k--) {
                last = mapNorm.get(k);
            }
            if (first >= 0 && last >= first) {
                out.add(new int[] {first, last + 1});
                // Matches do not overlap: the search resumes after this one.
                from = end;
            }
        }
        return out;
    }

    /**
     * Folds whitespace and non-breaking spaces to a single space (dropping runs down to one) and,
     * unless {@code matchCase}, case, adding to {@code mapOut} the raw position of each normalised
     * character, or {@code -1} for a folded space.
     */
    private static String normalise(String text, boolean matchCase, List<Integer> mapIn, List<Integer> mapOut) {
        StringBuilder out = new StringBuilder(text.length());
        boolean space = false;
        for (int k = 0; k < text.length(); k++) {
            char ch = text.charAt(k);
            // A run of whitespace, including line breaks and inserted separators, becomes one
            // space mapped to -1.
            if (Character.isWhitespace(ch) || ch == '\u00a0') {
                if (!space) {
                    out.append(' ');
                    if (mapOut != null) {
                        mapOut.add(-1);
                    }
                    space = true;
                }
                continue;
            }
            space = false;
            // Lowering is done one char at a time, so each kept input char yields exactly one
            // output char and the map stays aligned.
            out.append(matchCase ? ch : Character.toLowerCase(ch));
            if (mapOut != null) {
                // With mapIn given, a raw position is translated to the glyph index that assemble
                // recorded for it.
                mapOut.add(mapIn == null ? k : mapIn.get(k));
            }
        }
        return out.toString();
    }

    /**
     * What a double-click keeps together. Hyphens and apostrophes join — "well-known" and "don't"
     * are one word to the person asking. Plain whitespace never is, however small the drawn gap.
     */
    private static boolean wordChar(int cp) {
        return Character.isLetterOrDigit(cp) || cp == '_' || cp == '\'' || cp == '\u2019' || cp == '-';
    }

    private int clamp(int caret) {
        // Clamps to 0 through size(), the caret range, so a caret may equal size() but not exceed
        // it.
        return Math.max(0, Math.min(caret, chars.size()));
    }
}
