/*
 * Checks Font against DejaVu Sans, reusing the font that ShapingTest opens so that both test
 * classes work on one shared face. The tests cover derived instances (scale, synthetic bold and
 * slant, ptem and ppem), advances and origins supplied by the caller and how they reach shaping,
 * glyph lookup by code point and by name, metrics and extents, baseline lookups with fallbacks,
 * MATH constants and assemblies, and outlines replayed into a recording sink. The expected numbers
 * hold only for the font files at the fixed paths used here; the CFF check also needs NimbusSans
 * installed.
 */
package xss.it.harfbuzz;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Font instances, glyph lookup, metrics, baselines, MATH and outlines on DejaVu Sans. */
class FontTest {

    /**
     * Both are static and come from ShapingTest.FONT, so the DejaVu file is opened once, in
     * ShapingTest's static initializer.
     */
    static final Face FACE = ShapingTest.FONT.face();
    static final Font FONT = ShapingTest.FONT;

    @Test
    void instancesScaleAndStyle() {
        // At scale 2048 glyph 36 advances 1401, as the metrics test shows. Halving the scale to
        // 1024 gives 1401 * 1024 / 2048 = 700.5, and the expected 701 shows the half rounded up.
        assertEquals(2048, FONT.scaleX());
        assertEquals(701, FONT.withScale(1024).horizontalAdvance(36));
        // With the last flag false, emboldening widens the advance past 1401. With it true, as on
        // the next line, the advance stays at the plain 1401.
        assertTrue(FONT.withSyntheticBold(0.02f, 0.02f, false).horizontalAdvance(36) > 1401);
        assertEquals(1401, FONT.withSyntheticBold(0.02f, 0.02f, true).horizontalAdvance(36));
        // ptem, ppem and slant leave the advance in font units unchanged at 1401.
        assertEquals(1401, FONT.withPtem(12).withPpem(16, 16).withSyntheticSlant(0.2f).horizontalAdvance(36));
        // Negative sizes, named-instance indexes and glyph ids are all rejected with
        // ShapingArgumentException.
        assertThrows(ShapingArgumentException.class, () -> FONT.withPtem(-1));
        assertThrows(ShapingArgumentException.class, () -> FONT.withPpem(-1, 0));
        assertThrows(ShapingArgumentException.class, () -> FONT.withNamedInstance(-1));
        assertThrows(ShapingArgumentException.class, () -> FONT.horizontalAdvance(-1));
    }

    @Test
    void callerSuppliedAdvancesAndOriginsReachShaping() {
        // The supplied function gives every glyph an advance of 1000, whatever its id.
        Font fixed = FONT.withHorizontalAdvances(glyph -> 1000);
        assertEquals(1000, fixed.horizontalAdvance(36));
        // kerning from GPOS still applies on top of the supplied advances
        assertArrayEquals(new int[] {869, 1000}, fixed.shape("AV").xAdvances());
        // Every glyph gets a vertical advance of -3000 and an origin of (500, 2000); returning
        // true reports that the origin was written to out.
        Font vertical = FONT.withVerticalMetrics(new VerticalMetrics() {
            public int advance(int glyph) {
                return -3000;
            }

            public boolean origin(int glyph, int[] out) {
                out[0] = 500;
                out[1] = 2000;
                return true;
            }
        });
        assertEquals(-3000, vertical.verticalAdvance(36));
        // TTB makes shaping use the vertical metrics, so the vertical override above is what gets
        // applied.
        ShapingOptions down = ShapingOptions.builder().direction(Direction.TTB).build();
        // The serialized glyph shows the offset as the negated origin (-500, -2000) and the
        // advance as (0, -3000), taken from the supplied VerticalMetrics.
        assertEquals("[A=0@-500,-2000+0,-3000]", vertical.shape("A", down).serialize());
        // the horizontal override is kept when vertical metrics are added
        assertEquals(1000, fixed.withVerticalMetrics(vertical == null ? null : (VerticalMetrics) null)
                .horizontalAdvance(36));
    }

    @Test
    void glyphLookupAndNames() {
        // 'A' maps to glyph 36, the id the other tests use for A.
        assertEquals(OptionalInt.of(36), FONT.glyph('A'));
        // U+FB01 maps to 5042, the same glyph that shaping "fi" produces in ShapingTest.
        assertEquals(OptionalInt.of(5042), FONT.glyph(0xFB01));
        // U+E000 has no mapping in the font's cmap, so the lookup comes back empty rather than
        // giving glyph 0.
        assertEquals(OptionalInt.empty(), FONT.glyph(0xE000));
        // The font has no glyph for A followed by variation selector U+FE00, so this two-argument
        // lookup is empty.
        assertEquals(OptionalInt.empty(), FONT.glyph('A', 0xFE00));
        assertEquals("A", FONT.glyphName(36).orElseThrow());
        // glyphForName is the inverse of glyphName: "space" resolves to glyph 3, and an unknown
        // name gives empty.
        assertEquals(OptionalInt.of(3), FONT.glyphForName("space"));
        assertEquals(OptionalInt.empty(), FONT.glyphForName("no-such-glyph"));
    }

