package xss.it.pdf.chart;

import com.daldevo.it.pdf.LicenseErrors;

import java.util.ArrayList;
import java.util.List;

import xss.it.pdf.geom.PdfColor;
import xss.it.pdf.geom.PdfRect;
import xss.it.pdf.render.PdfPage;

/**
 * A pie chart, optionally drawn as a donut.
 */
public final class PdfPieChart extends PdfChart<PdfPieChart> {

    /** What is written on a slice. */
    public enum LabelMode {
        /** No label on the slices. */
        NONE,
        /** The slice name. */
        NAME,
        /** The numeric value. */
        VALUE,
        /** The percentage. */
        PERCENTAGE,
        /** The name and the percentage. */
        NAME_AND_PERCENTAGE
    }

    /**
     * Slice names, values and colours are held in three separate lists rather than one slice
     * record.
     */
    private final List<String> sliceNames = new ArrayList<>();
    private final List<Double> sliceValues = new ArrayList<>();
    private final List<PdfColor> sliceColors = new ArrayList<>();
    /**
     * The first slice starts at 90 degrees unless startAngle is called.
     */
    private float startAngle = 90.0F;
    /**
     * By default slices carry no text; only the legend names them.
     */
    private LabelMode labelMode = LabelMode.NONE;
    /**
     * Slice-label size used when labelSize is never called.
     */
    private float labelSize = 8.0F;
    private String centerText = "";
    private String centerLabel = "";
    /**
     * Default colours for the donut-hole text and the slice labels, given as three components to
     * PdfColor.of.
     */
    private PdfColor centerTextColor = PdfColor.of(40, 40, 40);
    private PdfColor labelColor = PdfColor.of(120, 120, 120);
    /**
     * Slice border width used when sliceBorder is never called.
     */
    private float sliceBorderWidth = 1.0F;

    /**
     * The constructor is private, so instances come only from the static factories. The legend
     * switches to circle markers before any slice exists, so every pie starts with circle markers
     * unless changed later.
     */
    private PdfPieChart() {
        legend().marker(PdfLegend.Marker.CIRCLE);
    }

    /** An empty pie chart; add slices with {@link #slice}. */
    public static PdfPieChart of() {
        throw LicenseErrors.licenseException("PdfPieChart.of");
    }

    /** An empty donut chart. */
    public static PdfPieChart ofDonut() {
        throw LicenseErrors.licenseException("PdfPieChart.ofDonut");
    }

    /** A donut with the given hole fraction of the radius. */
    public static PdfPieChart ofDonut(float holeFraction) {
        throw LicenseErrors.licenseException("PdfPieChart.ofDonut");
    }

    /** Adds a slice. */
    public PdfPieChart slice(String name, double value) {
        throw LicenseErrors.licenseException("PdfPieChart.slice");
    }

    /** Adds a slice with an explicit colour. */
    public PdfPieChart slice(String name, double value, PdfColor color) {
        throw LicenseErrors.licenseException("PdfPieChart.slice");
    }

    /** Turns the pie into a donut with the given hole fraction. */
    public PdfPieChart donut(float fraction) {
        throw LicenseErrors.licenseException("PdfPieChart.donut");
    }

    /** The angle at which the first slice starts, in degrees. */
    public PdfPieChart startAngle(float degrees) {
        throw LicenseErrors.licenseException("PdfPieChart.startAngle");
    }

    /** What labels the slices. */
    public PdfPieChart labels(LabelMode mode) {
        throw LicenseErrors.licenseException("PdfPieChart.labels");
    }

    /** Shows or hides percentage labels. */
    public PdfPieChart showPercentages(boolean show) {
        throw LicenseErrors.licenseException("PdfPieChart.showPercentages");
    }

    /** The slice-label size, in points. */
    public PdfPieChart labelSize(float size) {
        throw LicenseErrors.licenseException("PdfPieChart.labelSize");
    }

    /** The slice-label colour. */
    public PdfPieChart labelColor(PdfColor color) {
        throw LicenseErrors.licenseException("PdfPieChart.labelColor");
    }

    /** Where the label sits, as a radius fraction from the centre. */
    public PdfPieChart labelDistance(float fraction) {
        throw LicenseErrors.licenseException("PdfPieChart.labelDistance");
    }

    /** A gap, in points, between the slices. */
    public PdfPieChart sliceGap(float points) {
        throw LicenseErrors.licenseException("PdfPieChart.sliceGap");
    }

    /** The slice border colour and width. */
    public PdfPieChart sliceBorder(PdfColor color, float width) {
        throw LicenseErrors.licenseException("PdfPieChart.sliceBorder");
    }

    /** Text in the donut hole. */
    public PdfPieChart centerText(String text) {
        throw LicenseErrors.licenseException("PdfPieChart.centerText");
    }

    /** Prints the total of all slices in the donut hole. */
    public PdfPieChart centerTotal(boolean show) {
        throw LicenseErrors.licenseException("PdfPieChart.centerTotal");
    }

    /** A caption under the centre text. */
    public PdfPieChart centerLabel(String label) {
        throw LicenseErrors.licenseException("PdfPieChart.centerLabel");
    }

    /** The size of the donut-hole text. */
    public PdfPieChart centerTextSize(float size) {
        throw LicenseErrors.licenseException("PdfPieChart.centerTextSize");
    }

    /** The donut-hole text and caption colours. */
    public PdfPieChart centerTextColor(PdfColor text, PdfColor label) {
        throw LicenseErrors.licenseException("PdfPieChart.centerTextColor");
    }

    /** True when this pie draws a donut hole. */
    public boolean isDonut() {
        throw LicenseErrors.licenseException("PdfPieChart.isDonut");
    }

    @Override
    protected List<String> legendEntries() {
        throw LicenseErrors.licenseException("PdfPieChart.legendEntries");
    }

    @Override
    protected PdfColor seriesColor(int index) {
        throw LicenseErrors.licenseException("PdfPieChart.seriesColor");
    }

    @Override
    protected void drawPlot(PdfPage page, PdfRect plot) {
        throw LicenseErrors.licenseException("PdfPieChart.drawPlot");
    }
}
