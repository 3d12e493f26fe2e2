/*
 * Encodes raster images with ImageCodecs as PNG, GIF, BMP and multi-page TIFF, reads the bytes
 * back with javax.imageio, and compares them byte for byte; the last test covers the inputs that
 * are rejected. raster turns a BufferedImage into a RasterImage of a chosen ColorModel. readBack
 * applies the same conversion to what was read, so both sides of each comparison share one sample
 * layout.
 */
package xss.it.imgcodecs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;

/** Encoding through {@link ImageCodecs}, read back with javax.imageio. */
class EncodeTest {

    /**
     * Keeps the first model.components() bytes of each 4-byte pixel from DecodeTest.pixels. With
     * three components, pixel 2 copies source bytes 8..10 to target bytes 6..8 and drops the
     * fourth byte.
     */
    static RasterImage raster(BufferedImage image, ColorModel model) {
        byte[] rgba = DecodeTest.pixels(image, true);
        int count = image.getWidth() * image.getHeight();
        byte[] pixels = new byte[count * model.components()];
        for (int p = 0; p < count; p++) {
            System.arraycopy(rgba, p * 4, pixels, p * model.components(), model.components());
        }
        return RasterImage.of(image.getWidth(), image.getHeight(), model, pixels);
    }

    /** The samples of an image read back, in the layout of the given model. */
    static byte[] readBack(BufferedImage image, ColorModel model) {
        return raster(image, model).pixels();
    }

    /** A 6-colour picture, which every palette format carries exactly. */
    static BufferedImage fewColors(int width, int height) {
        int[] colors = {0x000000, 0xFFFFFF, 0xFF0000, 0x00C000, 0x2040FF, 0xFFFF00};
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The colour changes every 3 columns and every 2 rows, stepping diagonally; at
                // x=7, y=5 the index is (2 + 2) % 6 = 4, the blue 0x2040FF.
                image.setRGB(x, y, colors[(x / 3 + y / 2) % colors.length]);
            }
        }
        return image;
    }

    @Test
    void png() throws IOException {
        for (ColorModel model : new ColorModel[]{ColorModel.RGB, ColorModel.RGBA, ColorModel.GRAY}) {
            RasterImage image = raster(DecodeTest.pattern(35, 21, BufferedImage.TYPE_INT_ARGB), model);
            BufferedImage read = DecodeTest.read(ImageCodecs.encode(image, ImageFormat.PNG));
            // The model name labels a failure, since one loop covers three models.
            assertArrayEquals(image.pixels(), readBack(read, model), model.name());
        }
    }

    @Test
    void gif() throws IOException {
        RasterImage image = raster(fewColors(29, 17), ColorModel.RGB);
        BufferedImage read = DecodeTest.read(ImageCodecs.encode(image, ImageFormat.GIF));
        assertArrayEquals(image.pixels(), readBack(read, ColorModel.RGB));

        // The second frame is all zero bytes, at the same 29x17 size as the first, because frames
        // of differing size are rejected further down.
        RasterImage second = RasterImage.of(29, 17, ColorModel.RGB, new byte[29 * 17 * 3]);
        byte[] animated = ImageCodecs.encodeGif(
                List.of(GifFrame.of(image, 100), GifFrame.of(second, 250)), GifOptions.DEFAULT.loopCount(0));
        // Only the frame count is checked here; the second frame's pixels and the delays are not
        // read back.
        assertEquals(2, pageCount(animated));
    }

    @Test
    void bmp() throws IOException {
        RasterImage image = raster(DecodeTest.pattern(31, 13, BufferedImage.TYPE_INT_RGB), ColorModel.RGB);
        BufferedImage read = DecodeTest.read(ImageCodecs.encode(image, ImageFormat.BMP));
        assertArrayEquals(image.pixels(), readBack(read, ColorModel.RGB));
    }

    @Test
    void tiffPages() throws IOException {
        RasterImage first = raster(DecodeTest.pattern(23, 19, BufferedImage.TYPE_INT_RGB), ColorModel.RGB);
        RasterImage second = raster(DecodeTest.pattern(17, 29, BufferedImage.TYPE_INT_ARGB), ColorModel.RGBA);
        byte[] tiff = ImageCodecs.encodeTiff(List.of(first, second), TiffOptions.DEFAULT);
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(tiff))) {
            ImageReader reader = ImageIO.getImageReaders(in).next();
            reader.setInput(in);
            // Passing true lets the reader scan the whole file, so it counts both pages instead of
            // returning -1.
            assertEquals(2, reader.getNumImages(true));
            // Each page is read back in its own model, because the pages differ in both size and
            // layout: 23x19 RGB, then 17x29 RGBA.
            assertArrayEquals(first.pixels(), readBack(reader.read(0), ColorModel.RGB));
            assertArrayEquals(second.pixels(), readBack(reader.read(1), ColorModel.RGBA));
            reader.dispose();
        }
        // The first page reads back through the codec's own decoder too.
        assertArrayEquals(first.pixels(), ImageCodecs.decode(tiff).pixels());
    }

    @Test
    void encodeRejectsWhatTheFormatCannotCarry() {
        // Sixteen bytes is the right size for this 2x2 image, since it is built outside
        // assertThrows, so the failure must come from the PNG encoder.
        RasterImage cmyk = RasterImage.of(2, 2, ColorModel.CMYK, new byte[16]);
        assertThrows(ImageArgumentException.class, () -> ImageCodecs.encode(cmyk, ImageFormat.PNG));
        // A 2x2 RGB image needs 12 bytes, so 11 fails when the image is built.
        assertThrows(ImageArgumentException.class, () -> RasterImage.of(2, 2, ColorModel.RGB, new byte[11]));
        RasterImage small = RasterImage.of(2, 2, ColorModel.RGB, new byte[12]);
        RasterImage large = RasterImage.of(3, 2, ColorModel.RGB, new byte[18]);
        // encodeGif rejects frames of differing size, here 2x2 and 3x2.
        assertThrows(ImageArgumentException.class, () -> ImageCodecs.encodeGif(
                List.of(GifFrame.of(small, 0), GifFrame.of(large, 0)), GifOptions.DEFAULT));
        // An empty page list is rejected as well.
        assertThrows(ImageArgumentException.class, () -> ImageCodecs.encodeTiff(List.of(), TiffOptions.DEFAULT));
    }

    /**
     * Reads through the first javax.imageio reader that accepts the data; next() throws
     * NoSuchElementException when there is none. The reader is disposed before try-with-resources
     * closes the stream.
     */
    static int pageCount(byte[] data) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            ImageReader reader = ImageIO.getImageReaders(in).next();
            reader.setInput(in);
            int count = reader.getNumImages(true);
            reader.dispose();
            return count;
        }
    }
}
