/*
 * Shapes text with DejaVu Sans, loaded once from a fixed system path into a static Font that
 * FontTest also reuses. Each test shapes a string, or a range or code-point array, and checks
 * glyph ids, clusters, advances, detected or requested direction, script and language,
 * serialization, and the rejection of bad arguments. The expected numbers depend on that exact
 * font file.
 */
package xss.it.harfbuzz;

import org.junit.jupiter.api.Test;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Shaping DejaVu Sans into glyph runs; expected values agree with hb-shape. */
class ShapingTest {

    static final Path DEJAVU = Path.of("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
    /**
     * Static, so the face is opened once when the class loads; FontTest reads this same instance.
     */
    static final Font FONT = Font.of(Face.open(DEJAVU));

    @Test
    void latinTextGetsKernedGlyphsWithClusters() {
        GlyphRun run = FONT.shape("AV");
        // 'A' is glyph 36 and 'V' is glyph 57, with one cluster per input character.
        assertArrayEquals(new int[] {36, 57}, run.glyphs());
        assertArrayEquals(new int[] {0, 1}, run.clusters());
        // Kerning takes A's advance from 1401 down to 1270, an adjustment of -131. V keeps its
        // plain 1401.
        assertArrayEquals(new int[] {1270, 1401}, run.xAdvances());
        assertEquals(Direction.LTR, run.direction());
        assertEquals(Script.LATIN, run.script());
        // the kerned pair may not be broken apart
        assertTrue(run.isUnsafeToBreak(1));
        assertFalse(run.isUnsafeToBreak(0));
    }

    @Test
    void featuresTurnKerningOffAndLigaturesOn() {
        ShapingOptions noKern = ShapingOptions.builder().addFeature(Feature.parse("-kern")).build();
        // With kern off, both glyphs keep the plain advance of 1401.
        assertArrayEquals(new int[] {1401, 1401}, FONT.shape("AV", noKern).xAdvances());
        GlyphRun fi = FONT.shape("fi");
        // "fi" becomes the single ligature glyph 5042, the same glyph U+FB01 maps to.
        assertArrayEquals(new int[] {5042}, fi.glyphs());
        ShapingOptions noLiga = ShapingOptions.builder().features(Feature.off(Tag.of("liga"))).build();
        // With liga off, f and i stay two separate glyphs.
        assertEquals(2, FONT.shape("fi", noLiga).size());
        // kerning turned off from cluster 2 on keeps only the first pair kerned
        ShapingOptions ranged = ShapingOptions.builder()
                .addFeature(Feature.off(Tag.of("kern")).range(2, Feature.TO_END)).build();
        // For "AVA" the A-V pair sits in clusters 0 and 1, so it keeps the kerned 1270. Both later
        // advances stay at 1401 because kerning is off from cluster 2 on.
        assertArrayEquals(new int[] {1270, 1401, 1401}, FONT.shape("AVA", ranged).xAdvances());
    }

    @Test
    void scriptDirectionAndLanguageComeFromOptionsOrText() {
        // Neither direction nor script is given, so both are taken from the text: two U+0628
        // letters give RTL Arabic.
        GlyphRun arabic = FONT.shape("\u0628\u0628");
        assertEquals(Direction.RTL, arabic.direction());
        assertEquals(Script.ARABIC, arabic.script());
        // The RTL run comes out in visual order, so cluster 1 prints before cluster 0, with
        // advances of 2011 and 570.
        assertEquals("[uniFE90=1+2011|uniFE91=0+570]", arabic.serialize());

        ShapingOptions vertical = ShapingOptions.builder().direction(Direction.TTB)
                .language(Language.of("en")).build();
        GlyphRun down = FONT.shape("A", vertical);
        assertEquals(Direction.TTB, down.direction());
        // The TTB glyph gets an offset of (-700, -1938) and an advance of -2384, the same value
        // FontTest reads from verticalAdvance(36).
        assertEquals("[A=0@-700,-1938+0,-2384]", down.serialize());
        // The language set in the options is carried on the run.
        assertEquals(Language.of("en"), down.language());
    }

    @Test
    void composedAndRangedInput() {
        // "e" plus U+0301 becomes the single precomposed glyph eacute with an advance of 1260.
        assertEquals("[eacute=0+1260]", FONT.shape("e\u0301").serialize());
        // only the range is shaped, and clusters stay indexes into the whole text
        GlyphRun middle = FONT.shape("xAVx", 1, 3, ShapingOptions.DEFAULT);
        // Range 1 to 3 of "xAVx" shapes only "AV"; its clusters are 1 and 2, not 0 and 1.
        assertArrayEquals(new int[] {1, 2}, middle.clusters());
        GlyphRun codepoints = FONT.shape(new int[] {'A', 'V'}, ShapingOptions.DEFAULT);
        // A code-point array gives a run equal to the run from the string, so GlyphRun equality
        // compares contents.
        assertEquals(FONT.shape("AV"), codepoints);
    }

    @Test
    void clusterLevelKeepsMarksApart() {
        String text = "x\u0301";
        ShapingOptions characters = ShapingOptions.builder().clusterLevel(ClusterLevel.CHARACTERS).build();
        // At the default level the mark joins its base in cluster 0; at CHARACTERS level it keeps
        // its own index, 1.
        assertArrayEquals(new int[] {0, 0}, FONT.shape(text).clusters());
        assertArrayEquals(new int[] {0, 1}, FONT.shape(text, characters).clusters());
    }

    @Test
    void serializationFormats() {
        GlyphRun hello = FONT.shape("Hello");
        // This form prints glyph ids with clusters and advances (1540, 1260, 569, 569, 1253); the
        // next form prints glyph names only.
        assertEquals("[43=0+1540|72=1+1260|79=2+569|79=3+569|82=4+1253]", hello.serialize(false, true, true, true));
        assertEquals("[H|e|l|l|o]", hello.serialize(true, false, false, false));
        assertTrue(hello.toString().contains("5 glyphs"));
    }

    @Test
    void unknownCharactersUseTheNotFoundGlyph() {
        // The unmapped U+E000 becomes glyph 3 when notFoundGlyph is set; by default it becomes
        // glyph 0.
        ShapingOptions options = ShapingOptions.builder().notFoundGlyph(3).build();
        assertArrayEquals(new int[] {3}, FONT.shape("\uE000", options).glyphs());
        assertArrayEquals(new int[] {0}, FONT.shape("\uE000").glyphs());
    }

    @Test
    void glyphClosureReachesLigatures() {
        // The closure of "fi" holds f (73), i (76) and the ligature 5042 that GSUB can produce
        // from them.
        int[] closure = FONT.glyphClosure("fi", ShapingOptions.DEFAULT);
        assertTrue(java.util.Arrays.stream(closure).boxed().toList().containsAll(java.util.List.of(73, 76, 5042)));
    }

    @Test
    void badShapingArgumentsAreRejected() {
        // The range 2 to 5 runs past the three characters of "abc". The later cases pass null
        // text, null options, and glyph index 2 of a run that has two glyphs.
        assertThrows(ShapingArgumentException.class, () -> FONT.shape("abc", 2, 5, ShapingOptions.DEFAULT));
        assertThrows(ShapingArgumentException.class, () -> FONT.shape((CharSequence) null));
        assertThrows(ShapingArgumentException.class, () -> FONT.shape("a", null));
        assertThrows(ShapingArgumentException.class, () -> FONT.shape("AV").glyph(2));
    }
}
