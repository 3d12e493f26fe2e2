package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.List;

/** Font source that resolves fonts by name, index, or loaded name. */
public interface FontLookup {
	/** A font this source can supply: its name and encoding. */
	record FontEntry(PdfKey name, FontCharset encoding) {
	}

	/** Four-character table tag for {@code name}. */
	int NAME_TAG = fourCcToInt('n', 'a', 'm', 'e');
	/** Four-character TrueType collection tag. */
	int TTCF_TAG = fourCcToInt('t', 't', 'c', 'f');

	static int fourCcToInt(char a, char b, char c, char d) {
		// Packs the four characters big-endian, one byte each. For example, 'n','a','m','e' gives
		// 0x6E616D65, which matches a 32-bit big-endian tag read from a font. Characters above
		// 0xFF would overlap the neighbouring byte.
		return (a << 24) | (b << 16) | (c << 8) | d;
	}

	/**
	 * Opens a font.
	 *
	 * @param weight requested weight, 400 regular to 900 black
	 * @param italic whether an italic face is asked for
	 * @param encoding requested encoding
	 * @param styleFlags PDF font flags
	 * @param fontName requested font name
	 * @return opened font
	 */
	Object openFont(int weight, boolean italic, FontCharset encoding, int styleFlags, PdfKey fontName);

	/**
	 * Loads data for a named font.
	 *
	 * @param name loaded font name
	 * @return loaded font data
	 */
	Object loadFont(PdfKey name);

	/**
	 * Returns the names this source can provide.
	 *
	 * @return font names
	 */
	default List<PdfKey> listNames() {
		// By default a source advertises no names, so listEntries is empty too.
		return List.of();
	}

	/**
	 * Returns font entries this source can provide, each name paired with the default encoding.
	 *
	 * @return font entries
	 */
	default List<FontEntry> listEntries() {
		// Returns a new mutable list in listNames order, with every entry given Encoding.DEFAULT
		// rather than a per-font encoding.
		List<FontEntry> entries = new ArrayList<>();
		for (PdfKey name : listNames()) {
			entries.add(new FontEntry(name, FontCharset.DEFAULT));
		}
		return entries;
	}

	/**
	 * Returns a font table by tag.
	 *
	 * @param font opened font
	 * @param tableTag four-character table tag
	 * @return table bytes, or {@code null}
	 */
	byte[] getTable(Object font, int tableTag);

	/**
	 * Returns a font table size by tag.
	 *
	 * @param font opened font
	 * @param tableTag four-character table tag
	 * @return table size, or 0 if the table is absent
	 */
	default int getTableSize(Object font, int tableTag) {
		// The default fetches the whole table just to measure it. A null table is reported as size
		// 0, the same as an empty one.
		byte[] table = getTable(font, tableTag);
		return table == null ? 0 : table.length;
	}

	/**
	 * Returns the font name.
	 *
	 * @param font opened font
	 * @return font name
	 */
	PdfKey getFontName(Object font);

	/**
	 * Returns the encoding for the font.
	 *
	 * @param font opened font
	 * @return encoding
	 */
	FontCharset getEncoding(Object font);

	/**
	 * Releases an opened font.
	 *
	 * @param font opened font
	 */
	void releaseFont(Object font);

	/** Scans for the fonts that listEntries then lists. */
	void scan();
}
