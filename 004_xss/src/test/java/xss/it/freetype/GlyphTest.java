/*
 * Exercises glyph loading, outline walking, control boxes, emboldening and bitmap rendering on
 * real fonts through one engine. Positions and advances are checked as 26.6 fixed point (64 per
 * pixel) and the linear advance as 16.16. Each test opens a face, sets a pixel size, loads a glyph
 * with a GlyphLoad built by chained options, and then reads, decomposes or renders it.
 */
package xss.it.freetype;

import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class GlyphTest
{
    /**
     * JUnit makes a new instance for each test method, so every test gets its own engine; the LCD
     * test relies on this when it expects the default filter.
     */
    private final FontEngine engine = FontEngine.create();

    /** Counts the segments of an outline and takes the box of every point it is given. */
    private static class Recorder implements OutlineSink
    {
        int moves, lines, conics, cubics;
        /**
         * Extreme starting values let the first point set the box; a sink that sees no points
         * keeps them.
         */
        int xMin = Integer.MAX_VALUE, yMin = Integer.MAX_VALUE, xMax = Integer.MIN_VALUE, yMax = Integer.MIN_VALUE;

        private void point(int x, int y)
        {
            xMin = Math.min(xMin, x);
            yMin = Math.min(yMin, y);
            xMax = Math.max(xMax, x);
            yMax = Math.max(yMax, y);
        }

        @Override public void moveTo(int x, int y) { moves++; point(x, y); }
        @Override public void lineTo(int x, int y) { lines++; point(x, y); }
        /**
         * Control points are counted too, so the box matches the control box rather than the tight
         * ink bounds.
         */
        @Override public void conicTo(int cx, int cy, int x, int y) { conics++; point(cx, cy); point(x, y); }
        @Override public void cubicTo(int cx1, int cy1, int cx2, int cy2, int x, int y) { cubics++; point(cx1, cy1); point(cx2, cy2); point(x, y); }
    }

    private FontFace sized(Path font, int pixels)
    {
        FontFace face = engine.open(font, 0);
        assertTrue(face.setPixelSize(0, pixels));
        return face;
    }

    @Test
    void loadsWithOptionsHintingTargetAndTransform()
    {
        FontFace sans = sized(Fonts.DEJAVU, 32);
        int a = sans.glyphIndex('A');

        Glyph hinted = sans.loadGlyph(a, GlyphLoad.DEFAULT);
        // Hinting puts the advance on whole pixels, so in 26.6 it is a multiple of 64.
        assertEquals(0, hinted.advanceX() % 64);
        assertEquals(hinted.advanceX(), hinted.metrics().horiAdvance());
        assertEquals(a, hinted.index());

        GlyphMetrics unscaled = sans.loadGlyph(a, GlyphLoad.DEFAULT.scaled(false)).metrics();
        // Without scaling, metrics are in font units: the advance of A is 1401 of the 2048 units
        // per em the test assumes.
        assertEquals(1401, unscaled.horiAdvance());
        Glyph plain = sans.loadGlyph(a, GlyphLoad.DEFAULT.hinted(false));
        // 1401 * 32 * 65536 / 2048 = 1401 * 1024 = 1434624 in 16.16, within 2.
        assertEquals(1401 * 32 * 65536L / 2048, plain.linearHoriAdvance(), 2);
        int plainAdvance = plain.advanceX();
        // 32 * 64 / 2048 is 1, so the unhinted 26.6 advance is about 1401, roughly 21.9 pixels.
        assertEquals(1401 * 32 * 64 / 2048, plainAdvance, 1);

        GlyphLoad doubled = GlyphLoad.DEFAULT.hinted(false).transform(GlyphTransform.of(2, 0, 0, 2));
        assertEquals(2 * plainAdvance, sans.loadGlyph(a, doubled).advanceX(), 2);
        assertEquals(plainAdvance, sans.loadGlyph(a, GlyphLoad.DEFAULT.hinted(false)).advanceX(), "the transform lasts one load");
        // This fixed-point matrix turns the advance (1401, 0) into (0, 1401), so it moves from x
        // to y.
        Glyph rotated = sans.loadGlyph(a, GlyphLoad.DEFAULT.hinted(false).transform(GlyphTransform.ofFixed(0, -0x10000, 0x10000, 0)));
        assertEquals(0, rotated.advanceX(), 1);
        assertEquals(plainAdvance, rotated.advanceY(), 1);

        Glyph mono = sans.loadGlyph(a, GlyphLoad.DEFAULT.target(HintTarget.MONO).pedantic(true).bitmaps(false));
        assertEquals(0, mono.advanceX() % 64);

        // The engine's numeric error code for an out-of-range index comes through on the
        // exception.
        FontException missing = assertThrows(FontException.class, () -> sans.loadGlyph(1_000_000, GlyphLoad.DEFAULT));
        assertEquals(6, missing.errorCode());
        assertNull(sans.tryLoadGlyph(-1, GlyphLoad.DEFAULT));
        // hinted came from the same face before several later loads; reading its metrics now
        // throws a state exception.
        assertThrows(FontStateException.class, hinted::metrics);
    }

    @Test
    void decomposesMeasuresAndEmboldensOutlines()
    {
        FontFace sans = sized(Fonts.DEJAVU, 64);
        Glyph o = sans.loadGlyph(sans.glyphIndex('O'), GlyphLoad.DEFAULT.hinted(false));
        Recorder quadratic = new Recorder();
        assertTrue(o.decompose(quadratic));
        // O has an outer and an inner contour, hence two moves; TrueType outlines are quadratic,
        // so only conics appear.
        assertEquals(2, quadratic.moves);
        assertTrue(quadratic.conics > 0);
        assertEquals(0, quadratic.cubics);

        GlyphBox unscaled = o.controlBox(BoxMode.UNSCALED);
        assertEquals(new GlyphBox(quadratic.xMin, quadratic.yMin, quadratic.xMax, quadratic.yMax), unscaled);
        GlyphBox grid = o.controlBox(BoxMode.GRIDFIT);
        assertEquals(Math.floorDiv(unscaled.xMin(), 64) * 64, grid.xMin());
        // Gridfitting floors the minimum and ceils the maximum to 64; a yMax of 1300 gives (1300 +
        // 63) / 64 * 64 = 1344.
        assertEquals(Math.floorDiv(unscaled.yMax() + 63, 64) * 64, grid.yMax());
        assertEquals(new GlyphBox(grid.xMin() >> 6, grid.yMin() >> 6, grid.xMax() >> 6, grid.yMax() >> 6), o.controlBox(BoxMode.PIXELS));
        // >> 6 floors negative values as well, so TRUNCATE is the unscaled box divided down to
        // pixels.
        assertEquals(new GlyphBox(unscaled.xMin() >> 6, unscaled.yMin() >> 6, unscaled.xMax() >> 6, unscaled.yMax() >> 6), o.controlBox(BoxMode.TRUNCATE));

        assertTrue(o.embolden(128));
        GlyphBox bold = o.controlBox(BoxMode.UNSCALED);
        // Emboldening by 128 (two pixels) widens the box by 128 in total on each axis.
        assertEquals(unscaled.xMax() - unscaled.xMin() + 128, bold.xMax() - bold.xMin());
        assertEquals(unscaled.yMax() - unscaled.yMin() + 128, bold.yMax() - bold.yMin());

        // C059 is an OpenType font with CFF outlines, which are cubic, so no conics appear.
        FontFace cff = sized(Fonts.C059_OTF, 64);
        Recorder cubic = new Recorder();
        assertTrue(cff.loadGlyph(cff.glyphIndex('O'), GlyphLoad.DEFAULT.hinted(false)).decompose(cubic));
        assertTrue(cubic.cubics > 0);
        assertEquals(0, cubic.conics);

        Glyph space = sans.loadGlyph(sans.glyphIndex(' '), GlyphLoad.DEFAULT);
        Recorder none = new Recorder();
        assertTrue(space.decompose(none));
        // A space has an empty outline: decompose still succeeds, with no segments.
        assertEquals(0, none.moves);

        OutlineSink failing = new Recorder()
        {
            @Override public void lineTo(int x, int y) { throw new IllegalStateException("sink gave up"); }
        };
        Glyph e = sans.loadGlyph(sans.glyphIndex('E'), GlyphLoad.DEFAULT);
        // An exception thrown by the sink comes out of decompose unchanged, message included.
        assertEquals("sink gave up", assertThrows(IllegalStateException.class, () -> e.decompose(failing)).getMessage());
    }

    @Test
    void rendersNormalMonoAndLcd()
    {
        FontFace sans = sized(Fonts.DEJAVU, 32);
        int a = sans.glyphIndex('A');

        Glyph glyph = sans.loadGlyph(a, GlyphLoad.DEFAULT);
        GlyphBox pixels = glyph.controlBox(BoxMode.PIXELS);
        GlyphBitmap gray = glyph.render(RenderMode.NORMAL);
        assertEquals(PixelMode.GRAY, gray.pixelMode());
        assertEquals(pixels.xMax() - pixels.xMin(), gray.width());
        assertEquals(pixels.yMax() - pixels.yMin(), gray.rows());
        assertEquals(pixels.yMax(), gray.top());
        // The gray bitmap spans exactly the pixel control box, with top at its yMax and left at
        // its xMin.
        assertEquals(pixels.xMin(), gray.left());
        // Rows may be padded, so the buffer holds at least rows times pitch bytes rather than rows
        // times width.
        assertTrue(gray.buffer().length >= gray.rows() * gray.pitch());
        assertTrue(max(gray.buffer()) == 255);

        GlyphBitmap mono = sans.loadGlyph(a, GlyphLoad.DEFAULT.target(HintTarget.MONO)).render(RenderMode.MONO);
        assertEquals(PixelMode.MONO, mono.pixelMode());
        // One bit per pixel: a width of 20 needs at least 3 bytes a row, fewer than the gray
        // width.
        assertTrue(mono.pitch() >= (mono.width() + 7) / 8 && mono.pitch() < gray.width());

        GlyphBitmap lcd = sans.loadGlyph(a, GlyphLoad.DEFAULT.target(HintTarget.LCD)).render(RenderMode.LCD);
        assertEquals(PixelMode.LCD, lcd.pixelMode());
        assertEquals(0, lcd.width() % 3);
        // Three subpixels per pixel, and filtering may add padding, so the width is at least three
        // times the gray width.
        assertTrue(lcd.width() >= 3 * gray.width());
        GlyphBitmap lcdV = sans.loadGlyph(a, GlyphLoad.DEFAULT.target(HintTarget.LCD_V)).render(RenderMode.LCD_V);
        assertEquals(PixelMode.LCD_V, lcdV.pixelMode());
        assertEquals(0, lcdV.rows() % 3);

        Glyph space = sans.loadGlyph(sans.glyphIndex(' '), GlyphLoad.DEFAULT);
        GlyphBitmap empty = space.render(RenderMode.NORMAL);
        assertEquals(0, empty.width());
        assertEquals(0, empty.buffer().length);
    }

    @Test
    void lcdFilterOfTheEngineShapesLcdRenders()
    {
        FontFace sans = sized(Fonts.DEJAVU, 32);
        int a = sans.glyphIndex('A');
        assertEquals(LcdFilter.DEFAULT, engine.lcdFilter());
        byte[][] renders = new byte[3][];
        LcdFilter[] filters = {LcdFilter.NONE, LcdFilter.DEFAULT, LcdFilter.LIGHT};
        for (int i = 0; i < filters.length; i++)
        {
            engine.setLcdFilter(filters[i]);
            // The filter is read when the glyph is rendered, so each pass reflects the filter set
            // just before it.
            renders[i] = sans.loadGlyph(a, GlyphLoad.DEFAULT).render(RenderMode.LCD).buffer();
        }
        assertFalse(Arrays.equals(renders[0], renders[1]));
        assertFalse(Arrays.equals(renders[1], renders[2]));
        // the default filter spreads every edge into its neighbours, the light one less so
        assertTrue(nonZero(renders[1]) > nonZero(renders[2]));
        assertTrue(nonZero(renders[2]) > nonZero(renders[0]));
        // the filter is the engine's: another engine's renders keep their own
        FontFace other = FontEngine.create().open(Fonts.DEJAVU, 0);
        other.setPixelSize(0, 32);
        // The fresh engine still has the default filter after this one was left on LIGHT, and its
        // render equals the default one.
        assertArrayEquals(renders[1], other.loadGlyph(a, GlyphLoad.DEFAULT).render(RenderMode.LCD).buffer());
        assertThrows(FontArgumentException.class, () -> engine.setLcdFilter(null));
    }

    private static int max(byte[] pixels)
    {
        int max = 0;
        for (byte pixel : pixels)
        {
            // & 0xFF reads the byte as 0..255; full coverage is stored as the signed byte -1.
            max = Math.max(max, pixel & 0xFF);
        }
        return max;
    }

    private static int nonZero(byte[] pixels)
    {
        int count = 0;
        for (byte pixel : pixels)
        {
            count += pixel != 0 ? 1 : 0;
        }
        return count;
    }
}
