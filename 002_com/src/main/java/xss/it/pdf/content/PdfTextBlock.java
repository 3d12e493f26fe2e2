package xss.it.pdf.content;

import com.daldevo.it.pdf.MatrixProvider;
import com.daldevo.it.pdf.LicenseErrors;

import java.util.ArrayList;
import java.util.List;

import xss.it.pdf.geom.PdfRect;

/**
 * A block of text: one or more {@link PdfTextLine}s that together form a
 * paragraph.
 */
public final class PdfTextBlock {

    private final PdfRect bounds;
    private final List<PdfTextLine> lines;
    private final Alignment alignment;
    private final float lineSpacing;

    private final MatrixProvider host;
    private final float penLeft;
    private final float penWidth;
    private final boolean upright;

    PdfTextBlock(PdfRect bounds, List<PdfTextLine> lines, Alignment alignment,
                 float lineSpacing, MatrixProvider host, float penLeft, float penWidth,
                 boolean upright) {
        this.bounds = bounds;
        // An unmodifiable copy. A null line makes List.copyOf throw.
        this.lines = List.copyOf(lines);
        this.alignment = alignment;
        this.lineSpacing = lineSpacing;
        this.host = host;
        this.penLeft = penLeft;
        this.penWidth = penWidth;
        this.upright = upright;
    }

    /**
     * The bounding box of the block.
     */
    public PdfRect bounds() {
        return bounds;
    }

    /**
     * The block's lines.
     */
    public List<PdfTextLine> lines() {
        return lines;
    }

    /**
     * The block's text alignment.
     */
    public Alignment alignment() {
        return alignment;
    }

    /**
     * The spacing between consecutive lines.
     */
    public float lineSpacing() {
        return lineSpacing;
    }

    /**
     * The runs of all lines, in line order.
     */
    public List<PdfTextRun> runs() {
        // A new mutable list on each call. Changing it does not alter the block.
        List<PdfTextRun> all = new ArrayList<>();
        for (PdfTextLine line : lines) {
            all.addAll(line.runs());
        }
        return all;
    }

    /**
     * The block's text, lines joined with line feeds.
     */
    public String text() {
        StringBuilder text = new StringBuilder();
        for (PdfTextLine line : lines) {
            // The separator depends on what has been written so far, not on the line index. Lines
            // "" and "b" give "b", not "\nb", and no line feed is ever added at the end.
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(line.text());
        }
        return text.toString();
    }

    /**
     * Replaces the block's text with the given runs.
     */
    public void setText(List<PdfTextRun> runs) {
        throw LicenseErrors.licenseException("PdfTextBlock.setText");
    }

    /**
     * Replaces the block's text with the given runs and width.
     */
    public void setText(List<PdfTextRun> runs, float width) {
        throw LicenseErrors.licenseException("PdfTextBlock.setText");
    }

    @Override
    public String toString() {
        // Calls text(), so the whole block text is rebuilt on every call.
        return "PdfTextBlock[" + alignment + ", " + lines.size() + " lines, \"" + text() + "\"]";
    }


    /**
     * Alignment of the block's text.
     */
    public enum Alignment {

        /**
         * Align to the left.
         */
        LEFT,

        /**
         * Centered horizontally.
         */
        CENTER,

        /**
         * Align to the right.
         */
        RIGHT,

        /**
         * Justify to fill the width.
         */
        JUSTIFIED
    }
}
