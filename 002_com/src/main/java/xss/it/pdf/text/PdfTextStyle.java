package xss.it.pdf.text;

import xss.it.pdf.geom.PdfColor;

/**
 * The styling of a run of glyphs: its font (name, size, weight, slant and
 * pitch), its fill colour and whether it is visible.
 *
 * @param fontName  the font name
 * @param fontSize  the font size
 * @param color     the fill colour
 * @param bold      whether the text is bold
 * @param italic    whether the text is italic
 * @param monospace whether the font is a fixed-pitch font
 * @param invisible whether the text is rendered invisibly
 */
public record PdfTextStyle(
        String fontName,
        float fontSize,
        PdfColor color,
        boolean bold,
        boolean italic,
        boolean monospace,
        boolean invisible) {
}
