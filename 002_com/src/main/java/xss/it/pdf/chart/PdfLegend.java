package xss.it.pdf.chart;

import xss.it.pdf.font.PdfStandardFont;
import xss.it.pdf.geom.PdfColor;
import xss.it.pdf.geom.PdfPadding;

/**
 * The chart legend — its position, swatch shape and spacing, label style, and
 * padding. Reached via {@code PdfChart.legend()}.
 */
public final class PdfLegend {
    /**
     * The legend swatch shape.
     */
    public enum Marker {SQUARE, CIRCLE, LINE, ROUNDED}

    private PdfLegendPosition position = PdfLegendPosition.BOTTOM;  // NONE hides the legend
    private Marker marker = Marker.SQUARE;                          // swatch shape
    private float markerSize = 7.2f;                                // swatch size
    private float markerGap = 4f;                                   // swatch↔label gap
    private float itemGap = 8f;                                     // gap between entries
    private float rowGap = 3f;                                      // gap between rows
    private PdfPadding padding = PdfPadding.of(0f);
    private PdfStandardFont font;                                    // null = default
    private float fontSize = 8f;                                    // label font size
    private PdfColor color = PdfColor.of(60, 60, 60);                                // label colour

    PdfLegend() {
    }

    public PdfLegend position(PdfLegendPosition position) {
        // Null means the default BOTTOM, not hidden. Hiding takes NONE or visible(false).
        this.position = position == null ? PdfLegendPosition.BOTTOM : position;
        return this;
    }

    public PdfLegend marker(Marker marker) {
        this.marker = marker == null ? Marker.SQUARE : marker;
        return this;
    }

    public PdfLegend markerSize(float points) {
        // The gap and size setters clamp negatives to 0. A 0 marker size is allowed.
        this.markerSize = Math.max(0f, points);
        return this;
    }

    public PdfLegend markerGap(float points) {
        this.markerGap = Math.max(0f, points);
        return this;
    }

    public PdfLegend itemGap(float points) {
        this.itemGap = Math.max(0f, points);
        return this;
    }

    public PdfLegend rowGap(float points) {
        this.rowGap = Math.max(0f, points);
        return this;
    }

    public PdfLegend padding(PdfPadding padding) {
        this.padding = padding == null ? PdfPadding.of(0f) : padding;
        return this;
    }

    public PdfLegend padding(float all) {
        // Same as padding(PdfPadding.of(all)), so the null handling above applies.
        return padding(PdfPadding.of(all));
    }

    public PdfLegend font(PdfStandardFont font) {
        // Null is stored and means the chart's default font.
        this.font = font;
        return this;
    }

    public PdfLegend fontSize(float points) {
        this.fontSize = Math.max(1f, points);
        return this;
    }

    public PdfLegend color(PdfColor color) {
        this.color = color == null ? PdfColor.of(60, 60, 60) : color;
        return this;
    }

    /**
     * Shows / hides the legend: hiding sets {@code PdfLegendPosition#NONE},
     * showing a hidden legend puts it at the bottom.
     */
    public PdfLegend visible(boolean visible) {
        // visible(true) keeps any position other than NONE: a LEFT legend stays LEFT. Only a
        // hidden legend moves to BOTTOM.
        if (!visible) {
            this.position = PdfLegendPosition.NONE;
        } else if (this.position == PdfLegendPosition.NONE) {
            this.position = PdfLegendPosition.BOTTOM;
        }
        return this;
    }

}
