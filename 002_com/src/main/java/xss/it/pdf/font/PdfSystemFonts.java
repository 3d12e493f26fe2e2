package xss.it.pdf.font;

import com.daldevo.it.pdf.FontCharset;
import com.daldevo.it.pdf.FontDirectories;
import com.daldevo.it.pdf.FontRegistry;
import com.daldevo.it.pdf.FontLookup;
import com.daldevo.it.pdf.PdfKey;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import xss.it.pdf.exceptions.PdfArgumentException;

/**
 * The host's font catalog: listing installed fonts and finding a face by
 * family and style.
 */
public final class PdfSystemFonts
{
	private PdfSystemFonts()
	{
	}

	/**
	 * Guarded by the class lock: loadCatalog, useFontsFrom and substituteFamilies are all static
	 * synchronized.
	 */
	private static FontRegistry catalog;

	/** Return the cached catalog, loading it on first use. */
	private static synchronized FontRegistry loadCatalog()
	{
		// Null means not loaded yet or dropped after a settings change; the next call rebuilds
		// from the current directories and aliases.
		if (catalog == null)
		{
			final FontRegistry registry = FontDirectories.loadFontRegistry();
			registry.scan();
			catalog = registry;
		}
		return catalog;
	}

	/**
	 * Set the directories to take fonts from. The cached catalog is dropped
	 * and reloaded on next use.
	 *
	 * @param directories the font directories; no entry may be null
	 */
	public static synchronized void useFontsFrom(final List<Path> directories)
	{
		final List<String> paths = new ArrayList<>();
		// Every entry is checked before setFontDirectories, so a null entry leaves the previous
		// directories in place. A null list throws NullPointerException.
		for (final Path directory : directories)
		{
			if (directory == null)
			{
				throw new PdfArgumentException("a font directory must not be null");
			}
			paths.add(directory.toString());
		}
		FontDirectories.setFontDirectories(paths);
		catalog = null;
	}

	/**
	 * Set family substitutions. The cached catalog is dropped like with
	 * {@link #useFontsFrom}.
	 *
	 * @param aliases requested family to substitute family; neither may be null or blank
	 */
	public static synchronized void substituteFamilies(final Map<String, String> aliases)
	{
		final Map<String, String> mappings = new LinkedHashMap<>();
		// Pairs are validated into a copy first, so a bad pair throws before the substitutions
		// change; the given map's iteration order is kept.
		for (final Map.Entry<String, String> mapping : aliases.entrySet())
		{
			if (mapping.getKey() == null || mapping.getValue() == null)
			{
				throw new PdfArgumentException("a font alias must name both families, not null");
			}
			if (mapping.getKey().isBlank() || mapping.getValue().isBlank())
			{
				throw new PdfArgumentException(
						"a font alias must name both families, not a blank string");
			}
			mappings.put(mapping.getKey(), mapping.getValue());
		}
		FontDirectories.setFontSubstitutions(mappings);
		catalog = null;
	}

	/**
	 * All fonts of the catalog.
	 *
	 * @return the font descriptors, never null
	 */
	public static List<PdfSystemFont> all()
	{
		final List<PdfSystemFont> result = new ArrayList<>();
		// Builds a fresh list on each call, so changing it does not touch the catalog.
		for (final FontRegistry.FontEntry entry : loadCatalog().getFonts())
		{
			result.add(toSystemFont(entry));
		}
		return result;
	}

	/**
	 * Find the best matching face for a family and style (weight 700 when
	 * bold, 400 otherwise).
	 *
	 * @param family requested family name
	 * @param bold bold style
	 * @param italic italic style
	 * @return the loaded face, or {@code Optional.empty()} when there is no
	 *         match or the font cannot be loaded
	 */
	public static Optional<PdfFontFace> find(final String family, final boolean bold,
			final boolean italic)
	{
		final FontRegistry registry = loadCatalog();
		// Family names go to the registry as UTF-8 bytes; a null family throws
		// NullPointerException here.
		final PdfKey fontName = PdfKey.of(family.getBytes(StandardCharsets.UTF_8));
		final FontRegistry.FontEntry match = registry.matchFont(bold ? 700 : 400,
				italic, FontCharset.DEFAULT, 16, fontName, true);
		if (match == null)
		{
			return Optional.empty();
		}
		// When the tag-0 request yields nothing, the match is looked up as part of a TrueType
		// collection.
		byte[] table = registry.getTable(match, 0);
		int faceIndex = 0;
		if (table == null)
		{
			table = registry.getTable(match, FontLookup.TTCF_TAG);
			if (table == null)
			{
				return Optional.empty();
			}
			/* the match lies inside a collection: locate its face by offset */
			faceIndex = faceIndexOf(table, match.getOffset());
			if (faceIndex < 0)
			{
				return Optional.empty();
			}
		}
		// Load failures, including PdfFontException, become empty instead of propagating, as the
		// find contract states.
		try
		{
			return Optional.of(PdfFontFace.load(table, faceIndex));
		}
		catch (final RuntimeException e)
		{
			return Optional.empty();
		}
	}

	/**
	 * Face index for a font offset: its position in the offset table of a
	 * TrueType collection, or 0 for a single font file at offset 0; -1 when
	 * there is no such face.
	 */
	private static int faceIndexOf(final byte[] collection, final int fontFileOffset)
	{
		// Fewer than 16 bytes cannot hold the tag, version, count and one offset, so the data is
		// treated as a single file. The mask compares the tag as unsigned.
		if (collection.length < 16
				|| (readBigEndianInt(collection, 0) & 0xFFFFFFFFL) != 0x74746366L) /* ttcf */
		{
			/* no collection: a single font file has face index 0 only */
			return fontFileOffset == 0 ? 0 : -1;
		}
		final int numFonts = readBigEndianInt(collection, 8);
		// Long arithmetic keeps a huge count from overflowing. Example: numFonts 3 needs 12 + 4*3
		// = 24 bytes.
		if (numFonts <= 0 || 12L + 4L * numFonts > collection.length)
		{
			return -1;
		}
		for (int index = 0; index < numFonts; index++)
		{
			// When several entries share an offset, the first index wins.
			if (readBigEndianInt(collection, 12 + 4 * index) == fontFileOffset)
			{
				return index;
			}
		}
		return -1;
	}

	private static int readBigEndianInt(final byte[] bytes, final int position)
	{
		// Big-endian, as TrueType stores integers; & 0xFF stops sign extension. Bytes 00 00 01 02
		// read as 258. The caller must keep position + 3 in range.
		return (bytes[position] & 0xFF) << 24 | (bytes[position + 1] & 0xFF) << 16
				| (bytes[position + 2] & 0xFF) << 8 | bytes[position + 3] & 0xFF;
	}

	private static PdfSystemFont toSystemFont(final FontRegistry.FontEntry entry)
	{
		// Registry names and paths are UTF-8 byte strings.
		final String family = new String(entry.getName().toBytes(), StandardCharsets.UTF_8);
		final String pathText = new String(entry.getPath().toBytes(), StandardCharsets.UTF_8);
		return new PdfSystemFont(family, entry.isBold(), entry.isItalic(), Path.of(pathText));
	}
}
