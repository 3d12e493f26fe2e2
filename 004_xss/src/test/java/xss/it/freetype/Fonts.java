/*
 * Test helper that names the installed system font files the tests open, reads a font file into
 * memory, and builds an in-memory TrueType collection out of several single fonts. collection lays
 * out a header with one offset per font, then copies each font after it at a 4-byte-aligned
 * position. Because each font's table offsets are counted from the start of its own file,
 * collection adds the font's new position to each of them. getInt and putInt read and write the
 * big-endian 32-bit fields that collection works on.
 */
package xss.it.freetype;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** The Debian fonts the tests open (fonts-dejavu-core, fonts-urw-base35). */
final class Fonts
{
    static final Path DEJAVU = Path.of("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
    static final Path DEJAVU_BOLD = Path.of("/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf");
    static final Path DEJAVU_MONO = Path.of("/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf");
    static final Path C059_OTF = Path.of("/usr/share/fonts/opentype/urw-base35/C059-Roman.otf");
    static final Path NIMBUS_T1 = Path.of("/usr/share/fonts/type1/urw-base35/NimbusSans-Regular.t1");
    static final Path NIMBUS_PFB = Path.of("/usr/share/fonts/X11/Type1/NimbusSans-Regular.pfb");

    private Fonts() {}

    static byte[] bytes(Path font)
    {
        try
        {
            return Files.readAllBytes(font);
        }
        catch (IOException e)
        {
            // Rethrows unchecked, so callers need no throws clause; a missing font fails the test
            // with the IOException as its cause.
            throw new UncheckedIOException(e);
        }
    }

    /** A TrueType collection holding the given fonts, each table directory moved to its new place. */
    static byte[] collection(byte[]... fonts)
    {
        // 12 bytes of tag, version and font count, then a 4-byte offset per font; two fonts give a
        // 20-byte header.
        int header = 12 + 4 * fonts.length;
        int size = header;
        for (byte[] font : fonts)
        {
            // + binds tighter than &, so this rounds each length up to a multiple of 4, for
            // example 1001 to 1004, keeping every font aligned.
            size += font.length + 3 & ~3;
        }
        byte[] ttc = new byte[size];
        putInt(ttc, 0, 0x74746366);
        putInt(ttc, 4, 0x00010000);
        putInt(ttc, 8, fonts.length);
        int at = header;
        for (int i = 0; i < fonts.length; i++)
        {
            putInt(ttc, 12 + 4 * i, at);
            System.arraycopy(fonts[i], 0, ttc, at, fonts[i].length);
            // The table count is the big-endian 16-bit field at bytes 4 and 5 of the font's own
            // offset table.
            int tables = (ttc[at + 4] & 0xFF) << 8 | ttc[at + 5] & 0xFF;
            for (int t = 0; t < tables; t++)
            {
                // Table records start 12 bytes into the font and are 16 bytes each; the offset
                // field is 8 bytes into a record and must be rebased by the font's start.
                int entry = at + 12 + 16 * t + 8;
                putInt(ttc, entry, getInt(ttc, entry) + at);
            }
            at += fonts[i].length + 3 & ~3;
        }
        return ttc;
    }

    static int getInt(byte[] data, int at)
    {
        // & 0xFF stops each signed byte from sign-extending over the higher bytes.
        return (data[at] & 0xFF) << 24 | (data[at + 1] & 0xFF) << 16 | (data[at + 2] & 0xFF) << 8 | data[at + 3] & 0xFF;
    }

    static void putInt(byte[] data, int at, int value)
    {
        data[at] = (byte) (value >> 24);
        data[at + 1] = (byte) (value >> 16);
        data[at + 2] = (byte) (value >> 8);
        data[at + 3] = (byte) value;
    }
}
