package xss.it.pdf.content;

import java.util.List;

import xss.it.pdf.geom.PdfRect;

/** A line of text made of styled runs. */
public final class PdfTextLine {

    private final float baseline;
    private final PdfRect bounds;
    private final List<PdfTextRun> runs;

    PdfTextLine(float baseline, PdfRect bounds, List<PdfTextRun> runs) {
        this.baseline = baseline;
        this.bounds = bounds;
        // Copying keeps later changes to the caller's list out of this line, and the returned list
        // cannot be modified.
        this.runs = List.copyOf(runs);
    }

    /** The baseline of the line. */
    public float baseline() {
        return baseline;
    }

    /** The bounding box of the line. */
    public PdfRect bounds() {
        return bounds;
    }

    /** The line's runs, in order, each with its own style. */
    public List<PdfTextRun> runs() {
        return runs;
    }

    /** The line's text: the run texts concatenated in order, with trailing spaces trimmed. */
    public String text() {
        StringBuilder out = new StringBuilder();
        for (PdfTextRun run : runs) {
            out.append(run.text());
        }
        // Only plain spaces are trimmed, and only at the end. Leading spaces and other whitespace
        // stay. For example, runs "Hi" and "  " give "Hi".
        int end = out.length();
        while (end > 0 && out.charAt(end - 1) == ' ') {
            end--;
        }
        return out.substring(0, end);
    }

    @Override
    public String toString() {
        return "PdfTextLine[\"" + text() + "\"]";
    }
}
