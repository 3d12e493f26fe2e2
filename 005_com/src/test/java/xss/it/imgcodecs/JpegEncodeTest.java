/*
 * Encodes an RGB test pattern to JPEG at two qualities and two subsampling settings. It checks the
 * luma sampling factors written into the SOF0 header and bounds the mean error of the unsubsampled
 * result. It also checks that RGBA input is rejected.
 */
package xss.it.imgcodecs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** JPEG encoding through the JDK's writer, read back by the part's own JPEG decoder. */
class JpegEncodeTest {

    /** The luma component's sampling factors in the SOF0 segment, as {@code 0xHV}. */
    private static int lumaSampling(byte[] jpeg) {
        // Starting at 2 skips the SOI marker. After FF C0 come the length (2 bytes), precision
        // (1), height (2), width (2) and component count (1), then the first component's id at i +
        // 10 and its sampling byte at i + 11.
        for (int i = 2; i + 11 < jpeg.length; i++) {
            if ((jpeg[i] & 0xFF) == 0xFF && (jpeg[i + 1] & 0xFF) == 0xC0) {
                return jpeg[i + 11] & 0xFF;
            }
        }
        throw new AssertionError("no SOF0");
    }

    @Test
    void encodesWithQualityAndSubsampling() {
        RasterImage image = EncodeTest.raster(DecodeTest.pattern(40, 30, BufferedImage.TYPE_INT_RGB), ColorModel.RGB);
        byte[] half = ImageCodecs.encodeJpeg(image, JpegOptions.DEFAULT.quality(95));
        byte[] full = ImageCodecs.encodeJpeg(image, JpegOptions.DEFAULT.quality(95).subsampling(JpegOptions.Subsampling.NONE));
        // 0x22 is a 2x2 luma sampling factor, written under the default subsampling; 0x11 is 1x1,
        // written under NONE.
        assertEquals(0x22, lumaSampling(half));
        assertEquals(0x11, lumaSampling(full));
        assertTrue(ImageCodecs.encodeJpeg(image, JpegOptions.DEFAULT.quality(10)).length < half.length);

        RasterImage decoded = ImageCodecs.decode(full);
        assertEquals(ColorModel.RGB, decoded.colorModel());
        long error = 0;
        for (int i = 0; i < image.pixels().length; i++) {
            error += Math.abs((image.pixels()[i] & 0xFF) - (decoded.pixels()[i] & 0xFF));
        }
        // The mean absolute difference per sample must stay below 4 levels out of 255.
        assertTrue(error / (double) image.pixels().length < 4, "mean error " + error / (double) image.pixels().length);
    }

    @Test
    void rejectsAlpha() {
        RasterImage image = EncodeTest.raster(DecodeTest.pattern(8, 8, BufferedImage.TYPE_INT_ARGB), ColorModel.RGBA);
        assertThrows(ImageArgumentException.class, () -> ImageCodecs.encode(image, ImageFormat.JPEG));
    }
}
