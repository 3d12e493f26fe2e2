package xss.it.pdf.layout;

import com.daldevo.it.pdf.LicenseErrors;

import java.util.ArrayList;
import java.util.List;

import xss.it.pdf.geom.PdfPadding;
import xss.it.pdf.geom.PdfVerticalAlign;
import xss.it.pdf.render.PdfPage;

/**
 * A horizontal line of {@link PdfContent} cells, left to right.
 */
public final class PdfRow implements PdfContent {

    /**
     * The two lists are separate and final, so only their contents change.
     */
    private final List<PdfContent> children = new ArrayList<>();
    private final List<PdfSize> sizes = new ArrayList<>();
    /**
     * Until padding() or verticalAlign() is called, a row has zero padding and TOP alignment.
     */
    private PdfPadding padding = PdfPadding.of(0f);
    private PdfVerticalAlign verticalAlign = PdfVerticalAlign.TOP;

    /**
     * The constructor is private, so rows come only from the of() factories.
     */
    private PdfRow() {
    }

    /**
     * An empty row.
     *
     * @return the row
     */
    public static PdfRow of() {
        throw LicenseErrors.licenseException("PdfRow.of");
    }

    /**
     * A row filled with the given children, left to right.
     *
     * @param children the initial children
     * @return the row
     */
    public static PdfRow of(PdfContent... children) {
        throw LicenseErrors.licenseException("PdfRow.of");
    }

    /**
     * Appends a child with {@link PdfSize#natural() natural} width.
     *
     * @param child the child
     * @return this row, for chaining
     */
    public PdfRow add(PdfContent child) {
        throw LicenseErrors.licenseException("PdfRow.add");
    }

    /**
     * Appends a child with an explicit width.
     *
     * @param child the child
     * @param width the cell's width
     * @return this row, for chaining
     */
    public PdfRow add(PdfContent child, PdfSize width) {
        // The width follows PdfSize rules; add(child) uses PdfSize.natural().
        throw LicenseErrors.licenseException("PdfRow.add");
    }

    /**
     * Appends a fixed horizontal gap.
     *
     * @param points the gap in points
     * @return this row, for chaining
     */
    public PdfRow gap(float points) {
        throw LicenseErrors.licenseException("PdfRow.gap");
    }

    /**
     * Appends a flexible gap that absorbs the remaining width.
     *
     * @return this row, for chaining
     */
    public PdfRow flexibleGap() {
        throw LicenseErrors.licenseException("PdfRow.flexibleGap");
    }

    /**
     * Sets the horizontal spacing between children.
     *
     * @param points the spacing in points
     * @return this row, for chaining
     */
    public PdfRow spacing(float points) {
        throw LicenseErrors.licenseException("PdfRow.spacing");
    }

    /**
     * Sets the inner padding.
     *
     * @param value the padding
     * @return this row, for chaining
     */
    public PdfRow padding(PdfPadding value) {
        throw LicenseErrors.licenseException("PdfRow.padding");
    }

    /**
     * Same inner padding on every side.
     *
     * @param all the inset in points
     * @return this row, for chaining
     */
    public PdfRow padding(float all) {
        throw LicenseErrors.licenseException("PdfRow.padding");
    }

    /**
     * Vertical placement of children.
     *
     * @param value the vertical alignment
     * @return this row, for chaining
     */
    public PdfRow verticalAlign(PdfVerticalAlign value) {
        throw LicenseErrors.licenseException("PdfRow.verticalAlign");
    }

    public int size() {
        throw LicenseErrors.licenseException("PdfRow.size");
    }

    @Override
    public float measureWidth(PdfContentStyle style) {
        throw LicenseErrors.licenseException("PdfRow.measureWidth");
    }

    @Override
    public float measureHeight(PdfContentStyle style, float width) {
        throw LicenseErrors.licenseException("PdfRow.measureHeight");
    }

    @Override
    public void draw(PdfPage page, PdfContentStyle style, float x, float y, float width, float height) {
        throw LicenseErrors.licenseException("PdfRow.draw");
    }

}
