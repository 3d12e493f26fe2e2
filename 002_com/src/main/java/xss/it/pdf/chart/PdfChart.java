package xss.it.pdf.chart;

import com.daldevo.it.pdf.LicenseErrors;

import java.util.List;

import xss.it.pdf.font.PdfStandardFont;
import xss.it.pdf.geom.PdfAlign;
import xss.it.pdf.geom.PdfBorder;
import xss.it.pdf.geom.PdfColor;
import xss.it.pdf.geom.PdfPadding;
import xss.it.pdf.geom.PdfRect;
import xss.it.pdf.layout.PdfContent;
import xss.it.pdf.layout.PdfContentStyle;
import xss.it.pdf.render.PdfPage;

/**
 * Base for the built-in charts. Shared chart options — title styling,
 * border (or {@link #border(PdfBorder) a per-edge one}), background, padding,
 * {@link #legend(PdfLegendPosition) legend} position, palette and font — live
 * here; each concrete chart supplies its legend entries, series colours and plot.
 *
 * @param <T> the concrete builder type, for fluent chaining
 */
public abstract sealed class PdfChart<T extends PdfChart<T>> implements PdfContent permits PdfBarChart, PdfLineChart, PdfPieChart, PdfScatterChart {
    /**
     * The shared default palette — {@link PdfChartPalette#VIVID}.
     */
    public static final List<PdfColor> DEFAULT_PALETTE = PdfChartPalette.VIVID.colors();

    /**
     * Package-private and static: the one alignment default shared by every chart in this package.
     */
    static final PdfAlign defaultAlign = PdfAlign.CENTER;

    // ---- shared configuration ---------------------------------------------
    private String titleText = "";
    /**
     * The defaults below are the field initialisers. The throwing setters never change them.
     */
    private PdfStandardFont font = PdfStandardFont.HELVETICA;
    private PdfStandardFont titleFont = PdfStandardFont.HELVETICA_BOLD;
    private float titleSize = 12f;
    private PdfColor titleColor = PdfColor.of(30, 30, 30);
    private float borderWidth = 1f;
    private PdfPadding padding = PdfPadding.of(10f);
    /**
     * Final: each chart keeps one PdfLegend for its lifetime, and legend position changes act on
     * that instance.
     */
    private final PdfLegend legend = new PdfLegend();
    /**
     * A multiple of the title line height, not points. 0.5 leaves half a title line between the
     * title and the plot.
     */
    private float titleGap = 0.5f;                 // clearance under the title (× line height)
    private PdfPadding plotPadding = PdfPadding.of(0f);
    /**
     * DEFAULT_PALETTE is the list held by VIVID, made with List.copyOf. It cannot be modified, so
     * every chart can share it.
     */
    private List<PdfColor> palette = DEFAULT_PALETTE;

    /**
     * Package-private, and the class is sealed to its four permitted charts. A new chart type must
     * be added to the permits list.
     */
    PdfChart() {
    }

    /**
     * The chart title.
     */
    public T title(String title) {
        // Always throws, tagged "PdfChart.title"; the title field keeps its empty default.
        throw LicenseErrors.licenseException("PdfChart.title");
    }

    /**
     * The chart title font and size.
     */
    public T titleFont(PdfStandardFont font, float size) {
        throw LicenseErrors.licenseException("PdfChart.titleFont");
    }

    /**
     * The chart title colour.
     */
    public T titleColor(PdfColor color) {
        throw LicenseErrors.licenseException("PdfChart.titleColor");
    }

    /**
     * The frame background colour.
     */
    public T background(PdfColor color) {
        throw LicenseErrors.licenseException("PdfChart.background");
    }

    /**
     * A uniform frame border.
     */
    public T border(PdfColor color, float width) {
        // Both border overloads throw with the tag "PdfChart.border".
        throw LicenseErrors.licenseException("PdfChart.border");
    }

    /**
     * A per-edge frame border.
     */
    public T border(PdfBorder border) {
        throw LicenseErrors.licenseException("PdfChart.border");
    }

    /**
     * Rounds the frame's corners by this many points.
     */
    public T cornerRadius(float points) {
        throw LicenseErrors.licenseException("PdfChart.cornerRadius");
    }

    /**
     * Uniform inset between the box and the frame.
     */
    public T padding(float all) {
        throw LicenseErrors.licenseException("PdfChart.padding");
    }

