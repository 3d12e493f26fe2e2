/*
 * Builds a two-axis Type 1 Multiple Master font in memory and checks that the engine reads its
 * design space, converts between design, blend and weight coordinates, and applies a chosen
 * instance. multipleMasterFont writes the clear-text header, then the private part, whose
 * charstrings charString encrypts with key 4330 before encrypt wraps the whole part with key
 * 55665.
 */
package xss.it.freetype;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class MultipleMasterTest
{
    /**
     * A Type 1 Multiple Master font with axes Weight (design 100..400..900) and Width
     * (300..700), four masters at the corners, and one glyph "A", written as a .t1 file.
     */
    static byte[] multipleMasterFont()
    {
        // BlendDesignMap puts axis 0's points 100, 400 and 900 at blend 0, 0.5 and 1, and
        // WeightVector gives every master a quarter of the weight.
        String clear = "%!PS-AdobeFont-1.0: TestMM 001.000\n"
                + "14 dict begin\n"
                + "/FontInfo 3 dict dup begin /FamilyName (Test MM) def /FullName (Test MM) def /Weight (Regular) def end readonly def\n"
                + "/FontName /TestMM def /Encoding StandardEncoding def /PaintType 0 def /FontType 1 def\n"
                + "/FontMatrix [0.001 0 0 0.001 0 0] readonly def /FontBBox {0 0 1000 1000} readonly def\n"
                + "/BlendDesignPositions [[0 0] [1 0] [0 1] [1 1]] def\n"
                + "/BlendDesignMap [[[100 0] [400 0.5] [900 1]] [[300 0] [700 1]]] def\n"
                + "/BlendAxisTypes [/Weight /Width] def\n"
                + "/WeightVector [0.25 0.25 0.25 0.25] def\n"
                + "currentfile eexec\n";
        ByteArrayOutputStream priv = new ByteArrayOutputStream();
        // /lenIV 4 means each charstring starts with four bytes that the reader drops, and
        // charString supplies them.
        priv.writeBytes(("dup /Private 8 dict dup begin\n"
                + "/RD {string currentfile exch readstring pop} executeonly def\n"
                + "/ND {noaccess def} executeonly def\n/NP {noaccess put} executeonly def\n"
                + "/BlueValues [] def /MinFeature {16 16} def /password 5839 def /lenIV 4 def\n"
                + "2 index /CharStrings 2 dict dup begin\n").getBytes(StandardCharsets.ISO_8859_1));
        // 0 500 hsbw endchar
        charString(priv, ".notdef", new int[] {139, 248, 136, 13, 14});
        // 0 500 hsbw 100 0 rmoveto 300 0 rlineto 0 600 rlineto -300 0 rlineto closepath endchar
        charString(priv, "A", new int[] {139, 248, 136, 13, 239, 139, 21, 247, 192, 139, 5, 139, 248, 236, 5, 251, 192, 139, 5, 9, 14});
        priv.writeBytes(("end\nend\nreadonly put\nnoaccess put\n"
                + "dup /FontName get exch definefont pop\nmark currentfile closefile\n").getBytes(StandardCharsets.ISO_8859_1));
        ByteArrayOutputStream font = new ByteArrayOutputStream();
        font.writeBytes(clear.getBytes(StandardCharsets.ISO_8859_1));
        byte[] plain = priv.toByteArray();
        // The eexec part also begins with four bytes that are decrypted and dropped, so the
        // private text is shifted right by four before encryption.
        byte[] withSeed = new byte[plain.length + 4];
        System.arraycopy(plain, 0, withSeed, 4, plain.length);
        font.writeBytes(encrypt(withSeed, 55665));
        font.writeBytes("\n".getBytes(StandardCharsets.ISO_8859_1));
        // After the encrypted part, the Type 1 layout has 512 zero digits, in lines, before
        // cleartomark.
        for (int line = 0; line < 8; line++)
        {
            font.writeBytes("0000000000000000000000000000000000000000000000000000000000000000\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        font.writeBytes("cleartomark\n".getBytes(StandardCharsets.ISO_8859_1));
        return font.toByteArray();
    }

    private static void charString(ByteArrayOutputStream out, String name, int[] program)
    {
        // The declared length counts the four leading bytes, so the 5-byte .notdef program is
        // written as length 9.
        byte[] plain = new byte[program.length + 4];
        for (int i = 0; i < program.length; i++)
        {
            plain[i + 4] = (byte) program[i];
        }
        out.writeBytes(("/" + name + " " + plain.length + " RD ").getBytes(StandardCharsets.ISO_8859_1));
        out.writeBytes(encrypt(plain, 4330));
        out.writeBytes(" ND\n".getBytes(StandardCharsets.ISO_8859_1));
    }

    private static byte[] encrypt(byte[] plain, int key)
    {
        byte[] cipher = new byte[plain.length];
        for (int i = 0; i < plain.length; i++)
        {
            // Shift binds tighter than ^, so the plain byte is xored with the key's high byte.
            int c = (plain[i] & 0xFF) ^ key >> 8;
            cipher[i] = (byte) c;
            // The next key depends on the cipher byte, and & binds loosest, so the whole product
            // is kept to 16 bits.
            key = (c + key) * 52845 + 22719 & 0xFFFF;
        }
        return cipher;
    }

    @Test
    void readsAndSetsTheDesignSpace()
    {
        FontFace face = FontEngine.create().open(multipleMasterFont(), 0);
        assertEquals(FontFormat.TYPE1, face.format());
        assertTrue(face.isMultipleMaster());
        MultipleMaster mm = face.multipleMaster().orElseThrow();
        assertEquals(2, mm.axisCount());
        assertEquals(4, mm.designCount());
        assertEquals("Weight", mm.axisName(0).orElseThrow());
        assertEquals("Width", mm.axisName(1).orElseThrow());
        assertArrayEquals(new int[] {100, 400, 900}, mm.designPoints(0));
        // Blend points are 16.16 fixed values: 0, 0.5 and 1.
        assertArrayEquals(new int[] {0, 0x8000, 0x10000}, mm.blendPoints(0));
        assertArrayEquals(new int[] {300, 700}, mm.designPoints(1));
        assertArrayEquals(new int[] {0x10000, 0}, mm.designPosition(1));
        assertArrayEquals(new int[] {0x4000, 0x4000, 0x4000, 0x4000}, mm.defaultWeightVector().orElseThrow());

        // The masters at [1 0] and [1 1] hold half the weight, and so do [0 1] and [1 1], so the
        // default vector unmaps to 0.5 on both axes.
        assertArrayEquals(new int[] {0x8000, 0x8000}, mm.weightsUnmap(mm.defaultWeightVector().orElseThrow()));
        assertEquals(400, mm.axisUnmap(0, 0x8000));
        // 0xC000 is 0.75, halfway between 0.5 (400) and 1 (900), which gives 650.
        assertEquals(650, mm.axisUnmap(0, 0xC000));
        assertEquals(100, mm.axisUnmap(0, -1));
        assertEquals(500, mm.axisUnmap(1, 0x8000));

        assertTrue(mm.setDesignCoordinates(400, 700));
        // Design 400 and 700 give blend 0.5 and 1, so only the masters at [0 1] and [1 1] get
        // weight, 0.5 each.
        assertArrayEquals(new int[] {0, 0, 0x8000, 0x8000}, mm.weightVector().orElseThrow());
        assertTrue(mm.setBlendCoordinates(0x10000, 0));
        assertArrayEquals(new int[] {0, 0x10000, 0, 0}, mm.weightVector().orElseThrow());
        // Setting an instance leaves the default vector unchanged.
        assertArrayEquals(new int[] {0x4000, 0x4000, 0x4000, 0x4000}, mm.defaultWeightVector().orElseThrow());

        assertTrue(face.setPixelSize(0, 100));
        Glyph a = face.loadGlyph(face.glyphIndex('A'), GlyphLoad.DEFAULT.hinted(false));
        // The outline spans 100..400 by 0..600 units. At 100 pixels per 1000 units that is 10..40
        // by 0..60 pixels, given in 1/64 pixel.
        assertEquals(new GlyphBox(10 * 64, 0, 40 * 64, 60 * 64), a.controlBox(BoxMode.UNSCALED));

        // A Type 1 font without blend data reports no Multiple Master.
        assertTrue(FontEngine.create().open(Fonts.NIMBUS_T1, 0).multipleMaster().isEmpty());
    }
}
