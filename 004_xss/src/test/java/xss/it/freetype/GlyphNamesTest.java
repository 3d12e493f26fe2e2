/*
 * Checks the glyph-name mapping in both directions, first on hand-picked names and then on every
 * entry of the bundled glyph list.
 */
package xss.it.freetype;

import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class GlyphNamesTest
{
    @Test
    void mapsNamesToUnicode()
    {
        assertEquals(0x41, GlyphNames.unicodeOf("A"));
        assertEquals(0x20AC, GlyphNames.unicodeOf("Euro"));
        assertEquals(0x20AC, GlyphNames.unicodeOf("uni20AC"));
        assertEquals(0x41, GlyphNames.unicodeOf("uni0041.alt"));
        assertEquals(0x1F600, GlyphNames.unicodeOf("u1F600"));
        assertEquals(0x61, GlyphNames.unicodeOf("a.sc"));
        assertEquals(0x05D3, GlyphNames.unicodeOf("dalethatafpatah"));
        // Lower-case hex after uni is rejected and gives 0, just as an unknown name does.
        assertEquals(0, GlyphNames.unicodeOf("uni20ac"));
        // A uni name with eight digits, meaning two code points, maps to no single value and gives
        // 0.
        assertEquals(0, GlyphNames.unicodeOf("uni00410042"));
        assertEquals(0, GlyphNames.unicodeOf("Eurox"));
        assertEquals(0, GlyphNames.unicodeOf("Eur"));
        // The part before the dot must itself be a known name; a suffix is stripped only from a
        // name that resolves, as in a.sc.
        assertEquals(0, GlyphNames.unicodeOf("no.such"));
    }

    @Test
    void everyListedNameRoundTrips() throws IOException
    {
        int names = 0;
        try (BufferedReader list = new BufferedReader(new InputStreamReader(
                GlyphNames.class.getResourceAsStream("/com/daldevo/it/font/glyphlist.txt"), StandardCharsets.US_ASCII)))
        {
            for (String line; (line = list.readLine()) != null; )
            {
                if (!line.startsWith("#"))
                {
                    String name = line.substring(0, line.indexOf(';'));
                    // Only the four hex digits right after the first semicolon are parsed as the
                    // entry's code point.
                    int unicode = Integer.parseInt(line.substring(line.indexOf(';') + 1, line.indexOf(';') + 5), 16);
                    assertEquals(unicode, GlyphNames.unicodeOf(name), name);
                    // nameOf may give another name for the same code point, so the test only asks
                    // that the name maps back to that value.
                    assertEquals(unicode, GlyphNames.unicodeOf(GlyphNames.nameOf(unicode)), name);
                    names++;
                }
            }
        }
        // The line count catches a truncated or swapped resource, which would otherwise pass with
        // fewer checks.
        assertEquals(4281, names);
        assertEquals("A", GlyphNames.nameOf(0x41));
        assertEquals("Euro", GlyphNames.nameOf(0x20AC));
        assertEquals("", GlyphNames.nameOf(0xE000));
        // 0x10041 has the same low 16 bits as A, yet it gives the empty string, so values are not
        // truncated before the lookup.
        assertEquals("", GlyphNames.nameOf(0x10041));
    }
}
