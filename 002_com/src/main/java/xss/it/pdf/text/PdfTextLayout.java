package xss.it.pdf.text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Rebuilds the whitespace of a page from glyph positions. Glyphs are grouped
 * into rows by vertical centre; visible whitespace glyphs become column guides
 * of the row they fall in, and spaces are placed on a grid whose pitch is the
 * median glyph width unless {@link PdfLayoutOptions#cellWidth()} sets it.
 */
final class PdfTextLayout {

    static String layoutLines(List<PdfTextChar> chars, PdfLayoutOptions options) {
        if (chars == null || chars.isEmpty()) {
            return "";
        }
        List<PdfTextChar> glyphs = new ArrayList<>();
        List<PdfTextChar> whitespace = new ArrayList<>();
        for (PdfTextChar ptc : chars) {
            if (!Character.isWhitespace(ptc.unicode())) {
                glyphs.add(ptc);
            } else if (ptc.unicode() != '\n' && ptc.unicode() != '\r' && ptc.height() > 0) {
                // Only visible whitespace other than line breaks serves as a column guide.
                whitespace.add(ptc);
            }
        }
        if (glyphs.isEmpty()) {
            return "";
        }
        float[] widths = new float[glyphs.size()];
        int wn = 0;
        for (PdfTextChar ptc : glyphs) {
            if (ptc.width() > 0.01f) {
                widths[wn++] = ptc.width();
            }
        }
        // The grid pitch: the explicit cell width, else the median glyph width.
        float cell = 1f;
        if (options.cellWidth() > 0) {
            cell = options.cellWidth();
        } else if (wn > 0) {
            float[] widthSamples = Arrays.copyOf(widths, wn);
            Arrays.sort(widthSamples);
            cell = widthSamples[wn / 2];
        }
        if (cell <= 0) {
            cell = 1f;
        }
        List<List<PdfTextChar>> rows = groupRows(glyphs);
        float[][] columns = columnXs(rows, whitespace);
        // With the INK origin, columns count from the leftmost glyph instead of x = 0.
        float originX = 0f;
        if (options.origin() == PdfLayoutOptions.Origin.INK) {
            originX = Float.MAX_VALUE;
            for (PdfTextChar ptc : glyphs) {
                originX = Math.min(originX, ptc.x());
            }
        }
        // A step of more than 1.5 times the median line spacing inserts a blank line.
        float pitch = medianLineSpacing(rows);
        StringBuilder out = new StringBuilder();
        float prevBaseline = Float.NaN;
        for (int r = 0; r < rows.size(); r++) {
            List<PdfTextChar> row = rows.get(r);
            float baseline = row.get(0).y();
            if (!Float.isNaN(prevBaseline) && pitch > 0 && baseline - prevBaseline > pitch * 1.5f) {
                out.append('\n');
            }
            out.append(renderRow(row, columns[r], originX, cell)).append('\n');
            prevBaseline = baseline;
        }
        return out.toString();
    }

    private static float medianLineSpacing(List<List<PdfTextChar>> rows) {
        if (rows.size() < 2) {
            return 0f;
        }
        float[] gaps = new float[rows.size() - 1];
        for (int i = 1; i < rows.size(); i++) {
            gaps[i - 1] = rows.get(i).get(0).y() - rows.get(i - 1).get(0).y();
        }
        Arrays.sort(gaps);
        return gaps[gaps.length / 2];
    }

    /**
     * Per row, the sorted x positions of the whitespace glyphs bound to it. A
     * whitespace glyph is bound to the row whose mean vertical centre is
     * closest, as long as the distance stays within half the larger of its
     * height and the row's tallest glyph.
     */
    private static float[][] columnXs(List<List<PdfTextChar>> rows, List<PdfTextChar> gaps) {
        float[] bandY = new float[rows.size()];
        float[] bandH = new float[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            float sum = 0f;
            for (PdfTextChar ptc : rows.get(i)) {
                sum += centerY(ptc);
                bandH[i] = Math.max(bandH[i], ptc.height());
            }
            bandY[i] = sum / rows.get(i).size();
        }
        float[][] result = new float[rows.size()][];
        int[] counts = new int[rows.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new float[0];
        }
        for (PdfTextChar ptc : gaps) {
            int best = -1;
            float bestDistance = Float.MAX_VALUE;
            for (int i = 0; i < bandY.length; i++) {
                float distance = Math.abs(centerY(ptc) - bandY[i]);
                float tolerance = Math.max(ptc.height(), bandH[i]) * 0.5f;
                if (distance <= tolerance && distance <= bestDistance) {
                    best = i;
                    bestDistance = distance;
                }
            }
            if (best >= 0) {
                if (counts[best] == result[best].length) {
                    result[best] = Arrays.copyOf(result[best], Math.max(4, counts[best] * 2));
                }
                result[best][counts[best]++] = ptc.x();
            }
        }
        for (int i = 0; i < result.length; i++) {
            result[i] = Arrays.copyOf(result[i], counts[i]);
            Arrays.sort(result[i]);
        }
        return result;
    }

    private static List<List<PdfTextChar>> groupRows(List<PdfTextChar> glyphs) {
        List<PdfTextChar> sorted = new ArrayList<>(glyphs);
        sorted.sort(Comparator.comparingDouble(PdfTextLayout::centerY));
        List<List<PdfTextChar>> rows = new ArrayList<>();
        List<PdfTextChar> current = new ArrayList<>();
        float currentY = 0f;
        float currentH = 0f;
        for (PdfTextChar ptc : sorted) {
            // Compare against the centre and height of the first glyph of the current row.
            float tolerance = Math.max(ptc.height(), currentH) * 0.5f;
            if (current.isEmpty() || Math.abs(centerY(ptc) - currentY) <= tolerance) {
                if (current.isEmpty()) {
                    currentY = centerY(ptc);
                    currentH = ptc.height();
                }
                current.add(ptc);
            } else {
                rows.add(current);
                current = new ArrayList<>();
                current.add(ptc);
                currentY = centerY(ptc);
                currentH = ptc.height();
            }
        }
        if (!current.isEmpty()) {
            rows.add(current);
        }
        for (List<PdfTextChar> row : rows) {
            row.sort(Comparator.comparingDouble(PdfTextChar::x));
        }
        return rows;
    }

    private static String renderRow(List<PdfTextChar> row, float[] gapXs, float originX, float cell) {
        StringBuilder line = new StringBuilder();
        int position = 0;
        float prevRight = Float.NaN;
        float prevX = Float.NaN;
        int gi = 0;
        for (PdfTextChar ptc : row) {
            // Whether a column guide lies between the previous glyph and this one.
            boolean tableHint = false;
            if (!Float.isNaN(prevX)) {
                while (gi < gapXs.length && gapXs[gi] <= prevX) {
                    gi++;
                }
                tableHint = gi < gapXs.length && gapXs[gi] <= ptc.x();
            }
            int column = Math.round((ptc.x() - originX) / cell);
            int target;
            if (Float.isNaN(prevRight)) {
                // The first glyph starts at its grid column.
                target = column;
            } else {
                float gap = ptc.x() - prevRight;
                if (gap > cell * 0.3f) {
                    target = position +
                            Math.max(1, Math.round(gap / Math.max(cell, ptc.width())));
                    if (gap > cell * 3f) {
                        // Wide gaps never land left of the glyph's grid column.
                        target = Math.max(target, column);
                    }
                } else {
                    target = tableHint ? position + 1 : position;
                }
            }
            while (position < target) {
                line.append(' ');
                position++;
            }
            line.appendCodePoint(ptc.unicode());
            position++;
            prevRight = ptc.x() + ptc.width();
            prevX = ptc.x();
        }
        // Trailing blanks are dropped.
        int end = line.length();
        while (end > 0 && line.charAt(end - 1) == ' ') {
            end--;
        }
        return line.substring(0, end);
    }

    /** The vertical centre of a glyph box. */
    private static float centerY(PdfTextChar ptc) {
        return ptc.y() + ptc.height() / 2f;
    }
}
