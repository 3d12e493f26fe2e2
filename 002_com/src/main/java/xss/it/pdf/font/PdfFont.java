/*
 * Loading this class registers a provider with FontFactory, so document fonts built through that
 * factory are produced by PdfDocumentFont.create. The public queries cover text width, ascent,
 * descent, line height, encoding coverage, kerning, advances and shaped width. Each one takes no
 * action on its arguments and never returns normally.
 */
package xss.it.pdf.font;

import com.daldevo.it.pdf.FontFactory;
import com.daldevo.it.pdf.LicenseErrors;

import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Font metrics, encoding and shaping queries. Every query here throws the
 * error built by {@link LicenseErrors} for its name.
 */
public final class PdfFont
{
	/**
	 * The provider is set only when PdfFont is initialized, so no provider from this class is
	 * registered until then.
	 */
	static
	{
		/* Loading this class registers the factory that builds document fonts. */
		registerProvider();
	}

	/** Hand the document-font factory its constructor. */
	private static void registerProvider()
	{
		FontFactory.setProvider(new FontFactory.FontProvider()
		{
			@Override
			public PdfDocumentFont create(final String baseFont, final String subtypeEntry,
					final String encoding, final int flags, final String programKey,
					final String cffSubtype, final byte[] program,
					final Supplier<PdfFontResolution> resolver,
					final int fontWeight,
					final Function<String, String> missingFinder)
			{
				// Every argument is passed through unchanged. PdfDocumentFont.create maps the
				// subtype and FontFile key strings to enums and drops the program bytes when the
				// key is not a known FontFile entry.
				return PdfDocumentFont.create(baseFont, subtypeEntry, encoding, flags,
						programKey, cffSubtype, program, resolver, fontWeight, missingFinder);
			}
		});
	}

	public float widthOf(final String text, final float fontSize)
	{
		// The string passed is the class-qualified method name.
		throw LicenseErrors.licenseException("PdfFont.widthOf");
	}

	public float ascent(final float fontSize)
	{
		throw LicenseErrors.licenseException("PdfFont.ascent");
	}

	public float descent(final float fontSize)
	{
		throw LicenseErrors.licenseException("PdfFont.descent");
	}

	public float lineHeight(final float fontSize)
	{
		throw LicenseErrors.licenseException("PdfFont.lineHeight");
	}

	public boolean canEncode(final String text)
	{
		throw LicenseErrors.licenseException("PdfFont.canEncode");
	}

	public String missing(final String text)
	{
		throw LicenseErrors.licenseException("PdfFont.missing");
	}

	public float kerning(final int leftGlyph, final int rightGlyph, final float fontSize)
	{
		throw LicenseErrors.licenseException("PdfFont.kerning");
	}

	public boolean hasKerning()
	{
		throw LicenseErrors.licenseException("PdfFont.hasKerning");
	}

	public float[] advances(final String text, final float fontSize)
	{
		throw LicenseErrors.licenseException("PdfFont.advances");
	}

	public float widthOf(final String text, final float fontSize, final boolean kerned)
	{
		// This overload passes the same name as the two-argument widthOf, so the resulting errors
		// cannot be told apart by name.
		throw LicenseErrors.licenseException("PdfFont.widthOf");
	}

	public float[] kerningAdjustments(final String text)
	{
		throw LicenseErrors.licenseException("PdfFont.kerningAdjustments");
	}

	public boolean hasLigatures()
	{
		throw LicenseErrors.licenseException("PdfFont.hasLigatures");
	}

	public float shapedWidth(final String text, final float fontSize)
	{
		throw LicenseErrors.licenseException("PdfFont.shapedWidth");
	}
}
