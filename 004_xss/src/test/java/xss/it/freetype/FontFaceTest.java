/*
 * Tests FontFace through a FontEngine: opening from a path, from bytes and by index in a
 * collection, then reading names, metrics, flags, charmaps, glyph names, kerning, sizes and raw
 * sfnt tables. It uses DejaVu TrueType fonts, a CFF OpenType font and a Type 1 font, so each check
 * that runs on several formats covers different FreeType drivers. Failure cases check both forms
 * of open: tryOpen returns null, while open throws an exception of a type that tells a missing
 * file from bad font data.
 */
package xss.it.freetype;

import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class FontFaceTest
{
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own engine.
     */
    private final FontEngine engine = FontEngine.create();

    @Test
    void opensFromBytesPathAndCollectionIndex()
    {
        FontFace fromPath = engine.open(Fonts.DEJAVU, 0);
        FontFace fromBytes = FontFace.open(Fonts.bytes(Fonts.DEJAVU));
        assertEquals(fromPath.glyphCount(), fromBytes.glyphCount());
        assertSame(engine, fromPath.engine());

        byte[] ttc = Fonts.collection(Fonts.bytes(Fonts.DEJAVU), Fonts.bytes(Fonts.DEJAVU_BOLD));
        // Fonts.collection joins the two fonts into one collection, so it holds two faces and
        // index 1 is the bold one.
        assertEquals(2, engine.faceCount(ttc));
        FontFace bold = engine.open(ttc, 1);
        assertEquals(1, bold.faceIndex());
        assertEquals(2, bold.faceCount());
        assertEquals("DejaVuSans-Bold", bold.postScriptName().orElseThrow());
        assertTrue(bold.isBold());

        // Index 2 is one past the last face: tryOpen returns null while open throws with a message
        // naming the face.
        assertNull(engine.tryOpen(ttc, 2));
        FontFormatException noFace = assertThrows(FontFormatException.class, () -> engine.open(ttc, 2));
        assertTrue(noFace.getMessage().endsWith("no face 2"));
        byte[] noise = new byte[1000];
        // The fixed seed makes the noise the same on every run, so the test can't pass or fail by
        // chance.
        new java.util.Random(1).nextBytes(noise);
        assertNull(engine.tryOpen(noise, 0));
        assertEquals(0, engine.faceCount(new byte[0]));
    }

    @Test
    void reportsIdentityMetricsAndFlags()
    {
        FontFace sans = engine.open(Fonts.DEJAVU, 0);
        assertEquals(FontFormat.TRUETYPE, sans.format());
        assertEquals("DejaVu Sans", sans.familyName().orElseThrow());
        assertEquals("Book", sans.styleName().orElseThrow());
        assertEquals("DejaVuSans", sans.postScriptName().orElseThrow());
        assertEquals(2048, sans.unitsPerEm());
        assertTrue(sans.ascender() > 0 && sans.descender() < 0);
        // The descender is negative, so ascender minus descender is the full extent that the line
        // height must cover.
        assertTrue(sans.lineHeight() >= sans.ascender() - sans.descender());
        assertTrue(sans.maxAdvanceWidth() > 0 && sans.underlineThickness() > 0);
        GlyphBox box = sans.boundingBox();
        assertTrue(box.xMin() < box.xMax() && box.yMin() < 0 && box.yMax() > 0);
        assertTrue(sans.isScalable() && sans.isSfnt() && sans.hasKerning() && sans.hasGlyphNames());
        assertFalse(sans.isFixedWidth() || sans.isBold() || sans.isItalic() || sans.isCidKeyed()
                || sans.isMultipleMaster() || sans.isTricky());
        assertTrue(engine.open(Fonts.DEJAVU_MONO, 0).isFixedWidth());

        FontFace cff = engine.open(Fonts.C059_OTF, 0);
        assertEquals(FontFormat.CFF, cff.format());
        assertEquals(1000, cff.unitsPerEm());
        FontFace type1 = engine.open(Fonts.NIMBUS_T1, 0);
        assertEquals(FontFormat.TYPE1, type1.format());
        assertFalse(type1.isSfnt());
        assertEquals("FontFace[NimbusSans-Regular, TYPE1]", type1.toString());
    }

    @Test
    void selectsCharmapsAndWalksThem()
    {
        FontFace sans = engine.open(Fonts.DEJAVU, 0);
        assertEquals(CharEncoding.UNICODE, sans.charMap().orElseThrow().encoding());
        int euro = sans.glyphIndex(0x20AC);
        assertTrue(euro > 0);
        assertEquals(0, sans.glyphIndex(0x10FFFF));

        CharMap roman = sans.charMaps().stream().filter(m -> m.encoding() == CharEncoding.APPLE_ROMAN).findFirst().orElseThrow();
        assertEquals(1, roman.platformId());
        assertTrue(sans.selectCharMap(CharEncoding.APPLE_ROMAN));
        assertEquals(roman, sans.charMap().orElseThrow());
        // In the Apple Roman map code 0xDB is the euro sign, so it must give the same glyph that
        // 0x20AC gives under Unicode.
        assertEquals(euro, sans.glyphIndex(0xDB));
        assertFalse(sans.selectCharMap(CharEncoding.ADOBE_STANDARD));
        // An index equal to the number of charmaps is one past the last and must be refused.
        assertFalse(sans.selectCharMap(sans.charMaps().size()));
        assertTrue(sans.selectCharMap(0));
        assertEquals(0, sans.charMap().orElseThrow().index());

        int[] glyph = new int[1];
        long previous = -1;
        int count = 0;
        // firstChar and nextChar return the code and write its glyph into glyph[0]; a glyph of 0
        // ends the walk.
        for (long code = sans.firstChar(glyph); glyph[0] != 0; code = sans.nextChar(code, glyph))
        {
            assertTrue(code > previous);
            assertEquals(sans.glyphIndex(code), glyph[0]);
            previous = code;
            count++;
        }
        assertTrue(count > 3000);

        FontFace type1 = engine.open(Fonts.NIMBUS_T1, 0);
        assertTrue(type1.selectCharMap(CharEncoding.ADOBE_STANDARD));
        // In Adobe Standard encoding 0xA4 is the fraction slash, so this checks Type 1 glyph names
        // through that charmap.
        assertEquals("fraction", type1.glyphName(type1.glyphIndex(0xA4)).orElseThrow());
    }

    @Test
    void findsGlyphNamesBothWays()
    {
        for (Path font : new Path[] {Fonts.DEJAVU, Fonts.C059_OTF, Fonts.NIMBUS_T1})
        {
            FontFace face = engine.open(font, 0);
            int a = face.glyphIndex('A');
            assertEquals("A", face.glyphName(a).orElseThrow(), font.toString());
            assertEquals(a, face.glyphIndexOf("A"));
            assertEquals(face.glyphIndex(0x20AC), face.glyphIndexOf("Euro"));
            assertEquals(0, face.glyphIndexOf("no.such.glyph"));
        }
        // A glyph index far past the face's glyph count gives an empty name, not an exception.
        assertTrue(engine.open(Fonts.DEJAVU, 0).glyphName(1_000_000).isEmpty());
    }

    @Test
    void kernsPairsInFontUnits()
    {
        FontFace sans = engine.open(Fonts.DEJAVU, 0);
        int a = sans.glyphIndex('A');
        int v = sans.glyphIndex('V');
        int unscaled = sans.kerning(a, v);
        assertTrue(unscaled < 0);
        sans.setPixelSize(0, 12);
        // Kerning is in font units, so setting a pixel size must not change it.
        assertEquals(unscaled, sans.kerning(a, v));
        // Adding 10 000 to a glyph index gives one past the face's glyphs; such a pair has kerning
        // 0.
        assertEquals(0, sans.kerning(a, sans.glyphIndex('O') + 10_000));
    }

    @Test
    void setsPixelAndCharSizes()
    {
        FontFace sans = engine.open(Fonts.DEJAVU, 0);
        // No size has been set yet, so the face reports 0 pixels per em.
        assertEquals(0, sans.yPixelsPerEm());
        assertTrue(sans.setPixelSize(0, 32));
        assertEquals(32, sans.xPixelsPerEm());
        assertEquals(32, sans.yPixelsPerEm());
        // Sizes are 26.6 points: 12 * 64 is 12 points, at 72 dpi 12 pixels; a height of 0 takes
        // the width.
        assertTrue(sans.setCharSize(12 * 64, 0, 72, 72));
        assertEquals(12, sans.yPixelsPerEm());
        // At 300 dpi, 12 points give 12 * 300 / 72 = 50 pixels across and 24 points give 100
        // pixels down.
        assertTrue(sans.setCharSize(12 * 64, 24 * 64, 300, 300));
        assertEquals(50, sans.xPixelsPerEm());
        assertEquals(100, sans.yPixelsPerEm());
    }

    @Test
    void copiesRawSfntTables()
    {
        FontFace sans = engine.open(Fonts.DEJAVU, 0);
        byte[] head = sans.sfntTable("head").orElseThrow();
        assertEquals(54, head.length);
        // The head table is 54 bytes, with its fixed magic number at offset 12.
        assertEquals(0x5F0F3CF5, Fonts.getInt(head, 12));
        assertTrue(sans.sfntTable("zzzz").isEmpty());
        // A tag must have exactly four characters; three is an argument error, not a missing
        // table.
        assertThrows(FontArgumentException.class, () -> sans.sfntTable("hea"));

        FontFace bold = engine.open(Fonts.collection(Fonts.bytes(Fonts.DEJAVU), Fonts.bytes(Fonts.DEJAVU_BOLD)), 1);
        // A face in a collection must find its tables in its own directory, so its name table
        // equals the one from the standalone bold font.
        assertArrayEquals(engine.open(Fonts.DEJAVU_BOLD, 0).sfntTable("name").orElseThrow(), bold.sfntTable("name").orElseThrow());
        assertTrue(engine.open(Fonts.C059_OTF, 0).sfntTable("CFF ").isPresent());
        assertTrue(engine.open(Fonts.NIMBUS_T1, 0).sfntTable("head").isEmpty());
    }

    @Test
    void reportsFailuresWithTheirTypes()
    {
        assertThrows(FontIOException.class, () -> engine.open(Path.of("/no/such/font.ttf"), 0));
        byte[] damaged = Arrays.copyOf(Fonts.bytes(Fonts.NIMBUS_T1), 20_000);
        FontFormatException format = assertThrows(FontFormatException.class, () -> engine.open(damaged, 0));
        // Cutting the Type 1 font to 20 000 bytes is a format error, reported with FreeType's
        // error code 3.
        assertEquals(3, format.errorCode());
        // The Type 1 file holds a single face, so index 1 does not exist.
        assertNull(engine.tryOpen(Fonts.bytes(Fonts.NIMBUS_T1), 1));
    }
}
