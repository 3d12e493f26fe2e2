package xss.it.pdf.chart;

import com.daldevo.it.pdf.LicenseErrors;

import java.util.List;

import xss.it.pdf.geom.PdfColor;
import xss.it.pdf.geom.PdfRect;
import xss.it.pdf.render.PdfPage;

/**
 * A bar chart — vertical columns or horizontal bars, grouped or
 * {@link #stacked stacked} series, keyed by text categories.
 *
 * <pre>{@code
 * PdfBarChart.of("Q1", "Q2", "Q3", "Q4")
 *         .series(PdfChartSeries.of("Retail", 120, 180, 150, 210))
 *         .series(PdfChartSeries.of("Online", 40, 95, 130, 160))
 *         .legend(PdfLegendPosition.BOTTOM)
 *         .title("Quarterly revenue");
 * }</pre>
 */
public final class PdfBarChart extends PdfChart<PdfBarChart> {

    /**
     * Creates a bar chart over the given categories.
     */
    public static PdfBarChart of(String... categories) {
        // Both of overloads always throw, tagged "PdfBarChart.of", so the message does not tell
        // the varargs form from the list form.
        throw LicenseErrors.licenseException("PdfBarChart.of");
    }

    /**
     * Creates a bar chart over the given categories.
     */
    public static PdfBarChart of(List<String> categories) {
        throw LicenseErrors.licenseException("PdfBarChart.of");
    }

    /**
     * Adds a series; each value lines up with a category.
     */
    public PdfBarChart series(PdfChartSeries series) {
        // Always throws; the series is not added and no chart is returned for chaining.
        throw LicenseErrors.licenseException("PdfBarChart.series");
    }

    /**
     * Stacks the series atop one another per category instead of grouping them
     * side by side.
     */
    public PdfBarChart stacked(boolean stacked) {
        throw LicenseErrors.licenseException("PdfBarChart.stacked");
    }

    /**
     * Draws horizontal bars instead of vertical columns.
     */
    public PdfBarChart horizontal(boolean horizontal) {
        throw LicenseErrors.licenseException("PdfBarChart.horizontal");
    }

    /**
     * The gap between adjacent bars within a group, as a fraction.
     */
    public PdfBarChart barGap(float fraction) {
        // The fraction is not range-checked before the throw.
        throw LicenseErrors.licenseException("PdfBarChart.barGap");
    }

    /**
     * The gap between adjacent category groups, as a fraction.
     */
    public PdfBarChart groupGap(float fraction) {
        throw LicenseErrors.licenseException("PdfBarChart.groupGap");
    }

    /**
     * Rounds the bar corners by this many points.
     */
    public PdfBarChart barCornerRadius(float points) {
        throw LicenseErrors.licenseException("PdfBarChart.barCornerRadius");
    }

    /**
     * Prints the value label at each bar.
     */
    public PdfBarChart showValues(boolean show) {
        throw LicenseErrors.licenseException("PdfBarChart.showValues");
    }

    /**
     * The value-label font size.
     */
    public PdfBarChart valueLabelSize(float points) {
        throw LicenseErrors.licenseException("PdfBarChart.valueLabelSize");
    }

    /**
     * The value axis.
     */
    public PdfAxis valueAxis() {
        // No axis is returned because the call throws. The PdfAxis setters cannot be reached
        // through a bar chart.
        throw LicenseErrors.licenseException("PdfBarChart.valueAxis");
    }

    /**
     * The category axis.
     */
    public PdfAxis categoryAxis() {
        throw LicenseErrors.licenseException("PdfBarChart.categoryAxis");
    }

    /**
     * The hook overrides throw as well, so the base draw has nothing to call into.
     */
    @Override
    protected List<String> legendEntries() {
        throw LicenseErrors.licenseException("PdfBarChart.legendEntries");
    }

    @Override
    protected PdfColor seriesColor(int index) {
        throw LicenseErrors.licenseException("PdfBarChart.seriesColor");
    }

    @Override
    protected void drawPlot(PdfPage page, PdfRect plot) {
        // Always throws; nothing is painted into the plot rectangle.
        throw LicenseErrors.licenseException("PdfBarChart.drawPlot");
    }
}
