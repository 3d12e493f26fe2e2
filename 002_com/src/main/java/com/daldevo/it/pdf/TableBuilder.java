package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import xss.it.pdf.geom.PdfRect;
import xss.it.pdf.text.PdfExtractedCell;
import xss.it.pdf.text.PdfExtractedTable;

/**
 * Recovers tables that have no ruling lines — grids delimited only by
 * column whitespace.
 *
 * <p>Algorithm: group text lines into visual rows, group consecutive rows
 * into runs, and inside each run find column passages by merging the x
 * ranges of the items of the wide rows. Every row is then assigned its set
 * of occupied columns; consecutive rows merge into one physical row when the
 * later row leaves the first column empty, occupies only columns the
 * physical row already uses, lies closer than its own height and no ruling
 * separates the two. Rows with a single item do not end a run unless more
 * than two of them follow each other.
 */
final class TableBuilder {

    /**
     * A visual row: text lines that overlap vertically, sorted left to right.
     */
    static final class VisualRow {
        /**
         * Items are sorted by x once grouping ends; until then they are in arrival order.
         */
        final List<com.daldevo.it.pdf.TextLine> items = new ArrayList<>();
        float left = Float.MAX_VALUE;     // top edge of the row
        float right = -Float.MAX_VALUE;   // bottom edge of the row

        void add(com.daldevo.it.pdf.TextLine line) {
            items.add(line);
            left = Math.min(left, line.getY());
            right = Math.max(right, line.getBottom());
        }

        /**
         * Despite the name, this is the vertical extent of the row: bottom edge minus top edge.
         */
        float width() {
            return right - left;
        }

        /**
         * Returns the smallest x over the items, the row's left edge; buildTable takes the minimum
         * of these across the run as xs[0].
         */
        float getTop() {
            float t = Float.MAX_VALUE;
            for (com.daldevo.it.pdf.TextLine l : items) {
                t = Math.min(t, l.getX());
            }

            return t;
        }

        /**
         * Returns the largest right edge over the items; buildTable takes the maximum across the
         * run as xs[L].
         */
        float getBottom() {
            float b = -Float.MAX_VALUE;
            for (com.daldevo.it.pdf.TextLine l : items) {
                b = Math.max(b, l.getRight());
            }

            return b;
        }
    }

    /**
     * A run ends where the gap between two consecutive rows exceeds this
     * multiple of the larger row height.
     */
    private static final float SAME_RUN_RATIO = 2.0F;
    /** At most this many consecutive single-item rows may lie inside a run. */
    private static final int SAME_RUN_TOLERANCE = 2;
    /** Two lines on one logical row must overlap at least this fraction of the shorter height. */
    private static final float ROW_OVERLAP_RATIO = 0.5F;
    /** Text that consists of a single bullet or dash mark. */
    private static final Pattern BULLET_PATTERN = Pattern.compile(
            "[\u2022\u25E6\u25AA\u25AB\u2023\u2043\u25CF\u25CB\u25A0\u25A1\u2013\u2014\u00B7*\\-\u2219\u27A2\uF0B7\uF0A7]");

    static List<PdfExtractedTable> buildAlignedTables(
            List<com.daldevo.it.pdf.TextLine> lines,
            List<PageContent.Ruling> rulings,
            int minRows,
            int minColumns) {
        List<VisualRow> rows = groupIntoLines(lines);
        List<PdfExtractedTable> tables = new ArrayList<>();
        int i = 0;
        while (i < rows.size()) {
            // A run can only start at a row with at least two items; single-item rows here are
            // skipped and never form a table.
            if (rows.get(i).items.size() < 2) {
                i++;
                continue;
            }
            // findRunEnd returns at least i + 1, so the loop always advances.
            int end = findRunEnd(rows, i);
            PdfExtractedTable table =
                    buildTable(rows.subList(i, end), rulings, minRows, minColumns);
            if (table != null) {
                tables.add(table);
            }

            i = end;
        }

        return tables;
    }

