package xss.it.imgcodecs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** AVIF encoding through the part's own AV1 encoder, read back through dav1d. */
class AvifEncodeTest {

    /** The mean absolute difference of the colour samples of two rasters of one model. */
    private static double meanError(RasterImage expected, RasterImage actual) {
        assertEquals(expected.colorModel(), actual.colorModel());
        int c = expected.components();
        long sum = 0;
        int count = 0;
        for (int i = 0; i < expected.pixels().length; i++) {
            if (c == 4 && i % 4 == 3) {
                continue;
            }
            sum += Math.abs((expected.pixels()[i] & 0xFF) - (actual.pixels()[i] & 0xFF));
            count++;
        }
        return (double) sum / count;
    }

    @Test
    void lossyWithAlphaBothSubsamplings() {
        RasterImage picture = EncodeTest.raster(DecodeTest.pattern(70, 45, BufferedImage.TYPE_INT_ARGB), ColorModel.RGBA);
        for (AvifOptions.Subsampling subsampling : AvifOptions.Subsampling.values()) {
            byte[] avif = ImageCodecs.encode(picture, AvifOptions.DEFAULT.subsampling(subsampling));
            assertEquals(new ImageInfo(ImageFormat.AVIF, 70, 45), ImageCodecs.probe(avif));
            RasterImage decoded = ImageCodecs.decode(avif);
            assertTrue(meanError(picture, decoded) < 4, subsampling + ": " + meanError(picture, decoded));
            // The alpha quality is 100 by default, which codes the alpha plane losslessly.
            for (int i = 3; i < picture.pixels().length; i += 4) {
                assertEquals(picture.pixels()[i], decoded.pixels()[i]);
            }
        }
    }

    /**
     * A picture of few colours with repeated parts: at the highest effort the encoder codes it
     * with palettes and intra block copies, and its coefficients go through the rate-distortion
     * pass.
     */
    @Test
    void screenContentAtHighestEffort() {
        int width = 160, height = 96;
        byte[] pixels = new byte[width * height * 3];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean glyph = (x % 24) < 12 && (y % 16) < 8 || (x * 7 + y * 3) % 11 == 0;
                int v = glyph ? 30 : 245;
                int i = (y * width + x) * 3;
                pixels[i] = (byte) v;
                pixels[i + 1] = (byte) v;
                pixels[i + 2] = (byte) (glyph && (x / 24 + y / 16) % 3 == 0 ? 160 : v);
            }
        }
        RasterImage picture = RasterImage.of(width, height, ColorModel.RGB, pixels);
        byte[] avif = ImageCodecs.encode(picture, AvifOptions.DEFAULT.quality(90).effort(6));
        assertTrue(meanError(picture, ImageCodecs.decode(avif)) < 3);
        byte[] lossless = ImageCodecs.encode(picture, AvifOptions.DEFAULT.lossless(true).effort(6));
        assertArrayEquals(pixels, ImageCodecs.decode(lossless).pixels());
    }

    @Test
    void grayPicture() {
        BufferedImage gray = DecodeTest.pattern(33, 21, BufferedImage.TYPE_BYTE_GRAY);
        RasterImage decoded = ImageCodecs.decode(ImageCodecs.encode(EncodeTest.raster(gray, ColorModel.GRAY),
                AvifOptions.DEFAULT.quality(90)));
        // The monochrome picture comes back as RGB.
        assertTrue(meanError(EncodeTest.raster(gray, ColorModel.RGB), decoded) < 2);
    }
}
