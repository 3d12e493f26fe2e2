/*
 * Loads one face of a font file from bytes or from a path into an immutable native source, then
 * answers queries by passing that source to native helper classes. Most list queries make two
 * calls: the first, with empty buffers, learns the total, and the second fills a buffer of that
 * size while a one-element count array comes back holding how many entries were written. Only that
 * many entries are converted. Results are returned as fresh Java arrays, copied byte ranges or
 * unmodifiable lists.
 */
package xss.it.harfbuzz;

import com.daldevo.it.font.AatLayout;
import com.daldevo.it.font.CodepointSet;
import com.daldevo.it.font.ColorTables;
import com.daldevo.it.font.FontVariations;
import com.daldevo.it.font.HbFace;
import com.daldevo.it.font.MathTable;
import com.daldevo.it.font.MetaTable;
import com.daldevo.it.font.NameEntry;
import com.daldevo.it.font.NameTable;
import com.daldevo.it.font.HbLanguage;
import com.daldevo.it.font.OpenTypeLayout;
import com.daldevo.it.font.HbBlob;
import com.daldevo.it.font.Unicode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public final class Face {

	private final HbFace handle;
	private final int faceIndex;

	private Face(HbFace handle, int faceIndex) {
		this.handle = handle;
		this.faceIndex = faceIndex;
	}

	public static Face open(byte[] data) {
		return open(data, 0);
	}

	public static Face open(byte[] data, int index) {
		if (data == null) {
			throw new ShapingArgumentException("font data is required");
		}
		if (index < 0) {
			throw new ShapingArgumentException("face index must not be negative: " + index);
		}
		// The whole array is wrapped as a blob. faceCount on it returns 0 for data that is not a
		// recognised font, and this is reported before the index is checked.
		HbBlob blob = HbBlob.fromBytes(data, data.length, 1);
		int count = HbFace.faceCount(blob);
		if (count == 0) {
			throw new ShapingFormatException("not an OpenType, TrueType or font collection file (" + data.length + " bytes)");
		}
		// For example, asking for index 1 in a single-face file gives "no face 1: the file has 1
		// face".
		if (index >= count) {
			throw new ShapingFormatException(
					"no face " + index + ": the file has " + count + (count == 1 ? " face" : " faces"));
		}
		HbFace source = HbFace.create(blob, index);
		if (source == null) {
			throw new ShapingFormatException("face " + index + " cannot be read");
		}
		// The source is made immutable before the Face is built around it.
		HbFace.makeImmutable(source);
		return new Face(source, index);
	}

	public static Face open(Path file) {
		return open(file, 0);
	}

	public static Face open(Path file, int index) {
		// The path variants read the whole file into memory and then take the byte-array path.
		return open(readFile(file), index);
	}

	public static int faceCount(byte[] data) {
		if (data == null) {
			throw new ShapingArgumentException("font data is required");
		}
		return HbFace.faceCount(HbBlob.fromBytes(data, data.length, 1));
	}

	public static int faceCount(Path file) {
		return faceCount(readFile(file));
	}

	private static byte[] readFile(Path file) {
		if (file == null) {
			throw new ShapingArgumentException("a font file is required");
		}
		try {
			return Files.readAllBytes(file);
		} catch (IOException | OutOfMemoryError error) {
			throw new ShapingIOException("cannot read " + file + ": " + error.getMessage(), error);
		}
	}

	public int index() {
		return faceIndex;
	}

	public int glyphCount() {
		return HbFace.glyphCount(handle);
	}

	public int unitsPerEm() {
		return HbFace.unitsPerEm(handle);
	}

	public List<Tag> tableTags() {
		// First pass: an empty array and a zero count return the total. The second pass fills a
		// buffer of that size, and count[0] comes back as the number of tags written.
		int[] count = {0};
		int total = HbFace.tableTags(handle, 0, count, new int[0]);
		int[] tags = new int[total];
		count[0] = total;
		HbFace.tableTags(handle, 0, count, tags);
		List<Tag> result = new ArrayList<>(count[0]);
		for (int i = 0; i < count[0]; i++) {
			result.add(Tag.of(tags[i]));
		}
		return Collections.unmodifiableList(result);
	}

	public boolean hasTable(Tag tag) {
		// A table counts as present only when its referenced length is above zero, so an empty
		// table is treated as absent.
		return tableLength(tag) > 0;
	}

	public Optional<byte[]> table(Tag tag) {
		if (tag == null) {
			throw new ShapingArgumentException("a table tag is required");
		}
		HbBlob blob = HbFace.referenceTable(handle, tag.value());
		int length = HbBlob.length(blob);
		if (length == 0) {
			return Optional.empty();
		}
		// The returned backing array can start before the table; blob.offset() and the length pick
		// out the table's bytes, which are copied.
		byte[] buffer = HbBlob.data(blob, null);
		int offset = blob.offset();
		return Optional.of(Arrays.copyOfRange(buffer, offset, offset + length));
	}

	private int tableLength(Tag tag) {
		if (tag == null) {
			throw new ShapingArgumentException("a table tag is required");
		}
		return HbBlob.length(HbFace.referenceTable(handle, tag.value()));
	}

	public int[] unicodes() {
		CodepointSet set = new CodepointSet();
		HbFace.collectUnicodes(handle, set);
		return collectCodepoints(set);
	}

	public int[] variationSelectors() {
		CodepointSet set = new CodepointSet();
		HbFace.collectVariationSelectors(handle, set);
		return collectCodepoints(set);
	}

	public int[] variationUnicodes(int variationSelector) {
		CodepointSet set = new CodepointSet();
		HbFace.collectVariationUnicodes(handle, variationSelector, set);
		return collectCodepoints(set);
	}

	public List<FontName> names() {
		int[] count = {0};
		NameEntry[] records = NameTable.listNames(handle, count);
		List<FontName> result = new ArrayList<>(count[0]);
		for (int i = 0; i < count[0]; i++) {
			NameEntry record = records[i];
			// Entries that have no language are left out, and so are entries whose text readName
			// cannot find.
			if (record.language == null) {
				continue;
			}
			String value = readName(record.nameId, record.language);
			if (value != null) {
				result.add(new FontName(record.nameId, Language.wrap(record.language), value));
			}
		}
		return Collections.unmodifiableList(result);
	}

	public Optional<String> name(int nameId) {
		// No language is passed, which leaves the choice of entry to NameTable.getName.
		return Optional.ofNullable(readName(nameId, null));
	}

	public Optional<String> name(int nameId, Language language) {
		if (language == null) {
			throw new ShapingArgumentException("a language is required");
		}
		return Optional.ofNullable(readName(nameId, language.handle()));
	}

	public Optional<String> familyName() {
		// typographic family name, else the plain family name
		Optional<String> value = name(16);
		return value.isPresent() ? value : name(1);
	}

	public Optional<String> styleName() {
		// typographic subfamily name, else the plain subfamily name
		Optional<String> value = name(17);
		return value.isPresent() ? value : name(2);
	}

	public Optional<String> fullName() {
		return name(4);
	}

	public Optional<String> postScriptName() {
		return name(6);
	}

	private String readName(int id, HbLanguage language) {
		// A zero-size first call returns the name's length, and 0 means the name is missing, which
		// gives null. The second call uses length+1 chars (for example 6 for a length of 5), and
		// size[0] returns how many chars were written, which bounds the String.
		int length = NameTable.getName(handle, id, language, new int[]{0}, new char[0]);
		if (length == 0) {
			return null;
		}
		char[] buffer = new char[length + 1];
		int[] size = {buffer.length};
		NameTable.getName(handle, id, language, size, buffer);
		return new String(buffer, 0, size[0]);
	}

	public boolean isVariable() {
		return FontVariations.hasData(handle);
	}

	public List<VariationAxis> axes() {
		int total = FontVariations.axisCount(handle);
		// The records are created in advance for the native call to fill. Bit 0 of each record's
		// flags becomes the final VariationAxis argument.
		FontVariations.AxisInfo[] records = new FontVariations.AxisInfo[total];
		for (int i = 0; i < total; i++) {
			records[i] = new FontVariations.AxisInfo();
		}
		int[] count = {total};
		FontVariations.axisInfos(handle, 0, count, records);
		List<VariationAxis> result = new ArrayList<>(count[0]);
		for (int i = 0; i < count[0]; i++) {
			FontVariations.AxisInfo record = records[i];
			result.add(new VariationAxis(record.axisIndex, Tag.of(record.tag), record.nameId, record.minValue,
					record.defaultValue, record.maxValue, (record.flags & 1) != 0));
		}
		return Collections.unmodifiableList(result);
	}

	public Optional<VariationAxis> axis(Tag tag) {
		if (tag == null) {
			throw new ShapingArgumentException("an axis tag is required");
		}
		// Rebuilds the full axis list on each call and returns the first axis whose tag is equal.
		for (VariationAxis axis : axes()) {
			if (axis.tag().equals(tag)) {
				return Optional.of(axis);
			}
		}
		return Optional.empty();
	}

	public List<NamedInstance> namedInstances() {
		int total = FontVariations.namedInstanceCount(handle);
		int axisCount = FontVariations.axisCount(handle);
		List<NamedInstance> result = new ArrayList<>(total);
		for (int i = 0; i < total; i++) {
			// Each instance gets its own coordinate array sized to the axis count. If fewer
			// coordinates come back, the array is trimmed; for example, 3 axes with 2 written
			// gives length 2.
			float[] coords = new float[axisCount];
			int[] count = {axisCount};
			FontVariations.namedInstanceCoords(handle, i, count, coords);
			result.add(new NamedInstance(i, FontVariations.instanceSubfamilyNameId(handle, i),
					FontVariations.instancePostScriptNameId(handle, i),
					count[0] == axisCount ? coords : Arrays.copyOf(coords, count[0])));
		}
		return Collections.unmodifiableList(result);
	}

	public boolean hasSubstitution() {
		return OpenTypeLayout.hasSubstitution(handle);
	}

	public boolean hasPositioning() {
		return OpenTypeLayout.hasPositioning(handle);
	}

	public boolean hasGlyphClasses() {
		return OpenTypeLayout.hasGlyphClasses(handle);
	}

	public List<Tag> scripts(LayoutTable table) {
		// The table's tag value is what the native layout calls take as their table argument.
		int layout = layoutTableIndex(table);
		int[] count = {0};
		int total = OpenTypeLayout.scriptTags(handle, layout, 0, count, new int[0]);
		int[] tags = new int[total];
		count[0] = total;
		OpenTypeLayout.scriptTags(handle, layout, 0, count, tags);
		return tagsOf(tags, count[0]);
	}

	public List<Tag> languages(LayoutTable table, Tag script) {
		int layout = layoutTableIndex(table);
		// A script the table lacks gives an empty list instead of an error.
		int scriptIndex = scriptIndex(layout, script);
		if (scriptIndex < 0) {
			return Collections.emptyList();
		}
		int[] count = {0};
		int total = OpenTypeLayout.languageTags(handle, layout, scriptIndex, 0, count, new int[0]);
		int[] tags = new int[total];
		count[0] = total;
		OpenTypeLayout.languageTags(handle, layout, scriptIndex, 0, count, tags);
		return tagsOf(tags, count[0]);
	}

	public List<Tag> features(LayoutTable table) {
		int layout = layoutTableIndex(table);
		int[] count = {0};
		int total = OpenTypeLayout.featureTags(handle, layout, 0, count, new int[0]);
		int[] tags = new int[total];
		count[0] = total;
		OpenTypeLayout.featureTags(handle, layout, 0, count, tags);
		return tagsOf(tags, count[0]);
	}

	public List<Tag> features(LayoutTable table, Tag script, Tag language) {
		int layout = layoutTableIndex(table);
		int scriptIndex = scriptIndex(layout, script);
		if (scriptIndex < 0) {
			return Collections.emptyList();
		}
		// 0xFFFF selects the script's default language
		int languageIndex = 0xFFFF;
		if (language != null) {
			// The language index is the language's position in languages(table, script), so a
			// language the script lacks gives an empty list.
			languageIndex = languages(table, script).indexOf(language);
			if (languageIndex < 0) {
				return Collections.emptyList();
			}
		}
		int[] count = {0};
		int total = OpenTypeLayout.languageFeatureTags(handle, layout, scriptIndex, languageIndex, 0, count, new int[0]);
		int[] tags = new int[total];
		count[0] = total;
		OpenTypeLayout.languageFeatureTags(handle, layout, scriptIndex, languageIndex, 0, count, tags);
		return tagsOf(tags, count[0]);
	}

	private static int layoutTableIndex(LayoutTable table) {
		if (table == null) {
			throw new ShapingArgumentException("a layout table is required");
		}
		return table.tagValue();
	}

	private int scriptIndex(int layoutTableIndex, Tag script) {
		if (script == null) {
			throw new ShapingArgumentException("a script tag is required");
		}
		int[] index = {0};
		// findScript writes the index into index[0] when it succeeds. Callers read -1 as not
		// found.
		return OpenTypeLayout.findScript(handle, layoutTableIndex, script.value(), index) ? index[0] : -1;
	}

	private static List<Tag> tagsOf(int[] tags, int count) {
		List<Tag> result = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			result.add(Tag.of(tags[i]));
		}
		return Collections.unmodifiableList(result);
	}

	public int[] aatFeatureTypes() {
		// The first call's result sizes the buffer. The second call fills it, and the copy is
		// trimmed to count[0] in case fewer types were written.
		int total = AatLayout.featureTypes(handle, 0, null, null);
		int[] count = {total};
		int[] types = new int[total];
		AatLayout.featureTypes(handle, 0, count, types);
		return Arrays.copyOf(types, count[0]);
	}

	public int[] aatEnableSelectors(int featureType) {
		int total = AatLayout.featureSelectorInfos(handle, featureType, 0, null, null, null);
		int[] count = {total};
		// each selector record takes four ints
		int[] records = new int[total * 4];
		AatLayout.featureSelectorInfos(handle, featureType, 0, count, records, null);
		int[] selectors = new int[count[0]];
		for (int i = 0; i < count[0]; i++) {
			// Only the second int of each record is kept; for example, record 2 reads records[9].
			selectors[i] = records[i * 4 + 1];
		}
		return selectors;
	}

	public boolean hasMath() {
		return MathTable.hasData(handle);
	}

	public boolean isMathExtendedShape(int glyph) {
		if (glyph < 0) {
			throw new ShapingArgumentException("glyph id must not be negative: " + glyph);
		}
		return MathTable.isGlyphExtendedShape(handle, glyph);
	}

	public List<String> designLanguages() {
		return readLanguages(MetaTable.DESIGN_LANGUAGES);
	}

	public List<String> supportedLanguages() {
		return readLanguages(MetaTable.SUPPORTED_LANGUAGES);
	}

	/**
	 * The meta entry is read as UTF-8 text and split on commas, with items trimmed and blank ones
	 * dropped, so "en, ,fr" gives [en, fr]. A missing entry gives an empty list.
	 */
	private List<String> readLanguages(int tag) {
		HbBlob blob = MetaTable.referenceEntry(handle, tag);
		int length = HbBlob.length(blob);
		if (length == 0) {
			return Collections.emptyList();
		}
		String text = new String(HbBlob.data(blob, null), blob.offset(), length, StandardCharsets.UTF_8);
		List<String> result = new ArrayList<>();
		for (String token : text.split(",")) {
			String trimmed = token.trim();
			if (!trimmed.isEmpty()) {
				result.add(trimmed);
			}
		}
		return Collections.unmodifiableList(result);
	}

	public boolean hasColorPalettes() {
		return ColorTables.hasPalettes(handle);
	}

	public List<ColorPalette> colorPalettes() {
		int total = ColorTables.paletteCount(handle);
		List<ColorPalette> result = new ArrayList<>(total);
		for (int i = 0; i < total; i++) {
			// A first call with empty buffers gives this palette's colour count, which sizes the
			// second call.
			int colours = ColorTables.paletteColors(handle, i, 0, new int[]{0}, new int[0]);
			int[] packed = new int[colours];
			int[] count = {colours};
			ColorTables.paletteColors(handle, i, 0, count, packed);
			int[] values = new int[count[0]];
			for (int p = 0; p < values.length; p++) {
				int color = packed[p];
				// Repacks each native colour as ARGB, with alpha in the top byte and blue in the
				// bottom byte, using the Unicode channel accessors.
				values[p] = (Unicode.alpha(color) << 24)
						| (Unicode.red(color) << 16)
						| (Unicode.green(color) << 8)
						| Unicode.blue(color);
			}
			int flags = ColorTables.paletteFlags(handle, i);
			// Bit 0 of the flags becomes the light-background flag and bit 1 the dark one; for
			// example, flags 3 sets both.
			result.add(new ColorPalette(i, ColorTables.paletteNameId(handle, i),
					(flags & 1) != 0,
					(flags & 2) != 0, values));
		}
		return Collections.unmodifiableList(result);
	}

	public boolean hasColorLayers() {
		return ColorTables.hasLayers(handle);
	}

	public List<ColorLayer> colorLayers(int glyph) {
		int id = checkGlyph(glyph);
		int total = ColorTables.glyphLayers(handle, id, 0, new int[]{0}, new int[0]);
		// glyph id and colour index per layer
		int[] halves = new int[total * 2];
		int[] count = {total};
		ColorTables.glyphLayers(handle, id, 0, count, halves);
		List<ColorLayer> result = new ArrayList<>(count[0]);
		for (int i = 0; i < count[0]; i++) {
			// Entries come in pairs: layer i's glyph is at 2i and its colour index at 2i+1.
			result.add(new ColorLayer(halves[2 * i], halves[2 * i + 1]));
		}
		return Collections.unmodifiableList(result);
	}

	public boolean hasColorPaint() {
		return ColorTables.hasPaint(handle);
	}

	public boolean hasColorPaint(int glyph) {
		return ColorTables.glyphHasPaint(handle, checkGlyph(glyph));
	}

	public boolean hasSvgGlyphs() {
		return ColorTables.hasSvg(handle);
	}

	public Optional<byte[]> svgDocument(int glyph) {
		// A glyph without an SVG document gives an empty Optional through the zero-length check in
		// tableBytes.
		return tableBytes(ColorTables.referenceSvg(handle, checkGlyph(glyph)));
	}

	public boolean hasPngGlyphs() {
		return ColorTables.hasPng(handle);
	}

	/**
	 * Shared by the blob lookups: a zero length means absent, and otherwise the blob's range of
	 * its backing array is copied out.
	 */
	static Optional<byte[]> tableBytes(HbBlob blob) {
		int length = HbBlob.length(blob);
		if (length == 0) {
			return Optional.empty();
		}
		byte[] buffer = HbBlob.data(blob, null);
		int offset = blob.offset();
		return Optional.of(Arrays.copyOfRange(buffer, offset, offset + length));
	}

	/**
	 * Only negative ids are rejected; no upper bound against glyphCount is checked here.
	 */
	private static int checkGlyph(int glyph) {
		if (glyph < 0) {
			throw new ShapingArgumentException("glyph id must not be negative: " + glyph);
		}
		return glyph;
	}

	static int[] collectCodepoints(CodepointSet set) {
		int[] result = new int[set.size()];
		// The cursor starts at -1 and set.next moves it to each member in turn. The array is sized
		// from set.size() and trimmed if fewer members arrive before next returns false.
		int[] cursor = {-1};
		int index = 0;
		while (index < result.length && set.next(cursor)) {
			result[index++] = cursor[0];
		}
		return index == result.length ? result : Arrays.copyOf(result, index);
	}

	HbFace nativeFace() {
		return handle;
	}

	@Override
	public String toString() {
		// Printing a Face makes two native queries, for the glyph count and the units per em.
		return "Face[index=" + faceIndex + ", glyphs=" + glyphCount() + ", upem=" + unitsPerEm() + "]";
	}
}
