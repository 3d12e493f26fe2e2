package xss.it.pdf.font;

import com.daldevo.it.pdf.GlyphImage;
import com.daldevo.it.pdf.ImageSource;

/**
 * A rendered glyph: a coverage mask with one byte per pixel and the offsets
 * of the mask relative to the glyph origin.
 */
public final class PdfGlyphImage
{
	private final int width;
	private final int height;
	private final int left;
	private final int top;
	private final byte[] coverage;

	private PdfGlyphImage(final int width, final int height, final int left, final int top,
			final byte[] coverage)
	{
		this.width = width;
		this.height = height;
		this.left = left;
		this.top = top;
		// Stored as given; fromGlyph passes its own freshly built array.
		this.coverage = coverage;
	}

	/**
	 * Copy the engine's glyph bitmap into a tightly packed mask, dropping the
	 * row padding of the source stride.
	 */
	static PdfGlyphImage fromGlyph(final GlyphImage glyph)
	{
		final ImageSource source = glyph.getSource();
		final int width = source.getWidth();
		final int height = source.getHeight();
		final int stride = source.getRowBytes();
		final byte[] pixels = source.getPixels();
		// Example: width 10, height 3, stride 12 turns the 36 source bytes into 30, dropping 2 pad
		// bytes per row.
		final byte[] coverage = new byte[width * height];
		for (int row = 0; row < height; row++)
		{
			// Requires stride >= width and pixels holding height rows of stride bytes; otherwise
			// arraycopy throws.
			System.arraycopy(pixels, row * stride, coverage, row * width, width);
		}
		/* the engine's vertical offset has the opposite sign of top */
		return new PdfGlyphImage(width, height, glyph.getLeft(), -glyph.getTop(), coverage);
	}

	/** Width of the mask in pixels. */
	public int width()
	{
		return width;
	}

	/** Height of the mask in pixels. */
	public int height()
	{
		return height;
	}

	/** Horizontal offset of the mask from the glyph origin. */
	public int left()
	{
		return left;
	}

	/** Vertical offset of the mask from the glyph origin. */
	public int top()
	{
		return top;
	}

	/**
	 * The coverage mask, one byte per pixel, rows of {@link #width()} bytes.
	 * The returned array is not a copy.
	 */
	public byte[] coverage()
	{
		return coverage;
	}
}