    /**
     * Groups text lines into visual rows, sorted left-to-right within each
     * row.
     */
    static List<VisualRow> groupIntoLines(List<com.daldevo.it.pdf.TextLine> lines) {
        List<com.daldevo.it.pdf.TextLine> sorted = new ArrayList<>(lines);
        // Grouping below only compares a line with the row currently being built. Sorting by
        // center y keeps lines of one visual row next to each other.
        sorted.sort(Comparator.comparingDouble(com.daldevo.it.pdf.TextLine::getCenterY)
                .thenComparingDouble(com.daldevo.it.pdf.TextLine::getX));
        List<VisualRow> rows = new ArrayList<>();
        VisualRow current = null;
        for (com.daldevo.it.pdf.TextLine line : sorted) {
            if (current != null
                    && Math.min(current.right, line.getBottom()) - Math.max(current.left, line.getY())
                    >= ROW_OVERLAP_RATIO * Math.min(current.width(), line.getHeight())) {
                current.add(line);
            } else {
                current = new VisualRow();
                current.add(line);
                rows.add(current);
            }
        }

        for (VisualRow row : rows) {
            row.items.sort(Comparator.comparingDouble(com.daldevo.it.pdf.TextLine::getX));
        }

        return rows;
    }

    /**
     * Returns the exclusive end index of the run starting at {@code start}:
     * the run stops where the gap between two consecutive rows exceeds
     * {@value #SAME_RUN_RATIO}× the larger row height, or where more than
     * {@value #SAME_RUN_TOLERANCE} single-item rows follow each other, and it
     * ends after the last row with at least two items.
     */
    private static int findRunEnd(List<VisualRow> rows, int start) {
        int last = start;
        int skipped = 0;
        for (int r = start + 1; r < rows.size(); r++) {
            VisualRow previous = rows.get(r - 1);
            VisualRow current = rows.get(r);
            // The gap is the next row's top minus the previous row's bottom. Example: heights 10
            // and 12 end the run when the gap exceeds 24.
            if (current.left - previous.right
                    > SAME_RUN_RATIO * Math.max(previous.width(), current.width())) {
                break;
            }

            if (current.items.size() >= 2) {
                last = r;
                skipped = 0;
            } else if (++skipped > SAME_RUN_TOLERANCE) {
                break;
            }
        }

        return last + 1;
    }

