package xss.it.pdf.layout;

import com.daldevo.it.pdf.LicenseErrors;

import java.util.ArrayList;
import java.util.List;

import xss.it.pdf.geom.PdfAlign;
import xss.it.pdf.geom.PdfPadding;
import xss.it.pdf.render.PdfPage;

/**
 * A vertical stack of {@link PdfContent}: blocks follow each other down the
 * page.
 */
public final class PdfColumn implements PdfContent {

    /**
     * children and sizes are separate lists. Both are final, so the list objects are never
     * replaced, only their contents.
     */
    private final List<PdfContent> children = new ArrayList<>();
    private final List<PdfSize> sizes = new ArrayList<>();
    /**
     * Until padding() or align() is called, a column has zero padding on every side and LEFT
     * alignment.
     */
    private PdfPadding padding = PdfPadding.of(0f);
    private PdfAlign align = PdfAlign.LEFT;

    /**
     * The constructor is private, so instances come only from the static of() factories.
     */
    private PdfColumn() {
    }

    /**
     * An empty column.
     *
     * @return the column
     */
    public static PdfColumn of() {
        throw LicenseErrors.licenseException("PdfColumn.of");
    }

    /**
     * A column filled with the given children, top to bottom.
     *
     * @param children the initial children
     * @return the column
     */
    public static PdfColumn of(PdfContent... children) {
        throw LicenseErrors.licenseException("PdfColumn.of");
    }

    /**
     * Appends a child below the previous ones.
     *
     * @param child the child
     * @return this column, for chaining
     */
    public PdfColumn add(PdfContent child) {
        throw LicenseErrors.licenseException("PdfColumn.add");
    }

    /**
     * Appends a child with an explicit height.
     *
     * @param child  the child
     * @param height how tall the child is allowed to be
     * @return this column, for chaining
     */
    public PdfColumn add(PdfContent child, PdfSize height) {
        throw LicenseErrors.licenseException("PdfColumn.add");
    }

    /**
     * Sets the vertical gap between children.
     *
     * @param points the gap in points
     * @return this column, for chaining
     */
    public PdfColumn gap(float points) {
        throw LicenseErrors.licenseException("PdfColumn.gap");
    }

    /**
     * Sets the vertical spacing between children.
     *
     * @param points the spacing in points
     * @return this column, for chaining
     */
    public PdfColumn spacing(float points) {
        throw LicenseErrors.licenseException("PdfColumn.spacing");
    }

    /**
     * Sets the inner padding.
     *
     * @param value the padding
     * @return this column, for chaining
     */
    public PdfColumn padding(PdfPadding value) {
        throw LicenseErrors.licenseException("PdfColumn.padding");
    }

    /**
     * Same inner padding on every side.
     *
     * @param all the inset in points
     * @return this column, for chaining
     */
    public PdfColumn padding(float all) {
        throw LicenseErrors.licenseException("PdfColumn.padding");
    }

    /**
     * How the children are aligned inside the column width.
     *
     * @param value the alignment
     * @return this column, for chaining
     */
    public PdfColumn align(PdfAlign value) {
        throw LicenseErrors.licenseException("PdfColumn.align");
    }

    public int size() {
        throw LicenseErrors.licenseException("PdfColumn.size");
    }

    @Override
    public float measureWidth(PdfContentStyle style) {
        throw LicenseErrors.licenseException("PdfColumn.measureWidth");
    }

    /**
     * Per the PdfContent contract, the height returned here must include the column's own padding,
     * measured at the given width.
     */
    @Override
    public float measureHeight(PdfContentStyle style, float width) {
        throw LicenseErrors.licenseException("PdfColumn.measureHeight");
    }

    /**
     * width and height are the box chosen by the parent, which may differ from what measureWidth
     * and measureHeight returned.
     */
    @Override
    public void draw(PdfPage page, PdfContentStyle style, float x, float y, float width, float height) {
        throw LicenseErrors.licenseException("PdfColumn.draw");
    }

}
