package xss.it.pdf.font;

import com.daldevo.it.pdf.FontNames;

import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import xss.it.pdf.exceptions.PdfArgumentException;

/**
 * A font used in an existing PDF document, built from the entries of its font
 * dictionary: {@code BaseFont}, {@code Subtype}, {@code Encoding}, the
 * descriptor flags and the embedded {@code FontFile*} program, if any.
 */
public final class PdfDocumentFont
{
	/**
	 * Font subtype ({@code Subtype} entry of the font dictionary).
	 */
	public enum Type
	{
		/** Subtype Type1. */
		TYPE1,
		/** Subtype MMType1. */
		MMTYPE1,
		/** Subtype TrueType. */
		TRUETYPE,
		/** Subtype Type0 (composite font). */
		TYPE0,
		/** Subtype Type3. */
		TYPE3,
		/** Anything else. */
		UNKNOWN
	}

	/**
	 * Format of the embedded font program, taken from the FontFile* entry that
	 * holds it.
	 */
	public enum ProgramFormat
	{
		/** Not embedded. */
		NONE,
		/** FontFile: Type 1 program. */
		TYPE1,
		/** FontFile2: TrueType program. */
		TRUETYPE,
		/** FontFile3 with a subtype other than OpenType: a CFF program. */
		CFF,
		/** FontFile3 with Subtype OpenType: an OpenType container. */
		OPENTYPE
	}

	private final String baseFontName;
	private final Type fontType;
	private final String encodingName;
	private final int flagBits;
	private final ProgramFormat format;
	/**
	 * Null exactly when format is NONE, because create drops bytes given under an unknown key;
	 * embedded() relies on this.
	 */
	private final byte[] programBytes;
	private final Supplier<PdfFontResolution> resolver;
	/**
	 * Not final: filled by the first resolution() call and reused after that.
	 */
	private PdfFontResolution resolution;
	private final int fontWeight;
	private final Function<String, String> missingFinder;

	private PdfDocumentFont(final String baseFont, final Type type, final String encoding, final int flags,
			final ProgramFormat programFormat, final byte[] program,
			final Supplier<PdfFontResolution> resolver, final int fontWeight,
			final Function<String, String> missingFinder)
	{
		this.baseFontName = baseFont;
		this.fontType = type;
		this.encodingName = encoding;
		this.flagBits = flags;
		this.format = programFormat;
		this.programBytes = program;
		this.resolver = resolver;
		this.fontWeight = fontWeight;
		this.missingFinder = missingFinder;
	}

	/**
	 * Translate the raw dictionary entries into the typed font. The program is
	 * dropped when the program key names no known FontFile entry.
	 */
	static PdfDocumentFont create(final String baseFont, final String subtypeEntry,
			final String encoding, final int flags, final String programKey,
			final String cffSubtype, final byte[] program,
			final Supplier<PdfFontResolution> resolver, final int fontWeight,
			final Function<String, String> missingFinder)
	{
		// Names match exactly and case-sensitively; any other string maps to UNKNOWN. A null entry
		// makes the switch throw NullPointerException.
		final Type type = switch (subtypeEntry)
				{
				case "Type1" -> Type.TYPE1;
				case "MMType1" -> Type.MMTYPE1;
				case "TrueType" -> Type.TRUETYPE;
				case "Type0" -> Type.TYPE0;
				case "Type3" -> Type.TYPE3;
				default -> Type.UNKNOWN;
				};
		// Same rules as the subtype switch: unknown keys give NONE, and a null key throws
		// NullPointerException.
		final ProgramFormat format = switch (programKey)
				{
				case "FontFile" -> ProgramFormat.TYPE1;
				case "FontFile2" -> ProgramFormat.TRUETYPE;
				// Only FontFile3 reads cffSubtype; null or any value other than "OpenType" gives
				// CFF.
				case "FontFile3" -> "OpenType".equals(cffSubtype)
						? ProgramFormat.OPENTYPE : ProgramFormat.CFF;
				default -> ProgramFormat.NONE;
				};
		// Bytes passed with an unrecognized key are discarded, so embedded() and program() never
		// report a program of unknown format.
		return new PdfDocumentFont(baseFont, type, encoding, flags, format,
				format == ProgramFormat.NONE ? null : program, resolver,
				fontWeight, missingFinder);
	}

	/**
	 * The rendering resolution of this font, computed once by the resolver
	 * (unresolved when there is none) and cached.
	 *
	 * @return the cached resolution of this font
	 */
	public PdfFontResolution resolution()
	{
		// A resolver that returns null leaves the cache empty, so it runs again on the next call.
		PdfFontResolution result = resolution;
		if (result == null)
		{
			result = resolver != null ? resolver.get() : PdfFontResolution.unresolved();
			resolution = result;
		}
		return result;
	}

	/**
	 * The font name including any subset prefix.
	 *
	 * @return the full name
	 */
	public String baseFont()
	{
		return baseFontName;
	}

	/**
	 * The font name with the subset prefix stripped when present.
	 *
	 * @return the clean name
	 */
	public String name()
	{
		return FontNames.stripSubsetPrefix(baseFontName);
	}

	/**
	 * The font subtype.
	 *
	 * @return the subtype
	 */
	public Type type()
	{
		return fontType;
	}

	/**
	 * The encoding name entry.
	 *
	 * @return the encoding name
	 */
	public String encoding()
	{
		return encodingName;
	}

	/**
	 * @return true when the font program is embedded in the document
	 */
	public boolean embedded()
	{
		return programBytes != null;
	}

