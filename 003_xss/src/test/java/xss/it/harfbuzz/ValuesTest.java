/*
 * Checks the value types used by shaping: tags, features, variations, scripts, directions and
 * languages. Each test parses a value, reads its parts back, formats it, compares it for equality,
 * and expects ShapingArgumentException for malformed or out-of-range input.
 */
package xss.it.harfbuzz;

import org.junit.jupiter.api.Test;

import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Tags, features, variations, scripts, directions and languages, parsed and formatted by HarfBuzz. */
class ValuesTest {

    @Test
    void tags() {
        assertEquals("liga", Tag.of("liga").toString());
        // A tag shorter than four characters is padded with spaces, so "cv1" becomes "cv1 ".
        assertEquals("cv1 ", Tag.of("cv1").toString());
        // The four ASCII bytes are packed big-endian: l = 0x6C, i = 0x69, g = 0x67, a = 0x61.
        assertEquals(0x6C696761, Tag.of("liga").value());
        // Tags order by value. GPOS and GSUB first differ at the second byte, 'P' = 0x50 and 'S' =
        // 0x53, so GPOS sorts first.
        assertTrue(Tag.of("GPOS").compareTo(Tag.of("GSUB")) < 0);
        // More than four characters, a non-ASCII character and an empty string are all rejected.
        assertThrows(ShapingArgumentException.class, () -> Tag.of("ligat"));
        assertThrows(ShapingArgumentException.class, () -> Tag.of("\u00e9"));
        assertThrows(ShapingArgumentException.class, () -> Tag.of(""));
    }

    @Test
    void featureSettings() {
        // A leading '-' gives value 0 across the whole text, and the feature prints back as
        // "-kern".
        Feature off = Feature.parse("-kern");
        assertEquals(Tag.of("kern"), off.tag());
        assertEquals(0, off.value());
        assertTrue(off.isGlobal());
        assertEquals("-kern", off.toString());
        // "[3:5]" sets a start of 3 and an end of 5, and "=2" sets the value; the string
        // round-trips unchanged.
        Feature ranged = Feature.parse("aalt[3:5]=2");
        assertEquals(3, ranged.start());
        assertEquals(5, ranged.end());
        assertEquals(2, ranged.value());
        assertEquals("aalt[3:5]=2", ranged.toString());
        assertEquals(Feature.on(Tag.of("liga")), Feature.parse("liga"));
        // A range ending at TO_END prints as the open form "[2:]".
        assertEquals("liga[2:]", Feature.on(Tag.of("liga")).range(2, Feature.TO_END).toString());
        assertThrows(ShapingArgumentException.class, () -> Feature.parse("[x"));
        // A range whose end (1) comes before its start (3) is rejected.
        assertThrows(ShapingArgumentException.class, () -> Feature.on(Tag.of("liga")).range(3, 1));
    }

    @Test
    void variationSettings() {
        // "wght=700" parses to axis wght with the value 700, and prints back the same.
        Variation weight = Variation.parse("wght=700");
        assertEquals(Tag.of("wght"), weight.axis());
        assertEquals(700f, weight.value());
        assertEquals("wght=700", weight.toString());
        assertEquals(weight, Variation.of(Tag.of("wght"), 700f));
        // A variation without "=value" is rejected, and so is a NaN value.
        assertThrows(ShapingArgumentException.class, () -> Variation.parse("wght"));
        assertThrows(ShapingArgumentException.class, () -> Variation.of(Tag.of("wght"), Float.NaN));
    }

    @Test
    void scripts() {
        // Script.of and Script.forTag return the shared constants; "latn" in lower case also
        // resolves.
        assertSame(Script.ARABIC, Script.of("Arab"));
        assertSame(Script.CYRILLIC, Script.forTag(Tag.of("Cyrl")));
        assertEquals(Optional.of(Direction.RTL), Script.ARABIC.horizontalDirection());
        assertEquals(Optional.of(Direction.LTR), Script.of("latn").horizontalDirection());
        // Old Italic has no fixed horizontal direction, so the Optional is empty.
        assertEquals(Optional.empty(), Script.OLD_ITALIC.horizontalDirection());
        assertEquals("Arabic", Script.ARABIC.displayName());
        assertEquals("Arab", Script.ARABIC.toString());
        // A script without a constant still parses, and its display name falls back to the tag
        // itself.
        Script unlisted = Script.of("Qaaa");
        assertEquals("Qaaa", unlisted.displayName());
        assertThrows(ShapingArgumentException.class, () -> Script.of(""));
        assertThrows(ShapingArgumentException.class, () -> Script.forTag(Tag.NONE));
    }

    @Test
    void directions() {
        // Parsing ignores case, and reverse keeps the axis: LTR becomes RTL, BTT becomes TTB.
        assertSame(Direction.RTL, Direction.parse("rtl"));
        assertSame(Direction.TTB, Direction.parse("TTB"));
        assertSame(Direction.RTL, Direction.LTR.reverse());
        assertSame(Direction.TTB, Direction.BTT.reverse());
        assertTrue(Direction.TTB.isVertical());
        assertFalse(Direction.TTB.isHorizontal());
        assertTrue(Direction.BTT.isBackward());
        assertTrue(Direction.LTR.isForward());
        assertEquals("ltr", Direction.LTR.toString());
        assertThrows(ShapingArgumentException.class, () -> Direction.parse("sideways"));
    }

    @Test
    void languages() {
        // Languages normalize to lower case with '-' as separator, so "en_us" equals "en-US" and
        // shares its hash.
        assertEquals(Language.of("en-US"), Language.of("en-us"));
        assertEquals(Language.of("en-US").hashCode(), Language.of("en_us").hashCode());
        assertNotEquals(Language.of("en"), Language.of("de"));
        assertEquals("en-us", Language.of("en-US").toString());
        // matches is one-way: the broader en matches en-US, but en-US does not match en.
        assertTrue(Language.of("en").matches(Language.of("en-US")));
        assertFalse(Language.of("en-US").matches(Language.of("en")));
        // The OpenType tag "ENG " maps to en; "dflt" names no language and gives null.
        assertEquals(Language.of("en"), Language.fromOpenTypeTag(Tag.of("ENG ")));
        assertNull(Language.fromOpenTypeTag(Tag.of("dflt")));
        assertTrue(Language.systemDefault() != null);
        assertThrows(ShapingArgumentException.class, () -> Language.of(""));
    }
}
