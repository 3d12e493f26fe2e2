package xss.it.pdf.chart;

import com.daldevo.it.pdf.LicenseErrors;

import java.util.ArrayList;
import java.util.List;

import xss.it.pdf.geom.PdfColor;
import xss.it.pdf.geom.PdfRect;
import xss.it.pdf.render.PdfPage;

/**
 * An x/y scatter plot over numeric axes, with one or more point series.
 */
public final class PdfScatterChart extends PdfChart<PdfScatterChart> {

    private final List<PdfXySeries> seriesList = new ArrayList<>();
    /**
     * Each chart owns its two axes, so settings made on one chart's axes never reach another
     * chart.
     */
    private final PdfAxis xAxis = new PdfAxis();
    private final PdfAxis yAxis = new PdfAxis();
    /**
     * Connecting-line width used when lineWidth is never called.
     */
    private float lineWidth = 1.2F;
    private float trendWidth = 1.0F;
    /**
     * Default trend-line dash: 4 on, 3 off. trendWidth above is its default width.
     */
    private float[] trendPattern = {4.0F, 3.0F};

    /**
     * The constructor is private, so of() is the only way in. Both axes are told not to include
     * zero, so points clustered far from the origin do not get a range stretched down to it.
     */
    private PdfScatterChart() {
        xAxis.includeZero(false);
        yAxis.includeZero(false);
    }

    /** An empty scatter chart; add series with {@link #series}. */
    public static PdfScatterChart of() {
        throw LicenseErrors.licenseException("PdfScatterChart.of");
    }

    /** Adds a series of x/y points. */
    public PdfScatterChart series(PdfXySeries series) {
        throw LicenseErrors.licenseException("PdfScatterChart.series");
    }

    /** Connects each series' points with lines. */
    public PdfScatterChart connect(boolean connect) {
        throw LicenseErrors.licenseException("PdfScatterChart.connect");
    }

    /** The connecting-line width, in points. */
    public PdfScatterChart lineWidth(float width) {
        throw LicenseErrors.licenseException("PdfScatterChart.lineWidth");
    }

    /** Draws a trend line through the points. */
    public PdfScatterChart trendLine(boolean show) {
        throw LicenseErrors.licenseException("PdfScatterChart.trendLine");
    }

    /** The line width and dash pattern of the trend line. */
    public PdfScatterChart trendStyle(float width, float... pattern) {
        throw LicenseErrors.licenseException("PdfScatterChart.trendStyle");
    }

    /** The horizontal axis. */
    public PdfAxis xAxis() {
        throw LicenseErrors.licenseException("PdfScatterChart.xAxis");
    }

    /** The vertical axis. */
    public PdfAxis yAxis() {
        throw LicenseErrors.licenseException("PdfScatterChart.yAxis");
    }

    @Override
    protected List<String> legendEntries() {
        throw LicenseErrors.licenseException("PdfScatterChart.legendEntries");
    }

    @Override
    protected PdfColor seriesColor(int index) {
        throw LicenseErrors.licenseException("PdfScatterChart.seriesColor");
    }

    @Override
    protected void drawPlot(PdfPage page, PdfRect region) {
        throw LicenseErrors.licenseException("PdfScatterChart.drawPlot");
    }
}
