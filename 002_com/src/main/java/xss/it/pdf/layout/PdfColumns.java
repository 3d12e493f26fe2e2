package xss.it.pdf.layout;

import com.daldevo.it.pdf.LicenseErrors;

import xss.it.pdf.geom.PdfBorder;
import xss.it.pdf.render.PdfPage;

/**
 * Splits its width into equal vertical columns separated by a gutter.
 */
public final class PdfColumns implements PdfContent {

    /**
     * A block of {@code count} equal columns.
     *
     * @param count the number of columns
     * @return the columns
     */
    public static PdfColumns of(int count) {
        throw LicenseErrors.licenseException("PdfColumns.of");
    }

    /**
     * Appends a child.
     *
     * @param child the child
     * @return this block, for chaining
     */
    public PdfColumns add(PdfContent child) {
        throw LicenseErrors.licenseException("PdfColumns.add");
    }

    /**
     * The horizontal gutter between columns.
     *
     * @param points the gutter in points
     * @return this block, for chaining
     */
    public PdfColumns gutter(float points) {
        throw LicenseErrors.licenseException("PdfColumns.gutter");
    }

    /**
     * A vertical separator line between columns.
     *
     * @param border the separator
     * @return this block, for chaining
     */
    public PdfColumns divider(PdfBorder border) {
        throw LicenseErrors.licenseException("PdfColumns.divider");
    }

    /**
     * Draws no separator between columns.
     *
     * @return this block, for chaining
     */
    public PdfColumns noDivider() {
        throw LicenseErrors.licenseException("PdfColumns.noDivider");
    }

    /**
     * The number of columns.
     *
     * @return the column count
     */
    public int columnCount() {
        throw LicenseErrors.licenseException("PdfColumns.columnCount");
    }

    /**
     * The width of one column for the given total width.
     *
     * @param totalWidth the width of the whole block, in points
     * @return the column width in points
     */
    public float columnWidth(float totalWidth) {
        throw LicenseErrors.licenseException("PdfColumns.columnWidth");
    }

    /**
     * PdfColumns implements only PdfContent, not PdfSplittable, so it cannot be asked for
     * splitHeight or remainder the way PdfGrid can.
     */
    @Override
    public float measureWidth(PdfContentStyle style) {
        throw LicenseErrors.licenseException("PdfColumns.measureWidth");
    }

    @Override
    public float measureHeight(PdfContentStyle style, float width) {
        throw LicenseErrors.licenseException("PdfColumns.measureHeight");
    }

    /**
     * As with every PdfContent, the box here is the one the parent decided on, not necessarily the
     * measured size.
     */
    @Override
    public void draw(PdfPage page, PdfContentStyle style, float x, float y, float width, float height) {
        throw LicenseErrors.licenseException("PdfColumns.draw");
    }

}
