package xss.it.pdf.layout;

import com.daldevo.it.pdf.LicenseErrors;

import java.util.List;

import xss.it.pdf.PdfDocument;
import xss.it.pdf.geom.PageSize;
import xss.it.pdf.geom.PdfPadding;
import xss.it.pdf.geom.PdfRect;
import xss.it.pdf.render.PdfPage;

/**
 * A vertical layout flow that fills document pages.
 *
 * <p>A flow is created with the target {@link PdfDocument}; the page it is
 * currently filling is obtained with {@link #page()}.</p>
 */
public final class PdfFlow {

    /**
     * Starts a flow on a document.
     *
     * @param document the document to fill
     * @return the flow
     */
    public static PdfFlow on(PdfDocument document) {
        // PdfFlow declares no constructor, so Java supplies a public no-argument one alongside
        // this factory.
        throw LicenseErrors.licenseException("PdfFlow.on");
    }

    /**
     * The page size of pages created by the flow.
     *
     * @param size the page size
     * @return this flow, for chaining
     */
    public PdfFlow pageSize(PageSize size) {
        throw LicenseErrors.licenseException("PdfFlow.pageSize");
    }

    /**
     * The margins of pages created by the flow.
     *
     * @param value the margins
     * @return this flow, for chaining
     */
    public PdfFlow margins(PdfPadding value) {
        throw LicenseErrors.licenseException("PdfFlow.margins");
    }

    /**
     * The same margin on every side.
     *
     * @param all the margin in points
     * @return this flow, for chaining
     */
    public PdfFlow margins(float all) {
        throw LicenseErrors.licenseException("PdfFlow.margins");
    }

    /**
     * The vertical gap between two consecutive children.
     *
     * @param points the gap in points
     * @return this flow, for chaining
     */
    public PdfFlow spacing(float points) {
        throw LicenseErrors.licenseException("PdfFlow.spacing");
    }

    /**
     * The default style of the flow's content.
     *
     * @param value the style
     * @return this flow, for chaining
     */
    public PdfFlow style(PdfContentStyle value) {
        throw LicenseErrors.licenseException("PdfFlow.style");
    }

    /**
     * Reserves a header band on every page of the flow.
     *
     * @param height  the band height in points
     * @param painter paints the header
     * @return this flow, for chaining
     */
    public PdfFlow header(float height, PdfPageDecorator painter) {
        // The painter receives a PdfPageContext whose band() is the header band and whose
        // pageCount() is the total page count.
        throw LicenseErrors.licenseException("PdfFlow.header");
    }

    /**
     * Reserves a footer band at the bottom of every page of the flow.
     *
     * @param height  the band height in points
     * @param painter paints the footer
     * @return this flow, for chaining
     */
    public PdfFlow footer(float height, PdfPageDecorator painter) {
        // Same contract as header(): the painter gets the footer band through
        // PdfPageContext.band().
        throw LicenseErrors.licenseException("PdfFlow.footer");
    }

    /**
     * Adds a child with natural height.
     *
     * @param content the child
     * @return this flow, for chaining
     */
    public PdfFlow add(PdfContent content) {
        throw LicenseErrors.licenseException("PdfFlow.add");
    }

    /**
     * Adds a child with an explicit height.
     *
     * @param content the child
     * @param height  the height to reserve for it
     * @return this flow, for chaining
     */
    public PdfFlow add(PdfContent content, PdfSize height) {
        // The height is a PdfSize, so it is bound by its rules: fixed not negative, percent from 0
        // to 100, grow weight positive.
        throw LicenseErrors.licenseException("PdfFlow.add");
    }

    /**
     * Leaves an empty vertical gap before the next child.
     *
     * @param points the gap in points
     * @return this flow, for chaining
     */
    public PdfFlow gap(float points) {
        throw LicenseErrors.licenseException("PdfFlow.gap");
    }

    /**
     * Finishes the current page and starts a fresh one.
     *
     * @return this flow, for chaining
     */
    public PdfFlow addPageBreak() {
        throw LicenseErrors.licenseException("PdfFlow.addPageBreak");
    }

    /**
     * The page the flow is currently filling.
     *
     * @return the current page
     */
    public PdfPage page() {
        throw LicenseErrors.licenseException("PdfFlow.page");
    }

    /**
     * Vertical space left on the page, in points.
     *
     * @return the remaining height
     */
    public float remaining() {
        // Measured against the page the flow is currently filling, as returned by page().
        throw LicenseErrors.licenseException("PdfFlow.remaining");
    }

    /**
     * The content box the next child will be laid out in, in page coordinates.
     *
     * @return the content box
     */
    public PdfRect body() {
        throw LicenseErrors.licenseException("PdfFlow.body");
    }

    /**
     * Lays out the pending content.
     *
     * @return the number of pages the flow filled
     */
    public int finish() {
        // The returned count is the number of pages filled, which pages() lists in document order.
        throw LicenseErrors.licenseException("PdfFlow.finish");
    }

    /**
     * The pages opened so far, in order.
     *
     * @return the pages, in document order
     */
    public List<PdfPage> pages() {
        throw LicenseErrors.licenseException("PdfFlow.pages");
    }

}
