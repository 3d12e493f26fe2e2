/*
 * Checks the public font layer against a purpose-built fixture font whose expected values are
 * known in advance. The tests cover variation axes and named instances, AAT feature selectors and
 * meta languages, BASE baselines and extents, colour palettes, layers, SVG and PNG glyphs, and the
 * paint callbacks. One face and one default font are built once in static fields and shared by
 * every test. Varied fonts are derived from them with withVariations and withNamedInstance.
 */
package xss.it.harfbuzz;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Variations, AAT features, meta, BASE and colour glyphs on fonts/fixture.ttf (built by
 * fonts/make_fixture.py). Glyphs: 1 A, 2 B, 3 C (COLRv0), 4 D (COLRv1), 5 E (PNG), 6 F (SVG).
 */
class ColorAndVariationTest {

    /**
     * Built during class initialisation, so a failure inside fixture() shows up as an
     * initialisation error in every test of the class.
     */
    static final Face FACE = Face.open(fixture());
    static final Font FONT = Font.of(FACE);
    static final Tag WGHT = Tag.of("wght");

    /**
     * Reads the fixture from the test classpath. An IOException is rethrown unchecked so that a
     * static field initialiser can call this method.
     */
    static byte[] fixture() {
        try (InputStream in = ColorAndVariationTest.class.getResourceAsStream("/fonts/fixture.ttf")) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void variationAxesAndInstances() {
        assertTrue(FACE.isVariable());
        VariationAxis weight = FACE.axis(WGHT).orElseThrow();
        assertEquals(100f, weight.min());
        assertEquals(400f, weight.defaultValue());
        assertEquals(900f, weight.max());
        assertFalse(weight.isHidden());
        assertEquals(1, FACE.axes().size());
        List<NamedInstance> instances = FACE.namedInstances();
        assertEquals(1, instances.size());
        assertEquals("Bold", FACE.name(instances.get(0).subfamilyNameId()).orElseThrow());
        assertArrayEquals(new float[] {700f}, instances.get(0).coordinates());
    }

    @Test
    void variableFontInstances() {
        // Glyph 1 (A) advances 600 at the default weight of 400, 800 at weight 900 and 700 at
        // weight 650. On this fixture the advance therefore grows by 100 for every 250 of weight.
        assertEquals(600, FONT.horizontalAdvance(1));
        assertEquals(800, FONT.withVariations(Variation.of(WGHT, 900)).horizontalAdvance(1));
        assertEquals(700, FONT.withVariations(Variation.parse("wght=650")).horizontalAdvance(1));
        // Named instance 0 is the Bold instance at weight 700, as the coordinates checked above
        // show: 600 + 300 × 100 / 250 = 720.
        Font bold = FONT.withNamedInstance(0);
        assertEquals(720, bold.horizontalAdvance(1));
        assertEquals(700f, bold.style(StyleAttribute.WEIGHT));
        // The serialised run shows glyph A at cluster 0 with advance 720, so shaping uses the
        // instance's coordinates as well.
        assertEquals("[A=0+720]", bold.shape("A").serialize());
        assertThrows(ShapingArgumentException.class, () -> FONT.withVariations((Variation) null));
    }

    @Test
    void aatFeaturesAndMetaLanguages() {
        assertArrayEquals(new int[] {1}, FACE.aatFeatureTypes());
        // Feature type 1 has enable selectors 2 and 4. A type the font lacks, such as 99, yields
        // an empty array, not an exception.
        assertArrayEquals(new int[] {2, 4}, FACE.aatEnableSelectors(1));
        assertEquals(0, FACE.aatEnableSelectors(99).length);
        assertEquals(List.of("Latn"), FACE.designLanguages());
        assertEquals(List.of("Latn", "Cyrl"), FACE.supportedLanguages());
    }

    @Test
    void baseTableBaselinesAndExtents() {
        // The language argument may be null here. The hanging baseline for Latin left-to-right
        // text is 650 units.
        assertEquals(OptionalInt.of(650), FONT.baseline(Baseline.HANGING, Direction.LTR, Script.LATIN, null));
        assertEquals(0, FONT.baselineOrFallback(Baseline.ROMAN, Direction.LTR, Script.LATIN, Language.of("en")));
        FontExtents extents = FONT.extents(Direction.LTR, Script.LATIN, null).orElseThrow();
        // The descender is negative, below the baseline, and the fixture's line gap is zero.
        assertArrayEquals(new int[] {750, -150, 0},
                new int[] {extents.ascender(), extents.descender(), extents.lineGap()});
    }

    @Test
    void colorPalettesLayersAndImages() {
        assertTrue(FACE.hasColorPalettes());
        List<ColorPalette> palettes = FACE.colorPalettes();
        assertEquals(2, palettes.size());
        assertEquals(0xFFFF0000, palettes.get(0).colors()[0]);
        assertEquals(0xFF00FF00, palettes.get(0).colors()[1]);
        // Only the low 24 bits of the third palette colour are compared, so its top byte may hold
        // any value.
        assertEquals(0x0000FF, palettes.get(0).colors()[2] & 0xFFFFFF);
        assertTrue(palettes.get(0).isUsableWithLightBackground());
        assertTrue(palettes.get(1).isUsableWithDarkBackground());
        assertTrue(FACE.hasColorLayers());
        // Glyph 3 (C) is drawn as two layers. The paint test below shows they are glyph 1 in
        // palette colour 0 and then glyph 2 in palette colour 1.
        List<ColorLayer> layers = FACE.colorLayers(3);
        assertEquals(2, layers.size());
        assertEquals(1, layers.get(0).glyph());
        assertEquals(1, layers.get(1).colorIndex());
        assertTrue(FACE.hasColorPaint());
        // Of the glyphs checked, glyph 4 (D) has paint and plain glyph 1 has none.
        assertTrue(FACE.hasColorPaint(4));
        assertFalse(FACE.hasColorPaint(1));
        assertTrue(FACE.hasSvgGlyphs());
        assertTrue(new String(FACE.svgDocument(6).orElseThrow()).startsWith("<svg"));
        assertTrue(FACE.hasPngGlyphs());
        byte[] png = FONT.pngGlyph(5).orElseThrow();
        // The PNG data for glyph 5 begins with the PNG signature. Glyph 1 has no bitmap, so the
        // result is an empty Optional.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(png, 4));
        assertTrue(FONT.pngGlyph(1).isEmpty());
    }

    /** Records paint calls as short strings. */
    static class Recorder implements PaintSink {
        /**
         * Each callback appends one short string, so a test can compare the whole call sequence as
         * a list.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Keeps the last colour line passed to linearGradient, so a test can use it after the
         * callback has returned.
         */
        ColorLine line;

        @Override
        public void pushClipGlyph(int glyph, Font font) {
            calls.add("clip " + glyph);
        }

        @Override
        public void popClip() {
            calls.add("pop");
        }

        @Override
        public void color(boolean isForeground, int color) {
            // Formats the colour as eight upper-case hex digits, so 0xFF00FF00 becomes "color
            // FF00FF00". The foreground flag is not recorded.
            calls.add(String.format("color %08X", color));
        }

        @Override
        public void linearGradient(ColorLine colorLine, float x0, float y0, float x1, float y1, float x2, float y2) {
            line = colorLine;
            // Records the stop count and the extend mode, for example "linear 2 REPEAT" for a
            // two-stop repeating gradient.
            calls.add("linear " + colorLine.colorStops().size() + " " + colorLine.extend());
        }
    }

    @Test
    void paintsLayeredAndGradientGlyphs() {
        Recorder layered = new Recorder();
        FONT.paintGlyph(3, layered, 0, 0xFF000000);
        // Each layer appears as a clip on its glyph, a fill with its palette colour and a pop, in
        // layer order.
        assertEquals(List.of("clip 1", "color FFFF0000", "pop", "clip 2", "color FF00FF00", "pop"),
                layered.calls.stream().filter(c -> !c.startsWith("push") && !c.startsWith("popT")).toList());

        Recorder gradient = new Recorder();
        // The COLRv1 glyph 4 reaches linearGradient with two stops and REPEAT extension, and
        // paintGlyphOrFail reports true.
        assertTrue(FONT.paintGlyphOrFail(4, gradient, 0, 0xFF000000));
        assertTrue(gradient.calls.contains("linear 2 REPEAT"));
        // a colour line is only valid inside its callback
        assertThrows(ShapingArgumentException.class, () -> gradient.line.colorStops());

        // Overrides the colour only for palette index 0. Returning empty for every other index
        // leaves index 1 at its palette colour FF00FF00.
        Recorder custom = new Recorder() {
            @Override
            public OptionalInt customPaletteColor(int colorIndex) {
                return colorIndex == 0 ? OptionalInt.of(0xFF123456) : OptionalInt.empty();
            }
        };
        FONT.paintGlyph(3, custom, 0, 0xFF000000);
        assertTrue(custom.calls.contains("color FF123456"));
        assertTrue(custom.calls.contains("color FF00FF00"));
        // A negative palette index is rejected.
        assertThrows(ShapingArgumentException.class, () -> FONT.paintGlyph(3, layered, -1, 0));
    }

    @Test
    void gradientHelpers() {
        // Here the third anchor is at right angles to the line through the first two, and the
        // reduced end points equal the first two anchors.
        float[] ends = ColorLine.reduceLinearAnchors(0, 0, 100, 0, 0, 100);
        assertArrayEquals(new float[] {0, 0, 100, 0}, ends);
        ColorStop[] stops = {new ColorStop(0.5f, false, 0xFFFF0000), new ColorStop(1f, false, 0xFF0000FF)};
        // The stops at 0.5 and 1 are rescaled in place to 0 and 1. The returned pair is the
        // original span, 0.5 to 1.
        assertArrayEquals(new float[] {0.5f, 1f}, ColorLine.normalizeColorStops(stops));
        assertEquals(0f, stops[0].offset());
        assertEquals(1f, stops[1].offset());
        List<Float> starts = new ArrayList<>();
        // With PAD extension over 0 to π, the callback receives each tile's start angle and
        // colours. The test only requires at least one tile.
        ColorLine.sweepGradientTiles(stops, PaintExtend.PAD, 0f, (float) Math.PI,
                (a0, c0, a1, c1) -> starts.add(a0));
        assertFalse(starts.isEmpty());
        assertThrows(ShapingArgumentException.class, () -> ColorLine.normalizeColorStops(new ColorStop[] {null}));
    }
}