    private static PdfExtractedTable buildTable(
            List<VisualRow> run,
            List<PageContent.Ruling> rulings,
            int minRows,
            int minColumns) {
        int wideLines = 0;
        int maxSlots = 0;
        for (VisualRow row : run) {
            if (row.items.size() >= 2) {
                wideLines++;
            }

            maxSlots = Math.max(maxSlots, row.items.size());
        }

        if (wideLines < 3) {
            return null;
        }

        // Only rows with the largest item count that at least a quarter of
        // the wide rows (and at least two) reach feed the column detection.
        int minSlots = 2;
        // This is a quarter of the wide rows rounded up, but at least 2. Example: 10 wide rows
        // give 3; 5 give 2.
        int minWideLines = Math.max(2, (wideLines + 3) / 4);
        for (int slots = maxSlots; slots >= 2; slots--) {
            int linesWithSlots = 0;
            for (VisualRow row : run) {
                if (row.items.size() >= slots) {
                    linesWithSlots++;
                }
            }

            if (linesWithSlots >= minWideLines) {
                minSlots = slots;
                break;
            }
        }

        List<VisualRow> wide = new ArrayList<>();
        for (VisualRow row : run) {
            if (row.items.size() >= minSlots) {
                wide.add(row);
            }
        }

        int longCells = 0;
        int totalCells = 0;
        for (VisualRow row : wide) {
            for (com.daldevo.it.pdf.TextLine item : row.items) {
                totalCells++;
                if (countWords(item.getText()) >= 6) {
                    longCells++;
                }
            }
        }

        if (longCells > 0.4F * totalCells) {
            // Over 40 % of cells are sentence-length — this is body text,
            // not a grid.
            return null;
        }

        // Only the selected wide rows shape the columns. Every row of the run is still mapped onto
        // these columns below.
        List<float[]> columns = findColumnBoundaries(wide);
        int L = columns.size();
        if (L < Math.max(2, minColumns)) {
            return null;
        }

        if (L == 2 && isGridConsistent(wide, columns)) {
            // Two columns whose rows all start with a bullet mark in the
            // first column are a list, not a table.
            return null;
        }

        // Rows -> physical rows: a row continues the physical row above when
        // its first column is empty, every column it occupies is already
        // occupied by that physical row, the gap to the row above is smaller
        // than its own height, and no ruling lies between the two rows.
        List<List<VisualRow>> physical = new ArrayList<>();
        List<boolean[]> occupancies = new ArrayList<>();
        for (VisualRow row : run) {
            boolean[] filled = markOccupiedColumns(row, columns);
            if (!physical.isEmpty()) {
                List<VisualRow> previous = physical.get(physical.size() - 1);
                VisualRow anchor = previous.get(previous.size() - 1);
                boolean[] anchorFilled = occupancies.get(occupancies.size() - 1);
                // anchorFilled is the union of all rows already merged into this physical row.
                // Each further continuation line is therefore checked against everything above it,
                // not just the previous line.
                if (isSubsetOf(filled, anchorFilled)
                        && row.left - anchor.right < row.width()
                        && !hasRulingBetween(rulings, anchor.right, row.left,
                        columns.get(0)[0], columns.get(L - 1)[1])) {
                    previous.add(row);
                    for (int c = 0; c < L; c++) {
                        anchorFilled[c] |= filled[c];
                    }

                    continue;
                }
            }

            List<VisualRow> fresh = new ArrayList<>();
            fresh.add(row);
            physical.add(fresh);
            occupancies.add(filled);
        }

        // minRows counts physical rows, after continuation lines have been merged.
        if (physical.size() < minRows) {
            return null;
        }

        // These hold the horizontal extent of the run, because getTop and getBottom return x
        // values.
        float top = Float.MAX_VALUE;
        float bottom = -Float.MAX_VALUE;
        for (VisualRow row : run) {
            top = Math.min(top, row.getTop());
            bottom = Math.max(bottom, row.getBottom());
        }

        float[] xs = new float[L + 1];
        xs[0] = top;
        xs[L] = bottom;
        for (int c = 1; c < L; c++) {
            // Each interior edge is the midpoint of the gap between adjacent passages. Example:
            // passages [10,50] and [70,120] give 60.
            xs[c] = (columns.get(c - 1)[1] + columns.get(c)[0]) / 2.0F;
        }

        int R = physical.size();
        float[] ys = new float[R + 1];
        float firstTop = physical.get(0).get(0).left;
        List<VisualRow> lastRow = physical.get(R - 1);
        float lastBottom = lastRow.get(lastRow.size() - 1).right;
        float topTolerance = physical.get(0).get(0).width();
        float bottomTolerance = physical.get(R - 1).get(lastRow.size() - 1).width();
        for (PageContent.Ruling ruling : rulings) {
            // Only rulings covering at least 60 % of the run's width may extend the top or bottom
            // edge.
            if (!spansRange(ruling, top, bottom)) {
                continue;
            }

            // A ruling counts if it lies above the first row by no more than that row's height.
            // Each match moves firstTop, so later rulings are tested against the moved value.
            if (ruling.position() < firstTop
                    && ruling.position() >= firstTop - topTolerance) {
                firstTop = ruling.position();
            }

            if (ruling.position() > lastBottom
                    && ruling.position() <= lastBottom + bottomTolerance) {
                lastBottom = ruling.position();
            }
        }

        ys[0] = firstTop;
        ys[R] = lastBottom;
        for (int r = 1; r < R; r++) {
            List<VisualRow> upper = physical.get(r - 1);
            // The boundary is the midpoint between the upper physical row's last bottom and the
            // lower row's first top. Example: 112 and 120 give 116.
            ys[r] = (upper.get(upper.size() - 1).right + physical.get(r).get(0).left) / 2.0F;
        }

        // Edges must strictly increase so that every cell rectangle has a positive size.
        enforceIncreasing(xs);
        enforceIncreasing(ys);

        List<PdfExtractedCell> cells = new ArrayList<>();
        for (int r = 0; r < R; r++) {
            cells.addAll(buildCells(r, physical.get(r), columns, xs, ys));
        }

        return new PdfExtractedTable(PdfExtractedTable.Kind.ALIGNED, xs, ys, cells);
    }

    /**
     * Finds the column passages by merging the x intervals of every slot,
     * then repeatedly drops the single row whose removal yields the most
     * columns (at most a fifth of the rows), so that a few rows bridging the
     * gaps do not merge columns.
     */
    private static List<float[]> findColumnBoundaries(List<VisualRow> rows) {
        List<VisualRow> base = new ArrayList<>(rows);
        List<float[]> best = mergeIntervals(base);
        // With fewer than five rows no row is dropped.
        int maxDrops = rows.size() / 5;
        for (int drop = 0; drop < maxDrops; drop++) {
            VisualRow victim = null;
            List<float[]> improved = best;
            for (VisualRow row : base) {
                List<VisualRow> without = new ArrayList<>(base);
                without.remove(row);
                List<float[]> merged = mergeIntervals(without);
                // Only the column count moves the decision.
                if (merged.size() > improved.size()) {
                    improved = merged;
                    victim = row;
                }
            }

            if (victim == null) {
                break;
            }

            base.remove(victim);
            best = improved;
        }

        return best;
    }

