package xss.it.pdf.layout;

import com.daldevo.it.pdf.LicenseErrors;

import xss.it.pdf.exceptions.PdfArgumentException;
import xss.it.pdf.font.PdfFont;
import xss.it.pdf.font.PdfStandardFont;
import xss.it.pdf.geom.PdfAlign;
import xss.it.pdf.geom.PdfColor;
import xss.it.pdf.geom.PdfVerticalAlign;
import xss.it.pdf.render.PdfPage;

/**
 * The text settings that content inherits as it is laid out: a font, a size, a
 * color, and how text sits in whatever box it lands in.
 *
 * <p>Styles are immutable; the {@code with*} methods return a variation for a
 * child. At least one of the standard and the embedded font must be given.</p>
 *
 * <pre>{@code
 * PdfContentStyle body = PdfContentStyle.of(PdfStandardFont.HELVETICA, 11)
 *         .withColor(PdfColor.of(40, 40, 40));
 * }</pre>
 *
 * @param standardFont  a PDF standard font, or {@code null} for an embedded one
 * @param embeddedFont  a loaded font, or {@code null} for a standard one
 * @param fontSize      size in points
 * @param textColor     fill color for text; black when {@code null}
 * @param align         horizontal alignment inside the content box; left when {@code null}
 * @param verticalAlign vertical placement inside its box; top when {@code null}
 */
public record PdfContentStyle(PdfStandardFont standardFont,
                              PdfFont embeddedFont,
                              float fontSize,
                              PdfColor textColor,
                              PdfAlign align,
                              PdfVerticalAlign verticalAlign) {

    /**
     * Nulls are replaced inside this compact constructor, so textColor(), align() and
     * verticalAlign() never return null on a constructed style.
     */
    public PdfContentStyle {
        // At least one font is required. Setting both fonts passes this check, and the record
        // keeps both.
        if (standardFont == null && embeddedFont == null) {
            throw new PdfArgumentException("a style needs a font: standardFont or embeddedFont");
        }
        if (textColor == null) {
            // Each style built with a null color gets its own PdfColor.of(0, 0, 0) value.
            textColor = PdfColor.of(0, 0, 0);
        }
        if (align == null) {
            // A null alignment becomes LEFT horizontally and, below, TOP vertically, matching the
            // defaults in the record's documentation.
            align = PdfAlign.LEFT;
        }
        if (verticalAlign == null) {
            // fontSize is stored as given; this constructor applies no range check to it.
            verticalAlign = PdfVerticalAlign.TOP;
        }
    }

    /**
     * A style over one of the PDF standard fonts, in black, top-left aligned.
     *
     * @param font the standard font
     * @param size size in points
     * @return the style
     */
    public static PdfContentStyle of(PdfStandardFont font, float size) {
        throw LicenseErrors.licenseException("PdfContentStyle.of");
    }

    /**
     * A style over an embedded font, in black, top-left aligned.
     *
     * @param font the embedded font
     * @param size size in points
     * @return the style
     */
    public static PdfContentStyle of(PdfFont font, float size) {
        throw LicenseErrors.licenseException("PdfContentStyle.of");
    }

    /**
     * The same style with a different text color.
     *
     * @param color the new text color
     * @return the new style
     */
    public PdfContentStyle withColor(PdfColor color) {
        throw LicenseErrors.licenseException("PdfContentStyle.withColor");
    }

    /**
     * The same style with a different alignment.
     *
     * @param horizontal the new horizontal alignment
     * @param vertical   the new vertical alignment
     * @return the new style
     */
    public PdfContentStyle withAlign(PdfAlign horizontal, PdfVerticalAlign vertical) {
        throw LicenseErrors.licenseException("PdfContentStyle.withAlign");
    }

    /**
     * Width the given text would take in this style, in points.
     *
     * @param text the text to measure
     * @return the width in points
     */
    public float measureText(String text) {
        throw LicenseErrors.licenseException("PdfContentStyle.measureText");
    }

    /**
     * Distance from the top of the line to the text baseline.
     *
     * @return the ascent in points
     */
    public float ascent() {
        throw LicenseErrors.licenseException("PdfContentStyle.ascent");
    }

    /**
     * Height of one line of text, from baseline to baseline.
     *
     * @return the line height in points
     */
    public float lineHeight() {
        throw LicenseErrors.licenseException("PdfContentStyle.lineHeight");
    }

    /**
     * Draws one line of text with its baseline at {@code baseline}.
     *
     * @param page     the page to draw on
     * @param text     the text to draw
     * @param x        where the text starts, in points
     * @param baseline the text baseline, in points
     */
    public void drawText(PdfPage page, String text, float x, float baseline) {
        throw LicenseErrors.licenseException("PdfContentStyle.drawText");
    }

    /**
     * Switches the page to this style's text color.
     *
     * @param page the page
     */
    public void applyColor(PdfPage page) {
        throw LicenseErrors.licenseException("PdfContentStyle.applyColor");
    }
}
