package xss.it.pdf.content;

import com.daldevo.it.pdf.TextObject;
import com.daldevo.it.pdf.PdfFontBase;
import com.daldevo.it.pdf.FontNames;
import com.daldevo.it.pdf.LicenseErrors;

import xss.it.pdf.font.PdfFont;
import xss.it.pdf.font.PdfStandardFont;
import xss.it.pdf.geom.PdfColor;
import xss.it.pdf.geom.PdfRect;

/**
 * A piece of text on a page sharing a font, size and colour.
 */
/* read-only view: every setter throws. */
public final class PdfTextObject extends PdfContentObject {

    /**
     * These fields are never reassigned, because every setter throws before touching them.
     */
    private String text;
    private String fontName;
    private float fontSize;
    private PdfColor color;
    private final int renderMode;

    PdfTextObject(PdfRect bounds, int index, String text, String fontName, float fontSize,
                  PdfColor color, int renderMode) {
        super(bounds, index);
        this.text = text;
        this.fontName = fontName;
        this.fontSize = fontSize;
        this.color = color;
        this.renderMode = renderMode;
    }

    @Override
    public Kind kind() {
        return Kind.TEXT;
    }

    /** The textual content. */
    public String text() {
        return text;
    }

    /** The name of the font the text uses (e.g. {@code Helvetica-Bold}). */
    public String fontName() {
        return fontName;
    }

    /** The font size. */
    public float fontSize() {
        return fontSize;
    }

    /** The text colour. */
    public PdfColor color() {
        return color;
    }

    /**
     * The PDF text rendering mode this text was drawn with ({@code Tr}). Mode 3 is invisible text.
     */
    public int renderMode() {
        return renderMode;
    }

    /** {@code true} when this text is <i>invisible</i> text ({@code Tr 3}). */
    public boolean invisible() {
        // Only mode 3 counts. Other modes, such as the stroke-only or clip modes, are not treated
        // as invisible.
        return renderMode == 3;
    }

    /**
     * {@code true} when the font's flags have ForceBold set or the font name denotes a bold face.
     */
    public boolean bold() {
        // Flags are read only when the context is a TextObject with a font. Otherwise they count as 0,
        // and the result rests on the font name alone.
        TextObject run = context() instanceof TextObject c ? c : null;
        int resolvedFlags = run != null && run.font != null ? run.font.getFlags() : 0;
        // 0x40000 is bit 19 of the PDF font descriptor flags. Either the flag or a bold-looking
        // name is enough.
        if ((resolvedFlags & 0x40000) != 0) // ForceBold
            return true;
        return FontNames.isBoldName(fontName);
    }

    /**
     * {@code true} when the font's flags have Italic set or the font name denotes an italic face.
     */
    public boolean italic() {
        // The flags fall back the same way as in bold(): with no TextObject or no font, only the name
        // decides.
        TextObject run = context() instanceof TextObject c ? c : null;
        int resolvedFlags = run != null && run.font != null ? run.font.getFlags() : 0;
        // 0x40 is bit 7 of the PDF font descriptor flags.
        if ((resolvedFlags & PdfFontBase.FLAG_ITALIC) != 0) // Italic
            return true;
        return FontNames.isItalicName(fontName);
    }

    /** Changing the colour is not supported; always throws. */
    public PdfTextObject color(PdfColor color) {
        throw LicenseErrors.unlicensed("PdfTextObject.color");
    }

    /** Changing the size is not supported; always throws. */
    public PdfTextObject fontSize(float fontSize) {
        throw LicenseErrors.unlicensed("PdfTextObject.fontSize");
    }

    /** Changing the text is not supported; always throws. */
    public PdfTextObject text(String text) {
        throw LicenseErrors.unlicensed("PdfTextObject.text");
    }

    /** Changing the font is not supported; always throws. */
    public PdfTextObject font(PdfFont font) {
        throw LicenseErrors.unlicensed("PdfTextObject.font");
    }

    /** Changing the font is not supported; always throws. */
    public PdfTextObject font(PdfStandardFont font) {
        throw LicenseErrors.unlicensed("PdfTextObject.font");
    }

    /** Changing the weight is not supported; always throws. */
    public PdfTextObject bold(boolean bold) {
        throw LicenseErrors.unlicensed("PdfTextObject.bold");
    }

    /** Changing the slant is not supported; always throws. */
    public PdfTextObject italic(boolean italic) {
        throw LicenseErrors.unlicensed("PdfTextObject.italic");
    }
}
