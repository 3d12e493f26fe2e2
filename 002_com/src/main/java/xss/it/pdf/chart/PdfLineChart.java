package xss.it.pdf.chart;

import com.daldevo.it.pdf.LicenseErrors;

import java.util.List;

import xss.it.pdf.geom.PdfColor;
import xss.it.pdf.geom.PdfRect;
import xss.it.pdf.render.PdfPage;

/**
 * A line chart over category positions, with one or more series.
 */
public final class PdfLineChart extends PdfChart<PdfLineChart> {

    /** A line chart over the given category labels. */
    public static PdfLineChart of(String... categories) {
        // The factories and every setter below throw the exception built by
        // LicenseErrors.licenseException, tagged with the method name, so none of them returns a
        // chart.
        throw LicenseErrors.licenseException("PdfLineChart.of");
    }

    /** A line chart over the given category labels. */
    public static PdfLineChart of(List<String> categories) {
        throw LicenseErrors.licenseException("PdfLineChart.of");
    }

    /** Adds a series. */
    public PdfLineChart series(PdfChartSeries series) {
        throw LicenseErrors.licenseException("PdfLineChart.series");
    }

    /** The stroke width of the lines, in points. */
    public PdfLineChart lineWidth(float width) {
        throw LicenseErrors.licenseException("PdfLineChart.lineWidth");
    }

    /** Draws a marker at every point or a plain polyline. */
    public PdfLineChart markers(boolean markers) {
        throw LicenseErrors.licenseException("PdfLineChart.markers");
    }

    /** The marker size, in points. */
    public PdfLineChart markerSize(float size) {
        throw LicenseErrors.licenseException("PdfLineChart.markerSize");
    }

    /** Fills the area under each line. */
    public PdfLineChart area(boolean area) {
        throw LicenseErrors.licenseException("PdfLineChart.area");
    }

    /** The opacity of the area fills. */
    public PdfLineChart areaOpacity(float amount) {
        throw LicenseErrors.licenseException("PdfLineChart.areaOpacity");
    }

    /** Prints every point's value next to it. */
    public PdfLineChart showValues(boolean show) {
        throw LicenseErrors.licenseException("PdfLineChart.showValues");
    }

    /** The point value label size, in points. */
    public PdfLineChart valueLabelSize(float size) {
        throw LicenseErrors.licenseException("PdfLineChart.valueLabelSize");
    }

    /** The value axis. */
    public PdfAxis valueAxis() {
        throw LicenseErrors.licenseException("PdfLineChart.valueAxis");
    }

    /** The category axis. */
    public PdfAxis categoryAxis() {
        throw LicenseErrors.licenseException("PdfLineChart.categoryAxis");
    }

    /**
     * The three overrides are what PdfChart calls for its legend, series colours and plot area;
     * here they throw the same tagged exception.
     */
    @Override
    protected List<String> legendEntries() {
        throw LicenseErrors.licenseException("PdfLineChart.legendEntries");
    }

    @Override
    protected PdfColor seriesColor(int index) {
        throw LicenseErrors.licenseException("PdfLineChart.seriesColor");
    }

    @Override
    protected void drawPlot(PdfPage page, PdfRect region) {
        throw LicenseErrors.licenseException("PdfLineChart.drawPlot");
    }
}
