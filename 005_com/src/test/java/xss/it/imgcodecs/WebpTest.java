/*
 * Round-trips a translucent RGBA gradient through WebP. Lossless output straight from WebPEncoder
 * must decode exactly. The lossy path through ImageCodecs.encode must keep alpha exact and keep
 * colour within a mean error. An opaque RGB image must decode as RGB, and damaged or cut data must
 * throw ImageCodecException.
 */
package xss.it.imgcodecs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import com.daldevo.it.codec.WebPEncoder;

import org.junit.jupiter.api.Test;

/**
 * WebP: lossy through the part's VP8 encoder, lossless and the alpha plane through libwebp, all
 * read back by libwebp.
 */
class WebpTest {

    /** A smooth gradient whose left half is opaque and right half translucent. */
    private static RasterImage translucent() {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 40; x++) {
                // Each channel stays below 256, so no shifted value spills into the next; at x=25,
                // y=10 the alpha is 0x60, red 150, green 80 and blue 105.
                image.setRGB(x, y, (x < 20 ? 0xFF : 0x60) << 24 | x * 6 << 16 | y * 8 << 8 | (x + y) * 3);
            }
        }
        return EncodeTest.raster(image, ColorModel.RGBA);
    }

    /** Lossless output, which WebpOptions does not offer, straight from the WebP encoder. */
    private static byte[] lossless(RasterImage image) {
        byte[] rgba = image.pixels();
        int[] argb = new int[image.width() * image.height()];
        for (int i = 0; i < argb.length; i++) {
            // Repacks each 4-byte RGBA pixel into one ARGB int, moving alpha to the top byte.
            argb[i] = (rgba[i * 4 + 3] & 0xFF) << 24 | (rgba[i * 4] & 0xFF) << 16 | (rgba[i * 4 + 1] & 0xFF) << 8
                    | rgba[i * 4 + 2] & 0xFF;
        }
        return WebPEncoder.encode(argb, image.width(), image.height(), new WebPEncoder.EncodeOptions(true, 75, 4, true));
    }

    @Test
    void losslessRoundTrip() {
        RasterImage image = translucent();
        byte[] webp = lossless(image);
        assertEquals(new ImageInfo(ImageFormat.WEBP, 40, 30), ImageCodecs.probe(webp));
        RasterImage decoded = ImageCodecs.decode(webp);
        assertEquals(ColorModel.RGBA, decoded.colorModel());
        assertArrayEquals(image.pixels(), decoded.pixels());
    }

    @Test
    void lossyWithAlphaPlane() {
        RasterImage image = translucent();
        RasterImage decoded = ImageCodecs.decode(ImageCodecs.encode(image, WebpOptions.DEFAULT.quality(90)));
        assertEquals(ColorModel.RGBA, decoded.colorModel());
        long error = 0;
        for (int i = 0; i < image.pixels().length; i++) {
            if (i % 4 == 3) {
                // The alpha plane is lossless.
                assertEquals(image.pixels()[i], decoded.pixels()[i]);
            } else {
                error += Math.abs((image.pixels()[i] & 0xFF) - (decoded.pixels()[i] & 0xFF));
            }
        }
        // Only colour bytes count toward the mean: 40x30x4 gives 4800 samples, and 0.75 of them
        // are the 3600 colour samples.
        double mean = error / (image.pixels().length * 0.75);
        assertTrue(mean < 3, "mean error " + mean);

        RasterImage opaque = EncodeTest.raster(DecodeTest.pattern(17, 9, BufferedImage.TYPE_INT_RGB), ColorModel.RGB);
        assertEquals(ColorModel.RGB, ImageCodecs.decode(ImageCodecs.encode(opaque, ImageFormat.WEBP)).colorModel());
    }

    @Test
    void corruptBitstreamFails() {
        byte[] webp = lossless(translucent());
        byte[] broken = Arrays.copyOf(webp, webp.length);
        // Bytes from 21 onward become 0x55. This keeps the 12-byte RIFF header and the 8-byte
        // first chunk header, so the failure must come from the coded data.
        Arrays.fill(broken, 21, broken.length, (byte) 0x55);
        assertThrows(ImageCodecException.class, () -> ImageCodecs.decode(broken));
        // A 16-byte prefix, decoded with the format named explicitly, must also throw rather than
        // return an image.
        assertThrows(ImageCodecException.class, () -> ImageCodecs.decode(Arrays.copyOf(webp, 16), ImageFormat.WEBP));
    }
}
