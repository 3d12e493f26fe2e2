/*
 * Finds the tables of one page in two passes. Rulings taken from the page paths and text lines
 * composed from the characters are clipped to the optional area, ruled grids are detected and
 * filtered, and each line is bound to the smallest grid containing its center. Grids that receive
 * text become ruled tables; the other lines, with the horizontal rulings only, feed the
 * whitespace-aligned detection in TableBuilder, which also reuses joinCellText. The combined list
 * is ordered top to bottom, then left to right.
 */
package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import xss.it.pdf.geom.PdfRect;
import xss.it.pdf.text.PdfExtractedCell;
import xss.it.pdf.text.PdfExtractedTable;
import xss.it.pdf.text.PdfTableOptions;

/**
 * Orchestrates table detection for one page: ruled tables, aligned tables,
 * and the assignment of composed text lines to table cells.
 */
public final class TableExtractor {

    /**
     * Extracts the tables of a page, honoring the ruled/aligned flags,
     * the minimum dimensions and the optional clip area of the options.
     */
    public static List<PdfExtractedTable> extract(
            PageContent page,
            PdfTableOptions options) {
        List<PageContent.Ruling> rulings = PageContent.toRulings(page.getPaths());
        // Text blocks are built and attached to rulings before clipping, so the area only selects
        // among finished lines and does not change how they are composed.
        List<com.daldevo.it.pdf.TextLine> lines =
                TextBlockBuilder.attachRules(TextBlockBuilder.buildTextBlocks(page.getChars(), rulings), rulings);
        PdfRect area = options.area();
        if (area != null) {
            lines = filterTextInRect(lines, area);
            rulings = filterRulingsInRect(rulings, area);
        }

        List<TableDetector.Table> tables =
                TableDetector.filterTables(TableDetector.detectTables(rulings), lines);

        // Each text line belongs to the smallest table containing its
        // center point.
        Map<com.daldevo.it.pdf.TextLine, TableDetector.Table> lineTables = new IdentityHashMap<>();
        // A line whose center lies in several grids goes to the one with the smallest area; on
        // equal areas the earlier table keeps it. Grids with fewer than two cells never claim
        // lines.
        for (com.daldevo.it.pdf.TextLine line : lines) {
            TableDetector.Table owner = null;
            for (TableDetector.Table table : tables) {
                if (table.getCells().size() >= 2
                        && table.contains(line.getCenterX(), line.getCenterY())) {
                    if (owner == null || table.area() < owner.area()) {
                        owner = table;
                    }
                }
            }

            if (owner != null) {
                lineTables.put(line, owner);
            }
        }

        List<PdfExtractedTable> result = new ArrayList<>();
        List<com.daldevo.it.pdf.TextLine> freeLines = new ArrayList<>();

        // Ruled tables are built even when they are not requested, so that
        // their text stays out of the aligned detection.
        Map<TableDetector.Table, PdfExtractedTable> ruled = new IdentityHashMap<>();
        for (TableDetector.Table table : tables) {
            PdfExtractedTable built = buildRuledTable(table, lineTables);
            if (built != null) {
                ruled.put(table, built);
            }
        }

        // A line is free when no grid claims it or its grid produced no table, for example because
        // none of its lines fell inside a cell; such text stays available to aligned detection.
        for (com.daldevo.it.pdf.TextLine line : lines) {
            TableDetector.Table owner = lineTables.get(line);
            if (owner == null || !ruled.containsKey(owner)) {
                freeLines.add(line);
            }
        }

        // minRows and minColumns filter ruled tables here; aligned detection receives the same
        // limits and applies them itself.
        if (options.ruled()) {
            for (PdfExtractedTable table : ruled.values()) {
                if (table.rowCount() >= options.minRows()
                        && table.columnCount() >= options.minColumns()) {
                    result.add(table);
                }
            }
        }

        if (options.aligned()) {
            // Only horizontal rulings are passed on; the aligned builder uses them to keep rows
            // apart and to widen a table's top and bottom edges.
            List<PageContent.Ruling> horizontal = new ArrayList<>();
            for (PageContent.Ruling ruling : rulings) {
                if (ruling.isHorizontal()) {
                    horizontal.add(ruling);
                }
            }

            result.addAll(TableBuilder.buildAlignedTables(
                    freeLines, horizontal, options.minRows(), options.minColumns()));
        }

        // Sorting by bounds makes the order independent of whether a table came from the ruled or
        // the aligned pass.
        result.sort(Comparator.comparingDouble((PdfExtractedTable t) -> t.bounds().y())
                .thenComparingDouble(t -> t.bounds().x()));
        return result;
    }

