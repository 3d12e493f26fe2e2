package xss.it.pdf.chart;

import xss.it.pdf.exceptions.PdfArgumentException;
import xss.it.pdf.geom.PdfColor;

/**
 * One data series of a chart — a named list of values, optionally styled.
 *
 * <p>The styling knobs: a colour, a stroked line (width, dash pattern), an
 * optional per-point marker, and optional per-point value labels. Unset knobs
 * are left {@code null}.
 *
 * <pre>{@code
 * PdfChartSeries revenue = PdfChartSeries.of("Revenue", 120, 95, 140, 180)
 *         .color(PdfColor.of(10, 37, 64)).lineWidth(2f).markers(true);
 * }</pre>
 */
public final class PdfChartSeries {
    private final String name;                              // label in the legend
    /**
     * Copied in the constructor and again in values(), so no caller holds this array.
     */
    private final double[] values;                              // never null
    /**
     * The nullable knobs below mean "not set". The chart decides what an unset knob draws.
     */
    private PdfColor color;                            // null → palette
    private Float lineWidth;                              // line stroke width
    private float[] dashPattern = new float[0];                  // empty = solid
    private Boolean markers;                            // show point markers
    private Float markerSize;                              // marker size
    private Boolean showValues;                            // print value labels

    private PdfChartSeries(String name, double[] values) {
        this.name = name == null ? "" : name;
        // A null array gives an empty series: size() returns 0 and value(i) returns 0.
        this.values = values == null ? new double[0] : values.clone();
        // Non-finite values are rejected at construction, so every later read gets finite numbers.
        checkFinite(this.values, "value");
    }

    /**
     * Rejects non-finite numbers, naming the offending index.
     */
    static void checkFinite(double[] values, String axis) {
        for (int i = 0; i < values.length; i++) {
            if (!Double.isFinite(values[i])) {
                throw new PdfArgumentException("chart " + axis + " " + i + " is " + values[i]
                        + "; every value must be a finite number");
            }
        }
    }

    /**
     * Creates a series from named values.
     */
    public static PdfChartSeries of(String name, double... values) {
        return new PdfChartSeries(name, values);
    }

    /**
     * The series colour.
     */
    public PdfChartSeries color(PdfColor color) {
        this.color = color;
        return this;
    }

    /**
     * The stroke width of the series line.
     */
    public PdfChartSeries lineWidth(float points) {
        // Widths below 0.1 point are raised to 0.1.
        this.lineWidth = Math.max(0.1f, points);
        return this;
    }

    /**
     * The dash pattern of the series line, e.g. {@code dash(4f, 2f)}; none = solid.
     */
    public PdfChartSeries dash(float... pattern) {
        // Null gives a solid line. The clone keeps the caller's array out of the series.
        this.dashPattern = pattern == null ? new float[0] : pattern.clone();
        return this;
    }

    /**
     * Draws point markers on the series line.
     */
    public PdfChartSeries markers(boolean show) {
        this.markers = show;
        return this;
    }

    /**
     * The marker size.
     */
    public PdfChartSeries markerSize(float points) {
        // Marker sizes below 0.5 point are raised to 0.5.
        this.markerSize = Math.max(0.5f, points);
        return this;
    }

    /**
     * Prints each point's value.
     */
    public PdfChartSeries showValues(boolean show) {
        this.showValues = show;
        return this;
    }

    // ------------------------------------------------------------------
    // Accessors
    // ------------------------------------------------------------------

    public String name() {
        return name;
    }

    public double[] values() {
        // A fresh copy on each call. Loops should use size() and value(i) to avoid one copy per
        // read.
        return values.clone();
    }

    public int size() {
        return values.length;
    }

    public double value(int i) {
        // Out-of-range indexes return 0 instead of throwing. A series shorter than the category
        // list reads as zeros past its end.
        return i >= 0 && i < values.length ? values[i] : 0;
    }

    public PdfColor colorOrNull() {
        return color;
    }

    public Float lineWidthOrNull() {
        return lineWidth;
    }

    public float[] dashPattern() {
        // Returns a copy; an empty array means a solid line.
        return dashPattern.clone();
    }

    public Boolean markersOrNull() {
        return markers;
    }

    public Float markerSizeOrNull() {
        return markerSize;
    }

    public Boolean showValuesOrNull() {
        return showValues;
    }
}
