/*
 * Checks face loading and face queries against DejaVu Sans and DejaVu Serif, read from a fixed
 * system font directory, so those files must be installed at that path. The tests cover the
 * library version string and face counting in a single font and in a collection assembled in
 * memory. They also cover the errors for bad data, paths and indices, raw table access, character
 * coverage, names and layout-table listings. Finally they check that tables this font lacks give
 * empty results or false, while negative glyph or layer indices are rejected.
 */
package xss.it.harfbuzz;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Face queries on DejaVu Sans; expected values agree with fontTools and hb-shape. */
class FaceTest {

    static final Path DIR = Path.of("/usr/share/fonts/truetype/dejavu");
    /**
     * Opened once when the class is initialised and shared by every test.
     */
    static final Face FACE = Face.open(DIR.resolve("DejaVuSans.ttf"));

    @Test
    void loadsFacesAndCountsThem() throws Exception {
        // Only the shape of the version string is checked: three dot-separated runs of digits.
        assertTrue(HarfBuzz.upstreamVersion().matches("\\d+\\.\\d+\\.\\d+"));
        assertEquals(1, Face.faceCount(DIR.resolve("DejaVuSans.ttf")));
        // Builds a two-face collection from the Sans and Serif files. Index 1 opens Serif, and
        // opening without an index gives face 0, Sans.
        byte[] collection = collection(Files.readAllBytes(DIR.resolve("DejaVuSans.ttf")),
                Files.readAllBytes(DIR.resolve("DejaVuSerif.ttf")));
        assertEquals(2, Face.faceCount(collection));
        Face serif = Face.open(collection, 1);
        assertEquals(1, serif.index());
        assertEquals("DejaVu Serif", serif.familyName().orElseThrow());
        assertEquals("DejaVu Sans", Face.open(collection).familyName().orElseThrow());
    }

    @Test
    void badFontDataIsReported() {
        // Asking for face 1 of a single-face file fails with a message that names both the
        // requested index and the face count.
        ShapingFormatException noFace = assertThrows(ShapingFormatException.class,
                () -> Face.open(DIR.resolve("DejaVuSans.ttf"), 1));
        assertEquals("no face 1: the file has 1 face", noFace.getMessage());
        // Ten zero bytes are not a font. Opening them throws, while faceCount on the same bytes
        // returns 0 instead of throwing.
        ShapingFormatException notAFont = assertThrows(ShapingFormatException.class, () -> Face.open(new byte[10]));
        assertTrue(notAFont.getMessage().startsWith("not an OpenType"));
        assertEquals(0, Face.faceCount(new byte[10]));
        // Each kind of failure has its own exception type: a missing file is an I/O error, and
        // null data or a negative index is an argument error.
        assertThrows(ShapingIOException.class, () -> Face.open(DIR.resolve("missing.ttf")));
        assertThrows(ShapingArgumentException.class, () -> Face.open((byte[]) null));
        assertThrows(ShapingArgumentException.class, () -> Face.open(new byte[10], -1));
    }

    @Test
    void basicsAndRawTables() {
        assertEquals(6253, FACE.glyphCount());
        assertEquals(2048, FACE.unitsPerEm());
        assertEquals("Face[index=0, glyphs=6253, upem=2048]", FACE.toString());
        List<Tag> tags = FACE.tableTags();
        assertTrue(tags.containsAll(List.of(Tag.of("GSUB"), Tag.of("GPOS"), Tag.of("MATH"), Tag.of("glyf"))));
        assertTrue(FACE.hasTable(Tag.of("kern")));
        assertFalse(FACE.hasTable(Tag.of("COLR")));
        // The table comes back as raw bytes, 54 of them. The big-endian int at byte offset 12 is
        // compared with the expected constant.
        byte[] head = FACE.table(Tag.of("head")).orElseThrow();
        assertEquals(54, head.length);
        assertEquals(0x5F0F3CF5, ByteBuffer.wrap(head, 12, 4).getInt());
        // A table the font lacks gives an empty Optional. The tag "CFF " carries its trailing
        // space to make four characters.
        assertTrue(FACE.table(Tag.of("CFF ")).isEmpty());
    }

    @Test
    void characterCoverage() {
        // The code points come back in ascending order, which the binary search for U+FB01 below
        // relies on. The smallest is U+0020.
        int[] unicodes = FACE.unicodes();
        assertEquals(5918, unicodes.length);
        assertEquals(0x20, unicodes[0]);
        assertTrue(java.util.Arrays.binarySearch(unicodes, 0xFB01) >= 0);
        // The font has no variation selectors, so asking for the code points of one gives an empty
        // array.
        assertEquals(0, FACE.variationSelectors().length);
        assertEquals(0, FACE.variationUnicodes(0xFE00).length);
    }

