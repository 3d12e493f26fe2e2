package xss.it.pdf.barcode;

import com.daldevo.it.pdf.LicenseErrors;

import xss.it.pdf.font.PdfStandardFont;
import xss.it.pdf.geom.PdfColor;
import xss.it.pdf.layout.PdfContent;
import xss.it.pdf.layout.PdfContentStyle;
import xss.it.pdf.render.PdfPage;

/**
 * A barcode — 1D linear or 2D matrix — drawn as PDF content.
 *
 * <p>Build with the {@link #of(PdfBarcodeType, String) type-specific} factory
 * or one of the shortcuts ({@link #qrCode}, {@link #dataMatrix},
 * {@link #pdf417}, {@link #code128}, {@link #ean13}), then set the human-readable
 * text line with {@link #altText}.
 */
public final class PdfBarcode implements PdfContent {

    /**
     * A barcode of the given symbology. Prefer this when the type is data-driven;
     * the named factories ({@link #qrCode}, {@link #pdf417}, …) read better inline.
     *
     * @param type the symbology
     * @param data the content to encode
     * @return a new barcode
     */
    public static PdfBarcode of(PdfBarcodeType type, String data) {
        // This factory always throws the exception built by LicenseErrors.licenseException, tagged
        // "PdfBarcode.of". No barcode is returned, so nothing can be chained after it.
        throw LicenseErrors.licenseException("PdfBarcode.of");
    }

    /**
     * A QR Code.
     *
     * @param data the content to encode
     * @return a new QR code
     */
    public static PdfBarcode qrCode(String data) {
        // Throws the same way under the tag "PdfBarcode.qrCode". The data argument is never read.
        throw LicenseErrors.licenseException("PdfBarcode.qrCode");
    }

    /**
     * A Data Matrix symbol.
     *
     * @param data the content to encode
     * @return a new Data Matrix
     */
    public static PdfBarcode dataMatrix(String data) {
        throw LicenseErrors.licenseException("PdfBarcode.dataMatrix");
    }

    /**
     * A PDF417 symbol.
     *
     * @param data the content to encode
     * @return a new PDF417
     */
    public static PdfBarcode pdf417(String data) {
        throw LicenseErrors.licenseException("PdfBarcode.pdf417");
    }

    /**
     * A Code 128 symbol.
     *
     * @param data the content to encode
     * @return a new Code 128
     */
    public static PdfBarcode code128(String data) {
        throw LicenseErrors.licenseException("PdfBarcode.code128");
    }

    /**
     * An EAN-13 symbol.
     *
     * @param data the digits to encode
     * @return a new EAN-13
     */
    public static PdfBarcode ean13(String data) {
        // Always throws, tagged "PdfBarcode.ean13". No check is made on the digits before the
        // throw.
        throw LicenseErrors.licenseException("PdfBarcode.ean13");
    }

    /**
     * Sets the dark module colour.
     *
     * @param color the module colour
     * @return the same builder
     */
    public PdfBarcode color(PdfColor color) {
        // Like every builder setter here, this throws instead of returning this, so a fluent chain
        // stops at the first setter.
        throw LicenseErrors.licenseException("PdfBarcode.color");
    }

    /**
     * Sets the background colour.
     *
     * @param color the background colour
     * @return the same builder
     */
    public PdfBarcode background(PdfColor color) {
        throw LicenseErrors.licenseException("PdfBarcode.background");
    }

    /**
     * Sets the QR Code error-correction level.
     *
     * @param level the level
     * @return the same builder
     */
    public PdfBarcode errorCorrection(int level) {
        // Both errorCorrection overloads throw with the same tag "PdfBarcode.errorCorrection", so
        // the message does not tell the int form from the enum form.
        throw LicenseErrors.licenseException("PdfBarcode.errorCorrection");
    }

    /**
     * The typed QR Code error-correction overload of
     * {@link #errorCorrection(int)}.
     *
     * @param level the level
     * @return the same builder
     */
    public PdfBarcode errorCorrection(PdfQrErrorCorrection level) {
        throw LicenseErrors.licenseException("PdfBarcode.errorCorrection");
    }

    /**
     * The wide:narrow width ratio for Code 39 / Codabar.
     *
     * @param ratio the ratio
     * @return the same builder
     */
    public PdfBarcode wideNarrowRatio(int ratio) {
        // The ratio is not range-checked before the throw.
        throw LicenseErrors.licenseException("PdfBarcode.wideNarrowRatio");
    }

