package xss.it.pdf.chart;

/**
 * Where the chart legend sits relative to the plot.
 */
public enum PdfLegendPosition {
    /**
     * Along the top edge.
     */
    TOP,
    /**
     * Along the bottom edge (the default).
     */
    BOTTOM,
    /**
     * Down the left edge.
     */
    LEFT,
    /**
     * Down the right edge.
     */
    RIGHT,
    /**
     * No legend.
     */
    NONE
}