    /**
     * Builds a public ruled table: grid edges from the ruling structure,
     * cell text from the text lines assigned to the table.
     */
    private static PdfExtractedTable buildRuledTable(
            TableDetector.Table table,
            Map<com.daldevo.it.pdf.TextLine, TableDetector.Table> lineTables) {
        if (table.getCells().size() < 2) {
            return null;
        }

        // Keys are compared by reference, so the lookup below finds a cell's lines only when
        // cellAt returns the same array object that getCells lists.
        Map<int[], List<com.daldevo.it.pdf.TextLine>> cellLines = new IdentityHashMap<>();
        for (Map.Entry<com.daldevo.it.pdf.TextLine, TableDetector.Table> entry : lineTables.entrySet()) {
            if (entry.getValue() != table) {
                continue;
            }

            com.daldevo.it.pdf.TextLine line = entry.getKey();
            int[] cell = table.cellAt(line.getCenterX(), line.getCenterY());
            if (cell != null) {
                cellLines.computeIfAbsent(cell, k -> new ArrayList<>()).add(line);
            }
        }

        // A grid with no text in any cell is dropped, and extract then treats its lines as free.
        if (cellLines.isEmpty()) {
            return null;
        }

        List<PdfExtractedCell> cells = new ArrayList<>();
        for (int[] c : table.getCells()) {
            // Each cell array holds first row, first column, last row, last column; a cell
            // spanning columns 1 to 2 runs from xs[1] to xs[3].
            float x0 = table.getXs()[c[1]];
            float x1 = table.getXs()[c[3] + 1];
            float y0 = table.getYs()[c[0]];
            float y1 = table.getYs()[c[2] + 1];
            List<com.daldevo.it.pdf.TextLine> texts = cellLines.get(c);
            // Cells without text get an empty string, so every grid cell appears in the table.
            cells.add(new PdfExtractedCell(c[0], c[1], c[2] - c[0] + 1, c[3] - c[1] + 1,
                    new PdfRect(x0, y0, x1 - x0, y1 - y0),
                    texts == null ? "" : joinCellText(texts)));
        }

        return new PdfExtractedTable(PdfExtractedTable.Kind.RULED, table.getXs(), table.getYs(), cells);
    }

    /**
     * Joins the composed text lines of one cell: rows sorted top-down,
     * words sorted left-to-right, rows separated with '\n'.
     */
    static String joinCellText(List<com.daldevo.it.pdf.TextLine> lines) {
        List<com.daldevo.it.pdf.TextLine> sorted = new ArrayList<>(lines);
        sorted.sort(Comparator.comparingDouble(com.daldevo.it.pdf.TextLine::getY)
                .thenComparingDouble(com.daldevo.it.pdf.TextLine::getX));
        List<List<com.daldevo.it.pdf.TextLine>> rows = new ArrayList<>();
        for (com.daldevo.it.pdf.TextLine line : sorted) {
            List<com.daldevo.it.pdf.TextLine> last = rows.isEmpty() ? null : rows.get(rows.size() - 1);
            // Each line is compared only with the first line of the current row, so a row cannot
            // drift downward through a chain of slightly lower lines.
            if (last != null && sameLine(last.get(0), line)) {
                last.add(line);
            } else {
                List<com.daldevo.it.pdf.TextLine> row = new ArrayList<>();
                row.add(line);
                rows.add(row);
            }
        }

        StringBuilder sb = new StringBuilder();
        for (List<com.daldevo.it.pdf.TextLine> row : rows) {
            // Lines of one row may arrive out of x order when their tops differ, so each row is
            // re-sorted before joining with single spaces.
            row.sort(Comparator.comparingDouble(com.daldevo.it.pdf.TextLine::getX));
            if (sb.length() > 0) {
                sb.append('\n');
            }

            for (int i = 0; i < row.size(); i++) {
                if (i > 0) {
                    sb.append(' ');
                }

                sb.append(row.get(i).getText());
            }
        }

        return sb.toString();
    }

    /**
     * Whether two lines are on the same visual row (vertical overlap).
     */
    static boolean sameLine(com.daldevo.it.pdf.TextLine a, com.daldevo.it.pdf.TextLine b) {
        // Example: a spanning y 10 to 20 and b spanning 14 to 22 overlap by 6, at least half the
        // shorter height 8, so they share a row; b from 17 to 25 overlaps only 3 and does not.
        float overlap = Math.min(a.getBottom(), b.getBottom()) - Math.max(a.getY(), b.getY());
        return overlap >= 0.5F * Math.min(a.getHeight(), b.getHeight());
    }

    /**
     * Keeps the text whose center lies inside the clip area.
     */
    private static List<com.daldevo.it.pdf.TextLine> filterTextInRect(
            List<com.daldevo.it.pdf.TextLine> lines,
            PdfRect rect) {
        List<com.daldevo.it.pdf.TextLine> result = new ArrayList<>();
        for (com.daldevo.it.pdf.TextLine line : lines) {
            // Bounds are inclusive, so a center exactly on the area edge is kept.
            if (line.getCenterX() >= rect.x() && line.getCenterX() <= rect.right()
                    && line.getCenterY() >= rect.y() && line.getCenterY() <= rect.bottom()) {
                result.add(line);
            }
        }

        return result;
    }

    /**
     * Keeps the rulings that overlap the clip area.
     */
    private static List<PageContent.Ruling> filterRulingsInRect(
            List<PageContent.Ruling> rulings,
            PdfRect rect) {
        List<PageContent.Ruling> result = new ArrayList<>();
        for (PageContent.Ruling ruling : rulings) {
            // A horizontal ruling must sit within the area's vertical range and its extent must
            // reach the horizontal range; vertical rulings swap the axes, and touching an edge
            // counts.
            boolean inside = ruling.isHorizontal()
                    ? ruling.position() >= rect.y() && ruling.position() <= rect.bottom()
                    && ruling.end() >= rect.x() && ruling.start() <= rect.right()
                    : ruling.position() >= rect.x() && ruling.position() <= rect.right()
                    && ruling.end() >= rect.y() && ruling.start() <= rect.bottom();
            if (inside) {
                result.add(ruling);
            }
        }

        return result;
    }
}