    /**
     * Merges overlapping (or nearly touching) x intervals into column
     * passages [start, end].
     */
    private static List<float[]> mergeIntervals(List<VisualRow> rows) {
        List<float[]> intervals = new ArrayList<>();
        for (VisualRow row : rows) {
            for (com.daldevo.it.pdf.TextLine item : row.items) {
                intervals.add(new float[] { item.getX(), item.getRight() });
            }
        }

        intervals.sort(Comparator.comparingDouble(range -> range[0]));
        List<float[]> columns = new ArrayList<>();
        for (float[] interval : intervals) {
            float[] last = columns.isEmpty() ? null : columns.get(columns.size() - 1);
            // Intervals starting less than 1 unit past the current end join it. Example: [10,50]
            // and [50.8,70] become [10,70].
            if (last != null && interval[0] < last[1] + 1) {
                // This widens the column array in place. The array is a fresh copy, so the
                // intervals list is not changed.
                last[1] = Math.max(last[1], interval[1]);
            } else {
                columns.add(new float[] { interval[0], interval[1] });
            }
        }

        return columns;
    }

    /**
     * Builds the cells of one physical row. Each slot gets the span of
     * column passages it covers; slots whose spans overlap are merged
     * repeatedly into one cell, and unoccupied columns get empty cells.
     */
    private static List<PdfExtractedCell> buildCells(
            int row,
            List<VisualRow> rows,
            List<float[]> columns,
            float[] xs,
            float[] ys) {
        int L = columns.size();
        List<int[]> spans = new ArrayList<>();
        List<List<com.daldevo.it.pdf.TextLine>> texts = new ArrayList<>();
        for (VisualRow physicalRow : rows) {
            for (com.daldevo.it.pdf.TextLine item : physicalRow.items) {
                int[] span = findSpanIndices(item, columns);
                spans.add(span);
                List<com.daldevo.it.pdf.TextLine> cellTexts = new ArrayList<>();
                cellTexts.add(item);
                texts.add(cellTexts);
            }
        }

        boolean merged = true;
        while (merged) {
            merged = false;
            // After each merge the scan restarts from the beginning, because the widened span may
            // now overlap spans checked earlier.
            for (int i = 0; i < spans.size() && !merged; i++) {
                for (int p = i + 1; p < spans.size(); p++) {
                    int[] a = spans.get(i);
                    int[] b = spans.get(p);
                    if (a[0] <= b[1] && b[0] <= a[1]) {
                        a[0] = Math.min(a[0], b[0]);
                        a[1] = Math.max(a[1], b[1]);
                        texts.get(i).addAll(texts.get(p));
                        spans.remove(p);
                        texts.remove(p);
                        merged = true;
                        break;
                    }
                }
            }
        }

        List<PdfExtractedCell> cells = new ArrayList<>();
        boolean[] occupied = new boolean[L];
        float top = ys[row];
        float bottom = ys[row + 1];
        for (int i = 0; i < spans.size(); i++) {
            int[] span = spans.get(i);
            for (int c = span[0]; c <= span[1]; c++) {
                occupied[c] = true;
            }

            // Every cell spans one row. The column span runs from the first passage to the last
            // one covered, so its width is xs[last + 1] - xs[first].
            cells.add(new PdfExtractedCell(row, span[0], 1, span[1] - span[0] + 1,
                    new PdfRect(xs[span[0]], top, xs[span[1] + 1] - xs[span[0]], bottom - top),
                    TableExtractor.joinCellText(texts.get(i))));
        }

        // Columns that no slot covers still get an empty cell, so every column of the physical row
        // is represented.
        for (int c = 0; c < L; c++) {
            if (!occupied[c]) {
                cells.add(new PdfExtractedCell(row, c, 1, 1,
                        new PdfRect(xs[c], top, xs[c + 1] - xs[c], bottom - top), ""));
            }
        }

        return cells;
    }