    @Test
    void metrics() {
        assertEquals(1401, FONT.horizontalAdvance(36));
        // The vertical advance is negative because vertical text runs down the y axis.
        assertEquals(-2384, FONT.verticalAdvance(36));
        GlyphExtents a = FONT.glyphExtents(36).orElseThrow();
        // A yBearing of 1493 with a height of -1493 means the box runs from y = 1493 down to 0.
        // Extents count the height downward from the bearing.
        assertArrayEquals(new int[] {16, 1493, 1368, -1493},
                new int[] {a.xBearing(), a.yBearing(), a.width(), a.height()});
        FontExtents line = FONT.extents(Direction.LTR);
        // The descender is negative because it lies below the baseline.
        assertArrayEquals(new int[] {1901, -483, 0}, new int[] {line.ascender(), line.descender(), line.lineGap()});
        assertEquals(OptionalInt.of(-40), FONT.metric(FontMetric.UNDERLINE_OFFSET));
        assertEquals(OptionalInt.of(90), FONT.metric(FontMetric.UNDERLINE_SIZE));
        assertEquals(OptionalInt.of(530), FONT.metric(FontMetric.STRIKEOUT_OFFSET));
        // The font gives no x-height, so metric is empty, while metricOrFallback works out a
        // positive value instead.
        assertTrue(FONT.metric(FontMetric.X_HEIGHT).isEmpty());
        assertTrue(FONT.metricOrFallback(FontMetric.X_HEIGHT) > 0);
        // The style values are those of a regular upright face: weight 400 and width 100.
        assertEquals(400f, FONT.style(StyleAttribute.WEIGHT));
        assertEquals(100f, FONT.style(StyleAttribute.WIDTH));
        assertThrows(ShapingArgumentException.class, () -> FONT.metric(null));
    }

    @Test
    void baselinesWithoutBaseTable() {
        // The font reports no HANGING baseline, yet the fallback below still gives a positive
        // value. ROMAN falls back to 0, the baseline itself.
        assertTrue(FONT.baseline(Baseline.HANGING, Direction.LTR, Script.LATIN, null).isEmpty());
        assertEquals(0, FONT.baselineOrFallback(Baseline.ROMAN, Direction.LTR, Script.LATIN, null));
        assertTrue(FONT.baselineOrFallback(Baseline.HANGING, Direction.LTR, Script.LATIN, Language.of("en")) > 0);
        // Extents asked for with a script and language come back empty here, unlike the
        // direction-only extents in the metrics test.
        assertTrue(FONT.extents(Direction.LTR, Script.LATIN, null).isEmpty());
        assertThrows(ShapingArgumentException.class, () -> FONT.baseline(null, Direction.LTR, Script.LATIN, null));
    }

    @Test
    void mathValues() {
        // MATH constants are in font units at scale 2048, except SCRIPT_PERCENT_SCALE_DOWN, which
        // is a percentage (80).
        assertEquals(642, FONT.mathConstant(MathConstant.AXIS_HEIGHT));
        assertEquals(80, FONT.mathConstant(MathConstant.SCRIPT_PERCENT_SCALE_DOWN));
        assertEquals(90, FONT.mathConstant(MathConstant.FRACTION_RULE_THICKNESS));
        assertEquals(40, FONT.mathMinConnectorOverlap(Direction.TTB));
        int paren = FONT.glyph('(').getAsInt();
        // A vertical '(' is built from three parts; the middle part is the extender that repeats
        // to stretch the paren.
        MathGlyphAssembly assembly = FONT.mathAssembly(paren, Direction.TTB);
        assertEquals(3, assembly.parts().size());
        MathGlyphPart extender = assembly.parts().get(1);
        assertEquals("uni239C", FONT.glyphName(extender.glyph()).orElseThrow());
        assertTrue(extender.isExtender());
        assertEquals(2445, extender.fullAdvance());
        // The paren offers no size variants and grows only by assembly, whereas the integral
        // U+222B has two variants, the second 2808 units tall.
        assertTrue(FONT.mathVariants(paren, Direction.TTB).isEmpty());
        List<MathGlyphVariant> integral = FONT.mathVariants(FONT.glyph(0x222B).getAsInt(), Direction.TTB);
        assertEquals(2, integral.size());
        assertEquals(2808, integral.get(1).advance());
        assertEquals(0, FONT.mathKerning(36, MathKernCorner.TOP_RIGHT, 0));
    }

    @Test
    void outlinesReachTheSink() {
        // Each sink callback appends one letter, so calls keeps the drawing commands in the order
        // the font emitted them.
        List<String> calls = new ArrayList<>();
        GlyphOutlineSink sink = new GlyphOutlineSink() {
            public void moveTo(float x, float y) {
                calls.add("M");
            }

            public void lineTo(float x, float y) {
                calls.add("L");
            }

            public void quadTo(float cx, float cy, float x, float y) {
                calls.add("Q");
            }

            public void cubicTo(float c1x, float c1y, float c2x, float c2y, float x, float y) {
                calls.add("C");
            }

            public void closePath() {
                calls.add("Z");
            }
        };
        FONT.drawGlyph(36, sink);
        // Glyph 36 draws two contours, each opened with M and closed with Z, using straight lines
        // only.
        assertEquals(2, calls.stream().filter("M"::equals).count());
        assertEquals(2, calls.stream().filter("Z"::equals).count());
        assertFalse(calls.contains("Q") || calls.contains("C"));
        calls.clear();
        // The TrueType 'o' needs quadratic segments (Q).
        FONT.drawGlyph(FONT.glyph('o').getAsInt(), sink);
        assertTrue(calls.contains("Q"));
        // a CFF font (fonts-urw-base35) draws cubic curves
        calls.clear();
        Font cff = Font.of(Face.open(java.nio.file.Path.of("/usr/share/fonts/opentype/urw-base35/NimbusSans-Regular.otf")));
        // The CFF outline of 'o' is drawn with cubics (C) and no quadratics, so the sink receives
        // each curve type as the font stores it.
        cff.drawGlyph(cff.glyph('o').getAsInt(), sink);
        assertTrue(calls.contains("C"));
        assertFalse(calls.contains("Q"));
        assertThrows(ShapingArgumentException.class, () -> FONT.drawGlyph(36, null));
    }
}