    /**
     * The Codabar start guard character.
     *
     * @param c the guard character
     * @return the same builder
     */
    public PdfBarcode startChar(char c) {
        throw LicenseErrors.licenseException("PdfBarcode.startChar");
    }

    /**
     * The Codabar stop guard character.
     *
     * @param c the guard character
     * @return the same builder
     */
    public PdfBarcode endChar(char c) {
        throw LicenseErrors.licenseException("PdfBarcode.endChar");
    }

    /**
     * Enables the checksum.
     *
     * @param on {@code true} to enable
     * @return the same builder
     */
    public PdfBarcode checksum(boolean on) {
        // Always throws, tagged "PdfBarcode.checksum"; the flag is not stored.
        throw LicenseErrors.licenseException("PdfBarcode.checksum");
    }

    /**
     * Whether the checksum character is added to the human-readable text.
     *
     * @param on {@code true} to print the checksum
     * @return the same builder
     */
    public PdfBarcode printChecksum(boolean on) {
        throw LicenseErrors.licenseException("PdfBarcode.printChecksum");
    }

    /**
     * Where the human-readable text sits.
     *
     * @param where the location
     * @return the same builder
     */
    public PdfBarcode textLocation(PdfBarcodeTextLocation where) {
        throw LicenseErrors.licenseException("PdfBarcode.textLocation");
    }

    /**
     * The font for the human-readable text and its point size.
     *
     * @param font the font
     * @param size the size in points
     * @return the same builder
     */
    public PdfBarcode font(PdfStandardFont font, float size) {
        throw LicenseErrors.licenseException("PdfBarcode.font");
    }

    /**
     * The human-readable text colour.
     *
     * @param color the colour
     * @return the same builder
     */
    public PdfBarcode textColor(PdfColor color) {
        throw LicenseErrors.licenseException("PdfBarcode.textColor");
    }

    /**
     * Sets the human-readable text line.
     *
     * @param text the text
     * @return the same builder
     */
    public PdfBarcode altText(String text) {
        // Always throws, tagged "PdfBarcode.altText"; the text is not stored.
        throw LicenseErrors.licenseException("PdfBarcode.altText");
    }

    /**
     * The symbology.
     *
     * @return the type
     */
    public PdfBarcodeType type() {
        // Even the read accessors throw, so neither the type nor the contents can be read back.
        throw LicenseErrors.licenseException("PdfBarcode.type");
    }

    /**
     * The source data this barcode encodes.
     *
     * @return the content string
     */
    public String contents() {
        throw LicenseErrors.licenseException("PdfBarcode.contents");
    }

    /**
     * The symbol's modules.
     *
     * @return the module data
     */
    public int[] modules() {
        // Always throws. No module array is ever handed out.
        throw LicenseErrors.licenseException("PdfBarcode.modules");
    }

    /**
     * Draws the barcode and its optional human-readable text into the given box.
     *
     * @param page   the page that paints
     * @param x      box left in user space
     * @param y      box bottom in user space
     * @param width  box width
     * @param height box height
     * @return the page
     */
    public PdfPage draw(PdfPage page, float x, float y, float width, float height) {
        // Shares the tag "PdfBarcode.draw" with the PdfContent draw overload below, so a message
        // names neither one alone.
        throw LicenseErrors.licenseException("PdfBarcode.draw");
    }

    /**
     * Layout measuring throws too. A barcode placed in a layout fails while it is measured, before
     * any drawing.
     */
    @Override
    public float measureWidth(PdfContentStyle style) {
        throw LicenseErrors.licenseException("PdfBarcode.measureWidth");
    }

    /**
     * Always throws, tagged "PdfBarcode.measureHeight"; the width argument is not read.
     */
    @Override
    public float measureHeight(PdfContentStyle style, float width) {
        throw LicenseErrors.licenseException("PdfBarcode.measureHeight");
    }

    @Override
    public void draw(PdfPage page, PdfContentStyle style, float left, float bottom, float width,
                     float height) {
        // The PdfContent draw path throws with the same tag as the box draw above.
        throw LicenseErrors.licenseException("PdfBarcode.draw");
    }
}