    /**
     * Returns the [first, last] passage indices for a slot: the passages
     * whose interior the x-range overlaps; failing that, the passage nearest
     * to the slot center.
     */
    private static int[] findSpanIndices(com.daldevo.it.pdf.TextLine item, List<float[]> columns) {
        int span0 = -1;
        int span1 = -1;
        for (int c = 0; c < columns.size(); c++) {
            float[] column = columns.get(c);
            // The 0.5 inset on each side means an item that only grazes a passage edge does not
            // claim that passage. Example: item [20,60.4] does not claim passage [60,100].
            if (item.getRight() - 0.5F > column[0] && item.getX() + 0.5F < column[1]) {
                if (span0 < 0) {
                    span0 = c;
                }

                span1 = c;
            }
        }

        if (span0 >= 0) {
            return new int[] { span0, span1 };
        }

        // Fallback: the distance is 0 when the center lies inside a passage. On ties the lowest
        // index wins.
        int best = 0;
        float bestDistance = Float.MAX_VALUE;
        for (int c = 0; c < columns.size(); c++) {
            float[] column = columns.get(c);
            float distance = Math.max(0,
                    Math.max(column[0] - item.getCenterX(), item.getCenterX() - column[1]));
            if (distance < bestDistance) {
                bestDistance = distance;
                best = c;
            }
        }

        return new int[] { best, best };
    }

    /**
     * Returns the flags of the columns a logical row occupies.
     */
    private static boolean[] markOccupiedColumns(VisualRow logicalRow, List<float[]> columns) {
        boolean[] occupied = new boolean[columns.size()];
        for (com.daldevo.it.pdf.TextLine item : logicalRow.items) {
            int[] span = findSpanIndices(item, columns);
            for (int c = span[0]; c <= span[1]; c++) {
                occupied[c] = true;
            }
        }

        return occupied;
    }

    /**
     * True when every occupied column of {@code filled} is also occupied in
     * {@code anchor}, and the first column is free in {@code filled} but
     * occupied in {@code anchor}.
     */
    private static boolean isSubsetOf(boolean[] filled, boolean[] anchor) {
        // A continuation row must leave column 0 empty, and the physical row must already fill
        // column 0.
        if (filled[0] || !anchor[0]) {
            return false;
        }

        for (int c = 0; c < filled.length; c++) {
            if (filled[c] && !anchor[c]) {
                return false;
            }
        }

        return true;
    }

    /**
     * True when a horizontal ruling lies in the vertical gap between two
     * consecutive text rows and overlaps the table's horizontal range.
     */
    private static boolean hasRulingBetween(
            List<PageContent.Ruling> rulings,
            float topRowBottom,
            float bottomRowTop,
            float tableLeft,
            float tableRight) {
        for (PageContent.Ruling ruling : rulings) {
            // A ruling within 1 unit of either row edge still counts as lying between the rows.
            if (ruling.position() >= topRowBottom - 1 && ruling.position() <= bottomRowTop + 1
                    && ruling.end() > tableLeft && ruling.start() < tableRight) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when a ruling spans at least 60 % of the [left, right] range.
     */
    private static boolean spansRange(PageContent.Ruling ruling, float left, float right) {
        // Example: for the range 0..100, a ruling must cover at least 60 units of it.
        return Math.min(ruling.end(), right) - Math.max(ruling.start(), left)
                >= 0.6F * (right - left);
    }

    /**
     * True when the first item of every row lies within the first column
     * passage and is a single bullet or dash mark.
     */
    private static boolean isGridConsistent(List<VisualRow> rows, List<float[]> columns) {
        for (VisualRow row : rows) {
            com.daldevo.it.pdf.TextLine first = row.items.get(0);
            // A span whose last index is 0 lies entirely in the first passage.
            if (findSpanIndices(first, columns)[1] == 0
                    && BULLET_PATTERN.matcher(first.getText()).matches()) {
                continue;
            }

            return false;
        }

        return true;
    }

    private static int countWords(String text) {
        int count = 0;
        boolean inWord = false;
        for (int i = 0; i < text.length(); i++) {
            // Runs of whitespace separate words. An empty or all-space text counts 0.
            boolean space = Character.isWhitespace(text.charAt(i));
            if (!space && !inWord) {
                count++;
            }

            inWord = !space;
        }

        return count;
    }

    /**
     * Nudges coincident coordinates so every interval has positive size.
     */
    private static void enforceIncreasing(float[] edges) {
        for (int i = 1; i < edges.length; i++) {
            // A NaN or non-rising value is replaced by the next float above its predecessor.
            // Example: 10, 10, 30 becomes 10, 10.000001, 30.
            if (!(edges[i] > edges[i - 1])) {
                edges[i] = Math.nextUp(edges[i - 1]);
            }
        }

        Arrays.sort(edges);
    }
}
