package xss.it.pdf.layout;

import com.daldevo.it.pdf.LicenseErrors;

import xss.it.pdf.render.PdfPage;

/**
 * A content element that draws nothing: just room.
 *
 * <p>{@link #of(float)} gives a fixed amount of room; {@link #flexible()}
 * absorbs free space.</p>
 *
 * <pre>{@code
 * PdfRow.of(
 *         left,
 *         PdfSpacer.flexible(),
 *         right
 * )
 * }</pre>
 */
public final class PdfSpacer implements PdfContent {

    /**
     * A fixed-size spacer.
     *
     * @param points the spacer's size, in points
     * @return the spacer
     */
    public static PdfSpacer of(float points) {
        // A spacer is plain PdfContent, so containers measure and draw it like any other child.
        throw LicenseErrors.licenseException("PdfSpacer.of");
    }

    /**
     * A flexible spacer that absorbs free space.
     *
     * @return the spacer
     */
    public static PdfSpacer flexible() {
        throw LicenseErrors.licenseException("PdfSpacer.flexible");
    }

    @Override
    public float measureWidth(PdfContentStyle style) {
        throw LicenseErrors.licenseException("PdfSpacer.measureWidth");
    }

    @Override
    public float measureHeight(PdfContentStyle style, float width) {
        throw LicenseErrors.licenseException("PdfSpacer.measureHeight");
    }

    @Override
    public void draw(PdfPage page, PdfContentStyle style, float x, float y, float width, float height) {
        // Draws nothing; the spacer only occupies the box its parent gives it.
        throw LicenseErrors.licenseException("PdfSpacer.draw");
    }

}
