/*
 * Tests FontContainers on the wrappers a font can come in: PFB segments, a raw Macintosh resource
 * fork, that fork inside MacBinary and AppleDouble files, and a Type 1 font split into POST
 * resources. resourceFork builds each fork by hand, so the tests need no Macintosh files on disk.
 * Each container must unwrap to bytes that FontFace opens or that equal the plain font exactly.
 * Data that isn't a container, or is a container holding no font, must come back as the very array
 * passed in.
 */
package xss.it.freetype;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class FontContainersTest
{
    /** A Macintosh resource fork holding the given resources of one type, with IDs from 501 on. */
    static byte[] resourceFork(String type, byte[]... resources)
    {
        // Each resource is written as a 4-byte length followed by its bytes; offsets records where
        // that length starts, measured from the start of the data section, which is the form a
        // reference's data offset takes.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] offsets = new int[resources.length];
        for (int i = 0; i < resources.length; i++)
        {
            offsets[i] = data.size();
            byte[] length = new byte[4];
            Fonts.putInt(length, 0, resources[i].length);
            data.writeBytes(length);
            data.writeBytes(resources[i]);
        }
        // The map is a 28-byte header, a 2-byte type count, one 8-byte type entry and a 12-byte
        // reference per resource; with one resource that is 28 + 2 + 8 + 12 = 50 bytes, above the
        // 30 that MacResources.isFork requires.
        int mapLength = 28 + 2 + 8 + 12 * resources.length;
        byte[] fork = new byte[16 + data.size() + mapLength];
        // The map follows the data directly, so data offset 16 plus data length equals the map
        // offset, another condition isFork checks.
        int map = 16 + data.size();
        Fonts.putInt(fork, 0, 16);
        Fonts.putInt(fork, 4, map);
        Fonts.putInt(fork, 8, data.size());
        Fonts.putInt(fork, 12, mapLength);
        System.arraycopy(data.toByteArray(), 0, fork, 16, data.size());
        // The map begins with a copy of the fork header; the byte at map + 25 then sets the type
        // list offset to 28, and map + 27 sets the name list offset to the end of the map.
        System.arraycopy(fork, 0, fork, map, 16);
        fork[map + 25] = 28;
        fork[map + 27] = (byte) mapLength;
        int typeList = map + 28;
        System.arraycopy(type.getBytes(StandardCharsets.ISO_8859_1), 0, fork, typeList + 2, 4);
        // The type count stays 0, meaning one type; this byte is the resource count minus one, and
        // typeList + 9 places the references 10 bytes past the type list, just after its single
        // entry.
        fork[typeList + 7] = (byte) (resources.length - 1);
        fork[typeList + 9] = 10;
        for (int i = 0; i < resources.length; i++)
        {
            int reference = typeList + 10 + 12 * i;
            fork[reference] = (byte) (501 + i >> 8);
            fork[reference + 1] = (byte) (501 + i);
            // A name offset of 0xFFFF marks a resource with no name; the 4 bytes written next hold
            // a zero attribute byte and the 3-byte data offset.
            fork[reference + 2] = (byte) 0xFF;
            fork[reference + 3] = (byte) 0xFF;
            Fonts.putInt(fork, reference + 4, offsets[i]);
        }
        return fork;
    }

    /**
     * A POST resource is its kind in the first byte, a zero second byte and then its payload.
     */
    private static byte[] post(int kind, byte[] payload)
    {
        byte[] resource = new byte[payload.length + 2];
        resource[0] = (byte) kind;
        System.arraycopy(payload, 0, resource, 2, payload.length);
        return resource;
    }

    @Test
    void unwrapsPfbIntoAPlainType1Font()
    {
        byte[] pfb = Fonts.bytes(Fonts.NIMBUS_PFB);
        assertTrue(FontContainers.isContainer(pfb));
        byte[] type1 = FontContainers.unwrap(pfb);
        assertTrue(new String(type1, 0, 14, StandardCharsets.ISO_8859_1).startsWith("%!PS-AdobeFont"));
        assertFalse(FontContainers.isContainer(type1));
        FontFace face = FontFace.open(type1);
        assertEquals(FontFormat.TYPE1, face.format());
        assertEquals(FontFace.open(pfb).glyphCount(), face.glyphCount());

        // A PFB cut to 1000 bytes must make unwrap fail with FontFormatException instead of
        // returning part of a font.
        byte[] cut = Arrays.copyOf(pfb, 1000);
        assertThrows(FontFormatException.class, () -> FontContainers.unwrap(cut));
    }

    @Test
    void unwrapsMacResourceForks()
    {
        byte[] sans = Fonts.bytes(Fonts.DEJAVU);
        byte[] dfont = resourceFork("sfnt", sans);
        assertTrue(FontContainers.isContainer(dfont));
        assertArrayEquals(sans, FontContainers.unwrap(dfont));

        // MacBinary header: byte 1 is the name length 4 (it must be 1 to 63) and the data fork
        // length at 83 stays 0, so the resource fork starts at 128 + 0 = 128.
        byte[] macBinary = new byte[128 + dfont.length];
        macBinary[1] = 4;
        System.arraycopy("Sans".getBytes(StandardCharsets.ISO_8859_1), 0, macBinary, 2, 4);
        Fonts.putInt(macBinary, 87, dfont.length);
        System.arraycopy(dfont, 0, macBinary, 128, dfont.length);
        assertArrayEquals(sans, FontContainers.unwrap(macBinary));

        // AppleDouble header: magic, version, one entry (count at 24), and at 26 an entry with ID
        // 2, offset 38 and the fork length; 26 + 12 = 38, so the fork sits right after that entry.
        byte[] appleDouble = new byte[38 + dfont.length];
        Fonts.putInt(appleDouble, 0, 0x00051607);
        Fonts.putInt(appleDouble, 4, 0x00020000);
        appleDouble[25] = 1;
        Fonts.putInt(appleDouble, 26, 2);
        Fonts.putInt(appleDouble, 30, 38);
        Fonts.putInt(appleDouble, 34, dfont.length);
        System.arraycopy(dfont, 0, appleDouble, 38, dfont.length);
        assertArrayEquals(sans, FontContainers.unwrap(appleDouble));

        // a Type 1 font cut into POST resources: cleartext, binary, trailer, end
        byte[] t1 = Fonts.bytes(Fonts.NIMBUS_T1);
        String text = new String(t1, StandardCharsets.ISO_8859_1);
        // The +6 steps past "eexec" and the one character after it, so the binary part starts on
        // the next line.
        int binary = text.indexOf("eexec") + 6;
        int trailer = text.lastIndexOf("0000000000");
        // Moves back from the last run of ten zeros to the start of the line before the line that
        // holds it.
        trailer = text.lastIndexOf('\n', text.lastIndexOf('\n', trailer) - 1) + 1;
        byte[] fork = resourceFork("POST",
                post(1, Arrays.copyOfRange(t1, 0, binary)),
                post(2, Arrays.copyOfRange(t1, binary, trailer)),
                post(1, Arrays.copyOfRange(t1, trailer, t1.length)),
                post(5, new byte[0]));
        byte[] unwrapped = FontContainers.unwrap(fork);
        // The three payloads together make up all of t1, so this checks that unwrap joins them
        // back with no change.
        assertArrayEquals(t1, unwrapped);
        assertEquals("NimbusSans-Regular", FontFace.open(unwrapped).postScriptName().orElseThrow());
    }

    @Test
    void passesOtherDataThroughUnchanged()
    {
        byte[] sans = Fonts.bytes(Fonts.DEJAVU);
        assertFalse(FontContainers.isContainer(sans));
        assertSame(sans, FontContainers.unwrap(sans));
        byte[] t1 = Fonts.bytes(Fonts.NIMBUS_T1);
        assertSame(t1, FontContainers.unwrap(t1));
        byte[] empty = new byte[0];
        assertSame(empty, FontContainers.unwrap(empty));
        // An ICON fork counts as a container, yet holds no font resource, so unwrap must hand it
        // back untouched.
        byte[] noFont = resourceFork("ICON", new byte[] {1, 2, 3});
        assertTrue(FontContainers.isContainer(noFont));
        assertSame(noFont, FontContainers.unwrap(noFont));
    }
}
