package xss.it.pdf.font;

import com.daldevo.it.pdf.Matrix;
import xss.it.freetype.CharEncoding;
import com.daldevo.it.pdf.FontFacade;
import com.daldevo.it.pdf.FontSource;
import com.daldevo.it.pdf.GlyphImage;
import xss.it.freetype.RenderMode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import xss.it.pdf.exceptions.PdfFontException;

/**
 * A font face loaded from font file bytes, independent of any PDF document:
 * glyph lookup by code point, glyph rasterizing and basic metrics.
 *
 * @see PdfSystemFonts
 */
public final class PdfFontFace
{
	private final FontFacade face;

	private PdfFontFace(final FontFacade font)
	{
		this.face = font;
	}

	/**
	 * Load the first face of a font file from disk.
	 *
	 * @param path the font file
	 * @return the loaded face
	 * @throws IOException when the file cannot be read
	 * @throws xss.it.pdf.exceptions.PdfFontException when the data is not a supported font
	 */
	public static PdfFontFace load(final Path path) throws IOException
	{
		// Reads the whole file into memory. IOException comes from the read, PdfFontException from
		// the parse.
		return load(Files.readAllBytes(path));
	}

	/**
	 * Load the first face of a font from bytes.
	 *
	 * @param data the font file bytes
	 * @return the loaded face
	 * @throws xss.it.pdf.exceptions.PdfFontException when the data is not a supported font
	 */
	public static PdfFontFace load(final byte[] data)
	{
		// Face 0 is the only face of a single font and the first face of a collection.
		return load(data, 0);
	}

	/**
	 * Load one face of a font given by bytes: index 0 of a single font file,
	 * or any face of a collection.
	 *
	 * @param data the font file bytes
	 * @param faceIndex the face to load
	 * @return the loaded face
	 * @throws xss.it.pdf.exceptions.PdfFontException when the data is not a supported font
	 */
	public static PdfFontFace load(final byte[] data, final int faceIndex)
	{
		// A fresh facade is made for every load; only the engine is shared.
		final FontFacade facade = new FontFacade();
		// On failure the message lists the accepted formats and repeats the byte count and the
		// requested face index.
		if (!facade.loadSourceAt(EngineHolder.sharedEngine(), data, faceIndex))
		{
			throw new PdfFontException("not a supported font: expected TrueType, OpenType/CFF, "
					+ "bare CFF, Type 1, or a TrueType collection ("
					+ data.length + " bytes given, face " + faceIndex + " requested)");
		}
		// The charmap is chosen before the face is handed out, so glyphForChar looks up Unicode
		// code points whenever the font has a Unicode map.
		selectUnicodeCmap(facade.getFontProgram());
		return new PdfFontFace(facade);
	}

	/**
	 * Select the Unicode charmap when the font has one; otherwise fall back to
	 * the first charmap when there is any.
	 *
	 * @param fontSource the parsed font source; may be null
	 */
	private static void selectUnicodeCmap(final FontSource fontSource)
	{
		if (fontSource == null)
		{
			return;
		}
		// Charmap selection changes the source's state, so it runs under the lock of the source's
		// backing object.
		synchronized (fontSource.asObject())
		{
			// Falls back to index 0 only when there is no Unicode map but at least one charmap;
			// with no charmaps, nothing is selected.
			if (!fontSource.selectCharMap(CharEncoding.UNICODE)
					&& fontSource.getCharMapCount() != 0)
			{
				fontSource.selectCharMapIndex(0);
			}
		}
	}

	/**
	 * The glyph id for a code point, looked up through the selected charmap.
	 *
	 * @param codePoint the code point
	 * @return the glyph id
	 */
	public int glyphForChar(final int codePoint)
	{
		return face.getGlyphIndex(codePoint);
	}

	/**
	 * Render the glyph of a code point into a coverage mask.
	 *
	 * @param codePoint the code point
	 * @param pixelSize the render size in pixels per em
	 * @return the coverage mask, or {@code null} when nothing could be rendered
	 * @see #renderGlyph
	 */
	public PdfGlyphImage renderChar(final int codePoint, final float pixelSize)
	{
		return renderGlyph(glyphForChar(codePoint), pixelSize);
	}

	/**
	 * Render a glyph id into a coverage mask.
	 *
	 * @param glyphIndex the glyph id
	 * @param pixelSize the render size in pixels per em
	 * @return the coverage mask, or {@code null} when nothing could be rendered
	 */
	public PdfGlyphImage renderGlyph(final int glyphIndex, final float pixelSize)
	{
		// Scales x and y equally by pixelSize, with no skew or translation; for example, 12 maps
		// one em to 12 pixels.
		final Matrix matrix = new Matrix(pixelSize, 0.0f, 0.0f, pixelSize, 0.0f, 0.0f);
		final GlyphImage glyphImage = face.getGlyph(glyphIndex, false, matrix,
				0, RenderMode.NORMAL);
		// A null engine result is returned as null rather than as an empty mask.
		return glyphImage == null ? null : PdfGlyphImage.fromGlyph(glyphImage);
	}

	/**
	 * The family name of the font.
	 *
	 * @return the family name
	 */
	public String familyName()
	{
		return face.getFamilyName();
	}

	/**
	 * The number of font units per em.
	 *
	 * @return the units per em
	 */
	public int unitsPerEm()
	{
		return face.getUnitsPerEm();
	}

	/**
	 * The ascent in font units.
	 *
	 * @return the ascent
	 */
	public int ascent()
	{
		return face.getFontProgram().getAscender();
	}

	/**
	 * The descent in font units.
	 *
	 * @return the descent
	 */
	public int descent()
	{
		return face.getFontProgram().getDescender();
	}

	/**
	 * The number of glyphs in the font.
	 *
	 * @return the glyph count
	 */
	public int glyphCount()
	{
		return face.getGlyphCount();
	}
}