    @Test
    void names() {
        assertEquals("DejaVu Sans", FACE.familyName().orElseThrow());
        assertEquals("Book", FACE.styleName().orElseThrow());
        assertEquals("DejaVu Sans", FACE.fullName().orElseThrow());
        assertEquals("DejaVuSans", FACE.postScriptName().orElseThrow());
        assertEquals("DejaVu Sans", FACE.name(FontName.FAMILY, Language.of("en")).orElseThrow());
        assertTrue(FACE.name(FontName.SAMPLE_TEXT).isEmpty());
        List<FontName> all = FACE.names();
        // Among all name records there must be one that is the PostScript name with an English
        // language tag.
        assertTrue(all.stream().anyMatch(n -> n.nameId() == FontName.POSTSCRIPT_NAME
                && n.text().equals("DejaVuSans") && n.language().toString().startsWith("en")));
    }

    @Test
    void layoutTableQueries() {
        assertTrue(FACE.hasSubstitution());
        assertTrue(FACE.hasPositioning());
        assertTrue(FACE.hasGlyphClasses());
        List<Tag> scripts = FACE.scripts(LayoutTable.SUBSTITUTION);
        // Only the first three script tags are compared, in the order the face lists them.
        assertEquals(List.of(Tag.of("DFLT"), Tag.of("arab"), Tag.of("armn")), scripts.subList(0, 3));
        assertEquals(List.of(Tag.of("KUR "), Tag.of("SND "), Tag.of("URD ")),
                FACE.languages(LayoutTable.SUBSTITUTION, Tag.of("arab")));
        assertTrue(FACE.features(LayoutTable.POSITIONING)
                .containsAll(List.of(Tag.of("kern"), Tag.of("mark"), Tag.of("mkmk"))));
        assertTrue(FACE.features(LayoutTable.SUBSTITUTION, Tag.of("latn"), null).contains(Tag.of("liga")));
        // An unknown script or language tag gives an empty list rather than an error. Only a null
        // table argument throws.
        assertTrue(FACE.languages(LayoutTable.SUBSTITUTION, Tag.of("zzzz")).isEmpty());
        assertTrue(FACE.features(LayoutTable.SUBSTITUTION, Tag.of("arab"), Tag.of("XYZ ")).isEmpty());
        assertThrows(ShapingArgumentException.class, () -> FACE.scripts(null));
    }

    @Test
    void tablesTheFontLacksGiveNothing() {
        assertFalse(FACE.isVariable());
        assertTrue(FACE.axes().isEmpty());
        assertTrue(FACE.namedInstances().isEmpty());
        assertEquals(0, FACE.aatFeatureTypes().length);
        assertTrue(FACE.designLanguages().isEmpty());
        assertFalse(FACE.hasColorPalettes());
        assertFalse(FACE.hasColorLayers());
        assertFalse(FACE.hasColorPaint());
        assertFalse(FACE.hasSvgGlyphs());
        assertFalse(FACE.hasPngGlyphs());
        // With no SVG table, any glyph's document is empty. A negative layer index is still
        // rejected as an argument error.
        assertTrue(FACE.svgDocument(36).isEmpty());
        assertThrows(ShapingArgumentException.class, () -> FACE.colorLayers(-1));
    }

    @Test
    void mathTablePresence() {
        assertTrue(FACE.hasMath());
        // The MATH table is present, but glyph 36 is not an extended shape. A negative glyph is
        // rejected.
        assertFalse(FACE.isMathExtendedShape(36));
        assertThrows(ShapingArgumentException.class, () -> FACE.isMathExtendedShape(-1));
    }

    /** A font collection of the given fonts, their table offsets moved past the collection header. */
    static byte[] collection(byte[]... fonts) {
        // The header is three 4-byte fields followed by one 4-byte offset per font. For two fonts
        // that is 12 + 8 = 20 bytes.
        int header = 12 + 4 * fonts.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer head = ByteBuffer.allocate(header).putInt(0x74746366).putInt(0x00010000).putInt(fonts.length);
        // Each font's offset is where that font starts in the output. With two fonts the offsets
        // are 20 and 20 plus the first font's length.
        int base = header;
        for (byte[] font : fonts) {
            head.putInt(base);
            base += font.length;
        }
        out.writeBytes(head.array());
        // Resets base to the header size so the second pass recomputes the same start positions
        // that were written into the header.
        base = header;
        for (byte[] font : fonts) {
            // Works on a copy so the caller's arrays are left unmodified.
            ByteBuffer copy = ByteBuffer.wrap(font.clone());
            // The table count is the unsigned 16-bit value at byte 4 of each font. Table records
            // are 16 bytes each, start at byte 12, and hold their offset field at byte 8 of the
            // record.
            int tables = copy.getShort(4) & 0xFFFF;
            for (int i = 0; i < tables; i++) {
                int at = 12 + 16 * i + 8;
                // In a collection, table offsets count from the start of the whole file. Each
                // offset is therefore shifted by where its font begins; without this shift every
                // table would point at the wrong bytes.
                copy.putInt(at, copy.getInt(at) + base);
            }
            out.writeBytes(copy.array());
            base += font.length;
        }
        return out.toByteArray();
    }
}
