package xss.it.pdf.font;

import java.nio.file.Path;

/**
 * A font installed on the host: family name, style and file path.
 *
 * @param family family name
 * @param bold whether the font is bold
 * @param italic whether the font is italic
 * @param path the font file
 * @see PdfSystemFonts
 */
public record PdfSystemFont(String family, boolean bold, boolean italic, Path path)
{
}
