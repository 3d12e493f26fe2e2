/*
 * Builds PNG, JPEG, WebP and AVIF input by splicing hand-made colour chunks, segments or boxes
 * into files that javax.imageio writes, or into bytes built from scratch. It then checks what
 * ImageCodecs.colorInfo reports: the embedded ICC bytes, the CICP code points and range flag, and
 * the monochrome flag. concat, ascii and bigEndian are the byte helpers behind pngChunk and box,
 * which frame a body with its length, its type and, for PNG, a CRC. A truncated AVIF input must
 * throw an ImageCodecException that still names the format.
 */
package xss.it.imgcodecs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.junit.jupiter.api.Test;

import xss.it.imgcodecs.icc.IccProfiles;

/** {@link ImageCodecs#colorInfo} on files with a profile or code point put in by the test. */
class ColorInfoTest {

    /**
     * The profile that every test embeds and then expects back byte for byte.
     */
    private static final byte[] PROFILE = IccProfiles.srgb2014();

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Writes the low `bytes` bytes of value, most significant first. For example,
     * bigEndian(0x1234, 2) gives {0x12, 0x34}, and any higher bytes are dropped.
     */
    private static byte[] bigEndian(long value, int bytes) {
        byte[] out = new byte[bytes];
        for (int i = 0; i < bytes; i++) {
            out[i] = (byte) (value >> (8 * (bytes - 1 - i)));
        }
        return out;
    }

    /**
     * PNG chunk layout is a 4-byte body length, the 4-byte type, the body, then a CRC-32 over the
     * type and body only. The length is not covered by the CRC.
     */
    private static byte[] pngChunk(String type, byte[] body) {
        CRC32 crc = new CRC32();
        crc.update(ascii(type));
        crc.update(body);
        return concat(bigEndian(body.length, 4), ascii(type), body, bigEndian(crc.getValue(), 4));
    }

    /** An ISOBMFF box. */
    private static byte[] box(String type, byte[]... body) {
        // The size field counts its own 4 bytes plus the 4-byte type, hence content length + 8.
        byte[] content = concat(body);
        return concat(bigEndian(content.length + 8, 4), ascii(type), content);
    }

    @Test
    void pngProfileAndCodePoint() throws IOException {
        Deflater deflater = new Deflater();
        deflater.setInput(PROFILE);
        deflater.finish();
        // One deflate call writes at most this buffer, so the profile length plus 64 must be
        // enough room. copyOf then trims the buffer to the count deflate returned.
        byte[] compressed = new byte[PROFILE.length + 64];
        compressed = Arrays.copyOf(compressed, deflater.deflate(compressed));
        deflater.end();
        byte[] png = DecodeTest.write(DecodeTest.pattern(4, 4, BufferedImage.TYPE_BYTE_GRAY), "png", null, false);
        // The chunks go right after IHDR, which ends 33 bytes in.
        byte[] tagged = concat(Arrays.copyOf(png, 33),
                pngChunk("iCCP", concat(ascii("sRGB\0\0"), compressed)),
                pngChunk("cICP", new byte[]{9, 16, 0, 1}),
                Arrays.copyOfRange(png, 33, png.length));
        // The iCCP body is a profile name, its NUL terminator, compression method 0, then the zlib
        // stream. The cICP bytes are primaries 9, transfer 16, matrix 0 and full-range flag 1,
        // which is why the checks below expect 9, 16 and full range.
        ImageColorInfo info = ImageCodecs.colorInfo(tagged);
        assertArrayEquals(PROFILE, info.icc());
        assertTrue(info.hasCicp());
        assertEquals(9, info.colorPrimaries());
        assertEquals(16, info.transferCharacteristics());
        assertTrue(info.fullRange());
        // The source PNG is gray; the RGB PNG below, which has no chunks, reports monochrome
        // false.
        assertTrue(info.monochrome());
        // The file still decodes with the chunks in it.
        assertEquals(4, ImageCodecs.decode(tagged).width());

        // A plain RGB PNG is the empty case: no profile, no code point, and primaries left at the
        // UNSPECIFIED value.
        ImageColorInfo plain = ImageCodecs.colorInfo(
                DecodeTest.write(DecodeTest.pattern(4, 4, BufferedImage.TYPE_INT_RGB), "png", null, false));
        assertNull(plain.icc());
        assertFalse(plain.hasCicp() || plain.monochrome());
        assertEquals(ImageColorInfo.UNSPECIFIED, plain.colorPrimaries());
    }