	/**
	 * The embedded font program as a defensive copy.
	 *
	 * @return the font file bytes, or empty when not embedded
	 */
	public Optional<byte[]> program()
	{
		// Cloned on every call so callers cannot alter the stored program; each call pays for a
		// full copy.
		return programBytes == null ? Optional.empty() : Optional.of(programBytes.clone());
	}

	/**
	 * The embedded program's format.
	 *
	 * @return the format, {@link ProgramFormat#NONE} when not embedded
	 */
	public ProgramFormat programFormat()
	{
		return format;
	}

	/**
	 * The file extension matching the embedded program's format.
	 *
	 * @return the extension including the dot, or the empty string when not embedded
	 */
	public String fileExtension()
	{
		return switch (format)
				{
				case NONE -> "";
				case TYPE1 -> ".pfb";
				case TRUETYPE -> ".ttf";
				case CFF -> ".cff";
				case OPENTYPE -> ".otf";
				};
	}

	/**
	 * @return true when the descriptor has the bold flag set or the name contains "bold"
	 */
	public boolean bold()
	{
		// 1 << 18 is descriptor flag bit 19, ForceBold. The name test is case-insensitive and also
		// matches names such as "SemiBold".
		return (flagBits & 1 << 18) != 0 || nameContains("bold");
	}

	/**
	 * @return true when the descriptor has the italic flag set or the name
	 * contains "italic" or "oblique"
	 */
	public boolean italic()
	{
		// 1 << 6 is flag bit 7, Italic.
		return (flagBits & 1 << 6) != 0 || nameContains("italic") || nameContains("oblique");
	}

	/**
	 * @return true when the descriptor marks the font as serif
	 */
	public boolean serif()
	{
		// 1 << 1 is flag bit 2, Serif.
		return (flagBits & 1 << 1) != 0;
	}

	/**
	 * @return true when the descriptor marks the font as fixed-pitch
	 */
	public boolean fixedPitch()
	{
		// Bit 0 is flag bit 1, FixedPitch.
		return (flagBits & 1) != 0;
	}

	/**
	 * @return true when the descriptor flags the font as symbolic
	 */
	public boolean symbolic()
	{
		// 1 << 2 is flag bit 3, Symbolic.
		return (flagBits & 1 << 2) != 0;
	}

	/**
	 * The raw font-descriptor flag bits.
	 *
	 * @return the flags
	 */
	public int flags()
	{
		return flagBits;
	}

	/**
	 * @return true when the base font name marks a subset
	 */
	public boolean subset()
	{
		return FontNames.isSubsetName(baseFontName);
	}

	/**
	 * The font family name. For an embedded program whose own family name can
	 * be read, that name is used; otherwise it is derived from the base font name.
	 *
	 * @return the family name
	 */
	public String familyName()
	{
		// The program is parsed again on every call; nothing is cached.
		if (programBytes != null)
		{
			try
			{
				// load throws PdfFontException without declaring it, so that exception is
				// unchecked and the catch below covers it.
				final String family = PdfFontFace.load(programBytes).familyName();
				// A blank family counts as unreadable, so the name-derived family is used instead.
				if (family != null && !family.isBlank())
				{
					return family.trim();
				}
			}
			catch (final RuntimeException e)
			{
				/* the name heuristic below is the fallback */
			}
		}
		return FontNames.toFamilyName(baseFontName);
	}

	/**
	 * The weight name: taken from the font name, else from the given font
	 * weight, else from the embedded program, else "Bold" when the bold flag
	 * is set.
	 *
	 * @return the weight name, or empty when none is known
	 */
	public Optional<String> weightName()
	{
		// Order matters: a weight word in the name wins over the given weight, then the program's
		// OS/2 weight, then the flag.
		final String extracted = FontNames.extractWeightName(baseFontName);
		if (extracted != null)
		{
			return Optional.of(extracted);
		}
		// Zero or a negative value means no weight was given.
		if (fontWeight > 0)
		{
			return Optional.of(FontNames.weightToName(fontWeight));
		}
		// Without an embedded program the OS/2 read is skipped and the weight stays 0.
		final int weight = programBytes != null
				? FontNames.readOs2Weight(programBytes) : 0;
		if (weight > 0)
		{
			return Optional.of(FontNames.weightToName(weight));
		}
		// Uses the same ForceBold bit as bold(), but not its name test.
		return (flagBits & 1 << 18) != 0 ? Optional.of("Bold") : Optional.empty();
	}

	/**
	 * @param text the intended text; may not be null
	 * @return true when {@link #missing(String)} reports nothing for the text
	 */
	public boolean canEncode(final String text)
	{
		return missing(text).isEmpty();
	}

	/**
	 * The chars of {@code text} the font does not encode.
	 *
	 * @param text the intended text; may not be null
	 * @return the missing chars, the empty string when none or when no check is available
	 * @throws xss.it.pdf.exceptions.PdfArgumentException when {@code text} is {@code null}
	 */
	public String missing(final String text)
	{
		// Checked even when no finder is set, so null text fails the same way for every font.
		if (text == null)
		{
			throw new PdfArgumentException("text must not be null");
		}
		// With no finder every text counts as encodable, so canEncode returns true.
		return missingFinder == null ? "" : missingFinder.apply(text);
	}

	private boolean nameContains(final String fragment)
	{
		// Locale.ROOT keeps lowercasing independent of the default locale, as in Turkish, where
		// "I" would not become "i". The test runs on the prefix-stripped name.
		return name().toLowerCase(Locale.ROOT).contains(fragment);
	}

	@Override
	public String toString()
	{
		// encodingName must not be null here, or isEmpty throws; create passes the encoding
		// through unchecked.
		return name() + " (" + fontType + (embedded() ? ", embedded " + format : ", not embedded")
				+ (encodingName.isEmpty() ? "" : ", " + encodingName) + ")";
	}
}
