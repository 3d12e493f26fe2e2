package xss.it.pdf.chart;

import java.util.function.DoubleFunction;

import xss.it.pdf.exceptions.PdfArgumentException;
import xss.it.pdf.geom.PdfColor;

/**
 * One axis of a chart.
 *
 * <p>Obtain it from a chart builder (e.g. {@code PdfBarChart.valueAxis()}) and
 * configure it in place.
 */
public final class PdfAxis {
    private String title = "";                       // optional axis label
    /**
     * Both bounds are null until range() sets them, and autoRange() clears them together. They are
     * never set one at a time.
     */
    private Double min, max;                           // null = auto from the data
    private int ticks = 5;                             // suggested tick count
    private Double interval;                           // explicit tick step
    private boolean gridlines = true;                  // gridlines on/off
    private float gridWidth = 0.5f;
    /**
     * Empty means a solid line. gridStyle always stores a copy of the caller's array.
     */
    private float[] gridPattern = new float[0];         // dash pattern, empty = solid
    private float lineWidth = 0.8f;                    // axis spine thickness
    private boolean tickMarks;                         // tick marks off the spine
    private float tickLength = 3f;
    /**
     * Null until labelGap is called, which tells an unset gap apart from an explicit 0.
     */
    private Float labelGap;                              // label clearance
    private Float titleGap;
    private boolean visible = true;
    private boolean includeZero = true;                // value axes only
    private PdfColor lineColor = PdfColor.of(140, 140, 140);
    private PdfColor gridColor = PdfColor.of(225, 225, 225);
    private PdfColor labelColor = PdfColor.of(70, 70, 70);
    private float labelSize = 8f;
    private DoubleFunction<String> formatter;

    /**
     * Package-private: only chart classes in this package create axes. Users reach one through a
     * chart.
     */
    PdfAxis() {
    }

    /**
     * Sets the axis title.
     */
    public PdfAxis title(String title) {
        // Null is stored as an empty title, so the field is never null.
        this.title = title == null ? "" : title;
        return this;
    }

    /**
     * Fixes the axis range instead of the auto range computed from the data.
     *
     * @throws PdfArgumentException if the bounds are not finite or not {@code min < max}
     */
    public PdfAxis range(double min, double max) {
        // The isFinite checks are needed because NaN compares false with >=. Without them,
        // range(NaN, 1) would pass. An equal pair such as range(5, 5) is rejected.
        if (!Double.isFinite(min) || !Double.isFinite(max) || min >= max) {
            throw new PdfArgumentException("an axis range needs finite bounds with min < max, got " + min + ".." + max);
        }
        this.min = min;
        this.max = max;
        return this;
    }

    /**
     * Reverts to the automatically computed range.
     */
    public PdfAxis autoRange() {
        this.min = null;
        this.max = null;
        return this;
    }

    /**
     * Whether a value axis includes zero; on by default.
     */
    public PdfAxis includeZero(boolean includeZero) {
        this.includeZero = includeZero;
        return this;
    }

    /**
     * The suggested number of ticks, at least 2.
     */
    public PdfAxis ticks(int ticks) {
        // Clamped, not rejected: ticks(0) or ticks(-3) stores 2.
        this.ticks = Math.max(2, ticks);
        return this;
    }

    /**
     * An explicit tick step; a step that is not positive clears it.
     *
     * @throws PdfArgumentException if the step is not finite
     */
    public PdfAxis interval(double interval) {
        if (!Double.isFinite(interval)) {
            throw new PdfArgumentException("an axis interval must be finite, got " + interval);
        }
        // A step of 0 or below clears the explicit step, and the axis goes back to automatic
        // spacing. NaN or infinity has already thrown above.
        this.interval = interval > 0 ? interval : null;
        return this;
    }

    /**
     * Gridlines on/off for this axis.
     */
    public PdfAxis gridlines(boolean on) {
        this.gridlines = on;
        return this;
    }

    /**
     * The gridline width and optional dash pattern ({@code gridStyle(0.3f, 2f, 2f)}
     * for a dotted grid; no pattern = solid).
     */
    public PdfAxis gridStyle(float width, float... dashPattern) {
        // The width is floored at 0.05: gridStyle(0f) stores 0.05.
        this.gridWidth = Math.max(0.05f, width);
        // A null varargs array, as in gridStyle(1f, (float[]) null), gives a solid grid. The clone
        // keeps later edits to the caller's array out.
        this.gridPattern = dashPattern == null ? new float[0] : dashPattern.clone();
        return this;
    }

    /**
     * The axis line (spine) width.
     */
    public PdfAxis lineWidth(float points) {
        this.lineWidth = Math.max(0.05f, points);
        return this;
    }

    /**
     * Tick marks on the spine and their length; off by default.
     */
    public PdfAxis tickMarks(boolean on, float length) {
        this.tickMarks = on;
        // A negative length is stored as 0. The on/off flag is stored as given.
        this.tickLength = Math.max(0f, length);
        return this;
    }

    /**
     * The clearance between ticks and their labels.
     */
    public PdfAxis labelGap(float points) {
        this.labelGap = Math.max(0f, points);
        return this;
    }

    /**
     * The clearance between the labels and the axis title.
     */
    public PdfAxis titleGap(float points) {
        this.titleGap = Math.max(0f, points);
        return this;
    }

    /**
     * Shows or hides the axis.
     */
    public PdfAxis visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    /**
     * The axis line colour.
     */
    public PdfAxis lineColor(PdfColor color) {
        // Null restores the default spine grey instead of clearing the colour. The other colour
        // setters do the same with their own defaults.
        this.lineColor = color == null ? PdfColor.of(140, 140, 140) : color;
        return this;
    }

    /**
     * The gridline colour.
     */
    public PdfAxis gridColor(PdfColor color) {
        this.gridColor = color == null ? PdfColor.of(225, 225, 225) : color;
        return this;
    }

    /**
     * The tick-label colour.
     */
    public PdfAxis labelColor(PdfColor color) {
        this.labelColor = color == null ? PdfColor.of(70, 70, 70) : color;
        return this;
    }

    /**
     * The tick-label font size.
     */
    public PdfAxis labelSize(float points) {
        // Font sizes under 1 point are raised to 1.
        this.labelSize = Math.max(1f, points);
        return this;
    }

    /**
     * The value-label format ({@code format(v -> String.format("$%.0f", v))}).
     */
    public PdfAxis format(DoubleFunction<String> formatter) {
        // Stored as given, including null, with no copy.
        this.formatter = formatter;
        return this;
    }
}
