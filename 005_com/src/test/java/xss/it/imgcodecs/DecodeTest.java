/*
 * Exercises ImageCodecs decoding and probing for PNG, JPEG, GIF, BMP and TIFF. Test pictures are
 * written with javax.imageio or assembled by hand, and the decoded interleaved samples are
 * compared with what javax.imageio or the source picture gives. pattern draws the shared picture,
 * write encodes it with an optional compression type and progressive mode, and pixels flattens a
 * BufferedImage into the RGB or RGBA byte layout of RasterImage. assertDecodes combines these with
 * a per-sample tolerance. The static helpers are also used by the AVIF and colour-information
 * tests. Reduced decoding, arithmetic-coded JPEG, hand-built GIF, BMP and TIFF files, and failure
 * reporting are covered as well.
 */
package xss.it.imgcodecs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Base64;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.junit.jupiter.api.Test;

/** Decoding through {@link ImageCodecs}, checked against javax.imageio on images the tests make. */
class DecodeTest {

    /** A gradient with a checker, in the given image type; alpha varies where the type has it. */
    static BufferedImage pattern(int width, int height, int type) {
        BufferedImage image = new BufferedImage(width, height, type);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Red rises 0 to 255 across the image and green down it. Blue is 20 or 220 on 4x4
                // checker squares: x=5, y=2 gives ((1+0)&1)*200+20 = 220. Where the type has alpha
                // it is (7x+3y) mod 256, otherwise fully opaque.
                int red = x * 255 / width;
                int green = y * 255 / height;
                int blue = ((x / 4 + y / 4) & 1) * 200 + 20;
                int alpha = image.getColorModel().hasAlpha() ? (x * 7 + y * 3) & 0xFF : 0xFF;
                image.setRGB(x, y, alpha << 24 | red << 16 | green << 8 | blue);
            }
        }
        return image;
    }

    static byte[] write(BufferedImage image, String format, String compression, boolean progressive)
            throws IOException {
        // Takes the first writer javax.imageio offers for the format name; an unknown name makes
        // next() throw NoSuchElementException.
        ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        // A null compression keeps the writer default. Naming a type requires explicit mode first,
        // since setCompressionType throws IllegalStateException in any other mode.
        if (compression != null) {
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionType(compression);
        }
        if (progressive) {
            param.setProgressiveMode(ImageWriteParam.MODE_DEFAULT);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the cache stream before toByteArray flushes every cached byte into the array.
        try (MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
        }
        writer.dispose();
        return bytes.toByteArray();
    }

    static BufferedImage read(byte[] data) throws IOException {
        // ImageIO.read returns null when no installed reader accepts the bytes.
        return ImageIO.read(new ByteArrayInputStream(data));
    }

    /** Interleaved 8-bit samples: RGB, or RGBA with alpha; gray images give their raw samples as RGB. */
    static byte[] pixels(BufferedImage image, boolean alpha) {
        int channels = alpha ? 4 : 3;
        byte[] out = new byte[image.getWidth() * image.getHeight() * channels];
        // Only TYPE_BYTE_GRAY takes the raw sample, because getRGB on a gray image goes through a
        // colour conversion. Multiplying by 0x010101 copies the sample into all three channels:
        // 0x40 becomes 0x404040.
        boolean gray = image.getType() == BufferedImage.TYPE_BYTE_GRAY;
        for (int y = 0, i = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++, i += channels) {
                int argb = image.getRGB(x, y);
                if (gray) {
                    argb = image.getRaster().getSample(x, y, 0) * 0x010101;
                }
                out[i] = (byte) (argb >> 16);
                out[i + 1] = (byte) (argb >> 8);
                out[i + 2] = (byte) argb;
                if (alpha) {
                    // The unsigned shift keeps alpha in 0..255 whatever the sign of argb.
                    out[i + 3] = (byte) (argb >>> 24);
                }
            }
        }
        return out;
    }

    /**
     * Returns the largest absolute difference between unsigned samples; both arrays must have the
     * same length, or the assertion fails first.
     */
    static int maxDifference(byte[] a, byte[] b) {
        assertEquals(a.length, b.length, "sample count");
        int max = 0;
        for (int i = 0; i < a.length; i++) {
            max = Math.max(max, Math.abs((a[i] & 0xFF) - (b[i] & 0xFF)));
        }
        return max;
    }

    static void assertDecodes(BufferedImage expected, RasterImage actual, int tolerance) {
        assertEquals(expected.getWidth(), actual.width());
        assertEquals(expected.getHeight(), actual.height());
        // The expected image is flattened with alpha only when the decoded raster is RGBA, so both
        // arrays share one layout.
        byte[] reference = pixels(expected, actual.colorModel() == ColorModel.RGBA);
        int difference = maxDifference(reference, actual.pixels());
        assertTrue(difference <= tolerance, "largest sample difference " + difference);
    }

    @Test
    void png() throws IOException {
        for (int type : new int[]{BufferedImage.TYPE_INT_RGB, BufferedImage.TYPE_INT_ARGB,
                BufferedImage.TYPE_BYTE_GRAY, BufferedImage.TYPE_BYTE_BINARY}) {
            BufferedImage image = pattern(37, 23, type);
            RasterImage decoded = ImageCodecs.decode(write(image, "png", null, false));
            // Gray and 1-bit PNGs must come back as RGB and only TYPE_INT_ARGB as RGBA, all
            // matching the source exactly.
            assertEquals(type == BufferedImage.TYPE_INT_ARGB ? ColorModel.RGBA : ColorModel.RGB, decoded.colorModel());
            assertDecodes(image, decoded, 0);
        }
        // Adam7 decodes in full, but not reduced.
        BufferedImage image = pattern(37, 23, BufferedImage.TYPE_INT_RGB);
        byte[] interlaced = write(image, "png", null, true);
        assertDecodes(image, ImageCodecs.decode(interlaced), 0);
        // A reduced decode of an interlaced PNG must be refused with ImageCodecException.
        assertThrows(ImageCodecException.class,
                () -> ImageCodecs.decode(interlaced, ImageFormat.PNG, DecodeOptions.DEFAULT.pngReduce(3)));
        // Reduced by 3, each pixel is the mean of its 3x3 block; the last row and column hold less.
        RasterImage reduced = ImageCodecs.decode(write(image, "png", null, false), ImageFormat.PNG,
                DecodeOptions.DEFAULT.pngReduce(3));
        // Reduction rounds up: 37/3 gives 13 columns and 23/3 gives 8 rows, with the last column
        // and row built from partial blocks.
        assertEquals(13, reduced.width());
        assertEquals(8, reduced.height());
        byte[] full = pixels(image, false);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 13; x++) {
                int sum = 0;
                int count = 0;
                // Only the red channel is averaged. For y = 7 the rows stop at 22, so with x < 12
                // the count is 3x2 = 6; for the corner x = 12, y = 7 it is 1x2 = 2. Integer
                // division of the mean is why the check allows 1 of difference.
                for (int v = 3 * y; v < Math.min(23, 3 * y + 3); v++) {
                    for (int u = 3 * x; u < Math.min(37, 3 * x + 3); u++) {
                        sum += full[(v * 37 + u) * 3] & 0xFF;
                        count++;
                    }
                }
                assertTrue(Math.abs((reduced.pixels()[(y * 13 + x) * 3] & 0xFF) - sum / count) <= 1, x + "," + y);
            }
        }
    }

    @Test
    void jpegBaselineAndProgressive() throws IOException {
        BufferedImage image = pattern(45, 31, BufferedImage.TYPE_INT_RGB);
        for (boolean progressive : new boolean[]{false, true}) {
            byte[] jpeg = write(image, "jpeg", null, progressive);
            // The reference is javax.imageio's own decode of the same bytes, not the source
            // picture, so the tolerance of 1 covers only differences between the two decoders.
            assertDecodes(read(jpeg), ImageCodecs.decode(jpeg), 1);
        }
        BufferedImage gray = pattern(45, 31, BufferedImage.TYPE_BYTE_GRAY);
        RasterImage decoded = ImageCodecs.decode(write(gray, "jpeg", null, false));
        // Unlike a gray PNG, which decodes as RGB, a gray JPEG keeps the GRAY model.
        assertEquals(ColorModel.GRAY, decoded.colorModel());
    }

    @Test
    void jpegArithmetic() throws IOException {
        // The arithmetic files hold the same coefficients as the baseline one, re-coded losslessly.
        byte[] baseline = Base64.getDecoder().decode(BASELINE_JPEG);
        // The baseline decode is checked against javax.imageio once, then used as the exact
        // expected output for both arithmetic-coded files.
        RasterImage expected = ImageCodecs.decode(baseline);
        assertDecodes(read(baseline), expected, 1);
        for (String coded : new String[]{ARITHMETIC_JPEG, ARITHMETIC_PROGRESSIVE_JPEG}) {
            RasterImage decoded = ImageCodecs.decode(Base64.getDecoder().decode(coded));
            // Equality is exact: the same coefficients must give the same samples whatever the
            // entropy coding.
            assertArrayEquals(expected.pixels(), decoded.pixels());
        }
    }

    @Test
    void jpegScaled() throws IOException {
        // A smooth image, where a block mean is a fair reference for a reduced IDCT.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                // Red 4x, green 5y and blue 2(x+y) peak at 252, 235 and 220 for 64x48, so no
                // channel overflows into its neighbour.
                image.setRGB(x, y, x * 4 << 16 | y * 5 << 8 | (x + y) * 2);
            }
        }
        byte[] jpeg = write(image, "jpeg", null, false);
        // Block means come from javax.imageio's full-size decode, so JPEG loss is on both sides of
        // the comparison.
        byte[] full = pixels(read(jpeg), false);
        for (int scale : new int[]{2, 4, 8}) {
            RasterImage decoded = ImageCodecs.decode(jpeg, ImageFormat.JPEG, DecodeOptions.DEFAULT.jpegScale(scale));
            int width = 64 / scale;
            assertEquals(width, decoded.width());
            assertEquals(48 / scale, decoded.height());
            // Each reduced pixel is close to the mean of the full-size block it stands for.
            for (int i = 0; i < decoded.pixels().length; i++) {
                // i indexes samples: i/3 is the pixel and i%3 the channel. At scale 4 the width is
                // 16, so i = 50 is pixel 16, giving x = 0, y = 1, channel 2.
                int x = i / 3 % width;
                int y = i / 3 / width;
                int sum = 0;
                for (int v = y * scale; v < y * scale + scale; v++) {
                    for (int u = x * scale; u < x * scale + scale; u++) {
                        sum += full[(v * 64 + u) * 3 + i % 3] & 0xFF;
                    }
                }
                // The integer mean of scale*scale samples. The tolerance of 4 absorbs the gap
                // between a reduced decode and a plain block mean.
                int mean = sum / (scale * scale);
                int actual = decoded.pixels()[i] & 0xFF;
                assertTrue(Math.abs(actual - mean) <= 4, "scale " + scale + " at " + x + "," + y + ": " + actual + " vs " + mean);
            }
        }
        // 68x44 with 4:2:0 chroma divides evenly only by 2, so 1/8 falls back to 1/2.
        byte[] uneven = write(pattern(68, 44, BufferedImage.TYPE_INT_RGB), "jpeg", null, false);
        RasterImage half = ImageCodecs.decode(uneven, ImageFormat.JPEG, DecodeOptions.DEFAULT.jpegScale(8));
        assertEquals(34, half.width());
        assertEquals(22, half.height());
    }

    @Test
    void gif() throws IOException {
        BufferedImage rgb = pattern(30, 20, BufferedImage.TYPE_INT_RGB);
        BufferedImage indexed = new BufferedImage(30, 20, BufferedImage.TYPE_BYTE_INDEXED);
        // Drawing into TYPE_BYTE_INDEXED maps the picture onto the default indexed palette so it
        // can be written as GIF. The reference is javax.imageio's reading of the written file.
        indexed.getGraphics().drawImage(rgb, 0, 0, null);
        byte[] gif = write(indexed, "gif", null, false);
        assertDecodes(read(gif), ImageCodecs.decode(gif), 0);

        // A 256-colour global table with background index 200, and a 2x1 frame with its own
        // 4-colour table holding indices 1 and 2.
        ByteArrayOutputStream local = new ByteArrayOutputStream();
        // The logical screen is 2x1. Flags 0xF7 give a global table of 2^(7+1) = 256 entries, with
        // background index 200 and aspect 0. The 768 zero bytes that follow are that table, 256 *
        // 3.
        local.writeBytes(new byte[]{'G', 'I', 'F', '8', '9', 'a', 2, 0, 1, 0, (byte) 0xF7, (byte) 200, 0});
        local.writeBytes(new byte[768]);
        // Descriptor flags 0x81 give a local table of 2^(1+1) = 4 entries: black, red, green and
        // blue. Then come LZW minimum code size 2, one 2-byte sub-block, the block terminator and
        // the 0x3B trailer. Indices 1 and 2 must map through the local table to red then green,
        // while the all-zero global table would give black.
        local.writeBytes(new byte[]{0x2C, 0, 0, 0, 0, 2, 0, 1, 0, (byte) 0x81,
                0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255,
                2, 2, (byte) 0x8C, 0x0A, 0, 0x3B});
        assertArrayEquals(new byte[]{(byte) 255, 0, 0, 0, (byte) 255, 0},
                ImageCodecs.decode(local.toByteArray()).pixels());
    }

    @Test
    void bmp() throws IOException {
        BufferedImage image = pattern(33, 17, BufferedImage.TYPE_INT_RGB);
        assertDecodes(image, ImageCodecs.decode(write(image, "bmp", null, false)), 0);
        // 32-bit BITFIELDS with alpha as ImageMagick writes it: the masks only inside the V4 header
        // (the encoder also repeats them after it, bytes 122 to 133), the pixels right after it.
        BufferedImage argb = pattern(21, 9, BufferedImage.TYPE_INT_ARGB);
        // The 12 bytes at 122..133 are dropped by copying everything from 134 down to 122, and
        // byte 10, the low byte of the pixel data offset, is set to 122 to match.
        byte[] written = ImageCodecs.encode(EncodeTest.raster(argb, ColorModel.RGBA), ImageFormat.BMP);
        byte[] v4 = Arrays.copyOf(written, written.length - 12);
        System.arraycopy(written, 134, v4, 122, v4.length - 122);
        v4[10] = 122;
        assertDecodes(argb, ImageCodecs.decode(v4), 0);
        // A zero alpha mask (X8R8G8B8) leaves the fourth byte out.
        Arrays.fill(v4, 66, 70, (byte) 0);
        assertEquals(ColorModel.RGB, ImageCodecs.decode(v4).colorModel());
    }

    @Test
    void tiffCompressions() throws IOException {
        BufferedImage image = pattern(41, 27, BufferedImage.TYPE_INT_RGB);
        // null keeps the writer default, and each of the others is a javax.imageio TIFF
        // compression type name.
        for (String compression : new String[]{null, "LZW", "Deflate", "ZLib", "PackBits"}) {
            byte[] tiff = write(image, "tiff", compression, false);
            assertDecodes(image, ImageCodecs.decode(tiff), 0);
        }
        BufferedImage bilevel = pattern(53, 29, BufferedImage.TYPE_BYTE_BINARY);
        // The CCITT schemes take bilevel data only, hence the TYPE_BYTE_BINARY picture.
        for (String compression : new String[]{"CCITT RLE", "CCITT T.4", "CCITT T.6"}) {
            byte[] tiff = write(bilevel, "tiff", compression, false);
            assertDecodes(bilevel, ImageCodecs.decode(tiff), 0);
        }
    }

    /** An uncompressed little-endian TIFF of 16-bit gray samples 0x1234 and 0xFF00. */
    static byte[] tiffGray16(int photometric) {
        // Layout: an 8-byte header pointing at the IFD at offset 8, an entry count of 9, nine
        // 12-byte entries, and a next-IFD offset of 0. That totals 8+2+108+4 = 122, where the
        // pixels start; the two 2-byte samples bring the size to 126.
        ByteBuffer tiff = ByteBuffer.allocate(126).order(ByteOrder.LITTLE_ENDIAN);
        tiff.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8).putShort((short) 9);
        // Width 2, height 1, 16 bits per sample, no compression, the given photometric, strip
        // offset 122, one sample per pixel, one row per strip, and strip byte count 4.
        int[][] entries = {{256, 3, 2}, {257, 3, 1}, {258, 3, 16}, {259, 3, 1}, {262, 3, photometric},
                {273, 4, 122}, {277, 3, 1}, {278, 3, 1}, {279, 4, 4}};
        for (int[] entry : entries) {
            tiff.putShort((short) entry[0]).putShort((short) entry[1]).putInt(1);
            // A SHORT value (type 3) sits in the first two bytes of the 4-byte value field; a
            // little-endian putInt of the masked value places it there with zero padding.
            tiff.putInt(entry[1] == 3 ? entry[2] & 0xFFFF : entry[2]);
        }
        // Little-endian, so 0x1234 is stored as 34 12 and 0xFF00 as 00 FF.
        return tiff.putInt(0).putShort((short) 0x1234).putShort((short) 0xFF00).array();
    }

    @Test
    void tiffSixteenBitLittleEndianGray() throws IOException {
        // BlackIsZero keeps each sample's high byte; WhiteIsZero inverts the full 16-bit value first.
        assertArrayEquals(new byte[]{0x12, 0x12, 0x12, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF},
                ImageCodecs.decode(tiffGray16(1)).pixels());
        // WhiteIsZero (0) inverts 0x1234 to 0xEDCB and 0xFF00 to 0x00FF; their high bytes 0xED and
        // 0x00 fill all three channels.
        assertArrayEquals(new byte[]{(byte) 0xED, (byte) 0xED, (byte) 0xED, 0, 0, 0},
                ImageCodecs.decode(tiffGray16(0)).pixels());
    }

    @Test
    void probeReadsTheHeaderSize() throws IOException {
        BufferedImage image = pattern(19, 11, BufferedImage.TYPE_INT_RGB);
        for (String format : new String[]{"png", "jpeg", "gif", "bmp", "tiff"}) {
            ImageInfo info = ImageCodecs.probe(write(image, format, null, false));
            assertEquals(19, info.width(), format);
            assertEquals(11, info.height(), format);
        }
        byte[] png = write(image, "png", null, false);
        // The first 20 bytes of a PNG end inside IHDR, after the width but before the height, so
        // probe must fail; the exception still names PNG.
        ImageCodecException cut = assertThrows(ImageCodecException.class,
                () -> ImageCodecs.probe(Arrays.copyOf(png, 20)));
        assertEquals(ImageFormat.PNG, cut.format().orElseThrow());
    }

    @Test
    void decodeFailures() throws IOException {
        byte[] png = write(pattern(8, 8, BufferedImage.TYPE_INT_RGB), "png", null, false);
        // Dropping the last 30 bytes removes the end of the file, including IEND. decode throws
        // with the format PNG, while tryDecode returns null for the same bytes.
        byte[] broken = Arrays.copyOf(png, png.length - 30);
        ImageCodecException failure = assertThrows(ImageCodecException.class, () -> ImageCodecs.decode(broken));
        assertEquals(ImageFormat.PNG, failure.format().orElseThrow());
        assertNull(ImageCodecs.tryDecode(broken, ImageFormat.PNG, DecodeOptions.DEFAULT));
        // Three bytes match no format, so the exception carries an empty format.
        assertTrue(assertThrows(ImageCodecException.class, () -> ImageCodecs.decode(new byte[]{1, 2, 3}))
                .format().isEmpty());
        // A null input is an argument error, and tryDecode throws it instead of returning null.
        assertThrows(ImageArgumentException.class, () -> ImageCodecs.tryDecode(null, ImageFormat.PNG, DecodeOptions.DEFAULT));
        byte[] jpeg = write(pattern(8, 8, BufferedImage.TYPE_INT_RGB), "jpeg", null, false);
        // A JPEG cut to its first 200 bytes also makes tryDecode return null.
        assertNull(ImageCodecs.tryDecode(Arrays.copyOf(jpeg, 200), ImageFormat.JPEG, DecodeOptions.DEFAULT));
    }

    /**
     * Base64 of the baseline JPEG that jpegArithmetic decodes and checks against javax.imageio.
     */
    private static final String BASELINE_JPEG = ""
            + "/9j/4AAQSkZJRgABAgAAAQABAAD/2wBDAAgGBgcGBQgHBwcJCQgKDBQNDAsLDBkSEw8UHRofHh0aHBwgJC4nICIsIxwcKDcp"
            + "LDAxNDQ0Hyc5PTgyPC4zNDL/2wBDAQkJCQwLDBgNDRgyIRwhMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIy"
            + "MjIyMjIyMjIyMjIyMjL/wAARCAAYACgDASIAAhEBAxEB/8QAHwAAAQUBAQEBAQEAAAAAAAAAAAECAwQFBgcICQoL/8QAtRAA"
            + "AgEDAwIEAwUFBAQAAAF9AQIDAAQRBRIhMUEGE1FhByJxFDKBkaEII0KxwRVS0fAkM2JyggkKFhcYGRolJicoKSo0NTY3ODk6"
            + "Q0RFRkdISUpTVFVWV1hZWmNkZWZnaGlqc3R1dnd4eXqDhIWGh4iJipKTlJWWl5iZmqKjpKWmp6ipqrKztLW2t7i5usLDxMXG"
            + "x8jJytLT1NXW19jZ2uHi4+Tl5ufo6erx8vP09fb3+Pn6/8QAHwEAAwEBAQEBAQEBAQAAAAAAAAECAwQFBgcICQoL/8QAtREA"
            + "AgECBAQDBAcFBAQAAQJ3AAECAxEEBSExBhJBUQdhcRMiMoEIFEKRobHBCSMzUvAVYnLRChYkNOEl8RcYGRomJygpKjU2Nzg5"
            + "OkNERUZHSElKU1RVVldYWVpjZGVmZ2hpanN0dXZ3eHl6goOEhYaHiImKkpOUlZaXmJmaoqOkpaanqKmqsrO0tba3uLm6wsPE"
            + "xcbHyMnK0tPU1dbX2Nna4uPk5ebn6Onq8vP09fb3+Pn6/9oADAMBAAIRAxEAPwDxuDTM4+WtKDSc4+WugttMzj5a2bbSc4+W"
            + "s8JH6wceFzO3U5eDRs4+WtKDRM4+WunWxSEhdm5/Qdqtw6fNJj+Eei8V1VVg6UvZtc0uy6er2/Nn0+DzOT1uc7FoaqAWAUep"
            + "4orsItHjjxvwM9sc0VyynRTtKEIvs5K/6H0lHM3y7mfZ6ZnHy1sCxMMa7V+duBx096KK8/C4ipSy+dWDtLT8Wl+p/P2FrTc0"
            + "my1aaOMZK4A71fisWc7Ylwvrjk0UVlUlKlGlSpuyle9t9LdfmfU4OvN6tl6HS44eCu5/7oFFFFeZPEVIVJU6doqLa2X6pn01"
            + "GtNwTbP/2Q==";

    /**
     * Base64 of the sequential arithmetic-coded file, whose pixels must equal the baseline decode.
     */
    private static final String ARITHMETIC_JPEG = ""
            + "/9j/4AAQSkZJRgABAgAAAQABAAD/2wBDAAgGBgcGBQgHBwcJCQgKDBQNDAsLDBkSEw8UHRofHh0aHBwgJC4nICIsIxwcKDcp"
            + "LDAxNDQ0Hyc5PTgyPC4zNDL/2wBDAQkJCQwLDBgNDRgyIRwhMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIy"
            + "MjIyMjIyMjIyMjIyMjL/yQARCAAYACgDASIAAhEBAxEB/8wACgAQEAUBEBEF/9oADAMBAAIRAxEAPwD/AM+GXbz7EI9GLuR9"
            + "EXgbXVC0G/vIU/gyGiGibsOKpWf8I1jqZACdMRAdlq2fMgSBy+0EnmsdryBC5Y/aEk72AIvpmcf0c+JKM1W7z7WIIn6lGan3"
            + "LFVoPf6yCYb7InDswAz0u4QIWg2WUJVYS82cqMgQLYc1Bob7BE4CTDMLz4+p1gZdrENV1xhnReTwo3/vtTscVUGjNVie+C+0"
            + "FlQxg2t2Gg3CXr08SWhVZAs+TJ66cu0ZmUdDPPJ6YCCIYsarA6BCS7ddjj5Ll8zKyuE++r0sPLrVbjSYUU7GuIH2CqA3BkZI"
            + "L3IRpVSpIcBZ1qJzgP/Z";

    /**
     * Base64 of the progressive arithmetic-coded file, held to the same exact comparison.
     */
    private static final String ARITHMETIC_PROGRESSIVE_JPEG = ""
            + "/9j/4AAQSkZJRgABAgAAAQABAAD/2wBDAAgGBgcGBQgHBwcJCQgKDBQNDAsLDBkSEw8UHRofHh0aHBwgJC4nICIsIxwcKDcp"
            + "LDAxNDQ0Hyc5PTgyPC4zNDL/2wBDAQkJCQwLDBgNDRgyIRwhMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIy"
            + "MjIyMjIyMjIyMjIyMjL/ygARCAAYACgDASIAAhEBAxEB/8wABgAQARD/2gAMAwEAAhADEAAAAf8AnwTnQL9SvAzg7EAEYvaq"
            + "GQzm0RbyzAjaWr9LqXHQ/8wABBAF/9oACAEBAAEFAhL8gDfbgPBL7Pr15KOgOjs+klQdLS6A/8wABBEF/9oACAEDAQE/ARQq"
            + "t6SJZ1fuE2r8LrD/zAAEEQX/2gAIAQIBAT8BFDH6hDD39QUtTAjeAIajzTalnLBm9BkGtNXaSyM2NZ6c/8wABBAF/9oACAEB"
            + "AAY/Ar+w/8wABBAF/9oACAEBAAE/IdNAhjgVVCVHd6XyPGjENtGA9wbSZdaN86Thmv/aAAwDAQACAAMAAAAQZw0OaXD/zAAE"
            + "EQX/2gAIAQMBAT8QL7pGFYIpNIqFzf/MAAQRBf/aAAgBAgEBPxCsxhcShlgnSG0r2iqnlXIzKNEmfvrI6FonlD51jlep1IZD"
            + "yL6a/8wABBAF/9oACAEBAAE/EOBj8sMZN9gUwxgMt1uCfT1fKk3ht8vvdjy0ih1obUhPECMeyVlLJnEfEP/Z";
}