    @Test
    void jpegProfileSegmentsJoinInSequenceOrder() throws IOException {
        byte[] jpeg = DecodeTest.write(DecodeTest.pattern(8, 8, BufferedImage.TYPE_INT_RGB), "jpeg", null, false);
        int half = PROFILE.length / 2;
        byte[][] segments = new byte[2][];
        // Each APP2 (0xFFE2) body is the ICC_PROFILE tag with its NUL, a sequence number counting
        // from 1, the total count 2, then its half of the profile. The segment length counts its
        // own two bytes, hence body.length + 2.
        for (int part = 0; part < 2; part++) {
            byte[] data = part == 0 ? Arrays.copyOf(PROFILE, half) : Arrays.copyOfRange(PROFILE, half, PROFILE.length);
            byte[] body = concat(ascii("ICC_PROFILE\0"), new byte[]{(byte) (part + 1), 2}, data);
            segments[part] = concat(new byte[]{(byte) 0xFF, (byte) 0xE2}, bigEndian(body.length + 2, 2), body);
        }
        // The second segment is stored first.
        byte[] tagged = concat(Arrays.copyOf(jpeg, 2), segments[1], segments[0], Arrays.copyOfRange(jpeg, 2, jpeg.length));
        // The segments are spliced in right after the SOI marker. Since part 2 is stored first,
        // the profile only comes back whole if the reader joins the parts by sequence number.
        ImageColorInfo info = ImageCodecs.colorInfo(tagged);
        assertArrayEquals(PROFILE, info.icc());
        assertFalse(info.monochrome());
        assertTrue(ImageCodecs.colorInfo(DecodeTest.write(
                DecodeTest.pattern(8, 8, BufferedImage.TYPE_BYTE_GRAY), "jpeg", null, false)).monochrome());
    }

    @Test
    void webpProfileChunk() {
        // VP8X chunk: the type, a little-endian size of 10, flags byte 0x20 (the ICC flag of the
        // extended header), three reserved bytes, then canvas width and height minus one as 24-bit
        // values. Here both are 3, giving a 4x4 canvas.
        byte[] vp8x = concat(ascii("VP8X"), new byte[]{10, 0, 0, 0, 0x20, 0, 0, 0, 3, 0, 0, 3, 0, 0});
        // The ICCP size is written little-endian with only its low two bytes set. This holds only
        // while the profile is shorter than 65536 bytes.
        byte[] iccp = concat(ascii("ICCP"), new byte[]{(byte) PROFILE.length, (byte) (PROFILE.length >> 8), 0, 0}, PROFILE);
        byte[] body = concat(ascii("WEBP"), vp8x, iccp);
        // The RIFF size counts everything after the size field: the WEBP tag and both chunks.
        byte[] size = {(byte) body.length, (byte) (body.length >> 8), 0, 0};
        assertArrayEquals(PROFILE, ImageCodecs.colorInfo(concat(ascii("RIFF"), size, body)).icc());
    }

    @Test
    void avifCodePointOfThePrimaryItem() {
        // Major brand avif, a zero minor version, then the compatible brands mif1 and avif.
        byte[] ftyp = box("ftyp", ascii("avif"), new byte[4], ascii("mif1avif"));
        // In the third av1C byte, 0x10 sets the monochrome bit; this is where info.monochrome()
        // comes from.
        byte[] av1c = box("av1C", new byte[]{(byte) 0x81, 0, 0x10, 0});
        byte[] alphaNclx = box("colr", ascii("nclx"), new byte[]{0, 1, 0, 1, 0, 1, 0});
        // An nclx body holds 2-byte primaries, transfer and matrix, then a byte whose top bit is
        // the full-range flag. The alpha box therefore reads 1, 1, 1 with limited range, and the
        // primary's box reads 9, 16, 9 with full range.
        byte[] nclx = box("colr", ascii("nclx"), new byte[]{0, 9, 0, 16, 0, 9, (byte) 0x80});
        // Item 1 (the primary) has properties 1 and 3; item 2 has property 2.
        byte[] ipma = box("ipma", new byte[4], bigEndian(2, 4),
                new byte[]{0, 1, 2, (byte) 0x81, 3}, new byte[]{0, 2, 1, 2});
        // The ipma box has version 0 and flags 0, so item IDs take two bytes and each association
        // one byte; the top bit of that byte marks the property essential, so 0x81 means property
        // 1, essential. Property indices count from 1 within ipco. pitm names item 1 as primary,
        // so only the nclx box with 9, 16, 9 may be reported.
        byte[] meta = box("meta", new byte[4], box("pitm", new byte[4], new byte[]{0, 1}),
                box("iprp", box("ipco", av1c, alphaNclx, nclx), ipma));
        ImageColorInfo info = ImageCodecs.colorInfo(concat(ftyp, meta));
        assertTrue(info.hasCicp());
        assertEquals(9, info.colorPrimaries());
        assertEquals(16, info.transferCharacteristics());
        assertEquals(9, info.matrixCoefficients());
        assertTrue(info.fullRange());
        assertTrue(info.monochrome());
        assertNull(info.icc());

        // A box that claims more bytes than the file holds.
        byte[] cut = Arrays.copyOf(concat(ftyp, meta), ftyp.length + 20);
        // Keeping ftyp plus 20 bytes leaves meta's size field pointing past the end of the input.
        // The exception must still carry AVIF as its format.
        assertEquals(ImageFormat.AVIF, assertThrows(ImageCodecException.class, () -> ImageCodecs.colorInfo(cut))
                .format().orElseThrow());
    }
}
