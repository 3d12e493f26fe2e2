/*
 * Checks AVIF decoding through ImageCodecs against a pattern that DecodeTest draws and EncodeTest
 * turns into a raster. A lossless RGBA file must decode back to exactly the same samples and
 * colour model. A file stored with a rotation and a mirror must probe with its width and height
 * swapped and decode as the transpose of the source, unless the transforms are turned off, in
 * which case the stored samples come back unchanged. Cutting bytes off a valid file must raise
 * ImageCodecException.
 */
package xss.it.imgcodecs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import com.daldevo.it.codec.AvifFiles;

import org.junit.jupiter.api.Test;

/**
 * AVIF decoding (HEIF container in Java, AV1 through dav1d) of files that the part's own AV1
 * encoder makes from a picture the test draws.
 */
class AvifDecodeTest {

    @Test
    void decodesLosslessWithAlphaAndTransforms() {
        BufferedImage picture = DecodeTest.pattern(24, 16, BufferedImage.TYPE_INT_ARGB);
        RasterImage expected = EncodeTest.raster(picture, ColorModel.RGBA);
        byte[] avif = ImageCodecs.encode(expected, AvifOptions.DEFAULT.lossless(true));
        RasterImage decoded = ImageCodecs.decode(avif);
        assertEquals(ColorModel.RGBA, decoded.colorModel());
        assertArrayEquals(expected.pixels(), decoded.pixels());

        // A quarter turn anti-clockwise, then a top-bottom mirror: the result is the transpose.
        RasterImage rgb = EncodeTest.raster(picture, ColorModel.RGB);
        byte[] turned = AvifFiles.lossless(rgb.pixels(), 24, 16, 1, 0);
        assertEquals(new ImageTransforms(false, 0, 0, 0, 0, 1, 0), ImageCodecs.transforms(turned));
        assertEquals(new ImageInfo(ImageFormat.AVIF, 16, 24), ImageCodecs.probe(turned));
        RasterImage transposed = ImageCodecs.decode(turned);
        // Transposed pixel (x, y) must equal source pixel (y, x). x runs over the new width of 16
        // and y over the new height of 24, and alpha is masked off because the source picture is
        // ARGB.
        for (int y = 0; y < 24; y++) {
            for (int x = 0; x < 16; x++) {
                assertEquals(picture.getRGB(y, x) & 0xFFFFFF, rgb(transposed, x, y), x + "," + y);
            }
        }
        // With transforms off, the decoder returns the samples as stored, so they equal the
        // untransformed 24x16 RGB input.
        RasterImage raw = ImageCodecs.decode(turned, DecodeOptions.DEFAULT.applyTransforms(false));
        assertArrayEquals(rgb.pixels(), raw.pixels());
    }

    /**
     * Packs the first three samples of pixel (x, y) into 0xRRGGBB. The stride comes from
     * components(), so this works for rasters with 3 or 4 samples per pixel.
     */
    private static int rgb(RasterImage image, int x, int y) {
        int c = image.components();
        int i = (y * image.width() + x) * c;
        byte[] p = image.pixels();
        return (p[i] & 0xFF) << 16 | (p[i + 1] & 0xFF) << 8 | p[i + 2] & 0xFF;
    }

    @Test
    void brokenFilesFail() {
        RasterImage picture = EncodeTest.raster(DecodeTest.pattern(24, 16, BufferedImage.TYPE_INT_RGB), ColorModel.RGB);
        byte[] avif = ImageCodecs.encode(picture, ImageFormat.AVIF);
        // The container is whole, the AV1 data is not.
        byte[] cut = Arrays.copyOf(avif, avif.length - 40);
        assertThrows(ImageCodecException.class, () -> ImageCodecs.decode(cut, ImageFormat.AVIF));
        // The first 40 bytes alone must also throw, rather than yield a partial image.
        assertThrows(ImageCodecException.class, () -> ImageCodecs.decode(Arrays.copyOf(avif, 40), ImageFormat.AVIF));
    }
}