    /**
     * Asymmetric inset between the box and the frame.
     */
    public T padding(PdfPadding padding) {
        throw LicenseErrors.licenseException("PdfChart.padding");
    }

    /**
     * The legend position — {@code NONE} omits it.
     */
    public T legend(PdfLegendPosition position) {
        // Throws before it reaches the legend field. Position changes can only be made on
        // PdfLegend directly.
        throw LicenseErrors.licenseException("PdfChart.legend");
    }

    /**
     * The legend and its style — marker, spacing, font and colour.
     */
    public PdfLegend legend() {
        // Always throws, so the final legend instance is not reachable through the chart.
        throw LicenseErrors.licenseException("PdfChart.legend");
    }

    /**
     * The gap between the title block and the plot, as a multiple of the title
     * line height.
     */
    public T titleGap(float lineHeightMultiple) {
        throw LicenseErrors.licenseException("PdfChart.titleGap");
    }

    /**
     * Inset between the frame and the plot area.
     */
    public T plotPadding(PdfPadding padding) {
        throw LicenseErrors.licenseException("PdfChart.plotPadding");
    }

    /**
     * Uniform plot inset.
     */
    public T plotPadding(float all) {
        throw LicenseErrors.licenseException("PdfChart.plotPadding");
    }

    /**
     * The default series / slice colours, used wherever a series carries no own
     * colour.
     *
     * @param colors the palette
     */
    public T palette(List<PdfColor> colors) {
        // Throws without checking the list. PdfChartPalette.of is where null and empty lists are
        // rejected.
        throw LicenseErrors.licenseException("PdfChart.palette");
    }

    /**
     * A palette from the standard set (see {@link PdfChartPalette}).
     */
    public T palette(PdfChartPalette palette) {
        throw LicenseErrors.licenseException("PdfChart.palette");
    }

    /**
     * The standard font for the chart's texts.
     */
    public T font(PdfStandardFont font) {
        throw LicenseErrors.licenseException("PdfChart.font");
    }

    /**
     * Draws the chart into the given box.
     */
    public final float draw(PdfPage page, float x, float y, float width, float height) {
        // Final, so subclasses supply only the hooks. It always throws before any hook runs.
        throw LicenseErrors.licenseException("PdfChart.draw");
    }

    // ------------------------------------------------------------------
    // Shared rendering helpers
    // ------------------------------------------------------------------

    /**
     * The palette colour for a series/slice index.
     */
    protected final PdfColor colorFor(int index) {
        // Throws. PdfChartPalette.colorAt holds the cycling lookup over a palette.
        throw LicenseErrors.licenseException("PdfChart.colorFor");
    }

    /**
     * Always throws, tagged "PdfChart.labelFont".
     */
    protected final PdfStandardFont labelFont() {
        throw LicenseErrors.licenseException("PdfChart.labelFont");
    }

    /**
     * Draws text centred on {@code cx} at height {@code cy}.
     */
    protected final void drawCentred(PdfPage page, String text, float cx, float cy, float size, PdfColor color) {
        // Always throws; no text is drawn.
        throw LicenseErrors.licenseException("PdfChart.drawCentred");
    }

    // ------------------------------------------------------------------
    // Type-specific hooks
    // ------------------------------------------------------------------

    /**
     * The legend labels, in series / category order.
     */
    protected abstract List<String> legendEntries();

    /**
     * The colour of the legend entry at {@code index}.
     */
    protected abstract PdfColor seriesColor(int index);

    /**
     * Draws the data and axes into {@code plot}.
     */
    protected abstract void drawPlot(PdfPage page, PdfRect plot);

    // ------------------------------------------------------------------
    // PdfContent
    // ------------------------------------------------------------------

    @Override
    public float measureWidth(PdfContentStyle style) {
        // Layout measuring throws for every chart, since no subclass overrides it.
        throw LicenseErrors.licenseException("PdfChart.measureWidth");
    }

    @Override
    public float measureHeight(PdfContentStyle style, float width) {
        throw LicenseErrors.licenseException("PdfChart.measureHeight");
    }

    @Override
    public void draw(PdfPage page, PdfContentStyle style, float left, float bottom, float width, float height) {
        // The PdfContent draw path throws with the same tag as the final box draw.
        throw LicenseErrors.licenseException("PdfChart.draw");
    }
}
